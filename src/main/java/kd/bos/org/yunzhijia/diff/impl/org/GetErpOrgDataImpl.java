package kd.bos.org.yunzhijia.diff.impl.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.diff.IGetErpData;
import kd.bos.org.yunzhijia.model.CompareRule;
import kd.bos.org.yunzhijia.model.OrgCompareRuleSingleton;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Builds the ERP side of the org comparison: every org structure row of the administrative view
 * "01", frozen ones included.
 */
public class GetErpOrgDataImpl implements IGetErpData {

    /**
     * 获取当前系统行政组织视图的所有组织
     *
     * @return {"erp_org":[{"orgId":...,"parentorgid":...,"name":...,"fullname":...,"yzjorgid":...,"yzjparentorgid":...,"isfreeze":...},...]}
     */
    @Override
    public Map<String, Object> getBizData() {
        // The single "erp_org" key pairs with "yzj_org" on the cloud side.
        Map<String, Object> data = new HashMap<>(2);
        data.put("erp_org", getErpOrgs());
        return data;
    }

    private List<Map<String, Object>> getErpOrgs() {
        // Map key -> select field; the compare rules' fields are added so each rule can read its
        // value from the map ("name" lives on the org).
        Map<String, String> fieldMap = new LinkedHashMap<>();
        // "field alias" form: the alias after the space is the column name, and it is used as the
        // map key below.
        fieldMap.put("orgId", "org orgId");
        fieldMap.put("parentorgid", "parent parentorgid");
        fieldMap.put("name", "org.name name");
        fieldMap.put("fullname", "fullname");
        fieldMap.put("yzjorgid", "yzjorgid");
        fieldMap.put("yzjparentorgid", "yzjparentorgid");
        fieldMap.put("isfreeze", "isfreeze");
        for (CompareRule rule : OrgCompareRuleSingleton.getInstance().getRules()) {
            String destFld = rule.getDestFld();
            // A rule field already selected is not added twice. LinkedHashMap keeps the select
            // list in a fixed order.
            if (!fieldMap.containsKey(destFld)) {
                fieldMap.put(destFld, destFld);
            }
        }
        String selectFields = String.join(",", fieldMap.values());

        // Only the administrative view "01" is compared.
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
        QFilter[] filters = {viewFilter};
        // Ordered by level, so a parent row comes before its children.
        DynamicObjectCollection structureCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters, "level");
        List<Map<String, Object>> orgList = new ArrayList<>(structureCol.size());
        for (DynamicObject structure : structureCol) {
            Map<String, Object> orgMap = new HashMap<>();
            // The other values are text; an empty one is read as "" (the comparison takes a
            // missing value for the text "null").
            for (String key : fieldMap.keySet()) {
                // Every key is first read as text; orgId, parentorgid and isfreeze are then
                // overwritten with typed values.
                orgMap.put(key, Utils.nullToEmpty(structure.getString(key)));
            }
            // orgId is a long here, not text, so it must be compared as a number.
            orgMap.put("orgId", structure.getLong("orgId"));
            // 0 marks the root, which has no parent.
            orgMap.put("parentorgid", structure.getLong("parentorgid"));
            // The comparison casts isfreeze to Boolean.
            orgMap.put("isfreeze", structure.getBoolean("isfreeze"));
            orgList.add(orgMap);
        }
        return orgList;
    }
}

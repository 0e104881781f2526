/*
 * Fills in the business attribute (orgduty) of each row's target administrative org on a tree
 * list, both for export and for on-screen paging. On export, afterQueryOfExport looks up duties
 * for every row's toorg_id and writes them into the orgduty property of the row. On display,
 * beforePackageData fills the orgId2OrgDuty cache for the current page, and packageData then reads
 * that cache cell by cell to format the "orgduty.name" column, so the cache must be filled before
 * cells are packaged. Both paths use getAdminOrgDutyMap, which matches bos_org_dutyrelation rows
 * against cached bos_org_duty objects.
 */
package kd.bos.org.duty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgDeptTreeListPlugin extends AbstractOrgRelationTreeListPlugin {

    private static final Log log = LogFactory.getLog(OrgDeptTreeListPlugin.class);
    public static final String BILLLISTAP = "billlistap";
    public static final String IS_DEFAULT_TO_ORG = "isdefaulttoorg";

    /**
     * orgId对应详细信息缓存
     */
    private Map<Long, DynamicObject> orgId2OrgDuty;

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] rows = e.getQueryValues();
        // An export with no rows, or with a null first row, is left unchanged; the first row's
        // type stands for the type of all rows.
        if (rows == null || rows.length < 1 || rows[0] == null) {
            return;
        }
        DataEntityPropertyCollection properties = rows[0].getDynamicObjectType().getProperties();
        if (properties == null) {
            return;
        }
        // Both toorg_id and orgduty must exist on the row type, because the loop below reads the
        // one and writes the other.
        if (properties.get("toorg_id") == null) {
            return;
        }
        if (properties.get("orgduty") == null) {
            return;
        }
        Map<Long, DynamicObject> adminOrgDutyMap = new HashMap<>(rows.length);
        List<Long> toOrgIds = Arrays.stream(rows).map(item -> item.getLong("toorg_id")).collect(Collectors.toList());
        if (!toOrgIds.isEmpty()) {
            adminOrgDutyMap = this.getAdminOrgDutyMap(toOrgIds);
        }
        for (DynamicObject row : rows) {
            // A row whose target org has no duty relation gets orgduty set to null.
            row.set("orgduty", adminOrgDutyMap.get(row.getLong("toorg_id")));
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection rows = e.getPageData();
        if (rows.getDynamicObjectType().getProperties().containsKey("toorg_id")) {
            List<Long> orgIds = new ArrayList<>();
            rows.forEach(obj -> orgIds.add(obj.getLong("toorg_id")));
            // The cache is replaced on each page, so packageData only sees the duties of the rows
            // being packaged.
            orgId2OrgDuty = getAdminOrgDutyMap(orgIds);
        }
        super.beforePackageData(e);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        AbstractColumnDesc source = (AbstractColumnDesc) e.getSource();
        if ("orgduty.name".equalsIgnoreCase(source.getFieldKey())) {
            // With an empty or unset cache, the method returns before super.packageData and the
            // cell keeps its default formatting.
            if (null == orgId2OrgDuty || orgId2OrgDuty.size() <= 0) {
                return;
            }
            DynamicObject rowData = e.getRowData();
            DynamicObject orgDutyObj = orgId2OrgDuty.get(rowData.getLong("toorg_id"));
            if (null != orgDutyObj) {
                e.setFormatValue(orgDutyObj.get("name"));
            }
        }
        super.packageData(e);
    }

    /**
     * 获取行政组织对应的部门属性
     * @param adminOrgIds 行政组织id集合
     * @return Map<Long, DynamicObject>
     * 
     */
    private Map<Long, DynamicObject> getAdminOrgDutyMap(List<Long> adminOrgIds) {
        QFilter toorgFilter = new QFilter("org", "in", adminOrgIds);
        QFilter[] filters = {toorgFilter};
        String selectFields = "org,orgduty";
        Map<Long, DynamicObject> dutyMap = new HashMap<>(adminOrgIds.size());
        // Every bos_org_duty object is loaded with no filter and keyed by id, so each relation row
        // resolves to a full duty object without another query.
        Map<Object, DynamicObject> bizObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_duty", null);
        if (bizObjMap == null) {
            log.error("获取部门属性失败。");
            return dutyMap;
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.bos.org.duty.OrgDeptListPlugin.getAdminOrgDutyMap",
            "bos_org_dutyrelation", selectFields, filters, "")) {
            for (Row row : ds) {
                // When one org has several relation rows, the later row overwrites the earlier
                // one, so only one duty per org is kept.
                dutyMap.put(row.getLong("org"), bizObjMap.get(row.getLong("orgduty")));
            }
        }
        return dutyMap;
    }

}

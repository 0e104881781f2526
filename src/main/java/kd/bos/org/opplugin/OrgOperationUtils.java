/*
 * Static helpers that work on an organization and its per-view structure rows.
 * generateStructureEntry is the central step: it rebuilds a row's parent, long number, level and
 * full name from a parent row found in a caller-owned map. It then puts the rebuilt row into that
 * map so the row's own children can be rebuilt next, which means parents must be processed before
 * children. The other helpers load organizations sorted by number, pick the row for one view, and
 * set the sort number and leaf flag.
 */
package kd.bos.org.opplugin;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织操作工具类
 */
public class OrgOperationUtils {

    private OrgOperationUtils() {
    }

    /**
     * 设置组织在视图中的排序号
     */
    public static void setSortNumber(DynamicObject orgObj, DynamicObject structureObj, DynamicObject viewObj) {
        // 没有排序号时按层级排在同级的第一位
        if (structureObj.getLong("sortnumber") == 0L) {
            // Only a sort number of 0 is replaced; a row that already has one keeps it.
            structureObj.set("sortnumber", OrgViewUtils.getOrgSortCode(structureObj.getInt("level"), 1));
        }
    }

    /**
     * 加载符合条件的完整组织（含所有组织结构），按编码排序；没有时返回空数组
     */
    public static DynamicObject[] getOrderOrgObject(QFilter[] filters) {
        // Loaded through the cache as a map keyed by id, whose values are then copied into an
        // array.
        Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache("bos_org", filters);
        DynamicObject[] orgObjArr = orgObjMap.values().toArray(new DynamicObject[0]);
        // Sorted by number with null numbers first, so when numbers differ the order does not
        // depend on the map's iteration order.
        Arrays.sort(orgObjArr, Comparator.comparing((DynamicObject orgObj) -> orgObj.getString("number"),
            Comparator.nullsFirst(Comparator.naturalOrder())));
        return orgObjArr;
    }

    /**
     * 按上级组织结构重新生成组织结构的上级、长编码、全称和级次，并登记为下级的上级结构
     *
     * @param orgObj 组织
     * @param structureObj 组织在视图中的结构
     * @param orgStructureMap 上级结构，key:上级组织ID
     * @param orgSeparation 分隔符，为null时取系统配置
     */
    public static void generateStructureEntry(DynamicObject orgObj, DynamicObject structureObj,
        Map<Long, DynamicObject> orgStructureMap, OrgSeparation orgSeparation) {
        DynamicObject parentObj = structureObj.getDynamicObject("viewparent");
        // A missing viewparent is looked up under key 0, so the map can hold a row for the top
        // level.
        DynamicObject parentStructureObj = orgStructureMap.get(parentObj == null ? 0L : parentObj.getLong("id"));
        // If the parent row is not in the map yet, the row is left unchanged and not registered,
        // so its children are skipped too.
        if (parentStructureObj == null) {
            return;
        }
        // 上级结构属于另一组织时（下级上移到原祖父节点），改挂到该组织下
        DynamicObject parentOrgObj = parentStructureObj.getDynamicObject("vieworg");
        // E.g. viewparent points to org 5 but the map entry under 5 belongs to org 3: viewparent
        // becomes org 3.
        if (parentOrgObj != null && parentOrgObj.getLong("id") != parentObj.getLong("id")) {
            structureObj.set("viewparent", parentOrgObj);
        }
        // System separators are fetched only when the caller passed none.
        OrgSeparation separation = orgSeparation == null ? OrgUnitServiceHelper.getOrgSeparation() : orgSeparation;
        // E.g. parent long number A.B, separator '.', number C give A.B.C.
        structureObj.set("longnumber",
            parentStructureObj.getString("longnumber") + separation.getLongNumberSep() + orgObj.getString("number"));
        // One level below the parent: parent level 2 gives 3.
        structureObj.set("level", parentStructureObj.getInt("level") + 1);
        LocaleString parentFullName = parentStructureObj.getLocaleString("fullname");
        LocaleString fullName = new LocaleString();
        // Only languages in which the organization has a name get a full name; languages present
        // only on the parent are dropped.
        for (Map.Entry<String, String> nameEntry : orgObj.getLocaleString("name").entrySet()) {
            // 上级没有该语种的全称时取其当前语种的全称
            String parentName = parentFullName.get(nameEntry.getKey());
            if (StringUtils.isBlank(parentName)) {
                // If the parent has no current-language value either, the prefix is empty, so the
                // full name starts with the separator.
                parentName = StringUtils.isBlank(parentFullName.getLocaleValue()) ? "" : parentFullName.getLocaleValue();
            }
            fullName.put(nameEntry.getKey(), parentName + separation.getFullNameSep() + nameEntry.getValue());
        }
        structureObj.set("fullname", fullName);
        // Registered under the organization's id so that children processed later find this row as
        // their parent.
        orgStructureMap.put(orgObj.getLong("id"), structureObj);
    }

    /**
     * 组织在视图中的结构；组织不在该视图中时为null
     */
    public static DynamicObject getViewStructure(DynamicObject orgObj, long viewId) {
        // Returns the first row whose view matches.
        for (DynamicObject structureObj : orgObj.getDynamicObjectCollection("structure")) {
            if (structureObj.getLong("view") == viewId) {
                return structureObj;
            }
        }
        return null;
    }

    /**
     * 设置组织结构的叶子节点标识
     */
    public static void setStructureLeaf(DynamicObject bosOrgStructureObj, boolean isLeaf) {
        bosOrgStructureObj.set("isleaf", isLeaf);
    }
}

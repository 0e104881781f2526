package kd.bos.org.opplugin;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgSeparation;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
        throw new UnsupportedOperationException("issue 5: org operations");
    }

    /**
     * 加载符合条件的完整组织（含所有组织结构），按编码排序；没有时返回空数组
     */
    public static DynamicObject[] getOrderOrgObject(QFilter[] filters) {
        Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache("bos_org", filters);
        DynamicObject[] orgObjArr = orgObjMap.values().toArray(new DynamicObject[0]);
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
        throw new UnsupportedOperationException("issue 5: org operations");
    }

    /**
     * 设置组织结构的叶子节点标识
     */
    public static void setStructureLeaf(DynamicObject bosOrgStructureObj, boolean isLeaf) {
        bosOrgStructureObj.set("isleaf", isLeaf);
    }
}

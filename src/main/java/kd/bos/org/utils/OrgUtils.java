/*
 * Static lookups behind organization trees and lists. They cover the item types of an
 * organization's structure entries, a map from pattern type to pattern id with a name-based choice
 * of pattern, sort fields derived from the system sort scheme, and queries for business functions
 * and view schemes. The three sort helpers share getSortSchemaField, so changing the accepted
 * scheme values changes tree order, select fields and export order together. No state is kept
 * between calls.
 */
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织工具：组织形态、排序字段、业务职能与视图方案的查询
 */
public class OrgUtils {

    /**
     * 组织形态类型：公司
     */
    private static final int PATTERN_TYPE_COMPANY = 1;
    /**
     * 组织形态类型：部门
     */
    private static final int PATTERN_TYPE_DEPARTMENT = 4;

    /**
     * 组织结构分录上的排序字段，查询组织（bos_org）时需从分录取值
     */
    private static final Set<String> STRUCTURE_SORT_FIELDS = new HashSet<>(Arrays.asList("sortcode", "sortnumber"));

    /**
     * 组织实体上组织结构分录引用的类型
     *
     * @param orgDataEntity 组织数据
     * @return key为"org"（视图组织vieworg的类型）、"parent"（视图上级viewparent的类型）
     */
    public static Map<String, DynamicObjectType> getOrgEntityDynamicObjectType(DynamicObject orgDataEntity) {
        Map<String, DynamicObjectType> typeMap = new HashMap<>(2);
        DynamicObjectType orgType = orgDataEntity.getDynamicObjectType();
        DynamicProperty structureProp = orgType.getProperty("structure");
        // The vieworg and viewparent types are read only when structure is an entry collection; a
        // property that is not a complex reference adds no key.
        if (structureProp instanceof DynamicCollectionProperty) {
            DynamicObjectType structureType = ((DynamicCollectionProperty) structureProp).getItemType();
            putComplexType(typeMap, "org", structureType.getProperty("vieworg"));
            putComplexType(typeMap, "parent", structureType.getProperty("viewparent"));
        }
        // 没有视图上级时取组织上级的类型
        if (!typeMap.containsKey("parent")) {
            putComplexType(typeMap, "parent", orgType.getProperty("parent"));
        }
        // Either key may be missing; an entity with no complex viewparent or parent reference
        // yields only "org", or an empty map.
        return typeMap;
    }

    private static void putComplexType(Map<String, DynamicObjectType> typeMap, String key, DynamicProperty property) {
        if (property instanceof DynamicComplexProperty) {
            typeMap.put(key, ((DynamicComplexProperty) property).getComplexType());
        }
    }

    /**
     * 组织形态类型与组织形态id的对应关系，同一类型取id最小的形态
     *
     * @return key为形态类型（1公司、4部门……），value为形态id
     */
    public static Map<Integer, Long> getOrgPatternMap() {
        // Rows come ordered by id and putIfAbsent keeps the first one per type, so patterns 5 and
        // 9 that are both type 1 give 1 -> 5.
        DynamicObjectCollection patternCol = QueryServiceHelper.query("bos_org_pattern", "id,patterntype",
                new QFilter[0], "id");
        Map<Integer, Long> patternMap = new HashMap<>(patternCol.size());
        for (DynamicObject patternObj : patternCol) {
            String patternType = patternObj.getString("patterntype");
            // Blank or non-numeric pattern types are skipped, so Integer.valueOf never sees them;
            // surrounding spaces are trimmed.
            if (patternType == null || !patternType.trim().matches("\\d+")) {
                continue;
            }
            patternMap.putIfAbsent(Integer.valueOf(patternType.trim()), patternObj.getLong("id"));
        }
        return patternMap;
    }

    /**
     * 按组织名称匹配组织形态：名称含“公司”的为公司，其余为部门
     *
     * @param patternMap 组织形态类型与id的对应关系
     * @param orgName 组织名称
     * @return 组织形态id，没有对应形态时返回0
     */
    public static long matchOrgPattern(Map<Integer, Long> patternMap, String orgName) {
        // For example, a name containing 公司 maps to type 1, and any other name, null included,
        // maps to type 4.
        int patternType = orgName != null && orgName.contains("公司") ? PATTERN_TYPE_COMPANY : PATTERN_TYPE_DEPARTMENT;
        Long patternId = patternMap == null ? null : patternMap.get(patternType);
        return patternId == null ? 0L : patternId;
    }

    /**
     * 组织树的排序字段，按系统的组织排序方案：排序码、排序号，其它按编码
     *
     * @param prefix 字段前缀，如"structure."，可为""
     * @return 逗号分隔的排序字段
     */
    public static String getOrgTreeOrderByFields(String prefix) {
        // A null prefix acts as "". For example, prefix "structure." with scheme sortcode gives
        // "structure.sortcode,structure.number", and any other scheme gives "structure.number".
        String pre = prefix == null ? "" : prefix;
        String sortField = getSortSchemaField();
        if (sortField != null) {
            return pre + sortField + "," + pre + "number";
        }
        return pre + "number";
    }

    /**
     * 系统组织排序方案对应的组织结构字段
     *
     * @return "sortcode"或"sortnumber"，按编码排序时返回null
     */
    private static String getSortSchemaField() {
        // Any scheme value other than the two sort fields, null included, means ordering by
        // number.
        String sortSchema = OrgUnitServiceHelper.getOrgSortSchema();
        if ("sortcode".equals(sortSchema) || "sortnumber".equals(sortSchema)) {
            return sortSchema;
        }
        return null;
    }

    /**
     * 在查询组织（bos_org）的字段中补上排序字段，使查询结果可按排序字段排序。
     * 组织结构上的排序字段从分录取值并以字段名为别名
     *
     * @param selectFields 查询字段
     * @param orderBy 逗号分隔的排序字段
     * @return 查询字段
     */
    public static String getOrgSelectFields(String selectFields, String orderBy) {
        // A blank order leaves the select list untouched; otherwise selectFields must not be null.
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return selectFields;
        }
        Set<String> selected = new HashSet<>();
        for (String field : selectFields.split(",")) {
            // The last space-separated word is the result column; for example,
            // "structure.viewparent parent" is known as parent.
            String[] parts = field.trim().split("\\s+");
            // 字段名及别名都可作为结果的列名
            selected.add(parts[parts.length - 1]);
        }
        StringBuilder fields = new StringBuilder(selectFields);
        for (String order : orderBy.split(",")) {
            // Only the first word counts, which drops asc or desc.
            String field = order.trim().split("\\s+")[0];
            if (field.isEmpty() || selected.contains(field)) {
                continue;
            }
            // Bare sortcode and sortnumber are read from the structure entry under their own
            // names; anything else, including an already prefixed field, is appended as written.
            // For example, select "id,name" with order "sortcode,number desc" gives
            // "id,name,structure.sortcode sortcode,number".
            if (STRUCTURE_SORT_FIELDS.contains(field)) {
                fields.append(",structure.").append(field).append(' ').append(field);
            } else {
                fields.append(',').append(field);
            }
            // Recording the field keeps a field repeated in orderBy from being appended twice.
            selected.add(field);
        }
        return fields.toString();
    }

    /**
     * 组织列表引出的排序字段，按系统的组织排序方案：组织结构的排序码或排序号，再按编码
     *
     * @return 排序字段
     */
    public static String getOrgSortFields() {
        String sortField = getSortSchemaField();
        if (sortField != null) {
            return "structure." + sortField + ",number";
        }
        return "number";
    }

    /**
     * 全部业务职能
     *
     * @return 业务职能（bos_org_biz），含propertyname、enable、visiable、category、fname、basemaintain
     */
    public static List<DynamicObject> getAllOrgBizNameList() {
        // No filter is applied, so disabled and hidden functions are included, ordered by fnumber.
        DynamicObjectCollection bizCol = QueryServiceHelper.query("bos_org_biz",
                "id,fnumber,fname,propertyname,enable,visiable,category,basemaintain", new QFilter[0], "fnumber");
        // A new list, so callers may add or remove rows without changing the query result.
        return new ArrayList<>(bizCol);
    }

    /**
     * 业务职能不在基础资料中维护的视图方案
     *
     * @return key为视图方案编码，value为视图方案
     */
    public static Map<String, DynamicObject> getNotBaseMaintainViewMap() {
        QFilter filter = new QFilter("treetypeid.basemaintain", "=", Boolean.FALSE);
        // Loaded through the business data cache, keyed by primary key.
        Map<Object, DynamicObject> viewMap = BusinessDataServiceHelper.loadFromCache("bos_org_viewschema",
                "id,number,name,treetypeid", new QFilter[] {filter});
        // A null result yields an empty map rather than null.
        Map<String, DynamicObject> numberViewMap = new HashMap<>(viewMap == null ? 0 : viewMap.size());
        if (viewMap != null) {
            for (DynamicObject viewObj : viewMap.values()) {
                // The map is re-keyed by number; if two schemes share a number, whichever is
                // iterated later wins.
                numberViewMap.put(viewObj.getString("number"), viewObj);
            }
        }
        return numberViewMap;
    }
}

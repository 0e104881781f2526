/*
 * Collects change records for each organization in a five-level nested map and answers lookups
 * over it. Writers create missing levels on demand through getKindMap. Readers go through
 * getViewData, which returns an empty map instead of creating one, so a lookup never adds entries.
 * Organization header properties sit under part "org", kind "property" and view 0. Structure rows
 * sit under part "structure", with kind "property" for changed rows and "add" or "delete" for
 * added or removed views.
 */
package kd.bos.org.opplugin.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 组织操作变更数据
 * <p>
 * 结构：key:组织ID，value: map,key:"org"或"structure"，value: map,key:"property"、"add"或"delete"，
 * value: map,key:视图ID（组织属性为0），value: map,key:属性名，value:变更数据
 */
public class OrgChangeDataProvider {

    private static final String PART_ORG = "org";

    private static final String PART_STRUCTURE = "structure";

    private static final String KIND_PROPERTY = "property";

    /**
     * 组织属性所在的视图ID
     */
    private static final Long ORG_VIEW_ID = 0L;

    private final Map<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> data = new HashMap<>(64);

    /**
     * 根组织变更，key:视图ID，value:原根组织ID到新根组织ID的列表
     */
    private final Map<Long, List<OrgChangeData>> rootChangeDataMap = new HashMap<>(2);

    public Map<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> getData() {
        return data;
    }

    /**
     * 组织某类结构变更（"property"、"add"或"delete"），key:视图ID；没有时返回空map
     */
    public Map<Long, Map<String, OrgChangeData>> getViewChangeData(long orgId, String kind) {
        // For a missing org, part or kind, the returned map is a fresh empty map that is not
        // stored here, so putting into it does not change the provider.
        return getViewData(orgId, PART_STRUCTURE, kind);
    }

    /**
     * 所有组织有结构变更的视图ID
     */
    public Set<Long> getChangedViewIds() {
        Set<Long> viewIds = new HashSet<>(16);
        for (Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>> orgData : data.values()) {
            Map<String, Map<Long, Map<String, OrgChangeData>>> structureData = orgData.get(PART_STRUCTURE);
            if (structureData == null) {
                continue;
            }
            // View IDs are gathered from every kind, so a view that is added for one org and
            // deleted for another is returned once.
            for (Map<Long, Map<String, OrgChangeData>> viewData : structureData.values()) {
                viewIds.addAll(viewData.keySet());
            }
        }
        return viewIds;
    }

    public OrgChangeData getStructureProperty(long orgId, long viewId, String property) {
        return getProperty(orgId, PART_STRUCTURE, viewId, property);
    }

    public OrgChangeData getOrgProperty(long orgId, String property) {
        return getProperty(orgId, PART_ORG, ORG_VIEW_ID, property);
    }

    public void putOrgChangeData(long orgId, String property, Object oldValue, Object newValue) {
        getPropertyMap(orgId, PART_ORG, ORG_VIEW_ID).put(property, new OrgChangeData(oldValue, newValue));
    }

    public void putStructureChangeData(long orgId, long viewId, String property, Object oldValue, Object newValue) {
        // A later put for the same org, view and property replaces the earlier record.
        putStructureChangeData(orgId, viewId, property, new OrgChangeData(oldValue, newValue));
    }

    public void putStructureChangeData(long orgId, long viewId, String property, OrgChangeData changeData) {
        getPropertyMap(orgId, PART_STRUCTURE, viewId).put(property, changeData);
    }

    /**
     * 登记组织某类结构变更（"property"、"add"或"delete"）的属性
     */
    public void putViewChangeData(long orgId, String kind, long viewId, String property, Object oldValue,
        Object newValue) {
        // Example: putViewChangeData(10, "delete", 3, "isleaf", true, null) stores the pair under
        // org 10, "structure", "delete", view 3 and "isleaf".
        getKindMap(orgId, PART_STRUCTURE, kind, viewId).put(property, new OrgChangeData(oldValue, newValue));
    }

    public Map<Long, List<OrgChangeData>> getRootChangeDataMap() {
        return rootChangeDataMap;
    }

    private OrgChangeData getProperty(long orgId, String part, Long viewId, String property) {
        // Only kind "property" is searched, so add and delete records are never returned here.
        Map<String, OrgChangeData> propertyData = getViewData(orgId, part, KIND_PROPERTY).get(viewId);
        return propertyData == null ? null : propertyData.get(property);
    }

    /**
     * 组织某部分、某类变更，key:视图ID；没有时返回空map
     */
    private Map<Long, Map<String, OrgChangeData>> getViewData(long orgId, String part, String kind) {
        Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>> orgData = data.get(orgId);
        Map<String, Map<Long, Map<String, OrgChangeData>>> partData = orgData == null ? null : orgData.get(part);
        Map<Long, Map<String, OrgChangeData>> viewData = partData == null ? null : partData.get(kind);
        return viewData == null ? new HashMap<>(0) : viewData;
    }

    private Map<String, OrgChangeData> getPropertyMap(long orgId, String part, Long viewId) {
        return getKindMap(orgId, part, KIND_PROPERTY, viewId);
    }

    private Map<String, OrgChangeData> getKindMap(long orgId, String part, String kind, Long viewId) {
        // Each level is created at most once. The first write for an org creates its part, kind
        // and view maps, and a second property in the same view reuses all of them.
        return data.computeIfAbsent(orgId, k -> new HashMap<>(2))
            .computeIfAbsent(part, k -> new HashMap<>(4))
            .computeIfAbsent(kind, k -> new HashMap<>(4))
            .computeIfAbsent(viewId, k -> new HashMap<>(8));
    }
}

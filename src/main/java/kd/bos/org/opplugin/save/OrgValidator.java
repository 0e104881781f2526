/*
 * Validates organization data and, when saving, prepares it. validate registers the entities in
 * the shared context, and in save mode it first compares each entity with its database copy to
 * fill the change data provider. It then runs OrgViewValidator and OrgPatternValidator for each
 * organization and builds a tree per view of the organizations in this batch. In save mode it
 * regenerates longnumber, fullname and level from the top down and records the derived changes.
 * OrgStructureValidator runs last. dbStructureMap links each in-memory structure row to its
 * database row, and outerParentMap holds parents outside the batch.
 */
package kd.bos.org.opplugin.save;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.opplugin.OrgOperationUtils;
import kd.bos.org.opplugin.model.OrgChangeDataProvider;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织校验器：视图、组织形态和组织结构校验
 */
public class OrgValidator {

    /**
     * 由上级结构推导的属性，推导后再与数据库比较
     */
    private static final List<String> DERIVED_PROPERTIES = Arrays.asList("longnumber", "fullname", "level");

    private final OrgOpContext orgOpContext;

    private final ExtendedDataEntity[] dataEntities;

    /**
     * true:保存时校验；false:只校验（健康检查）
     */
    private final boolean validateAndSave;

    /**
     * 组织结构对应的数据库中的组织结构
     */
    private final Map<DynamicObject, DynamicObject> dbStructureMap = new IdentityHashMap<>();

    /**
     * 不在本次操作中的上级组织，key:组织ID
     */
    private final Map<Long, DynamicObject> outerParentMap = new HashMap<>(16);

    public OrgValidator(OrgOpContext orgOpContext, ExtendedDataEntity[] dataEntities, boolean validateAndSave) {
        this.orgOpContext = orgOpContext;
        this.dataEntities = dataEntities;
        this.validateAndSave = validateAndSave;
    }

    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Entities are indexed first, so later steps such as generateStructure and
            // setYzjParentOrgId can look up batch organizations by ID.
            orgOpContext.getDataEntityMap().put(dataEntity.getDataEntity().getLong("id"), dataEntity);
        }
        // Change data is built before any sub-validator runs. In check-only mode the provider is
        // left as it was.
        if (validateAndSave) {
            buildChangeData();
        }
        // 视图、组织形态校验，收集各组织有效视图的组织结构
        Map<Long, Map<Long, DynamicObject>> orgViewStructureMap = new LinkedHashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The LinkedHashMap keeps batch order, which later sets the order of nodes within each
            // view.
            Map<Long, DynamicObject> viewStructureMap = new OrgViewValidator(orgOpContext, dataEntity).validate();
            new OrgPatternValidator(orgOpContext, dataEntity, viewStructureMap).validate();
            orgViewStructureMap.put(dataEntity.getDataEntity().getLong("id"), viewStructureMap);
        }
        buildViewSortedOrgMap(orgViewStructureMap);
        // Runs after viewSortedOrgMap is filled and, in save mode, after the derived values have
        // been regenerated.
        new OrgStructureValidator(orgOpContext, validateAndSave).validate();
    }

    /**
     * 与数据库中的组织比较，生成变更数据
     */
    private void buildChangeData() {
        List<Object> dbIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Only entities loaded from the database have a prior version, and all others are
            // treated as entirely added.
            if (dataEntity.getDataEntity().getDataEntityState().getFromDatabase()) {
                dbIds.add(dataEntity.getDataEntity().getPkValue());
            }
        }
        Map<Long, DynamicObject> dbOrgMap = new HashMap<>(dbIds.size());
        if (!dbIds.isEmpty()) {
            // All existing organizations are loaded in one call, using the type of the first
            // entity for every ID.
            DynamicObject[] dbOrgObjs = BusinessDataServiceHelper.load(dbIds.toArray(),
                dataEntities[0].getDataEntity().getDynamicObjectType());
            for (DynamicObject dbOrgObj : dbOrgObjs) {
                dbOrgMap.put(dbOrgObj.getLong("id"), dbOrgObj);
            }
        }
        OrgChangeDataProvider changeDataProvider = orgOpContext.getChangeDataProvider();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject orgObj = dataEntity.getDataEntity();
            long orgId = orgObj.getLong("id");
            DynamicObject dbOrgObj = dbOrgMap.get(orgId);
            // An org with no database copy records only "add" entries, one for each structure row
            // that has a nonzero view.
            if (dbOrgObj == null) {
                // 新增组织：所有结构都是新增
                for (DynamicObject structureObj : orgObj.getDynamicObjectCollection("structure")) {
                    putAddChangeData(orgId, structureObj);
                }
                continue;
            }
            for (IDataEntityProperty property : orgObj.getDynamicObjectType().getProperties()) {
                String name = property.getName();
                // Collection properties such as structure are compared separately by
                // compareStructure, and id is never compared.
                if (property instanceof DynamicCollectionProperty || "id".equals(name)) {
                    continue;
                }
                Object oldValue = getChangeValue(dbOrgObj, property);
                Object newValue = getChangeValue(orgObj, property);
                // Only values that differ are recorded, with references compared as IDs and
                // LocaleStrings as copies through getChangeValue.
                if (!Objects.equals(oldValue, newValue)) {
                    changeDataProvider.putOrgChangeData(orgId, name, oldValue, newValue);
                }
            }
            compareStructure(orgId, orgObj, dbOrgObj);
        }
    }

    /**
     * 组织结构先按分录ID、再按视图对应到数据库中的组织结构
     */
    private void compareStructure(long orgId, DynamicObject orgObj, DynamicObject dbOrgObj) {
        Map<Long, DynamicObject> dbStructureIdMap = new LinkedHashMap<>(8);
        for (DynamicObject dbStructureObj : dbOrgObj.getDynamicObjectCollection("structure")) {
            dbStructureIdMap.put(dbStructureObj.getLong("id"), dbStructureObj);
        }
        List<DynamicObject> addStructureObjs = new ArrayList<>(4);
        for (DynamicObject structureObj : orgObj.getDynamicObjectCollection("structure")) {
            // remove leaves dbStructureIdMap holding only the database rows not yet matched, so
            // whatever remains at the end is treated as deleted views.
            DynamicObject dbStructureObj = dbStructureIdMap.remove(structureObj.getLong("id"));
            if (dbStructureObj == null) {
                addStructureObjs.add(structureObj);
            } else {
                compareStructureRow(orgId, structureObj, dbStructureObj);
            }
        }
        // A second pass lets a new row with an unknown ID match an unmatched database row of the
        // same view. Example: a re-added row for view 3 pairs with the old view-3 row and is
        // compared instead of being recorded as added.
        for (DynamicObject structureObj : addStructureObjs) {
            DynamicObject dbStructureObj = removeViewStructure(dbStructureIdMap, structureObj.getLong("view"));
            if (dbStructureObj == null) {
                putAddChangeData(orgId, structureObj);
            } else {
                compareStructureRow(orgId, structureObj, dbStructureObj);
            }
        }
        // 删除的视图：记录原上级（作为新值）、原长编码、叶子和冻结标识
        OrgChangeDataProvider changeDataProvider = orgOpContext.getChangeDataProvider();
        for (DynamicObject dbStructureObj : dbStructureIdMap.values()) {
            long viewId = dbStructureObj.getLong("view");
            // Rows without a view are not reported as deleted.
            if (viewId == 0L) {
                continue;
            }
            Long parentId = dbStructureObj.getLong("viewparent");
            changeDataProvider.putViewChangeData(orgId, "delete", viewId, "viewparent", parentId, parentId);
            changeDataProvider.putViewChangeData(orgId, "delete", viewId, "longnumber",
                dbStructureObj.getString("longnumber"), null);
            changeDataProvider.putViewChangeData(orgId, "delete", viewId, "isleaf", dbStructureObj.getBoolean("isleaf"),
                null);
            changeDataProvider.putViewChangeData(orgId, "delete", viewId, "isfreeze",
                dbStructureObj.getBoolean("isfreeze"), null);
        }
    }

    private static DynamicObject removeViewStructure(Map<Long, DynamicObject> dbStructureIdMap, long viewId) {
        for (Iterator<DynamicObject> iterator = dbStructureIdMap.values().iterator(); iterator.hasNext();) {
            DynamicObject dbStructureObj = iterator.next();
            // A viewId of 0 never matches, so a new row without a view is never paired with a
            // database row.
            if (viewId != 0L && dbStructureObj.getLong("view") == viewId) {
                iterator.remove();
                return dbStructureObj;
            }
        }
        return null;
    }

    private void compareStructureRow(long orgId, DynamicObject structureObj, DynamicObject dbStructureObj) {
        // Recorded before the comparison, so generateStructure can later compare the derived
        // properties against this database row.
        dbStructureMap.put(structureObj, dbStructureObj);
        long viewId = structureObj.getLong("view");
        for (IDataEntityProperty property : structureObj.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            // Derived properties are skipped here because their values are final only after
            // generateStructure recomputes them, and vieworg is skipped as well.
            if ("id".equals(name) || "vieworg".equals(name) || DERIVED_PROPERTIES.contains(name)) {
                continue;
            }
            putStructureChangeData(orgId, viewId, name, getChangeValue(dbStructureObj, property),
                getChangeValue(structureObj, property));
        }
    }

    private void putStructureChangeData(long orgId, long viewId, String name, Object oldValue, Object newValue) {
        // 视图的变更值是视图对象，比较其ID
        boolean isView = "view".equals(name);
        // Example: two different view instances that both have ID 3 compare as equal, so no change
        // is recorded.
        Object oldKey = isView && oldValue != null ? ((DynamicObject) oldValue).getLong("id") : oldValue;
        Object newKey = isView && newValue != null ? ((DynamicObject) newValue).getLong("id") : newValue;
        if (!Objects.equals(oldKey, newKey)) {
            orgOpContext.getChangeDataProvider().putStructureChangeData(orgId, viewId, name, oldValue, newValue);
        }
    }

    private void putAddChangeData(long orgId, DynamicObject structureObj) {
        long viewId = structureObj.getLong("view");
        // A row without a view adds nothing, and the old parent is null because the view is new.
        if (viewId != 0L) {
            orgOpContext.getChangeDataProvider().putViewChangeData(orgId, "add", viewId, "viewparent", null,
                structureObj.getLong("viewparent"));
        }
    }

    /**
     * 变更值：视图为视图对象，其他引用为ID（没有时为0），多语言文本为副本
     */
    private static Object getChangeValue(DynamicObject obj, IDataEntityProperty property) {
        // view is excluded, so its recorded change keeps the whole view object, which
        // putStructureChangeData compares by ID.
        if (property instanceof DynamicComplexProperty && !"view".equals(property.getName())) {
            return obj.getLong(property.getName());
        }
        Object value = obj.get(property.getName());
        // LocaleString values are copied, so later edits to the entity, such as fullname
        // regeneration, do not alter the recorded value.
        return value instanceof LocaleString ? copyOf((LocaleString) value) : value;
    }

    /**
     * 按视图组织本次操作的组织树：上级不在本次操作中（或成环）的组织为顶层，其余挂在上级的children下
     */
    private void buildViewSortedOrgMap(Map<Long, Map<Long, DynamicObject>> orgViewStructureMap) {
        // The first pass creates one node per organization and view, holding id, parentId,
        // structure and an ordered children map.
        Map<Long, Map<Long, Map<String, Object>>> viewNodeMap = new LinkedHashMap<>(8);
        Set<Object> outerParentIds = new HashSet<>(16);
        for (Map.Entry<Long, Map<Long, DynamicObject>> orgEntry : orgViewStructureMap.entrySet()) {
            for (Map.Entry<Long, DynamicObject> viewEntry : orgEntry.getValue().entrySet()) {
                long parentId = viewEntry.getValue().getLong("viewparent");
                Map<String, Object> orgMap = new HashMap<>(8);
                orgMap.put("id", orgEntry.getKey());
                orgMap.put("parentId", parentId);
                orgMap.put("structure", viewEntry.getValue());
                orgMap.put("children", new LinkedHashMap<Object, Map<String, Object>>(4));
                viewNodeMap.computeIfAbsent(viewEntry.getKey(), k -> new LinkedHashMap<>(16)).put(orgEntry.getKey(),
                    orgMap);
                // Parents outside the batch are collected so that all of them load in one cached
                // query.
                if (parentId != 0L && !orgViewStructureMap.containsKey(parentId)) {
                    outerParentIds.add(parentId);
                }
            }
        }
        if (!outerParentIds.isEmpty()) {
            Map<Object, DynamicObject> parentObjMap =
                BusinessDataServiceHelper.loadFromCache(outerParentIds.toArray(), "bos_org");
            for (DynamicObject parentObj : parentObjMap.values()) {
                outerParentMap.put(parentObj.getLong("id"), parentObj);
            }
        }
        Map<Long, Map<Object, Map<String, Object>>> viewSortedOrgMap = orgOpContext.getViewSortedOrgMap();
        // The separator is fetched only in save mode, the only mode that generates structures.
        OrgSeparation orgSeparation = validateAndSave ? orgOpContext.getConfigProvider().getOrgSeparation() : null;
        for (Map.Entry<Long, Map<Long, Map<String, Object>>> viewEntry : viewNodeMap.entrySet()) {
            long viewId = viewEntry.getKey();
            Map<Long, Map<String, Object>> nodeMap = viewEntry.getValue();
            Map<Object, Map<String, Object>> sortedOrgMap = new LinkedHashMap<>(nodeMap.size());
            for (Map<String, Object> orgMap : nodeMap.values()) {
                // Example: in one view, if A has parent B and B has parent A, both are in a cycle
                // and become top-level nodes, while C with parent A is placed under A.
                Map<String, Object> parentMap = isInCycle(nodeMap, orgMap) ? null : nodeMap.get(orgMap.get("parentId"));
                if (parentMap == null) {
                    long parentId = (long) orgMap.get("parentId");
                    // The parent structure of a top-level node comes from the batch or the
                    // database, and it is null for a root or for a parent that lacks this view.
                    orgMap.put("structure.viewparent", getParentStructure(orgViewStructureMap, parentId, viewId));
                    sortedOrgMap.put(orgMap.get("id"), orgMap);
                } else {
                    orgMap.put("structure.viewparent", parentMap.get("structure"));
                    getChildren(parentMap).put(orgMap.get("id"), orgMap);
                }
            }
            viewSortedOrgMap.put(viewId, sortedOrgMap);
            // Generation starts only from top-level nodes and recurses into children, so each
            // parent's values exist before its children are built.
            if (validateAndSave) {
                for (Map<String, Object> orgMap : sortedOrgMap.values()) {
                    generateStructure(viewId, orgMap, orgSeparation);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Map<String, Object>> getChildren(Map<String, Object> orgMap) {
        return (Map<Object, Map<String, Object>>) orgMap.get("children");
    }

    /**
     * 组织沿本次操作中的上级能回到自身时成环
     */
    private static boolean isInCycle(Map<Long, Map<String, Object>> nodeMap, Map<String, Object> orgMap) {
        Set<Object> visitedIds = new HashSet<>(8);
        Map<String, Object> parentMap = nodeMap.get(orgMap.get("parentId"));
        // visitedIds stops the walk when it reaches a loop that does not contain this node, so the
        // method ends on every parent chain.
        while (parentMap != null && visitedIds.add(parentMap.get("id"))) {
            if (parentMap == orgMap) {
                return true;
            }
            parentMap = nodeMap.get(parentMap.get("parentId"));
        }
        return false;
    }

    /**
     * 上级组织在视图中的结构，取自本次操作或数据库；上级不在该视图中时为null
     */
    private DynamicObject getParentStructure(Map<Long, Map<Long, DynamicObject>> orgViewStructureMap, long parentId,
        long viewId) {
        // A parentId of 0 means no parent.
        if (parentId == 0L) {
            return null;
        }
        Map<Long, DynamicObject> viewStructureMap = orgViewStructureMap.get(parentId);
        // A batch parent is looked up only among its validated views. If it lacks this view, the
        // result is null and outerParentMap is not checked.
        if (viewStructureMap != null) {
            return viewStructureMap.get(viewId);
        }
        DynamicObject parentObj = outerParentMap.get(parentId);
        // Outer parents are read from outerParentMap, and a parent that did not load gives null.
        return parentObj == null ? null : OrgOperationUtils.getViewStructure(parentObj, viewId);
    }

    /**
     * 按上级结构生成组织结构的长编码、全称和级次（先上级后下级），并登记推导属性的变更
     */
    private void generateStructure(long viewId, Map<String, Object> orgMap, OrgSeparation orgSeparation) {
        long orgId = (long) orgMap.get("id");
        long parentId = (long) orgMap.get("parentId");
        DynamicObject orgObj = orgOpContext.getDataEntityMap().get(orgId).getDataEntity();
        DynamicObject structureObj = (DynamicObject) orgMap.get("structure");
        DynamicObject parentStructureObj = (DynamicObject) orgMap.get("structure.viewparent");
        // Example: a root with number 01 gets longnumber 01, level 1 and a copy of its name as its
        // fullname.
        if (parentId == 0L) {
            structureObj.set("longnumber", orgObj.getString("number"));
            structureObj.set("level", 1);
            structureObj.set("fullname", copyOf(orgObj.getLocaleString("name")));
        } else if (parentStructureObj != null) {
            Map<Long, DynamicObject> parentStructureMap = new HashMap<>(2);
            // The generator receives a one-entry map keyed by the parent ID, and OrgOperationUtils
            // sets the derived fields from it.
            parentStructureMap.put(parentId, parentStructureObj);
            OrgOperationUtils.generateStructureEntry(orgObj, structureObj, parentStructureMap, orgSeparation);
            setYzjParentOrgId(viewId, parentId, structureObj);
        }
        // Only rows matched to a database row record derived changes, because added rows have no
        // old values to compare.
        DynamicObject dbStructureObj = dbStructureMap.get(structureObj);
        if (dbStructureObj != null) {
            for (String name : DERIVED_PROPERTIES) {
                IDataEntityProperty property = structureObj.getDynamicObjectType().getProperty(name);
                putStructureChangeData(orgId, viewId, name, getChangeValue(dbStructureObj, property),
                    getChangeValue(structureObj, property));
            }
        }
        // Recursion follows the children maps. Cycles were cut when the tree was built, so the
        // recursion ends.
        for (Map<String, Object> subOrgMap : getChildren(orgMap).values()) {
            generateStructure(viewId, subOrgMap, orgSeparation);
        }
    }

    /**
     * A new LocaleString filled with every entry of the source, so later edits to either one do
     * not change the other's entries.
     */
    private static LocaleString copyOf(LocaleString name) {
        LocaleString copy = new LocaleString();
        copy.putAll(name);
        return copy;
    }

    /**
     * 行政组织视图中，云之家上级部门取上级组织的云之家部门
     */
    private void setYzjParentOrgId(long viewId, long parentId, DynamicObject structureObj) {
        // Only view ID 1 sets the parent value.
        if (viewId != 1L) {
            return;
        }
        ExtendedDataEntity parentEntity = orgOpContext.getDataEntityMap().get(parentId);
        // A parent in the batch is used first, so an unsaved fyzjorgid on that parent takes
        // effect.
        DynamicObject parentObj = parentEntity == null ? outerParentMap.get(parentId) : parentEntity.getDataEntity();
        String parentYzjOrgId = parentObj == null ? null : parentObj.getString("fyzjorgid");
        // A blank parent value leaves yzjparentorgid unchanged.
        if (StringUtils.isNotBlank(parentYzjOrgId)) {
            structureObj.set("yzjparentorgid", parentYzjOrgId);
        }
    }
}

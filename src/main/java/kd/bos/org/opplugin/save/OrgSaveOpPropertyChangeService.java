/*
 * Prepares an org save batch inside the operation transaction. Each org's business-org flags are
 * set from its structure rows, the yzj org id and timezone of new orgs are recorded, and the
 * change provider's data is cut down to the orgs in this batch. The remaining change data is then
 * sorted into the changedDataMap buckets that later save steps share: property changes, deleted
 * views, parents touched per view, timezone and yzj ids. execute must keep this order, since the
 * filtering step reads only the trimmed data.
 */
package kd.bos.org.opplugin.save;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.org.opplugin.model.OrgChangeData;
import kd.bos.org.opplugin.model.OrgOpContext;

/**
 * 组织保存属性变化服务
 *
 */
public class OrgSaveOpPropertyChangeService extends AbstractOrgSaveOpService {

    public OrgSaveOpPropertyChangeService(OrgOpContext orgOpContext, DynamicObject[] dataEntities) {
        // Passing an empty map makes the base constructor create all five buckets.
        this(orgOpContext, dataEntities, new HashMap<>(8));
    }

    public OrgSaveOpPropertyChangeService(OrgOpContext orgOpContext, DynamicObject[] dataEntities,
        Map<String, Object> changedDataMap) {
        super(orgOpContext, dataEntities, changedDataMap);
    }

    @Override
    public void execute() {
        // 1.更新业务组织相关字段，收集云之家组织id和时区
        entityConversion();
        // 2.对于变更的数据需要分类，保证后面任务调起
        filterPropertyChangedData();
    }

    /**
     * 实体转换
     */
    private void entityConversion() {
        int count = this.dataEntities.length;
        // Reads the property list from the first entity's type, so the batch must hold at least
        // one entity.
        List<String> allBizProperties = getAllBizProperties();
        Map<Object, DynamicObject> viewDynamicObjectMap = this.orgOpContext.getDataProvider().getViewDynamicObjectMap();
        List<Long> orgIds = new ArrayList<>(count);
        Map<Long, String> orgYzjOrgIdMap = (Map<Long, String>)this.changedDataMap.get(YZJ_CHANGED);
        Map<Long, Long> timezoneMap = (Map<Long, Long>)this.changedDataMap.get(TIMEZONE_CHANGED);
        // 在一个循环中处理业务组织、云之家审批同步和时区
        for (DynamicObject orgObj : this.dataEntities) {
            long id = orgObj.getLong("id");
            orgIds.add(id);
            // 新增/修改更新和业务组织相关的字段
            setBizProperty(orgObj, allBizProperties, viewDynamicObjectMap);
            // 新增的组织：处理云之家审批同步和时区
            if (!orgObj.getDataEntityState().getFromDatabase()) {
                // Only new orgs are read here; for loaded orgs, the yzj id and timezone come from
                // the change data in filterOrgChangeData.
                String yzjOrgId = orgObj.getString("fyzjorgid");
                if (StringUtils.isNotBlank(yzjOrgId)) {
                    orgYzjOrgIdMap.put(id, yzjOrgId);
                }
                DynamicObject timeZoneObj = orgObj.getDynamicObject("timezone");
                // 时区为空则不需要处理
                if (timeZoneObj != null) {
                    // The timezone's primary key is cast to Long, so that key must be a Long.
                    timezoneMap.put(id, (Long)timeZoneObj.getPkValue());
                }
            }
        }
        
        // 只保留本次保存的组织的变更数据
        Map<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> data = this.changeDataProvider.getData();
        // removeIf on the key set deletes from the provider's own map; for example, change data
        // for an org id not saved in this batch is dropped.
        data.keySet().removeIf(k -> !orgIds.contains(k));
        orgIds.clear();
    }

    /**
     * 获取所有的业务组织属性
     * 
     * @return List<String>
     */
    private List<String> getAllBizProperties() {
        Map<Object, DynamicObject> bizMap = this.orgOpContext.getDataProvider().getBizMap();
        List<String> allBizProperties = new ArrayList<>(bizMap.size());
        DataEntityPropertyCollection orgProperties = this.dataEntities[0].getDynamicObjectType().getProperties();
        for (Map.Entry<Object, DynamicObject> entry : bizMap.entrySet()) {
            String propertyName = entry.getValue().getString("propertyname");
            // Keeps a business property only if the org type defines it, so the reset loop in
            // setBizProperty sets only fields that exist.
            if (StringUtils.isNotBlank(propertyName) && orgProperties.get(propertyName) != null) {
                allBizProperties.add(propertyName);
            }
        }
        return allBizProperties;
    }

    /**
     * 新增/修改更新和业务组织相关的字段
     * 
     * @param orgObj 组织
     * @param allBizProperties 所有的可选业务组织属性
     * @param viewDynamicObjectMap 组织视图的id和组织视图的映射
     */
    private void setBizProperty(DynamicObject orgObj, List<String> allBizProperties,
        Map<Object, DynamicObject> viewDynamicObjectMap) {
        boolean isBizOrg = false;
        DynamicObjectCollection structureCol = orgObj.getDynamicObjectCollection("structure");
        List<String> checkedBizProperties = new ArrayList<>(structureCol.size());
        String yzjOrgId = orgObj.getString("fyzjorgid");
        // Rows with no view, or with a view missing from viewDynamicObjectMap, are removed from
        // the org's structure collection itself, not just skipped.
        for (Iterator<DynamicObject> iterator = structureCol.iterator(); iterator.hasNext();) {
            DynamicObject structureObj = iterator.next();
            DynamicObject structureViewObj = structureObj.getDynamicObject("view");
            if (structureViewObj == null) {
                iterator.remove();
                continue;
            }
            DynamicObject viewObj = viewDynamicObjectMap.get(structureViewObj.getPkValue());
            if (viewObj == null) {
                iterator.remove();
                continue;
            }
            DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
            if (bizObj == null) {
                // A row with a view but no tree type stays, but it sets no flag and gets no yzj
                // id.
                continue;
            }
            // One row of category "1" is enough to mark the org as a business org.
            if (!isBizOrg && "1".equals(bizObj.getString("category"))) {
                isBizOrg = true;
            }
            String propertyName = bizObj.getString("propertyname");
            if (StringUtils.isNotBlank(propertyName)) {
                checkedBizProperties.add(propertyName);
                orgObj.set(propertyName, Boolean.TRUE);
            }
            if (StringUtils.isNotBlank(yzjOrgId)) {
                // 将云之家组织id同步到结构分录
                structureObj.set("yzjorgid", yzjOrgId);
            }
        }
        orgObj.set("isbizorg", isBizOrg);
        // 不在当前勾选中的业务组织字段重置为false
        for (String propertyName : allBizProperties) {
            if (!checkedBizProperties.contains(propertyName)) {
                orgObj.set(propertyName, Boolean.FALSE);
            }
        }
    }

    /**
     * 过滤属性修改后的组织数据
     */
    private void filterPropertyChangedData() {
        Map<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> data =
            this.changeDataProvider.getData();

        for (Map.Entry<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> dataEntry : data
            .entrySet()) {
            // Runs once per org left after entityConversion; the org filter runs before the
            // structure filter, which matters because both can put into the PROPERTY_CHANGED
            // bucket under the same id.
            long id = dataEntry.getKey();
            Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>> dataMap = dataEntry.getValue();
            // 过滤组织属性数据
            filterOrgChangeData(id, dataMap);
            // 过滤结构数据
            filterStructureChangeData(id, dataMap);
        }
    }

    /**
     * 过滤组织修改的时区、云之家组织id、编码和名称
     * 
     * @param id 组织id
     * @param dataMap key-类型名称，value-属性变化数据
     */
    private void filterOrgChangeData(long id,
        Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>> dataMap) {
        Map<String, Map<Long, Map<String, OrgChangeData>>> orgMap = dataMap.get("org");
        if (orgMap == null) {
            return;
        }
        Map<Long, Map<String, OrgChangeData>> viewMap = orgMap.get("property");
        if (viewMap == null) {
            return;
        }
        Map<Long, Map<Long, Map<String, OrgChangeData>>> orgViewPropertyChangedMap =
            (Map<Long, Map<Long, Map<String, OrgChangeData>>>)this.changedDataMap.get(PROPERTY_CHANGED);
        // Org-level changes are read from the entry keyed 0L of the property map.
        Map<String, OrgChangeData> proMap = viewMap.get(0L);
        // 过滤时区变化的数据
        OrgChangeData timeZoneChangeData = proMap.get("timezone");
        // A timezone change replaces any value that entityConversion stored for the same id.
        if (timeZoneChangeData != null) {
            Map<Long, Long> timezoneMap = (Map<Long, Long>)this.changedDataMap.get(TIMEZONE_CHANGED);
            timezoneMap.put(id, (Long)timeZoneChangeData.getNewValue());
        }
        // With neither number nor name changed, the org is left out of the PROPERTY_CHANGED
        // bucket. Only a yzj id change is kept, and only for administrative orgs with a non-blank
        // new value.
        if (!proMap.containsKey("number") && !proMap.containsKey("name")) {
            // 过滤云之家组织id变更的数据
            ExtendedDataEntity dataEntity = this.orgOpContext.getDataEntityMap().get(id);
            if (dataEntity == null) {
                return;
            }
            Map<Long, String> orgYzjOrgIdMap = (Map<Long, String>)this.changedDataMap.get(YZJ_CHANGED);
            DynamicObject orgObj = dataEntity.getDataEntity();
            if (orgObj.getBoolean("fisadministrative")) {
                OrgChangeData yzjOrgIdChangeData = proMap.get("fyzjorgid");
                if (yzjOrgIdChangeData != null && StringUtils.isNotBlank(yzjOrgIdChangeData.getNewValue())) {
                    orgYzjOrgIdMap.put(id, yzjOrgIdChangeData.getNewValue().toString());
                }
            }
            return;
        }
        // With number or name changed, the whole per-view property map is stored and the yzj id is
        // not collected.
        orgViewPropertyChangedMap.put(id, viewMap);
    }

    /**
     * 过滤结构变化的数据
     * 
     * @param id 组织id
     * @param dataMap key-变化的类型，value-该类型包含的属性
     */
    private void filterStructureChangeData(long id,
        Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>> dataMap) {
        Map<String, Map<Long, Map<String, OrgChangeData>>> structureMap = dataMap.get("structure");
        if (structureMap == null) {
            return;
        }
        // Update and add rows go to PROPERTY_CHANGED, delete rows go to VIEW_CHANGED, and all
        // three feed LEAF_CHANGED. Since put replaces by org id, a later call that finds a parent
        // change overwrites the map an earlier call stored.
        Map<Long, Map<Long, Map<String, OrgChangeData>>> orgViewDeletedMap =
            (Map<Long, Map<Long, Map<String, OrgChangeData>>>)this.changedDataMap.get(VIEW_CHANGED);
        Map<Long, Map<Long, Map<String, OrgChangeData>>> orgViewPropertyChangedMap =
            (Map<Long, Map<Long, Map<String, OrgChangeData>>>)this.changedDataMap.get(PROPERTY_CHANGED);
        Map<Long, Set<Long>> viewOrgMap = (Map<Long, Set<Long>>)this.changedDataMap.get(LEAF_CHANGED);
        // 过滤结构更新的部分
        filterStructureChangeData(id, structureMap.get("property"), orgViewPropertyChangedMap, viewOrgMap);
        // 过滤结构新增的部分
        filterStructureChangeData(id, structureMap.get("add"), orgViewPropertyChangedMap, viewOrgMap);
        // 过滤结构删除的部分
        filterStructureChangeData(id, structureMap.get("delete"), orgViewDeletedMap, viewOrgMap);
    }

    private void filterStructureChangeData(long id, Map<Long, Map<String, OrgChangeData>> viewMap,
        Map<Long, Map<Long, Map<String, OrgChangeData>>> propertyChangedMap, Map<Long, Set<Long>> viewOrgMap) {
        if (viewMap == null) {
            return;
        }
        for (Map.Entry<Long, Map<String, OrgChangeData>> viewEntry : viewMap.entrySet()) {
            // Only rows whose viewparent changed count; other property changes in structure rows
            // are ignored here.
            OrgChangeData parentChange = viewEntry.getValue().get("viewparent");
            if (parentChange == null) {
                continue;
            }
            // Stores the whole view map for the org, not just this view's entry, so repeat puts
            // for later views store the same map.
            propertyChangedMap.put(id, viewMap);
            Set<Long> updatedLeafOrgIds =
                viewOrgMap.computeIfAbsent(viewEntry.getKey(), v -> new HashSet<>(64));
            if (parentChange.getOldValue() != null) {
                updatedLeafOrgIds.add((Long)parentChange.getOldValue());
            }
            if (parentChange.getNewValue() != null) {
                updatedLeafOrgIds.add((Long)parentChange.getNewValue());
            }
        }
    }
}

/*
 * Lazily loads and caches the organization reference data that an operation needs: views,
 * businesses, the root organization, corporate organization IDs, patterns and enabled languages.
 * Each getter loads on its first call and keeps the result in a field, so one instance returns the
 * same objects for the rest of its life and does not see later database changes. Every view-based
 * lookup scans getViewDynamicObjectMap, where the business of a view is its treetypeid reference.
 */
package kd.bos.org.opplugin.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.BaseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织操作用到的基础数据，首次使用时加载，一次操作内复用
 */
public class OrgDataProvider {

    /**
     * 所有视图，key:视图ID
     */
    private Map<Object, DynamicObject> viewDynamicObjectMap;

    /**
     * 所有业务，key:业务ID
     */
    private Map<Object, DynamicObject> bizMap;

    private Long rootOrgId;

    /**
     * 企业组织ID（组织形态类型为1）
     */
    private Set<Long> corporateOrgIds;

    /**
     * 组织形态，key:组织形态ID
     */
    private final Map<Long, DynamicObject> patternMap = new HashMap<>(8);

    /**
     * 启用的语言，key:语言标识，value:语言名称
     */
    private Map<String, String> languageNameMap;

    public Map<Object, DynamicObject> getViewDynamicObjectMap() {
        if (viewDynamicObjectMap == null) {
            // All views are loaded through the cache with no filter and keyed by primary key.
            viewDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_org_viewschema",
                "id,name,number,isdefault,treetype,treetypeid", new QFilter[0]);
        }
        return viewDynamicObjectMap;
    }

    public Map<Object, DynamicObject> getBizMap() {
        if (bizMap == null) {
            bizMap = BusinessDataServiceHelper.loadFromCache("bos_org_biz", "id,fname,propertyname,category",
                new QFilter[0]);
        }
        return bizMap;
    }

    /**
     * 视图类型的默认视图，没有时返回null
     */
    public DynamicObject getDefaultViewDynamicObject(String viewType) {
        for (DynamicObject viewObj : getViewDynamicObjectMap().values()) {
            // The first matching default view in map iteration order is returned, and a null
            // viewType never matches.
            if (viewObj.getBoolean("isdefault") && viewType != null && viewType.equals(viewObj.getString("treetype"))) {
                return viewObj;
            }
        }
        return null;
    }

    /**
     * 业务的所有视图
     */
    public List<DynamicObject> getViewDynamicObjectByBizId(long bizId) {
        List<DynamicObject> viewObjList = new ArrayList<>(4);
        for (DynamicObject viewObj : getViewDynamicObjectMap().values()) {
            DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
            // Views without a treetypeid are skipped.
            if (bizObj != null && bizObj.getLong("id") == bizId) {
                viewObjList.add(viewObj);
            }
        }
        return viewObjList;
    }

    /**
     * 视图的业务ID，视图不存在或没有业务时为0
     */
    public long getViewBizId(Object viewId) {
        DynamicObject viewObj = getViewDynamicObjectMap().get(viewId);
        DynamicObject bizObj = viewObj == null ? null : viewObj.getDynamicObject("treetypeid");
        // Example: view 7 with business 5 gives 5, and an unknown view or a view without a
        // treetypeid gives 0.
        return bizObj == null ? 0L : bizObj.getLong("id");
    }

    public Long getRootOrgId() {
        if (rootOrgId == null) {
            // A null result from the helper is not cached, so the helper is asked again on the
            // next call.
            rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        }
        return rootOrgId;
    }

    /**
     * 企业组织ID，同一操作中新设为企业组织的ID也加入其中
     */
    public Set<Long> getCorporateOrgIds() {
        if (corporateOrgIds == null) {
            // Collects, once, the IDs of every bos_org row whose orgpattern.patterntype equals
            // "1".
            QFilter patternFilter = new QFilter("orgpattern.patterntype", "=", "1");
            DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", "id", new QFilter[]{patternFilter});
            corporateOrgIds = new HashSet<>(orgCol.size());
            for (DynamicObject orgObj : orgCol) {
                corporateOrgIds.add(orgObj.getLong("id"));
            }
        }
        return corporateOrgIds;
    }

    /**
     * 组织形态对象，可设置到组织的orgpattern属性
     */
    public DynamicObject getPatternObject(long patternId, DynamicObject org) {
        // Each pattern ID is loaded from the cache once and reused. computeIfAbsent does not store
        // a null result, so a failed load is tried again.
        return patternMap.computeIfAbsent(patternId,
            k -> BusinessDataServiceHelper.loadSingleFromCache(k, "bos_org_pattern"));
    }

    public Map<String, String> getLanguageNameMap() {
        if (languageNameMap == null) {
            // Loaded once from BaseUtils and then reused.
            languageNameMap = BaseUtils.getEnableLangMap();
        }
        return languageNameMap;
    }
}

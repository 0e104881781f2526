/*
 * Works out which main organizations a list may show by intersecting several independent
 * restrictions: an organization subtree or structure filter from the custom parameters, the
 * organizations from a collaboration relation, and the current user's permission or admin range.
 * Each constructor does all the work: initParam stores the inputs, then addOrgFilterFromCache
 * either reuses a JSON result from the page cache or recomputes it and stores it back. Every
 * restriction goes through retainOrgIdFilterSet, so the shared orgIdFilterSet stays null until a
 * first restriction applies and afterwards can only shrink. Callers read it through
 * getOrgIdFilterSet: null means no restriction, and an empty set means no organization passes.
 */
package kd.bos.org.controller.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 计算缓存主组织过滤条件集合
 */
public class OrgControllerFilter {
    private static final Log log = LogFactory.getLog(OrgControllerFilter.class);

    /**
     * 列表参数
     */
    private ListShowParameter listShowParameter;
    /**
     * 主组织id过滤集合
     */
    private Set<Long> orgIdFilterSet;
    /**
     * 自定义参数
     */
    private Map<String, Object> customParams;
    /**
     * 组织视图
     */
    private String orgViewNumber;
    /**
     * 缓存
     */
    private IPageCache pageCache;
    /**
     * 缓存自定义参数的key
     */
    private static final String CACHEKEY_CUSTOM_PARAM = "key_custom_param";

    /**
     * Without a page cache nothing is read from or written to the cache, so the filter is
     * recomputed on every construction.
     */
    public OrgControllerFilter(ListShowParameter listShowParameter) {
        initParam(listShowParameter, null, null);
    }

    public OrgControllerFilter(ListShowParameter listShowParameter, IPageCache pageCache) {
        // Reading "orgViewSchemeNumber" here gives the same result as passing null, because
        // initParam falls back to that same parameter.
        initParam(listShowParameter, pageCache, (String) listShowParameter.getCustomParam("orgViewSchemeNumber"));
    }

    public OrgControllerFilter(ListShowParameter listShowParameter, IPageCache pageCache, String orgViewNumber) {
        initParam(listShowParameter, pageCache, orgViewNumber);
    }

    private void initParam(ListShowParameter listShowParameter, IPageCache pageCache, String orgViewNumber) {
        this.listShowParameter = listShowParameter;
        this.pageCache = pageCache;
        this.orgViewNumber = orgViewNumber;
        customParams = listShowParameter.getCustomParams();
        // An explicit view number wins; only a null one falls back to the "orgViewSchemeNumber"
        // custom parameter.
        if (this.orgViewNumber == null) {
            this.orgViewNumber = (String) listShowParameter.getCustomParam("orgViewSchemeNumber");
        }

        // This must run last, because the cache lookup and all the filter steps read customParams,
        // orgViewNumber and pageCache.
        addOrgFilterFromCache();
    }

    /**
     * 获取主组织过滤条件集合
     *
     * @return 主组织id过滤集合，为null表示不过滤
     */
    public Set<Long> getOrgIdFilterSet() {
        return orgIdFilterSet;
    }

    /**
     * 组织多次过滤取二者交集
     * @param orgIdSet 本次过滤的组织id
     */
    private void retainOrgIdFilterSet(Collection<Long> orgIdSet){
        // A null collection means the source adds no restriction, while an empty one empties the
        // result.
        if (orgIdSet == null) {
            return;
        }
        // The first restriction is copied rather than kept, so the later retainAll never changes
        // the caller's collection; for example, {1,2,3} followed by {2,3,4} leaves {2,3}.
        if (orgIdFilterSet == null) {
            orgIdFilterSet = new HashSet<>(orgIdSet.size());
            orgIdFilterSet.addAll(orgIdSet);
        } else {
            // 交集
            orgIdFilterSet.retainAll(orgIdSet);
        }
    }

    /**
     * 从缓存中添加主组织过滤条件
     */
    private void addOrgFilterFromCache() {
        // The TreeMap sorts the keys, so the same parameters always serialize to the same JSON
        // string whatever order the map had; that string tells whether the cached filter is still
        // valid.
        String customParamsValue = SerializationUtils.toJsonString(new TreeMap<>(customParams));
        // 获取缓存
        OrgFilterCacheKey keyObj = new OrgFilterCacheKey(orgViewNumber);
        String cacheKey = keyObj.getKey();
        String orgFilterSetCache = null;
        if (pageCache != null) {
            // 校验自定义参数是否相同
            String customParamsCacheValue = pageCache.get(CACHEKEY_CUSTOM_PARAM);
            // The cached filter is used only when the stored parameter string matches the current
            // one; otherwise orgFilterSetCache stays null and everything is recomputed.
            if (StringUtils.equals(customParamsCacheValue, customParamsValue)) {
                orgFilterSetCache = pageCache.get(cacheKey);
            }
        }
        if (orgFilterSetCache == null) {
            // 没有缓存，计算缓存
            addOrgFixedFilter();
            // 缓存主组织过滤条件
            if (pageCache != null) {
                if (orgIdFilterSet == null) {
                    // An empty string records "no restriction" and differs from a missing key
                    // (null), so a later construction takes the cached branch instead of
                    // recomputing.
                    pageCache.put(cacheKey, "");
                } else {
                    pageCache.put(cacheKey, SerializationUtils.toJsonString(orgIdFilterSet));
                }
                // 缓存自定义参数
                pageCache.put(CACHEKEY_CUSTOM_PARAM, customParamsValue);
            }
        } else {
            // A blank cached value means the restriction was null when cached, so orgIdFilterSet
            // is left null here as well.
            if (StringUtils.isNotBlank(orgFilterSetCache)) {
                // 交集组织
                List<Long> cacheSet = Arrays.asList(SerializationUtils.fromJsonString(orgFilterSetCache, Long[].class));
                retainOrgIdFilterSet(cacheSet);
            }
        }
    }

    /**
     * 添加固定过滤条件的主组织
     */
    private void addOrgFixedFilter() {
        // 1、获取自定义参数过滤条件的主组织
        getCustomParamFilter();
        // 获取空了就直接返回
        if (orgIdFilterSet != null && orgIdFilterSet.isEmpty()) {
            // An empty set after the custom-parameter step can't grow again by intersection, so
            // the relation and permission queries are skipped.
            return;
        }
        // 2、获取所有协作的主组织
        OrgRelationFilter relationFilter = new OrgRelationFilter(listShowParameter);
        List<Long> relationFilterOrgIds = relationFilter.getOrgIds();
        // An empty relation list is skipped instead of intersected, so a missing or failed
        // relation setting doesn't empty the result.
        if (!CollectionUtils.isEmpty(relationFilterOrgIds)) {
            retainOrgIdFilterSet(relationFilterOrgIds);
        }

        // 3、获取有权限的主组织
        getPermOrgsFilter();
    }

    /**
     * 根据自定义参数进行组织过滤
     */
    private void getCustomParamFilter() {
        QFilter customFilter = null;
        // 组织集
        Object rootId = customParams.get("rootId");
        // rootId limits the result to one organization and its descendants in the chosen view; a
        // value that isn't numeric makes Long.parseLong throw NumberFormatException.
        if (StringUtils.isNotBlank(rootId)) {
            long customRootId = Long.parseLong(rootId.toString());
            // 1、获取customOrgId的longnumber
            QFilter viewFilter = new QFilter("view.number", "=", orgViewNumber);
            viewFilter = viewFilter.and(new QFilter("org", "=", customRootId));
            QFilter[] filters = new QFilter[]{viewFilter};
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                    "OrgControllerFilter.getCustomParamFilter,rootId",
                    "bos_org_structure",
                    "longnumber",
                    filters,
                    "")) {
                // Only the first structure row is used; if the root isn't in the view,
                // customFilter stays null and only structureFilter can apply.
                while (dataSet.hasNext()) {
                    Row structObj = dataSet.next();
                    String longNumber = structObj.getString("longnumber");
                    // 查询longnumber以当前longnumber开头的主组织
                    QFilter longnumberFilter = new QFilter("longnumber", "like", longNumber + "!" + "%");
                    longnumberFilter = longnumberFilter.or(new QFilter("org", "=", customRootId));
                    customFilter = longnumberFilter;
                    // 只取第一条
                    break;
                }
            }
        }
        // A structureFilter parameter is ANDed onto the rootId condition, or used alone when there
        // is no rootId.
        customFilter = getStructureFilters(customFilter);
        // 如果两者都为空，则不执行任何过滤
        getOrgIdsByCustomFilter(customFilter);
    }

    private void getOrgIdsByCustomFilter(QFilter customFilter){
        // With no rootId and no structureFilter there is no query, and orgIdFilterSet is left
        // unchanged.
        if (customFilter == null) {
            return;
        }
        // "range" only narrows an existing custom filter; on its own it never triggers this query.
        Object rangeOrgList = customParams.get("range");
        if (rangeOrgList != null) {
            QFilter rangeFilter = new QFilter("org", "in", rangeOrgList);
            customFilter = customFilter.and(rangeFilter);
        }
        // 2、获取主组织
        QFilter viewFilter = new QFilter("view.number", "=", orgViewNumber);
        QFilter[] filters = new QFilter[]{customFilter, viewFilter};
        List<Long> orgIds = new ArrayList<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "OrgControllerFilter.getOrgIdsByCustomFilter",
                "bos_org_structure",
                "org",
                filters,
                "")) {
            // A query that matches nothing gives an empty list, which then empties orgIdFilterSet.
            for (Row structureObj : dataSet) {
                orgIds.add(structureObj.getLong("org"));
            }
        }
        log.info("【组织查询】组织控制器自定义参数过滤条件：" + orgIds);
        // 多次过滤，取二者交集
        retainOrgIdFilterSet(orgIds);
    }

    private QFilter getStructureFilters(QFilter customFilter) {
        Object structureFilterObj = customParams.get("structureFilter");
        // structureFilter must be a serialized QFilter string; if it can't be parsed, the
        // resulting KDBizException carries a localized message instead of the original cause.
        if (StringUtils.isBlank(structureFilterObj)) {
            return customFilter;
        }
        QFilter structureFilter;
        try {
            structureFilter = QFilter.fromSerializedString(structureFilterObj.toString());
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("解析参数“structureFilter”失败，请联系业务开发人员确认参数值是否已经执行序列化。", "OrgControllerFilter_0", "bos-org-formplugin",
                    new Object[0]));
        }
        if (customFilter == null) {
            customFilter = structureFilter;
        } else {
            customFilter = customFilter.and(structureFilter);
        }
        return customFilter;
    }

    /**
     * 根据权限过滤主组织
     */
    private void getPermOrgsFilter() {
        // 计算缓存主组织过滤条件集合(管控组织)
        long userId = RequestContext.get().getCurrUserId();
        // When isOrgBaseAdmin is true, only the admin path runs and isAddUserPermOrgFilter is
        // ignored; a user who is not an admin gets no permission restriction from this step.
        Object isAddChargeOrgFilter = customParams.get("isOrgBaseAdmin");
        // 管理员根据管控范围获取主组织权限
        if (isAddChargeOrgFilter != null && Boolean.parseBoolean(isAddChargeOrgFilter.toString())) {
            if (PermissionServiceHelper.isAdminUser(userId)) {
                // 是管理员
                HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAdminChargeOrg(userId,
                        orgViewNumber,
                        false);
                // 是否有全部主组织权限
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    // 确定主组织缓存集合
                    retainOrgIdFilterSet(hasPermOrgResult.getHasPermOrgs());
                    log.info("【组织查询】组织控制器管理员管辖范围过滤条件：" + hasPermOrgResult.getHasPermOrgs());
                }
            }
        } else {
            // 计算缓存主组织过滤条件集合(有权限的标准组织或者管理组织)
            Object isAddUserPermOrgFilter = customParams.get("isAddUserPermOrgFilter");
            // Only the string "true" (any case) turns on the user-permission restriction; a
            // missing or other value leaves the set unchanged.
            if (isAddUserPermOrgFilter != null && Boolean.parseBoolean(isAddUserPermOrgFilter.toString())) {
                getUserHasPermOrgs();
            }
        }
    }

    /**
     * 获取有权限的标准组织或者管理组织
     */
    private void getUserHasPermOrgs() {
        // The app id and entity number stay empty unless permEntityNumber is given; then the app
        // is resolved from that form number.
        String appId = "";
        String entityNum = "";
        if (StringUtils.isNotBlank(customParams.get("permEntityNumber"))) {
            // 按权限校验
            entityNum = customParams.get("permEntityNumber").toString();
            appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
        }
        long userId = RequestContext.get().getCurrUserId();
        HasPermOrgResult permOrg;
        // Without an entity number the check falls back to all organizations the user has
        // permission for, ignoring the view.
        if (StringUtils.isBlank(entityNum)) {
            // 未指定权限实体，直接获取用户有权限的主组织
            permOrg = PermissionServiceHelper.getUserHasPermOrgs(userId, false);
        } else {
            permOrg = PermissionServiceHelper.getAllPermOrgs(userId, orgViewNumber, appId, entityNum, "47150e89000000ac", false);
        }
        // A null result, or one granting all organizations, adds no restriction.
        if (permOrg != null && !permOrg.hasAllOrgPerm()) {
            // 确定主组织过滤条件
            retainOrgIdFilterSet(permOrg.getHasPermOrgs());
            log.info("【组织查询】组织控制器人员权限范围过滤条件：" + permOrg.getHasPermOrgs());
        }
    }
}

/*
 * Shared helpers for organization tree lists. They work out which business function and view
 * scheme a list opens with from its show parameters, read the show-disabled switch from the list
 * model, and compute the organizations an administrator may see. The helpers keep no state.
 * getInitializeOrgView queries the database for the default scheme only when the scheme parameter
 * is blank.
 */
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织树形列表的公共处理：视图初始化、显示禁用、管理员管辖的组织
 */
public class OrgBillListCommon {

    /**
     * 组织视图类型（业务职能编码）的参数名
     */
    private static final String ORG_FUNC_ID = "orgFuncId";
    /**
     * 组织视图方案编码的参数名
     */
    private static final String ORG_VIEW_SCHEME_NUMBER = "orgViewSchemeNumber";

    /**
     * 取列表的组织视图类型和视图方案编码：优先取显示参数，视图类型缺省为defaultType，
     * 视图方案缺省为该类型的默认视图方案
     *
     * @param formShowParameter 显示参数
     * @param defaultType 缺省的视图类型
     * @return key为"orgFuncId"、"orgViewSchemeNumber"
     */
    public static Map<String, String> getInitializeOrgView(FormShowParameter formShowParameter, String defaultType) {
        Object orgFuncId = formShowParameter.getCustomParam(ORG_FUNC_ID);
        // A blank or missing orgFuncId parameter falls back to defaultType, which may itself be
        // blank.
        String viewType = StringUtils.isBlank(orgFuncId) ? defaultType : orgFuncId.toString();
        Object viewNumberParam = formShowParameter.getCustomParam(ORG_VIEW_SCHEME_NUMBER);
        // The scheme number is resolved after the view type because the default scheme is looked
        // up per type; it stays null when no default exists.
        String viewNumber = StringUtils.isBlank(viewNumberParam) ? getDefaultViewNumber(viewType)
                : viewNumberParam.toString();

        Map<String, String> orgViewMap = new HashMap<>(2);
        orgViewMap.put(ORG_FUNC_ID, viewType);
        orgViewMap.put(ORG_VIEW_SCHEME_NUMBER, viewNumber);
        return orgViewMap;
    }

    /**
     * 视图类型的默认视图方案编码
     *
     * @param viewType 视图类型
     * @return 视图方案编码，没有默认方案时返回null
     */
    private static String getDefaultViewNumber(String viewType) {
        if (StringUtils.isBlank(viewType)) {
            return null;
        }
        QFilter filter = new QFilter("treetype", "=", viewType);
        filter = filter.and(new QFilter("isdefault", "=", Boolean.TRUE));
        DynamicObject viewObj = QueryServiceHelper.queryOne("bos_org_viewschema", "number", new QFilter[] {filter});
        return viewObj == null ? null : viewObj.getString("number");
    }

    /**
     * 是否显示禁用的组织（列表的“isshowdisabled”字段）
     *
     * @param model 数据模型
     * @return 没有该字段时返回false
     */
    public static boolean isIncludeFreeze(IDataModel model) {
        // Forms without this field read as false instead of calling getValue on a property they do
        // not have.
        if (model.getProperty("isshowdisabled") == null) {
            return false;
        }
        Object value = model.getValue("isshowdisabled");
        // The value is parsed from its text, so Boolean true and a string such as "TRUE" both
        // count; any other value is false.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * 当前用户作为管理员管辖的组织。只在按管理员管辖范围过滤（自定义参数isOrgBaseAdmin为true）的非F7列表中限制
     *
     * @param view 页面
     * @param viewNumber 组织视图编码
     * @param customParams 自定义参数
     * @param isF7 是否F7
     * @return 管辖的组织id，null表示不限制
     */
    public static List<Long> getPermOrgs(IFormView view, String viewNumber, Map<String, Object> customParams,
            boolean isF7) {
        // Null means no restriction. It is returned for F7 lookups, missing parameters,
        // isOrgBaseAdmin not true, users who are not administrators, and administrators charged
        // with every organization.
        if (isF7 || customParams == null) {
            return null;
        }
        Object isOrgBaseAdmin = customParams.get("isOrgBaseAdmin");
        if (isOrgBaseAdmin == null || !Boolean.parseBoolean(isOrgBaseAdmin.toString())) {
            return null;
        }
        long userId = RequestContext.get().getCurrUserId();
        if (!PermissionServiceHelper.isAdminUser(userId)) {
            return null;
        }
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAdminChargeOrg(userId, viewNumber, false);
        if (permOrgResult == null || permOrgResult.hasAllOrgPerm()) {
            return null;
        }
        // The ids are copied into a new list, so the caller gets a list it can change.
        return new ArrayList<>(permOrgResult.getHasPermOrgs());
    }
}

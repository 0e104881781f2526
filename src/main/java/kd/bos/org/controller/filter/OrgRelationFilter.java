/*
 * Turns a list's "orgRelation" custom parameter, read in the constructor, into the ids of
 * organizations that collaborate with a given organization, using
 * OrgUnitServiceHelper.getBizRelationOrgIds, and may add that organization itself. The list stays
 * empty when the parameter or its orgpkid is missing, blank or 0, or when no related organizations
 * are found. Exceptions are logged at info level and swallowed, leaving whatever ids were already
 * gathered. OrgControllerFilter treats an empty list as no restriction, so a relation setting that
 * fails never hides every organization.
 */
package kd.bos.org.controller.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织协作关系过滤条件
 */
public class OrgRelationFilter {
    private static final Log log = LogFactory.getLog(OrgRelationFilter.class);
    /**
     * 列表参数
     */
    private final ListShowParameter listShowParameter;
    /**
     * 主组织
     */
    private final List<Long> orgIds = new ArrayList<>();
    private static final String RELATION_ORG_ID = "orgpkid";
    private static final String RELATION_DIRECT_TYPE = "directtype";

    public OrgRelationFilter(ListShowParameter listShowParameter) {
        this.listShowParameter = listShowParameter;
        parseOrgRelationFilter();
    }

    /**
     * 获取协作关系主组织ids
     * @return 主组织ids
     */
    public List<Long> getOrgIds(){
        // The ids are logged on every call, not just when they are built.
        log.info("【组织查询】组织委托过滤条件：" + orgIds);
        return orgIds;
    }

    /**
     * 组装组织协作关系主组织过滤条件
     */
    private void parseOrgRelationFilter(){
        @SuppressWarnings("unchecked")
        Map<String, Object> relationParams = (Map<String, Object>) listShowParameter.getCustomParam("orgRelation");
        log.info("【组织查询】组织协作关系参数："+ relationParams);
        if (relationParams == null) {
            return;
        }
        // 获取组织ID
        Object orgPkId = relationParams.get(RELATION_ORG_ID);
        if (StringUtils.isBlank(orgPkId)) {
            return;
        }

        try {
            // A non-numeric orgpkid throws here and is caught below, leaving the list empty.
            long orgId = Long.parseLong(orgPkId.toString());
            if (orgId == 0) {
                return;
            }
            // Missing entries stay null, so the blank checks in addSelfToRelationOrg treat a
            // missing fromtype as blank.
            String relationTypeNumber = Objects.toString(relationParams.get("number"), null);
            // 直接业务协作类型
            String directtype = Objects.toString(relationParams.get(RELATION_DIRECT_TYPE), null);
            // 来源方组织职能
            String fromtype = Objects.toString(relationParams.get("fromtype"), null);
            // 目标方组织职能
            String totype = Objects.toString(relationParams.get("totype"), null);
            OrgRelationParam param = new OrgRelationParam();
            param.setOrgId(orgId);
            param.setNumber(relationTypeNumber);
            param.setToViewType(totype);
            param.setFromViewType(fromtype);
            param.setDirectViewType(directtype);
            // 获取协作关系主组织
            orgIds.addAll(OrgUnitServiceHelper.getBizRelationOrgIds(param));
            // The organization itself is added only when it has collaborators, so an organization
            // with none still gives an empty list, which means no restriction.
            if (!orgIds.isEmpty()) {
                // 过滤列表包含自身的协作关系
                addSelfToRelationOrg(!"toorg".equals(directtype), fromtype, totype, orgId);
            }
        } catch (Exception e) {
            log.info("【组织查询】生成业务单元间协作的过滤条件失败：" + e.getMessage());
        }
    }

    /**
     * 确保协作关系的组织包含自身
     * @param isGetFromOrg 是否获取来源方
     * @param fromtype 来源组织职能
     * @param totype 目标组织职能
     * @param orgId 组织id
     */
    private void addSelfToRelationOrg(boolean isGetFromOrg, String fromtype, String totype, long orgId) {
        if (isGetFromOrg) {
            // 获取来源方：职能为空时包含自身
            // 如果职能不为01且当前组织包含来源方的业务角色，则协作关系表示包含自身
            if (StringUtils.isBlank(fromtype) || (!"01".equals(fromtype) && OrgUnitServiceHelper.checkOrgFunction(orgId, fromtype))) {
                orgIds.add(orgId);
            }
        } else {
            // 获取目标方：如果职能不为01且当前组织包含目标方的业务角色，则协作关系表示包含自身
            if (!"01".equals(totype) && OrgUnitServiceHelper.checkOrgFunction(orgId, totype)) {
                orgIds.add(orgId);
            }
        }
    }
}

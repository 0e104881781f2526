/*
 * Rejects duplicate full names among sibling organizations in a view, comparing language by
 * language. Siblings loaded from the database are unfrozen rows with the same view and parent.
 * Every organization in the current operation is left out of that load, so stored and in-flight
 * values are not mixed. Duplicates inside the operation itself are caught by the overload taking a
 * caller-owned map, fed one entity at a time. All errors go through the context's validator
 * handler with the view name and the clashing full name.
 */
package kd.bos.org.opplugin.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.org.opplugin.OrgOperationUtils;
import kd.bos.org.opplugin.model.OrgChangeData;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织全称重名校验：同一视图、同一上级下未冻结的组织全称不能相同
 */
public class OrgFullNameValidator {

    private final OrgOpContext orgOpContext;

    /**
     * true:保存组织结构时校验；false:解冻时校验
     */
    private final boolean validateStructure;

    public OrgFullNameValidator(OrgOpContext orgOpContext, boolean validateStructure) {
        this.orgOpContext = orgOpContext;
        this.validateStructure = validateStructure;
    }

    /**
     * 与数据库中同一视图、同一上级的下级组织比较全称
     *
     * @param viewParentOrgMap key:视图ID，value: map,key:上级组织ID，value:待校验的组织
     */
    public void validate(Map<Long, Map<Long, List<ExtendedDataEntity>>> viewParentOrgMap) {
        for (Map.Entry<Long, Map<Long, List<ExtendedDataEntity>>> viewEntry : viewParentOrgMap.entrySet()) {
            long viewId = viewEntry.getKey();
            for (Map.Entry<Long, List<ExtendedDataEntity>> parentEntry : viewEntry.getValue().entrySet()) {
                // One database load per view and parent, shared by every entity waiting under that
                // parent.
                List<DynamicObject> siblingObjs = loadSiblings(viewId, parentEntry.getKey(), new ArrayList<>(0));
                for (ExtendedDataEntity dataEntity : parentEntry.getValue()) {
                    // An entity with no row in this view passes, because validateSiblings accepts
                    // null.
                    validateSiblings(dataEntity, viewId, OrgOperationUtils.getViewStructure(dataEntity.getDataEntity(), viewId), siblingObjs);
                }
            }
        }
    }

    /**
     * 删除视图后，下级组织上移到原祖父节点下的全称重名校验
     */
    public void validateAfterDelete() {
        Map<Long, ExtendedDataEntity> dataEntityMap = this.orgOpContext.getDataEntityMap();
        // Walks every organization with recorded change data, but acts only on those in this
        // operation and not yet in error.
        for (Long orgId : this.orgOpContext.getChangeDataProvider().getData().keySet()) {
            ExtendedDataEntity dataEntity = dataEntityMap.get(orgId);
            if (dataEntity == null || this.orgOpContext.getErrorIds().contains(orgId)) {
                continue;
            }
            for (Map.Entry<Long, Map<String, OrgChangeData>> viewEntry : this.orgOpContext.getChangeDataProvider()
                .getViewChangeData(orgId, "delete").entrySet()) {
                OrgChangeData parentChange = viewEntry.getValue().get("viewparent");
                // The new parent in the delete change data is where the children move; a missing
                // change or 0 skips the view.
                long parentId = parentChange == null ? 0L : (long) parentChange.getNewValue();
                if (parentId == 0L) {
                    continue;
                }
                // The organization and its children are kept out of the new parent's sibling list,
                // so moved rows are not compared with themselves.
                List<Object> movedOrgIds = new ArrayList<>(8);
                movedOrgIds.add(orgId);
                // 上移的下级与原祖父节点的其他下级比较名称
                List<DynamicObject> subObjs = loadSiblings(viewEntry.getKey(), orgId, new ArrayList<>(0));
                // Children here are the unfrozen rows whose parent in this view is orgId.
                for (DynamicObject subObj : subObjs) {
                    movedOrgIds.add(subObj.getLong("org"));
                }
                List<DynamicObject> siblingObjs = loadSiblings(viewEntry.getKey(), parentId, movedOrgIds);
                for (DynamicObject subObj : subObjs) {
                    // Stops at the first clash, so each view reports at most one error per
                    // organization.
                    if (!validateSiblings(dataEntity, viewEntry.getKey(), subObj, siblingObjs)) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * 本次操作中同一上级的组织按语言比较全称
     *
     * @param parentLangNameOrgMap key:上级组织ID，value: map,key:语言，value: map,key:全称，value:组织ID
     */
    public void validate(ExtendedDataEntity dataEntity, long viewId,
        Map<Long, Map<String, Map<String, List<Long>>>> parentLangNameOrgMap, long parentId) {
        DynamicObject structureObj = OrgOperationUtils.getViewStructure(dataEntity.getDataEntity(), viewId);
        // Organizations absent from the view and frozen rows are not compared.
        if (structureObj == null || structureObj.getBoolean("isfreeze")) {
            return;
        }
        long orgId = dataEntity.getDataEntity().getLong("id");
        // The caller's map accumulates across calls, so each entity is compared only with those
        // passed before it under the same parent.
        Map<String, Map<String, List<Long>>> langNameOrgMap =
            parentLangNameOrgMap.computeIfAbsent(parentId, k -> new HashMap<>(4));
        boolean reported = false;
        for (Map.Entry<String, String> fullNameEntry : structureObj.getLocaleString("fullname").entrySet()) {
            if (StringUtils.isBlank(fullNameEntry.getValue())) {
                continue;
            }
            // E.g. A then B with the same full name in one language under parent 7: A leaves the
            // list as [A]; B finds it non-empty without B and is reported.
            List<Long> orgIds = langNameOrgMap.computeIfAbsent(fullNameEntry.getKey(), k -> new HashMap<>(8))
                .computeIfAbsent(fullNameEntry.getValue(), k -> new ArrayList<>(2));
            // At most one error per entity per call, but its id is still added under every
            // language so later entities clash with it too.
            if (!reported && !orgIds.isEmpty() && !orgIds.contains(orgId)) {
                addError(dataEntity, viewId, fullNameEntry.getValue());
                reported = true;
            }
            orgIds.add(orgId);
        }
    }

    /**
     * 解冻后的全称重名校验：解冻的组织结构与同一上级下未冻结的组织比较
     */
    public void validate(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (DynamicObject structureObj : dataEntity.getDataEntity().getDynamicObjectCollection("structure")) {
                long viewId = structureObj.getLong("view");
                // Rows without a view are skipped; when validateStructure is false, only rows
                // still flagged isfreeze are checked.
                if (viewId == 0L || (!validateStructure && !structureObj.getBoolean("isfreeze"))) {
                    continue;
                }
                // One load per structure row, unlike the map overload, which loads once per
                // parent.
                List<DynamicObject> siblingObjs = loadSiblings(viewId, structureObj.getLong("viewparent"),
                    new ArrayList<>(0));
                validateSiblings(dataEntity, viewId, structureObj, siblingObjs);
            }
        }
    }

    /**
     * 数据库中视图、上级下未冻结的组织结构，不含本次操作的组织和排除的组织
     */
    private List<DynamicObject> loadSiblings(long viewId, long parentId, List<Object> excludeOrgIds) {
        // Copied so the caller's exclusion list is not modified; the operation's own ids are
        // always added.
        List<Object> orgIds = new ArrayList<>(excludeOrgIds);
        orgIds.addAll(this.orgOpContext.getDataEntityMap().keySet());
        QFilter[] filters = new QFilter[] {new QFilter("view", "=", viewId), new QFilter("parent", "=", parentId),
            new QFilter("isfreeze", "=", Boolean.FALSE), new QFilter("org", "not in", orgIds)};
        return Arrays.asList(BusinessDataServiceHelper.load("bos_org_structure", "org,fullname", filters));
    }

    /**
     * 有同语种同全称的组织时报错
     *
     * @return 没有重名时为true
     */
    private boolean validateSiblings(ExtendedDataEntity dataEntity, long viewId, DynamicObject structureObj,
        List<DynamicObject> siblingObjs) {
        if (structureObj == null) {
            return true;
        }
        LocaleString fullName = structureObj.getLocaleString("fullname");
        for (DynamicObject siblingObj : siblingObjs) {
            LocaleString siblingFullName = siblingObj.getLocaleString("fullname");
            for (Map.Entry<String, String> fullNameEntry : fullName.entrySet()) {
                // Blank names never clash; a sibling without that language gives null and does not
                // match.
                if (StringUtils.isNotBlank(fullNameEntry.getValue())
                    && fullNameEntry.getValue().equals(siblingFullName.get(fullNameEntry.getKey()))) {
                    addError(dataEntity, viewId, fullNameEntry.getValue());
                    // Stops at the first match, so one error is reported per structure row.
                    return false;
                }
            }
        }
        return true;
    }

    private void addError(ExtendedDataEntity dataEntity, long viewId, String fullName) {
        DynamicObject viewObj = this.orgOpContext.getDataProvider().getViewDynamicObjectMap().get(viewId);
        // Falls back to the numeric view id when the view is not in the data provider's map.
        String viewName = viewObj == null ? String.valueOf(viewId) : viewObj.getString("name");
        this.orgOpContext.getValidatorHandler().handle(dataEntity,
            String.format(ResManager.loadKDString("“%1$s”中已有长名称为“%2$s”的组织。", "OrgFullNameValidator_0",
                "bos-org-opplugin", new Object[0]), viewName, fullName));
    }
}

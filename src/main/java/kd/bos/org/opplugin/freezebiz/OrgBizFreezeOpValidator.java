/*
 * Checks a freeze request for business organizations and reports which organizations cannot be
 * frozen. Each validateBizStructure call adds fixed errors for business ids 1, 15 and 16 and for
 * structures that are already frozen. It also records the non-zero handover organization per
 * business in allBizHandoverOrgMap and allHandoverOrgIds. customValidate runs the base checks and
 * then the handover checks, which read only what earlier validateBizStructure calls recorded. The
 * handover checks query bos_org once, report handover organizations that are disabled or frozen,
 * remove every pair they find, and report any pairs left over as not existing.
 */
package kd.bos.org.opplugin.freezebiz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *
 * 业务组织冻结操作校验规则类
 *
 */
public class OrgBizFreezeOpValidator extends AbstractOrgBizFreezeOpValidator {
    /**
     * 所有业务交接组织映射表，key:业务ID，value: map,key:交接组织ID，value:组织ID列表
     */
    private Map<Long, Map<Long, List<Long>>> allBizHandoverOrgMap = new HashMap<>(64);

    /**
     * 所有交接组织ID
     */
    private Set<Long> allHandoverOrgIds = new HashSet<>(64);

    public OrgBizFreezeOpValidator(OrgOpContext orgOpContext, Map<Long, Map<Long, Long>> orgBizHandoverMap, Map<Long, Map<Long, Set<String>>> orgViewErrorMap) {
        super(orgOpContext, orgBizHandoverMap, orgViewErrorMap);
    }

    /**
     * 通用规则校验
     */
    @Override
    protected void validateBizStructure(ExtendedDataEntity dataEntity, final DynamicObject structureObj, long bizId, long handoverOrgId) {
        // A zero handover id means none was given, so nothing is recorded. Example: bizId 5,
        // handover 100, org 7 gives {5:{100:[7]}} and {100}; org 8 with the same pair gives
        // {5:{100:[7,8]}}.
        if (!Objects.equals(handoverOrgId, 0L)) {
            allHandoverOrgIds.add(handoverOrgId);
            Map<Long, List<Long>> allHandoverOrgMap = allBizHandoverOrgMap.computeIfAbsent(bizId, v -> new HashMap<>(dataEntities.length));
            long orgId = dataEntity.getDataEntity().getLong("id");
            allHandoverOrgMap.computeIfAbsent(handoverOrgId, v -> new ArrayList<>(dataEntities.length)).add(orgId);
        }

        if (1L == bizId) {
            this.addErrorMessage(dataEntity, OrgMessage.getMessage("M00184"));
        } else if (15L == bizId) {
            this.addErrorMessage(dataEntity, OrgMessage.getMessage("M00228"));
        } else if (16L == bizId) {
            this.addErrorMessage(dataEntity, OrgMessage.getMessage("M00229"));
        }

        // Comparing with TRUE means a null isfreeze counts as not frozen.
        if (Objects.equals(structureObj.getBoolean("isfreeze"), Boolean.TRUE)) {
            this.addFreezeStatusError("M00200", dataEntity, structureObj);
        }
    }

    @Override
    protected void customValidate() {
        super.customValidate();
        this.handoverOrgValidate();
    }

    /**
     * 交接组织可用、冻结状态校验
     */
    @SuppressWarnings("deprecation")
    private void handoverOrgValidate() {
        // With nothing recorded there is nothing to query, and no not-exists errors either.
        if (allBizHandoverOrgMap.isEmpty()) {
            return;
        }
        String selectFields = "id,number,name,enable,structure.view view,structure.view.treetypeid treetypeid,structure.isfreeze isfreeze";
        // The two IN filters are independent, so a row can match a business and an organization
        // that were never recorded together; the lookups below skip such rows.
        QFilter bizFilter = new QFilter("structure.view.treetypeid", "in", allBizHandoverOrgMap.keySet());
        QFilter idFilter = new QFilter("id", "in", allHandoverOrgIds);
        QFilter[] filters = new QFilter[]{bizFilter, idFilter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgChangeOpBaseValidator.handoverOrgValidate", "bos_org", selectFields, filters, "")) {
            for (Row row : dataSet) {
                Long handoverOrgId = row.getLong("id");
                // An organization can have several structure rows for one business; only the first
                // row seen for a pair is checked, because later rows find the pair removed.
                Long viewId = row.getLong("view");
                Long bizId = row.getLong("treetypeid");
                Boolean enable = row.getBoolean("enable");
                Boolean isFreeze = row.getBoolean("isfreeze");

                Map<Long, List<Long>> allHandoverOrgMap = allBizHandoverOrgMap.get(bizId);
                if (CollectionUtils.isEmpty(allHandoverOrgMap)) {
                    continue;
                }

                List<Long> orgIds = allHandoverOrgMap.get(handoverOrgId);
                if (CollectionUtils.isEmpty(orgIds)) {
                    continue;
                }

                String handoverOrgName = row.getString("name");

                // The return values are ignored, so a disabled and frozen handover organization
                // gets both errors.
                this.handoverEnableValidate(viewId, enable, handoverOrgName, orgIds);

                this.handoverFreezeValidate(viewId, isFreeze, handoverOrgName, orgIds);

                // Removing the pair marks it as found; handoverOrgNotExistsError treats whatever
                // remains as missing.
                allHandoverOrgMap.remove(handoverOrgId);
                if (allHandoverOrgMap.isEmpty()) {
                    allBizHandoverOrgMap.remove(bizId);
                }

                // Stop reading once every recorded pair has been found.
                if (allBizHandoverOrgMap.isEmpty()) {
                    break;
                }
            }
        }

        // Runs after the loop, whether or not it broke early.
        this.handoverOrgNotExistsError();
    }

    /**
     * 所有交接组织不存在
     */
    private void handoverOrgNotExistsError() {
        for (Map.Entry<Long, Map<Long, List<Long>>> bizEntry : allBizHandoverOrgMap.entrySet()) {
            //查询业务组织
            Map<Object, DynamicObject> bizMap = orgOpContext.getDataProvider().getBizMap();
            DynamicObject bizObj = bizMap.get(bizEntry.getKey());
            if (bizObj == null) {
                continue;
            }

            Map<Long, List<Long>> allHandoverOrgMap = bizEntry.getValue();
            // A handover id with no bos_org record gives a null name below, so the message then
            // carries only the business name.
            Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id,number,name", new QFilter[]{new QFilter("id", "in", allHandoverOrgMap.keySet())});
            for (Map.Entry<Long, List<Long>> orgEntry : allHandoverOrgMap.entrySet()) {
                DynamicObject handoverOrgObj = orgObjMap.get(orgEntry.getKey());
                String error;
                String handoverOrgName = handoverOrgObj == null ? null : handoverOrgObj.getString("name");
                for (Long orgId : orgEntry.getValue()) {
                    final ExtendedDataEntity dataEntity = orgOpContext.getDataEntityMap().get(orgId);
                    if (dataEntity == null) {
                        continue;
                    }

                    if (handoverOrgName == null) {
                        error = OrgMessage.getMessage("M00230", new Object[]{bizObj.getString("fname")});
                    } else {
                        error = OrgMessage.getMessage("M00230", new Object[]{handoverOrgName, bizObj.getString("fname")});
                    }

                    // The same error is attached to every view of the business, once for each
                    // organization that named this handover.
                    List<DynamicObject> viewObjList = orgOpContext.getDataProvider().getViewDynamicObjectByBizId(bizObj.getLong("id"));
                    for (DynamicObject viewObj : viewObjList) {
                        addViewError(error, dataEntity, viewObj.getLong("id"));
                    }
                }
            }
        }
    }

    /**
     * Returns true when enabled; otherwise it adds the error on viewId for each listed
     * organization that is part of this operation and returns false.
     */
    private boolean handoverEnableValidate(Long viewId, boolean enable, String handoverOrgName, List<Long> orgIds) {
        if (enable) {
            return true;
        }

        for (Long orgId : orgIds) {
            final ExtendedDataEntity dataEntity = orgOpContext.getDataEntityMap().get(orgId);
            if (dataEntity == null) {
                continue;
            }

            addViewError(OrgMessage.getMessage("M00230", new Object[]{handoverOrgName}), dataEntity, viewId);
        }

        return false;
    }

    /**
     * Mirrors the enable check: returns true when not frozen, otherwise it records the error for
     * each listed organization found in the operation.
     */
    private boolean handoverFreezeValidate(Long viewId, boolean freeze, String handoverOrgName, List<Long> orgIds) {
        if (!freeze) {
            return true;
        }

        for (Long orgId : orgIds) {
            final ExtendedDataEntity dataEntity = orgOpContext.getDataEntityMap().get(orgId);
            if (dataEntity == null) {
                continue;
            }

            addViewError(OrgMessage.getMessage("M00230", new Object[]{handoverOrgName}), dataEntity, viewId);
        }

        return false;
    }
}

/*
 * Base validator for business freeze and unfreeze. validate installs an error handler on the
 * shared OrgOpContext and indexes the entities by ID there. customValidate then walks each
 * organization's businesses from orgBizHandoverMap and passes every structure row whose view
 * belongs to that business to validateBizStructure. Subclasses report problems through
 * addFreezeStatusError or addViewError, which fill orgViewErrorMap, and the service plugin later
 * skips those views when it sets isfreeze.
 */
package kd.bos.org.opplugin.freezebiz;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.org.opplugin.model.OrgOpContext;

/**
 *
 * 业务组织冻结、解冻操作校验基类
 *
 */
public abstract class AbstractOrgBizFreezeOpValidator extends AbstractValidator {

    protected final OrgOpContext orgOpContext;

    /**
     * 组织业务交接组织映射表，key:组织ID，value: map,key:业务ID，value:交接组织ID（0表示没有）
     */
    protected final Map<Long, Map<Long, Long>> orgBizHandoverMap;

    /**
     * 组织视图错误，key:组织ID，value: map,key:视图ID，value:错误信息
     */
    protected final Map<Long, Map<Long, Set<String>>> orgViewErrorMap;

    public AbstractOrgBizFreezeOpValidator(OrgOpContext orgOpContext, Map<Long, Map<Long, Long>> orgBizHandoverMap, Map<Long, Map<Long, Set<String>>> orgViewErrorMap) {
        this.orgOpContext = orgOpContext;
        this.orgBizHandoverMap = orgBizHandoverMap;
        this.orgViewErrorMap = orgViewErrorMap;
    }

    @Override
    public void validate() {
        // Errors sent through the context handler are added to the entity, and its org ID goes
        // into errorIds, so later steps can tell which organizations have already failed.
        this.orgOpContext.setValidatorHandler((dataEntity, errorMsg) -> {
            addErrorMessage(dataEntity, errorMsg);
            this.orgOpContext.getErrorIds().add(dataEntity.getDataEntity().getLong("id"));
        });
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // Registering each entity by org ID lets code that holds only an ID reach its
            // ExtendedDataEntity through the context.
            this.orgOpContext.getDataEntityMap().put(dataEntity.getDataEntity().getLong("id"), dataEntity);
        }
        customValidate();
    }

    /**
     * 对每个组织要冻结、解冻的业务，校验该业务视图中的组织结构
     */
    protected void customValidate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject orgObj = dataEntity.getDataEntity();
            // An organization without an entry in the handover map is not checked.
            Map<Long, Long> bizHandoverMap = this.orgBizHandoverMap.get(orgObj.getLong("id"));
            if (bizHandoverMap == null) {
                continue;
            }
            for (Map.Entry<Long, Long> bizEntry : bizHandoverMap.entrySet()) {
                long bizId = bizEntry.getKey();
                // A null handover becomes 0, the same no-handover value that the plugin stores.
                long handoverOrgId = bizEntry.getValue() == null ? 0L : bizEntry.getValue();
                for (DynamicObject structureObj : orgObj.getDynamicObjectCollection("structure")) {
                    // A business with several views is checked once for each matching row, and a
                    // row whose view has no business maps to 0, so it matches only a business ID
                    // of 0.
                    if (this.orgOpContext.getDataProvider().getViewBizId(structureObj.getLong("view")) == bizId) {
                        validateBizStructure(dataEntity, structureObj, bizId, handoverOrgId);
                    }
                }
            }
        }
    }

    /**
     * 校验组织在该业务视图中的组织结构
     */
    protected abstract void validateBizStructure(ExtendedDataEntity dataEntity, DynamicObject structureObj, long bizId, long handoverOrgId);

    /**
     * 冻结状态错误，参数为组织名称和视图名称
     */
    protected void addFreezeStatusError(String msgCode, ExtendedDataEntity dataEntity, DynamicObject structureObj) {
        DynamicObject viewObj = structureObj.getDynamicObject("view");
        // A row without a view records its error under view ID 0 with an empty view name.
        long viewId = viewObj == null ? 0L : viewObj.getLong("id");
        String viewName = viewObj == null ? "" : viewObj.getString("name");
        String orgName = dataEntity.getDataEntity().getString("name");
        addViewError(OrgMessage.getMessage(msgCode, new Object[]{orgName, viewName}), dataEntity, viewId);
    }

    /**
     * 记录组织在视图中的错误，该组织不执行冻结、解冻
     */
    protected void addViewError(String msg, ExtendedDataEntity dataEntity, long viewId) {
        long orgId = dataEntity.getDataEntity().getLong("id");
        // Messages are kept in a set per org and view, so a repeated identical message is stored
        // once in the map, while addErrorMessage still receives every call.
        this.orgViewErrorMap.computeIfAbsent(orgId, k -> new HashMap<>(4))
            .computeIfAbsent(viewId, k -> new HashSet<>(4)).add(msg);
        addErrorMessage(dataEntity, msg);
    }
}

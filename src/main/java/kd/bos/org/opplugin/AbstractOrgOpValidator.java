/*
 * Validator base that binds to a shared OrgOpContext. On initialize it records the operation key,
 * installs an error handler and indexes the validated entities by id. The helper validators that
 * use the context can then report errors and look up entities through it.
 */
package kd.bos.org.opplugin;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.org.opplugin.model.OrgOpContext;

/**
 * 组织操作校验器基类
 */
public abstract class AbstractOrgOpValidator extends AbstractValidator {

    protected OrgOpContext orgOpContext;

    public AbstractOrgOpValidator(OrgOpContext orgOpContext) {
        this.orgOpContext = orgOpContext;
    }

    /**
     * 校验前：登记操作编码、校验数据，并把校验错误交给本校验器
     */
    @Override
    public void initialize() {
        this.orgOpContext.setOperationKey(this.getOperateKey());
        // Each reported error goes to this validator's messages and also adds the entity id to
        // errorIds, which later checks such as OrgFieldLengthValidator use to skip entities that
        // already failed.
        this.orgOpContext.setValidatorHandler((dataEntity, errorMsg) -> {
            addErrorMessage(dataEntity, errorMsg);
            this.orgOpContext.getErrorIds().add(dataEntity.getDataEntity().getLong("id"));
        });
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // Keyed by id, so if two entities share an id only the last one stays in the map.
            this.orgOpContext.getDataEntityMap().put(dataEntity.getDataEntity().getLong("id"), dataEntity);
        }
    }
}

// Stand-in for the kd.bos host platform: base of an operation validator; errors go to its validate result.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private OperateOption option = OperateOption.create();
    private String entityKey;
    private String operateKey;
    private final ValidateResult validateResult = new ValidateResult();

    // Called by the operation engine once the context is set, before validate().
    public void initialize() {
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    // The entity fails the operation; the engine leaves it out and reports the message.
    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        OperateErrorInfo errorInfo = new OperateErrorInfo(null, ErrorLevel.Error, dataEntity.getBillPkId());
        errorInfo.setMessage(message);
        errorInfo.setDataEntityIndex(dataEntity.getDataEntityIndex());
        validateResult.getAllErrorInfo().add(errorInfo);
    }
}

// Stand-in for the platform class kd.bos.entity.validate.AbstractValidator: checks the bills of an operation before
// it runs. An error, fatal error or plain message drops the bill; a warning only reports.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private String operateType;
    private OperateOption option = OperateOption.create();
    private OperationResult validateResult = new OperationResult();

    public abstract void validate();

    public String getOperateKey() {
        return operateKey;
    }

    /** Host: the key of the operation this validator runs in. */
    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    /** Host: the bills to check, the caller's option and the result that takes the messages. */
    public void prepare(ExtendedDataEntity[] dataEntities, OperateOption option, OperationResult validateResult) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.validateResult = validateResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, ErrorLevel.Warning);
    }

    private void add(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        validateResult.addErrorInfo(new ValidationErrorInfo("", dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(), 0,
                null, getClass().getSimpleName(), message, level));
    }
}

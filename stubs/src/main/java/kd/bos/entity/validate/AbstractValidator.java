/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/** A check an operation runs on its data entities before it does its work. */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String entityKey;
    protected String operateKey;
    protected String operationName;
    protected OperateOption option;
    protected ValidateResult validateResult = new ValidateResult();
    private ValidatePriority validatePriority = ValidatePriority.Normal;
    protected ValidateContext validateContext = new ValidateContext();
    private boolean addBillNoForContent = true;

    public abstract void validate();

    public void initializeConfiguration() {
    }

    /** Fields the validator needs loaded; none of its own here. */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public ValidateContext getValidateContext() { return validateContext; }
    public void setValidateContext(ValidateContext validateContext) { this.validateContext = validateContext; }
    /** The operation's type; in the stand-in an operation's key is its type. */
    public String getOperateType() { return operateKey; }
    public boolean isAddBillNoForContent() { return addBillNoForContent; }
    public void setAddBillNoForContent(boolean addBillNoForContent) { this.addBillNoForContent = addBillNoForContent; }

    public ExtendedDataEntity[] getDataEntities() { return dataEntities; }
    public void setDataEntities(ExtendedDataEntity[] dataEntities) { this.dataEntities = dataEntities; }
    public String getEntityKey() { return entityKey; }
    public void setEntityKey(String entityKey) { this.entityKey = entityKey; }
    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }
    public String getOperationName() { return operationName; }
    public void setOperationName(String operationName) { this.operationName = operationName; }
    public OperateOption getOption() { return option; }
    public void setOption(OperateOption option) { this.option = option; }
    public ValidateResult getValidateResult() { return validateResult; }
    public ValidatePriority getValidatePriority() { return validatePriority; }
    public void setValidatePriority(ValidatePriority validatePriority) { this.validatePriority = validatePriority; }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        addMessage(dataEntity, operationName, message, level);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String title, String message, ErrorLevel level) {
        validateResult.addErrorInfo(new ValidationErrorInfo("", dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(), 0, title, message, level));
    }
}

/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.validate;

import kd.bos.entity.MainEntityType;

/** What a validator knows of the operation it runs in: its name, entity and the messages so far. */
public class ValidateContext {
    private final String operateName;
    private final MainEntityType subEntityType;
    private final ValidateResultCollection validateResults;

    public ValidateContext() {
        this(null, null, new ValidateResultCollection());
    }

    public ValidateContext(String operateName, MainEntityType subEntityType, ValidateResultCollection validateResults) {
        this.operateName = operateName;
        this.subEntityType = subEntityType;
        this.validateResults = validateResults;
    }

    public String getOperateName() { return operateName; }
    public MainEntityType getSubEntityType() { return subEntityType; }
    public ValidateResultCollection getValidateResults() { return validateResults; }
}

/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.service.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;

/**
 * An operation that does its own work: registered for an entity's operation like a plug-in, the
 * operation runner uses its fields and validators and calls executeOperate as the operation's
 * effect.
 */
public abstract class EntityOperateService {
    private final OperationResult operationResult = new OperationResult();

    /** The result the operation runner reports; the service may mark it failed and add errors. */
    public OperationResult getOperationResult() {
        return operationResult;
    }

    protected void preparePropertys(List<String> fieldKeys) {
    }

    protected void addDefaultValidator(List<AbstractValidator> validators) {
    }

    protected void executeOperate(DynamicObject[] objs) {
    }

    public void prepare(List<String> fieldKeys, List<AbstractValidator> validators) {
        preparePropertys(fieldKeys);
        addDefaultValidator(validators);
    }

    public void execute(DynamicObject[] objs) {
        executeOperate(objs);
    }
}

/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;

/** Base of an operation's plug-in; the operation runner calls the events in the host's order. */
public abstract class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    protected OperationResult operationResult;
    /** The operation's settings: "key", "type" (in the stand-in the key) and its "validations" (none). */
    protected Map<String, Object> operateMeta = new HashMap<>();
    protected OperateOption operateOption;
    private OperateOption option;
    private String operateKey;

    public MainEntityType getBillEntityType() { return billEntityType; }
    public void setBillEntityType(MainEntityType billEntityType) { this.billEntityType = billEntityType; }
    public OperationResult getOperationResult() { return operationResult; }
    public void setOperationResult(OperationResult operationResult) { this.operationResult = operationResult; }
    public OperateOption getOption() { return option; }
    public void setOption(OperateOption option) { this.option = option; this.operateOption = option; }
    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
        operateMeta.put("key", operateKey);
        operateMeta.put("type", operateKey);
        operateMeta.putIfAbsent("validations", new ArrayList<Map<String, Object>>());
    }

    /** The operation's type (save, submit, delete ...) when it differs from its key. */
    public void setOperateType(String type) {
        operateMeta.put("type", type);
    }

    public void initialize(InitOperationArgs e) {
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public void onReturnOperation(ReturnOperationArgs e) {
    }
}

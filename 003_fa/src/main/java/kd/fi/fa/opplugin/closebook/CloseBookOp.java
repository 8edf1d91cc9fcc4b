/*
 * Operation plugin that closes depreciation books. It loads the listed fields and registers
 * CloseBookValidator. Inside the transaction it hands every entity to CloseBookExecutor and
 * reports each failed CheckResult as an error. Failed entities are removed from the operation's
 * data, so later steps see only the books that closed.
 */
package kd.fi.fa.opplugin.closebook;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.fa.business.closebook.CheckResult;
import kd.fi.fa.business.closebook.CloseBookExecutor;

public class CloseBookOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These include the status, name, curperiod and mxcloseperiod fields that
        // CloseBookValidator reads.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("org.id");
        e.getFieldKeys().add("org.name");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("depreuse");
        e.getFieldKeys().add("depreuse.id");
        e.getFieldKeys().add("depreuse.name");
        e.getFieldKeys().add("curperiod");
        e.getFieldKeys().add("curperiod.id");
        e.getFieldKeys().add("curperiod.name");
        e.getFieldKeys().add("curperiod.begindate");
        e.getFieldKeys().add("curperiod.enddate");
        e.getFieldKeys().add("periodtype");
        e.getFieldKeys().add("mxcloseperiod");
        e.getFieldKeys().add("ismainbook");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CloseBookValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        List<DynamicObject> entities = Arrays.stream(e.getDataEntities()).collect(Collectors.toList());
        CloseBookExecutor executor = new CloseBookExecutor(entities);
        List<CheckResult> results = executor.execute();

        // Entities are keyed by primary key so each CheckResult can be matched to its entity
        // through getID.
        Map<Object, DynamicObject> id2EntityMap = new HashMap<Object, DynamicObject>(entities.size(), 1f);
        for (final DynamicObject entity : entities) {
            id2EntityMap.put(entity.getPkValue(), entity);
        }

        // The completion message is set even when some books fail; failures appear as separate
        // error entries.
        String msg = ResManager.loadKDString("关账执行完成。", "FaCloseBookOp_0", "fi-fa-opplugin");
        this.operationResult.setMessage(msg);

        // 处理非成功的情况
        for (CheckResult r : results) {
            if (r.isSuccess()) continue;

            OperateErrorInfo operateError = new OperateErrorInfo();
            operateError.setPkValue(r.getID());
            operateError.setMessage(r.getDescription());
            operateError.setLevel(ErrorLevel.Error);
            operateError.setErrorLevel(ErrorLevel.Error.toString());
            operationResult.addErrorInfo(operateError);

            // Dropping the failed entity here is what later shrinks the operation's data set.
            id2EntityMap.remove(r.getID());
        }

        // 关账失败的数据不再保留在操作数据中
        if (entities.size() != id2EntityMap.size()) {
            e.setDataEntities(id2EntityMap.values().toArray(new DynamicObject[0]));
        }
    }
}

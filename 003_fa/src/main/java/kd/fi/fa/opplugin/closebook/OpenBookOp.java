/*
 * Operation plugin that reopens depreciation books. It loads the listed fields, registers
 * OpenBookValidator, runs OpenBookExecutor on the operation's entities inside the transaction, and
 * then sets a completion message.
 */
package kd.fi.fa.opplugin.closebook;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.business.closebook.OpenBookExecutor;

public class OpenBookOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(OpenBookOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // The loaded fields include the status, names, curperiod and mxcloseperiod that
        // OpenBookValidator reads, plus startperiod.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("curperiod");
        e.getFieldKeys().add("curperiod.name");
        e.getFieldKeys().add("periodtype");
        e.getFieldKeys().add("depreuse");
        e.getFieldKeys().add("depreuse.name");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("org.name");
        e.getFieldKeys().add("mxcloseperiod");
        e.getFieldKeys().add("startperiod");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new OpenBookValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        List<DynamicObject> entities = Arrays.stream(e.getDataEntities()).collect(Collectors.toList());
        OpenBookExecutor executor = new OpenBookExecutor(entities);
        // The executor receives the entities in the order of the operation's data array.
        executor.execute();

        String msg = ResManager.loadKDString("反关账执行完成。", "FaOpenBookOp_0", "fi-fa-opplugin");
        this.operationResult.setMessage(msg);
    }


}

/*
 * Save operation for depreciation split setups: it widens the set of loaded fields, registers
 * DepreSplitSetUpSaveValidator, and inside the transaction sets each bill's end period id to a
 * fixed value.
 */
package kd.fi.fa.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * 折旧分摊规则保存操作插件
 */
public class DepreSplitSetUpSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The fields added here are loaded for the validator, which reads org, period and card
        // values and the nested assentry and asssubentry values; the last call also adds every
        // field of the bill type.
        List<String> keys = e.getFieldKeys();
        keys.add("org.id");
        keys.add("depreuse.id");
        keys.add("realcard.id");
        keys.add("beginperiod.id");
        keys.add("endperiod.id");
        keys.add("assentry.id");
        keys.add("assentry.percent");
        keys.add("assentry.orgduty.id");
        keys.add("assentry.asssubentry.id");
        keys.add("assentry.asssubentry.asstype.id");
        keys.add("assentry.asssubentry.assid");
        keys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new DepreSplitSetUpSaveValidator());
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject bill : e.getDataEntities()) {
            // Any entered end period is overwritten on every bill, and the audit validator maps a
            // zero end period to this same constant.
            bill.set("endperiod_id", 99999999999L);
        }
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

    }


}

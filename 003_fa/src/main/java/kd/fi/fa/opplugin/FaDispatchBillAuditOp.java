/*
 * Audit operation for dispatch bills: it adds the dispatch date to the loaded fields and leaves
 * the transaction work to the busy-record base plugin, which its beginOperationTransaction only
 * forwards to.
 */
package kd.fi.fa.opplugin;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;

public class FaDispatchBillAuditOp extends AbstractBusyRecordServicePlugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("dispatchdate");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
    }
}

/*
 * Removes each lease change bill's snapshot contract through LeaseChangeUtil when the bill is
 * deleted, within the delete transaction and after the inherited transaction step, under the
 * shared lease change lock configuration.
 */
package kd.fi.fa.opplugin.lease;

import java.util.List;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.lease.utils.LeaseChangeUtil;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.pclock.PcLockConfigBillNoConstants;

public class FaLeaseChangeBillDeleteOp extends AbstractPcLockOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the contract and snapshot references that the snapshot deletion reads from each
        // bill.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("leasecontract");// 租赁合同
        fieldKeys.add("changebakcontract");// 租赁合同快照
        fieldKeys.add("befcontract");
        fieldKeys.add("aftcontract");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 删除快照合同
        LeaseChangeUtil.deleteChangeBakContract(e.getDataEntities());
    }

    @Override
    protected void setPcLockCofig() {
        super.pcLockCofigBillNoList.add(PcLockConfigBillNoConstants.FA_LEASE_CHANGE_DEFAULT_CONFIG);
    }


}

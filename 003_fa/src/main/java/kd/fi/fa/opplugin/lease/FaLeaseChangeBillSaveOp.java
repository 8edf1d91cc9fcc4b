/*
 * Checks lease change bills on save with the save validator. Inside the transaction, after the
 * inherited step, it creates or updates each bill's snapshot contract through LeaseChangeUtil and
 * passes the operation option along, under the shared lease change lock configuration.
 */
package kd.fi.fa.opplugin.lease;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.lease.utils.LeaseChangeUtil;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.pclock.PcLockConfigBillNoConstants;

public class FaLeaseChangeBillSaveOp extends AbstractPcLockOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Bill number, contract and change items are loaded for the validator and the snapshot
        // update.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");// 单据编号
        fieldKeys.add("leasecontract");// 租赁合同
        fieldKeys.add("changeitems");// 变更项目
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FaLeaseChangeBillSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 创建/更新快照合同
        LeaseChangeUtil.updateChangeBakContract(this.getOption(), e);
    }

    @Override
    protected void setPcLockCofig() {
        super.pcLockCofigBillNoList.add(PcLockConfigBillNoConstants.FA_LEASE_CHANGE_DEFAULT_CONFIG);
    }
}

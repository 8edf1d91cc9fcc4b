/*
 * Delete operation for split bills. The field keys added while properties are prepared make the
 * split card, the org, the business type and the card references of both entry levels present on
 * the loaded bills. In the transaction step, each bill is passed to the status utility with READY
 * and SPLIT, unless the inherited isTaxDepre flag is set.
 */
package kd.fi.fa.opplugin.split;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.AbstractBizCtrOperationServicePlugIn;

/**
 * 拆分单删除操作插件
 */
public class FaSplitCardBillDeleteOp extends AbstractBizCtrOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys make sure the card fields of the before-split and after-split entries are
        // loaded on the bills handed to the transaction step.
        e.getFieldKeys().add("split_realcard");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add(Fa.dot("assetsplitentry", "realcard"));
        e.getFieldKeys().add(Fa.dot("subassetsplitentry", "aft_realcard"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    	 // With the inherited isTaxDepre flag set, the method returns before the superclass step
    	 // and before any status update.
    	 if(isTaxDepre){
             return;
    	 }
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // Runs inside the operation transaction, so the status change is committed or rolled
            // back together with the delete.
            FaModiRealStatsUtils.update_splitbill_bizStatus(bill, BizStatusEnum.READY, BizStatusEnum.SPLIT);
        }
    }
}

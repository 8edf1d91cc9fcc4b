/*
 * Submits an asset split bill by running every save-time validator and calculation from
 * FaSplitCardBillSaveOp, then adding the submit checks. After the inherited calculation and status
 * steps, each bill is converted through FaSplitCardBillAssetCardOp inside a requires-new
 * transaction. The first conversion error aborts the submit.
 */
package kd.fi.fa.opplugin.split;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.assetsplit.FaSplitBillAndCardHelper;
import kd.fi.fa.opplugin.FaMigrateDateValidator;
import kd.fi.fa.opplugin.validator.FaChangeApplyValidator;

/**
 * 资产拆分单提交
 */
public class FaSplitCardBillSubmitOp extends FaSplitCardBillSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The parent's save validators run first, and the submit-only checks are added after them.
        super.onAddValidators(e);
        e.addValidator(new FaMigrateDateValidator());
        e.addValidator(new FaSplitCardBillSubmitValidator());
        e.addValidator(new FaSplitCardBillSubmitCompFieldValidator()); // 校验关键字段值,单据是否进行过变更操作
        e.addValidator(new FaSplitCardBillDevalueValidator()); // 拆分卡片是否存在减值校验
        e.addValidator(new FaSplitCardBillMergeValidator()); // 源卡是否存在合并，校验播放拆分卡片的财务卡片是否存在合并关系
        e.addValidator(new FaSplitCardBillWorkLoadValidator());
        e.addValidator(new FaChangeApplyValidator());
        e.addValidator(new FaSplitCardBillAboutReStartRealBillValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (isTaxDepre) {
            return;
        }
        // The parent step recalculates the split rows and updates the card statuses before any
        // conversion reads the bills.
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // One converter is built with the "submit" operation key and reused for every bill in the
        // batch.
        FaSplitCardBillAssetCardOp splitCardOp = new FaSplitCardBillAssetCardOp("submit", false, new FaSplitBillAndCardHelper());
        // The conversions run in a new transaction that is separate from the operation's own
        // transaction.
        try (TXHandle handle = TX.requiresNew()) {
            for (DynamicObject splitBill : dataEntities) {
                String errorMsg = splitCardOp.splitConvertCardProcess(splitBill);
                // A non-null message means the conversion failed. Throwing a KDBizException stops
                // the remaining bills and leaves the transaction block with the exception.
                if (errorMsg != null) {
                    throw new KDBizException(errorMsg);
                }
            }
        }
    }

}

/*
 * Save operation for dispatch bills. It loads the dates, the orgs, and each entry's seq plus its
 * real card number and merged card. It registers validators for the bill, its source flag, change
 * applications and daily depreciation. Inside the transaction it updates the business status of
 * the real cards on the entries. The submit operation extends this class, so all of these steps
 * also run on submit.
 */
package kd.fi.fa.opplugin;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.changebill.validator.FaDispatchBillSaveValidator;
import kd.fi.fa.opplugin.changebill.validator.FaSourceFlagValidator;
import kd.fi.fa.opplugin.validator.FaChangeApplyValidator;
import kd.fi.fa.opplugin.validator.FaDayDepreValidator;

/**
 * 保存
 */
public class FaDispatchBillSaveOp extends AbstractBizCtrOperationServicePlugIn {
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("dispatchdate");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("inorg");
        e.getFieldKeys().add(Fa.dot("dispatchentry", "seq"));
        e.getFieldKeys().add(Fa.dot("dispatchentry", "realcard", "mergedcard"));
        e.getFieldKeys().add(Fa.dot("dispatchentry", "realcard", "number"));
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("modifytime");
        e.getFieldKeys().add("auditdate");
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaDispatchBillSaveValidator());
        // 来源单据检查
        e.addValidator(new FaSourceFlagValidator("dispatchentry", "realcard"));
        e.addValidator(new FaChangeApplyValidator());
        // 每日折旧校验
        e.addValidator(new FaDayDepreValidator());
    }
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // This override only delegates to the base, and the submit subclass calls through it.
        super.beforeExecuteOperationTransaction(e);
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        // This runs after the base transaction step, and the status helper is given the entry and
        // real card field keys together with DISPATCH and READY.
        FaModiRealStatsUtils.saveUpdate_allBill_bizStatus(args, "dispatchentry", "realcard", BizStatusEnum.DISPATCH, BizStatusEnum.READY);
    }
    
}

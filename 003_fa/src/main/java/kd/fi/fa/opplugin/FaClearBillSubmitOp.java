/*
 * Runs the submit operation of the clear bill. It loads every bill field plus a few extra
 * properties and registers the validators that must pass. Before the transaction it refreshes card
 * references and recalculates period and clear values. Inside the transaction it updates the real
 * cards' business status to a partial or full clear. When the inherited tax-depreciation flag is
 * set, both transaction steps return early.
 */
package kd.fi.fa.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.opplugin.changebill.validator.FaSourceFlagValidator;
import kd.fi.fa.opplugin.clear.FaClearBillOpUtils;
import kd.fi.fa.opplugin.validator.FaChangeApplyValidator;
import kd.fi.fa.opplugin.validator.FaExitTaxEntriesValidator;
import kd.fi.fa.utils.FaOpUtils;

public class FaClearBillSubmitOp extends AbstractBizCtrOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("clearsource");
        fieldKeys.add("detail_entry.fincard.period");
        fieldKeys.add("detail_entry.fincard.finaccountdate");
        // Adding every field of the bill type ensures that the values read by the validators and
        // the value resets below are loaded.
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Validators are registered in this order; FaClearBillSubmitCompFieldValidator compares
        // the bill's values against the current card values.
        e.addValidator(new FaExitTaxEntriesValidator());
        e.addValidator(new FaMigrateDateValidator());
        e.addValidator(new FaClearBillSubmitValidator());
        e.addValidator(new FaClearBillAdjust2BizDateValidator());
        e.addValidator(new FaClearBillSubmitCompFieldValidator());
        e.addValidator(new FaSourceFlagValidator("detail_entry", "realcard"));
        e.addValidator(new FaChangeApplyValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        if (isTaxDepre) {
            return;
        }
        // Runs after validation, so only bills that passed are changed: card ids are updated
        // first, then period valuation, then each bill's values are reset with the save
        // operation's logic.
        FaOpUtils.updateMasterIdByRealCard4Entries(e.getDataEntities(), "detail_entry", "realcard");
        FaClearBillOpUtils.clearPeriodValuation(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            new FaClearBillSaveOp().resetValueClearBill(dataEntity);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The flag is tested before super, so in the tax-depreciation case even the base
        // transaction logic does not run.
        if (isTaxDepre) {
            return;
        }
        super.beginOperationTransaction(e);
        // Card statuses are updated in the same transaction as the submit. Each bill then sets
        // CLEAR_PART or CLEAR_ALL on its cards.
        FaModiRealStatsUtils.saveUpdate_clearBill_bizStatus(e, "detail_entry", "realcard");
        for (DynamicObject dataEntity : e.getDataEntities()) {
            FaModiRealStatsUtils.update_clearBill_partBizStatus(dataEntity, BizStatusEnum.CLEAR_PART, BizStatusEnum.CLEAR_ALL);
        }
    }

}

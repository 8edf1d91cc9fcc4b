/*
 * Handles saving a depreciation adjustment bill. It first asks for extra bill and entry fields to
 * be loaded, then adds three validators after the inherited ones. When the save transaction
 * begins, it passes the bill's entryentity real cards, together with DEPREADJUST and READY, to
 * FaModiRealStatsUtils to update their business status.
 */
package kd.fi.fa.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.validator.FaExitTaxEntriesValidator;

public class DepreAdjustBillSavePlugin extends AbstractBusyRecordServicePlugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Entry seq, org and period are loaded here because DepreAdjustBillSaveValidator reads
        // them for its row-numbered messages and its period, book and card queries.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(Fa.dot("entryentity", "seq"));
        fieldKeys.add("createtime");
        fieldKeys.add("modifytime");
        fieldKeys.add("auditdate");
        fieldKeys.add("org");
        fieldKeys.add("period");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        // The inherited validators are added first, so they run alongside the three added here.
        super.onAddValidators(e);
        e.addValidator(new FaExitTaxEntriesValidator());
        e.addValidator(new FaMigrateDateValidator());
        e.addValidator(new DepreAdjustBillSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        super.beginOperationTransaction(e);

        // This runs after the inherited transaction start, inside the save transaction, so the
        // card status update is committed or rolled back together with the bill.
        FaModiRealStatsUtils.saveUpdate_allBill_bizStatus(e,"entryentity","realcard", BizStatusEnum.DEPREADJUST, BizStatusEnum.READY);
    }
}

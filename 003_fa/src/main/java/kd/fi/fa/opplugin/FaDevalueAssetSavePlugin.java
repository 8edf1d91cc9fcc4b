/*
 * Prepares asset impairment bills as they are saved. Inside the operation transaction, it fills
 * each entry's real card master id and updates the real cards' business status across all bills.
 * For each bill it then totals the entry impairment amounts into decvalsum. It also flags the
 * entries whose cards already appear on a depreciation adjustment bill for the same org,
 * depreciation use and impairment period. The audit plugin's handle later reads that flag to
 * decide whether a card needs depreciation.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.validator.FaExitTaxEntriesValidator;
import kd.fi.fa.utils.FaOpUtils;

public class FaDevalueAssetSavePlugin extends AbstractBusyRecordServicePlugin {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaExitTaxEntriesValidator());
        // The same impairment validator also runs on audit.
        e.addValidator(new FaDevalueAssetValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("changebillentry");
        e.getFieldKeys().add("realcard");
        e.getFieldKeys().add("fincard");
        e.getFieldKeys().add("fincard.decval");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("depreuse");
        e.getFieldKeys().add("decval");
        e.getFieldKeys().add("devalueperiod");
        e.getFieldKeys().add("businessdate");
        e.getFieldKeys().add("decvalsum");
        e.getFieldKeys().add("changebillentry.compfieldsv");
        e.getFieldKeys().add(Fa.dot("changebillentry", "realcardmasterid"));
        e.getFieldKeys().add("isadjustdepre");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("modifytime");
        e.getFieldKeys().add("auditdate");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Must run before the loop below, which reads realcardmasterid both for the adjustment
        // query and for the flag.
        FaOpUtils.updateMasterIdByRealCard4Entries(e.getDataEntities(), "changebillentry", "realcard");

        DynamicObject[] bills = e.getDataEntities();

        FaModiRealStatsUtils.saveUpdate_allBill_bizStatus(e, "changebillentry", "realcard",
                BizStatusEnum.DEVALUE, BizStatusEnum.READY);

        for (DynamicObject devalueAsset : bills) {
            long orgId = devalueAsset.getLong(Fa.id("org"));
            long depreUseId = devalueAsset.getLong(Fa.id("depreuse"));
            long periodId = devalueAsset.getLong(Fa.id("devalueperiod"));
            // Example: entries with decval 30 and 20 give a decvalsum of 50. A bill with no
            // entries gets 0 and queries with an empty IN list.
            BigDecimal devalueSum = new BigDecimal(0);
            DynamicObjectCollection entry = devalueAsset.getDynamicObjectCollection("changebillentry");
            Set<Long> cardIds = new HashSet<>(FaUtils.getInitialCapacity43(entry.size()));
            for (DynamicObject dy : entry) {
                cardIds.add(dy.getLong("realcardmasterid"));
                devalueSum = devalueSum.add(dy.getBigDecimal("decval"));
            }
            devalueAsset.set("decvalsum", devalueSum);

            // Adjustment entries whose realcard is among this bill's card master ids, limited to
            // the same org, depreciation use and period.
            DataSet hasAdjustCardDataSet = QueryServiceHelper.queryDataSet("queryCardsHasAdjust4Period", "fa_depreadjustbill",
                    Fa.dot("entryentity", "realcard"),
                    new QFilter[] { new QFilter("org", "=", orgId), new QFilter("depreuse", "=",
                            depreUseId), new QFilter("period", "=", periodId),
                            new QFilter(Fa.dot("entryentity", "realcard"), "in", cardIds) }, null);
            Set<Long> hasAdjustCardIds = new HashSet<>(FaUtils.getInitialCapacity43(cardIds.size()));
            try {
                while (hasAdjustCardDataSet.hasNext()) {
                    hasAdjustCardIds.add(hasAdjustCardDataSet.next().getLong(Fa.dot("entryentity", "realcard")));
                }
            } finally {
                // The finally block closes the DataSet even when reading a row fails.
                hasAdjustCardDataSet.close();
            }

            for (DynamicObject dy : entry) {
                // Sets the flag on every entry, true or false, so a value left from an earlier
                // save is replaced.
                dy.set("isadjustdepre", hasAdjustCardIds.contains(dy.getLong("realcardmasterid")));
            }
        }
    }
}

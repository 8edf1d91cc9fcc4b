/*
 * Submit-operation plugin for financial cards. It asks for the fields its validators and its
 * transaction step read, and adds a submit validator, a depreciated-amount check and a lease
 * check. At the start of the submit transaction each card gets its monthly and yearly original
 * value change set to the original value and a blank real card master id filled from its real
 * card. Under period split, cards outside the initial period are flagged as original data. Net
 * worth and net amount are recalculated only if they are zero, and nothing is done under tax
 * depreciation.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.busypluginswitch.FinSwitchByIsTaxBook;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaFinCardUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 会计卡片的提交操作插件
 */
public class FaFinCardSubmitOp extends FinSwitchByIsTaxBook {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("assetbook");
        fieldKeys.add("org");
        fieldKeys.add("finaccountdate");
        fieldKeys.add("realcard");
        fieldKeys.add("originalamount");
        fieldKeys.add("barcode");
        fieldKeys.add("depremethod");
        fieldKeys.add("depredamount");
        fieldKeys.add("originalval");
        fieldKeys.add("preusingamount");
        fieldKeys.add("networth");
        fieldKeys.add("netamount");
        fieldKeys.add("period");
        fieldKeys.add("clearPeriod");
        fieldKeys.add("decVal");

        fieldKeys.add("preResidualVal");
        fieldKeys.add("assetbook");
        fieldKeys.add("assetcat");
        fieldKeys.add("monthorigvalchg");
        fieldKeys.add("yearorigvalchg");
        fieldKeys.add("accumdepre");
        fieldKeys.add("bizperiod");
        fieldKeys.add("workloadunit");
        fieldKeys.add("realcardmasterid");
        fieldKeys.add("isneeddepre");
        fieldKeys.add("originaldata");
        fieldKeys.add("endperiod");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new FaFinCardValidator());
        e.addValidator(new DepredAmountValidator());
        e.addValidator(new LeasePushSubmitFinCardValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        super.beginOperationTransaction(e);
        if (isTaxDepre) {
            return;
        }
        // The loop changes the card objects in place inside the transaction, so the submitted data
        // carries these values.
        DynamicObject[] dataEntities = e.getDataEntities();
        // 提交时 设置 原值变动 = 原值
        for(DynamicObject bill : dataEntities){
            BigDecimal originalval = bill.getBigDecimal("originalval");
            // Both the monthly and the yearly change become the full original value; for example
            // an original value of 5000 gives 5000 in each.
            bill.set("monthorigvalchg",originalval);
            bill.set("yearorigvalchg",originalval);
            DynamicObject realCard = bill.getDynamicObject("realcard");
            Long finRealCardMasterId = bill.getLong("realcardmasterid");
            // Only a card that has a real card and no master id (null or 0) gets one.
            if (realCard != null && (finRealCardMasterId == null || finRealCardMasterId == 0L)) {
                bill.set("realcardmasterid", realCard.getLong("masterid"));
            }

            // 提交时，打开期间切分开关
            boolean curPeriodSplitEnable = FaAssetBookDataUpgradeLogUtils
                    .enableCurPeriodSplit(bill.getLong(Fa.id("org")));
            // As on save, only cards outside the initial period are marked as original data and
            // excluded from depreciation, and only when the org has period split enabled.
            if(curPeriodSplitEnable && !FaFinCardUtil.isInitFinCard(bill.getLong(Fa.id("period")))){
                bill.set("isneeddepre", false);
                bill.set("originaldata", true);
            }
            // Runs after the period-split flags are set, so the recalculation sees the final field
            // values.
            handleAutoCalFields(bill);
        }
    }

    /**
     * 净值、净额为零时做自动计算
     */
    private void handleAutoCalFields(DynamicObject finCard){
        IObjWrapper wrapper = buildWrapperObj(finCard);
        BigDecimal netWorth = finCard.getBigDecimal("networth");
        if(BigDecimal.ZERO.compareTo(netWorth) == 0){
            FinCardCalc.setNetWorth(wrapper);
        }
        BigDecimal netAmount = finCard.getBigDecimal("netamount");
        if(BigDecimal.ZERO.compareTo(netAmount) == 0){
            FinCardCalc.setNetAmount(wrapper);
        }
    }

    /**
     * Both recalculations take a wrapper around the same card, so FinCardCalc writes its results
     * straight back onto it.
     */
    private IObjWrapper buildWrapperObj(DynamicObject finCard){
        return new DynamicObjectWrapper(finCard);
    }
}

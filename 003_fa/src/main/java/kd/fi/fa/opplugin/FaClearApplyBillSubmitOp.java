/*
 * Fills in the clearing financial values on each clear apply bill entry when the bill is
 * submitted. beginOperationTransaction looks up each bill's main book through its org, stamps the
 * book's base currency on the bill, and groups the bills by org and by the accounting period of
 * the clear date. For each group, queryFinDataAndProcessData first takes the card values from a
 * daily depreciation prediction. For cards with no prediction, it falls back to the fa_card_fin
 * row that is valid in that period. calcClearApplyFinValue then prorates those values by clear
 * quantity over asset quantity into the entry's clear fields. The main book, currency and period
 * helper caches are local to one call.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.business.utils.FaFindPeriodHelper;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.FaCurrencyUtil;
import kd.fi.fa.opplugin.changebill.validator.FaClearApplyBillSaveValidator;
import kd.fi.fa.opplugin.changebill.validator.FaClearApplyBillSubmitValidator;
import kd.fi.fa.opplugin.changebill.validator.FaSourceFlagValidator;

/**
 * @description  资产清理申报单提交 操作插件
 */
public class FaClearApplyBillSubmitOp extends AbstractBizCtrOperationServicePlugIn {
    /**
     * Columns read from fa_card_fin in the fallback query: "number" keys the result by card
     * number, and bizperiod and endperiod take part in the period filter.
     */
    private final static String FIN_CARD_QUERY_FIELDS = Fa.comma("realcardmasterid", "number", "bizperiod", "endperiod", "originalval", "accumdepre", "decval", "preresidualval");


    /**
     * Loads the fields that beginOperationTransaction reads (org, cleardate, realcard, clearqty)
     * and those it writes (currency and the clear amounts), so they are present on the data
     * entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("cleardate");
        fieldKeys.add("realcard");
        fieldKeys.add("clearqty");
        fieldKeys.add("currency");
        fieldKeys.add("clearoriginalval");
        fieldKeys.add("clearaccumdepre");
        fieldKeys.add("cleardecval");
        fieldKeys.add("clearpreresidualval");
        fieldKeys.add("clearnetworth");
        fieldKeys.add("clearnetamount");
    }

    /**
     * The save validator, the submit validator and a source-flag check on the entry's realcard all
     * run before the transaction starts.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaClearApplyBillSaveValidator());
        // 添加提交校验器
        e.addValidator(new FaClearApplyBillSubmitValidator());
        e.addValidator(new FaSourceFlagValidator("clrapplybill_entry", "realcard"));
    }

    /**
     * Runs inside the operation transaction after the base plug-in, so the computed values are
     * written to the bills before they are saved.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();

        // Caches keyed by org, currency id and period type, so each distinct main book, currency
        // and period helper is loaded once per submit batch.
        Map<Long, DynamicObject> org2MainBook = new HashMap(4);
        Map<Long, DynamicObject> currencyId2Currency = new HashMap(4);
        Map<String, List<DynamicObject>> orgAndBizPeriod2ClearApplyBills = new HashMap<>(4);
        Map<Long, FaFindPeriodHelper> periodType2PeriodHelper = new HashMap<>(4);
        for (DynamicObject dataEntity : dataEntities) {
            long orgId = dataEntity.getLong(Fa.id("org"));
            // The main book supplies basecurrency here, periodtype below, and depreuse later in
            // queryFinDataAndProcessData.
            DynamicObject mainBook = org2MainBook.computeIfAbsent(orgId, v -> FaUtils.getMainBookByOrg(orgId));
            long currencyId = mainBook.getLong("basecurrency");
            DynamicObject currency = currencyId2Currency.computeIfAbsent(currencyId, v -> BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency"));
            // The bill's currency is what calcClearApplyFinValue uses to round every clear amount
            // to the currency's amount precision.
            dataEntity.set("currency", currency);

            // 会计期间维度的分组
            long periodType = mainBook.getLong("periodtype");
            FaFindPeriodHelper findPeriodHelper = periodType2PeriodHelper.computeIfAbsent(periodType, v -> new FaFindPeriodHelper(periodType));
            Date clearDate = dataEntity.getDate("cleardate");
            // The period is resolved under the main book's period type, so orgs with different
            // calendars map the same date to their own period ids.
            Long periodIdByDate = findPeriodHelper.findPeriodIdByDate(clearDate);
            //按组织和期间分组
            String key = orgId + "_" + periodIdByDate;
            List<DynamicObject> clearApplyList = orgAndBizPeriod2ClearApplyBills.computeIfAbsent(key,
                    k -> new ArrayList<>(4));
            clearApplyList.add(dataEntity);
        }

        // org2MainBook is passed on so that each group can read its book's depreuse.
        this.queryFinDataAndProcessData(org2MainBook, orgAndBizPeriod2ClearApplyBills);

    }

    /**
     * 订正财务数据
     *
     * @param org2MainBook
     * @param orgAndBizPeriod2ClearApplyBills
     */
    private void queryFinDataAndProcessData(Map<Long, DynamicObject> org2MainBook, Map<String, List<DynamicObject>> orgAndBizPeriod2ClearApplyBills) {

        for (Map.Entry<String, List<DynamicObject>> map : orgAndBizPeriod2ClearApplyBills.entrySet()) {
            String key = map.getKey();
            // Index 0 is the org id and index 1 is the period id, as built in
            // beginOperationTransaction.
            String[] orgIdAndPeriodId = key.split("_");
            Long orgId = Long.valueOf(orgIdAndPeriodId[0]);
            long periodId = Long.parseLong(orgIdAndPeriodId[1]);
            List<DynamicObject> clearApplyList = map.getValue();

            //找出这批单据里所有的卡片
            Map<String, Long> number2MasterId = new HashMap<>(16);
            for (DynamicObject clearApply : clearApplyList) {
                DynamicObjectCollection applyEntry = clearApply.getDynamicObjectCollection("clrapplybill_entry");
                // Maps card number to card master id. Within one bill, a repeated card number
                // makes Collectors.toMap throw IllegalStateException; across bills in the same
                // group, putAll keeps one entry per number.
                number2MasterId.putAll(applyEntry.stream()
                        .collect(Collectors.toMap(k -> k.getString(Fa.dot("realcard", "number")),
                                v -> v.getLong(Fa.dot("realcard", "masterid")))));

            }

            //先查
            Map<String, ClearApplyFinData> number2Data = new HashMap<>(number2MasterId.size());
            /**
             * 获得卡片跑折旧后的预测值，如果命中，那么就按这个来
             */
            DailyDepreImpl dailyDepreImpl = new DailyDepreImpl(Boolean.FALSE, "clrapplybill");
            long depreUseId = org2MainBook.get(orgId).getLong("depreuse");
            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");


            // The outer key is org_depreuse_period and the inner key is the card number; each
            // value is a map of field name to amount.
            Map<String, Map<String, Map<String, Object>>> orgPredictResult = dailyDepreImpl.predictPeriodDepe(orgId,
                    depreUseId, period, false, true, number2MasterId.keySet());
            // Example: org 100, depreuse 7 and period 200 look up "100_7_200".
            String resultKey = orgId + "_" + depreUseId + "_" + periodId;
            Map<String, Map<String, Object>> depResult = orgPredictResult.get(resultKey);

            // Each predicted card is removed from number2MasterId, so only the cards without a
            // prediction reach the fin-card query.
            for (Map.Entry<String, Map<String, Object>> result : depResult.entrySet()) {
                String number = result.getKey();
                Map<String, Object> finData = result.getValue();
                // Going through toString lets any numeric type in the prediction map become a
                // BigDecimal.
                ClearApplyFinData clearApplyFinData = new ClearApplyFinData(
                        new BigDecimal(finData.get("originalval").toString()),
                        new BigDecimal(finData.get("accumdepre").toString()),
                        new BigDecimal(finData.get("decval").toString()),
                        new BigDecimal(finData.get("preresidualval").toString()));
                number2Data.put(number, clearApplyFinData);
                //命中后就从map掉
                number2MasterId.remove(number);
            }
            // The query is skipped when the prediction covered every card.
            if (!number2MasterId.isEmpty()) {
                //查该会计期间的历史值
                DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", FIN_CARD_QUERY_FIELDS,
                        new QFilter[]{
                                new QFilter("realcardmasterid", "in", number2MasterId.values()),
                                new QFilter("depreuse", "=", depreUseId),
                                new QFilter("bizperiod", "<=", periodId),
                                new QFilter("endperiod", ">", periodId)});
                for (DynamicObject finCard : finCards) {
                    ClearApplyFinData clearApplyFinData = new ClearApplyFinData(
                            finCard.getBigDecimal("originalval"),
                            finCard.getBigDecimal("accumdepre"),
                            finCard.getBigDecimal("decval"),
                            finCard.getBigDecimal("preresidualval"));
                    // Keyed by card number, the same key that calcClearApplyFinValue reads from
                    // each entry's realcard.
                    number2Data.put(finCard.getString("number"), clearApplyFinData);
                }
            }

            //到这里应该都有财务值了
            this.calcClearApplyFinValue(clearApplyList, number2Data);
        }
    }

    /**
     * 计算申报单的财务值
     *
     * @param clearApplyList
     * @param number2Data
     */
    private void calcClearApplyFinValue(List<DynamicObject> clearApplyList, Map<String, ClearApplyFinData> number2Data) {


        // Each entry's card is looked up in number2Data, which is filled from the prediction or
        // from the fin-card query.
        for (DynamicObject clearApplyBill : clearApplyList) {
            DynamicObject currency = clearApplyBill.getDynamicObject("currency");
            DynamicObjectCollection clearApplyEntry = clearApplyBill.getDynamicObjectCollection("clrapplybill_entry");
            for (DynamicObject entry : clearApplyEntry) {
                //获取卡片变动数量,取真实资产数量
                BigDecimal assetQty = entry.getBigDecimal(Fa.dot("realcard", "assetamount"));
                BigDecimal clearQty = entry.getBigDecimal("clearqty");
                // This is the share of the card being cleared, kept to 10 decimals with half-up
                // rounding. Example: clearing 3 of 4 gives 0.7500000000. An asset quantity of zero
                // makes divide throw ArithmeticException.
                BigDecimal rate = clearQty.divide(assetQty, 10, BigDecimal.ROUND_HALF_UP);
                String number = entry.getString(Fa.dot("realcard", "number"));
                ClearApplyFinData clearApplyFinData = number2Data.get(number);

                // Each full-card value is multiplied by the rate and then rounded to the currency
                // precision. Example: original value 1000 × 0.75 gives 750.
                BigDecimal clearOriginalVal = FaCurrencyUtil.parseByCurAmtPrecision(currency, clearApplyFinData.getClearOriginalVal().multiply(rate));
                entry.set("clearoriginalval", clearOriginalVal);

                BigDecimal clearAccDepre = FaCurrencyUtil.parseByCurAmtPrecision(currency, clearApplyFinData.getClearAccumDepre().multiply(rate));
                entry.set("clearaccumdepre", clearAccDepre);

                BigDecimal clearDecVal = FaCurrencyUtil.parseByCurAmtPrecision(currency, clearApplyFinData.getClearDecVal().multiply(rate));
                entry.set("cleardecval", clearDecVal);

                BigDecimal clearPreResidualVal = FaCurrencyUtil.parseByCurAmtPrecision(currency, clearApplyFinData.getClearPreResidualVal().multiply(rate));
                entry.set("clearpreresidualval", clearPreResidualVal);
                //减少净值 = 清理原值 - 清理累计折旧
                BigDecimal clearNetWorth = clearOriginalVal.subtract(clearAccDepre);
                entry.set("clearnetworth", clearNetWorth);

                //净额 = 减少原值 - 减少累计折旧 - 减少减值
                BigDecimal cleaNetAmount = clearOriginalVal.subtract(clearAccDepre).subtract(clearDecVal);
                entry.set("clearnetamount", cleaNetAmount);


            }
        }

    }


}

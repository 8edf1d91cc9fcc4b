/*
 * Submit operation for dispatch bills that, after the save steps, fills each entry with amounts
 * from the finance cards. Bills are grouped by org plus the period of their dispatch date; the
 * period comes from the org's main book and its period type, both of which are cached. For each
 * group it queries the finance cards valid in that period. Accumulated depreciation comes from
 * adjustment bills in status C where one exists, and a trial depreciation is run for the other
 * cards. The code then writes originalval, decval, preresidualval, totaldepre, networth and
 * netamount on the entries.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.business.utils.FaDBUtil;
import kd.fi.fa.business.utils.FaFindPeriodHelper;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 提交
 */
public class FaDispatchBillSubmitOp extends FaDispatchBillSaveOp {
    
    /**
     * Adds the amount fields that queryFinDataAndProcessData writes, on top of the save
     * operation's fields.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("originalval");
        e.getFieldKeys().add("totaldepre");
        e.getFieldKeys().add("networth");
        e.getFieldKeys().add("netamount");
        e.getFieldKeys().add("decval");
        e.getFieldKeys().add("preresidualval");
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // The save steps, including the real card status update, run before the amounts are filled
        // in.
        super.beginOperationTransaction(args);
        
        DynamicObject[] dataEntities = args.getDataEntities();
        // 记录单据账簿
        Map<Long, DynamicObject> org2MainBook = new HashMap<>(4);
        // 记录按照组织+期间分组的出调单
        Map<String, List<DynamicObject>> orgAndBizPeriod2DisPatchBills = new HashMap<>(4);
        // 期间类型对应的期间查找缓存
        Map<Long, FaFindPeriodHelper> periodType2PeriodHelper = new HashMap<>(4);
        
        for (DynamicObject dataEntity : dataEntities) {
            long orgId = dataEntity.getLong(Fa.id("org"));
            // 根据业务单据的组织获取主账簿
            DynamicObject mainBook = org2MainBook.computeIfAbsent(orgId, v -> FaUtils.getMainBookByOrg(orgId));
            long periodType = mainBook.getLong("periodtype");
            // There is one period helper per period type, shared by orgs whose main books use the
            // same type.
            FaFindPeriodHelper findPeriodHelper = periodType2PeriodHelper.computeIfAbsent(periodType, v -> new FaFindPeriodHelper(periodType));
            
            // 处理出调单，组织+期间作为map的key
            Date dispatchDate = dataEntity.getDate("dispatchdate");
            Long periodIdByDate = findPeriodHelper.findPeriodIdByDate(dispatchDate);
            // The grouping key is orgId_periodId, e.g. org 100 dispatching in period 202 gives
            // "100_202", and it is split back apart when the group is processed.
            String key = orgId + "_" + periodIdByDate;
            List<DynamicObject> dispatchBillList = orgAndBizPeriod2DisPatchBills.computeIfAbsent(key, k -> new ArrayList<>(4));
            dispatchBillList.add(dataEntity);
        }
        queryFinDataAndProcessData(org2MainBook, orgAndBizPeriod2DisPatchBills);
    }
    
    /**
     * For each group, card ids, numbers and dispatch dates are collected from all entries, the
     * finance cards are queried, and each entry's amounts are set in place on the bill objects.
     */
    private void queryFinDataAndProcessData(Map<Long, DynamicObject> org2MainBook, Map<String, List<DynamicObject>> orgAndBizPeriod2DisPatchBills) {
        // 按照组织+期间查询财务卡片数据，然后设置到出调单上
        for (Map.Entry<String, List<DynamicObject>> map : orgAndBizPeriod2DisPatchBills.entrySet()) {
            // 实物ID
            List<DynamicObject> dispatchBillList = map.getValue();
            Set<Long> realCardIdSet = new HashSet<>(dispatchBillList.size());
            Set<String> numberSet = new HashSet<>(dispatchBillList.size());
            
            // 实物卡片id -> 出调单的调出日期
            Map<Long, Date> realMasterId2ClearBizdate = new HashMap<>(dispatchBillList.size());
            
            for (DynamicObject dispatchBill : dispatchBillList) {
                DynamicObjectCollection dispatchEntry = dispatchBill.getDynamicObjectCollection("dispatchentry");
                for (DynamicObject row : dispatchEntry) {
                    Long realCardId = row.getLong(Fa.dot("realcard", "id"));
                    realCardIdSet.add(realCardId);
                    numberSet.add(row.getString(Fa.dot("realcard", "number")));
                    // If the same card appears in several bills of a group, the dispatch date of
                    // the last bill is kept.
                    realMasterId2ClearBizdate.put(realCardId, dispatchBill.getDate("dispatchdate"));
                }
            }
            
            // 解析key，重组出最原始的计量维度
            String key = map.getKey();
            // The two parts are the org id and the period id joined in beginOperationTransaction.
            String[] orgIdAndPeriodId = key.split("_");
            Long orgId = Long.valueOf(orgIdAndPeriodId[0]);
            long periodId = Long.parseLong(orgIdAndPeriodId[1]);
            QFilter orgFilter = new QFilter("org", "=", orgId);
            // Together with the endperiod and clearperiod filters, this keeps only cards whose
            // bizperiod is at or before the period, whose endperiod is after it, and whose
            // clearperiod is 0.
            QFilter bizPeriodFilter = new QFilter("bizperiod", "<=", periodId);
            QFilter endPeriodFilter = new QFilter("endperiod", ">", periodId);
            QFilter clearPeriodFilter = new QFilter("clearperiod", "=", 0L);
            long depreUseId = org2MainBook.get(orgId).getLong("depreuse");
            QFilter depreUseFilter = new QFilter("depreuse", "=", depreUseId);
            QFilter numberFilter = new QFilter("number", "in", numberSet);
            QFilter[] filters = new QFilter[] { orgFilter, bizPeriodFilter, endPeriodFilter, depreUseFilter, numberFilter, clearPeriodFilter };
            
            // This query runs before getAdjustData, which removes the adjusted numbers and card
            // ids from numberSet and realCardIdSet.
            DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", Fa.comma("number", "preresidualval", "decval", "originalval", "realcard", "accumdepre"), filters);
            // Collectors.toMap throws IllegalStateException if two returned cards share a number.
            Map<String, DynamicObject> numberToCard = finCards.stream().collect(Collectors.toMap(v -> v.getString("number"), v -> v));
            
            // 通过调整单查询
            Map<String, Object> finInfo = getAdjustData(orgId, depreUseId, periodId, realCardIdSet, numberSet);
            
            Map<String, Map<String, Object>> clearPredictResult;
            
            // When every queried card has an adjustment value, no trial calculation is needed;
            // otherwise the trial gets numberSet and realCardIdSet already stripped of the
            // adjusted cards.
            if (finInfo.size() == finCards.size()) {
                clearPredictResult = new HashMap<>(0);
            } else {
                // 调整单未覆盖全部卡片时，试算剩余卡片的折旧
                DailyDepreImpl dailyDepreImpl = new DailyDepreImpl(Boolean.FALSE, "fa_dispatch");
                DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
                clearPredictResult = dailyDepreImpl.clearPrePeriodDepe2(orgId, depreUseId, period, numberSet, realCardIdSet, realMasterId2ClearBizdate);
            }
            
            for (DynamicObject dispatchBill : dispatchBillList) {
                DynamicObjectCollection dispatchEntry = dispatchBill.getDynamicObjectCollection("dispatchentry");
                for (DynamicObject entry : dispatchEntry) {
                    String number = entry.getString(Fa.dot("realcard", "number"));
                    DynamicObject card = numberToCard.get(number);
                    // Entries whose card number matched no finance card in the period keep their
                    // current amounts.
                    if (card == null) {
                        continue;
                    }
                    BigDecimal originalVal = card.getBigDecimal("originalval");
                    entry.set("originalval", originalVal);
                    BigDecimal decVal = card.getBigDecimal("decval");
                    entry.set("decval", decVal);
                    BigDecimal preResidualVal = card.getBigDecimal("preresidualval");
                    entry.set("preresidualval", preResidualVal);
                    
                    // 首先尝试从调整单查询累计折旧
                    BigDecimal totalDepre;
                    // Depreciation is taken in this order: the adjustment value, then the trial
                    // result's accumdepre, then the card's own accumdepre, and a null at either of
                    // the last two steps counts as zero.
                    Object finAccum = finInfo.get(number);
                    if (finAccum != null) {
                        totalDepre = (BigDecimal) finAccum;
                    } else if (clearPredictResult.get(number) != null) {
                        // 否则取试算的累计折旧值
                        Map<String, Object> amountMap = clearPredictResult.get(number);
                        Object accumDepreObj = amountMap.get("accumdepre");
                        totalDepre = accumDepreObj == null ? BigDecimal.ZERO : (BigDecimal) accumDepreObj;
                    } else {
                        // 最后直接看卡片折旧
                        Object finCardAccumDepreObj = card.get("accumdepre");
                        totalDepre = finCardAccumDepreObj == null ? BigDecimal.ZERO : (BigDecimal) finCardAccumDepreObj;
                    }
                    entry.set("totaldepre", totalDepre);
                    // Example: originalval 1000 and totaldepre 300 give networth 700, and with
                    // decval 50 the netamount is 1000 - 300 - 50 = 650.
                    entry.set("networth", originalVal.subtract(totalDepre));
                    entry.set("netamount", originalVal.subtract(totalDepre).subtract(decVal));
                }
            }
        }
    }
    
    /**
     * Returns card number to accumdepre for the period's finance cards whose real cards appear on
     * status C adjustment entries with the same org, depreciation use and period. It also removes
     * each such card's number and real card id from the caller's sets. The trial calculation later
     * relies on those reduced sets.
     */
    private Map<String, Object> getAdjustData(Long orgId, Long depreUseId, Long periodId, Set<Long> realCardIds, Set<String> numberSet) {
        Map<String, Object> finCardInfo = new HashMap<>(16);
        // With no card ids, no query runs and the map is empty.
        if (realCardIds.size() == 0) {
            return finCardInfo;
        }
        SqlBuilder sbSqlAdjust = new SqlBuilder();
        sbSqlAdjust.append("SELECT d.frealcardid realcardid  FROM t_fa_depreadjustbill m,t_fa_depreadjustentry d where m.fid = d.fid ");
        sbSqlAdjust.append(" and m.forgid = ? ", orgId);
        sbSqlAdjust.append(" and m.fdepreuseid = ? ", depreUseId);
        sbSqlAdjust.append(" and m.fperiodid  = ? ", periodId);
        sbSqlAdjust.append(" and m.fbillstatus  = ? ", "C");
        // appendIn binds the card ids as an IN list.
        sbSqlAdjust.appendIn(" and d.frealcardid ", realCardIds.toArray());
        Set<Long> adjustRealSet = new HashSet<>(realCardIds.size());
        try (DataSet adjustDS = FaDBUtil.queryDataSet("resetBeforeSaveQueryAdjustRealIds", FaConstants.faDBRoute, sbSqlAdjust)) {
            for (Row row : adjustDS) {
                adjustRealSet.add(row.getLong("realcardid"));
            }
        }
        // When there are no adjusted cards, the caller's sets stay unchanged and the map is empty.
        if (adjustRealSet.isEmpty()) {
            return finCardInfo;
        }
        QFilter[] finAjustFilters = new QFilter[] {
                new QFilter("realcard", "in", adjustRealSet.toArray()),
                new QFilter("org", "=", orgId),
                new QFilter("depreuse", "=", depreUseId),
                new QFilter("bizperiod", "=", periodId)};
        String selectFields = Fa.comma("number", "accumdepre", "realcardmasterid");
        // Only finance cards whose bizperiod equals the period are loaded.
        DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selectFields, finAjustFilters);
        for (DynamicObject finCard : finCards) {
            long realCardId = finCard.getLong("realcardmasterid");
            // Only cards whose realcardmasterid is among the adjusted ids are taken, and that same
            // id is the one removed from realCardIds.
            if (adjustRealSet.contains(realCardId)) {
                finCardInfo.put(finCard.getString("number"), finCard.get("accumdepre"));
                numberSet.remove(finCard.getString("number"));
                realCardIds.remove(realCardId);
            }
        }
        return finCardInfo;
    }
    
}

/*
 * Validates clearance bills against work already done on the same cards in the current period of
 * each depreciation use, and skips every check when the tax-depreciation switch is on for the
 * batch. For each bill it groups detail entries by depreciation use and loads the org's asset
 * books and their current periods, which are cached per org across the bills in one call. It then
 * collects the real cards that have depreciation-adjust entries in that period. Three checks
 * follow, in this order: business dates against the card's latest merge period, business dates
 * against the current period for adjusted cards, and a ban on clearing cards with a
 * post-adjustment impairment. A bill with no adjusted card stops after the merge check.
 */
package kd.fi.fa.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.merge.IFaMergeBillService;
import kd.fi.fa.business.merge.impl.FaMergeBillServiceImpl;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

public class FaClearBillAdjust2BizDateValidator extends AbstractValidator {

    /**
     * Only depreuse and curperiod are read from these book rows below.
     */
    static String selectBookFields = Fa.comma("depreuse", "curperiod" ,"periodtype");
    /**
     * The id keys the period lookup; the two dates bound the in-period check.
     */
    static String selectPeriodFields = Fa.comma("id", "begindate", "enddate");


    @Override
    public void validate(){
        //当站在税务折旧, 该规则作废
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        // When the switch reports tax depreciation, none of the three checks runs for any bill.
        if (isTaxDepre) {
            return;
        }

        // Keyed by org id and shared by all bills in this call, so a second bill of the same org
        // reuses the first bill's book rows without a new query.
        Map<Long, DynamicObjectCollection> orgId2AssetBooks = new HashMap<>(4);
        // Keyed by org only, so the period ids loaded for the first bill of an org serve every
        // later bill of that org.
        Map<Long, DynamicObjectCollection> orgId2Periods = new HashMap<>(4);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject clearBillDy = dataEntity.getDataEntity();

            DynamicObjectCollection clearEntries = clearBillDy.getDynamicObjectCollection("detail_entry");
            Long orgId = clearBillDy.getLong("org.id");

            // Groups entries by depreciation use; each group drives one adjust-bill query and one
            // impairment query.
            Map<Long, Set<DynamicObject>> depreUseId2ClearEntry = new HashMap<>(16);
            // Key is depreUseId + "_" + real card master id, for example "5_901". A later entry
            // with the same key overwrites the earlier one, so only its number and date reach the
            // merge check.
            Map<String, Map<String, Object>> depUseIdRCardMasterIdInfoMap = new HashMap<>(16);
            for (DynamicObject clearEntry : clearEntries) {
                Long depreUseId = clearEntry.getLong(Fa.id("depreuse"));

                Set<DynamicObject> clearEntrySet = depreUseId2ClearEntry.get(depreUseId);
                if (clearEntrySet == null) {
                    clearEntrySet = new HashSet<>(256);
                    depreUseId2ClearEntry.put(depreUseId, clearEntrySet);
                }
                clearEntrySet.add(clearEntry);

                Long rCardMasterId = clearEntry.getLong(Fa.dot("realcard", "masterid"));
                String key = depreUseId + "_" + rCardMasterId;
                Map<String, Object> valueMap = new HashMap<>(2);
                valueMap.put("number", clearEntry.getString(Fa.dot("realcard", "number")));
                valueMap.put("bizdate", clearEntry.getDate("bizdate"));
                depUseIdRCardMasterIdInfoMap.put(key, valueMap);
            }

            DynamicObjectCollection books;
            if (orgId2AssetBooks.containsKey(orgId)) {
                books = orgId2AssetBooks.get(orgId);
            } else {
                QFilter[] bookFilters = {new QFilter("org", "=", orgId)};
                books = QueryServiceHelper.query("fa_assetbook", selectBookFields, bookFilters);
                orgId2AssetBooks.put(orgId, books);
            }

            // If two books of the org share a depreciation use, the later row's current period
            // wins.
            Map<Long, Long> depreuseId2CurPeriodId = new HashMap<>(3, 1.0f);
            for (DynamicObject book : books) {
                depreuseId2CurPeriodId.put(book.getLong("depreuse"), book.getLong("curperiod"));
            }

            DynamicObjectCollection periods;
            if (orgId2Periods.containsKey(orgId)) {
                periods = orgId2Periods.get(orgId);
            } else {
                // The ids come from every book of the org, not just the depreciation uses on this
                // bill.
                QFilter[] periodFilters = {new QFilter("id", "in", depreuseId2CurPeriodId.values())};
                periods = QueryServiceHelper.query("bd_period", selectPeriodFields, periodFilters);
                orgId2Periods.put(orgId, periods);
            }

            Map<Long, DynamicObject> peroidId2PeriodMap = new HashMap<>(periods.size(), 1.0f);
            for (DynamicObject period : periods) {
                peroidId2PeriodMap.put(period.getLong("id"), period);
            }

            // Maps each depreciation use to its current period row; the value is null if that
            // period id was not returned by the query.
            Map<Long, DynamicObject> depreUseId2PeriodMap = new HashMap<>(books.size(), 1.0f);
            for (Map.Entry<Long, Long> dcEntry : depreuseId2CurPeriodId.entrySet()) {
                depreUseId2PeriodMap.put(dcEntry.getKey(), peroidId2PeriodMap.get(dcEntry.getValue()));
            }

            // 同一组织 - 折旧用途 - 期间 - 实物卡片 做了调整
            Set<String> depreUseIdRealIdSet = new HashSet<>(256);
            for (Map.Entry<Long, Set<DynamicObject>> dcClearEntry : depreUseId2ClearEntry.entrySet()) {
                Long depreUseId = dcClearEntry.getKey();
                // Null when no book of the org has this depreciation use.
                Long periodId = depreuseId2CurPeriodId.get(depreUseId);

                Set<DynamicObject> dcClearEntrySet = dcClearEntry.getValue();
                Set<Long> realIds = new HashSet<>(dcClearEntrySet.size());
                for (DynamicObject dcClearEntryDy : dcClearEntrySet) {
                    // Uses the real card id here, while the merge and impairment checks use the
                    // card's master id.
                    realIds.add(dcClearEntryDy.getLong("realcard.id"));
                }

                // Joins adjust bill head to entry and narrows by org, depreciation use, current
                // period and this group's real card ids; appendIn expands the ids into an IN list.
                SqlBuilder sbSqlAdjust = new SqlBuilder();
                sbSqlAdjust.append("SELECT d.frealcardid realcardid "+
                        " FROM t_fa_depreadjustbill m,"+
                        "t_fa_depreadjustentry d where m.fid = d.fid ");

                sbSqlAdjust.append(" and m.forgid = ? ", orgId);

                sbSqlAdjust.append(" and m.fdepreuseid = ? ", depreUseId);

                sbSqlAdjust.append(" and m.fperiodid  = ? ", periodId);

                sbSqlAdjust.appendIn(" and d.frealcardid ", realIds.toArray());

                // try-with-resources closes the data set even when reading a row fails.
                try (DataSet adjustDS = DB.queryDataSet("FaClearBillAdjust2BizDateValidatorQueryAdjustRealIds", FaConstants.faDBRoute, sbSqlAdjust)) {
                    for (Row row : adjustDS) {
                        // Stored as depreUseId + "_" + realId so the entry loop below can test
                        // each entry with the same key format.
                        depreUseIdRealIdSet.add(depreUseId + "_" + row.getLong("realcardid"));
                    }
                }
            }
            // 单据的合并账簿比对
            checkBizDateByMergeBill(dataEntity, depUseIdRCardMasterIdInfoMap);

            // The merge check has already run; an empty hit set ends this bill here, so neither
            // the in-period check nor the impairment check runs for it.
            if (depreUseIdRealIdSet.size() == 0) {
                continue;
            }

            // 检查做了清理的单据 - 是折旧调整的，业务日期是否调整过
            for (DynamicObject clearEntry : clearEntries) {
                Long depreUseId = clearEntry.getLong("depreuse.id");
                Long realId = clearEntry.getLong("realcard.id");

                String key = depreUseId + "_" + realId;
                if (depreUseIdRealIdSet.contains(key)) {
                    Date bizDate = clearEntry.getDate("bizdate");
                    DynamicObject period = depreUseId2PeriodMap.get(depreUseId);
                    Date beginDate = period.getDate("begindate");
                    Date endDate = period.getDate("enddate");
                    // Inclusive at both ends: for a period running from the 1st to the 31st, a
                    // business date on the 31st passes and one on the next month's 1st fails.
                    boolean isInPeriod = (beginDate.compareTo(bizDate) <= 0 && bizDate.compareTo(endDate) <= 0);
                    if (!isInPeriod) {
                        String depreUseName = clearEntry.getString("depreuse.name");
                        String realNumber = clearEntry.getString("realcard.number");
                        // One error is added per offending entry, not one per bill.
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("折旧用途“%1$s”，资产编码“%2$s”本期做了折旧调整，业务日期只能在当前期间。", "FaClearBillAdjust2BizDateValidator_0", "fi-fa-opplugin", new Object[0]), depreUseName, realNumber));
                    }
                }
            }

            //有折旧调整减值单据，不能进行清理
            checkClearBefHasAdjustDevalue(dataEntity, depreUseId2ClearEntry, depreuseId2CurPeriodId);
        }
    }

    /**
     * 单据业务日期与卡片最近一次合并期间的检查限制
     * @param depUseIdRCardMasterIdInfoMap depreuseId + realcardmasterid
     */
    private void checkBizDateByMergeBill(ExtendedDataEntity dataEntity, Map<String, Map<String, Object>> depUseIdRCardMasterIdInfoMap) {
        // A set, so a card is named once in the single combined message.
        Set<String> nonCompliantNumberSet = new HashSet<>(16);

        // realcardmasterid
        Set<Long> realCardMasterIds = new HashSet<>(depUseIdRCardMasterIdInfoMap.size());
        for (Map.Entry<String, Map<String, Object>> entry : depUseIdRCardMasterIdInfoMap.entrySet()) {
            String[] splitArray = entry.getKey().split("_");
            // Recovers the master id from the second part of the key built in validate; the
            // depreciation use part is dropped here and matched again through the returned keys.
            realCardMasterIds.add(Long.valueOf(splitArray[1]));
        }

        // The service takes master ids only and returns periods keyed the same way as the info
        // map, depreuseId + "_" + masterId, so both maps are read with one key.
        IFaMergeBillService mergeBillService = new FaMergeBillServiceImpl();
        // key= depreuseId + "_" + realcardmasterid
        // value= merge period
        Map<String, DynamicObject> mergeBills = mergeBillService.findCardLatestMergedPeriod(realCardMasterIds);

        for (Map.Entry<String, Map<String, Object>> entry : depUseIdRCardMasterIdInfoMap.entrySet()) {
            Date bizDate = (Date) entry.getValue().get("bizdate");
            String cardNumber = (String)entry.getValue().get("number");

            DynamicObject latestMergedPeriod = mergeBills.get(entry.getKey());
            // A card with no merge record for this depreciation use is not restricted.
            if (latestMergedPeriod == null) {
                continue;
            }
            // The merge period's first day is the earliest allowed business date; a date equal to
            // it passes, since only a -1 comparison result counts.
            Date mergeBeginDate = latestMergedPeriod.getDate("begindate");

            // 业务日期早于 合并账簿对应期间
            if (DateUtil.compareShortDate(bizDate, mergeBeginDate) == -1) {
                nonCompliantNumberSet.add(cardNumber);
            }
        }
        // At most one error per bill, listing every offending card number joined by ", ".
        if(CollectionUtils.isNotEmpty(nonCompliantNumberSet)){
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("资产编码“%s”清理的业务日期不能早于该卡片最近一次合并单记账日期所在期间的第一天。","FaClearBillAdjust2BizDateValidator_1",
                    "fi-fa-opplugin", new Object[0]),nonCompliantNumberSet.stream().collect(Collectors.joining(", "))));
        }

    }

    /**
     * For each depreciation use on the bill, finds real card master ids that have an impairment
     * entry flagged isadjustdepre in the same org and current period. It then adds one error for
     * each bill entry with that depreciation use and master id. validate calls it last, and only
     * for bills with at least one adjusted card.
     */
    private void checkClearBefHasAdjustDevalue(ExtendedDataEntity dataEntity, Map<Long, Set<DynamicObject>> depreUseId2ClearEntry, Map<Long, Long> depreuseId2CurPeriodId) {
        DynamicObject clearBillDy = dataEntity.getDataEntity();
        Long orgId = clearBillDy.getLong(Fa.id("org"));
        DynamicObjectCollection clearEntries = clearBillDy.getDynamicObjectCollection("detail_entry");
        // 检查当期是否存在折旧调整后的减值业务
        for (Map.Entry<Long, Set<DynamicObject>> dcClearEntry : depreUseId2ClearEntry.entrySet()) {
            Long depreUseId = dcClearEntry.getKey();
            Long periodId = depreuseId2CurPeriodId.get(depreUseId);

            Set<DynamicObject> dcClearEntrySet = dcClearEntry.getValue();
            Set<Long> realIds = new HashSet<>(dcClearEntrySet.size());
            for (DynamicObject dcClearEntryDy : dcClearEntrySet) {
                // Matched by master id because the impairment entry stores realcardmasterid.
                realIds.add(dcClearEntryDy.getLong(Fa.dot("realcard", "masterid")));
            }
            // All five filters must hold; periodId is the book's current period found in validate.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("checkClearBefHasAdjustDevalue", "fa_asset_devalue", Fa.dot("changebillentry", "realcardmasterid"),
                    new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId), new QFilter("devalueperiod", "=", periodId),
                            new QFilter(Fa.dot("changebillentry", "realcardmasterid"), "in", realIds), new QFilter(Fa.dot("changebillentry", "isadjustdepre"), "=", true)}, null)) {
            if (!dataSet.isEmpty()) {
                Set<Long> hasAfterAdjustDevalueCardIds = new HashSet<>(realIds.size());
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    hasAfterAdjustDevalueCardIds.add(next.getLong(Fa.dot("changebillentry", "realcardmasterid")));
                }

                for (DynamicObject clearEntry : clearEntries) {
                    // The whole entry list is rescanned so an entry is reported only under its own
                    // depreciation use.
                    if (clearEntry.getLong(Fa.id("depreuse")) == depreUseId && hasAfterAdjustDevalueCardIds.contains(clearEntry.getLong(Fa.dot("realcard", "masterid")))) {
                        String depreUseName = clearEntry.getString(Fa.dot("depreuse", "name"));
                        String realNumber = clearEntry.getString(Fa.dot("realcard", "number"));
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("折旧用途“%1$s”，资产编码“%2$s”当期存在折旧调整后的减值业务，不允许做清理。",
                                        "FaClearBillAdjust2BizDateValidator_2", "fi-fa-opplugin", new Object[0]), depreUseName, realNumber));
                    }
                }
            }
            }
        }
    }

}

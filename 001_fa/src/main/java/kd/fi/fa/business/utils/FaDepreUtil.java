/*
 * Holds depreciation helpers over financial cards and depreciation summaries. Voucher checks look
 * bill ids up by sourcebillid in ai_daptracker. hasVoucher first turns a period into the
 * fa_depre_sum ids of one org and depreciation use from that period on. Other methods build
 * workload cache keys, gather retroactive adjustments from status-C change bills in the book's
 * current period, rewrite the year-to-date depreciation of this year's card versions, and read the
 * card values in force in a past period.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 折旧相关工具：凭证检查（单据是否已生成凭证，按 ai_daptracker 的来源单据记录）。
 */
public class FaDepreUtil {

    private static final String DAP_TRACKER = "ai_daptracker";

    /**
     * 组织 + 折旧用途的折旧汇总，在该期间之后（include 为 true 时含该期间）是否已生成凭证。
     */
    public static boolean hasVoucher(long orgId, long depreUseId, long periodId, boolean include) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate",
                new QFilter[] {new QFilter("id", "=", periodId)});
        // An unknown period id yields false rather than an error.
        if (period == null) {
            return false;
        }
        Date beginDate = period.getDate("begindate");
        // include decides whether summaries of the given period itself count: ">=" keeps that
        // period, while ">" keeps only later periods.
        DynamicObjectCollection sums = QueryServiceHelper.query("fa_depre_sum", "id", new QFilter[] {
                new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                new QFilter("period.begindate", include ? ">=" : ">", beginDate)});
        Set<Long> sumIds = new HashSet<>(sums.size());
        for (DynamicObject sum : sums) {
            sumIds.add(sum.getLong("id"));
        }
        return hashVouncherV2(sumIds, "fa_depre_sum");
    }

    /** Ids of the bills of the entity that have generated a voucher (bill ids are unique across entities). */
    public static Set<Long> getIds4HaveVouncher(Collection<?> ids, String entityName) {
        Set<Long> result = new HashSet<>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query(DAP_TRACKER, "sourcebillid", new QFilter[] {
                new QFilter("sourcebillid", "in", ids)})) {
            // A bill with several tracker rows still appears once in the set.
            result.add(row.getLong("sourcebillid"));
        }
        return result;
    }

    /** Whether any of the bills has generated a voucher. */
    public static boolean hashVouncherV2(Collection<?> ids, String entityName) {
        return !getIds4HaveVouncher(ids, entityName).isEmpty();
    }

    /** Whether any of the depreciation summaries (fa_depre_sum) has generated a voucher. */
    public static boolean hashVouncher(Set<Object> depreSumIds) {
        return hashVouncherV2(depreSumIds, "fa_depre_sum");
    }

    /** 工作量缓存的键：组织_折旧用途_实物卡片 masterid_期间 */
    public static String getWorkLoadKey(Object orgId, Object depreUseId, Object realCardMasterId, Object periodId) {
        // Example: org 1, use 2, master 3 and period 4 give "1_2_3_4"; a null part appears as
        // "null".
        return orgId + "_" + depreUseId + "_" + realCardMasterId + "_" + periodId;
    }

    /** 工作量单（fa_workload）在工作量缓存中的键 */
    public static String getWorkLoadKey(DynamicObject workload) {
        DynamicObject realCard = workload.getDynamicObject("realcard");
        // Without a loaded card object, the stored realcard_id is used as is; with a card object,
        // its masterid is preferred.
        Object masterId = realCard == null ? workload.get("realcard_id") : realCard.get("masterid");
        // A card whose masterid is missing, or is a Long 0, falls back to its own primary key, so
        // the key still names the card.
        if (realCard != null && (masterId == null || Long.valueOf(0L).equals(masterId))) {
            masterId = realCard.getPkValue();
        }
        return getWorkLoadKey(workload.get("org_id"), workload.get("depreuse_id"), masterId, workload.get("period_id"));
    }

    /**
     * 账簿当前期间已审核变更单中追溯调整（isadjustdepre1）本折旧用途的明细：最早的调整业务日期（早于当前期间，
     * key minAjustDate，没有时为 null）和涉及的实物卡片 id（key realCardIdSet）。
     */
    public static Map<String, Object> getTraceChangeDeptInfo(DynamicObject book) {
        DynamicObject curPeriod = book.getDynamicObject("curperiod");
        // The period begin date and each business date both pass through Fa.getDFDate before the
        // before-check, so both sides are compared in the same form.
        Date beginDate = Fa.getDFDate(curPeriod.getDate("begindate"));
        Object depreUseId = book.get(Fa.id("depreuse"));
        // Status C and a change date inside the current period select the bills; each entry is
        // then filtered on its own below.
        QFilter[] filters = {new QFilter("org", "=", book.get(Fa.id("org"))), new QFilter("billstatus", "=", "C"),
            new QFilter("changedate", ">=", beginDate), new QFilter("changedate", "<=", curPeriod.getDate("enddate"))};
        DynamicObjectCollection rows = QueryServiceHelper.query("fa_change_dept", Fa.comma("fieldentry.realcard1 realcard",
            "fieldentry.depreuse1 depreuse", "fieldentry.bizdate1 bizdate", "fieldentry.isadjustdepre1 isadjustdepre"), filters);
        Date minAdjustDate = null;
        Set<Long> realCardIdSet = new HashSet<>();
        for (DynamicObject row : rows) {
            Date bizDate = row.getDate("bizdate");
            // An entry counts only if all of these hold: it is flagged for adjustment, it has a
            // business date, and it is for this book's depreciation use (compared as strings, so
            // differing id types still match). Its business date must also fall before the current
            // period's start.
            if (!row.getBoolean("isadjustdepre") || bizDate == null || !String.valueOf(depreUseId).equals(String.valueOf(row.get("depreuse")))
                || !Fa.getDFDate(bizDate).before(beginDate)) {
                continue;
            }
            realCardIdSet.add(row.getLong("realcard"));
            // Keeps the earliest business date; it stays null when no entry qualifies, and the
            // card set is then empty.
            if (minAdjustDate == null || bizDate.before(minAdjustDate)) {
                minAdjustDate = bizDate;
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        // The key is spelled minAjustDate, and callers must read it under that exact name.
        result.put("minAjustDate", minAdjustDate);
        result.put("realCardIdSet", realCardIdSet);
        return result;
    }

    /**
     * 重算本年各期（本年的、不晚于当前期间的期间，且不早于账簿启用期间）卡片版本的本年累计折旧：
     * 启用期间在本年时从期初卡片的本年累计折旧起，逐期加上在该期间计提的卡片版本（业务期间 = 该期间）的月折旧额。
     */
    public static void updateLessQualsCurPeriodYearDepre(long orgId, long depreUseId, Long startPeriodId, long curPeriodId,
            Set<String> numbers, List<Object> lessQualsCurPeriodIds) {
        // No card numbers means nothing to recompute, so no query is run.
        if (numbers == null || numbers.isEmpty()) {
            return;
        }
        // Sorted set holding the current period plus the earlier periods of the year; the loop
        // below walks these ids in ascending order, taking a larger id as a later period.
        TreeSet<Long> yearPeriods = new TreeSet<>();
        yearPeriods.add(curPeriodId);
        if (lessQualsCurPeriodIds != null) {
            for (Object periodId : lessQualsCurPeriodIds) {
                yearPeriods.add(Long.parseLong(String.valueOf(periodId)));
            }
        }
        // A null start period becomes 0. The opening value is taken from the initial card only
        // when the start period is at or after the first period in the set; otherwise accumulation
        // starts at zero.
        long start = startPeriodId == null ? 0L : startPeriodId;
        boolean startInYear = start >= yearPeriods.first();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fnumber, fbizperiodid, fendperiodid, fmonthdepre, faddupyeardepre from t_fa_card_fin where forg = ? and fdepreuseid = ? and ",
            orgId, depreUseId);
        sql.appendIn("fnumber", numbers.toArray());
        Map<String, List<Row>> number2Versions = new HashMap<>(numbers.size());
        try (DataSet dataSet = DB.queryDataSet("FaDepreUtil.updateLessQualsCurPeriodYearDepre", DBRoute.of("fa"), sql.getSQL(), sql.getParams())) {
            for (Row row : dataSet) {
                // Groups all versions by card number, so each card is accumulated independently.
                number2Versions.computeIfAbsent(row.getString("fnumber"), k -> new ArrayList<>()).add(row);
            }
        }
        List<Object[]> params = new ArrayList<>();
        for (List<Row> versions : number2Versions.values()) {
            BigDecimal yearDepre = BigDecimal.ZERO;
            if (startInYear) {
                for (Row version : versions) {
                    // The initial version has business period 0, and its stored year-to-date
                    // depreciation is the opening value.
                    if (version.getLong("fbizperiodid") == 0L && version.getBigDecimal("faddupyeardepre") != null) {
                        yearDepre = version.getBigDecimal("faddupyeardepre");
                    }
                }
            }
            for (Long periodId : yearPeriods) {
                // Periods before the book's start period are skipped.
                if (periodId < start) {
                    continue;
                }
                for (Row version : versions) {
                    // Only the version depreciated in this period and still current after it (end
                    // period later) adds to the total. Example: with an opening value of 50,
                    // periods 101 to 103, start 102 and a month depreciation of 10 each, period
                    // 101 is skipped, the 102 version gets 60 and the 103 version gets 70.
                    if (version.getLong("fbizperiodid") == periodId.longValue() && version.getLong("fendperiodid") > periodId) {
                        BigDecimal monthDepre = version.getBigDecimal("fmonthdepre");
                        yearDepre = yearDepre.add(monthDepre == null ? BigDecimal.ZERO : monthDepre);
                        BigDecimal old = version.getBigDecimal("faddupyeardepre");
                        // A row whose stored value already equals the new total is not rewritten;
                        // compareTo ignores scale.
                        if (old == null || old.compareTo(yearDepre) != 0) {
                            params.add(new Object[] {yearDepre, version.getLong("fid")});
                        }
                    }
                }
            }
        }
        // One batched update; when nothing changed, no SQL runs.
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.of("fa"), "UPDATE T_FA_CARD_FIN SET FADDUPYEARDEPRE=? WHERE FID=?", params);
        }
    }

    /**
     * 历史期间的卡片折旧数据（与折旧预测结果同样的键）：取该期间生效的财务卡片版本（业务期间 <= 期间 < 结束期间，
     * 未在期间之前清理），月折旧额只算在该期间计提的版本。numbers 为 null 时取组织 + 折旧用途的全部卡片。
     */
    public static Map<String, Map<String, Object>> depreHisCardHandle(long orgId, long depreUseId, long periodId, Set<String> numbers) {
        List<QFilter> filters = new ArrayList<>(6);
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("depreuse", "=", depreUseId));
        // A version is in force when bizperiod <= period < endperiod. A clear period of 0 means
        // the card is not cleared, and cards cleared in or after the period are still included.
        filters.add(new QFilter("bizperiod", "<=", periodId));
        filters.add(new QFilter("endperiod", ">", periodId));
        filters.add(new QFilter("clearperiod", "=", 0L).or("clearperiod", ">=", periodId));
        if (numbers != null) {
            filters.add(new QFilter("number", "in", numbers));
        }
        String[] amountFields = {"originalval", "accumdepre", "networth", "decval", "netamount", "addupyeardepre", "preusingamount",
            "depredamount", "preresidualval", "hisadddepreamt"};
        DynamicObjectCollection cards = QueryServiceHelper.query("fa_card_fin",
            Fa.comma("number", "bizperiod", "monthdepre", String.join(",", amountFields)), filters.toArray(new QFilter[0]));
        Map<String, Map<String, Object>> result = new HashMap<>(cards.size());
        for (DynamicObject card : cards) {
            Map<String, Object> data = new HashMap<>(16);
            data.put("number", card.getString("number"));
            for (String field : amountFields) {
                // Null amounts become zero, so callers can add the values without null checks.
                data.put(field, card.getBigDecimal(field) == null ? BigDecimal.ZERO : card.getBigDecimal(field));
            }
            // Month depreciation and historical additional depreciation count only for the version
            // whose business period is this period; a version carried over from an earlier period
            // reports zero for both.
            boolean deprePeriod = card.getLong("bizperiod") == periodId;
            data.put("monthdepre", deprePeriod && card.getBigDecimal("monthdepre") != null ? card.getBigDecimal("monthdepre") : BigDecimal.ZERO);
            if (!deprePeriod) {
                data.put("hisadddepreamt", BigDecimal.ZERO);
            }
            // Results are keyed by card number; if several versions of one number pass the
            // filters, the last row read replaces the earlier ones.
            result.put(card.getString("number"), data);
        }
        return result;
    }
}

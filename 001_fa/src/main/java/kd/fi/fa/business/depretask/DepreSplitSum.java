/*
 * Entry points that start a split recalculation or take details back out of summaries. The
 * updateDepreSplit variants and both repair methods build a DepreSplitTask for one book and
 * period, set its flags and call execute; the set-up variant loops over every period that already
 * has a summary. deduct and deductForFinCard load the existing details of the given fin cards and
 * pass them to remove. remove reverses the details under summaries that have vouchers, deletes the
 * rest, and then can recount the summaries it touched.
 */
package kd.fi.fa.business.depretask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.SplitMode;
import kd.fi.fa.common.util.Fa;

/**
 * 折旧分摊汇总的维护：业务（变动、合并、拆分、折旧调整、分摊设置）后按卡片重新分摊，
 * 删除卡片时从汇总中扣减，以及账簿整期重新分摊（修复）。
 */
public class DepreSplitSum {

    /**
     * 重新分摊组织 + 折旧用途在期间内的这些卡片
     *
     * @param generaSum   是否重算汇总金额
     * @param realCardIds 实物卡片（id 或 masterid）
     */
    public void updateDepreSplit(long orgId, long depreUseId, long periodId, boolean generaSum, Set<Long> realCardIds, SplitMode splitMode) {
        // The task constructor loads the book and throws when none exists for this org and
        // depreciation use.
        DepreSplitTask task = new DepreSplitTask(orgId, depreUseId, periodId);
        task.setGeneraSum(generaSum);
        task.execute(realCardIds, splitMode);
    }

    /** 卡片业务审核后按账簿当前期间重新分摊；已生成凭证的汇总冲销原明细 */
    public void updateDepreSplit4ChangeBill(long orgId, long depreUseId, Set<Long> realCardIds) {
        // Unlike updateDepreSplit, a missing book here just returns, before any task is built.
        DynamicObject book = DepreSplitTask.loadBook(orgId, depreUseId);
        if (book == null) {
            return;
        }
        // Always recounts the summary and uses the book's current period.
        updateDepreSplit(orgId, depreUseId, book.getLong(Fa.id("curperiod")), true, realCardIds, SplitMode.DETAILADDREVERSE);
    }

    /**
     * 分摊设置生效（或失效）后，已有折旧汇总的期间（开始期间起、结束期间前）逐期重新分摊这些卡片
     *
     * @param reverse 已生成凭证的汇总冲销原明细（否则删除）
     */
    public void updateDepreSplit4SetUp(long orgId, long depreUseId, long beginPeriodId, long endPeriodId, boolean reverse, Set<Long> realCardIds) {
        // The end period is excluded, matching the setup's own rule of begin ≤ period < end.
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                new QFilter("period", ">=", beginPeriodId), new QFilter("period", "<", endPeriodId)};
        Set<Long> periodIds = new HashSet<>();
        // Only periods that already have a summary are visited.
        QueryServiceHelper.query(DepreSplitDetailUtils.SUM, "period.id as period", filters).forEach(v -> periodIds.add(v.getLong("period")));
        List<Long> periods = new ArrayList<>(periodIds);
        // Periods run one at a time in ascending id order, each with its own task and its own book
        // load.
        periods.sort(null);
        for (Long periodId : periods) {
            updateDepreSplit(orgId, depreUseId, periodId, true, realCardIds, reverse ? SplitMode.DETAILADDREVERSE : SplitMode.DETAILREPLACE);
        }
    }

    /** 整期重新生成分摊明细（原明细全部删除） */
    public void repairDepreSplit(Long orgId, Long depreUseId, Long periodId) {
        DepreSplitTask task = new DepreSplitTask(orgId, depreUseId, periodId);
        // reGenerateAll deletes old details even under voucher summaries and skips the whitelist;
        // generateAll takes every card in the period, so null card ids are fine.
        task.setReGenerateAll(true);
        task.setGenerateAll(true);
        task.execute(null, SplitMode.DETAILREPLACE);
    }

    /** 整期重新分摊，已生成凭证的汇总保留原明细并冲销（多次出凭证） */
    public void repairDepreSplit4Multi(Long orgId, Long depreUseId, Long periodId) {
        DepreSplitTask task = new DepreSplitTask(orgId, depreUseId, periodId);
        task.setGenerateAll(true);
        // Without reGenerateAll, summaries that have vouchers keep their details and get reversal
        // rows.
        task.execute(null, SplitMode.DETAILADDREVERSE);
    }

    /**
     * 财务卡片被删除 / 还原后，从汇总中扣减这些卡片的分摊明细
     *
     * @param generaSum 是否重算汇总金额
     * @param reverse   已生成凭证的汇总冲销明细（否则删除）
     */
    public void deduct(DynamicObject[] finCards, boolean generaSum, boolean reverse) {
        // Null or empty input does nothing.
        if (finCards == null || finCards.length == 0) {
            return;
        }
        Set<Long> finIds = new HashSet<>(finCards.length);
        for (DynamicObject finCard : finCards) {
            finIds.add(finCard.getLong("id"));
        }
        remove(BusinessDataServiceHelper.load(DepreSplitDetailUtils.DETAIL, "id,depresum,monthdepre,isreverse,reversed",
                new QFilter[]{new QFilter("fincard", "in", finIds)}), generaSum, reverse);
    }

    /**
     * 删除期初财务卡片：该卡片（实物卡片、折旧用途、组织）自卡片期间起的分摊明细从汇总中扣减
     */
    public void deductForFinCard(DynamicObject[] finCards, boolean reverse) {
        // Only null returns early here.
        if (finCards == null) {
            return;
        }
        List<DynamicObject> details = new ArrayList<>();
        for (DynamicObject finCard : finCards) {
            // Matches on real-card master id, use and org, from the card's period onward, so later
            // periods are taken out too.
            QFilter[] filters = {new QFilter("realcardmasterid", "=", finCard.getLong(Fa.dot("realcard", "masterid"))),
                    new QFilter("depreuse", "=", finCard.getLong(Fa.id("depreuse"))),
                    new QFilter("org", "=", finCard.getLong(Fa.id("org"))),
                    new QFilter("period", ">=", finCard.getLong(Fa.id("period")))};
            for (DynamicObject detail : BusinessDataServiceHelper.load(DepreSplitDetailUtils.DETAIL, "id,depresum,monthdepre,isreverse,reversed", filters)) {
                details.add(detail);
            }
        }
        // Summaries are always recounted on this path.
        remove(details.toArray(new DynamicObject[0]), true, reverse);
    }

    private static void remove(DynamicObject[] details, boolean generaSum, boolean reverse) {
        Set<Long> sumIds = new HashSet<>();
        for (DynamicObject detail : details) {
            sumIds.add(detail.getLong("depresum"));
        }
        // 冲销只针对已生成凭证的汇总
        Set<Long> voucherSumIds = reverse ? DepreSplitDetailUtils.querySumIdsWithVoucher(sumIds) : new HashSet<>();
        List<DynamicObject> reverses = new ArrayList<>();
        List<DynamicObject> deletes = new ArrayList<>();
        for (DynamicObject detail : details) {
            if (voucherSumIds.contains(detail.getLong("depresum"))) {
                // Under a voucher summary, reversal rows and already-reversed originals are left
                // as they are; only live originals get a reversal.
                if (!detail.getBoolean("isreverse") && !detail.getBoolean("reversed")) {
                    reverses.add(detail);
                }
            } else {
                // Under every other summary, all rows are deleted, reversal rows included.
                deletes.add(detail);
            }
        }
        DepreSplitDetailUtils.removeDetails(reverses.toArray(new DynamicObject[0]), true);
        DepreSplitDetailUtils.removeDetails(deletes.toArray(new DynamicObject[0]), false);
        if (generaSum) {
            // Recounts every summary touched, including those whose rows were all skipped.
            DepreSplitDetailUtils.refreshSumAmount(sumIds);
        }
    }
}

/*
 * Runs depreciation for one asset book under the book's function lock and records the run in a new
 * depreciation log row. doExecute loads the book and hands depre to lockWithBook as the callback.
 * depre selects the qualifying financial card ids and saves the log as DOING before any work
 * starts. It then depreciates the cards and rebuilds the current period's split summary. Finally
 * it saves the log again as SUC or FAI, with a finish time.
 */
package kd.fi.fa.business.depretask;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.depreciation.DepreAlgoInter;
import kd.fi.fa.business.depreciation.DepreBook;
import kd.fi.fa.business.enums.SplitMode;
import kd.fi.fa.business.utils.FunctionMutexHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 账簿折旧任务：持账簿锁，对账簿当前期间生效、未在当前期间之前清理的已审核卡片计提折旧并写库，
 * 过程记入折旧日志 fa_disdepre_log（处理中 → 成功 / 失败）。
 */
public class FaDailyDepreTask {

    /** 折旧日志、账簿锁的来源（折旧计提页面） */
    private static final String FROM_ENTITY = "fa_new_depre";

    /**
     * @param isNew 新折旧（日志记为新折旧）
     * @param bookId 资产账簿
     * @param isManual 手工执行
     * @param orgId 账簿的组织
     */
    public void doExecute(boolean isNew, Object bookId, boolean isManual, Object orgId) {
        DynamicObject book = BusinessDataServiceHelper.loadSingle(bookId, "fa_assetbook");
        // depre runs only as the callback of lockWithBook, keyed on FROM_ENTITY and the loaded
        // book.
        FunctionMutexHelper.lockWithBook(FROM_ENTITY, book, () -> depre(book, isNew, isManual));
    }

    /**
     * 系统自动执行，同步完成
     */
    public static void synExecuteDailyDepre(Boolean isNew, Object bookId, Object orgId) {
        // Boolean.TRUE.equals turns a null isNew into false, and isManual is fixed to false for
        // system runs.
        new FaDailyDepreTask().doExecute(Boolean.TRUE.equals(isNew), bookId, false, orgId);
    }

    private void depre(DynamicObject book, boolean isNew, boolean isManual) {
        Set<Long> finIds = queryFinCardIds(book);
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fa_disdepre_log");
        log.set("assetbook", book);
        log.set("depreuse", book.get("depreuse"));
        log.set("period", book.get("curperiod"));
        log.set("ismanual", isManual);
        log.set("isnew", isNew);
        log.set("needlock", Boolean.FALSE);
        log.set("fromentityname", FROM_ENTITY);
        log.set("creator_id", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        // allcount is the number of selected cards; depredcount is written only when at least one
        // card was selected.
        log.set("allcount", finIds.size());
        log.set("status", DepreStatusEnum2.DOING.getValue());
        // The first save stores the DOING row before any depreciation, so even a failure leaves a
        // log row for the finally block to update.
        SaveServiceHelper.save(new DynamicObject[]{log});
        try {
            // 没有需要计提的卡片时直接成功
            if (!finIds.isEmpty()) {
                List<DepreAlgoInter> cards = new DepreBook(book).depreFinCardsAndRecordLog(FROM_ENTITY, finIds, true, true, false);
                log.set("depredcount", cards.size());
            }
            // 本期折旧按拆分设置 / 方案分摊，生成（或更新）本期折旧汇总
            DepreSplitTask splitTask = new DepreSplitTask(book.getLong(Fa.id("org")), book.getLong(Fa.id("depreuse")), book.getLong(Fa.id("curperiod")));
            splitTask.setGenerateAll(true);
            // The split runs even when no card was depreciated. With generateAll it rebuilds the
            // summary for the book's org, depreciation use and current period, keeping details
            // that already produced vouchers and adding reversal lines.
            splitTask.execute(null, SplitMode.DETAILADDREVERSE);
            log.set("status", DepreStatusEnum2.SUC.getValue());
        } catch (RuntimeException e) {
            log.set("status", DepreStatusEnum2.FAI.getValue());
            log.set("result", e.getMessage());
            // After FAI and the message are recorded, the exception is rethrown, so the failure
            // still propagates out of the locked callback.
            throw e;
        } finally {
            // This second save runs on success and failure alike, stamping finishtime and the
            // final status.
            log.set("finishtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{log});
        }
    }

    /** 账簿当前期间生效（原始数据除外）、未在当前期间之前清理的已审核卡片 */
    private static Set<Long> queryFinCardIds(DynamicObject book) {
        long curPeriodId = book.getLong(Fa.id("curperiod"));
        QFilter[] filters = {new QFilter("org", "=", book.getLong(Fa.id("org"))),
                new QFilter("depreuse", "=", book.getLong(Fa.id("depreuse"))),
                new QFilter("endperiod", "=", 99999999999L), new QFilter("originaldata", "=", Boolean.FALSE),
                new QFilter("billstatus", "=", "C"), new QFilter("bizperiod", "<=", curPeriodId),
                new QFilter("clearperiod", "=", 0L).or("clearperiod", ">=", curPeriodId)};
        Set<Long> ids = new HashSet<>();
        QueryServiceHelper.query("fa_card_fin", "id", filters).forEach(v -> ids.add(v.getLong("id")));
        return ids;
    }
}

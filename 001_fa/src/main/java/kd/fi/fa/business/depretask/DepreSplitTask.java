/*
 * Runs the split for one book and one period. execute loads or creates the period summary, derives
 * the scheme dimensions in initSchema and works out which real-card master ids to redo. It cuts
 * those ids into batches of 1000 and runs one DepreSplitThread per batch on a fixed pool, waiting
 * until all have finished; each thread receives the task itself, whose concurrent sumDimFieldMap
 * and splitSumIds can take writes from several threads. Afterwards the summary stores the scheme
 * dimension string and any new dimensions and is saved, and the totals of the summaries in
 * splitSumIds are recounted. The setters must be called before execute.
 */
package kd.fi.fa.business.depretask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.fa.business.depreciation.ObjectPool;
import kd.fi.fa.business.enums.SplitMode;

/**
 * 一个账簿（组织 + 折旧用途）一个期间的折旧分摊：取（或新建）该期间的折旧汇总 fa_depre_sum，
 * 卡片按批交给 DepreSplitThread 生成分摊明细，全部线程结束后重算汇总金额与维度。
 */
public class DepreSplitTask {

    /**
     * Maximum master ids per thread: 2500 ids make batches of 1000, 1000 and 500.
     */
    private static final int BATCH_SIZE = 1000;

    final long orgId;
    final long depreUseId;
    final long periodId;
    /**
     * Loaded once in the constructor and never null after construction.
     */
    final DynamicObject assetBook;
    /**
     * Set by execute, either loaded or newly created.
     */
    DynamicObject depreSum;
    /** 汇总的维度：维度键 → 维度名称 */
    final Map<String, String> sumDimFieldMap = new ConcurrentHashMap<>();
    /** 方案维度键 → 财务卡片查询中的别名 */
    final Map<String, String> detailDimFieldMap = new LinkedHashMap<>();
    /**
     * Fields used to load old details before they are removed.
     */
    final String dimSumSql = "id,depresum,realcardmasterid,monthdepre,isreverse,reversed,assentry.splitamount";
    /**
     * Fields used to load split setups, down to their sub-entry dimensions.
     */
    final String dimDetailSql = "id,realcard,assentry.orgduty,assentry.percent,assentry.asssubentry.asstype,assentry.asssubentry.assid";
    /**
     * Built by initSchema: the fin card query fields plus one aliased column per scheme dimension.
     */
    String schemaSql;
    Map<DynamicObject, String> schemaFields;
    boolean generaSum = true;
    final DepreSplitResult depreSplitResult = new DepreSplitResult();
    /** 重新生成：原明细全部删除 */
    boolean reGenerateAll;
    /** 期间内全部卡片重算 */
    boolean generateAll;
    /** 拆分方案维度与上次分摊时不同（此时全部卡片重算） */
    boolean splitSchemaChanged;
    /**
     * Summaries whose totals execute recounts once all threads are done.
     */
    final Set<Long> splitSumIds = ConcurrentHashMap.newKeySet();
    /**
     * Raised through threadCountAdd; runThreads waits until it reaches the batch count.
     */
    volatile int finishThreadCount;

    public DepreSplitTask(long orgId, long depreUseId, long periodId) {
        this.orgId = orgId;
        this.depreUseId = depreUseId;
        this.periodId = periodId;
        this.assetBook = loadBook(orgId, depreUseId);
        if (assetBook == null) {
            // A missing book stops the task before any other query.
            throw new KDBizException(ResManager.loadKDString("资产账簿不存在。", "DepreSplitTask_0", "fi-fa-business", new Object[0]));
        }
    }

    static DynamicObject loadBook(long orgId, long depreUseId) {
        return BusinessDataServiceHelper.loadSingle("fa_assetbook",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)});
    }

    public void setGeneraSum(boolean generaSum) {
        this.generaSum = generaSum;
    }

    public void setReGenerateAll(boolean reGenerateAll) {
        this.reGenerateAll = reGenerateAll;
    }

    public void setGenerateAll(boolean generateAll) {
        this.generateAll = generateAll;
    }

    public DynamicObject getDepreSum() {
        return depreSum;
    }

    /**
     * Synchronized so that concurrent increments from several threads are not lost; volatile lets
     * the waiting loop see the new value.
     */
    synchronized void threadCountAdd() {
        finishThreadCount++;
    }

    /**
     * @param realCardIds 实物卡片（id 或 masterid）；generateAll 时不用
     * @return 汇总没有也无须生成时为 null
     */
    public DepreSplitResult execute(Set<Long> realCardIds, SplitMode splitMode) {
        // Null when the period has no summary yet.
        depreSum = BusinessDataServiceHelper.loadSingle(DepreSplitDetailUtils.SUM, new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("depreuse", "=", depreUseId), new QFilter("period", "=", periodId)});
        initSchema();
        String schemaDims = String.join(",", detailDimFieldMap.keySet());
        // Compared with the string stored at the last run, with null read as empty; a new summary
        // never counts as changed. Example: a stored "a,b" against a current "a,b,c" forces every
        // card to be redone.
        splitSchemaChanged = depreSum != null && !schemaDims.equals(depreSum.getString("schemadims") == null ? "" : depreSum.getString("schemadims"));
        // Full runs take every card depreciating in the period plus every card with existing
        // details, and ignore realCardIds.
        Set<Long> masterIds = generateAll || splitSchemaChanged ? queryPeriodMasterIds() : toMasterIds(realCardIds);
        if (!reGenerateAll && !generateAll) {
            // Whitelisted cards join only ordinary runs, and joining takes them off the whitelist.
            masterIds.addAll(DepreSplitSumUtils.popIntelliWhitelist(orgId, depreUseId));
        }
        if (depreSum == null) {
            // With nothing to do and no summary, the method returns null without creating one.
            if (masterIds.isEmpty() && !generateAll) {
                return null;
            }
            depreSum = newDepreSum();
        }
        long sumId = depreSum.getLong("id");
        // The set holds at most this one summary; it is empty in replace mode and in a full
        // regeneration.
        Set<Long> reverseSumIds = splitMode == SplitMode.DETAILADDREVERSE && !reGenerateAll
                ? DepreSplitDetailUtils.querySumIdsWithVoucher(Collections.singleton(sumId)) : Collections.emptySet();
        if (reGenerateAll) {
            // 重新生成时汇总下的原明细连同已不在本期折旧的卡片一起删除
            masterIds.addAll(queryDetailMasterIds(sumId));
        }
        // Returns only after every batch thread has finished.
        runThreads(new ArrayList<>(masterIds), reverseSumIds, splitMode);
        // Only the first exception is rethrown, and the summary is then not saved, so schemadims
        // keeps its old value and the next run sees the change again.
        if (depreSplitResult.hasException()) {
            Throwable e = depreSplitResult.getExceptions().get(0);
            throw new KDBizException(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        depreSum.set("schemadims", schemaDims);
        DynamicObjectCollection dims = depreSum.getDynamicObjectCollection("assentry");
        // Existing summary dimensions are kept; only keys not yet present are appended, with their
        // names from sumDimFieldMap.
        Set<String> known = new HashSet<>();
        dims.forEach(v -> known.add(v.getString("asstype")));
        sumDimFieldMap.forEach((key, name) -> {
            if (known.add(key)) {
                DynamicObject dim = dims.addNew();
                dim.set("asstype", key);
                dim.set("assname", name);
            }
        });
        SaveServiceHelper.save(new DynamicObject[]{depreSum});
        // Totals are taken from the detail rows after all saves, reversals included.
        DepreSplitDetailUtils.refreshSumAmount(splitSumIds);
        return depreSplitResult;
    }

    private void runThreads(List<Long> masterIds, Set<Long> reverseSumIds, SplitMode splitMode) {
        List<Set<Long>> batches = new ArrayList<>();
        for (int i = 0; i < masterIds.size(); i += BATCH_SIZE) {
            // Each batch is its own copy, so no two threads share a set.
            batches.add(new HashSet<>(masterIds.subList(i, Math.min(i + BATCH_SIZE, masterIds.size()))));
        }
        if (batches.isEmpty()) {
            return;
        }
        Object lock = new Object();
        // Capacity equals the batch count, so every add succeeds.
        ArrayBlockingQueue<DepreSplitThread> queue = new ArrayBlockingQueue<>(batches.size());
        ObjectPool<Object> objPool = new ObjectPool<>();
        List<DepreSplitThread> threads = new ArrayList<>(batches.size());
        for (Set<Long> batch : batches) {
            DepreSplitThread thread = new DepreSplitThread(depreSplitResult, queue, lock, batches.size(), objPool, this, batch, reverseSumIds, splitMode);
            queue.add(thread);
            threads.add(thread);
        }
        // A new pool for each run, closed in finally even when the wait fails.
        ThreadPool pool = ThreadPools.newFixedThreadPool("FA_DEPRE_SPLIT", DailyDepreImpl.THREAD_SIZE);
        try {
            threads.forEach(pool::execute);
            synchronized (lock) {
                while (finishThreadCount < batches.size()) {
                    try {
                        // The timed wait rechecks the count every second, so a finish without a
                        // notify is still seen.
                        lock.wait(1000L);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored before the interrupt is turned into a
                        // business exception.
                        Thread.currentThread().interrupt();
                        throw new KDBizException(e.getMessage());
                    }
                }
            }
        } finally {
            pool.close();
        }
    }

    /** 方案维度：财务卡片查询字段加上每个维度的别名 dim0、dim1… */
    private void initSchema() {
        // Reloaded on every call.
        schemaFields = DepreSplitDetailUtils.queryDepreSplitSchema(orgId, depreUseId);
        StringBuilder sql = new StringBuilder("id,realcard.id as realcard,realcardmasterid,assetcat.id as assetcat,"
                + "realcard.headusedept.id as headusedept,monthdepre");
        int i = 0;
        for (Map.Entry<DynamicObject, String> entry : schemaFields.entrySet()) {
            String key = DepreSplitDetailUtils.assTypeKey(entry.getKey());
            // Aliases follow scheme order: a first field "fincard.abc" adds ",abc.id as dim0", and
            // a second field adds dim1.
            String alias = "dim" + i++;
            detailDimFieldMap.put(key, alias);
            // A dimension without a name is shown by its key.
            sumDimFieldMap.put(key, entry.getKey().getString("name") == null ? key : entry.getKey().getString("name"));
            sql.append(',').append(DepreSplitDetailUtils.finCardPath(entry.getValue())).append(".id as ").append(alias);
        }
        schemaSql = sql.toString();
    }

    private DynamicObject newDepreSum() {
        DynamicObject sum = BusinessDataServiceHelper.newDynamicObject(DepreSplitDetailUtils.SUM);
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        sum.set("org", assetBook.get("org"));
        sum.set("depreuse", assetBook.get("depreuse"));
        sum.set("assetbook", assetBook);
        sum.set("period", period);
        // The bill number is the book number, a dash and the period number, or the raw period id
        // when the period is missing.
        sum.set("billno", assetBook.getString("number") + "-" + (period == null ? periodId : period.getString("number")));
        sum.set("totaldepreamount", java.math.BigDecimal.ZERO);
        sum.set("status", "C");
        sum.set("createtime", new java.util.Date());
        // Saved at once, so execute can read its id and the details can refer to it.
        SaveServiceHelper.save(new DynamicObject[]{sum});
        return sum;
    }

    /** 本期计提了折旧的卡片，和汇总已有明细的卡片 */
    private Set<Long> queryPeriodMasterIds() {
        Set<Long> ids = new HashSet<>();
        // Unlike the detail query, zero depreciation is not filtered out here, so such cards still
        // have their old details removed.
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                new QFilter("bizperiod", "=", periodId), new QFilter("period", "<=", periodId),
                new QFilter("endperiod", ">", periodId), new QFilter("billstatus", "=", "C")};
        QueryServiceHelper.query("fa_card_fin", "realcardmasterid", filters).forEach(v -> ids.add(v.getLong("realcardmasterid")));
        // Adding cards that already have details lets the redo clear the details of cards that no
        // longer depreciate.
        if (depreSum != null) {
            ids.addAll(queryDetailMasterIds(depreSum.getLong("id")));
        }
        return ids;
    }

    private static Set<Long> queryDetailMasterIds(long sumId) {
        Set<Long> ids = new HashSet<>();
        QueryServiceHelper.query(DepreSplitDetailUtils.DETAIL, "realcardmasterid", new QFilter[]{new QFilter("depresum", "=", sumId)})
                .forEach(v -> ids.add(v.getLong("realcardmasterid")));
        return ids;
    }

    /** 实物卡片 id（可能是某一版本）换成 masterid */
    static Set<Long> toMasterIds(Set<Long> realCardIds) {
        Set<Long> ids = new HashSet<>();
        if (realCardIds == null || realCardIds.isEmpty()) {
            return ids;
        }
        // The inputs stay in the set, so both master ids and version ids are covered; an id that
        // is not a master id later matches no card's realcardmasterid.
        ids.addAll(realCardIds);
        QueryServiceHelper.query("fa_card_real", "masterid", new QFilter[]{new QFilter("id", "in", realCardIds)})
                .forEach(v -> ids.add(v.getLong("masterid")));
        // 0 is dropped, so an id of 0 is never split.
        ids.remove(0L);
        return ids;
    }
}

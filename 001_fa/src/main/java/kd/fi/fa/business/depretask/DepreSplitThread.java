/*
 * Generates the depreciation detail cards for one split task as a worker run on its own thread.
 * The work runs in a new transaction, which is committed on success and rolled back on any
 * throwable. When an Exception escapes, it is added to the task's shared result and a FAILED
 * re-split operation log entry is written. On every exit the worker bumps the task's finished
 * count and removes itself from the shared queue. The worker that brings the finished count up to
 * the expected thread count then wakes everything waiting on the shared lock.
 */
package kd.fi.fa.business.depretask;

import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.depreciation.ObjectPool;
import kd.fi.fa.business.enums.SplitMode;
import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.business.utils.FaOperationLogUtils;
import kd.fi.fa.common.util.ThrowableHelper;

import org.apache.log4j.Logger;

class DepreSplitThread implements Runnable{
    private static Logger logger = Logger.getLogger(DepreSplitThread.class);
    /**
     * Shared queue of running workers; each worker removes itself at the end, and a failed removal
     * is recorded as an exception in the task result.
     */
    private final ArrayBlockingQueue<DepreSplitThread> queue;
    private final Object lock;
    /**
     * Expected number of workers; it is compared with the task's finished count to decide which
     * worker sends the wake-up.
     */
    private final int threadCount;
    private final DepreSplitTask splitTask;
    private final Set<Long> realCardIds;
    private final Set<Long> reverseSumIds;
    private final SplitMode splitMode;

    DepreSplitThread(DepreSplitResult depreSplitResult, ArrayBlockingQueue<DepreSplitThread> queue, Object lock, int listsize, ObjectPool<Object> objPool, DepreSplitTask splitTask, Set<Long> realCardIds, Set<Long> reverseSumIds, SplitMode splitMode) {
        this.queue = queue;
        this.lock = lock;
        this.threadCount = listsize;
        this.splitTask = splitTask;
        this.realCardIds = realCardIds;
        this.reverseSumIds = reverseSumIds;
        this.splitMode = splitMode;
    }

    @Override
    public void run() {
        try {
            // A new transaction keeps this worker's detail-card writes apart from the caller's
            // transaction and from the other workers.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    DepreSplitDetailUtils.genDepreDetailCards(splitTask.orgId, splitTask.depreUseId, splitTask.periodId, splitTask.assetBook, realCardIds,
                            splitTask.depreSum.getLong("id"), splitTask.sumDimFieldMap, splitTask.detailDimFieldMap, splitTask.dimSumSql, splitTask.dimDetailSql,
                            splitTask.schemaSql, splitTask.schemaFields, splitTask.generaSum, splitTask.depreSplitResult, splitTask.depreSum.getString("billno"),
                            splitTask.reGenerateAll, splitTask.generateAll, splitTask.splitSchemaChanged, reverseSumIds, splitMode, splitTask.splitSumIds);
                    tx.commit();
                } catch (Throwable e) {
                    // Marking rollback before rethrowing makes the closing handle discard partial
                    // writes instead of keeping them.
                    tx.markRollback();
                    throw e;
                }
            }
        } catch (Exception e) {
            // Only Exceptions reach this handler; an Error is rethrown from the inner catch
            // without a log entry, though the finally block still runs.
            splitTask.depreSplitResult.addException(e);
            logger.error("DepreSplitThread:", e);
            String detailResult = "DepreSplitThread:" + ThrowableHelper.toString(e);
            // The localized template has three placeholders, filled in order by org id,
            // depreciation-use id and period id.
            String params = "DepreSplitThread.run -> " + String.format(ResManager.loadKDString("组织：%1$s，折旧用途：%2$s，期间：%3$s", "DepreSplitThread_0", "fi-fa-business", new Object[0])
                    , splitTask.orgId, splitTask.depreUseId, splitTask.periodId);
            FaOperationLogInsertPo insertPo = new FaOperationLogInsertPo(splitTask.orgId, splitTask.depreUseId, splitTask.assetBook.getLong("id"),
                    splitTask.periodId, 0, "DepreSplitThread", params, FaOperationOpTypeEnum.RESPLIT);
            FaOperationLogUtils.insertOperationLog(insertPo, FaOperationStatusEnum.FAILED, detailResult);
        } finally {
            // Counting in finally means failed workers still count as finished, so whoever waits
            // on the lock is still woken.
            splitTask.threadCountAdd();
            if(!this.queue.remove(this)){
                splitTask.depreSplitResult.addException(new KDBizException("DepreSplitThread remove queue error."
                        + RequestContext.get().getTraceId()+",Thread:"+ Thread.currentThread().getId()));
            }
            // Example: with threadCount 4, only the worker whose increment makes finishThreadCount
            // 4 notifies; notifyAll must be called inside synchronized on the same lock or it
            // throws IllegalMonitorStateException.
            if(threadCount==splitTask.finishThreadCount){
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }
    }
}

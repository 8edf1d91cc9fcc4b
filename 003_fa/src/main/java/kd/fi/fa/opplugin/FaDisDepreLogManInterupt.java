/*
 * Manually interrupts distributed depreciation logs. For each log it first marks the log's pending
 * tasks and the log itself as interrupted in a separate transaction. It then checks whether any
 * task of that log is still initializing or running. If none is and the log has needlock set, it
 * releases the "fa_new_depre" lock held on the log's asset book.
 */
package kd.fi.fa.opplugin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.utils.FaDisDepreLogUtils;
import kd.fi.fa.business.utils.FunctionMutexHelper;

/**
 * 手动中断
 */
public class FaDisDepreLogManInterupt extends AbstractOperationServicePlugIn {
    
    // 任务状态 A -> 已中断
    private static String updateTaskInit2Interrupt = "update t_fa_disdepre_task set fentrystatus = 'E' where fid = ? and fentrystatus = 'A'";
    
    // 分布式日志状态 待处理、处理中 -> 已中断
    private static String updateDisDepre2Interrupt = "update t_fa_disdepre_log set fstatus = 'E',ffinishtime = ? where fid = ? and fstatus in ('A', 'B')";
    
    /**
     * id, needlock and assetbook must be prepared because beginOperationTransaction reads them from each log.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("needlock");
        e.getFieldKeys().add("assetbook");
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] logList = args.getDataEntities();
        // There is nothing to interrupt, so no update runs and no lock is released.
        if (logList == null || logList.length == 0) {
            return;
        }
        for (DynamicObject log : logList) {
            // 更新任务状态、日志状态为已中断
            Long disLogId = log.getLong("id");
            // A new transaction per log commits its status changes before the task check below
            // reads them, and logs handled earlier in the loop stay committed if a later one
            // fails.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    DB.update(DBRoute.of("fa"), updateTaskInit2Interrupt, new Object[] { disLogId });
                    DB.update(DBRoute.of("fa"), updateDisDepre2Interrupt, new Object[] { new Date(), disLogId });
                    h.commit();
                } catch (Throwable e1) {
                    // Rolling back and rethrowing ends the operation, so later logs in the array
                    // are not processed.
                    h.markRollback();
                    throw e1;
                }
            }
            // 仍有初始化中或处理中的任务时不释放锁
            boolean isInitOrDoing = FaDisDepreLogUtils.haveInitOrDoingTask(disLogId);
            if (isInitOrDoing) {
                continue;
            }
            boolean needlock = log.getBoolean("needlock");
            if (needlock) {
                // The book is loaded by id because the lock helper takes the book object rather
                // than its id.
                Long bookId = log.getLong("assetbook.id");
                DynamicObject bookObj = BusinessDataServiceHelper.loadSingle(bookId, "fa_assetbook");
                // 中断按账簿来，需释放该账簿的锁
                FunctionMutexHelper.releaseLockWithBook("fa_new_depre", bookObj);
            }
        }
    }
}

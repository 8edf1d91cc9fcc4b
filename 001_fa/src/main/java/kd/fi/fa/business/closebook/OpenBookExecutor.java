/*
 * Reopens asset books in parallel. One OpenBookTask per book is submitted to ThreadService, and
 * execute then waits on each future in turn and collects the CheckResults that arrive in time.
 */
package kd.fi.fa.business.closebook;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 打开账簿，反关账
 */
public class OpenBookExecutor implements IAssetBookExecutor {
    private static final Log logger = LogFactory.getLog(OpenBookExecutor.class);

    private List<DynamicObject> bookEntities = new ArrayList<>();

    public OpenBookExecutor(DynamicObject obj) {
        this.bookEntities.add(obj);
    }

    public OpenBookExecutor(List<DynamicObject> bookEntities) {
        // Stores the caller's list itself, not a copy.
        this.bookEntities = bookEntities;
    }

    @Override
    public List<CheckResult> execute() {
        List<ICheckTask> tasks = buildTask();

        //已提交执行的任务
        Deque<Future<CheckResult>> futureList = new LinkedBlockingDeque<>(Math.max(1, tasks.size()));
        for (ICheckTask task : tasks) {
            Future<CheckResult> future = ThreadService.submit(task, TaskType.FA_DEPRE_EDIT);
            // push adds at the head and pop takes from it, so results come back in reverse
            // submission order: books A, B, C give C, B, A.
            futureList.push(future);
        }
        //取返回值
        List<CheckResult> checkResults = new ArrayList<>();
        Future<CheckResult> checkFuture;
        while (!futureList.isEmpty() && (checkFuture = futureList.pop()) != null) {
            try {
                // Each future gets up to 45 seconds, counted from when its own wait starts, so the
                // total wait can exceed 45 seconds.
                CheckResult data = checkFuture.get(45, TimeUnit.SECONDS);
                if (data != null) {
                    checkResults.add(data);
                }
            } catch (Exception e) {
                // A timed-out or failed task is cancelled and contributes no result, so the
                // returned list can be shorter than the book list.
                checkFuture.cancel(true);
            }
        }
        return checkResults;
    }

    private List<ICheckTask> buildTask() {

        List<ICheckTask> tasks = new ArrayList<>(this.bookEntities.size());
        for (DynamicObject value : this.bookEntities) {
            ICheckTask task = new OpenBookTask<>(value);
            tasks.add(task);
        }
        return tasks;
    }

}

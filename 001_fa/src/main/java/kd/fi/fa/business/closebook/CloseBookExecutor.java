/*
 * Runs the closing checks for one or more asset books in parallel. buildTask loads the
 * system-preset check items once and creates one DefaultCheckTask per book for that book's current
 * period. execute then submits the tasks to the thread service, waits on each future in turn and
 * gathers the non-null CheckResults.
 */
package kd.fi.fa.business.closebook;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CloseBookExecutor implements IAssetBookExecutor{

    private static final Log logger = LogFactory.getLog(CloseBookExecutor.class);

    private List<DynamicObject> bookEntities = new ArrayList<>();

    public CloseBookExecutor(DynamicObject obj) {
        this.bookEntities.add(obj);
    }

    public CloseBookExecutor(List<DynamicObject> entities) {
        // The list is kept by reference, not copied, and the future-to-book mapping in execute
        // relies on its order staying unchanged while the method runs.
        this.bookEntities = entities;
    }

    @Override
    public List<CheckResult> execute() {
        List<ICheckTask> tasks = buildTask();

        // Capacity covers the task count, so push never blocks.
        Deque<Future<CheckResult>> futureList = new LinkedBlockingDeque<>(Math.max(1, tasks.size()));
        // Tasks are built in book order, so each future's book is the book at its task's index.
        Map<Future<CheckResult>, DynamicObject> future2Book = new HashMap<>(tasks.size());
        for (ICheckTask task : tasks) {
            Future<CheckResult> future = ThreadService.submit(task, TaskType.FA_DEPRE_EDIT);
            // size() is read before put adds the entry, so it is 0 for the first task, 1 for the
            // second, and so on, which pairs each future with its book.
            future2Book.put(future, this.bookEntities.get(future2Book.size()));
            // push and pop both work at the head, so futures are awaited in reverse submission
            // order. For books A, B and C, the results come back as C, B, A.
            futureList.push(future);
        }

        List<CheckResult> checkResults = new ArrayList<>();
        Future<CheckResult> checkFuture;
        while (!futureList.isEmpty() && (checkFuture = futureList.pop()) != null) {
            try {
                // The 45-second limit applies to each future separately, so three slow books can
                // hold the caller for up to 135 seconds in total.
                CheckResult data = checkFuture.get(45, TimeUnit.SECONDS);
                if (data != null) {
                    checkResults.add(data);
                }
            } catch (Exception e) {
                // 任务异常或超时时，该账簿记为关账失败
                logger.error(e);
                // A task that fails or times out is interrupted and gives a failed result for its
                // book; only null results are dropped.
                checkFuture.cancel(true);
                DynamicObject book = future2Book.get(checkFuture);
                CheckResult failed = new CheckResult();
                failed.setID(book.getPkValue());
                failed.setDescription(DefaultCheckTask.geErrorMsg(book));
                checkResults.add(failed);
            }
        }
        return checkResults;
    }

    /**
     * 构建任务，每个账簿使用系统预置的校验项
     */
    private List<ICheckTask> buildTask() {
        List<ICheckTask> tasks = new ArrayList<>(this.bookEntities.size());
        String itemFields = "id,name, number,bizobject, checkmethod,condition,condition_tag,checkplugin,issyspreset";
        // Only items whose issyspreset is '1' are loaded, and the same item list is shared by
        // every book's task.
        QFilter[] filters = {new QFilter("issyspreset", "=", Character.valueOf('1'))};
        Map<Object, DynamicObject> defaultItems = BusinessDataServiceHelper.loadFromCache("fa_closingcheckitem", itemFields, filters, "id asc");
        List<DynamicObject> itemList = defaultItems.values().stream().collect(Collectors.toList());
        for (DynamicObject assetBook : this.bookEntities) {
            // The primary key and curperiod.id must be Long values, or the casts throw
            // ClassCastException.
            Long bookId = (Long) assetBook.getPkValue();
            Long periodId = (Long) assetBook.get("curperiod.id");
            ICheckTask task = new DefaultCheckTask<>(bookId, periodId, assetBook, itemList);
            tasks.add(task);
        }
        return tasks;
    }
}

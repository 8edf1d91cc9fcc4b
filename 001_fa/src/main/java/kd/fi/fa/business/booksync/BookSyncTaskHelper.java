/*
 * Tracks book synchronization tasks through their life cycle: one task per organization is created
 * under a shared batch number, and each task's card IDs are split into batch entry rows. Tasks
 * move from wait (A) to running (B) via startTask, then to success (C) or fail (D) via finishTask
 * or failTask. Entry rows follow the same codes through createBatchEntry, startBatchEntry,
 * finishBatchEntry and failBatchEntry. finishTask derives a task's final status from its entry
 * rows, so entries must be closed before it runs. Task reads go through the entity services by
 * ENTITYID, while most status writes are direct SQL on the "fa" route.
 */
package kd.fi.fa.business.booksync;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.common.util.Tuple;

public class BookSyncTaskHelper {

    /**
     * Database route shared by every method here that runs raw SQL against the task and task entry
     * tables.
     */
    private static DBRoute route = DBRoute.of("fa");

    public static final String ENTITYID = "fa_booksync_task";

    /**状态：待执行*/
    public static final String STATUS_WAIT = "A";
    /**状态：执行中*/
    public static final String STATUS_EXEC = "B";
    /**状态：成功*/
    public static final String STATUS_SUCCESS = "C";
    /**状态：失败*/
    public static final String STATUS_FAIL = "D";

    /**
     * 查询任务进度
     */
    public static int queryBatchTaskProcess(String batchNo, boolean detail) {
        // Loads only the status of each task in the batch; the result is an integer percentage of
        // finished tasks, counting both success and fail as finished.
        DynamicObjectCollection tasks = QueryServiceHelper.query(ENTITYID,
                "status", new QFilter[] {new QFilter("batchno", "=",  batchNo)});
        int finishCnt = 0;
        for (DynamicObject task : tasks) {
            String status = task.getString("status");
            if (STATUS_SUCCESS.equals(status) || STATUS_FAIL.equals(status)) {
                finishCnt ++;
            }
        }
        // Integer division truncates; for example, 2 finished out of 3 tasks gives 200 / 3 = 66.
        // An unknown batch number gives 0 rather than dividing by zero.
        return tasks.isEmpty() ? 0 : finishCnt * 100 / tasks.size();
    }

    /**
     * 查询指定组织是否存在未完成的任务
     * @param syncType
     * @param orgIds
     * @return 未完成任务的组织ID
     */
    public static Set<Long> existsUnFinishedTask(BookSyncTypeEnum syncType, Set<Long> orgIds) {
        // 1、筛选出未完成的任务
        DynamicObjectCollection query = QueryServiceHelper.query(ENTITYID, "org",
                new QFilter[] {
                        new QFilter("org", "in", orgIds),
                        new QFilter("synctype", "=", syncType.getVal()),
                        new QFilter("status", "in", Arrays.asList(STATUS_WAIT, STATUS_EXEC))}
        );
        // Returns the subset of orgIds that already have a waiting or running task of this sync
        // type; several such tasks for one org collapse into one entry.
        Set<Long> orgSet = query.stream().map(obj -> obj.getLong("org")).collect(Collectors.toSet());
        return orgSet;
    }

    /**
     * 批量创建组织同步任务
     * @param syncType
     * @param orgIds
     */
    public static Map<Long, DynamicObject> batchCreateTask(String batchNo, BookSyncTypeEnum syncType,
                                                           Set<Long> orgIds, long depreUseId, long periodId) {

        // Builds one waiting task per organization, all sharing the batch number, creation time,
        // creator, target depreciation use, period and sync type; each gets its own taskno.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(ENTITYID);
        Date curTime = new Date();
        // A load factor of 1 with capacity orgIds.size() lets the map hold every org without
        // resizing.
        Map<Long, DynamicObject> orgTaskMap = new HashMap<>(orgIds.size(), 1);
        for (Long orgId : orgIds) {
            DynamicObject task = new DynamicObject(entityType);
            task.set("batchno", batchNo);
            task.set("taskno", DBServiceHelper.genStringId());
            task.set("createtime", curTime);
            task.set("creator", RequestContext.get().getCurrUserId());
            task.set("status", STATUS_WAIT);
            task.set("org", orgId);
            task.set("destdepreuse", depreUseId);
            task.set("period", periodId);
            task.set("synctype", syncType.getVal());
            orgTaskMap.put(orgId, task);
        }
        // All tasks are saved in a single call, and the map keyed by org ID is returned so callers
        // can find each org's task.
        SaveServiceHelper.save(orgTaskMap.values().toArray(new DynamicObject[0]));
        return orgTaskMap;
    }

    /**
     * 开始执行任务
     * @param taskId
     */
    public static DynamicObject startTask(Long taskId) {
        // Returns null, and saves nothing, when no task has this ID.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, ENTITYID);
        if (task != null) {
            task.set("begintime", new Date());
            task.set("status", STATUS_EXEC);
            SaveServiceHelper.save(new DynamicObject[] {task});
        }
        return task;
    }

    /**
     * 结束任务
     * @param syncTaskId
     */
    public static void finishTask(long syncTaskId) {
        // The task status is derived from its entry rows: any row whose batch status is not "C"
        // (success) makes the whole task fail. A task with no entry rows ends as success.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(syncTaskId, ENTITYID);
        if (task != null) {
            DynamicObjectCollection batchEntry = task.getDynamicObjectCollection("batchentry");
            boolean hasFail = false;
            for (DynamicObject entryRow : batchEntry) {
                String batchStatus = entryRow.getString("batchstatus");
                if (!"C".equals(batchStatus)) {
                    hasFail = true;
                }
            }
            task.set("endtime", new Date());
            task.set("status", hasFail ? STATUS_FAIL : STATUS_SUCCESS);
            SaveServiceHelper.save(new DynamicObject[] {task});
        }
    }

    /**
     * 任务异常
     * @param ex
     */
    public static void failTask(long taskId, Exception ex) {
        // A business exception contributes only its message; any other exception is turned into
        // text with ThrowableHelper.toString.
        String errorInfoTag = "";
        if (ex instanceof KDBizException) {
            errorInfoTag = ex.getMessage();
        } else {
            errorInfoTag = ThrowableHelper.toString(ex);
        }
        // The full text goes to the tag column and its first 100 characters go to the short error
        // column.
        String errorInfo = StringUtils.substring(errorInfoTag, 0, 100);
        failTask(taskId, errorInfoTag, errorInfo);
    }

    public static void failTask(long taskId, String errorInfoTag, String errorInfo) {
        // Writes end time, fail status and both error texts straight to the task row by ID,
        // without loading the entity.
        String updateSql = "update t_fa_booksynctask set fendtime = ?,fstatus = ?," +
                "ferrormsg=?, ferrormsg_tag=? where fid = ?";
        DB.execute(route, updateSql, new Object[] {new Date(), STATUS_FAIL,
                errorInfo, errorInfoTag, taskId});
    }

    /**
     * 批量创建任务行
     * @param taskId
     * @param entity
     * @param cardIds
     * @param batchSize
     */
    public static List<Tuple<Long, List<Long>>> createBatchEntry(long taskId, String entity,
                                                              List<Long> cardIds, int batchSize) {
        // Splits cardIds into consecutive chunks of batchSize and inserts one waiting entry row
        // per chunk; for example, 250 cards with batchSize 100 give rows of 100, 100 and 50 with
        // seq 1, 2 and 3.
        int total = cardIds.size();
        List<Object[]> batchParam = new ArrayList<>(10);
        List<Tuple<Long, List<Long>>> entryIds = new ArrayList<>(10);
        int seq = 1;
        for (int i = 0; i < total; i+=batchSize) {
            // subList returns a view backed by cardIds, so the returned tuples depend on cardIds
            // not being structurally changed afterwards.
            List<Long> batchList = cardIds.subList(i, Math.min(i + batchSize, total));
            long entryId = DBServiceHelper.genGlobalLongId();
            entryIds.add(new Tuple(entryId, batchList));
            // Parameter order matches the insert column list; fbatchcard holds only a count label,
            // while fbatchcard_tag holds the comma-joined IDs that queryBatchEntryCards parses
            // back.
            Object[] param = new Object [] {taskId, entryId, seq ++, entity,
                    batchList.size() + " batchIdSize",
                    batchList.stream().map(Object::toString).collect(Collectors.joining(",")),
                    STATUS_WAIT, batchList.size()};
            batchParam.add(param);
        }
        String insertSql = "insert into t_fa_booksynctaskentry(fid,fentryid,fseq," +
                "fentitytype,fbatchcard,fbatchcard_tag,fstatus,fbatchcnt) " +
                "values(?,?,?,?,?,?,?,?)";

        // The inserts run in their own new transaction, so they commit independently of any
        // transaction the caller holds.
        try (TXHandle h = TX.requiresNew()) {
            DB.executeBatch(route, insertSql, batchParam);
        }
        return entryIds;
    }

    /**
     * 开始批次同步
     * @param entryId
     * @param totalCnt
     */
    public static void startBatchEntry(long entryId, int totalCnt) {
        // Marks the entry as running, replaces its batch count with totalCnt, and records the ID
        // of the instance node processing it.
        String updateSql = "update t_fa_booksynctaskentry set fbegintime =?," +
                " fbatchcnt=?, fstatus=?," +
                "finstnode=? where fentryid = ?";
        DB.execute(route, updateSql, new Object[] {new Date(),
                totalCnt, STATUS_EXEC, Instance.getInstanceId(), entryId});
    }

    /**
     * 批次结束
     * @param entryId
     * @param successCnt
     */
    public static void finishBatchEntry(long entryId, int successCnt) {
        // Records the number of cards synced and marks the entry successful; finishTask later
        // reads this status.
        String updateSql = "update t_fa_booksynctaskentry set fendtime =?," +
                " fbatchsynccnt=?, fstatus=? where fentryid = ?";
        DB.execute(route, updateSql, new Object[]{new Date(),
                successCnt, STATUS_SUCCESS, entryId });
    }

    /**
     * 批次结束
     * @param entryId
     * @param successCnt
     */
    public static void finishBatchEntry(long entryId, int successCnt, String errorInfo) {
        // Same as the two-argument form but also stores errorInfo; the entry status is still set
        // to success.
        String updateSql = "update t_fa_booksynctaskentry set fendtime =?," +
                " fbatchsynccnt=?, fstatus=?, ferrormsg=? where fentryid = ?";
        DB.execute(route, updateSql, new Object[]{new Date(),
                successCnt, STATUS_SUCCESS, errorInfo, entryId });
    }

    /**
     * 批次失败
     * @param entryId
     * @param ex
     */
    public static void failBatchEntry(long entryId, Exception ex) {
        // Error text is built as in failTask: the full text goes to ferrormsg_tag and its first
        // 100 characters to ferrormsg.
        String errorInfoTag = "";
        if (ex instanceof KDBizException) {
            errorInfoTag = ex.getMessage();
        } else {
            errorInfoTag = ThrowableHelper.toString(ex);
        }
        String errorInfo = StringUtils.substring(errorInfoTag, 0, 100);
        String updateSql = "update t_fa_booksynctaskentry set fendtime = ?," +
                "fstatus=?, ferrormsg=?, ferrormsg_tag=? where fentryid = ?";
        DB.execute(route, updateSql, new Object[] {new Date(),
                STATUS_FAIL, errorInfo, errorInfoTag, entryId});
    }

    /**
     * 查询批次行的卡片ID
     * @param entryId
     */
    public static List<Long> queryBatchEntryCards(long entryId) {
        // Reads the comma-joined ID list written by createBatchEntry and parses each element as a
        // long, in stored order; a non-numeric element makes Long.parseLong throw.
        List<Long> query = DB.query(route, "select fbatchcard_tag from t_fa_booksynctaskentry where fentryid = ?",
                new Object[]{entryId}, new ResultSetHandler<List<Long>>() {
                    @Override
                    public List<Long> handle(ResultSet resultSet) throws Exception {
                        List<Long> cardIds = new ArrayList<>();
                        while (resultSet.next()) {
                            String  batchCard = resultSet.getString("fbatchcard_tag");
                            String[] split = batchCard.split(",");
                            for (String id : split) {
                                cardIds.add(Long.parseLong(id));
                            }
                        }
                        return cardIds;
                    }
                });
        return query;
    }

    /**
     * 查询任务进度
     */
    public static BookSyncTaskResult queryBatchTaskInfo(String batchNo) {
        // Returns null when the batch has no tasks. With exactly one task, data-level counts are
        // filled in on success and the error text on fail; with several tasks, only organization
        // counts are filled in.
        DynamicObjectCollection orgTask = QueryServiceHelper.query(ENTITYID,
                "id,status,errormsg,errormsg_tag", new QFilter[] {new QFilter("batchno", "=",  batchNo)});
        if (orgTask.isEmpty()) {
            return null;
        }
        BookSyncTaskResult result = new BookSyncTaskResult();
        if (orgTask.size() == 1) {
            DynamicObject task = orgTask.get(0);
            result.setTotalOrg(1);
            String status = task.getString("status");
            if (STATUS_SUCCESS.equals(status)) {
                result.setSuccessOrg(1);
                // Data totals come from the entry rows: batchcnt summed gives the total and
                // batchsynccnt summed gives the successes.
                DynamicObject taskInfo = BusinessDataServiceHelper.loadSingle(task.getLong("id"), ENTITYID);
                DynamicObjectCollection batchEntry = taskInfo.getDynamicObjectCollection("batchentry");
                int dataCnt = 0;
                int dataSuccessCnt = 0;
                for (DynamicObject entryRow : batchEntry) {
                    int rowCnt = entryRow.getInt("batchcnt");
                    dataCnt += rowCnt;
                    int rowSuccessCnt = entryRow.getInt("batchsynccnt");
                    dataSuccessCnt += rowSuccessCnt;
                }
                result.setSuccessData(dataSuccessCnt);
                result.setTotalData(dataCnt);
            } else if (STATUS_FAIL.equals(status)) {
                result.setSuccessOrg(0);
                result.setMessage(task.getString("errormsg_tag"));
            }
        } else {
            result.setTotalOrg(orgTask.size());
            int successOrg = 0;
            for (DynamicObject taskInfo : orgTask) {
                String status = taskInfo.getString("status");
                if (STATUS_SUCCESS.equals(status)) {
                    successOrg++;
                }
            }
            result.setSuccessOrg(successOrg);
        }
        return result;
    }
}

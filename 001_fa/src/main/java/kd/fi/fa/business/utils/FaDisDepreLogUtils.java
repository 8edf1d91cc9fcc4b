/*
 * Reads distributed-depreciation logs and tasks on the fa route. haveInitOrDoingTask reports
 * whether any task row with the given id is in status A or B. queryLatestDepreLog4Batch queries
 * fa_disdepre_log once per period for that period's books, newest first, and keeps the first log
 * seen for each book.
 */
package kd.fi.fa.business.utils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分布式折旧日志（t_fa_disdepre_log）与任务（t_fa_disdepre_task，A 初始化、B 处理中）
 */
public class FaDisDepreLogUtils {

    /**
     * 日志下是否仍有初始化中或处理中的任务
     */
    public static boolean haveInitOrDoingTask(Long disLogId) {
        // rs.next() is true when at least one row exists, so the result is false when nothing
        // matches.
        return DB.query(DBRoute.of("fa"), "select fid from t_fa_disdepre_task where fid = ? and fentrystatus in ('A', 'B')",
                new Object[]{disLogId}, rs -> rs.next());
    }

    /**
     * 各账簿在给定期间（期间 id → 账簿 id）最新的一条折旧日志（按创建时间），账簿 id → 日志；
     * 查询字段总会带上 assetbook
     */
    public static Map<Long, DynamicObject> queryLatestDepreLog4Batch(Map<Long, Set<Long>> periodIdBookIdsMap, String fields) {
        Set<String> selectFields = new LinkedHashSet<>();
        for (String field : fields.split(",")) {
            selectFields.add(field.trim());
        }
        // assetbook is added because the result is keyed by it; the set drops the duplicate if the
        // caller already listed it.
        selectFields.add("assetbook");
        Map<Long, DynamicObject> latestLogs = new HashMap<>();
        for (Map.Entry<Long, Set<Long>> entry : periodIdBookIdsMap.entrySet()) {
            QFilter[] filters = {new QFilter("period", "=", entry.getKey()), new QFilter("assetbook", "in", entry.getValue())};
            for (DynamicObject log : QueryServiceHelper.query("fa_disdepre_log", String.join(",", selectFields), filters, "createtime desc")) {
                // Because rows are sorted by createtime descending, putIfAbsent keeps the newest
                // log for each book. A book listed under several periods keeps the log from the
                // period iterated first.
                latestLogs.putIfAbsent(log.getLong("assetbook"), log);
            }
        }
        return latestLogs;
    }
}

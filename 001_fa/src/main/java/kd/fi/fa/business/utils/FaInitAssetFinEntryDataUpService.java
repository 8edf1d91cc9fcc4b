/*
 * Runs a one-off upgrade of the fixed-asset financial entry table t_fa_asset_finentry while
 * holding a distributed lock. executeUpgradeService takes the lock and calls execute. execute
 * requires a SUCCESS log row for fa_card_fin, back-fills foriginalfincardid on existing entries,
 * and then inserts entries for initial backup real cards that have none. Both steps stream query
 * results and write them with DB.executeBatch in chunks of at most BATCH_NUM rows. A null result
 * means the upgrade ran; a string result is the message naming the missing prerequisite.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * @description: 资产卡片和财务分录数据 升级服务
 **/
public class FaInitAssetFinEntryDataUpService {
    private static final Log logger = LogFactory.getLog(FaInitAssetFinEntryDataUpService.class);
    private static final DBRoute DB_FA = DBRoute.of("fa");
    private static final int BATCH_NUM = 5000;
    /**
     * Key of the distributed lock that stops two runs of this upgrade from overlapping.
     */
    private static final String LOCK_KEY = "fi/fa/FaInitAssetFinEntryDataUpService";

    public String executeUpgradeService() {
        // The try-with-resources block closes the lock on every exit, including the refusal thrown
        // below.
        try (DLock dLock = DLock.create(LOCK_KEY).fastMode()) {
            boolean tryLock = dLock.tryLock();
            // tryLock does not wait, so a second run is refused at once while the key is held.
            if (!tryLock) {
                throw new KDBizException(ResManager.loadKDString("正在升级中，请勿重复执行。", "FaInitAssetFinEntryDataUpService_0", "fi-fa-business", new Object[0]));
            }
            return this.execute();
        } catch (Exception e) {
            logger.error("资产卡片财务分录数据升级发生异常：", e);
            throw e;
        }
    }

    private String execute() {
        // 校验财务卡片 frealcardmasterid 字段是否已升级成功
        String queryFinHasUpSql = "select count(1) as count from t_fa_masterid_upgrade_log where fbilltype = 'fa_card_fin' and fbizstatus = 'SUCCESS'";
        // The back-fill joins on frealcardmasterid, so it needs that column's upgrade to be
        // recorded as SUCCESS first; a count of 0 stops the run.
        int successCount = DB.query(DB_FA, queryFinHasUpSql, rs -> {
            if (rs.next()) {
                return rs.getInt("count");
            }
            return 0;
        });
        if (successCount == 0) {
            logger.error("请先升级财务卡片frealcardmasterid字段后再试。");
            // A missing prerequisite is returned as a message rather than thrown, so nothing is
            // written.
            return ResManager.loadKDString("请先升级财务卡片“frealcardmasterid”字段后再试。", "FaInitAssetFinEntryDataUpService_1",
                    "fi-fa-business", new Object[0]);
        }

        // 修改历史财务初始分录数据的原始财务卡片
        long startTime = System.currentTimeMillis();
        // Runs before the insert step, so entries copied there already carry the updated
        // foriginalfincardid.
        updateAssetFinEntryData();
        logger.info("资产卡片财务分录原始财务卡片升级完成，耗时：" + (System.currentTimeMillis() - startTime) + "ms");

        // 分录缺失修复逻辑
        insertAssetFinEntryData();
        logger.info("升级全部完成，总耗时：" + (System.currentTimeMillis() - startTime) + "ms");
        return null;
    }

    private void insertAssetFinEntryData() {
        SqlBuilder queryInitRealOriginalSql = new SqlBuilder();
        queryInitRealOriginalSql.append("select a.fid, a.fmasterid from t_fa_card_real a left join t_fa_asset_finentry b", new Object[0]);
        queryInitRealOriginalSql.append(" on a.fid = b.fid", new Object[0]);
        // Picks real cards flagged as backup, original-data and initial cards; the left join with
        // b.fid is null keeps only cards with no entry row.
        queryInitRealOriginalSql.append(" where fisbak = '1' and foriginaldata = '1' and fisinitialcard = '1' and b.fid is null", new Object[0]);
        DataSet dataSet = DB.queryDataSet(this.getClass().getName() + "queryInitRealOriginalData", DB_FA, queryInitRealOriginalSql);
        Map<Object, Object> masterId2Id = new HashMap<>(FaUtils.getInitialCapacity43(BATCH_NUM));
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            // Keyed by master id so the master's entries can be found; if two cards share a master
            // id, the later fid wins.
            masterId2Id.put(next.get("fmasterid"), next.get("fid"));
        }
        dataSet.close();
        if (!masterId2Id.isEmpty()) {
            this.genAssetFinEntryByRealMap(masterId2Id);
        }
    }

    /**
     * Copies every entry owned by a master id in the map onto the card id mapped to it, with a new
     * fentryid and the same fseq, ffincardid and foriginalfincardid. Example: {M1 -> C7}, where M1
     * owns entries with seq 1 and 2, yields two inserts with fid C7.
     */
    public void genAssetFinEntryByRealMap(Map<Object, Object> masterId2Id) {
        SqlBuilder queryAssetFinEntrySql = new SqlBuilder();
        queryAssetFinEntrySql.append("select fid, fseq, ffincardid, foriginalfincardid from t_fa_asset_finentry", new Object[0]);
        queryAssetFinEntrySql.appendIn(" where fid", new ArrayList(masterId2Id.keySet()));
        DataSet entryDataSet = DB.queryDataSet(this.getClass().getName() + "queryAssetFinEntryData", DB_FA, queryAssetFinEntrySql);

        // 申请分录主键
        DataSet countDataSet = entryDataSet.copy();
        int insertCount = countDataSet.count("fid", false);
        countDataSet.close();
        long[] assetFinEntryIds = DBServiceHelper.genLongIds("t_fa_asset_finentry", insertCount);
        int idIndex = 0;

        List<Object[]> insertParams = new ArrayList<>(FaUtils.getInitialCapacity43(BATCH_NUM));
        while (entryDataSet.hasNext()) {
            // The size check runs before each add, so no batch exceeds BATCH_NUM; for example,
            // 12001 rows are written as 5000 and 5000 here and 2001 after the loop.
            if (insertParams.size() == BATCH_NUM) {
                this.insertAssetFinEntry(insertParams);
                insertParams.clear();
            }
            Row next = entryDataSet.next();
            Object masterId = next.get("fid");
            Object seq = next.get("fseq");
            Object finCard = next.get("ffincardid");
            Object originalFinCardId = next.get("foriginalfincardid");
            Object id = masterId2Id.get(masterId);
            long entryId = assetFinEntryIds[idIndex++];
            insertParams.add(new Object[]{id, entryId, seq, finCard, originalFinCardId});
        }
        entryDataSet.close();
        // Flushes the last partial batch; insertAssetFinEntry ignores an empty list.
        this.insertAssetFinEntry(insertParams);
    }

    /**
     * Pairs each initial financial-card version whose fendperiodid is below 99999999999 with the
     * version at fbizperiodid > 0 and fendperiodid 99999999999 that has the same frealcardmasterid
     * and fdepreuseid. Entries that point at the second version then get the first version's id as
     * foriginalfincardid.
     */
    private void updateAssetFinEntryData() {
        // 历史被忽更卡片
        String queryInitFinOriginalSql = "select fid as foriginalfincardid, frealcardmasterid, fdepreuseid from t_fa_card_fin where fperiodid = 0 and fbizperiodid = 0 and fendperiodid < 99999999999";
        DataSet initFinOriginal = DB.queryDataSet(this.getClass().getName() + "queryInitFinOriginalSql", DB_FA, queryInitFinOriginalSql);
        // 期初再变动卡片
        String queryNewFinSql = "select fid as ffincardid, frealcardmasterid, fdepreuseid from t_fa_card_fin where fperiodid = 0 and fbizperiodid > 0 and fendperiodid = 99999999999";
        DataSet newFin = DB.queryDataSet(this.getClass().getName() + "queryNewFinSql", DB_FA, queryNewFinSql);

        // This is an inner join on both columns, so a card with no counterpart produces no update.
        DataSet dataSet = initFinOriginal.join(newFin, JoinType.INNER).on("frealcardmasterid", "frealcardmasterid")
                .on("fdepreuseid", "fdepreuseid").select(new String[]{"foriginalfincardid", "ffincardid"}).finish();
        List<Object[]> params = new ArrayList<>(FaUtils.getInitialCapacity43(BATCH_NUM));
        for (Row row: dataSet) {
            if (params.size() == BATCH_NUM) {
                this.updateAssetFinEntry(params);
                params.clear();
            }
            // The element order matches the placeholders: the original card id first, then the
            // ffincardid to match.
            params.add(new Object[]{row.get("foriginalfincardid"), row.get("ffincardid")});
        }
        dataSet.close();
        initFinOriginal.close();
        newFin.close();
        this.updateAssetFinEntry(params);
    }

    private void updateAssetFinEntry(List<Object[]> params) {
        if (params != null && !params.isEmpty()) {
            String updateSql = "update t_fa_asset_finentry set foriginalfincardid = ? where ffincardid = ?";
            DB.executeBatch(DB_FA, updateSql, params);
        }
    }

    private void insertAssetFinEntry(List<Object[]> params) {
        if (params != null && !params.isEmpty()) {
            // The column order must match the Object[] built in genAssetFinEntryByRealMap.
            String updateSql = "insert into t_fa_asset_finentry(fid, fentryid, fseq, ffincardid, foriginalfincardid) values (?, ?, ?, ?, ?)";
            DB.executeBatch(DB_FA, updateSql, params);
        }
    }
}

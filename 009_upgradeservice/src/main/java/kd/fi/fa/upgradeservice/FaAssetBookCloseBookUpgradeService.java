/*
 * Runs before the upgrade SQL and backfills each fixed-asset book's largest closed period with the
 * depreciation period just before its current one. beforeExecuteSqlWithResult calls
 * upgradeMaxPeriod, which scans every book row and skips books that need no change. For each
 * remaining book it takes the ordered non-adjustment periods of the book's period type from
 * getPeriodSet and queues one update. The period lists are cached per period type in
 * type2PeriodMap for the life of the instance, so books that share a type cause only one period
 * query.
 */
package kd.fi.fa.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

public class FaAssetBookCloseBookUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog("kd.fi.fa.upgradeservice.FaAssetBookCloseBookUpgradeService");
    /**
     * Maps a period type id to that type's non-adjustment period ids in ascending id order; it is
     * filled lazily in upgradeMaxPeriod and never cleared.
     */
    private Map<Long, Set<Long>> type2PeriodMap = new HashMap<>(8);

    /**
     * Any exception from the backfill becomes a failed result that carries the stack trace,
     * instead of being thrown.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {

            // 更新【最大已完成结账期间】为【当前期间的上一个折旧期间】
            this.upgradeMaxPeriod();

            result.setSuccess(true);
            log.info("FA_UPGRADE_ASSETBOOK_SUCCESS");
        } catch (Exception e) {
            result.setSuccess(false);
            log.info("FA_UPGRADE_ASSETBOOK_ERROR");
            result.setErrorInfo("F_AUPGRADE_ASSETBOOK_ERROR"+ ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    private void upgradeMaxPeriod() {
        // Collects one (previous period, book id) pair for each book to update; all pairs are sent
        // together in a single batch after the scan.
        List<Object[]> params = new ArrayList<>(16);
        String sql = "select fid,fstatus, FACCTPERIODTYPEID, FCURRENTPERIODID, FENABLEPERIODID, fmxcloseperiodid from t_fa_assetbook";
        try (DataSet boookDs = DB.queryDataSet("FaAssetBookCloseBookUpgradeService.class.getName()", DBRoute.of("fa"), sql)) {
            while (boookDs.hasNext()) {
                Row next = boookDs.next();
                String status = next.getString("fstatus");
                // 资产账簿创建中
                if("B".equals(status)) continue;
                Long enablePeriodId = next.getLong("FENABLEPERIODID");
                Long curPeriodId = next.getLong("FCURRENTPERIODID");
                // 开账期间等于当前期间
                if(enablePeriodId.compareTo(curPeriodId) == 0) continue;

                Long mxClosePeriodId = next.getLong("fmxcloseperiodid");
                // 最大已完成结账期间大于等于当前期间
                if (mxClosePeriodId != null && mxClosePeriodId.compareTo(curPeriodId) >= 0) continue;

                Long periodTypeId = next.getLong("FACCTPERIODTYPEID");
                if (!type2PeriodMap.containsKey(periodTypeId)) {
                    Set<Long> set = getPeriodSet(periodTypeId);
                    type2PeriodMap.put(periodTypeId, set);
                }
                Set<Long> periodSet = type2PeriodMap.get(periodTypeId);
                // The previous period is found by list position, not by id arithmetic: with
                // periods [101, 102, 103] and current period 103, index 2 gives 102. If the
                // current period is first in the list (index 0) or missing (-1), no update is
                // queued.
                List<Long> pList = new ArrayList<>(periodSet);
                Long prePeriod = null;
                int curIndex = pList.indexOf(curPeriodId);
                if (curIndex > 0) {
                    prePeriod = pList.get(curIndex - 1);
                }
                if (prePeriod != null) {
                    params.add(new Object[]{prePeriod, next.getLong("fid")});
                }
            }
        }
        // The update runs only after the DataSet is closed, and it is skipped entirely when no
        // book qualifies.
        if (!params.isEmpty()) {
            String updateMxPeriodSql = "update t_fa_assetbook a set fmxcloseperiodid = ? where fid = ?";
            DB.executeBatch(DBRoute.of("fa"), updateMxPeriodSql, params);
        }
    }

    /**
     * Returns one period type's period ids, leaving out adjustment periods, in ascending id order.
     * The LinkedHashSet keeps that order for the index lookup in upgradeMaxPeriod. An unknown type
     * yields an empty set.
     */
    public Set<Long> getPeriodSet(Long periodTypeId) {
        Set<Long> set = new LinkedHashSet<>();
        Object[] param = new Object[]{periodTypeId};
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid from t_bd_period where FTypeID = ? and fisadjustperiod = '0' order by fid asc;",
                new Object[]{periodTypeId});
        DataSet dataSet = DB.queryDataSet (this.getClass ().getName(), DBRoute.of ("fa"), sql);
        try (dataSet) {
            while (dataSet.hasNext()) {
                Row r = dataSet.next();
                set.add(r.getLong("fid"));
            }
        }
        return set;
    }
}

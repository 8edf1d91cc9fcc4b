/*
 * Runs after the upgrade SQL and rewrites one check-item status row in the fi database, bound to
 * the root organization. The row with the fixed id is deleted first and then inserted again, so
 * running the service again leaves one row instead of failing on a duplicate id.
 */
package kd.fi.fa.upgradeservice;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class FaLeaseChangePushAssetChangeBillCheckItemUpgradeService implements IUpgradeService {
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The interface's default result is returned as it is; database errors from the statements
        // below are not caught and reach the caller.
        UpgradeResult upgradeResult = IUpgradeService.super.afterExecuteSqlWithResult (ver, iteration, dbKey, sqlFileName);
        String deleteSql = "DELETE FROM t_fcm_checkitemstatus WHERE fid = ?";
        Object[] deleteParams = new Object[]{2111775756945605632L};
        DB.execute (DBRoute.of ("fi"), deleteSql, deleteParams);

        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();

        String sql =  "INSERT INTO t_fcm_checkitemstatus(fid, fcheckitemid, fuseorgid, fiseffective, fsubbizappid) values(?,?,?,?,?)";
        Object[] params = new Object[]{2111775756945605632L, 2083477876824777728L,rootOrgId,"0","445463412634342400"};
        DB.execute (DBRoute.of ("fi"), sql, params);
        return upgradeResult;
    }
}

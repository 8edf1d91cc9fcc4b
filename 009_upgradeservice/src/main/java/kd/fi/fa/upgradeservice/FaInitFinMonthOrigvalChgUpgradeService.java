/*
 * Runs after the upgrade SQL and hands the upgrade of the initial financial-month original-value
 * change to FaInitFinMonthOrigvalUpgradeUtils, reporting the outcome in the result's log.
 */
package kd.fi.fa.upgradeservice;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.upgradeservice.util.FaInitFinMonthOrigvalUpgradeUtils;

public class FaInitFinMonthOrigvalChgUpgradeService implements IUpgradeService {
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            FaInitFinMonthOrigvalUpgradeUtils.upgradeInitFinMonthOrigvalChg();
            result.setLog("FaInitFinMonthOrigvalUpgradeService update success");
            result.setSuccess(true);
        } catch (Throwable e) {
            result.setSuccess(Boolean.FALSE);
            result.setErrorInfo(e.getMessage());
            result.setLog("FaInitFinMonthOrigvalUpgradeService update failed :" + e.getMessage());
        }
        return result;
    }
}

/*
 * Runs before the upgrade SQL and hands the debit-balance upgrade of historical lease contracts to
 * FaHisLeaseContractUtils, passing null as its argument.
 */
package kd.fi.fa.upgradeservice;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.upgradeservice.util.FaHisLeaseContractUtils;

public class FaLeaseDebitBalanceUpgradeService implements IUpgradeService {
    private static final Log log = LogFactory.getLog("kd.fi.fa.upgradeservice.FaLeaseDebitBalanceUpgradeService");

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            FaHisLeaseContractUtils.upgradeHisContract4DebitBalance(null);

            result.setSuccess(true);
        } catch (Exception e) {
            result.setSuccess(false);
            log.info("FaLeaseDebitBalanceUpgradeService_ERROR");
            result.setErrorInfo("FaLeaseDebitBalanceUpgradeService_ERROR"+ ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }
}

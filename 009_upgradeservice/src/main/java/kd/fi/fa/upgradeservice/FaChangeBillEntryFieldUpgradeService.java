/*
 * Runs after the upgrade SQL and hands the change-bill entry field migration to
 * FaChangeBillEntryFieldUpgradeServiceImpl, constructed with true and null. A thrown exception
 * becomes a failed result holding its message and is logged with the stack trace; otherwise the
 * newly created result is returned unchanged.
 */
package kd.fi.fa.upgradeservice;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.business.service.FaChangeBillEntryFieldUpgradeServiceImpl;

public class FaChangeBillEntryFieldUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(FaChangeBillEntryFieldUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult ();
        try {
            kd.fi.fa.business.service.api.FaChangeBillEntryFieldUpgradeService upgradeService = new FaChangeBillEntryFieldUpgradeServiceImpl(true, null);
            upgradeService.executeUpgradeService();
        } catch (Exception e) {
            result.setSuccess (false);
            result.setErrorInfo (e.getMessage ());
            log.error("FaChangeBillEntryFieldUpgradeService error is :", e);
        }
        return result;
    }
}

/*
 * Runs a PermUpgradeFunction, catching any Exception, and reports the outcome as an UpgradeResult
 * rather than a throw.
 */
package kd.fi.fa.upgradeservice.permitem;

import kd.bos.logging.Log;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

public class PermUpgradeHandler {
    public static UpgradeResult upgrade(PermUpgradeFunction function, Log log) {
        UpgradeResult result = new UpgradeResult();
        try {
            function.upgrade();
            log.info("UPGRADE_PERMISSION_SUCCESS");
        } catch (Exception e) {
            result.setSuccess(false);
            log.info("UPGRADE_PERMISSION_ERROR");
            // The stack trace goes only into the result's error info; the log gets just the fixed
            // key.
            result.setErrorInfo("UPGRADE_PERMISSION_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }
}

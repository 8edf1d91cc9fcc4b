/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/** The stand-in holds no licences: every check is refused. */
public class LicenseServiceHelper {
    public static LicenseCheckResult checkByAppAndBizObj(String appId, String entityNumber, long userId) {
        return new LicenseCheckResult(Boolean.FALSE, "no licence for " + entityNumber);
    }
}

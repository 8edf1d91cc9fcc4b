/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.license.api;

import kd.bos.form.FormShowParameter;

public class LicenseCheckResult {
    private final Boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(Boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() { return hasLicense; }
    public String getMsg() { return msg; }

    /** A refused check gives no form to show instead. */
    public FormShowParameter getCancelFormShowParameter() {
        return null;
    }
}

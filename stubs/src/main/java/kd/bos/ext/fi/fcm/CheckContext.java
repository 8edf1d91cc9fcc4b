/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.ext.fi.fcm;

import java.util.Date;

/** What a period-close check looks at: org, period and sub-application. */
public class CheckContext {
    private Long orgId;
    private Long periodId;
    private Date periodEndDate;
    private String subBizAppId;

    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public Long getPeriodId() { return periodId; }
    public void setPeriodId(Long periodId) { this.periodId = periodId; }
    public Date getPeriodEndDate() { return periodEndDate; }
    public void setPeriodEndDate(Date periodEndDate) { this.periodEndDate = periodEndDate; }
    public String getSubBizAppId() { return subBizAppId; }
    public void setSubBizAppId(String subBizAppId) { this.subBizAppId = subBizAppId; }
}

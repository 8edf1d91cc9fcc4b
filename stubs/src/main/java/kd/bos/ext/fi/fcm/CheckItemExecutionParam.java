/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.ext.fi.fcm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Which checks to run (their plug-in class names) for an org and period. */
public class CheckItemExecutionParam {
    private Long orgId;
    private Long periodId;
    private Date periodEndDate;
    private String subBizAppId;
    private List<String> checkItemClasses = new ArrayList<>();

    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public Long getPeriodId() { return periodId; }
    public void setPeriodId(Long periodId) { this.periodId = periodId; }
    public Date getPeriodEndDate() { return periodEndDate; }
    public void setPeriodEndDate(Date periodEndDate) { this.periodEndDate = periodEndDate; }
    public String getSubBizAppId() { return subBizAppId; }
    public void setSubBizAppId(String subBizAppId) { this.subBizAppId = subBizAppId; }
    public List<String> getCheckItemClasses() { return checkItemClasses; }
    public void setCheckItemClasses(List<String> checkItemClasses) { this.checkItemClasses = checkItemClasses; }
}

/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.param;

import java.util.List;

/** Which application parameters: app, view type, org and account book. */
public class AppParam {
    private String appNumber;
    private String appId;
    private String viewType;
    private Long orgId;
    private List<Long> orgIds;
    private Long actBookId;
    private Long accountBookId;

    public AppParam() {
    }

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public AppParam(String appNumber, String appId, String viewType, List<Long> orgIds, Long actBookId, Long accountBookId) {
        this.appNumber = appNumber;
        this.appId = appId;
        this.viewType = viewType;
        this.orgIds = orgIds;
        this.actBookId = actBookId;
        this.accountBookId = accountBookId;
    }

    public String getAppNumber() { return appNumber; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getViewType() { return viewType; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public List<Long> getOrgIds() { return orgIds; }
    public Long getActBookId() { return actBookId; }
    public Long getAccountBookId() { return accountBookId; }
}

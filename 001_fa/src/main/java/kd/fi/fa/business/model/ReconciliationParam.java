/*
 * Plain parameter bean for the reconciliation service, filled through setters and read back
 * through getters. The id fields are boxed Longs, so they stay null until set, while init defaults
 * to false.
 */
package kd.fi.fa.business.model;

/**
 * 对账服务参数，序列化为 JSON 后交给对账服务
 */
public class ReconciliationParam {
    /** 是否初始化对账 */
    private boolean init;
    /**
     * Application number passed to the reconciliation service unchanged.
     */
    private String appNumber;
    /**
     * Organisation id, left null until set.
     */
    private Long orgId;
    /** 业务账簿（资产账簿）id */
    private Long bizBookId;
    /**
     * Period id, left null until set.
     */
    private Long periodId;

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBizBookId() {
        return bizBookId;
    }

    public void setBizBookId(Long bizBookId) {
        this.bizBookId = bizBookId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }
}

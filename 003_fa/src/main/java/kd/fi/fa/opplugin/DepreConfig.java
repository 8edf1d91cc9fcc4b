/*
 * Value holder for a split setup's org, depreciation use, begin period and end period. toString
 * joins the four ids with underscores to form a grouping key. An unset id prints as "null": org 1,
 * use 2, begin 5 and no end give "1_2_5_null".
 */
package kd.fi.fa.opplugin;

/**
 * 折旧分摊设置的配置（组织、折旧用途、开始期间、结束期间），toString 作为分组键
 */
public class DepreConfig {
    private Long orgid;
    private Long depreuseid;
    private Long beginperiodid;
    private Long endperiodid;

    public Long getOrgid() {
        return orgid;
    }

    public void setOrgid(Long orgid) {
        this.orgid = orgid;
    }

    public Long getDepreuseid() {
        return depreuseid;
    }

    public void setDepreuseid(Long depreuseid) {
        this.depreuseid = depreuseid;
    }

    public Long getBeginperiodid() {
        return beginperiodid;
    }

    public void setBeginperiodid(Long beginperiodid) {
        this.beginperiodid = beginperiodid;
    }

    public Long getEndperiodid() {
        return endperiodid;
    }

    public void setEndperiodid(Long endperiodid) {
        this.endperiodid = endperiodid;
    }

    @Override
    public String toString() {
        return orgid + "_" + depreuseid + "_" + beginperiodid + "_" + endperiodid;
    }
}

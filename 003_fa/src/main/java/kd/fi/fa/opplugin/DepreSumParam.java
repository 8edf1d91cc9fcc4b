/*
 * Grouping key of org, depreciation use and period ids. equals and hashCode both cover exactly
 * these three fields, so keys with the same ids fall into one HashMap entry, as
 * AbstractDepreSplitSetUpOpPlugin relies on. Unset fields are 0 and compare equal to each other.
 */
package kd.fi.fa.opplugin;

import java.util.Objects;

/**
 * 按组织、折旧用途、期间更新折旧分摊数据的分组键
 */
public class DepreSumParam {
    private long orgid;
    private long depreuseid;
    private long periodid;

    public long getOrgid() {
        return orgid;
    }

    public void setOrgid(long orgid) {
        this.orgid = orgid;
    }

    public long getDepreuseid() {
        return depreuseid;
    }

    public void setDepreuseid(long depreuseid) {
        this.depreuseid = depreuseid;
    }

    public long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(long periodid) {
        this.periodid = periodid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DepreSumParam)) {
            return false;
        }
        DepreSumParam p = (DepreSumParam) o;
        return orgid == p.orgid && depreuseid == p.depreuseid && periodid == p.periodid;
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgid, depreuseid, periodid);
    }
}

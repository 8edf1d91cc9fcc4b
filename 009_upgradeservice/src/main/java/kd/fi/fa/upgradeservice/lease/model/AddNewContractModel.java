/*
 * Holds, per lease contract, the id, org, exempt flag and initial confirmation date used by the
 * booking-date upgrade, with plain getters and setters and no checks.
 */
package kd.fi.fa.upgradeservice.lease.model;

import java.util.Date;

/**
 * 非初始租赁合同入账日期升级所需信息：无关联卡片时按租赁期初期间与初始确认日期确定入账日期。
 */
public class AddNewContractModel {

    private Long id;
    private Long orgId;
    /**
     * This is a Boolean, so it stays null until set, and unboxing an unset value throws
     * NullPointerException.
     */
    private Boolean exempt;
    private Date initConfirmDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Boolean getExempt() {
        return exempt;
    }

    public void setExempt(Boolean exempt) {
        this.exempt = exempt;
    }

    public Date getInitConfirmDate() {
        return initConfirmDate;
    }

    public void setInitConfirmDate(Date initConfirmDate) {
        this.initConfirmDate = initConfirmDate;
    }
}

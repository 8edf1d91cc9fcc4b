/*
 * Holds the header of one clear bill: number, reason, organization, change mode, source bill,
 * status, clear source, clear and creation dates, creator and clear period. The two Date fields
 * are copied on both set and get, so neither the caller nor the holder can change the other's
 * instance.
 */
package kd.fi.fa.business.clear.data;

import java.util.Date;

import kd.bos.entity.validate.BillStatus;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 *<p> 清理单据主体信息
 */
public class ClearBillHeadData {
    private String billNo;
    private String reason;
    private Object orgID;
    private Object changeModeID;
    private Object sourceBillID;
    private BillStatus billStatus;
    private FaClearSourceEnum clearSource;
    private Date clearDate;
    private Date createTime;
    /**
     * This field is primitive, so it reads 0 when never set, whereas clearPeriod is a Long and
     * reads null.
     */
    private long creatorId;
    private Long clearPeriod;

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public Long getClearPeriod() {
        return clearPeriod;
    }

    public void setClearPeriod(Long clearPeriod) {
        this.clearPeriod = clearPeriod;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Object getOrgID() {
        return orgID;
    }

    public void setOrgID(Object orgID) {
        this.orgID = orgID;
    }

    public Object getChangeModeID() {
        return changeModeID;
    }

    public void setChangeModeID(Object changeModeID) {
        this.changeModeID = changeModeID;
    }

    public Object getSourceBillID() {
        return sourceBillID;
    }

    public void setSourceBillID(Object sourceBillID) {
        this.sourceBillID = sourceBillID;
    }

    public BillStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillStatus billStatus) {
        this.billStatus = billStatus;
    }

    @SdkDeprecated
    public FaClearSourceEnum getClearSource() {
        return clearSource;
    }

    public void setClearSource(FaClearSourceEnum clearSource) {
        this.clearSource = clearSource;
    }

    public Date getClearDate() {
        // Returns a new Date. If clearDate was never set, getTime() on null throws
        // NullPointerException rather than returning null, and getCreateTime behaves the same way.
        return new Date(clearDate.getTime());
    }

    public void setClearDate(Date clearDate) {
        // A null argument throws NullPointerException here, so the clear date cannot be reset to
        // null.
        this.clearDate = new Date(clearDate.getTime());
    }

    public Date getCreateTime() {
        return new Date(createTime.getTime());
    }

    public void setCreateTime(Date createTime) {
        this.createTime = new Date(createTime.getTime());
    }
}

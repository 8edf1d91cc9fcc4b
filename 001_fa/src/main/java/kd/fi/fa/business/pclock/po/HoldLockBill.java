/*
 * Plain holder of the bill that holds, or is to take, a lock: entity name, data id, bill number
 * and the business status the locked data gets under it. It defines no equals or hashCode, so hash
 * sets of it compare by object identity, not by field values.
 */
package kd.fi.fa.business.pclock.po;

/**
 * The bill that holds (or is to hold) a lock, and the business status the locked data gets under it.
 */
public class HoldLockBill {

    private String holdLockEntityName;
    private Long holdLockDataId;
    private String holdLockDataNum;
    /**
     * Status given to the locked data while this bill holds it; it is not a status of the bill
     * record itself.
     */
    private String lockedDataBizStatus;

    public String getHoldLockEntityName() {
        return holdLockEntityName;
    }

    public void setHoldLockEntityName(String holdLockEntityName) {
        this.holdLockEntityName = holdLockEntityName;
    }

    public Long getHoldLockDataId() {
        return holdLockDataId;
    }

    public void setHoldLockDataId(Long holdLockDataId) {
        this.holdLockDataId = holdLockDataId;
    }

    public String getHoldLockDataNum() {
        return holdLockDataNum;
    }

    public void setHoldLockDataNum(String holdLockDataNum) {
        this.holdLockDataNum = holdLockDataNum;
    }

    public String getLockedDataBizStatus() {
        return lockedDataBizStatus;
    }

    public void setLockedDataBizStatus(String lockedDataBizStatus) {
        this.lockedDataBizStatus = lockedDataBizStatus;
    }
}

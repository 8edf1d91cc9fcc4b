/*
 * Flattened row of one total/sub lock configuration as it applies to one bill entity and
 * operation. It holds the locked base data entity and purpose, the normal and final business
 * statuses, the status code, the lock type and whether status is controlled. It also holds the
 * operation key with its from and to statuses and, for both the parent bill and the child bill,
 * where the base data field sits. It only carries values. The getters and setters whose p and c
 * prefixes stay lower case follow the field names as they stand.
 */
package kd.fi.fa.business.pclock.po;

import kd.fi.fa.business.pclock.enums.PcLockType;

/**
 * One total/sub lock configuration (fa_pc_lock_config_n) as it applies to one bill entity and operation.
 */
public class PcLockConfigParameter {

    private String lockedEntityCode;
    private String usePurpose;
    private String bizNormalStatus;
    private String bizFinalStatus;
    private String statusCode;
    /**
     * P marks a total lock, whose base data reference is on the parent bill; C marks a sub lock on
     * child bills. Null until set.
     */
    private PcLockType lockType;
    /**
     * Primitive, so false unless set.
     */
    private boolean controlStatus;
    private String operationKey;
    private String fromBizStatus;
    private String toBizStatus;
    /**
     * Parent bill entity; together with childBillEntityCode it names the two sides of one
     * parent/child pairing.
     */
    private String parentBillEntityCode;
    /**
     * Text form of where the parent bill refers to the base data. PcRelBaseType lists HEAD,
     * ONEENTITY and UNSUPPORTED, but this is a String, so nothing here checks a value against that
     * enum.
     */
    private String pRelBaseType;
    /**
     * The head field code, and the entry code with its entry field code, match the HEAD and
     * ONEENTITY positions. Nothing in this class stops both being filled or requires either one.
     */
    private String pHeadBaseCode;
    private String pEntryCode;
    private String pEntryBaseCode;
    private String childBillEntityCode;
    /**
     * Child bill counterpart of pRelBaseType, also held as a String with no check against
     * PcRelBaseType.
     */
    private String cRelBaseType;
    /**
     * Child bill counterparts of the three parent location codes, matching the same HEAD and
     * ONEENTITY positions.
     */
    private String cHeadBaseCode;
    private String cEntryCode;
    private String cEntryBaseCode;

    public String getLockedEntityCode() {
        return lockedEntityCode;
    }

    public void setLockedEntityCode(String lockedEntityCode) {
        this.lockedEntityCode = lockedEntityCode;
    }

    public String getUsePurpose() {
        return usePurpose;
    }

    public void setUsePurpose(String usePurpose) {
        this.usePurpose = usePurpose;
    }

    public String getBizNormalStatus() {
        return bizNormalStatus;
    }

    public void setBizNormalStatus(String bizNormalStatus) {
        this.bizNormalStatus = bizNormalStatus;
    }

    public String getBizFinalStatus() {
        return bizFinalStatus;
    }

    public void setBizFinalStatus(String bizFinalStatus) {
        this.bizFinalStatus = bizFinalStatus;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public PcLockType getLockType() {
        return lockType;
    }

    public void setLockType(PcLockType lockType) {
        this.lockType = lockType;
    }

    public boolean isControlStatus() {
        return controlStatus;
    }

    public void setControlStatus(boolean controlStatus) {
        this.controlStatus = controlStatus;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getFromBizStatus() {
        return fromBizStatus;
    }

    public void setFromBizStatus(String fromBizStatus) {
        this.fromBizStatus = fromBizStatus;
    }

    public String getToBizStatus() {
        return toBizStatus;
    }

    public void setToBizStatus(String toBizStatus) {
        this.toBizStatus = toBizStatus;
    }

    public String getParentBillEntityCode() {
        return parentBillEntityCode;
    }

    public void setParentBillEntityCode(String parentBillEntityCode) {
        this.parentBillEntityCode = parentBillEntityCode;
    }

    public String getpRelBaseType() {
        return pRelBaseType;
    }

    public void setpRelBaseType(String pRelBaseType) {
        this.pRelBaseType = pRelBaseType;
    }

    public String getpHeadBaseCode() {
        return pHeadBaseCode;
    }

    public void setpHeadBaseCode(String pHeadBaseCode) {
        this.pHeadBaseCode = pHeadBaseCode;
    }

    public String getpEntryCode() {
        return pEntryCode;
    }

    public void setpEntryCode(String pEntryCode) {
        this.pEntryCode = pEntryCode;
    }

    public String getpEntryBaseCode() {
        return pEntryBaseCode;
    }

    public void setpEntryBaseCode(String pEntryBaseCode) {
        this.pEntryBaseCode = pEntryBaseCode;
    }

    public String getChildBillEntityCode() {
        return childBillEntityCode;
    }

    public void setChildBillEntityCode(String childBillEntityCode) {
        this.childBillEntityCode = childBillEntityCode;
    }

    public String getcRelBaseType() {
        return cRelBaseType;
    }

    public void setcRelBaseType(String cRelBaseType) {
        this.cRelBaseType = cRelBaseType;
    }

    public String getcHeadBaseCode() {
        return cHeadBaseCode;
    }

    public void setcHeadBaseCode(String cHeadBaseCode) {
        this.cHeadBaseCode = cHeadBaseCode;
    }

    public String getcEntryCode() {
        return cEntryCode;
    }

    public void setcEntryCode(String cEntryCode) {
        this.cEntryCode = cEntryCode;
    }

    public String getcEntryBaseCode() {
        return cEntryBaseCode;
    }

    public void setcEntryBaseCode(String cEntryBaseCode) {
        this.cEntryBaseCode = cEntryBaseCode;
    }
}

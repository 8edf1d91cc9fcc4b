/*
 * Input for a sub lock on one base data record. It names the entity and the record (id, master id
 * and number), the use purpose, the entity that starts the chain and the set of bills that share
 * the lock. More than one bill can be listed because a sub lock, unlike a total lock, may be held
 * by several bills together. The class only carries values. Both the set and the requiresNew flag
 * have defaults, so an object that is never filled in still has an empty set and false.
 */
package kd.fi.fa.business.pclock.po;

import java.util.HashSet;
import java.util.Set;

/**
 * A sub lock on one base data: the bills that hold it, below the holder that starts the chain.
 */
public class PcChildLockParameter {

    private String lockedEntityName;
    private String usePurpose;
    private Long lockedDataId;
    private Long lockedDataMasterId;
    private String lockedDataNum;
    private String initEntityName;
    /**
     * HoldLockBill has no equals, so two separately built objects for the same bill both stay in
     * this set rather than merging; reuse one object per bill to avoid duplicates.
     */
    private Set<HoldLockBill> detailHoldLockBillSet = new HashSet<>(4);
    /**
     * Primitive, so it reads false unless set.
     */
    private boolean requiresNew;

    public String getLockedEntityName() {
        return lockedEntityName;
    }

    public void setLockedEntityName(String lockedEntityName) {
        this.lockedEntityName = lockedEntityName;
    }

    public String getUsePurpose() {
        return usePurpose;
    }

    public void setUsePurpose(String usePurpose) {
        this.usePurpose = usePurpose;
    }

    public Long getLockedDataId() {
        return lockedDataId;
    }

    public void setLockedDataId(Long lockedDataId) {
        this.lockedDataId = lockedDataId;
    }

    public Long getLockedDataMasterId() {
        return lockedDataMasterId;
    }

    public void setLockedDataMasterId(Long lockedDataMasterId) {
        this.lockedDataMasterId = lockedDataMasterId;
    }

    public String getLockedDataNum() {
        return lockedDataNum;
    }

    public void setLockedDataNum(String lockedDataNum) {
        this.lockedDataNum = lockedDataNum;
    }

    public String getInitEntityName() {
        return initEntityName;
    }

    public void setInitEntityName(String initEntityName) {
        this.initEntityName = initEntityName;
    }

    public Set<HoldLockBill> getDetailHoldLockBillSet() {
        return detailHoldLockBillSet;
    }

    public void setDetailHoldLockBillSet(Set<HoldLockBill> detailHoldLockBillSet) {
        this.detailHoldLockBillSet = detailHoldLockBillSet;
    }

    public boolean isRequiresNew() {
        return requiresNew;
    }

    public void setRequiresNew(boolean requiresNew) {
        this.requiresNew = requiresNew;
    }
}

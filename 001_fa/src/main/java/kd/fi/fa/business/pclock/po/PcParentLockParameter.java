/*
 * Input for a total lock: the base data entity, purpose and status code, the records to lock, the
 * current holder and the bill that is to take over. The current holder is given by entity, id and
 * the statuses its data may be in. PcParentLock hands locks from the current holder to the new one
 * and throws when the data is held otherwise, so the from fields describe the holder expected now.
 * Both collections start empty, both flags start false, and toHoldLockBill starts null.
 */
package kd.fi.fa.business.pclock.po;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A total lock: the base data to lock, who holds it now (and in which statuses) and who is to hold it.
 */
public class PcParentLockParameter {

    private String lockedEntityName;
    private String usePurpose;
    private String statusCode;
    /**
     * LockedBaseData equals and hashes on entity and master id. Adding ids 1 and 2 that share
     * master 9 keeps only the first, because HashSet.add leaves an equal element in place.
     */
    private Set<LockedBaseData> lockedData = new HashSet<>(16);
    /**
     * These three fields mirror FromHoldLockBill field for field, but this class neither builds
     * nor reads that type.
     */
    private String fromHoldLockEntityName;
    private Long fromHoldLockDataId;
    private List<String> fromBizStatusList = new ArrayList<>(4);
    /**
     * The bill that is to take over the lock. Unlike the collections it has no default, so it
     * stays null until set.
     */
    private HoldLockBill toHoldLockBill;
    private boolean updateBaseData;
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

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public Set<LockedBaseData> getLockedData() {
        return lockedData;
    }

    public void setLockedData(Set<LockedBaseData> lockedData) {
        this.lockedData = lockedData;
    }

    public String getFromHoldLockEntityName() {
        return fromHoldLockEntityName;
    }

    public void setFromHoldLockEntityName(String fromHoldLockEntityName) {
        this.fromHoldLockEntityName = fromHoldLockEntityName;
    }

    public Long getFromHoldLockDataId() {
        return fromHoldLockDataId;
    }

    public void setFromHoldLockDataId(Long fromHoldLockDataId) {
        this.fromHoldLockDataId = fromHoldLockDataId;
    }

    public List<String> getFromBizStatusList() {
        return fromBizStatusList;
    }

    public void setFromBizStatusList(List<String> fromBizStatusList) {
        this.fromBizStatusList = fromBizStatusList;
    }

    public HoldLockBill getToHoldLockBill() {
        return toHoldLockBill;
    }

    public void setToHoldLockBill(HoldLockBill toHoldLockBill) {
        this.toHoldLockBill = toHoldLockBill;
    }

    public boolean isUpdateBaseData() {
        return updateBaseData;
    }

    public void setUpdateBaseData(boolean updateBaseData) {
        this.updateBaseData = updateBaseData;
    }

    public boolean isRequiresNew() {
        return requiresNew;
    }

    public void setRequiresNew(boolean requiresNew) {
        this.requiresNew = requiresNew;
    }
}

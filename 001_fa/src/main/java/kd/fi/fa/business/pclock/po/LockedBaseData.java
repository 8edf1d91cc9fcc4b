/*
 * Value object for one base data record to lock, carrying entity name, data id, master id and
 * number. Identity rests on entity name plus master id only. Two records with different data ids
 * or numbers but the same master therefore count as one, and only one of them stays in a HashSet
 * such as the locked data of a total lock parameter.
 */
package kd.fi.fa.business.pclock.po;

import java.util.Objects;

/**
 * One base data to lock: entity, id, master id and number. Equal when entity and master id are.
 */
public class LockedBaseData {

    private String lockedEntityName;
    private Long lockedDataId;
    private Long lockedDataMasterId;
    private String lockedDataNum;

    public String getLockedEntityName() {
        return lockedEntityName;
    }

    public void setLockedEntityName(String lockedEntityName) {
        this.lockedEntityName = lockedEntityName;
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

    /**
     * Uses instanceof, so null gives false and a subclass instance can equal a base one. Example:
     * (asset, id 1, master 9) equals (asset, id 2, master 9).
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LockedBaseData)) {
            return false;
        }
        LockedBaseData other = (LockedBaseData) o;
        return Objects.equals(lockedEntityName, other.lockedEntityName)
                && Objects.equals(lockedDataMasterId, other.lockedDataMasterId);
    }

    /**
     * Hashes exactly the two fields equals compares, so hash sets agree with equals; null fields
     * still hash consistently through Objects.hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(lockedEntityName, lockedDataMasterId);
    }
}

/*
 * Plain holder of the bill that owns a lock now: its entity name, data id and the business
 * statuses its locked data may be in. It has no logic. The setter stores the caller's list itself,
 * replacing the default.
 */
package kd.fi.fa.business.pclock.po;

import java.util.ArrayList;
import java.util.List;

/**
 * The bill that holds a lock now, and the business statuses the locked data may have under it.
 */
public class FromHoldLockBill {

    private String fromHoldLockEntityName;
    private Long fromHoldLockDataId;
    /**
     * Starts empty with a small capacity, so callers can add statuses to the getter's result
     * without a null check.
     */
    private List<String> fromBizStatusList = new ArrayList<>(4);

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
}

/*
 * Input for dropping locks whoever holds them: the base data entity, the use purpose and the
 * master ids whose locks go. Unlike the total and sub lock parameters it has no holder fields.
 */
package kd.fi.fa.business.pclock.po;

import java.util.HashSet;
import java.util.Set;

/**
 * Locks to drop whoever holds them: base data entity, purpose and master ids.
 */
public class PcForceUnLockParameter {

    private String lockedEntityName;
    private String usePurpose;
    /**
     * A set, so repeated master ids collapse. It starts empty, so callers can add to the getter's
     * result directly.
     */
    private Set<Long> lockedMasterIds = new HashSet<>(16);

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

    public Set<Long> getLockedMasterIds() {
        return lockedMasterIds;
    }

    public void setLockedMasterIds(Set<Long> lockedMasterIds) {
        this.lockedMasterIds = lockedMasterIds;
    }
}

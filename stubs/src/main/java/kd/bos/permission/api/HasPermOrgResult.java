/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/** The orgs a user may act in. */
public class HasPermOrgResult {
    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = new ArrayList<>(hasPermOrgs);
    }

    public boolean hasAllOrgPerm() { return allOrgPerm; }
    public List<Long> getHasPermOrgs() { return hasPermOrgs; }
}

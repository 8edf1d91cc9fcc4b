/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Org look-ups on the same store as OrgUnitServiceHelper. */
public class OrgServiceHelper {
    public static List<Long> getFromOrgs(String toOrgType, Long toOrgId, String fromOrgType, long billTypeId) {
        return OrgUnitServiceHelper.getFromOrgs(toOrgType, toOrgId, fromOrgType, true);
    }

    public static List<Long> getSuperiorOrgs(Long orgId) {
        return OrgUnitServiceHelper.superiors(OrgUnitServiceHelper.orgs(), orgId);
    }

    public static Long getToOrg(String fromOrgType, String toOrgType, Long orgId, Long billTypeId) {
        return OrgUnitServiceHelper.getToOrg(fromOrgType, toOrgType, orgId, true);
    }

    public static boolean isLeaf(long orgId, long viewId) {
        return OrgUnitServiceHelper.children(OrgUnitServiceHelper.orgs(), orgId).isEmpty();
    }

    /** The org itself or its nearest superior with the duty, as a loaded org; null when none. */
    public static DynamicObject getBizOrg(Long orgId, String duty) {
        Map<Long, DynamicObject> all = OrgUnitServiceHelper.orgs();
        Long id = OrgUnitServiceHelper.nearestWith(all, orgId, duty);
        return id == null ? null : all.get(id);
    }
}

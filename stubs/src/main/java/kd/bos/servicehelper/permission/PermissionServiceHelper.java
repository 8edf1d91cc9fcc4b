/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/** The stand-in grants every permission in every org. */
public class PermissionServiceHelper {
    private static List<Long> allOrgs() {
        return new ArrayList<>(OrgUnitServiceHelper.getAllSubordinateOrgs("01", rootList(), true));
    }

    private static List<Long> rootList() {
        List<Long> roots = new ArrayList<>();
        long root = OrgUnitServiceHelper.getRootOrgId();
        if (root != 0L) {
            roots.add(root);
        }
        return roots;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(true, allOrgs());
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(true, allOrgs());
    }

    public static List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {
        return allOrgs();
    }

    /** 1 means granted. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return 1;
    }

    /** No data rule limits a property: null filter. */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey) {
        return null;
    }
}

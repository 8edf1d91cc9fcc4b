/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The current user is the RequestContext's; users are bos_user objects of the store. */
public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The current user loaded from the store with the given fields; null when not stored. */
    public static DynamicObject getCurrentUser(String fields) {
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id," + fields,
                new QFilter[]{new QFilter("id", "=", getCurrentUserId())});
        return users.length == 0 ? null : users[0];
    }

    /** The RequestContext's org for the current user, else the stored user's "org". */
    public static long getUserDefaultOrgID(long userId) {
        if (userId == getCurrentUserId()) {
            return RequestContext.get().getOrgId();
        }
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,org", new QFilter[]{new QFilter("id", "=", userId)});
        if (users.length == 0 || users[0].get("org") == null) {
            return 0L;
        }
        Object org = users[0].get("org");
        return org instanceof DynamicObject ? ((Number) ((DynamicObject) org).getPkValue()).longValue() : ((Number) org).longValue();
    }
}

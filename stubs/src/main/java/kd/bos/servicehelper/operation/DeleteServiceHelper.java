/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Removes objects from the in-memory store; gives how many were removed. */
public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return ORM.create().delete(entity, filters);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return ORM.create().delete(type.getName(), pks);
    }

    public static int delete(String entity, Object[] pks) {
        return ORM.create().delete(entity, pks);
    }
}

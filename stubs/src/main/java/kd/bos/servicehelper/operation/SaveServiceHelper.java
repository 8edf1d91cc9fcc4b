/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

/** Stores objects in the in-memory store (no operation plug-ins run). */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        return ORM.create().save(objects);
    }

    public static Object[] save(DynamicObject[] objects, OperateOption option) {
        return save(objects);
    }

    public static Object[] save(DynamicObjectType type, Object[] objects) {
        DynamicObject[] objs = new DynamicObject[objects.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (DynamicObject) objects[i];
        }
        return save(objs);
    }

    /** Runs the entity's save operation with its plug-ins. */
    public static kd.bos.entity.operate.result.OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, objects, option);
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static void update(DynamicObject object) {
        save(new DynamicObject[] {object});
    }

    public static void update(DynamicObject[] objects, OperateOption option) {
        save(objects);
    }
}

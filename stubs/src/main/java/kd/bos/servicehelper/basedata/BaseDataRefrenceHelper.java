/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper.basedata;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Whether any stored object (of another entity, or in its entries) refers to a base data object; the records an
 * operation under way works on (as the bill being unaudited) do not count.
 */
public class BaseDataRefrenceHelper {
    public static boolean isRefrenced(BasedataEntityType type, Object pk) {
        return isRefrenced(type.getName(), pk);
    }

    public static boolean isRefrenced(String entityNumber, Object pk) {
        Object key = ORM.key(pk);
        ORM orm = ORM.create();
        for (String entity : ORM.entityNames()) {
            for (DynamicObject o : orm.find(entity, new QFilter[0])) {
                boolean itself = entity.equals(entityNumber) && key != null && key.equals(ORM.key(o.getPkValue()))
                        || kd.bos.service.operation.OperationRunner.operatesOn(entity, o.getPkValue());
                if (!itself && refers(o, entityNumber, key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** As isRefrenced, but objects of the entities in ignoreEntities do not count. */
    public static boolean isRefrenced(String entityNumber, Object pk, java.util.Set<String> ignoreEntities) {
        Object key = ORM.key(pk);
        ORM orm = ORM.create();
        for (String entity : ORM.entityNames()) {
            if (ignoreEntities.contains(entity)) {
                continue;
            }
            for (DynamicObject o : orm.find(entity, new QFilter[0])) {
                boolean itself = entity.equals(entityNumber) && key != null && key.equals(ORM.key(o.getPkValue()))
                        || kd.bos.service.operation.OperationRunner.operatesOn(entity, o.getPkValue());
                if (!itself && refers(o, entityNumber, key)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean refers(DynamicObject o, String entityNumber, Object key) {
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                if (ref.getDataEntityType() != null && entityNumber.equals(ref.getDataEntityType().getName())
                        && key != null && key.equals(ORM.key(ref.getPkValue()))) {
                    return true;
                }
            } else if (v instanceof Collection) {
                for (Object row : (Collection<?>) v) {
                    if (row instanceof DynamicObject && refers((DynamicObject) row, entityNumber, key)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}

/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.dataentity.entity;

import java.util.Map;

/** Deep copy of a data entity: entry rows are copied, referenced objects are shared. */
public class CloneUtils {
    /**
     * This stub never reads onlyDbProperty, so every set value is copied either way, unlike the
     * platform class, which with true copies only the properties stored in the database.
     */
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        if (dataEntity instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) dataEntity;
            DynamicObjectCollection copy = new DynamicObjectCollection(src.getDynamicObjectType(), null);
            for (DynamicObject row : src) {
                copy.add((DynamicObject) clone(row));
            }
            return copy;
        }
        if (!(dataEntity instanceof DynamicObject)) {
            return dataEntity;
        }
        DynamicObject src = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add((DynamicObject) clone(row));
                }
            } else {
                copy.set(e.getKey(), v);
            }
        }
        if (clearPrimaryKeyValue && copy.getValues().containsKey("id")) {
            copy.set("id", src.getPkValue() instanceof String ? "" : (Object) 0L);
        }
        return copy;
    }
}

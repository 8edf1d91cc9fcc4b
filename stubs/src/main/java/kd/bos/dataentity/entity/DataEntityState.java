/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Whether an object came from the store, and which of its properties were changed since. */
public class DataEntityState {
    private boolean fromDatabase;
    private boolean dirty;
    private DynamicObjectType type;
    private final Set<String> changed = new LinkedHashSet<>();

    public DataEntityState() {
    }

    public DataEntityState(DynamicObjectType type) {
        this.type = type;
    }

    public boolean isDirty() { return dirty || !changed.isEmpty(); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }

    /** Records that a property was set to a new value. */
    public void setBizChanged(String name, boolean value) {
        if (value) {
            changed.add(name.toLowerCase());
        } else {
            changed.remove(name.toLowerCase());
        }
    }

    public void setBizChanged(int ordinal, boolean value) {
        if (type != null && ordinal >= 0 && ordinal < type.getProperties().size()) {
            setBizChanged(type.getProperties().get(ordinal).getName(), value);
        }
    }

    /** Forgets all changes (as after loading or saving). */
    public void clearBizChanged() {
        changed.clear();
        dirty = false;
    }

    /** The names of the properties set to a new value since loading or saving. */
    public Set<String> getBizChangedNames() {
        return new LinkedHashSet<>(changed);
    }

    public List<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> out = new ArrayList<>();
        for (String n : changed) {
            IDataEntityProperty p = type == null ? null : type.getProperty(n);
            if (p != null) {
                out.add(p);
            }
        }
        return out;
    }

    public boolean getFromDatabase() { return fromDatabase; }
    public void setFromDatabase(boolean fromDatabase) { this.fromDatabase = fromDatabase; }
}

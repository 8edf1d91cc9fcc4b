/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class EntryGridBindDataEvent extends EventObject {
    private final DynamicObjectCollection data;

    public EntryGridBindDataEvent(Object source, DynamicObjectCollection data) {
        super(source);
        this.data = data;
    }

    public DynamicObjectCollection getData() {
        return data;
    }
}

/*
 * Adapts a DynamicObject to IObjWrapper: getValue and setValue delegate to the object's get and
 * set by property name, and getDynamicObject exposes the same wrapped instance.
 */
package kd.fi.fa.business.calc;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 基于数据对象的包装实现类: reads and writes go straight to the object.
 */
public class DynamicObjectWrapper implements IObjWrapper {

    private final DynamicObject obj;

    public DynamicObjectWrapper(DynamicObject obj) {
        this.obj = obj;
    }

    @Override
    public void setValue(String prop, Object val) {
        obj.set(prop, val);
    }

    @Override
    public Object getValue(String prop) {
        return obj.get(prop);
    }

    @Override
    public DynamicObject getDynamicObject() {
        return obj;
    }
}

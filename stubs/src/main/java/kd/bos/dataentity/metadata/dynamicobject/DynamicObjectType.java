/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of a data entity: its name and the properties its objects carried so far (a property
 * exists once an object of the type sets it).
 */
public class DynamicObjectType implements IDataEntityType {
    private String name;
    private String alias;
    private final DataEntityPropertyCollection properties = new DynamicPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
        this.alias = name;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public String getExtendName() { return name; }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public IDataEntityProperty getPrimaryKey() {
        IDataEntityProperty pk = properties.get("id");
        return pk != null ? pk : registerProperty("id", Long.class);
    }

    public void addProperty(IDataEntityProperty property) {
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this);
        }
        properties.add(property);
    }

    /** Adds the property on first use, typed from the value that is set. */
    public IDataEntityProperty registerProperty(String propName, Object valueOrClass) {
        IDataEntityProperty p = properties.get(propName);
        if (p != null) {
            return p;
        }
        Class<?> cls = valueOrClass instanceof Class ? (Class<?>) valueOrClass
                : valueOrClass == null ? Object.class : valueOrClass.getClass();
        DynamicProperty created;
        if (DynamicObjectCollection.class.isAssignableFrom(cls)) {
            DynamicObjectType itemType = valueOrClass instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) valueOrClass).getDynamicObjectType() != null
                    ? ((DynamicObjectCollection) valueOrClass).getDynamicObjectType() : new kd.bos.entity.EntryType(propName);
            created = kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection.class.isAssignableFrom(cls)
                    ? new kd.bos.entity.property.MulBasedataProp(propName, itemType)
                    : this instanceof kd.bos.entity.EntryType ? new kd.bos.entity.property.SubEntryProp(propName, itemType) // an entry of an entry row
                    : new kd.bos.entity.property.EntryProp(propName, itemType);
        } else if (DynamicObject.class.isAssignableFrom(cls)) {
            DynamicObjectType refType = valueOrClass instanceof DynamicObject
                    ? ((DynamicObject) valueOrClass).getDynamicObjectType() : new DynamicObjectType(propName);
            created = new kd.bos.entity.property.BasedataProp(propName, refType);
        } else if (cls == java.math.BigDecimal.class) {
            created = new kd.bos.entity.property.DecimalProp(propName);
        } else if (cls == Long.class) {
            // the key of the objects is the primary-key field
            created = "id".equals(propName) ? new kd.bos.entity.property.PKFieldProp(propName) : new kd.bos.entity.property.LongProp(propName);
        } else if (cls == Integer.class) {
            created = new kd.bos.entity.property.IntegerProp(propName);
        } else if (cls == Boolean.class) {
            created = new kd.bos.entity.property.BooleanProp(propName);
        } else if (java.util.Date.class.isAssignableFrom(cls)) {
            created = new kd.bos.entity.property.DateProp(propName);
        } else if (cls == String.class || cls == kd.bos.dataentity.entity.LocaleString.class) {
            created = new kd.bos.entity.property.TextProp(propName);
        } else {
            created = new DynamicSimpleProperty(propName, cls);
        }
        addProperty(created);
        return created;
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        if (properties.get(property.getName()) == null) {
            addProperty(property);
        }
        return property;
    }

    public void setDirty(DynamicObject dataEntity, boolean dirty) {
        dataEntity.getDataEntityState().setDirty(dirty);
    }

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(name);
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    public boolean isQueryObj() {
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}

/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A data entity: values kept by property name (case-insensitive). A property exists once it is
 * set; the getters of an unset property give the type's default. A reference property holds the
 * referenced object; an entry property holds a {@link DynamicObjectCollection}, created empty on
 * first access.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state;
    private Object parent;

    public DynamicObject() {
        this(new DynamicObjectType("dynamic"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("dynamic") : type;
        this.state = new DataEntityState(this.type);
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The names set on this object, in the order they were first set. */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name)) || type.getProperty(name) != null;
    }

    /**
     * In this stub a name that neither was set nor is declared on the type gives null, unlike the
     * platform, which throws for a property its type does not declare.
     */
    public Object get(String name) {
        String k = key(name);
        if (values.containsKey(k)) {
            return values.get(k);
        }
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
            values.put(k, rows);
            return rows;
        }
        if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                && ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getDefValue() != null) {
            return ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getDefValue();
        }
        if (k.endsWith("_id")) {
            Object ref = values.get(k.substring(0, k.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
            if (ref == null && type.getProperty(k.substring(0, k.length() - 3)) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) {
                return 0L; // the id of an empty reference
            }
        }
        int dot = k.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if ("id".equalsIgnoreCase(name.substring(dot + 1))) {
                // a reference set by its id alone (as "x" or as "x_id")
                if (head instanceof Number) {
                    return head;
                }
                if (head == null && values.get(k.substring(0, dot) + "_id") instanceof Number) {
                    return values.get(k.substring(0, dot) + "_id");
                }
            }
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public void set(String name, Object value) {
        String k = key(name);
        if (k.endsWith("_id") && values.get(k.substring(0, k.length() - 3)) instanceof DynamicObject) {
            // the id property of a reference points the reference at that record
            DynamicObject ref = (DynamicObject) values.get(k.substring(0, k.length() - 3));
            if (!String.valueOf(ref.getPkValue()).equals(String.valueOf(value))) {
                set(k.substring(0, k.length() - 3), refTo(ref.getDynamicObjectType(), value));
            }
            return;
        }
        if (k.endsWith("_id") && type.getProperty(k.substring(0, k.length() - 3)) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty
                && ((kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) type.getProperty(k.substring(0, k.length() - 3))).getComplexType() != null) {
            // the id property of a declared reference points the reference at that record
            set(k.substring(0, k.length() - 3), refTo(((kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty)
                    type.getProperty(k.substring(0, k.length() - 3))).getComplexType(), value));
            return;
        }
        if (value instanceof Number && type.getProperty(name) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty
                && ((kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) type.getProperty(name)).getComplexType() != null) {
            // a reference set by the id of its record
            value = refTo(((kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) type.getProperty(name)).getComplexType(), value);
        }
        if (value instanceof String && type.getProperty(name) instanceof kd.bos.entity.property.DecimalProp) {
            // a decimal field keeps a number set as text as a number
            value = ((String) value).trim().isEmpty() ? null : new BigDecimal(((String) value).trim());
        }
        if (value instanceof String && type.getProperty(name) instanceof kd.bos.entity.property.IntegerProp) {
            // an integer field keeps a number set as text as a number
            value = ((String) value).trim().isEmpty() ? null : Integer.valueOf(((String) value).trim());
        }
        if (value instanceof String && type.getProperty(name) instanceof kd.bos.entity.property.DateProp) {
            // a date field keeps a date set as text (yyyy-MM-dd) as a date
            String s = ((String) value).trim();
            try {
                value = s.isEmpty() ? null : new java.text.SimpleDateFormat("yyyy-MM-dd").parse(s);
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        if (value instanceof Number && type.getProperty(name) instanceof kd.bos.entity.property.TextProp) {
            // a text field keeps a number set into it as text
            value = value.toString();
        }
        // This stub adds any undeclared name to the type on its first set, unlike the platform,
        // which throws when a property the type does not declare is set.
        if (!values.containsKey(k) && type.getProperty(name) == null) {
            type.registerProperty(name, value);
        }
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getParent() == null) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        Object old = values.put(k, value);
        if (old != value && (old == null || !old.equals(value))) {
            state.setBizChanged(k, true);
        }
    }

    /** The stored record of the type with the id (a bare one when not stored), null for an empty id. */
    private static DynamicObject refTo(DynamicObjectType refType, Object id) {
        if (id == null || "0".equals(id.toString())) {
            return null;
        }
        DynamicObject to = kd.bos.orm.ORM.create().load(refType.getName(), id);
        if (to == null) {
            to = new DynamicObject(refType);
            to.set("id", id);
        }
        return to;
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v.toString();
    }

    public String getString(IDataEntityProperty p) {
        return getString(p.getName());
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(IDataEntityProperty p) {
        return getLong(p.getName());
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public int getInt(IDataEntityProperty p) {
        return getInt(p.getName());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String) {
            String s = v.toString().trim();
            return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        }
        return BigDecimal.ZERO;
    }

    public BigDecimal getBigDecimal(IDataEntityProperty p) {
        return getBigDecimal(p.getName());
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Date ? (Date) v : null;
    }

    public Date getDate(IDataEntityProperty p) {
        return getDate(p.getName());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        if (v instanceof String) {
            return "1".equals(v) || "true".equalsIgnoreCase((String) v);
        }
        return false;
    }

    public boolean getBoolean(IDataEntityProperty p) {
        return getBoolean(p.getName());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        IDataEntityProperty p = v == null || v instanceof DynamicObject ? null : type.getProperty(name);
        if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty
                && ((kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) p).getComplexType() != null) {
            // a reference set by its id reads as the stored object of the referenced entity
            v = kd.bos.orm.ORM.create().load(((kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) p).getComplexType().getName(), v);
        }
        if (v == null && values.get(key(name) + "_id") != null && !name.contains(".")) {
            // only its id property was set: the reference to that record
            IDataEntityProperty rp = type.getProperty(name);
            v = refTo(rp instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty
                    && ((kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) rp).getComplexType() != null
                    ? ((kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) rp).getComplexType() : new DynamicObjectType(name),
                    values.get(key(name) + "_id"));
        }
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(IDataEntityProperty p) {
        return getDynamicObject(p.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicCollectionProperty p = (DynamicCollectionProperty) type.registerProperty(name, DynamicObjectCollection.class);
        DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType(), this);
        values.put(key(name), rows);
        return rows;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) {
        return getDynamicObjectCollection(p.getName());
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return v == null ? new LocaleString() : new LocaleString(v.toString());
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}

/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.PlugInRegistry;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

/**
 * One type per entity name: the fields the designer metadata declares (lines of the
 * plugins.properties files: "field.<entity>[.<entry>].<field>=<type>",
 * "ref.<entity>[.<entry>].<field>=<entity>", the display name "name.<entity>[.<entry>].<field>=<text>"
 * and the default value "default.<entity>[.<entry>].<field>=<value>", "current" for the current org
 * or user), then the properties its objects carried so far.
 * Names starting with bd_ or bos_, and those a plugins.properties lists under "entity.basedata",
 * are basedata; others are bills.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static synchronized MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            type = entityName.startsWith("bd_") || entityName.startsWith("bos_")
                    || PlugInRegistry.getClassNames("entity.basedata").contains(entityName)
                    ? new BasedataEntityType(entityName) : new BillEntityType(entityName);
            TYPES.put(entityName, type);
            for (String kind : new String[] {"field.", "ref.", "name.", "default."}) {
                declare(type, kind);
            }
        }
        return type;
    }

    /** Adds the fields the lines of the kind ("field.", "ref.", "name." or "default.") declare for the entity. */
    private static void declare(MainEntityType type, String kind) {
        String prefix = kind + type.getName() + ".";
        for (String key : PlugInRegistry.getKeys(prefix)) {
            String[] path = key.substring(prefix.length()).split("\\.");
            DynamicObjectType holder = path.length == 1 ? type
                    : ((DynamicCollectionProperty) type.registerProperty(path[0], DynamicObjectCollection.class)).getItemType();
            String name = path[path.length - 1];
            String value = PlugInRegistry.getClassNames(key).isEmpty() ? "" : PlugInRegistry.getClassNames(key).get(0);
            if ("entry".equals(value) && "field.".equals(kind)) {
                holder.registerProperty(name, DynamicObjectCollection.class);
            } else if ("field.".equals(kind) || "ref.".equals(kind)) {
                holder.getProperties().removeIf(p -> p.getName().equalsIgnoreCase(name));
                holder.addProperty("ref.".equals(kind) ? new BasedataProp(name, getDataEntityType(value)) : field(name, value));
            } else {
                DynamicProperty p = (DynamicProperty) holder.registerProperty(name, String.class);
                if ("name.".equals(kind)) {
                    p.setDisplayName(new LocaleString(value));
                } else {
                    p.setDefValue(p instanceof DecimalProp ? new BigDecimal(value) : p instanceof IntegerProp ? Integer.valueOf(value)
                            : p instanceof LongProp ? Long.valueOf(value) : p instanceof BooleanProp ? Boolean.valueOf(value) : value);
                }
            }
        }
    }

    /** A field of the type: decimal, amount, integer, long, boolean, date, text, entry or mulbasedata:<entity>. */
    private static DynamicProperty field(String name, String type) {
        switch (type) {
            case "decimal": return new DecimalProp(name);
            case "amount": return new AmountProp(name);
            case "integer": return new IntegerProp(name);
            case "long": return new LongProp(name);
            case "boolean": return new BooleanProp(name);
            case "date": return new DateProp(name);
            case "text": return new TextProp(name);
            default:
                if (type.startsWith("mulbasedata:")) {
                    DynamicObjectType rows = new DynamicObjectType(type.substring("mulbasedata:".length()));
                    rows.addProperty(new BasedataProp("fbasedataid", getDataEntityType(rows.getName())));
                    return new MulBasedataProp(name, rows);
                }
                throw new IllegalArgumentException("unknown field type " + type + " of " + name);
        }
    }

    /** The type of the entity: the selector names the properties wanted (all are kept). */
    public static DynamicObjectType getSubDataEntityType(String entityName, Collection<String> selector) {
        return getDataEntityType(entityName);
    }

    /** Adds to the entity's type the properties another type of the same name carries. */
    public static MainEntityType merge(DynamicObjectType type) {
        MainEntityType main = getDataEntityType(type.getName());
        if (main != type) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (main.getProperty(p.getName()) == null) {
                    main.registerProperty(p.getName(), p.getPropertyType());
                }
            }
        }
        return main;
    }

    /** Forgets every entity type (a run's fresh start). */
    public static void clear() {
        TYPES.clear();
    }

    public static TableDefine loadTableDefine(String entityName, String entryName) {
        return TableDefine.of(entityName, entryName);
    }
}

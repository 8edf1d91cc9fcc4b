/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.TableDefine;

/**
 * One type per entity name, holding the properties its objects carried so far (no designer
 * metadata exists). Names starting with bd_ or bos_, and those a plugins.properties lists under
 * "entity.basedata", are basedata; others are bills.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, n -> n.startsWith("bd_") || n.startsWith("bos_")
                || kd.bos.entity.plugin.PlugInRegistry.getClassNames("entity.basedata").contains(n)
                ? new BasedataEntityType(n) : new BillEntityType(n));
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

/*
 * Wraps the platform's query, load, save, update and delete services around one entity name fixed
 * at construction, so every call on an instance targets the same entity. Full-object reads take
 * two steps: the matching primary keys are queried first, with order and limit, and loadByIds then
 * loads the objects and puts them back in that key order. Reads that name select properties skip
 * this path and load partial objects directly. A property update loads only id and that property,
 * sets the value and writes the objects back through update.
 */
package kd.fi.fa.business.dao.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * ORM access to one entity: loads, saves, updates and deletes its data objects through the
 * platform's business data services.
 */
public class FaOrm {

    private final String entityName;

    public FaOrm(String entityName) {
        this.entityName = entityName;
    }

    /** The full object with this id, or null. */
    public DynamicObject queryOne(Object pk) {
        // Goes through loadByIds, so an id with no row gives an empty array and therefore null.
        DynamicObject[] objs = loadByIds(new Object[] {pk});
        return objs.length > 0 ? objs[0] : null;
    }

    public DynamicObject queryOne(QFilter[] filters) {
        // A top of 1 limits the key query to one id, and a null orderBys asks for no particular
        // order.
        DynamicObject[] objs = query(filters, null, 1);
        return objs.length > 0 ? objs[0] : null;
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = query(selectProperties, filters, null, 1);
        return objs.length > 0 ? objs[0] : null;
    }

    public DynamicObject[] query(QFilter[] filters) {
        // A top of -1 falls under the below-zero rule of the four-argument query, so every match
        // is loaded.
        return query(filters, null, -1);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null, -1);
    }

    /** Full objects in order; top below 0 means all. */
    public DynamicObject[] query(QFilter[] filters, String orderBys, int top) {
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityName, filters, orderBys, top);
        return loadByIds(pks.toArray());
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBys, int top) {
        // A null or blank property list falls back to loading full objects in key order.
        if (selectProperties == null || selectProperties.trim().isEmpty()) {
            return query(filters, orderBys, top);
        }
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBys, top);
    }

    /** The object with this id holding only the given properties, to update just those. */
    public DynamicObject generateDynamicObject(Object pk, String selectProperties) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(entityName, selectProperties,
                new QFilter[] {new QFilter("id", "=", pk)});
        return objs.length > 0 ? objs[0] : null;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public boolean deleteOne(Object pk) {
        return delete(new Object[] {pk}) > 0;
    }

    public int delete(Object[] pks) {
        // Null or empty ids return 0 without calling the delete service.
        if (pks == null || pks.length == 0) {
            return 0;
        }
        return deleteByFilter(new QFilter[] {new QFilter("id", "in", pks)});
    }

    public int deleteByFilter(QFilter[] filters) {
        return DeleteServiceHelper.delete(entityName, filters);
    }

    public Object saveOne(DynamicObject dobj) {
        SaveServiceHelper.save(new DynamicObject[] {dobj});
        // The primary key is read from the object after the save call returns.
        return dobj.getPkValue();
    }

    public Object[] save(DynamicObject[] dobjs) {
        SaveServiceHelper.save(dobjs);
        Object[] pks = new Object[dobjs.length];
        for (int i = 0; i < dobjs.length; i++) {
            pks[i] = dobjs[i].getPkValue();
        }
        return pks;
    }

    public boolean exist(Object pk) {
        return exist(new QFilter[] {new QFilter("id", "=", pk)});
    }

    public boolean exist(QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    public boolean updateOne(DynamicObject dobj) {
        return update(new DynamicObject[] {dobj});
    }

    public boolean update(DynamicObject[] dobjs) {
        // An empty batch returns false before the service is called, so update(filters, prop,
        // value) reports false when nothing matched.
        if (dobjs == null || dobjs.length == 0) {
            return false;
        }
        SaveServiceHelper.update(dobjs);
        return true;
    }

    /** Sets the property to the value on the objects with these ids. */
    public boolean update(Object[] pks, String prop, Object value) {
        return update(new QFilter[] {new QFilter("id", "in", pks)}, prop, value);
    }

    /** Sets the property to the value on every object the filters match. */
    public boolean update(QFilter[] filters, String prop, Object value) {
        // Only id and the property are loaded, so the write-back covers just that property. For
        // example, filters matching three objects set the value on all three and return true,
        // while no match returns false.
        DynamicObject[] objs = BusinessDataServiceHelper.load(entityName, "id," + prop, filters);
        for (DynamicObject obj : objs) {
            obj.set(prop, value);
        }
        return update(objs);
    }

    private DynamicObject[] loadByIds(Object[] pks) {
        if (pks.length == 0) {
            return new DynamicObject[0];
        }
        // The loaded array need not follow the id order, and ids with no row are absent from it.
        DynamicObject[] loaded = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityName));
        // keep the order of the ids
        Map<String, DynamicObject> byId = new HashMap<>(loaded.length);
        for (DynamicObject obj : loaded) {
            // Ids are keyed as strings, so a Long id and the same id held as another type still
            // match.
            byId.put(String.valueOf(obj.getPkValue()), obj);
        }
        List<DynamicObject> result = new ArrayList<>(loaded.length);
        // Walks the requested ids to rebuild their order; for example, ids [7, 3, 9] with no row
        // for 9 yield objects 7 then 3.
        for (Object pk : pks) {
            DynamicObject obj = byId.get(String.valueOf(pk));
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }
}

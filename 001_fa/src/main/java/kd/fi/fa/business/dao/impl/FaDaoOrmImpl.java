/*
 * Wraps a FaOrm bound to one entity name and offers the IFaDao query, save, delete, exist and
 * update operations on it. Most overloads turn a single QFilter into a one-element array and call
 * the array form, and overloads without a top argument pass -1 to the ORM. The ordered queryOne
 * variants run the full query and return the first row or null. Only the three delete methods run
 * inside TX.required and mark the transaction for rollback on any Throwable. Saves and updates get
 * no transaction handling here.
 */
package kd.fi.fa.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.dao.IFaDao;
import kd.fi.fa.common.util.Fa;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description Dao通用实现ORM
 */
public class FaDaoOrmImpl implements IFaDao {

    @Deprecated
    protected FaOrm dao;

    protected String entityName;

    /**
     * Both fields are set here from the same entity name.
     */
    @SdkDeprecated
    public FaDaoOrmImpl(String entityName) {
        this.dao = new FaOrm(entityName);
        this.entityName = entityName;
    }

    @SdkDeprecated
    @Override
    public DynamicObject queryOne(Object pk) {
        return dao.queryOne(pk);
    }

    @SdkDeprecated
    @Override
    public DynamicObject queryOne(String selectProperties, Object pk) {
        // Looks up by primary key through a filter on id, so the loaded properties can be limited
        // to selectProperties.
        return queryOne(selectProperties, new QFilter("id", "=", pk));
    }

    @Override
    public DynamicObject queryOne(QFilter filter) {
        return queryOne(new QFilter[] {filter});
    }

    @Override
    public DynamicObject queryOne(QFilter[] filters) {
        return dao.queryOne(filters);
    }

    @Override
    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        return queryOne(selectProperties, new QFilter[] {filter});
    }

    @Override
    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return dao.queryOne(selectProperties, filters);
    }

    /**
     * Runs the ordered query with no row limit and keeps only the first row. It returns null when
     * nothing matches, while the unordered overloads return whatever the ORM gives.
     */
    @Override
    public DynamicObject queryOne(QFilter filter, String orderBys) {
        DynamicObject[] dobjs = query(filter, orderBys);
        return dobjs != null && dobjs.length > 0 ? dobjs[0] : null;
    }

    @Override
    public DynamicObject queryOne(QFilter[] filters, String orderBys) {
        DynamicObject[] dobjs = query(filters, orderBys);
        return dobjs != null && dobjs.length > 0 ? dobjs[0] : null;
    }

    @Override
    public DynamicObject queryOne(String selectProperties, QFilter filter, String orderBys) {
        DynamicObject[] dobjs = query(selectProperties, filter, orderBys);
        return dobjs != null && dobjs.length > 0 ? dobjs[0] : null;
    }

    @Override
    public DynamicObject queryOne(String selectProperties, QFilter[] filters, String orderBys) {
        DynamicObject[] dobjs = query(selectProperties, filters, orderBys);
        return dobjs != null && dobjs.length > 0 ? dobjs[0] : null;
    }

    @Override
    public DynamicObject[] query(QFilter filter) {
        return query(new QFilter[] {filter});
    }

    @Override
    public DynamicObject[] query(QFilter[] filters) {
        return dao.query(filters);
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter filter) {
        return query(selectProperties, new QFilter[] {filter});
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return dao.query(selectProperties, filters);
    }

    @Override
    public DynamicObject[] query(QFilter filter, String orderBys) {
        return query(new QFilter[] {filter}, orderBys);
    }

    @Override
    public DynamicObject[] query(QFilter[] filters, String orderBys) {
        // Passes -1 as top when the caller gives none. The overloads below that take top forward
        // it unchanged.
        return dao.query(filters, orderBys, -1);
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter filter, String orderBys) {
        return query(selectProperties, new QFilter[] {filter}, orderBys);
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBys) {
        return dao.query(selectProperties, filters, orderBys, -1);
    }

    @Override
    public DynamicObject[] query(QFilter filter, String orderBys, int top) {
        return dao.query(new QFilter[] {filter}, orderBys, top);
    }

    @Override
    public DynamicObject[] query(QFilter[] filters, String orderBys, int top) {
        return dao.query(filters, orderBys, top);
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter filter, String orderBys, int top) {
        return dao.query(selectProperties, new QFilter[] {filter}, orderBys, top);
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBys, int top) {
        return dao.query(selectProperties, filters, orderBys, top);
    }

    @Override
    public boolean deleteOne(Object pk) {
        // TX.required joins a transaction or opens one. Any Throwable marks it for rollback and is
        // rethrown, and try-with-resources closes the handle on both paths, so a failed delete
        // also undoes the rest of that transaction.
        try (TXHandle h = TX.required()) {
            try {
                boolean deleteOne = dao.deleteOne(pk);
                return deleteOne;
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    @Override
    public int delete(Object[] pks) {
        // Follows the same rollback pattern as deleteOne and returns the count the ORM reports.
        try (TXHandle h = TX.required()) {
            try {
                int delete = dao.delete(pks);
                return delete;
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    @Override
    public int delete(QFilter filter) {
        // Wraps the filter in an array for deleteByFilter and uses the same rollback pattern.
        try (TXHandle h = TX.required()) {
            try {
                int deleteByFilter = dao.deleteByFilter(new QFilter[] {filter});
                return deleteByFilter;
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Opens no transaction of its own, and neither do the other save and update methods.
     */
    @Override
    public Object saveOne(DynamicObject dobj) {
        return dao.saveOne(dobj);
    }

    @Override
    public Object[] save(DynamicObject[] dobjs) {
        return dao.save(dobjs);
    }

    @Override
    public boolean isExist(Object pk) {
        return dao.exist(pk);
    }

    @Override
    public boolean isExist(QFilter filter) {
        return isExist(new QFilter[] {filter});
    }

    @Override
    public boolean isExist(QFilter[] filters) {
        return dao.exist(filters);
    }

    @Override
    public DynamicObject getEmptyDynamicObject() {
        return dao.generateEmptyDynamicObject();
    }

    @Override
    public boolean updateOne(DynamicObject dobj) {
        return dao.updateOne(dobj);
    }

    @Override
    public boolean update(DynamicObject[] dobjs) {
        return dao.update(dobjs);
    }

    @SdkDeprecated
    @Override
    public boolean update(Object[] pks, String prop, Object value) {
        return dao.update(pks, prop, value);
    }

    @Override
    public boolean update(QFilter filter, String prop, Object value) {
        return dao.update(new QFilter[] {filter}, prop, value);
    }

    @Override
    public boolean update(QFilter[] filters, String prop, Object value) {
        return dao.update(filters, prop, value);
    }

    /**
     * Joins with dots, so dot("depresystem", "id") gives "depresystem.id".
     */
    public static String dot(String... strs) {
        return Fa.join(".", strs);
    }

    /**
     * Builds select-property lists, so comma("id", "org") gives "id,org".
     */
    public static String comma(String... strs) {
        return Fa.join(",", strs);
    }

    /**
     * Builds a reference's id column name, so id("org") gives "org_Id", the name used in the
     * main-book filters.
     */
    public static String id(String name) {
        return Fa.join("_", new String[] {name, "Id"});
    }

}

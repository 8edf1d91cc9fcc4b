package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaBillDao;
import kd.fi.fa.business.dao.impl.FaBillDaoOrmImpl;

/**
 * @Description 单据Dao工厂类
 */
public class FaBillDaoFactory {

    /** A new ORM dao bound to the entity on each call. */
    public static IFaBillDao getInstance(String entityName) {
        return new FaBillDaoOrmImpl(entityName);
    }
}

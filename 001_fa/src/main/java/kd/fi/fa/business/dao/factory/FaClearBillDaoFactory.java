/*
 * Returns a new clear bill dao bound to fa_clearbill on each call.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaClearDao;
import kd.fi.fa.business.dao.impl.FaClearDaoOrmImpl;

/**
 * 清理单Dao工厂类
 */
public class FaClearBillDaoFactory {

    public static IFaClearDao getInstance() {
        return new FaClearDaoOrmImpl();
    }
}

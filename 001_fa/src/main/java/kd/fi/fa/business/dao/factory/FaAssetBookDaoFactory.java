/*
 * Hands out the asset book dao; each call builds a new ORM instance, so callers share nothing.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaAssetBookDao;
import kd.fi.fa.business.dao.impl.FaAssetBookDaoOrmImpl;

/**
 * @Description 资产账簿Dao工厂类
 */
public class FaAssetBookDaoFactory {

    public static IFaAssetBookDao getInstance() {
        return new FaAssetBookDaoOrmImpl();
    }
}

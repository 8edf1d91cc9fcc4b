/*
 * Hands out the depreciation system dao; each call builds a new ORM instance, so callers share
 * nothing.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IAssetPolicyDao;
import kd.fi.fa.business.dao.impl.AssetPolicyDaoOrmImpl;

/**
 * @Description 折旧制度Dao工厂类
 */
public class AssetPolicyDaoFactory {

    public static IAssetPolicyDao getInstance() {
        return new AssetPolicyDaoOrmImpl();
    }
}

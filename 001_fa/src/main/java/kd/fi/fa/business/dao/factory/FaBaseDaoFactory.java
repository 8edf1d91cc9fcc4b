/*
 * Hands out the generic entity DAO. Every overload ends in a new FaBaseDaoOrmImpl bound to the
 * given entity name, and the one-argument form only fixes the database type to ORM.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.DBTypeEnum;
import kd.fi.fa.business.dao.IFaBaseDao;
import kd.fi.fa.business.dao.impl.FaBaseDaoOrmImpl;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 业务实体Dao对象工厂类
 */
public class FaBaseDaoFactory {

    public static IFaBaseDao getInstance(DBTypeEnum dbType, String entityName) {
        return new FaBaseDaoOrmImpl(entityName);
    }

    /**
     * 根据实体获取ORM
     * @param entityName
     * @return
     */
    @SdkDeprecated
    public static IFaBaseDao getInstance(String entityName) {
        return getInstance(DBTypeEnum.ORM, entityName);
    }
}

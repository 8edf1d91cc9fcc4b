/*
 * Hands out the financial card dao; the call without arguments asks for the ORM type.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.DBTypeEnum;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.impl.FaFinCardDaoOrmImpl;

/**
 * @Description 财务卡片Dao工厂类
 */
public class FaFinCardDaoFactory {

    /**
     * The database type is not read; each call returns a new ORM dao.
     */
    public static IFaFinCardDao getInstance(DBTypeEnum dbType) {
        return new FaFinCardDaoOrmImpl();
    }

    public static IFaFinCardDao getInstance() {
        return getInstance(DBTypeEnum.ORM);
    }
}

/*
 * Creates three kinds of card DAO, and each call returns a new object: FaRealCardDaoOrmImpl,
 * FaBaseRealCardDaoOrmImpl and FaAssetCardDaoOrmImpl. The DBTypeEnum argument is not read, so the
 * no-argument overloads, which pass ORM, return the same type as their parameterised forms.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.DBTypeEnum;
import kd.fi.fa.business.dao.IFaRealCardDao;
import kd.fi.fa.business.dao.impl.FaAssetCardDaoOrmImpl;
import kd.fi.fa.business.dao.impl.FaBaseRealCardDaoOrmImpl;
import kd.fi.fa.business.dao.impl.FaRealCardDaoOrmImpl;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 卡片工厂类
 */
public class FaRealCardDaoFactory {

    public static IFaRealCardDao getInstance(DBTypeEnum dbType) {
        return new FaRealCardDaoOrmImpl();
    }

    /**
     * 获取默认ORM实现
     */
    @SdkDeprecated
    public static IFaRealCardDao getInstance() {
        return getInstance(DBTypeEnum.ORM);
    }


    public static IFaRealCardDao getBaseInstance(DBTypeEnum dbType) {
        return new FaBaseRealCardDaoOrmImpl();
    }

    /**
     * Delegates to getBaseInstance with ORM, so it returns the same type as
     * getBaseInstance(DBTypeEnum).
     */
    public static IFaRealCardDao getBaseInstance() {
        return getBaseInstance(DBTypeEnum.ORM);
    }

    /**
     * Has no database-type overload and always constructs the asset-card implementation.
     */
    public static IFaRealCardDao getAssetCardInstance() {
        return new FaAssetCardDaoOrmImpl();
    }

}

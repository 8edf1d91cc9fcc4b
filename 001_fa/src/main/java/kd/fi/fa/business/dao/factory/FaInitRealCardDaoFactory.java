/*
 * Supplies the initial-card DAO. Both overloads return a fresh FaInitRealCardDaoOrmImpl, because
 * the database type argument is not read and the no-argument form only passes ORM.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.DBTypeEnum;
import kd.fi.fa.business.dao.IFaInitRealCardDao;
import kd.fi.fa.business.dao.impl.FaInitRealCardDaoOrmImpl;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 初始化卡片工厂类
 */
public class FaInitRealCardDaoFactory {

    public static IFaInitRealCardDao getInstance(DBTypeEnum dbType) {
        return new FaInitRealCardDaoOrmImpl();
    }

    /**
     * 获取默认ORM实现
     */
    @SdkDeprecated
    public static IFaInitRealCardDao getInstance() {
        return getInstance(DBTypeEnum.ORM);
    }

}

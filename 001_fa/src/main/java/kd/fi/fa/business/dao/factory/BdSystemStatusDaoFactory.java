/*
 * Hands out the system status dao; each call returns a new ORM instance that holds no state of its
 * own.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IBdSystemStatusDao;
import kd.fi.fa.business.dao.impl.BdSystemStatusDaoOrmImpl;

/**
 * @Description 系统状态Dao工厂类
 */
public class BdSystemStatusDaoFactory {

    public static IBdSystemStatusDao getInstance() {
        return new BdSystemStatusDaoOrmImpl();
    }
}

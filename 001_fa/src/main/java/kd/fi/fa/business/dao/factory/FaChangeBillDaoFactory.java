/*
 * Supplies a new generic dao on the department change entity fa_change_dept and a new change bill
 * generation service, one new instance on each call.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaDao;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.business.service.AssetChangeBillGenServiceImpl;
import kd.fi.fa.business.service.api.AssetChangeBillGenService;

/**
 * @Description 资产变更单Dao工厂类
 */
public class FaChangeBillDaoFactory {

    public static IFaDao getInstance() {
        return new FaDaoOrmImpl("fa_change_dept");
    }

    public static AssetChangeBillGenService getGenerateService() {
        return new AssetChangeBillGenServiceImpl();
    }
}

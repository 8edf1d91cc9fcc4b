/*
 * Returns a new generic dao bound to the entity named by FaDispatchBill.ENTITYNAME on each call.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.constants.FaDispatchBill;
import kd.fi.fa.business.dao.IFaDao;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;

/**
 * @Description 调拨单Dao工厂类
 */
public class FaDispatchBillDaoFactory {

    public static IFaDao getInstance() {
        return new FaDaoOrmImpl(FaDispatchBill.ENTITYNAME);
    }
}

/*
 * Clear bill dao bound to fa_clearbill, adding nothing to the generic dao.
 */
package kd.fi.fa.business.dao.impl;

import kd.fi.fa.business.dao.IFaClearDao;

/**
 * 清理单 ORM 实现
 */
public class FaClearDaoOrmImpl extends FaDaoOrmImpl implements IFaClearDao {

    public FaClearDaoOrmImpl() {
        super("fa_clearbill");
    }
}

package kd.fi.fa.business.dao.impl;

import kd.fi.fa.business.dao.IFaBillDao;

/**
 * ORM dao of a bill entity.
 */
public class FaBillDaoOrmImpl extends FaDaoOrmImpl implements IFaBillDao {

    public FaBillDaoOrmImpl(String entityName) {
        super(entityName);
    }
}

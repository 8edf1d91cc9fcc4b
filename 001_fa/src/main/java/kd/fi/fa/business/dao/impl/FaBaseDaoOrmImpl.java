package kd.fi.fa.business.dao.impl;

import kd.fi.fa.business.dao.IFaBaseDao;

/**
 * ORM dao of a base data entity.
 */
public class FaBaseDaoOrmImpl extends FaDaoOrmImpl implements IFaBaseDao {

    public FaBaseDaoOrmImpl(String entityName) {
        super(entityName);
    }
}

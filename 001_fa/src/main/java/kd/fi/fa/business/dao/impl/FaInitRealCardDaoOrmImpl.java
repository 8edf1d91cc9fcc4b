/*
 * Points the inherited ORM dao at the entity fa_initcard_real; it adds no methods of its own.
 */
package kd.fi.fa.business.dao.impl;

import kd.fi.fa.business.dao.IFaInitRealCardDao;

/**
 * ORM dao of fa_initcard_real.
 */
public class FaInitRealCardDaoOrmImpl extends FaDaoOrmImpl implements IFaInitRealCardDao {

    public FaInitRealCardDaoOrmImpl() {
        super("fa_initcard_real");
    }
}

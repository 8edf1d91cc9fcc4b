package kd.fi.fa.business.dao;

/**
 * Dao of a base data entity.
 */
public interface IFaBaseDao extends IFaDao {
}

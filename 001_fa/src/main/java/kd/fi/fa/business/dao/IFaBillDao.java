package kd.fi.fa.business.dao;

/**
 * Dao of a bill entity.
 */
public interface IFaBillDao extends IFaDao {
}

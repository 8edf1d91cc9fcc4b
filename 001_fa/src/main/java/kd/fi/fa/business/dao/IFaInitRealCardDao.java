package kd.fi.fa.business.dao;

/**
 * Dao of the initial real cards (fa_initcard_real).
 */
public interface IFaInitRealCardDao extends IFaBillDao {
}

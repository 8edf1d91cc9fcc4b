package kd.fi.fa.business.dao;

/**
 * 清理单数据库接口
 */
public interface IFaClearDao extends IFaDao {
}

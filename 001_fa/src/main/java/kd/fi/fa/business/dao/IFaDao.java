package kd.fi.fa.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 
 * 资产业务通用数据库接口
 * 
 *
 */
public interface IFaDao {
	
	
	/**
	 * 
	 * 通过主键查询对象
	 * 
	 * @param pk - 主键
	 * 
	 * @return - 数据对象
	 * 
	 * @deprecated
	 */
	@SdkDeprecated
	DynamicObject queryOne(Object pk);
	
	/**
	 * 
	 * 通过主键查询对象
	 * 
	 * @param entityId - 对象实体ID
	 * @param pk - 主键
	 * 
	 * @return - 数据对象
	 * 
	 * @deprecated
	 */
	@SdkDeprecated
	DynamicObject queryOne(String entityId, Object pk);
	
	/**
	 * 根据过滤条件查询并返回第一条
	 * 
	 * @param qFilter - 过滤条件
	 * 
	 * @return - 数据对象
	 */
	DynamicObject queryOne(QFilter qFilter);
	
	/**
	 * 根据过滤条件查询并返回第一条
	 * 
	 * @param qFilters - 过滤条件
	 * 
	 * @return - 数据对象
	 */
	DynamicObject queryOne(QFilter[] qFilters);
	
	/**
	 * 根据过滤条件查询并返回第一条
	 * 
	 * @param entityId - 对象实体ID
	 * @param qFilter - 过滤条件
	 * 
	 * @return - 数据对象
	 */
	DynamicObject queryOne(String entityId, QFilter qFilter);

	/**
	 * 根据过滤条件查询并返回第一条
	 * 
	 * @param entityId - 对象实体ID
	 * @param qFilters - 过滤条件
	 * 
	 * @return - 数据对象
	 */
	DynamicObject queryOne(String entityId, QFilter[] qFilters);
	
	
	/**
	 * 根据过滤条件查询并返回第一条
	 * 
	 * @param qFilter - 过滤条件
	 * @param selectProperties - 查询字段逗号分隔
	 * 
	 * @return - 数据对象
	 */
	DynamicObject queryOne(QFilter qFilter, String selectProperties);
	
	/**
	 * 根据过滤条件查询并返回第一条
	 * 
	 * @param qFilters - 过滤条件
	 * @param selectProperties - 查询字段逗号分隔
	 * 
	 * @return - 数据对象
	 */
	DynamicObject queryOne(QFilter[] qFilters, String selectProperties);
	
	/**
	 * 
	 * 根据过滤条件查询并返回第一条
	 * 
	 * @param entityId - 对象实体ID
	 * @param qFilter - 过滤条件
	 * @param selectProperties - 查询字段逗号分隔
	 * 
	 * @return - 数据对象
	 */
	DynamicObject queryOne(String entityId, QFilter qFilter, String selectProperties);

	/**
	 * 
	 * 根据过滤条件查询并返回第一条
	 * 
	 * @param entityId - 对象实体ID
	 * @param qFilters - 过滤条件
	 * @param selectProperties - 查询字段逗号分隔
	 * 
	 * @return - 数据对象
	 */
	DynamicObject queryOne(String entityId, QFilter[] qFilters, String selectProperties);
	
	/**
	 * 
	 * 根据过滤条件查询
	 * 
	 * @param qFilter - 过滤条件
	 * 
	 * @return - 数据对象
	 */
	DynamicObject[] query(QFilter qFilter);
	
	/**
	 * 
	 * 根据过滤条件查询
	 * 
	 * @param qFilters - 过滤条件
	 * 
	 * @return - 数据对象
	 */
	DynamicObject[] query(QFilter[] qFilters);
	
	/**
	 * 
	 * 根据过滤条件查询
	 * 
	 * @param entityId - 对象实体ID
	 * @param qFilter - 过滤条件
	 * 
	 * @return - 数据对象
	 */
	DynamicObject[] query(String entityId, QFilter qFilter);
	
	/**
	 * 
	 * 根据过滤条件查询
	 * 
	 * @param entityId - 对象实体ID
	 * @param qFilters - 过滤条件
	 * 
	 * @return - 数据对象
	 */
	DynamicObject[] query(String entityId, QFilter[] qFilters);
	
	/**
	 * 
	 * 根据过滤条件查询
	 * 
	 * @param qFilter - 过滤条件
	 * @param selectProperties - 查询字段逗号分隔
	 * 
	 * @return - 数据对象
	 */
	DynamicObject[] query(QFilter qFilter, String selectProperties);
	
	/**
	 * 
	 * 根据过滤条件查询
	 * 
	 * @param qFilters - 过滤条件
	 * @param selectProperties - 查询字段逗号分隔
	 * 
	 * @return - 数据对象
	 */
	DynamicObject[] query(QFilter[] qFilters, String selectProperties);
	
	/**
	 * 
	 * 根据过滤条件查询
	 * 
	 * @param entityId - 对象实体ID
	 * @param qFilter - 过滤条件
	 * @param selectProperties - 查询字段逗号分隔
	 * 
	 * @return - 数据对象
	 */
	DynamicObject[] query(String entityId, QFilter qFilter, String selectProperties);

	/**
	 * 
	 * 根据过滤条件查询
	 * 
	 * @param entityId - 对象实体ID
	 * @param qFilters - 过滤条件
	 * @param selectProperties - 查询字段逗号分隔
	 * 
	 * @return - 数据对象
	 */
	DynamicObject[] query(String entityId, QFilter[] qFilters, String selectProperties);
	
	/**
	 * 根据过滤条件查询
	 * 
	 * @param qFilter - 过滤条件
	 * @param selectProperties - 查询字段逗号分隔
	 * @param num - 查询记录的条数
	 * 
	 * @return - 数据对象
	 */
	DynamicObject[] query(QFilter qFilter, String selectProperties, int num);
	
	/**
	 * 
	 * 根据过滤条件查询
	 * 
	 * @param qFilters - 过滤条件
	 * @param selectProperties - 查询字段逗号分隔
	 * @param num - 查询记录的条数
	 * 
	 * @return - 数据对象
	 */
	DynamicObject[] query(QFilter[] qFilters, String selectProperties, int num);
	
	/**
	 * 
	 * 根据过滤条件查询
	 * 
	 * @param entityId - 对象实体ID
	 * @param qFilter - 过滤条件
	 * @param selectProperties - 查询字段逗号分隔
	 * @param num - 查询记录的条数
	 * 
	 * @return - 数据对象
	 */
	DynamicObject[] query(String entityId, QFilter qFilter, String selectProperties, int num);

	/**
	 * 
	 * 根据过滤条件查询
	 * 
	 * @param entityId - 对象实体ID
	 * @param qFilters - 过滤条件
	 * @param selectProperties - 查询字段逗号分隔
	 * @param num - 查询记录的条数
	 * 
	 * @return - 数据对象
	 */
	DynamicObject[] query(String entityId, QFilter[] qFilters, String selectProperties, int num);
	
	/**
	 * 
	 * 通过ID删除指定对象
	 * 
	 * @param pk - 主键
	 * 
	 * @return - 是否删除成功
	 */
	boolean deleteOne(Object pk);
	
	/**
	 * 
	 * 根据主键批量删除指定对象
	 * 
	 * @param pks - 主键集合
	 * 
	 * @return - 删除成功数量
	 */
	int delete(Object[] pks);
	
	/**
	 * 
	 * 根据过滤条件批量删除指定对象
	 * 
	 * @param qFilter - 过滤条件
	 * 
	 * @return 删除成功的数量
	 */
	int delete(QFilter qFilter);
	
	/**
	 * 
	 * 保存对象
	 * 
	 * @param dataEntity - 要保存的对象
	 * 
	 * @return - 对象ID
	 *
	 */
	Object saveOne(DynamicObject dataEntity);
	
	/**
	 * 
	 * 批量保存对象
	 * 
	 * @param dataEntities - 要保存的对象
	 * 
	 * @return - 保存成功后对象的ID集合
	 */
	Object[] save(DynamicObject[] dataEntities);

	/**
	 * 更新单据
	 * @param bill 要更新的单据
	 * @return
	 */
	boolean updateOne(DynamicObject bill);
	
	/**
	 * 
	 * 更新对象
	 * 
	 * @param dataEntities - 更新的对象
	 * 
	 * @return - 是否更新成功
	 * 
	 * @deprecated
	 */
	@SdkDeprecated
	boolean update(DynamicObject[] dataEntities);
	
	/**
	 * 
	 * 根据ID更新某个对象的字段值
	 * 
	 * @param ids - ID集合
	 * @param propName - 字段标识
	 * @param value - 字段值
	 * 
	 * @return - 是否更新成功
	 * 
	 * @deprecated
	 */
	@SdkDeprecated
	boolean update(Object[] ids, String propName, Object value);
	
	/**
	 * 
	 * 根据条件更新某个对象的字段值
	 * 
	 * @param filter - 更新条件
	 * @param propName - 字段标识
	 * @param value - 字段值
	 * 
	 * @return - 是否更新成功
	 */
	boolean update(QFilter filter, String propName, Object value);
	
	/**
	 * 
	 * 根据条件更新某个对象的字段值
	 * 
	 * @param filters - 更新条件
	 * @param propName - 字段标识
	 * @param value - 字段值
	 * 
	 * @return - 是否更新成功
	 */
	boolean update(QFilter[] filters, String propName, Object value);
	
	/**
	 * 
	 * 检查某个ID的对象是否存在
	 * 
	 * @param pk - 主键
	 * 
	 * @return - 是否存在
	 */
	boolean isExist(Object pk);
	
	/**
	 * 
	 * 根据过滤条件检查对象是否存在
	 * 
	 * @param qFilter - 过滤条件
	 * 
	 * @return - 是否存在
	 */
	boolean isExist(QFilter qFilter);
	
	/**
	 * 
	 * 根据过滤条件检查对象是否存在
	 * 
	 * @param qFilters - 过滤条件
	 * 
	 * @return - 是否存在
	 */
	boolean isExist(QFilter[] qFilters);
	
	/**
	 * 获取空数据对象
	 * @return
	 */
	DynamicObject getEmptyDynamicObject();
}

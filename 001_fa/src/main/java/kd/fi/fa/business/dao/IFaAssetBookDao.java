package kd.fi.fa.business.dao;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.validate.BillStatus;
import kd.fi.fa.business.constants.PCSubStatusEnum;

/**
 * 资产账簿数据库接口
 * 
 *
 */
public interface IFaAssetBookDao extends IFaBaseDao{
	
	/**
	 * 查询在相应组织下是否存在相同主账簿
	 */
	boolean isExistDepredMainBook(Object excludeBookId);
	
	/**
	 * 
	 * 根据账簿组织查询主账簿
	 * 
	 * @param orgId - 组织ID
	 * @return - 账簿
	 */
	DynamicObject queryMainBookByOrg(Object orgId);
	
	/**
	 * 查询资产属于的主账簿
	 * 
	 * @param cardId - 资产id
	 * @return - 主账簿
	 */
	DynamicObject queryMainBookByRealCard(Object cardId);
	
	/**
	 * 按组织查询资产账簿
	 * @param orgId
	 */
	DynamicObject[] queryAllBookByOrg(Object orgId);
	
	/**
	 * 
	 * 根据账簿ID查询账簿当前期间
	 * 
	 * @param bookId - 账簿ID
	 * 
	 * @return - 账簿当前期间
	 */
	DynamicObject queryCurrentPeriodByBook(Object bookId);
	
	/**
	 * 
	 * 根据账簿ID查询账簿使用币别
	 * 
	 * @param bookId - 账簿ID
	 * 
	 * @return - 资产账簿币别
	 */
	DynamicObject queryCurrencyByBook(Object bookId);
	
	/**
	 * 
	 * 根据账簿ID查询账簿所采用的折旧政策分录
	 * 
	 * @param bookId - 账簿ID
	 * 
	 * @return - 账簿折旧政策分录
	 */
	DynamicObjectCollection queryAssetPolicyEntriesByBook(Object bookId);
	
	/**
	 * 
	 * 根据主账簿和资产类别查询账簿设置的预计净残值率
	 * 
	 * @param mainBookId - 主账簿ID
	 * @param assetCatId - 资产类别ID
	 * 
	 * @return - 预计净残值率
	 */
	BigDecimal queryNetResidualValRateByBookAndCat(Object mainBookId, Object assetCatId);
	
	/**
	 * 
	 * 更新账簿的结转子状态
	 * 
	 * @param bookId - 主键
	 * @param pcSubStatus - 状态
	 * 
	 * @return - 是否更新成功
	 */
	boolean updatePCSubStatus(Object bookId, PCSubStatusEnum pcSubStatus);
	
	
	/**
	 * 通过主账簿ID获取组织ID
	 * @param bookId
	 * @return
	 */
	Long getOrgFromBook(Object bookId);
	
	/**
	 * 通过主账簿ID获取当前期间ID
	 * @param bookId
	 * @return
	 */
	Long getPeriodFromBook(Object bookId);
	
	/**
	 * 更新当前账簿期间
	 * @param bookId
	 * @param periodId
	 */
	void updateCurrentPeriod(final Object bookId, final Object periodId);
	
	/**
	 * 多组织下批量主账簿
	 * @param orgIds
	 * @return
	 */
	Map<Long, DynamicObject> queryMainBookByOrgIds(Set<Long> orgIds);
	
	/**
	 * 更新账簿状态
	 */
	void updateStatus(Object bookId, BillStatus status);

	/**
	 * 更新账簿启用标识："1" 已结束初始化，"0" 未结束
	 */
	void updateEnable(Object bookId, String enable);

}

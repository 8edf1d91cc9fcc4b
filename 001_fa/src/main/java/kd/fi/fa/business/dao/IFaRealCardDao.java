package kd.fi.fa.business.dao;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;
import kd.fi.fa.business.po.FaCardBusCtrDetailPo;
import kd.fi.fa.business.po.FaCardVersionParameter;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 
 * 实物卡片数据库接口
 * 
 *
 */
public interface IFaRealCardDao extends IFaBillDao{
	
	/**
	 * 
	 * 根据期初原始卡片信息批量复制生成期初实物卡片数据
	 * 
	 * @param cardIds - 期初实物卡片的主键数组
	 * @param dataHandler - 期初实物卡片数据处理器
	 * 
	 * @return - 初实物卡片与实物卡片的映射表(key:实物卡片, val:期初实物卡片)
	 * @deprecated
	 */
	@Deprecated
	Map<Object, Object> copyCards(Object[] cardIds, IBizSetCardDataHandler dataHandler);
	
	@Deprecated
	Map<Object, Object> copyCards(Object[] finCardIds, IBizSetCardDataHandler dataHandler, Long orgId,DynamicObjectCollection deprUseRelEntrys, Map<String, Long[]> depreUseTempMainFinLabelKeysMap,Object periodId);
	
	/**
	 * 
	 * 根据期初原始卡片信息批量复制生成期初实物卡片数据
	 * 
	 * @param finCardIds - 原始卡片主键数组
	 * @param dataHandler - 期初实物卡片数据处理器
	 * @param orgId - 账簿所属组织
	 * @param bookId - 资产账簿
	 * @param context - 卡片版本参数
	 * 
	 * @return - 实物卡片与原始卡片映射表
	 */
	Map<Object, Object> copyCards(Object[] finCardIds, IBizSetCardDataHandler dataHandler, Long orgId, Object bookId, FaCardVersionParameter context);
	
	
	/**
	 * 
	 * 将结束初始化的实物卡片，根据原始卡片映射表，批量还原到初始化开始前的数据状态
	 * 
	 * @param realCardIds - 实物卡片主键数组
	 * @param finSetCardMap - 实物卡片与原始卡片映射表
	 * @param status - 卡片作业状态
	 * @param dataHandler - 期初作业数据处理器
	 * 
	 * @return - 是否全部成功
	 */
	@Deprecated
	boolean restoreCards(Object[] realCardIds, Map<Object, Object> finSetCardMap, BizStatusEnum status, IBizSetCardDataHandler dataHandler);
	
	/**
	 * Deprecated restoreCards overload. Its parameters match the current overload below without
	 * the trailing FaCardVersionParameter. The boolean result tells whether every card was
	 * restored, so a false can follow partial work on some of the realCardIds. Like the other
	 * restoreCards overloads, it looks up cards through finSetCardMap, so that map needs an entry
	 * for each ID passed in.
	 */
	@Deprecated
	boolean restoreCards(Object[] realCardIds, Map<Object, Object> finSetCardMap, BizStatusEnum status, IBizSetCardDataHandler dataHandler, Object accId);
	
	/**
	 * 
	 * 将结束初始化的实物卡片，根据原始卡片映射表，批量还原到初始化开始前的数据状态
	 * 
	 * @param realCardIds - 实物卡片主键数组
	 * @param finSetCardMap - 实物卡片与原始卡片映射表
	 * @param status - 卡片作业状态
	 * @param dataHandler - 期初作业数据处理器
	 * @param accId - 资产账簿
	 * @param context - 卡片版本参数
	 * 
	 * @return - 是否全部成功
	 */
	boolean restoreCards(Object[] realCardIds, Map<Object, Object> finSetCardMap, BizStatusEnum status, IBizSetCardDataHandler dataHandler, Object accId, FaCardVersionParameter context);
	
	/**
	 * 
	 * 更新实物卡片作业状态
	 * 
	 * @param realCardId - 实物卡片主键
	 * @param bizStatus - 作业状态
	 * 
	 * @return - 是否更新成功
	 * @deprecated
	 */
	@Deprecated
	boolean updateBizStatus(Object realCardId, BizStatusEnum bizStatus);
	
	/**
	 * 
	 * 批量更新实物卡片作业状态
	 * 
	 * @param realCardIds - 实物卡片主键
	 * @param bizStatus - 作业状态
	 * 
	 * @return - 是否更新成功
	 * @deprecated
	 */
	@Deprecated
	@SdkDeprecated
	boolean batchUpdateBizStatus(Object[] realCardIds, BizStatusEnum bizStatus);
	/**
	 * 
	 * 会计核算-批结批量更新实物卡片作业状态 未批结 待批结 批结
	 * 
	 * @param realCardIds - 实物卡片ID
	 * @param source - 原状态
	 * @param target -目标状态
	 * @param taskIds - FID
	 * @param commitPeriodId -当前期间
	 * @param bookId - 资产账簿
	 */
	void batchUpdateBizStatus(Object[] realCardIds, BizStatusEnum source, BizStatusEnum target, Set<Long> taskIds,Object commitPeriodId, String bookId);
	/**
	 * 
	 * 会计核算-批结批量更新实物卡片作业状态 未批结 待批结 批结
	 * 
	 * @param realCardIds - 实物卡片ID
	 * @param source - 原状态
	 * @param bizStatuslist -目标状态
	 * @param taskIds - FID
	 * @param commitPeriodId -当前期间
	 * @param bookId - 资产账簿
	 */
	void batchUpdateBizStatus(Object[] realCardIds, BizStatusEnum source, List<BizStatusEnum> bizStatuslist, Set<Long> taskIds,Object commitPeriodId, String bookId);

	/**
	 * 
	 * 会计核算-批结批量锁定实物卡片
	 * 
	 * @param source - 原状态
	 * @param noBizStatuslist -不锁定状态
	 * @param faCardBusCtrDetailPos - 卡片业务控制明细
	 */
	void batchLockCard2Book(BizStatusEnum source, List<BizStatusEnum> noBizStatuslist,Map<Long, FaCardBusCtrDetailPo> faCardBusCtrDetailPos);
	
	/**
	 * 
	 * 会计核算-批结批量锁定实物卡片
	 * 
	 * @param source - 原状态
	 * @param noBizStatuslist -不锁定状态
	 * @param faCardBusCtrDetailPos - 卡片业务控制明细
	 * @param curPeriodMap - 当前期间
	 */
	void batchLockCard2Book(BizStatusEnum source, List<BizStatusEnum> noBizStatuslist,Map<Long, FaCardBusCtrDetailPo> faCardBusCtrDetailPos,Map<String,Object> curPeriodMap);
	
	/**
	 * 
	 * 会计核算-批结批量解锁实物卡片
	 *
	 * @param faCardBusCtrDetailPos - 卡片业务控制明细
	 */
	void batchUnLockCard2Book(Map<Long, FaCardBusCtrDetailPo> faCardBusCtrDetailPos);
	
	/**
	 * 
	 * 根据账簿组织、账簿、原始卡片单据编号查询实物卡片
	 * 
	 * @param companyId - 财务组织
	 * @param bookId - 资产账簿
	 * @param finOrignalIds - 原始卡片单据编号
	 * @return - 实物卡片数据
	 */
	DynamicObject[] queryCardBySrcNumber(Long companyId, Object bookId, Set<String> finOrignalIds);
	
	/**
	 * 
	 * 根据账簿组织、账簿、原始卡片单据编号删除实物卡片
	 * 
	 * @param companyId - 财务组织
	 * @param bookId - 资产账簿
	 * @param finOrignalIds - 原始卡片单据编号
	 * @return - 删除实例个数
	 */
	int deleteCardBySrcNumber(Long companyId, Object bookId, Set<String> finOrignalIds);
	
	/**
	 * 
	 * 根据主键查询实物卡片的作业状态
	 * 
	 * @param realCardId - 实物卡片主键
	 * 
	 * @return - 作业状态
	 */
	BizStatusEnum queryBizStatusByPk(Object realCardId);
	
	/**
	 * 检查账簿，是否存在期初未审核实物卡片
	 * @param finbookid
	 * @return
	 */
	Optional<String> checkExistInitRealCardUnAudited(Object finbookid);
}

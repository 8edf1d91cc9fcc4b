/*
 * Builds the record locks for asset disposal bills, and save, unaudit and other disposal
 * operations inherit it. For each bill, setClearId2RealSetMap turns every detail row into a
 * "billId-clearBillId-realCardId" key. It does this for the bill being processed and, when
 * billId2DbBillMap holds one, for its stored copy. setlockedEntityNameAndData then queries the
 * matching fa_cleardetail_base rows and groups them as LockedBaseData under
 * "clearBillId-realCardId". setLockDataSet hands each bill id its groups, for the current keys in
 * lockedDataSetMap and for the stored keys in oldLockedDataSetMap. onPreparePropertys loads the
 * two detail fields that the key building reads.
 */
package kd.fi.fa.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.pclock.PcLockConfigBillNoConstants;
import kd.fi.fa.business.pclock.po.LockedBaseData;
import kd.fi.fa.common.util.Fa;

/**
 * 资产处置	供单据操作插件继承
 *
 * */
public class FaDisposalCommOp  extends AbstractPcLockOperationServicePlugIn {
	
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        
        // Without these two field keys, the detail rows read in setClearId2RealSetMap would lack
        // the clear bill id and real card id.
        fieldKeys.add("clearbill.clearbill.id");
        fieldKeys.add("realcard.id");
        
    }
	
	@Override
	protected void setPcLockCofig() {
		// Registers the disposal lock configuration code in the inherited list, so the base class
		// can pick the lock settings.
		super.pcLockCofigBillNoList.add(PcLockConfigBillNoConstants.FA_DISPOSAL_CONFIG_01); //资产处置
	}
	

	@Override
	protected void setlockedEntityNameAndData(DynamicObject[] bills) {
		Set<String> clearId2RealSet = new HashSet<>(2000);
		Set<String> oldClearId2RealSet = new HashSet<>(2000);
		Set<String> allClearId2RealSet = new HashSet<>(2000);
		for (DynamicObject dataEntity : bills) {
			//1.	获取单据ID、清理单据、实物卡片
			//当前单据
			setClearId2RealSetMap(clearId2RealSet, dataEntity);
			
			//原单据
			if (billId2DbBillMap != null) {
				// The stored-bill map is keyed by the primary key followed by a dot, so the lookup
				// appends the same suffix.
				DynamicObject oldBill = billId2DbBillMap.get(dataEntity.getPkValue()+".");
				if (oldBill != null) {
					setClearId2RealSetMap(oldClearId2RealSet, oldBill);
				}
			}
		}
		
		allClearId2RealSet.addAll(clearId2RealSet);
		allClearId2RealSet.addAll(oldClearId2RealSet);
		// With no detail rows in either version, nothing is queried and both lock maps stay
		// untouched.
		if (allClearId2RealSet.isEmpty()) {
			//无明细业务数据，跳过处理
			return;
		}
		
		//2.	获取清理清单
		//2.1	拼装筛选条件
		Set<Long> clearIdSet = allClearId2RealSet.stream().map(v->v.split("-")[1]).map(Long::valueOf).collect(Collectors.toSet());
		// The two IN filters match any pairing of the collected clear bills and cards, so rows for
		// pairs no bill holds can come back. Such rows get grouped but are never handed to a bill,
		// because setLockDataSet only copies groups whose exact "clearId-realId" key a bill
		// produced.
		Set<Long> realCardIdSet = allClearId2RealSet.stream().map(v->v.split("-")[2]).map(Long::valueOf).collect(Collectors.toSet());
		String selectFields = Fa.comma("id","clearbill","realcard","assetnumber");
		QFilter[] filters = new QFilter[] {
				new QFilter("clearbill","in",clearIdSet),
				new QFilter("realcard","in",realCardIdSet) };
		
		//2.2	查询清理清单基础表
		DynamicObjectCollection clearDetailBaseList = QueryServiceHelper.query("fa_cleardetail_base", selectFields, filters);
		// No clear detail rows means there is nothing to lock, so the method returns before
		// building any lock data.
		if (clearDetailBaseList.isEmpty()) {
			//清理清单基础表无数据，跳过处理
			return;
		}
		
		//3.	构建资产处置、清理清单（清理清单基础表）锁信息
		Map<String,Set<LockedBaseData>> lockedBaseDataMap = new HashMap<>(clearDetailBaseList.size());
		for(DynamicObject clearDetailBase : clearDetailBaseList) {
			LockedBaseData lockedBaseData = new LockedBaseData();
			lockedBaseData.setLockedEntityName("fa_cleardetail_base");
			lockedBaseData.setLockedDataId(clearDetailBase.getLong("id"));
			// The clear detail row id serves as both the locked data id and the master id.
			lockedBaseData.setLockedDataMasterId(clearDetailBase.getLong("id"));
			lockedBaseData.setLockedDataNum(clearDetailBase.getString("assetnumber"));
			//以清理单ID、实物卡片ID方式分组
			Long clearId = clearDetailBase.getLong("clearbill");
			Long realId = clearDetailBase.getLong("realcard");
			// Example: a row with clearbill 7 and realcard 9 lands in the set under "7-9";
			// duplicates of the same pair share that set.
			Set<LockedBaseData> lockedBaseDataSet = lockedBaseDataMap.computeIfAbsent(clearId+"-"+realId, v-> new HashSet<>());
			lockedBaseDataSet.add(lockedBaseData);
		}
		
		//4.	当前页面锁数据赋值
		setLockDataSet(clearId2RealSet, lockedBaseDataMap, lockedDataSetMap);
		
		//5.	旧页面锁数据赋值
		setLockDataSet(oldClearId2RealSet, lockedBaseDataMap, oldLockedDataSetMap);
	}
	
	//缓存清理单、物卡ID集合
	private void setClearId2RealSetMap(Set<String> clearId2RealSet, DynamicObject dataEntity) {
		// Each detail row adds one key. The pk prefix keeps identical clear/card pairs on
		// different bills apart, and the set collapses repeats within one bill.
		DynamicObjectCollection detailList = dataEntity.getDynamicObjectCollection("detail");
		for(DynamicObject detail : detailList) {
			Long clearId = detail.getLong("clearbill.clearbill.id"); //清理单ID
			Long realId = detail.getLong("realcard.id"); //实物卡片ID
			clearId2RealSet.add(dataEntity.getPkValue()+"-"+clearId+"-"+realId);
		}
	}
	
	
	
	/**
	 * 组装锁数据
	 * 
	 * @param clearId2RealSet			：包含 -> 业务单据id-清理单ID-实物卡片ID -> 业务单据id
	 * @param lockedBaseDataMap			：包含 -> 清理单ID-实物卡片ID -> 清理清单基础表的数据
	 * @param resultMap					：包含 -> 锁信息LockedDataSet
	 */
	private void setLockDataSet(Set<String> clearId2RealSet,Map<String,Set<LockedBaseData>> lockedBaseDataMap,Map<Object,Set<LockedBaseData>> resultMap) {
		// Example: "100-7-9" splits at the first dash into bill id 100 and pair key "7-9". If
		// "7-9" was grouped, all its LockedBaseData join resultMap[100]; otherwise that key is
		// skipped.
		for(String dis2ClearId2Real : clearId2RealSet) {
			//业务单ID
			Long disposalId = Long.valueOf(dis2ClearId2Real.substring(0, dis2ClearId2Real.indexOf("-")));
			//清理单ID-实物卡片ID
			String clearId2Real = dis2ClearId2Real.substring(dis2ClearId2Real.indexOf("-")+1);
			//对应锁定的清理单ID-实物卡片ID时
			if(lockedBaseDataMap.containsKey(clearId2Real)) {
				Set<LockedBaseData> lockedBaseDataSet = resultMap.computeIfAbsent(disposalId, v-> new HashSet<>());
				lockedBaseDataSet.addAll(lockedBaseDataMap.get(clearId2Real));
			}
		}
	}
}

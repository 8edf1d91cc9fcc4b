/*
 * Checks change bills against the current accounting period of the organization's asset books and
 * against the future-change settings. Books, the bill-level FUTURE_CHANG_TYPE parameter, the
 * per-org futurechangesystemparameter values and the FUTURE_CHANG_ORGIDS map are loaded once for
 * all bills. Each bill is then checked in turn. A change date outside the current period is
 * allowed only for real changes when future business is switched on, and such a change may not
 * touch the two excluded items. Cards must also not appear on future real change bills that
 * already generated vouchers.
 */
package kd.fi.fa.opplugin.changebill;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.enums.FutureChangeTypeEnum;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

public class FaChangeBillFeatureValidator extends AbstractValidator{
	/**
	 * Change items a future real change may not include; sized for its two entries with load
	 * factor 1 so it never rehashes.
	 */
	private static Set<String> excludeItemSet = new HashSet<>(2, 1);
	
	/**
	 * Future-change type values (TWO and THREE) that count as future business being enabled,
	 * whether they come from the bill parameter or the system parameter.
	 */
	private static Set<String>  futureParameterSet = new HashSet<>(2, 1);

	static {
		excludeItemSet.add("realaccountdate");
		excludeItemSet.add("usestatus");

		futureParameterSet.add(FutureChangeTypeEnum.TWO.getValue());
		futureParameterSet.add(FutureChangeTypeEnum.THREE.getValue());
	}
	
	@Override
	public void validate() {
		// When the tax-depreciation switch is on for these bills, none of the checks below run.
		Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
		if (isTaxDepre)
			return;
		List<Long> orgIdList = Arrays.stream(dataEntities).map(v -> v.getDataEntity().getLong(Fa.id("org")))
				.collect(Collectors.toList());
		/**
		 * 提前批量查询
		 */
		Map<Long, List<DynamicObject>> orgId2NormalBooks = FaBizUtils.loadAllNormalBooksByOrgIds(orgIdList);
		// The bill parameter is read once for all bills and defaults to FutureChangeTypeEnum.ONE;
		// the org-level values that follow are keyed by org id.
		String billParamV = FaBillParamUtils.queryOne(null, null, null, "FUTURE_CHANG_TYPE", FutureChangeTypeEnum.ONE.getValue());
		Map<Long, String> orgId2ChSysParam =SystemParamHelper.batchGetStringParam("futurechangesystemparameter", orgIdList, FutureChangeTypeEnum.ONE.getValue());
		Map<Long, DynamicObject> futureChangOrgIdsMap = FaBillParamUtils.batchQueryParamMap("FUTURE_CHANG_ORGIDS", "", orgIdList);
		String opKey = getOperateKey();
		for (ExtendedDataEntity dataEntity : super.dataEntities) {
			DynamicObject changeBill = dataEntity.getDataEntity();
			long orgId = changeBill.getLong(Fa.id("org"));
			List<DynamicObject> normalBooks = orgId2NormalBooks.get(orgId);
			if (normalBooks == null || normalBooks.isEmpty()) {
				// Throwing here aborts the whole batch instead of flagging just this bill.
				throw new KDBizException(ResManager.loadKDString("根据核算组织找不到资产账簿，请检查资产账簿。","FaBizUtils_3", "fi-fa-business"));
			}
			// A non-empty result names the books whose current period the change date falls
			// outside; when it is empty, all the period checks below are skipped.
			String bookNames = FaOpUtils.checkAssetBookDate(normalBooks.toArray(new DynamicObject[0]), changeBill, "changedate");
			DynamicObject bill = dataEntity.getDataEntity();
			DynamicObjectCollection changeFieldEntry= bill.getDynamicObjectCollection("fieldentry");
			String chtypeDetail = bill.getString("chtypedetail");
			// The stored change type detail is kept only on unaudit when it is present; every
			// other operation recomputes it from the field entries so it matches the current rows.
			if(!"unaudit".equals(opKey)||chtypeDetail == null) {
				BusyTypeDetailEnum changeTypeDetail = FaChangeBillUtil.getChangeTypeDetail(changeFieldEntry);
				chtypeDetail = changeTypeDetail.getValue();
			}
			String fuChSysPara = orgId2ChSysParam.get(orgId);
			// 记账日期不在账簿当前期间时的校验
			if(!bookNames.isEmpty()) {
				// Only a real change may carry an out-of-period date, and only when future
				// business is on, meaning not the case where the system parameter is ONE and the
				// bill parameter is neither TWO nor THREE; anything else goes to the else branch.
				if (chtypeDetail.equals(BusyTypeDetailEnum.REAL_CHG.getValue()) && !(fuChSysPara.equals(FutureChangeTypeEnum.ONE.getValue())&&!futureParameterSet.contains(billParamV))) {
						/**
						 * 检查当前组织下是否所有账簿都属于统一期间(若属于不等期间，则变更单不启用)
						 */
						DynamicObject assetBook = FaBizUtils.checkAllBooksCurPeriod(normalBooks);
						// A null book means the org's books are not all in the same current
						// period.
						if (assetBook == null) {
							addErrorMessage(dataEntity, ResManager.loadKDString("核算组织对应的账簿当前期间不一致。",
									"FaChangeBillFeatureValidator_1", "fi-fa-opplugin"));
							continue;
						}
						Date startDate =assetBook.getDate(Fa.dot(new String[] {"curperiod","begindate"})); 
						Date changeDate = changeBill.getDate("changedate");
						/**
						 * 校验结论：记账日期小于对应账簿的当前期间开始日期，不能进行此操作
						 */
						if (changeDate != null && changeDate.before(startDate)) {
							addErrorMessage(dataEntity, ResManager.loadKDString("记账日期早于账簿当前期间，不允许操作。",
									"FaChangeBillFeatureValidator_2", "fi-fa-opplugin"));
							continue;
						}
				} else {
					String msgCaption = ResManager.loadKDString("记账日期不在账簿当前期间", "FaChangeBillFeatureValidator_0", "fi-fa-opplugin" );
					addErrorMessage(dataEntity, String.format("%s:%s",msgCaption, bookNames));
					continue;
				}
				// With system parameter ONE, future business also needs the bill parameter to be
				// TWO or THREE and the org to be in the FUTURE_CHANG_ORGIDS map; if either is
				// missing, the bill is rejected.
				if (fuChSysPara.equals(FutureChangeTypeEnum.ONE.getValue())&&(!futureParameterSet.contains(billParamV) || futureChangOrgIdsMap.get(orgId) == null) ) {
					addErrorMessage(dataEntity, ResManager.loadKDString("记账日期在未来期间，系统参数\"未来实物业务\"未开启，不支持做未来实物业务。","FaChangeBillFeatureValidator_3", "fi-fa-opplugin"));
					continue;
				} else if (fuChSysPara.equals(FutureChangeTypeEnum.ONE.getValue())&&futureParameterSet.contains(billParamV)||futureParameterSet.contains(fuChSysPara)){
					/**
					 * 未来实物变更不能包含启用日期、使用状态变更项
					 */
					boolean include = FaChangeBillUtil.checkChangeItemIn(changeFieldEntry, excludeItemSet);
					if (include) {
						addErrorMessage(dataEntity, ResManager.loadKDString("未来实物变更不能包含启用日期、使用状态两个变更项。","FaChangeBillFeatureValidator_4", "fi-fa-opplugin"));
						continue;
					}
				}
			}
			// The main book's current period end date is the date bound passed to the search for
			// other change bills on the same real cards.
			DynamicObject assetBook = FaBizUtils.getMainBook(normalBooks);					
			DynamicObject curPeriodDy = assetBook.getDynamicObject("curperiod");
			//主账簿当前期间结束日期
			Date endDate = curPeriodDy.getDate("enddate");
			DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
			// Keyed by real card id, so a card listed on several field entries appears only once.
			Map<Long,String> realId2numberMap = new HashMap<>(fieldEntry.size(),1);
			for (DynamicObject fieldEntryDy : fieldEntry) {
				realId2numberMap.put(fieldEntryDy.getLong(Fa.id("realcard1")), fieldEntryDy.getString("realcard1.number"));
			}
			DynamicObjectCollection changeBill4Real = FaChangeBillUtil.getChangeBill4Real(orgId, endDate, realId2numberMap.keySet());
			if (changeBill4Real != null && !changeBill4Real.isEmpty()) {
				// 卡片在未来实物业务变更单N已生成凭证
				Set<String> billNos = FaChangeBillUtil.getGenVoucherChangeBillNoV2(changeBill4Real);
				// This error does not skip the bill, so the financial-change check below still
				// runs and can add a second message.
				if (billNos != null && billNos.size() > 0) {
					addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片在未来实物业务变更单%s已生成凭证。",
							"FaChangeBillFeatureValidator_5", "fi-fa-opplugin"), billNos.toString()));
				}
			}
			//财务卡片
			if (chtypeDetail.equals(BusyTypeDetailEnum.FIN_CHG.name())) {
				// 检查卡片是否存在未来实物业务
				Set<String> billNumbers = FaChangeBillUtil.checkHaveFutureRealChangeBillV2(changeBill4Real,
						 realId2numberMap,fuChSysPara,billParamV,futureChangOrgIdsMap.get(orgId));
				if (billNumbers != null && billNumbers.size() > 0) {
					addErrorMessage(dataEntity,String.format(ResManager.loadKDString("卡片编码“%s”存在未来实物业务，开启“未来实物业务”相应参数或删除未来实物业务。",
							"FaChangeBillFeatureValidator_6", "fi-fa-opplugin"), billNumbers.toString()));
				}
			}
		}
		
	}

}

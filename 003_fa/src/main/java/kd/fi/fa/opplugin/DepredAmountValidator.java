/*
 * Checks that the depreciated amount entered on financial cards stays within the maximum that the
 * asset policy and the card dates allow. The check skips every bill when the tax-depreciation
 * switch is on. It accepts either asset cards, reading the financial cards from their finentry
 * rows, or financial cards directly. validate builds the list of financial cards plus a map from
 * each card id to the bill that receives its error, then hands both to getErrInfo. getErrInfo
 * batch-loads policy entries by depreciation system and asset category. It then compares each
 * card's amount with a count of days or periods derived from its real account date and financial
 * account date.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.DepreTimeEnum;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.utils.FaAssetCardUtils;

/**
 *　校验已提折旧期数/天数是否符合规范
 *
 */
public class DepredAmountValidator extends AbstractValidator {
	private static final Log log = LogFactory.getLog(DepredAmountValidator.class);

	@Override
	public void validate() {

		// When FinSwitchUtils reports tax depreciation for these bills, the method returns before
		// any card is read, so no errors are raised.
		Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Fin(super.dataEntities);
		if (isTaxDepre){
			return;
		}

		List<DynamicObject> finCards = new ArrayList<>(16);

		String entityKey = getEntityKey();
		// Maps financial card id to the bill that receives that card's error messages in
		// getErrInfo.
		Map<Long, ExtendedDataEntity> map = new HashMap<>(dataEntities.length);

		// 资产卡片
		if ("fa_asset_card".equals(entityKey)) {

			List<DynamicObject> assetCardFinList = new ArrayList<>(dataEntities.length);
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject assetCard = dataEntity.getDataEntity();
				// Finentry rows without a fincard are skipped, so they are neither checked nor
				// mapped.
				DynamicObjectCollection assetCardFins = assetCard.getDynamicObjectCollection("finentry");
				for (DynamicObject entry : assetCardFins) {
					DynamicObject finCard = entry.getDynamicObject("fincard");
					if (Objects.isNull(finCard)) {
						continue;
					}
					assetCardFinList.add(finCard);
					map.put(finCard.getLong("id"), dataEntity);
				}
			}

			// Without the assetCardFinInfo option variable, the cards are reloaded by id with the
			// fields getErrInfo reads. With the variable, FaAssetCardUtils supplies them from the
			// operation option.
			boolean containsFinInfo = getOption().containsVariable("assetCardFinInfo");
			if (!containsFinInfo) {
				List<Long> finCardIds = assetCardFinList.stream().map(card -> card.getLong("id")).collect(Collectors.toList());
				finCards = queryFinCardDynObjList(finCardIds);
			} else {
				DynamicObject[] assetCardFinInfos = FaAssetCardUtils.getFinCardsForOperate(getOption(), null, assetCardFinList);
				finCards = Arrays.asList(assetCardFinInfos);
				for (DynamicObject finCard : finCards) {
					long finCardId = finCard.getLong("id");
					// A returned card that no finentry row referenced is attached to the first
					// bill, so its errors still have a target.
					if (!map.containsKey(finCardId)) {
						ExtendedDataEntity curDataEntity = dataEntities[0];
						map.put(finCardId, curDataEntity);
					}
				}
			}
		}

		// 财务卡片
		if ("fa_card_fin".equals(entityKey)) {

			// For financial-card bills, each bill is itself the card, so the fields getErrInfo
			// reads must already be loaded on the bill.
			finCards = Arrays.stream(getDataEntities()).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
			for (ExtendedDataEntity dataEntity : getDataEntities()) {
				DynamicObject finCard = dataEntity.getDataEntity();
				if (finCard != null) {
					map.put(finCard.getLong("id"), dataEntity);
				}
			}
		}

		getErrInfo(finCards, map);
	}

	/**
	 * Loads fa_card_fin by id with exactly the fields that getErrInfo reads, including the nested
	 * book, policy and real-card fields.
	 */
	private List<DynamicObject> queryFinCardDynObjList(List<Long> finCardIdList) {
		QFilter[] filters = {new QFilter("id", "in", finCardIdList)};
		String selectFields =
			String.join(",", "assetbook.depresystem", "assetbook.periodtype", "assetcat", "realcard.realaccountdate", "realcard.sourceflag", "depredamount", "depremethod",
				"finaccountdate");
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fa_card_fin", selectFields, filters);
		return Arrays.asList(dynamicObjects);
	}

	/**
	 * The first pass collects category and depreciation-system ids so that policy entries are
	 * fetched in one batch. The second pass checks each card against its entry.
	 */
	private void getErrInfo(List<DynamicObject> validatorParamList, Map<Long, ExtendedDataEntity> map) {

		// 存储资产政策设置参数
		Set<Long> assetCatIdSet = new HashSet<>(validatorParamList.size());
		Set<Long> depreSystemIdSet = new HashSet<>(validatorParamList.size());

		for (DynamicObject findCard : validatorParamList) {
			assetCatIdSet.add((Long)findCard.getDynamicObject("assetcat").getPkValue());
			depreSystemIdSet.add((Long)findCard.getDynamicObject("assetbook").getDynamicObject("depresystem").getPkValue());
		}

		// Result maps depreciation system id to a map from asset category id to that category's
		// policy entry.
		Map<Long, Map<Long, DynamicObject>> depreSystemAndCatBatch = AssetPolicyUtil.getByDepreSystemAndCatBatch(depreSystemIdSet, assetCatIdSet);
		boolean amountMExpectUse = FaBizUtils.getCacheParam("allowPreusingAmountMExpectUse");
		List<String> sourceFlagList = getSourceFlagList();

		for (DynamicObject findCard : validatorParamList) {

			long finCardId = findCard.getLong("id");
			// intValue drops any fractional part, so an entered 2.5 is compared as 2.
			int depredamount = findCard.getBigDecimal("depredamount").intValue();
			DynamicObject depremethod = findCard.getDynamicObject("depremethod");
			String sourceFlag = findCard.getString("realcard.sourceflag");

			// Only the five source flags from getSourceFlagList are checked, and a zero amount
			// never fails, so such cards are skipped.
			if (!sourceFlagList.contains(sourceFlag) || depredamount == 0) {
				continue;
			}

			Long depreSystemId = (Long)findCard.getDynamicObject("assetbook").getDynamicObject("depresystem").getPkValue();
			Map<Long, DynamicObject> assetCat2DepreSystemEntry = depreSystemAndCatBatch.get(depreSystemId);
			if (assetCat2DepreSystemEntry.isEmpty()) {
				log.info("\u6839\u636e\u8d44\u4ea7\u653f\u7b56ID\uff1a{} \u83b7\u53d6\u4e0d\u5230 Map<\u8d44\u4ea7\u7c7b\u522bid, \u8d44\u4ea7\u653f\u7b56\u5206\u5f55>>",depreSystemId);
				continue;
			}

			Long assetCatId = (Long)findCard.getDynamicObject("assetcat").getPkValue();
			DynamicObject depreSystemEntryDynObj = assetCat2DepreSystemEntry.get(assetCatId);

			if (Objects.isNull(depreSystemEntryDynObj)) {
				log.info("\u6839\u636e\u8d44\u4ea7\u7c7b\u522bID\uff1a{} \u83b7\u53d6\u4e0d\u5230\u8d44\u4ea7\u653f\u7b56\u5206\u5f55",assetCatId);
				continue;
			}

			// When the allowPreusingAmountMExpectUse parameter is true, every card that found a
			// policy entry skips the amount checks below.
			if (amountMExpectUse) {
				continue;
			}

			String depretime = depreSystemEntryDynObj.getString("depretime");
			Date realaccountdate = findCard.getDate("realcard.realaccountdate");
			Date finaccountDate = findCard.getDate("finaccountdate");
			Object periodTypeId = findCard.getDynamicObject("assetbook").getDynamicObject("periodtype").getPkValue();

			// Type "51" counts days. The maximum is getDiffDays from the real account date to the
			// begin date of the period containing the financial account date. Example: a maximum
			// of 30 with 31 entered gives error DepredAmountValidator_1 showing 30.
			if (depremethod != null && "51".equals(depremethod.getString("type"))) {

				DynamicObject finaccountDatePeriod = PeriodUtil.getPeriodByDate(finaccountDate, "beginDate", (Long)periodTypeId);
				Date periodBeginDate = finaccountDatePeriod.getDate("beginDate");
				int diffDays = DateUtil.getDiffDays(realaccountdate, periodBeginDate);
				if (depredamount > diffDays) {
					// 录入的已折旧天数超过根据资产政策应计提的最大天数：%s
					String errMsg = String.format(ResManager.loadKDString("\u5f55\u5165\u7684\u5df2\u6298\u65e7\u5929\u6570\u8d85\u8fc7\u6839\u636e\u8d44\u4ea7\u653f\u7b56\u5e94\u8ba1\u63d0\u7684\u6700\u5927\u5929\u6570\uff1a%s\u3002", "DepredAmountValidator_1",
						"fi-fa-opplugin", new Object[] {}), diffDays);
					addErrorMessage(map.get(finCardId), errMsg);
				}

			} else if (depremethod != null && !"5".equals(depremethod.getString("type"))) {

				int diffBetweenPeriods = PeriodUtil.getDiffBetweenPeriods(realaccountdate, finaccountDate, periodTypeId);
				// Zero periods between the two dates makes any positive amount an error that
				// reports 0, before the policy's depretime is considered.
				if (diffBetweenPeriods == 0 && depredamount > 0) {
					// 录入的已折旧期数超过根据资产政策应计提的最大期数：%s
					String errMsg = String.format(ResManager.loadKDString("\u5f55\u5165\u7684\u5df2\u6298\u65e7\u671f\u6570\u8d85\u8fc7\u6839\u636e\u8d44\u4ea7\u653f\u7b56\u5e94\u8ba1\u63d0\u7684\u6700\u5927\u671f\u6570\uff1a%s\u3002", "DepredAmountValidator_0", "fi-fa-opplugin",
						new Object[] {}), diffBetweenPeriods);
					addErrorMessage(map.get(finCardId), errMsg);
				} else if (DepreTimeEnum.NEW.name().equals(depretime) && depredamount > diffBetweenPeriods) {
					// 录入的已折旧期数超过根据资产政策应计提的最大期数：%s。
					String errMsg = String.format(ResManager.loadKDString("\u5f55\u5165\u7684\u5df2\u6298\u65e7\u671f\u6570\u8d85\u8fc7\u6839\u636e\u8d44\u4ea7\u653f\u7b56\u5e94\u8ba1\u63d0\u7684\u6700\u5927\u671f\u6570\uff1a%s\u3002", "DepredAmountValidator_0", "fi-fa-opplugin",
						new Object[] {}), diffBetweenPeriods);
					addErrorMessage(map.get(finCardId), errMsg);
				} else if (DepreTimeEnum.CLEAR.name().equals(depretime) && depredamount > (diffBetweenPeriods - 1)) {
					// 录入的已折旧期数超过根据资产政策应计提的最大期数：%s。
					String errMsg = String.format(ResManager.loadKDString("\u5f55\u5165\u7684\u5df2\u6298\u65e7\u671f\u6570\u8d85\u8fc7\u6839\u636e\u8d44\u4ea7\u653f\u7b56\u5e94\u8ba1\u63d0\u7684\u6700\u5927\u671f\u6570\uff1a%s\u3002", "DepredAmountValidator_0", "fi-fa-opplugin",
						new Object[] {}), diffBetweenPeriods - 1);
					addErrorMessage(map.get(finCardId), errMsg);
				}
			}
		}
	}

	/**
	 * Returns a new list on each call, holding the five source flags whose cards are checked.
	 */
	private List<String> getSourceFlagList() {

		List<String> sourceFlag = new ArrayList<>(5);
		sourceFlag.add("ADD");
		sourceFlag.add("IMPORT");
		sourceFlag.add("PURCHASE");
		sourceFlag.add("ENGINEERINGTRANS");
		sourceFlag.add("INVENTORYPROFIT");
		return sourceFlag;
	}
}

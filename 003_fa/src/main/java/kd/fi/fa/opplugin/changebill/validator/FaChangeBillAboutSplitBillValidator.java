/*
 * Checks asset change bills against asset split bills, for field entries whose changed field is in
 * FaChangeItem.SYS_INIT_DEPRE_ITEM; the whole batch is skipped when FinSwitchUtils reports tax
 * depreciation. For each bill, the entries are sorted by isadjustdepre1 into a set of card master
 * ids that do not adjust depreciation and a map of master id to change date for those that do,
 * with an id-to-number map kept for messages. Adjusting cards fail when their change date falls
 * before the latest split date on a split bill naming them as post-split card or as the card
 * split. Non-adjusting cards fail when any split bill names them as post-split card. Each check
 * adds at most one message per bill, with card numbers joined by "、".
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * description: 涉及拆分变更单校验器
 */
public class FaChangeBillAboutSplitBillValidator extends AbstractValidator {

	@Override
	public void validate() {

		// The switch is read once for the whole batch, so either every bill is checked or none is.
		Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
		// 税法折旧不需要处理
		if (isTaxDepre) {
			return;
		}

		for (ExtendedDataEntity dataEntity : dataEntities) {

			// 变更单
			DynamicObject changeBill = dataEntity.getDataEntity();
			// 变更单分录
			DynamicObjectCollection changeFieldEntry = changeBill.getDynamicObjectCollection("fieldentry");

			// 是否调整折旧为false的变更卡片id
			Set<Long> isAdjustdepreFalseRealCardIdSet = new HashSet<>(changeFieldEntry.size());
			// 是否调整折旧为true的变更卡片id，以及其变更日期
			Map<Long, Date> isAdjustdepreTrueRealCardId2BizDateMap = new HashMap<>(16);
			// 变更卡片id，以及其卡片编码
			Map<Long, String> realCardId2AssetNumberMap = new HashMap<>(16);
			for (DynamicObject changeFieldEntryDynObj : changeFieldEntry) {
				String field = changeFieldEntryDynObj.getString("field");
				// Entries changing other fields are ignored, so a bill touching only such fields
				// passes both checks.
				if (!FaChangeItem.SYS_INIT_DEPRE_ITEM.contains(field)) {
					continue;
				}

				DynamicObject realCardDynObj = changeFieldEntryDynObj.getDynamicObject("realcard1");
				// Cards are keyed by masterid; if one card appears on several entries, the last
				// entry's date and number win, and a card can land in both the set and the map
				// when its entries differ in isadjustdepre1.
				long realCardId = realCardDynObj.getLong("masterid");
				String assetNumber = realCardDynObj.getString("number");
				realCardId2AssetNumberMap.put(realCardId, assetNumber);

				boolean isAdjustdepre = changeFieldEntryDynObj.getBoolean("isadjustdepre1");
				if (isAdjustdepre) {
					Date bizDate = changeFieldEntryDynObj.getDate("bizdate1");
					isAdjustdepreTrueRealCardId2BizDateMap.put(realCardId, bizDate);
				} else {
					isAdjustdepreFalseRealCardIdSet.add(realCardId);
				}
			}

			// 拆分单时间大于变更单时间的卡片编码
			Set<String> errorAssetNumberSet = new HashSet<>(16);
			// 变更日期不能早于最近的拆分单记账日期
			if (!isAdjustdepreTrueRealCardId2BizDateMap.isEmpty()) {
				String aftRealCardField = Fa.dot("assetsplitentry", "subassetsplitentry", "aft_realcard");
				String splitRealCard = "split_realcard";

				Set<Long> realCardIds = isAdjustdepreTrueRealCardId2BizDateMap.keySet();

				// A split bill matches when one of the cards is either the post-split card in its
				// sub-entries or the card being split.
				QFilter realFilter = new QFilter(aftRealCardField, "in", realCardIds)
						.or(new QFilter(splitRealCard, "in", realCardIds));

				DynamicObjectCollection splitBills = QueryServiceHelper.query("fa_assetsplitbill",
						Fa.comma(aftRealCardField, "splitdate", splitRealCard), new QFilter[] { realFilter });

				Map<Long, Date> map = new HashMap<>(splitBills.size());
				for (DynamicObject splitBill : splitBills) {
					Date splitDate = splitBill.getDate("splitdate");
					Long realCardId;
					// When a row's post-split card is one of the adjusting cards, that id is used;
					// otherwise the row matched through split_realcard and that id is used.
					if (isAdjustdepreTrueRealCardId2BizDateMap.containsKey(splitBill.getLong(aftRealCardField))) {
						realCardId = splitBill.getLong(aftRealCardField);
					} else {
						realCardId = splitBill.getLong(splitRealCard);
					}

					// Keeps the latest split date per card whatever the row order: rows dated D1
					// and a later D2 for the same card leave D2.
					if (map.containsKey(realCardId)) {
						if (DateUtil.compareDate(splitDate, map.get(realCardId)) > 0) {
							map.put(realCardId, splitDate);
						}
						continue;
					}

					map.put(realCardId, splitDate);
				}

				isAdjustdepreTrueRealCardId2BizDateMap.forEach((realCardId, bizDate) -> {
					if (map.containsKey(realCardId)) {
						// Only the split date has its time stripped, so a change dated the same
						// day as the latest split passes, and any earlier day fails; cards without
						// split bills or with an empty number add nothing.
						if (bizDate.before(DateUtil.stripTime(map.get(realCardId)))) {
							String assetNumber = realCardId2AssetNumberMap.getOrDefault(realCardId, "");
							if (StringUtils.isNotEmpty(assetNumber)) {
								errorAssetNumberSet.add(assetNumber);
							}
						}
					}
				});

				if (!errorAssetNumberSet.isEmpty()) {
					StringBuilder sb = new StringBuilder();
					// The numbers come from a HashSet, so their order in the message is not fixed.
					for (String number : errorAssetNumberSet) {
						if (sb.length() > 0) {
							sb.append("、");
						}
						sb.append(number);
					}
					if (sb.length() > 0) {
						this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
								"下列卡片编码：%s 不允许做未来适用到最近的拆分单记账日期之前的变更。", "FaChangeBillAboutSplitBillValidator_0",
								"fi-fa-opplugin", new Object[0]), sb));
					}
				}
			}

			// 调整折旧为false的卡片做过拆分则不允许追溯调整
			if (!isAdjustdepreFalseRealCardIdSet.isEmpty()) {
				// Unlike the check above, this one matches only the post-split card field, not the
				// card being split.
				String selectFields = Fa.dot("assetsplitentry", "subassetsplitentry", "aft_cardnumber");

				QFilter realFilter = new QFilter(Fa.dot("assetsplitentry", "subassetsplitentry", "aft_realcard"), "in",
						isAdjustdepreFalseRealCardIdSet);
				DynamicObjectCollection splitBills = QueryServiceHelper.query("fa_assetsplitbill", selectFields,
						new QFilter[] { realFilter });

				if (!splitBills.isEmpty()) {
					// Numbers are read from the split bill's own post-split card number, not from
					// realCardId2AssetNumberMap, and the set removes duplicates.
					Set<String> numbers = splitBills.stream().map(v -> v
							.getString(Fa.dot("assetsplitentry", "subassetsplitentry", "aft_cardnumber")))
							.collect(Collectors.toSet());

					StringBuilder sb = new StringBuilder();
					for (String number : numbers) {
						if (sb.length() > 0) {
							sb.append("、");
						}
						sb.append(number);
					}
					if (sb.length() > 0) {
						this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
								"资产编码：%s做过拆分业务，不允许追溯调整。", "FaChangeBillAboutSplitBillValidator_1",
								"fi-fa-opplugin", new Object[0]), sb));
					}
				}

			}

		}

	}
}

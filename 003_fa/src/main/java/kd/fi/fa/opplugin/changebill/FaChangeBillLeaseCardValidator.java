/*
 * Rejects change bills that edit, on cards that come from lease contracts, a field which may only
 * change through a lease change. Change items are loaded lazily and reused for later bills. Each
 * offending field entry gets its own error.
 */
package kd.fi.fa.opplugin.changebill;

import java.util.Arrays;
import java.util.Collection;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.common.util.FaChangeItemUtil;

public class FaChangeBillLeaseCardValidator extends AbstractValidator {

	/**
	 * Source flags marking real cards that originate from lease contracts.
	 */
	private static final List<String> LEASE_FLAG = Arrays.asList("LEASECONTRACT", "INITLEASECONTRACT");
	
	@Override
	public void validate() {
		// 变更插件开关校验
		Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
		if (isTaxDepre) return;
		Set<String> existsMappingFields = new HashSet<>(10);
		// Loaded for the first bill that is not skipped and reused for every later bill.
		Collection<DynamicObject> dbChangeItems = null;
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject changeBill = dataEntity.getDataEntity();
			String sourceType = changeBill.getString("sourcetype");
			// Bills with source type 4 are exempt from this check.
			if ("4".equals(sourceType)) {
				continue;
			}
			if (dbChangeItems == null) {
				QFilter qFilter = new QFilter("topic", "in", new String[]{"fa_card_real", "fa_card_fin"});
				Map<Object, DynamicObject> changeItems = BusinessDataServiceHelper.loadFromCache("fa_change_item", "id,number,topic", new QFilter[]{qFilter});
				dbChangeItems = changeItems.values();
				if (dbChangeItems.size() == 0) {
					// Throws and stops the batch when no change item exists for the two card
					// topics.
					throw new KDBizException(ResManager.loadKDString("可变更项目数据异常。", "FaChangeBillLeaseCardValidator_0", "fi-fa-opplugin"));
				}
			}
			DynamicObjectCollection fieldEntryColl = changeBill.getDynamicObjectCollection("fieldentry");
			for (DynamicObject fieldEntry : fieldEntryColl) {
				DynamicObject realCard = fieldEntry.getDynamicObject("realcard1");
				String sourceFlag = realCard.getString("sourceflag");
				String field = fieldEntry.getString("field");
				if (LEASE_FLAG.contains(sourceFlag)) {
					// Emptiness doubles as the not-yet-loaded marker, so if no change item is
					// mapped, the query runs again for each lease entry.
					if (existsMappingFields.isEmpty()) {
						DynamicObjectCollection changeItemMaps = QueryServiceHelper.query("fa_change_map", "id,leasechgitem,cardchgitem", new QFilter[0]);
						Set<Object> cardChangeMapItems = changeItemMaps.stream().map(t -> t.get("cardchgitem")).collect(Collectors.toSet());
						for (DynamicObject item : dbChangeItems) {
							// Keys use the topic.number form stored in the field entries; for
							// example, number X under topic fa_card_real gives fa_card_real.X.
							String key = item.getString("topic") + "." + item.getString("number");
							if (cardChangeMapItems.contains(item.getPkValue())) {
								existsMappingFields.add(key);
							}
						}
					}
					// A field is blocked when a lease mapping points at its change item or when it
					// is in the hidden lease item list.
					if (existsMappingFields.contains(field) || FaChangeItemUtil.leaseCardChangeItemHide().contains(field)) {
						String number = realCard.getString("number");
						// Only the part after the first dot is reported, so fa_card_real.X appears
						// in the message as X.
						String changeFiled = field.split("\\.")[1];
						this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("资产编码：%1$s的%2$s字段只能通过租赁变更进行变更。",
								"FaChangeBillLeaseCardValidator_1", "fi-fa-opplugin"), number, changeFiled));
					}
				}
			}
		}
	}
}

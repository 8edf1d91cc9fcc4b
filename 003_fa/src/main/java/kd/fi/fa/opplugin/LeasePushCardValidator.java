/*
 * Checks imported financial cards whose physical card came from a lease contract or an initial
 * lease contract, and skips the whole batch when FinSwitchUtils.isTaxDepre4Fin returns true. The
 * first pass over the batch does three things: it rejects a nonzero original amount, rejects lease
 * cards that are new rather than loaded from the database, and collects the loaded lease cards by
 * id. It then queries the stored fa_card_fin rows for those ids and compares them with the
 * submitted values. Initial-lease cards whose stored bizperiod is 0 have seven fields locked, and
 * every other lease card has three.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.common.util.Fa;

/**
 * description: 导入的来源于租赁合同/初始化租赁合同的财务卡片-校验
 */
public class LeasePushCardValidator extends AbstractValidator {

	@Override
	public void validate() {

		Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Fin(super.dataEntities);
		if (isTaxDepre) {
			return ;
		}
		// Holds only imported lease cards already in the database, keyed by card id, so that one
		// query can load their stored values and each error can be attached to the right row.
		Map<Long, ExtendedDataEntity> idToFin = new HashMap<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {

			DynamicObject finCard = dataEntity.getDataEntity();

			// 只校验导入的卡片
			if (!finCard.containsProperty("isimport") || !finCard.getBoolean("isimport")) {
				continue;
			}

			// Without a physical card there is no source flag to test, so the card cannot count as
			// lease-derived.
			DynamicObject realCard = finCard.getDynamicObject("realcard");
			if (realCard == null) {
				continue;
			}

			String realCardSourceFlag = realCard.getString("sourceflag");
			// True only for the two lease source flags; any other flag, including a missing one,
			// gives false and the card is ignored from here on.
			boolean card4Lease = SourceFlagEnum.INITLEASECONTRACT.name().equals(realCardSourceFlag) || SourceFlagEnum.LEASECONTRACT.name().equals(realCardSourceFlag);
			// compareTo ignores scale, so 0.00 passes while 0.01 is reported.
			if (card4Lease && finCard.getBigDecimal("originalamount").compareTo(BigDecimal.ZERO) != 0) {
				addErrorMessage(dataEntity,
						ResManager.loadKDString("来源于租赁合同的卡片不能导入原币。", "LeasePushCardValidator_0", "fi-fa-opplugin", new Object[0]));
			}

			// A card not loaded from the database is being created by the import, which lease
			// cards may not be. The message depends on which lease flag it has, and continue keeps
			// it out of the stored-value comparison.
			boolean fromDatabase = finCard.getDataEntityState().getFromDatabase();
			if (!fromDatabase && card4Lease) {
				if (SourceFlagEnum.INITLEASECONTRACT.name().equals(realCardSourceFlag)) {
					addErrorMessage(dataEntity,
							ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片不能通过新增导入，请在初始化实物卡片中下推生成。", "LeasePushCardValidator_1", "fi-fa-opplugin", new Object[0]));
				} else {
					addErrorMessage(dataEntity,
							ResManager.loadKDString("租赁合同下推的财务卡片不能通过新增导入。", "LeasePushCardValidator_2", "fi-fa-opplugin", new Object[0]));
				}
				continue;
			}
			if (fromDatabase && card4Lease) {
				idToFin.put(finCard.getLong("id"), dataEntity);
			}
		}
		// Stops here when no loaded lease card remains, so no query runs with an empty id set.
		if (idToFin.isEmpty()) {
			return;
		}
		Set<Long> finCardIds = idToFin.keySet();
		// These are exactly the stored fields the checks below compare, plus bizperiod, which
		// chooses between the two rule sets.
		String queryField = String.join(",", "id", "originalval", "preusingamount", "depredamount",
				"accumdepre", "addupyeardepre", Fa.dot("depreuse", "id"), "finaccountdate", "bizperiod");
		DynamicObjectCollection finCardByData = QueryServiceHelper.query("fa_card_fin",
				queryField, new QFilter[]{new QFilter("id", "in", finCardIds)});
		for (DynamicObject finCard4DB : finCardByData) {
			long finCardId = finCard4DB.getLong("id");
			// Every id returned by the query came from idToFin, so this lookup finds the entity
			// whose row gets any error.
			ExtendedDataEntity dataEntity = idToFin.get(finCardId);
			DynamicObject saveFinCard = dataEntity.getDataEntity();
			String realCardSourceFlag = saveFinCard.getDynamicObject("realcard").getString("sourceflag");
			// 1:财务卡片创建业务期间为期初、根据初始卡片下推:1、原值、预计使用期间、已折旧期间、累计折旧、本年累计折旧、折旧用途不允许修改。2、财务入账日期不允许修改。
			// 2.1、来源于租赁合同：1、原值、预计使用期间、折旧用途不允许修改。
			// 3:财务卡片创建业务期间为非期初、根据正常卡片下推:1、原值、预计使用期间、折旧用途不允许修改，其余不管。
			if (SourceFlagEnum.INITLEASECONTRACT.name().equals(realCardSourceFlag)
					&& finCard4DB.getLong("bizperiod") == 0) {
				if (finCard4DB.getDate("finaccountdate").compareTo(saveFinCard.getDate("finaccountdate")) != 0) {
					addErrorMessage(dataEntity,
							ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片，财务入账日期不能修改。\r\n",
									"LeasePushCardValidator_15", "fi-fa-opplugin", new Object[0]));
				}
				if (finCard4DB.getBigDecimal("originalval").compareTo(saveFinCard.getBigDecimal("originalval")) != 0) {
					addErrorMessage(dataEntity,
							ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片资产原值不能修改。\r\n",
									"LeasePushCardValidator_3", "fi-fa-opplugin", new Object[0]));
				}
				if (finCard4DB.getBigDecimal("preusingamount").compareTo(saveFinCard.getBigDecimal("preusingamount")) != 0) {
					addErrorMessage(dataEntity,
							ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片预计使用期间不能修改。\r\n",
									"LeasePushCardValidator_4", "fi-fa-opplugin", new Object[0]));
				}
				if (finCard4DB.getBigDecimal("depredamount").compareTo(saveFinCard.getBigDecimal("depredamount")) != 0) {
					addErrorMessage(dataEntity,
							ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片已折旧期间不能修改。\r\n",
									"LeasePushCardValidator_5", "fi-fa-opplugin", new Object[0]));
				}
				if (finCard4DB.getBigDecimal("accumdepre").compareTo(saveFinCard.getBigDecimal("accumdepre")) != 0) {
					addErrorMessage(dataEntity,
							ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片累计折旧不能修改。\r\n",
									"LeasePushCardValidator_6", "fi-fa-opplugin", new Object[0]));
				}
				if (finCard4DB.getBigDecimal("addupyeardepre").compareTo(saveFinCard.getBigDecimal("addupyeardepre")) != 0) {
					addErrorMessage(dataEntity,
							ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片本年累计折旧不能修改。\r\n",
									"LeasePushCardValidator_7", "fi-fa-opplugin", new Object[0]));
				}
				// The depreciation-use ids are compared as primitive longs, so this is a value
				// comparison.
				if (finCard4DB.getLong(Fa.dot("depreuse", "id")) != saveFinCard.getLong(Fa.dot("depreuse", "id"))) {
					addErrorMessage(dataEntity,
							ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片折旧用途不能修改。\r\n",
									"LeasePushCardValidator_8", "fi-fa-opplugin", new Object[0]));
				}
			} else {
				// Reached by lease-contract cards and by initial-lease cards whose stored
				// bizperiod is not 0. Only original value, expected usage periods and depreciation
				// use are locked here.
				if (finCard4DB.getBigDecimal("originalval").compareTo(saveFinCard.getBigDecimal("originalval")) != 0) {
					addErrorMessage(dataEntity,
							ResManager.loadKDString("租赁合同下推的财务卡片资产原值不能修改。\r\n",
									"LeasePushCardValidator_9", "fi-fa-opplugin", new Object[0]));
				}
				if (finCard4DB.getBigDecimal("preusingamount").compareTo(saveFinCard.getBigDecimal("preusingamount")) != 0) {
					addErrorMessage(dataEntity,
							ResManager.loadKDString("租赁合同下推的财务卡片预计使用期间不能修改。\r\n",
									"LeasePushCardValidator_10", "fi-fa-opplugin", new Object[0]));
				}
				if (finCard4DB.getLong(Fa.dot("depreuse", "id")) != saveFinCard.getLong(Fa.dot("depreuse", "id"))) {
					addErrorMessage(dataEntity,
							ResManager.loadKDString("租赁合同下推的财务卡片折旧用途不能修改。\r\n",
									"LeasePushCardValidator_11", "fi-fa-opplugin", new Object[0]));
				}
			}
		}
	}
}

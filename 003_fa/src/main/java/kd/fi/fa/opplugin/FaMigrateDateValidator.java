/*
 * Rejects fixed-asset bills on submit or unaudit when their dates do not come after the end of the
 * org's migrated period. Static tables map each bill entity to its header date field. For two
 * entity types they also name an entry collection and the date field on each of its rows. validate
 * gathers the org ids of the batch and fetches the migration data for all of them in one call. It
 * then compares each bill's header date with its org's end date, or its period id for depreciation
 * adjustments, and checks entry rows on submit only.
 */
package kd.fi.fa.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.fa.business.utils.MigrateServiceUtils;
import kd.fi.fa.common.util.DateUtil;

/**
 * 校验异构引入的期间日期业务日期在引入期末后/后期间
 *
 */
public class FaMigrateDateValidator extends AbstractValidator {

	/**
	 * Entity name to the header field checked against the migration end date; entities missing
	 * here skip validation entirely. The depreciation adjustment bill maps to a period field,
	 * which validate compares by id rather than by date.
	 */
	public final static Map<String, String> entity2FieldMap = new HashMap<String, String>(8, 1);
	
	/**
	 * Entry settings for department change bills: key "entry" names the entry collection, key
	 * "bizdate" the date field on each row.
	 */
	public final static Map<String, String> entity2FieldMapChg;
	
	/**
	 * Same key layout as entity2FieldMapChg, for clearing bills.
	 */
	public final static Map<String, String> entity2FieldMapClr;

	/**
	 * Entity name to its entry settings; entities absent here get no row-level date check.
	 */
	public final static Map<String, Map<String, String>> entity2EntryFieldMap;
	
	static {
		entity2FieldMap.put("fa_change_dept", "changedate");
		entity2FieldMap.put("fa_clearbill", "cleardate");
		entity2FieldMap.put("fa_asset_devalue", "businessdate");
		entity2FieldMap.put("fa_assetsplitbill", "splitdate");
		entity2FieldMap.put("fa_mergebill", "mergedate");
		entity2FieldMap.put("fa_restartrealbill", "restartdate");
		entity2FieldMap.put("fa_depreadjustbill", "period");

		entity2EntryFieldMap = new HashMap<String, Map<String, String>>(2, 1);
		
		entity2FieldMapChg = new HashMap<String, String>(2, 1);
		
		entity2FieldMapClr = new HashMap<String, String>(2, 1);
		
		entity2FieldMapChg.put("entry", "fieldentry");
		entity2FieldMapChg.put("bizdate", "bizdate1");
		entity2FieldMapClr.put("entry", "detail_entry");
		entity2FieldMapClr.put("bizdate", "bizdate");
		entity2EntryFieldMap.put("fa_change_dept", entity2FieldMapChg);
		entity2EntryFieldMap.put("fa_clearbill", entity2FieldMapClr);
	}

	@Override
	public void validate() {
		// The entity type is read from the first bill and applied to the whole batch, so an empty
		// batch has nothing to check.
		if (dataEntities.length == 0) {
			return;
		}
		DynamicObject firstEntity = dataEntities[0].getDataEntity();
		IDataEntityType entityType = firstEntity.getDataEntityType();
		String entityName = entityType.getName();
		// Only entities listed in entity2FieldMap are checked; all others pass.
		if (!entity2FieldMap.containsKey(entityName)) {
			return;
		}
		String operateKey = super.getOperateKey();
		if (!operateKey.equals("submit") && !operateKey.equals("unaudit")) {
			return;
		}
		// Distinct org ids are collected first so the migration lookup runs once for the whole
		// batch instead of once per bill.
		Set<Long> orgIdSet = new HashSet<Long>(dataEntities.length, 1);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject entity = dataEntity.getDataEntity();
			orgIdSet.add(entity.getLong("org.id"));
		}

		Map<Long, Map<String, Object>> orgId2DateMap = MigrateServiceUtils.getMigratePeriodDate(orgIdSet);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject entity = dataEntity.getDataEntity();
			Long orgId = entity.getLong("org.id");
			Map<String, Object> migrateOrgData = orgId2DateMap.get(orgId);
			// An org with no migration record has no cut-off date, so its bills pass unchecked.
			if (migrateOrgData == null) {
				continue;
			}
			Date migrateEndDate = (Date) migrateOrgData.get("enddate");
			if (entityName.equals("fa_depreadjustbill")) {
				Long billPeriodId = entity.getLong("period.id");
				Long migratePeriodid = (Long) migrateOrgData.get("periodId");
				// A larger period id is treated as a later period. Equal ids, meaning the
				// migration period itself, are rejected too.
				if (billPeriodId <= migratePeriodid) {
					String migrateEndDateStr = DateUtil.getShortDate().format(migrateEndDate);
					String errStr = String.format(
							ResManager.loadKDString("折旧期间只能在异构迁移日期%s对应期间之后。",
									"FaMigrateDateValidator_2", "fi-fa-opplugin", new Object[0]),
							migrateEndDateStr);
					addMessage(dataEntity, errStr, ErrorLevel.Error);
				}
			} else {
				Date changeDate = entity.getDate(entity2FieldMap.get(entityName));
				// The test is on or before, so a date equal to the end date to the millisecond is
				// rejected; only a strictly later time passes.
				if (changeDate.getTime() <= migrateEndDate.getTime()) {
					String migrateEndDateStr = DateUtil.getShortDate().format(migrateEndDate);
					String errStr = String.format(
							ResManager.loadKDString("记账日期只能在异构迁移日期对应期间最后一天%s之后。",
									"FaMigrateDateValidator_1", "fi-fa-opplugin", new Object[0]),
							migrateEndDateStr);
					addMessage(dataEntity, errStr, ErrorLevel.Error);
				}
			}
			// Row dates are checked only on submit, not on unaudit, and only for entities that
			// have entry settings.
			if (operateKey.equals("submit") && entity2EntryFieldMap.containsKey(entityName)) {
				Map<String, String> entity2FieldMap2 = entity2EntryFieldMap.get(entityName);
				String entryName = entity2FieldMap2.get("entry");
				DynamicObjectCollection clearEntryCol = entity.getDynamicObjectCollection(entryName);
				Iterator iterator = clearEntryCol.iterator();
				Date bizDate;
				while (iterator.hasNext()) {
					DynamicObject clearEntry = (DynamicObject) iterator.next();
					bizDate = clearEntry.getDate(entity2FieldMap2.get("bizdate"));
					if (bizDate.getTime() <= migrateEndDate.getTime()) {
						String migrateEndDateStr = DateUtil.getShortDate().format(migrateEndDate);
						String errStr = String.format(
								ResManager.loadKDString("业务日期只能在异构迁移日期对应期间最后一天%s之后。",
										"FaMigrateDateValidator_3", "fi-fa-opplugin", new Object[0]),
								migrateEndDateStr);
						addMessage(dataEntity, errStr, ErrorLevel.Error);
						// Stops at the first row that is too early, so each bill gets at most one
						// business-date message however many rows fail.
						break;
					}
				}
			}
		}
	}
}

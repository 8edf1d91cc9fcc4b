/*
 * Runs the audit and unaudit of asset impairment bills against financial cards, then depreciates
 * the cards involved. Inside the operation transaction, doFaOp is the IFaOpHandler callback handed
 * to the book lock helper. Audit copies each card for the bill's period and depreciation use
 * through handle, which adds the entry's decval; unaudit restores the cards, and handle subtracts
 * it. Both paths write the resulting financial card ids back onto the entries, switch the real
 * cards' business status, and save the bills. After the transaction, endOperationTransaction finds
 * each bill's asset book and depreciates the cards that have no depreciation adjustment bill in
 * that book's current period.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.impl.FaFinCardDaoOrmImpl;
import kd.fi.fa.business.depreciation.DepreBook;
import kd.fi.fa.business.operate.IFaOpHandler;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FunctionMutexHelperV2Utils;
import kd.fi.fa.common.util.Fa;

/**
 * 减值资产审核与反审核
 * */
public class FaDevalueAssetAuditPlugin extends AbstractBusyRecordServicePlugin implements IFaOpHandler {

	/**
	 * Financial card fields passed to the copy and restore calls; handle reads and writes decval,
	 * networth, netamount, monthdeprechg and isneeddepre on the card it receives.
	 */
	private static final String[] selector = new String[]{"id","realcard","decval","networth","netamount","monthdeprechg","isneeddepre"};

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Loads what the audit paths read: the period, the org and depreciation use that key the
		// book, the entry card links and amounts, and the isadjustdepre flag that the save plugin
		// sets.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("devalueperiod");
		fieldKeys.add("realcard");
		fieldKeys.add("fincard");
		fieldKeys.add("depreuse");
		fieldKeys.add("changebillentry");
		fieldKeys.add("changebillentry.bizdate");
		fieldKeys.add("decval");
		fieldKeys.add("devalueperiod");
		fieldKeys.add("businessdate");
		fieldKeys.add("decval");
		fieldKeys.add("org");
		fieldKeys.add("changebillentry.compfieldsv");
		fieldKeys.add("isadjustdepre");
		fieldKeys.add("changebillentry.realcardmasterid");
		fieldKeys.add("changebillentry.realcard");
		fieldKeys.add("currency");
		fieldKeys.add("changebillentry.changemode");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new FaMigrateDateValidator());
		e.addValidator(new FaDevalueAssetValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String operationKey = e.getOperationKey();
		// Passes the bills and this object as the handler to the lock helper, so doFaOp below is
		// the callback that does the work of both operations.
		FunctionMutexHelperV2Utils.doFaOpWithWithBookPcChildLock(operationKey, "fa_asset_devalue", e.getDataEntities(), null, this);

	}

	@Override
	public void doFaOp(String operationKey, String billName, DynamicObject[] dataEntities, Map<String, Object> otherParams) {
		switch (operationKey){
			case "audit":
				doAudit(dataEntities);
				break;
			case "unaudit":
				doUnAudit(dataEntities);
				break;
			// Any other operation key changes nothing on the cards, but the bills are still saved
			// below.
			default:
				break;
		}

		// Persists the fincard_id values that handle and updateEntryFinCard wrote onto the
		// entries.
		SaveServiceHelper.save(dataEntities);

	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		//执行计提
		DynamicObject[] dataEntities = e.getDataEntities();
		// Depreciation runs here, after the transaction, so it sees the card values that audit or
		// unaudit has already saved.
		Set<Long> orgIds = new HashSet<>(10);
		Set<Long> depreUseIds = new HashSet<>(10);
		Set<String> billKeySet = new HashSet<>(dataEntities.length);
		//查询计提账簿
		for ( DynamicObject bill : dataEntities) {
			long orgId = bill.getLong("org_id");
			long depreuseId = bill.getLong("depreuse_id");
			orgIds.add(orgId);
			depreUseIds.add(depreuseId);
			// A book is identified by org and depreciation use, for example org 101 and use 7 give
			// the key "101-7".
			billKeySet.add(""+orgId+"-"+depreuseId);
		}
		// The two IN filters also match crossed pairs: bills keyed (1,A) and (2,B) also return a
		// book for (1,B), and the key check below drops it.
		DynamicObjectCollection bookIds = QueryServiceHelper.query("fa_assetbook", "id, org, depreuse", new QFilter[]{
				new QFilter("org", "in", orgIds),
				new QFilter("depreuse", "in", depreUseIds),
		});

		Map<String,Long> billBookIdMap = new HashMap<>(dataEntities.length);

		for (DynamicObject book : bookIds) {
			long orgId = book.getLong("org");
			long depreuseId = book.getLong("depreuse");
			String billKey = ""+orgId+"-"+depreuseId;
			if(!billKeySet.contains(billKey)){
				continue;
			}
			long id = book.getLong("id");
			// If two books share a key, the id read last is kept.
			billBookIdMap.put(billKey, id);
		}

		MainEntityType changeBillType = EntityMetadataCache.getDataEntityType("fa_assetbook");
		DynamicObject[] assetBooks = BusinessDataServiceHelper.load(billBookIdMap.values().toArray(), changeBillType);
		Map<String, DynamicObject> billBookMap = new HashMap<>(dataEntities.length);
		Map<String, Set<Object>> bookAdjustCardMap  = new HashMap<>(8);

		for (DynamicObject book : assetBooks) {
			long orgId = book.getLong("org_id");
			long depreuseId = book.getLong("depreuse_id");
			String billKey = ""+orgId+"-"+depreuseId;
			billBookMap.put(billKey, book);

			//记录当期折旧调整单的卡片
			String selectFields = Fa.comma(Fa.dot("entryentity","realcard"),"auditdate");
			QFilter[] filters = new QFilter[]{
					new QFilter("org", "=", orgId),
					new QFilter("depreuse", "=", depreuseId),
					new QFilter("period", "=", book.getLong(Fa.id("curperiod")))
			};
			// Adjustment bills of the book's current period; their cards are excluded from
			// depreciation below.
			DynamicObjectCollection depreAdjustBills = QueryServiceHelper.query("fa_depreadjustbill", selectFields, filters);
			if(depreAdjustBills == null || depreAdjustBills.size() <= 0){
				continue;
			}
			// Each query row is one adjustment entry, so the set holds the real cards of every
			// adjustment bill in the period.
			Set<Object> realIdSet = depreAdjustBills.stream().map(v -> v.get(Fa.dot("entryentity","realcard"))).collect(Collectors.toSet());
			bookAdjustCardMap.put(billKey,realIdSet);

		}
		for ( DynamicObject bill : dataEntities) {
			long orgId = bill.getLong("org_id");
			long depreuseId = bill.getLong("depreuse_id");
			String billKey = ""+orgId+"-"+depreuseId;

			DynamicObjectCollection entries = bill.getDynamicObjectCollection("changebillentry");
			Set<Long> finIdSet = new HashSet<>();
			//需要执行计提的财务卡片
			for (DynamicObject row : entries) {
				//当期已有折旧调整单的卡片，无需在此计提
				long realCardId = row.getLong("realcard_id");
				Set<Object> adjustCards = bookAdjustCardMap.get(billKey);
				if(adjustCards != null && adjustCards.contains(realCardId)){
					continue;
				}
				// Collects the financial card ids to depreciate; entries that share a card add it
				// only once.
				finIdSet.add(row.getLong("fincard_id"));
			}
			// A bill whose cards all have adjustment bills is skipped, so no book is loaded and no
			// depreciation runs for it.
			if(finIdSet.size() > 0){
				DynamicObject bookObj = billBookMap.get(billKey);
				DepreBook bookBox = new DepreBook(bookObj);
				bookBox.depreFinCardsAndRecordLog("fa_asset_devalue", finIdSet, false, false, false);
			}
		}
	}

	/**
	 * 反审核
	 */
	private void doUnAudit(DynamicObject[] dataEntities) {
		Set deValueBillIds = new HashSet(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			long periodId = dataEntity.getLong("devalueperiod.id");
			long depreuseId = dataEntity.getLong("depreuse_id");
			DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("changebillentry");
			Set<Long> realCardIds = new HashSet<>();
			// Distinct real card ids of the bill. The restore call takes them with handle in
			// reverse mode, so each returned card has this bill's decval taken back out.
			entries.forEach(v -> realCardIds.add(v.getLong("realcard.id")));
			//恢复财务卡片
			Map<Long, Map<Long, Long>> resultMap = new FaFinCardDaoOrmImpl().restoreCard(periodId, depreuseId, realCardIds.toArray(), v -> handle(dataEntity, v, false),selector);
			// 更新分录财务卡片id
			updateEntryFinCard(dataEntity, resultMap);
			// Collects the bill ids so that one delete below removes the dynamic card records of
			// every bill.
			deValueBillIds.add(dataEntity.getPkValue());

			//更新实物卡片的业务状态
			FaModiRealStatsUtils.update_oneBill_bizStatus(dataEntity, "changebillentry", "realcard",
					BizStatusEnum.DEVALUE, BizStatusEnum.READY);
		}
		//删除本单生成的动态卡片
		QFilter[] filters = new QFilter[]{new QFilter("entityname", "=", "fa_asset_devalue"),
				new QFilter("changebillid", "in", deValueBillIds)};

		// Removes the records that buildDynamicCard tagged with this entity name and bill id at
		// audit time.
		DeleteServiceHelper.delete("fa_card_dynamic",filters);


	}

	/**
	 * resultMap maps a real card id to a map from depreciation use id to financial card id. Only
	 * the bill's own use is read, and missing or zero ids leave the entry unchanged; an empty or
	 * null map changes nothing.
	 */
	private void updateEntryFinCard(DynamicObject dataEntity, Map<Long, Map<Long, Long>> resultMap) {
		long depreuseId = dataEntity.getLong("depreuse_id");
		DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("changebillentry");
		if (!ObjectUtils.isEmpty(resultMap)) {
			for (DynamicObject entry : entries) {
				Map<Long, Long> depreUse2FinID = resultMap.get(entry.getDynamicObject("realcard").getPkValue());
				if (depreUse2FinID == null) {
					continue;
				}
				Long finID = depreUse2FinID.get(depreuseId);
				if (finID == null || finID == 0) {
					continue;
				}
				entry.set("fincard_id", finID);
			}
		}
	}

	/**
	 * 审核动作
	 */
	private void doAudit(DynamicObject[] dataEntities) {
		//保存动态卡片
		List<DynamicObject> dynamicCards = new ArrayList<>();
		// Dynamic card records from all bills are collected first, so they are saved in a single
		// call after the loop.
		for (DynamicObject dataEntity : dataEntities) {
			long periodId = dataEntity.getLong("devalueperiod.id");
			long depreuseId = dataEntity.getLong("depreuse_id");
			DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("changebillentry");
			Set<Long> realCardIds = new HashSet<>();
			entries.forEach(v -> realCardIds.add(v.getLong("realcard.id")));
			//复制财务卡片
			Map<Long, Map<Long, Long>> resultMap = FaFinCardDaoFactory.getInstance().copyFinCards(periodId, depreuseId, realCardIds.toArray(), v -> handle(dataEntity, v, true), selector, null);
			// 更新分录财务卡片id
			updateEntryFinCard(dataEntity, resultMap);
			dynamicCards.addAll(buildDynamicCard(realCardIds,dataEntity));

			//更新实物卡片的业务状态
			FaModiRealStatsUtils.update_oneBill_bizStatus(dataEntity, "changebillentry", "realcard",
					BizStatusEnum.READY, BizStatusEnum.DEVALUE);

		}
		// Skips the save when every card already had a record, or when the bills had no entries.
		if(!dynamicCards.isEmpty()){
			SaveServiceHelper.save(dynamicCards.toArray(new DynamicObject[0]));
		}

	}

	/**
	 * 创建动态卡片
	 */
	private Collection<? extends DynamicObject> buildDynamicCard(Set<Long> realCardIds, DynamicObject dataEntity) {
		Object depreUseId = dataEntity.get("depreuse_id");
		//账簿ID
		DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "id", new QFilter[]{new QFilter("org", "=", dataEntity.get("org_id")), new QFilter("depreuse", "=", depreUseId)});
		dataEntity.getDate("devalueperiod.beginDate");
		//查询已经存在的记录
		DynamicObjectCollection alreadyDynamic = QueryServiceHelper.query("fa_card_dynamic", "realcard",new QFilter[]{
			new QFilter("depreuse", "=", depreUseId),
			new QFilter("realcard", "in", realCardIds),
		});
		// Cards that already have a dynamic record for this depreciation use get no second one.
		Set<Long> alreadyIds = alreadyDynamic.stream().map(v -> v.getLong("realcard")).collect(Collectors.toSet());
		// Works on a copy, so that removeAll does not change the caller's set.
		realCardIds = new HashSet<>(realCardIds);
		realCardIds.removeAll(alreadyIds);
		//创建动态卡片
		MainEntityType type = EntityMetadataCache.getDataEntityType("fa_card_dynamic");
		List<DynamicObject> dynamicCards = new ArrayList<>(realCardIds.size());
		DynamicObjectCollection cardEntry = dataEntity.getDynamicObjectCollection("changebillentry");
		for (DynamicObject card : cardEntry) {
			long cardId = card.getLong("realcard_id");
			// Entries are walked rather than the id set, so each record takes the entry's own
			// bizdate. Two entries for the same card would each produce a record.
			if(!realCardIds.contains(cardId)){
				continue;
			}
			Date bizDate = card.getDate("bizdate");
			DynamicObject dynamicCard = new DynamicObject(type);
			dynamicCard.set("realcard", cardId);
			dynamicCard.set("assetbook", book.get("id"));
			dynamicCard.set("depreuse", depreUseId);
			dynamicCard.set("entityname", "fa_asset_devalue");
			dynamicCard.set("changebillid", dataEntity.getPkValue());
			dynamicCard.set("date", bizDate);
			dynamicCards.add(dynamicCard);
		}
		return dynamicCards;
	}

	/**
	 * 通用处理逻辑
	 */
	private void handle(DynamicObject dataEntity, DynamicObject finCard, boolean isAudit){
		DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("changebillentry");
		for( DynamicObject entry : entries){
			// Matches the entry to the card by real card master id, and only the first matching
			// entry is applied.
			if(entry.getLong("realcardmasterid") != finCard.getLong("realcardmasterid")){
				continue;
			}

			BigDecimal decval = entry.getBigDecimal("decval");
			BigDecimal accumdevalue = finCard.getBigDecimal("decval");
			BigDecimal networth = finCard.getBigDecimal("networth");
			// Example: a card with decval 100 and networth 1000 and an entry with decval 50. Audit
			// gives decval 150 and netamount 850, and monthdeprechg rises by 50. Unaudit of that
			// card brings it back to 100 and 900.
			accumdevalue = isAudit ? accumdevalue.add(decval) : accumdevalue.subtract(decval);
			//计提变动
			BigDecimal decvalChg = isAudit ? finCard.getBigDecimal("monthdeprechg").add(decval) : finCard.getBigDecimal("monthdeprechg").subtract(decval);
			BigDecimal netAmount = networth.subtract(accumdevalue);
			finCard.set("decval", accumdevalue);
			finCard.set("netamount", netAmount);
			finCard.set("monthdeprechg", decvalChg);
			// isadjustdepre is set on save when the card already has an adjustment bill in the
			// period; only otherwise is the card marked as needing depreciation.
			if(!entry.getBoolean("isadjustdepre")){
				finCard.set("isneeddepre", true);
			}
			// Points the entry at the copied or restored card, so the saved bill refers to the
			// card that carries this impairment.
			entry.set("fincard_id", finCard.getPkValue());
			break;
		}

	}
}

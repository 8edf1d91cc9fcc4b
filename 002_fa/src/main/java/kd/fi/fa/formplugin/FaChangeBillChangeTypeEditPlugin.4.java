package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

public class FaChangeBillChangeTypeEditPlugin extends FaBillBaseFormPlugin {

	/**
	 * Inserts one entry row per asset book for each selected real card, placed after the rows of
	 * oldRealCardId, then removes oldRealCardId's rows. It returns without changing the model on
	 * an empty selection, no books, no matching change item, or a missing next period.
	 */
	public void insertSelectRowByReal(List<Long> realCardPKSet, long oldRealCardId, String entityName,
			Map<String, DynamicObject> realCardsMap, Map<String, DynamicObject> finCardsMap,
			Map<String, DynamicObject> refRealBaseCardsMap, Map<String, DynamicObject> refFinBaseCardsMap) {
		if (realCardPKSet.size() == 0) {
			return;
		}

		IDataModel model = getModel();
		String changeNo = getPageCache().get("changeNo");
		boolean isAdd = true;
		DynamicObjectCollection fieldentry = model.getDataEntity()
				.getDynamicObjectCollection("fieldentry");
		if (fieldentry.size() > 0) {
			isAdd = false;
		}

		int curIndex = this.getCurRealIndex(entityName, oldRealCardId, true);
		int startIndex = curIndex + 1;
		String cardKey = "main_changebillentry".equals(entityName)
				? "m_realcard" : "o_realcard";
		String finKey = "main_changebillentry".equals(entityName)
				? "m_fincard" : "o_fincard";
		String depreuseKey = "main_changebillentry".equals(entityName)
				? "m_depreuse" : "o_depreuse";
		String currentKey = "main_changebillentry".equals(entityName)
				? "m_basecurrency" : "o_basecurrency";
		String currencyKey = "main_changebillentry".equals(entityName)
				? "m_currency" : "o_currency";
		String prefixStr = entityName.equals("main_changebillentry") ? "m" : "o";
		String isAdjustDepreKey = "main_changebillentry".equals(entityName)
				? "m_isadjustdepre" : "o_isadjustdepre";
		String bizDateKey = "main_changebillentry".equals(entityName)
				? "m_bizdate" : "o_bizdate";
		String aftDepreMethodKey = "main_changebillentry".equals(entityName)
				? "m_aft_depremethod" : "o_aft_depremethod";
		String workLoadUnitKey = "main_changebillentry".equals(entityName)
				? "m_bef_workloadunit" : "o_bef_workloadunit";
		String aftWorkloadUnitKey = "main_changebillentry".equals(entityName)
				? "m_aft_workloadunit" : "o_aft_workloadunit";
		String befDepredAmount = "main_changebillentry".equals(entityName)
				? "m_bef_depredamount"
				: "o_bef_depredamount";
		String aftDepredAmount = "main_changebillentry".equals(entityName)
				? "m_aft_depredamount"
				: "o_aft_depredamount";

		List<AssetBook> assetBooks = this.getAssetBookByEntity(entityName);
		if (assetBooks.isEmpty()) {
			return;
		}

		List<ChangeTypeItem> changeTypeItems = this.getChangeTypeItemsByCache(entityName);
		Boolean hasChangeItem = this.checkChangeItem(entityName, changeTypeItems);
		if (!hasChangeItem) {
			return;
		}

		Map<String, Integer> cardIndexMap = new HashMap<>();
		if ("other_changebillentry".equals(entityName)) {
			cardIndexMap = this.getCardIndexMap(entityName);
		}

		List<AssetBook> assetBookList = this.getAssetBookByEntity(entityName);
		List<Object> depresystemIdList = new ArrayList<>(assetBookList.size());
		List<Object> curPeriodIdList = new ArrayList<>(assetBookList.size());
		Iterator<AssetBook> bookIterator = assetBookList.iterator();

		while (bookIterator.hasNext()) {
			AssetBook book = bookIterator.next();
			depresystemIdList.add(book.depresystem);
			curPeriodIdList.add(book.curPeriod);
		}

		Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyInfoList = AssetPolicyUtil
				.getAssetPolicyInfoByDepreSystemIds(depresystemIdList.toArray());
		Map<String, DynamicObject> assetcat2PolicyMap = new HashMap<>();
		Map<Long, DynamicObject> curPeriodId2PeriodMap = new HashMap<>(curPeriodIdList.size());
		Map<Long, DynamicObject> nextPeriodId2PeriodMap = new HashMap<>(curPeriodIdList.size());
		DynamicObject[] curPeriodList = BusinessDataServiceHelper.load(curPeriodIdList.toArray(),
				EntityMetadataCache.getDataEntityType("bd_period"));

		// Every book's current period needs a next period. If one is missing, the whole insert
		// stops here, before beginInit, so no row has been added yet.
		for (DynamicObject curPeriod : curPeriodList) {
			curPeriodId2PeriodMap.put(curPeriod.getLong("id"), curPeriod);
			DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriodByDo(curPeriod, 1);
			if (nextPeriod == null) {
				DynamicObject periodType = curPeriod.getDynamicObject("periodtype");
				this.getView().showTipNotification(String.format(ResManager.loadKDString("请先维护%s的下一个会计期间。",
						"FaChangeBillChangeTypeEditPlugin_3", "fi-fa-formplugin", new Object[0]),
						new Object[] { periodType.getString("name") }), 5000);
				return;
			}

			nextPeriodId2PeriodMap.put(curPeriod.getLong("id"), nextPeriod);
		}

		// Paired with endInit at the end. No return occurs between the two, so the model always
		// leaves init mode.
		model.beginInit();
		Map<String, Date> bizDateMap = new HashMap<>(fieldentry.size());
		Map<String, Boolean> isAdjustDepreMap = new HashMap<>(fieldentry.size());
		Iterator<DynamicObject> rowIterator = fieldentry.iterator();

		// keep the first business date and adjust flag per real card and depreciation use
		while (rowIterator.hasNext()) {
			DynamicObject row = rowIterator.next();
			long realCardId = row.getLong(Fa.id("realcard1"));
			long depreUseId = row.getLong(Fa.id("depreuse1"));
			// The key is the real card id and the depreciation use id, e.g. "1001_7". Only the
			// first field-entry row for a key supplies the business date and adjust flag.
			String key = realCardId + "_" + depreUseId;
			if (!bizDateMap.containsKey(key)) {
				bizDateMap.put(key, row.getDate("bizdate1"));
				isAdjustDepreMap.put(key, row.getBoolean("isadjustdepre1"));
			}
		}

		DynamicObject changeType = (DynamicObject) this.getModel().getValue("changetype");
		boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType);
		DynamicObject sysWorkloadMethod = QueryServiceHelper.queryOne("fa_depremethod", "id", new QFilter[] {
				new QFilter("type", "=", "5"), new QFilter("issystem", "=", true) });
		Long sysWorkloadMethodId = null;
		if (sysWorkloadMethod != null) {
			sysWorkloadMethodId = sysWorkloadMethod.getLong("id");
		}

		DynamicObject mainBookCurPeriod = null;
		if (isSysPreDepreMethod4Workload) {
			String curPeriodStr = getPageCache().get("cache_mainbook_curperiod");
			if (StringUtils.isNotEmpty(curPeriodStr)) {
				mainBookCurPeriod = (DynamicObject) SerializationUtils.deSerializeFromBase64(curPeriodStr);
			}
		}

		for (Long realCardId : realCardPKSet) {
			DynamicObject realCard = realCardsMap.get(realCardId.toString());
			// With no old card on the secondary entry, each card's rows go after that card's own
			// existing rows instead of one shared position.
			if (oldRealCardId == 0L && "other_changebillentry".equals(entityName)) {
				startIndex = this.getCurRealIndex(entityName, realCardId, true) + 1;
			}

			for (AssetBook assetBook : assetBooks) {
				// rowKey uses the card id, but the fin-card maps are keyed by card number, e.g.
				// "A001_7", hence the second key.
				String rowKey = String.format("%s_%s", realCardId.toString(), assetBook.depreuse);
				String rowKey4Fin = String.format("%s_%s", realCard.getString("number"),
						assetBook.depreuse);
				// A card and depreciation use already on the secondary entry is not inserted
				// twice.
				if ("other_changebillentry".equals(entityName)
						&& cardIndexMap.containsKey(rowKey)) {
					continue;
				}

				String catLongNo = realCard.getString("assetcat.longnumber");
				DynamicObject assetPolicyEntry = assetcat2PolicyMap.get(catLongNo);
				if (assetPolicyEntry == null) {
					List<Tuple<String, DynamicObject>> assetPolicyInfo = assetPolicyInfoList
							.get(assetBook.depresystem);
					assetPolicyEntry = AssetPolicyUtil
							.getByAssetPolicyInfoAndCateLongNumber(catLongNo, assetPolicyInfo);
					assetcat2PolicyMap.put(catLongNo, assetPolicyEntry);
				}

				DynamicObject curPeriod = curPeriodId2PeriodMap
						.get(assetBook.curPeriod);
				DynamicObject nextPeriod = nextPeriodId2PeriodMap
						.get(assetBook.curPeriod);
				// On the main entry with no fin cards at all, the row gets only the real card and
				// a business date. In every other case a row is inserted only when a fin card
				// exists for the key.
				if (!"main_changebillentry".equals(entityName)
						|| finCardsMap.size() != 0) {
					if (finCardsMap.containsKey(rowKey4Fin)) {
						startIndex = model.insertEntryRow(entityName, startIndex);
						model.setValue(cardKey,
								refRealBaseCardsMap.get(String.valueOf(realCardId)), startIndex);
						model.setValue(depreuseKey, assetBook.depreuse, startIndex);
						model.setValue(currentKey, assetBook.basecurrent, startIndex);
						model.setValue(currencyKey,
								refFinBaseCardsMap.get(rowKey4Fin).get("currency"),
								startIndex);
						model.setValue(finKey, refFinBaseCardsMap.get(rowKey4Fin), startIndex);
						Object workLoadUnit = refFinBaseCardsMap.get(rowKey4Fin)
								.get("workloadunit");
						model.setValue(workLoadUnitKey, workLoadUnit, startIndex);
						model.setValue(aftWorkloadUnitKey, workLoadUnit, startIndex);
						String fincardId = String
								.valueOf(finCardsMap.get(rowKey4Fin).getPkValue());
						String fincardIdStr = getPageCache().get(fincardId);
						String date = getPageCache().get(fincardId + "_date");
						Boolean hasAdjust;
						// For a bill that already has field rows, an inserted row within that row
						// count takes its date and adjust flag from them. Otherwise the defaults
						// below apply.
						if (!isAdd && startIndex < fieldentry.size()) {
							model.setValue(bizDateKey, bizDateMap.get(rowKey), startIndex);
							String cache = getView().getPageCache()
									.get("getAdjustDepreDefaultValue");
							// A missing cache entry parses as false, so the flag from the field
							// rows is kept.
							boolean getDefaultValue = Boolean.parseBoolean(cache);
							if (getDefaultValue) {
								model.setValue(isAdjustDepreKey, getAdjustDepreDefaultValue(isAdjustDepreKey), startIndex);
							} else {
								model.setValue(isAdjustDepreKey, isAdjustDepreMap.get(rowKey),
										startIndex);
							}
						} else {
							// Precedence: use-status change, then the system workload method
							// change, then the flag cached under the fin card id. The default is
							// applied only when the flag is still unset.
							if (isUseStatusChange()) {
								model.setValue(isAdjustDepreKey, Boolean.TRUE, startIndex);
							} else if (isSysPreDepreMethod4Workload) {
								model.setValue(isAdjustDepreKey, Boolean.TRUE, startIndex);
								model.setValue(aftDepreMethodKey, sysWorkloadMethodId, startIndex);
							} else if (StringUtils.isEmpty(fincardIdStr)) {
								hasAdjust = (Boolean) model.getValue(isAdjustDepreKey, startIndex);
								if (!hasAdjust) {
									model.setValue(isAdjustDepreKey, getAdjustDepreDefaultValue(isAdjustDepreKey), startIndex);
								}
							} else {
								// 检查台账是否有折旧变更
								model.setValue(isAdjustDepreKey, fincardIdStr, startIndex);
							}

							// The business date falls back in this order: the date cached for the
							// fin card, the main book's current period end, the current period
							// begin when depreeffect is "CUR", otherwise the next period begin.
							Object bizDate = model.getValue(bizDateKey, startIndex);
							if (bizDate == null) {
								if (StringUtils.isNotEmpty(date)) {
									model.setValue(bizDateKey, date, startIndex);
								} else if (isSysPreDepreMethod4Workload) {
									Date curPeriodEndDate = mainBookCurPeriod.getDate("enddate");
									this.getModel().setValue(bizDateKey, curPeriodEndDate,
											startIndex);
								} else if ("CUR".equals(assetPolicyEntry.getString("depreeffect"))) {
									this.getModel().setValue(bizDateKey, curPeriod.getDate("begindate"),
											startIndex);
								} else {
									this.getModel().setValue(bizDateKey,
											nextPeriod.getDate("begindate"), startIndex);
								}
							}
						}

						this.setInitChangeValue(prefixStr, changeTypeItems, realCard,
								finCardsMap.get(rowKey4Fin), startIndex,
								Boolean.parseBoolean(changeNo));
						// If the fin card's business period is the main book's current period,
						// this period's additional depreciation is left out. For example, 1200
						// depreciated with 200 additional gives 1000 before and after. A card with
						// no business period counts as id 0.
						if (isSysPreDepreMethod4Workload) {
							DynamicObject finCard = finCardsMap.get(rowKey4Fin);
							DynamicObject finBizPeriod = finCard.getDynamicObject("bizperiod");
							long finBizPeriodId = finBizPeriod == null ? 0L
									: finBizPeriod.getLong("id");
							BigDecimal depredAmount = finCard.getBigDecimal("depredamount");
							BigDecimal addiDepreAmount = finCard.getBigDecimal("addidepreamount");
							BigDecimal beginDepredAmount = depredAmount.subtract(addiDepreAmount);
							if (finBizPeriodId == mainBookCurPeriod.getLong("id")) {
								model.setValue(befDepredAmount, beginDepredAmount, startIndex);
								model.setValue(aftDepredAmount, beginDepredAmount, startIndex);
							} else {
								model.setValue(befDepredAmount, depredAmount, startIndex);
								model.setValue(aftDepredAmount, depredAmount, startIndex);
							}
						}

						// Moves past the inserted row so the next book's row lands after it,
						// keeping the per-card rows in book order.
						++startIndex;
					}
				} else {
					startIndex = model.insertEntryRow(entityName, startIndex);
					model.setValue(cardKey, refRealBaseCardsMap.get(String.valueOf(realCardId)),
							startIndex);
					Date bizDate = bizDateMap.get(rowKey);
					Object bizDate4Model = model.getValue(bizDateKey, startIndex);
					if (bizDate4Model == null) {
						if (bizDate != null) {
							this.getModel().setValue(bizDateKey, bizDate, startIndex);
						} else if ("CUR".equals(assetPolicyEntry.getString("depreeffect"))) {
							this.getModel().setValue(bizDateKey, curPeriod.getDate("begindate"),
									startIndex);
						} else {
							this.getModel().setValue(bizDateKey, nextPeriod.getDate("begindate"),
									startIndex);
						}
					}

					this.setInitChangeValue(prefixStr, changeTypeItems, realCard,
							finCardsMap.get(rowKey4Fin), startIndex,
							Boolean.parseBoolean(changeNo));
					++startIndex;
				}
			}
		}

		if (isSysPreDepreMethod4Workload) {
			// Row index -1 locks both columns on every row, because this change type fixes the
			// adjust flag and the after method.
			this.getView().setEnable(false, -1, new String[] { isAdjustDepreKey, aftDepreMethodKey });
		}

		Set<String> idStrs = new HashSet<>();
		idStrs.add(Long.toString(oldRealCardId));
		// This runs after insertion so that the old card's position was available for placing the
		// new rows. When oldRealCardId is 0, the id string is "0".
		this.removeOldRows(entityName, cardKey, idStrs, true);
		model.endInit();
	}

	/**
	 * The secondary entry qualifies only if at least one change item comes from fa_card_fin. The
	 * main entry always qualifies.
	 */
	Boolean checkChangeItem(String entityName, List<ChangeTypeItem> changeTypeItems) {
		Boolean result = Boolean.FALSE;
		if ("other_changebillentry".equals(entityName)) {
			Iterator<ChangeTypeItem> iterator = changeTypeItems.iterator();

			while (iterator.hasNext()) {
				ChangeTypeItem item = iterator.next();
				if (item.formMeta.equals("fa_card_fin")) {
					result = Boolean.TRUE;
					break;
				}
			}
		} else {
			result = Boolean.TRUE;
		}

		return result;
	}

	/**
	 * Joins only the first error of each entry. An empty string means both entries passed.
	 */
	private String checkChangeStatus() {
		String errMsg = "";
		List<String> mainErrs = this.checkEntityChangeStatus("main_changebillentry");
		if (!mainErrs.isEmpty()) {
			errMsg = errMsg + mainErrs.get(0);
		}

		List<String> otherErrs = this.checkEntityChangeStatus("other_changebillentry");
		if (!otherErrs.isEmpty()) {
			errMsg = errMsg + otherErrs.get(0);
		}

		return errMsg;
	}

	private String checkCardChange4Save() {
		String errMsg = "";
		List<String> mainErrs = this.checkEntryCardChange("main_changebillentry");
		if (!mainErrs.isEmpty()) {
			errMsg = errMsg + mainErrs.get(0);
		}

		List<String> otherErrs = this.checkEntryCardChange("other_changebillentry");
		if (!otherErrs.isEmpty()) {
			errMsg = errMsg + otherErrs.get(0);
		}

		return errMsg;
	}

	/**
	 * Each row must show a change in at least one item, comparing mapFields[0] (before) with
	 * mapFields[1] (after). Row numbers in messages start at 1.
	 */
	private List<String> checkEntryCardChange(String entryName) {
		List<String> result = new ArrayList<>();
		List<ChangeTypeItem> changeTypeItems = this.getChangeTypeItemsByCache(entryName);
		int index = 1;
		String changeNo = getPageCache().get("changeNo");
		Iterator<DynamicObject> entryIterator = this.getModel().getEntryEntity(entryName).iterator();

		while (entryIterator.hasNext()) {
			DynamicObject dy = entryIterator.next();
			boolean isChangeFlag = false;
			Iterator<ChangeTypeItem> itemIterator = changeTypeItems.iterator();

			while (itemIterator.hasNext()) {
				ChangeTypeItem changeTypeItem = itemIterator.next();
				// real card items are not checked on the secondary book entry
				if (!changeTypeItem.formMeta.equals("fa_card_real")
						|| !entryName.equals("other_changebillentry")) {
					String befProperty = changeTypeItem.mapFields.get(0);
					Object beforeValue = FaUtils.getValueFromDy(dy, befProperty);
					String aftProperty = changeTypeItem.mapFields.get(1);
					Object afterValue = FaUtils.getValueFromDy(dy, aftProperty);
					Boolean changeStatus = FaBizUtils.checkChangeStatus(beforeValue, afterValue,
							Boolean.parseBoolean(changeNo));
					if (changeStatus) {
						isChangeFlag = true;
						break;
					}
				}
			}

			if (!isChangeFlag) {
				String errMsg = "main_changebillentry".equals(entryName) ?
						String.format(
						ResManager.loadKDString("主账簿未发生变更（行号：%d）。", "FaChangeBillChangeTypeEditPlugin_16",
								"fi-fa-formplugin", new Object[0]),
						new Object[] { index })
						: String.format(
						ResManager.loadKDString("副账簿未发生变更（行号：%d）。", "FaChangeBillChangeTypeEditPlugin_17",
								"fi-fa-formplugin", new Object[0]),
						new Object[] { index });
				result.add(errMsg);
			}

			++index;
		}

		return result;
	}

}

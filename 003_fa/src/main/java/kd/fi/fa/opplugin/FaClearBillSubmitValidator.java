/*
 * Checks clear bills on submit, adding errors to each failing bill rather than stopping the batch.
 * The only exception is an organization with no asset books, which throws and aborts the whole
 * run. Latest audited split dates for every card on every bill are loaded in one query up front,
 * and asset books are cached per organization. For each bill it checks the clear date against the
 * books' current period and close status, and the book structure. It then checks each detail row's
 * dates, quantities and values. Finally it checks that a card's rows agree across books and that
 * no restart bill exists in the clear period.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.clear.ClearBillGeneratorHelper;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.restartrealbill.utils.CommonCheckUtils;
import kd.fi.fa.utils.FaOpUtils;

public class FaClearBillSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {

		// Gathers card ids from all bills first, so that getSplitDate4CardId runs a single query
		// for the whole batch.
		Set<Long> realCardIds = new HashSet<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			realCardIds.addAll(dataEntity.getDataEntity().getDynamicObjectCollection("detail_entry").stream()
					.map(entry -> entry.getLong(Fa.id("realcard"))).collect(Collectors.toSet()));
		}
		// 查询拆分单
		Map<Long, Date> splitDate4CardId = getSplitDate4CardId(realCardIds);

		// Caches asset books per organization id, so bills of the same organization load their
		// books only once.
		Map<Long, List<DynamicObject>> orgId2AssetBooks = new HashMap<>(4);

		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();

			Date changedate = dynamicObject.getDate("cleardate");
			long orgId = dynamicObject.getLong("org_id");

			List<DynamicObject> assetBooks;
			if (orgId2AssetBooks.containsKey(orgId)) {
				assetBooks = orgId2AssetBooks.get(orgId);
			} else {
				assetBooks = FaBizUtils.getAsstBooksByOrg(orgId);
				orgId2AssetBooks.put(orgId, assetBooks);
			}

			// Throwing here ends validation for every bill in the batch, not just this one.
			if (assetBooks.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("没有对应账簿，不能操作。",
						"FaClearBillSubmitValidator_0", "fi-fa-opplugin", new Object[0]));
			}

			// The close-status check runs only when the clear date falls within the current
			// period, so a bill gets at most one of these two errors. Either way, checking goes
			// on.
			boolean iscurr = FaBizUtils.isCurrentDate(changedate, assetBooks);
			if (!iscurr) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("记账日期不在多个账簿当前期间的日期范围内。",
						"FaClearBillSubmitValidator_1", "fi-fa-opplugin", new Object[0]));
			} else {
				boolean close = FaBizUtils.checkOrgBookCloseStatus(assetBooks);
				if (close) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString(
							"账簿当前期间已关账，不允许新增已关账期间的业务。", "FaOpCommomTis_1", "fi-fa-opplugin", new Object[0]));
				}
			}

			// Takes the current period of the first book as the clear period. It is used for the
			// add-period rule and the restart-bill query.
			long clearPeriod = assetBooks.get(0).getLong("curperiod");

			// Only bills whose source is ADDNEW get these checks. An empty entry list skips every
			// later check for the bill, and a failure thrown by checkDoOperable becomes an error
			// message.
			if (FaClearSourceEnum.ADDNEW.toString().equalsIgnoreCase(dynamicObject.getString("clearsource"))) {
				int entrySize = dynamicObject.getDynamicObjectCollection("detail_entry").size();
				if (entrySize == 0) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("清理单的分录为空。",
							"FaClearBillSubmitValidator_2", "fi-fa-opplugin", new Object[0]));
					continue;
				}
				try {
					FaOpUtils.checkDoOperable(dataEntity.getDataEntity(), "detail_entry",
							"realcard_Id", "fa_clearbill");
				} catch (Exception e) {
					this.addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
				}
			}

            // A non-null message means the book structure failed, and the row checks below are
            // skipped for this bill.
            String	msg	=	 FaOpUtils.checkAssetBookStruts(assetBooks);
            if(msg != null){
                this.addMessage(dataEntity, msg, ErrorLevel.Error);

            }
            else {
                DynamicObject bill = dataEntity.getDataEntity();
                DynamicObjectCollection clearEntries = bill.getDynamicObjectCollection("detail_entry");
                // A null finance card on any row adds one message per null row and skips the row
                // checks for the whole bill.
                List<DynamicObject> finCards = clearEntries.stream().map(entry -> entry.getDynamicObject("fincard")).collect(Collectors.toList());
                boolean finCardIsNull = false;
                for (DynamicObject finCard : finCards) {
                    if (finCard == null) {
                        this.addMessage(dataEntity, ResManager.loadKDString("财务卡片数据已发生变化，请重新制单",
                                "FaClearBillSubmitValidator_3", "fi-fa-opplugin", new Object[0]));
                        finCardIsNull = true;
                    }
                }
                if(!finCardIsNull){
                // Maps card id to asset number for every row reached, whether or not the row
                // passes. It feeds the restart-bill message.
                Map<Long,String> realCardId2NameMap = new HashMap<>();
				int rowIndex = 0;
				// 保存分录的实物卡片 是否完全清理信息
					Map<Long, Boolean> realCardId2IsAllClearMap = new HashMap<>();
					// End dates are keyed by the depreciation-use id of each book, so each row is
					// matched with its own book's period end.
					Map<Long,Date> endDates=getEndDateAssbookByOrg(assetBooks);
					// <卡片,清理数量>
					Map<Long, BigDecimal> realCardIdAndAmount = new HashMap<>();
					// Each check below adds one error and continues to the next row, so a row
					// reports only its first failure in this order.
					for (DynamicObject everyRow : dynamicObject.getDynamicObjectCollection("detail_entry")) {
						DynamicObject realCardObj = everyRow.getDynamicObject("realcard");
						Long realPk = (Long) realCardObj.getPkValue();
						Date realAccountDate = realCardObj.getDate("realaccountdate");
						Date bizDate = everyRow.getDate("bizdate");
						DynamicObject finCardObj = everyRow.getDynamicObject("fincard");
						BigDecimal originalval = finCardObj.getBigDecimal("originalval");
						BigDecimal rowAssetValue = everyRow.getBigDecimal("assetvalue");
						BigDecimal rowAssetQty = realCardObj.getBigDecimal("assetamount");
						BigDecimal rowClearValue = everyRow.getBigDecimal("clearqty");
						Long realCardPk = (Long) realCardObj.getPkValue();
						String number = realCardObj.getString("number");
						DynamicObject depreuse = everyRow.getDynamicObject("depreuse");
						String depreuseName = depreuse.getString("name");
						long depreuseId = depreuse.getLong("id");
						//入账日期
						Date finaccountdate = finCardObj.getDate("finaccountdate");
						realCardId2NameMap.put(realPk,number);
						// Incremented before any check, so the 1-based row number in messages
						// stays right even when earlier rows were skipped.
						rowIndex+=1;
						long addPeriod = finCardObj.getLong("period_id");
						long cardBizPeriod = finCardObj.getLong("bizperiod_id");
						boolean clearAll = "1".equals(everyRow.getString("isclearall"));
						// A partial clear is rejected when the finance card's period and business
						// period are equal and both match the clear period, unless the
						// organization enables current-period split.
						if ((addPeriod == cardBizPeriod) && clearPeriod == addPeriod && !clearAll&&!FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgId)) {
							this.addMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，资产编码“%2$s”，折旧用途“%3$s”，卡片新增当期不能做部分清理。",
									"FaClearBillSubmitValidator_4", "fi-fa-opplugin", new Object[0]), rowIndex, number, depreuseName));
							continue;
						}
						if (bizDate == null) {
							this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，资产编码“%2$s”，折旧用途“%3$s”，业务日期不能为空。",
									"FaClearBillSubmitValidator_6", "fi-fa-opplugin", new Object[0]), rowIndex, number, depreuseName));
							continue;
						}
						if (DateUtil.compareShortDate(bizDate, realAccountDate) < 0) {
							this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，资产编码“%2$s”，折旧用途“%3$s”，业务日期不能早于启用日期。",
									"FaClearBillSubmitValidator_7", "fi-fa-opplugin", new Object[0]), rowIndex, number, depreuseName));
							continue;
						}
						// Lease-termination clears skip the check against the finance accounting
						// date.
						if (!FaClearSourceEnum.LEASE_TERMINATION.toString().equalsIgnoreCase(dynamicObject.getString("clearsource"))&&DateUtil.compareShortDate(bizDate, finaccountdate) < 0) {
							this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，资产编码“%2$s”，折旧用途“%3$s”，业务日期不能早于财务入账日期。",
									"FaClearBillSubmitValidator_8", "fi-fa-opplugin", new Object[0]), rowIndex, number, depreuseName));
							continue;
						}
						// End date of the current period for this row's depreciation use.
						Date endDate = endDates.get(depreuseId);
						if(DateUtil.compareShortDate(bizDate, endDate) > 0) {
							this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，资产编码“%2$s”，折旧用途“%3$s”，业务日期不能晚于当前期间结束日期。",
									"FaClearBillSubmitValidator_9", "fi-fa-opplugin", new Object[0]), rowIndex, number, depreuseName));
							continue;
						}
						// The map holds only the latest audited split date per card, so the
						// business date must not be earlier than that split.
						if (splitDate4CardId.containsKey(realCardPk) && DateUtil.compareShortDate(splitDate4CardId.get(realCardPk), bizDate) > 0) {
							this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，资产编码“%2$s”，折旧用途“%3$s”，业务日期不能早于该卡片最近一次拆分单记账日期。",
									"FaClearBillSubmitValidator_10", "fi-fa-opplugin", new Object[0]), rowIndex, number, depreuseName));
							continue;
						}
						int buff = 0;
						//资产数量大于0时校验清理数量
						if (rowAssetQty.compareTo(BigDecimal.ZERO) > 0) {
							buff = rowClearValue.compareTo(BigDecimal.ZERO);
							if (buff <= 0) {
								this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，资产编码“%2$s”，折旧用途“%3$s”，清理数量需大于0。",
										"FaClearBillSubmitValidator_11", "fi-fa-opplugin", new Object[0]), rowIndex, number, depreuseName));
								continue;
							} else {
								buff = rowClearValue.compareTo(rowAssetQty);
								if (buff > 0) {
									this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，资产编码“%2$s”，折旧用途“%3$s”，清理数量不能大于资产数量。",
											"FaClearBillSubmitValidator_12", "fi-fa-opplugin", new Object[0]), rowIndex, number, depreuseName));
									continue;
								}
							}

						}
						// The clear value must not exceed the finance card's original value: clear
						// value 120 against original value 100 fails.
						buff = rowAssetValue.compareTo(originalval);
						if (buff > 0) {
							this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，资产编码“%2$s”，折旧用途“%3$s”，清理原值应该小于等于财务卡片资产原值。",
									"FaClearBillSubmitValidator_13", "fi-fa-opplugin", new Object[0]), rowIndex, number, depreuseName));
							continue;
						}

						// 同一张卡片 在多个账簿下的清理数量相同
						if (null != realCardIdAndAmount.get(realCardPk)) {
							BigDecimal oneAmount = realCardIdAndAmount.get(realCardPk);
							if (oneAmount.compareTo(rowClearValue) != 0) {
								this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，资产编码“%2$s”，折旧用途“%3$s”，清理数量与另一个账簿对应卡片清理数量不一致。",
										"FaClearBillSubmitValidator_15", "fi-fa-opplugin", new Object[0]), rowIndex, number, depreuseName));
								continue;
							}
						} else {
							realCardIdAndAmount.put(realCardPk, rowClearValue);
						}

						// 同一张卡片多账簿数据 只支持都是完全清理或者都是部分清理
						if (rowClearValue.compareTo(BigDecimal.ONE) == 0 && rowAssetValue.compareTo(BigDecimal.ZERO)>0) {
							BigDecimal rate = rowAssetValue.divide(originalval, 10, RoundingMode.HALF_UP);
							checkMultipleAssetBooksClearMethod(realCardId2IsAllClearMap, realPk, rate, dataEntity, rowIndex, number, depreuseName);
						}
					}
					// Runs once per bill over all its card ids, and lists the numbers of cards
					// that have a restart bill in the clear period in one message.
					if(realCardId2NameMap.size()>0){
						Set<Long> realCardIdSet = realCardId2NameMap.keySet();
						Set<Long> existsFaReStartRealBillRealCardId = CommonCheckUtils.existsFaReStartRealBill(clearPeriod, orgId, realCardIdSet);
						if (existsFaReStartRealBillRealCardId.size() > 0) {
							Set<String> numberSet = new HashSet<>(existsFaReStartRealBillRealCardId.size());
							for(Long realCardId:existsFaReStartRealBillRealCardId){
								String number=realCardId2NameMap.get(realCardId);
								numberSet.add(number);
							}
							String errorMsg = String.format(ResManager.loadKDString("资产编码“%1$s”清理当期存在重启单。",
									"FaClearBillSubmitValidator_18", "fi-fa-opplugin", new Object[0]), String.join("，", numberSet));
							this.addErrorMessage(dataEntity, errorMsg);
						}
					}
				// A non-empty result from the adjust-clear check is attached to the bill through
				// the two-argument addMessage.
				String result = ClearBillGeneratorHelper.getAdjustClearCard(bill);
				if (!result.isEmpty()) {
					this.addMessage(dataEntity, result);
				}
			}}
		}
	}

	// 校验同一张卡片 多账簿要就是完全清理要就是部分清理，不能同时出现完全清理和部分清理两种情况
	// 多个账簿都是完全清理 或 多个账簿都是部分清理是支持的
	// 不支持一种清理方式为完全清理，另一种清理方式为部分清理的情况
	private void checkMultipleAssetBooksClearMethod(Map<Long, Boolean> realCardId2IsAllClearMap, Long realPk,
			BigDecimal rate, ExtendedDataEntity dataEntity, int rowIndex, String number, String depreuseName) {
		// Uses compareTo, so 1.0000000000 counts as equal to ONE despite the different scale.
		Boolean isAllClear = (rate.compareTo(BigDecimal.ONE) == 0) ? Boolean.TRUE : Boolean.FALSE;
		// The first row for a card stores its flag. A later row with the other flag gets the
		// error, and a matching flag adds nothing.
		Boolean preIsAllClearFlag = realCardId2IsAllClearMap.get(realPk);
		if (Objects.isNull(preIsAllClearFlag)) {
			realCardId2IsAllClearMap.put(realPk, isAllClear);
		} else if (!isAllClear.equals(preIsAllClearFlag)) {
			this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，资产编码“%2$s”，折旧用途“%3$s”，所有账簿必须同时执行完全清理或部分清理。",
					"FaClearBillSubmitValidator_17", "fi-fa-opplugin", new Object[0]), rowIndex, number, depreuseName));
		}
	}

	/**
	 * 查询<b>已审核</b>拆分单 以获取记账日期
	 *
	 */
	private Map<Long, Date> getSplitDate4CardId(Set<Long> realCardIds) {
		// An empty id set skips the query and returns an empty map.
		if (realCardIds.isEmpty()) {
			return new HashMap<>(0);
		}
		// assetsplitentry.subassetsplitentry.aft_realcard
		String aftRealCardField = Fa.dot(new String[] { "assetsplitentry", "subassetsplitentry",
				"aft_realcard" });

		// Filters on the after-split card in the split sub-entry and on bill status C, which the
		// Javadoc marks as audited.
		QFilter realFilter = new QFilter(aftRealCardField, "in", realCardIds).and("billstatus", "=",
				"C");

		DynamicObjectCollection collection = QueryServiceHelper.query("fa_assetsplitbill",
				Fa.comma(new String[] { "splitdate", aftRealCardField }), new QFilter[] { realFilter });

		Map<Long, Date> cardId2Date = new HashMap<>(collection.size());

		// Keeps the latest split date per card. A stored day 10 against a row's day 5 keeps day
		// 10, while a row with an equal or later day replaces it.
		for (DynamicObject splitBill : collection) {
			Long realCardId = splitBill.getLong(aftRealCardField);
			if (cardId2Date.containsKey(realCardId)) {
				Date splitDate4Map = cardId2Date.get(realCardId);
				Date splitDate4Bill = splitBill.getDate("splitdate");
				// 取最大的拆分日期
				if (DateUtil.compareShortDate(splitDate4Map, splitDate4Bill) > 0) {
					continue;
				}
			}

			cardId2Date.put(splitBill.getLong(aftRealCardField), splitBill.getDate("splitdate"));
		}
		return cardId2Date;
	}
	/**
	 * 根据资产账簿获取各折旧用途当前期间的结束日期
	 *
	 * @param assetBooks
	 *            assetBooks
	 * @return Map<Depreuseid, endDate(Date)>
	 */
	private Map<Long, Date> getEndDateAssbookByOrg(List<DynamicObject> assetBooks) {
		// If two books share a depreciation use, the later book's end date overwrites the earlier
		// one.
		Map<Long, Date> result = new HashMap<>(assetBooks.size());
		for (DynamicObject assetBook : assetBooks) {
			Date endDate = assetBook.getDate("enddate");
			result.put(assetBook.getLong("depreuse"), endDate);

		}
		return result;
	}
}

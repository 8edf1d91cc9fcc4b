/*
 * Validates batch workload entries before they are saved. For each bill it requires an accounting
 * org, a depreciation use and a period, finds the matching asset book, and flags the bill if that
 * book's current period is closed. Each entry row's real card is then checked against sets and
 * maps built by one query per bill: cards whose use status does not depreciate, cards whose
 * category policy is no-depreciation, cards that already have workload in the period, and finance
 * cards that give each card's method type and allowed workload range. Last, it checks change bills
 * dated after the end of the org's main book current period, using the cards in the entry.
 */
package kd.fi.fa.opplugin.workload;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * <p>维护工作量批量保存插件</p>
 *
 */
public class FaWorkLoadBatchSaveValidator extends AbstractValidator {

	/**
	 * Used only to log the per-card workload range map built in queryCardWorkLoadRange.
	 */
	private static final Log logger = LogFactory.getLog(FaWorkLoadBatchSaveValidator.class);

	/**
	 * Checks are nested, so a missing org, depreciation use, period or book adds one error and
	 * skips the rest of that bill. A closed period adds an error but the other checks still run.
	 */
	@Override
	public void validate() {
		for(ExtendedDataEntity entity : dataEntities) {
			DynamicObject dyn = entity.getDataEntity();
			DynamicObject org = dyn.getDynamicObject("org");
			if(org == null) {
				this.addErrorMessage(entity, ResManager.loadKDString("请填写“核算组织”。", "FaWorkLoadBatchSaveValidator_0", "fi-fa-opplugin", new Object[0]));
			} else {
				long orgId = org.getLong("id");
				DynamicObject depreUse = dyn.getDynamicObject("depreuse");
				if(depreUse == null) {
					this.addErrorMessage(entity, ResManager.loadKDString("请填写“折旧用途”。", "FaWorkLoadBatchSaveValidator_1", "fi-fa-opplugin", new Object[0]));
				} else {
					long depreUseId = depreUse.getLong("id");
					DynamicObject period = dyn.getDynamicObject("period");
					if(period == null) {
						this.addErrorMessage(entity, ResManager.loadKDString("请填写“期间”。", "FaWorkLoadBatchSaveValidator_2", "fi-fa-opplugin", new Object[0]));
					} else {
						long periodId = period.getLong("id");
						// Only id, startperiod, curperiod and mxcloseperiod are loaded on the
						// book, so later code can read only these fields from it.
						DynamicObject book = FaBizUtils.getAsstBookByOrgAndDepreuse(orgId, depreUseId, Fa.comma(new String[]{"id", "startperiod", "curperiod", "mxcloseperiod"}));
						if(book == null) {
							this.addErrorMessage(entity, ResManager.loadKDString("根据核算组织、折旧用途未找到对应的资产账簿。", "FaWorkLoadBatchSaveValidator_3", "fi-fa-opplugin", new Object[0]));
						} else {
							long curPeriodId = book.getLong("curperiod");
							long mxClosePeriodId = book.getLong("mxcloseperiod");
							// The period ids are compared as numbers. For example, curperiod 10
							// with mxcloseperiod 10 counts as closed.
							if(mxClosePeriodId >= curPeriodId) {
								this.addErrorMessage(entity, ResManager.loadKDString("账簿当前期间已关账，不允许新增已关账期间的业务。", "FaOpCommomTis_1", "fi-fa-opplugin", new Object[0]));
							}

							DynamicObjectCollection entry = dyn.getDynamicObjectCollection("workloadentry");
							// Sets merge cards that appear on several rows, so each query below
							// gets each card once. Rows with no real card are left out here and
							// skipped again in the row loop.
							Set<Long> selectedCardId = new HashSet(entry.size());
							Set<DynamicObject> selectedCards = new HashSet(entry.size());
							Iterator entryIterator = entry.iterator();

							while(entryIterator.hasNext()) {
								DynamicObject row = (DynamicObject)entryIterator.next();
								DynamicObject realCard = row.getDynamicObject("realcard");
								if(realCard != null) {
									selectedCards.add(realCard);
									long realCardId = realCard.getLong("id");
									selectedCardId.add(Long.valueOf(realCardId));
								}
							}

							// All four lookups take the whole card set at once, so each row check
							// below is a set or map lookup rather than its own query.
							Set<Long> statusNotDepreCardId = this.queryStatusNotDepreCard(selectedCardId);
							Set<Long> policyNotDepreCards = this.queryPolicyNotDepreCards(book, selectedCards);
							Set<Long> existRealCardId = this.queryExistWorkLoadCard(orgId, depreUseId, periodId, selectedCardId);
							DataSet finCardDs = this.queryRealFinCardMap(orgId, depreUseId, periodId, selectedCardId);
							// This map is empty here and is filled as a side effect of
							// queryCardWorkLoadRange below.
							Map<Long, String> realCardDepreMethodTypeMap = new HashMap(10000);
							Map<Long, Tuple<BigDecimal, BigDecimal>> workLoadMap;
							// The dataset is closed in finally, so it is released even if building
							// the range map throws.
							try {
								workLoadMap = this.queryCardWorkLoadRange(periodId, finCardDs, realCardDepreMethodTypeMap);
							} finally {
								finCardDs.close();
							}

							// For each row only the first failing reason is reported, in this
							// order: use status, policy, existing workload, missing finance card,
							// method type. The range and integer checks can add several errors for
							// one row. Row numbers in messages are one-based (j + 1).
							for(int j = 0; j < entry.size(); ++j) {
								DynamicObject row = entry.get(j);
								DynamicObject realCard = row.getDynamicObject("realcard");
								if(realCard != null) {
									long realCardId = realCard.getLong("id");
									BigDecimal minWorkLoad;
									if(statusNotDepreCardId.contains(Long.valueOf(realCardId))) {
										this.addErrorMessage(entity, String.format(ResManager.loadKDString("分录第%s行：卡片的使用状态不参与计提，不能维护本期工作量。", "FaWorkLoadBatchSaveValidator_4", "fi-fa-opplugin", new Object[0]), j + 1));
									} else if(policyNotDepreCards.contains(Long.valueOf(realCardId))) {
										this.addErrorMessage(entity, String.format(ResManager.loadKDString("分录第%s行：卡片的政策不参与计提，不能维护本期工作量。", "FaWorkLoadBatchSaveValidator_5", "fi-fa-opplugin", new Object[0]), j + 1));
									} else if(existRealCardId.contains(Long.valueOf(realCardId))) {
										this.addErrorMessage(entity, String.format(ResManager.loadKDString("分录第%s行：卡片在本资产账簿所在期间内已维护工作量。", "FaWorkLoadBatchSaveValidator_6", "fi-fa-opplugin", new Object[0]), j + 1));
									} else {
										String depreMethodType = realCardDepreMethodTypeMap.get(Long.valueOf(realCardId));
										// Null means no finance card was valid in the chosen
										// period, since the query keeps only cards with bizperiod
										// <= period < endperiod.
										if(depreMethodType == null) {
											this.addErrorMessage(entity, String.format(ResManager.loadKDString("分录第%s行：未找到实物卡片对应的财务卡片。", "FaWorkLoadBatchSaveValidator_14", "fi-fa-opplugin", new Object[0]), j + 1));
										} else if(!"5".equals(depreMethodType)) {
											this.addErrorMessage(entity, String.format(ResManager.loadKDString("分录第%s行：卡片的折旧方法不是工作量法。", "FaWorkLoadBatchSaveValidator_7", "fi-fa-opplugin", new Object[0]), j + 1));
										} else {
											// A range exists here because queryCardWorkLoadRange
											// writes both maps for the same card in the same step.
											Tuple<BigDecimal, BigDecimal> range = workLoadMap.get(Long.valueOf(realCardId));
											minWorkLoad = range.item1;
											BigDecimal maxWorkLoad = range.item2;
											BigDecimal workLoad = row.getBigDecimal("workload");
											Object workLoadUnit = row.get("workloadunitid");
											// The integer check applies only when the row has no
											// workload unit. Rounding up changes the value only if
											// it has a fraction: 3.5 becomes 4 and fails, while
											// 3.00 compares equal to 3 and passes.
											if(Objects.isNull(workLoadUnit) && workLoad.setScale(0, RoundingMode.UP).compareTo(workLoad) != 0) {
												this.addErrorMessage(entity, String.format(ResManager.loadKDString("分录第%s行：卡片的本期工作量必须是整数。", "FaWorkLoadBatchSaveValidator_8", "fi-fa-opplugin", new Object[0]), j + 1));
											}

											// Both bounds are inclusive, so workload equal to the
											// max or the min is accepted.
											if(workLoad.compareTo(maxWorkLoad) > 0) {
												this.addErrorMessage(entity, String.format(ResManager.loadKDString("分录第%s行，本期工作量 + 期初累计工作量，不能超过预计总工作量。", "FaWorkLoadBatchSaveValidator_9", "fi-fa-opplugin", new Object[0]), j + 1));
											}

											if(workLoad.compareTo(minWorkLoad) < 0) {
												this.addErrorMessage(entity, String.format(ResManager.loadKDString("分录第%s行：本期工作量+期初累计工作量，不能小于0。", "FaWorkLoadBatchSaveValidator_10", "fi-fa-opplugin", new Object[0]), j + 1));
											}
										}
									}
								}
							}
							// This is the org's main book, not the book found by depreciation use
							// above. Its current period end date is the cutoff for the change bill
							// checks.
							DynamicObject assetBook = FaAssetBookDaoFactory.getInstance().queryMainBookByOrg(orgId);
							DynamicObject curPeriodDy = assetBook.getDynamicObject("curperiod");
							Date endDate = curPeriodDy.getDate("enddate");
							//判断是否存在已生成凭证的变更单
							DynamicObjectCollection realEntry = dyn.getDynamicObjectCollection("workloadentry");
							//<卡片ID,卡片编码>
							Map<Long, String> realId2numberMap= new HashMap<>(entry.size(), 1);
							for (DynamicObject entryDy : realEntry) {
								realId2numberMap.put(entryDy.getLong(Fa.id("realcard")), entryDy.getString("realcard.number"));
							}
							// This check receives only the card ids. The next check receives the
							// id-to-number map, so its message can list card numbers.
							Set<String> billNos = FaChangeBillUtil.getGenVoucherChangeBillNo(orgId,endDate,realId2numberMap.keySet());
							// A null or empty result means no change bill was found, so no error
							// is added.
							if (billNos != null && billNos.size() >0){
								this.addErrorMessage(entity,String.format(ResManager.loadKDString("卡片在未来实物业务变更单%s已生成凭证。",
										"FaWorkLoadBatchSaveValidator_11", "fi-fa-opplugin", new Object[0]),
										billNos.toString()));
							}
							//更新期间之后是否存在实物业务变更单
							Set<String> billNumbers = FaChangeBillUtil.checkhaveFutureRealChangeBill(orgId, endDate, realId2numberMap);
							if (billNumbers != null && billNumbers.size() >0){
								this.addErrorMessage(entity,String.format(ResManager.loadKDString("卡片编码%s存在未来实物业务，"
										+ "开启\"未来实物业务\"相应参数或删除未来实物业务。",
										"FaWorkLoadBatchSaveValidator_12", "fi-fa-opplugin", new Object[0]),
										billNumbers.toString()));
							}

						}
					}
				}
			}
		}

	}

	/**
	 * Returns the ids, among the given real cards, whose use status has isdepre equal to "0".
	 */
	private Set<Long> queryStatusNotDepreCard(Set<Long> realCardIds) {
		QFilter[] filters = new QFilter[]{new QFilter("id", "in", realCardIds), new QFilter("usestatus.isdepre", "=", "0")};
		DynamicObjectCollection notDepreCards = QueryServiceHelper.query("fa_card_real", "id", filters);
		return notDepreCards.stream().map((v) -> {
			return Long.valueOf(v.getLong("id"));
		}).collect(Collectors.toSet());
	}

	/**
	 * For each card, the category long number is loaded from cache and matched to the first policy
	 * row whose category is the same or a parent on a dot boundary. For example, "01.02." starts
	 * with "01." and matches, but "010." does not start with "01.". A card with no matching policy
	 * throws KDBizException, which stops the whole validation instead of adding a row message.
	 */
	private Set<Long> queryPolicyNotDepreCards(DynamicObject book, Set<DynamicObject> realCards) {
		long bookId = book.getLong("id");
		List<Tuple<String, DynamicObject>> policyEntry = AssetPolicyUtil.getAssetPolicyInfoByBookId(bookId);
		Set<Long> noDepreCardIds = new HashSet(realCards.size());
		Iterator cardIterator = realCards.iterator();

		while(cardIterator.hasNext()) {
			DynamicObject card = (DynamicObject)cardIterator.next();
			DynamicObject assetCat = card.getDynamicObject("assetcat");
			assetCat = BusinessDataServiceHelper.loadSingleFromCache(assetCat.getPkValue(), "fa_assetcategory", "longnumber");
			String catLongNumber = assetCat.getString("longnumber");
			DynamicObject policyRow = null;
			Iterator policyIterator = policyEntry.iterator();

			while(policyIterator.hasNext()) {
				Tuple<String, DynamicObject> row = (Tuple)policyIterator.next();
				if((catLongNumber + ".").startsWith(row.item1 + ".")) {
					policyRow = row.item2;
					break;
				}
			}

			if(policyRow == null) {
				throw new KDBizException(String.format(ResManager.loadKDString("未找到资产类别“%s”对应的折旧政策。", "FaWorkLoadBatchSaveValidator_13", "fi-fa-opplugin", new Object[0]), catLongNumber));
			}

			boolean noDepre = policyRow.getBoolean("nodepre");
			if(noDepre) {
				noDepreCardIds.add(Long.valueOf(card.getLong("id")));
			}
		}

		return noDepreCardIds;
	}

	/**
	 * Returns the real cards that already have a workload record with the same org, depreciation
	 * use and period.
	 */
	private Set<Long> queryExistWorkLoadCard(long orgId, long depreUseId, long periodId, Set<Long> realCardIds) {
		QFilter[] filters = new QFilter[]{new QFilter("org", "=", Long.valueOf(orgId)), new QFilter("depreuse", "=", Long.valueOf(depreUseId)), new QFilter("period", "=", Long.valueOf(periodId)), new QFilter("realcard", "in", realCardIds)};
		DynamicObjectCollection existWorkLoad = QueryServiceHelper.query("fa_workload", "realcard", filters);
		return existWorkLoad.stream().map((v) -> {
			return Long.valueOf(v.getLong("realcard"));
		}).collect(Collectors.toSet());
	}

	/**
	 * Selects finance cards valid in the period (bizperiod <= period < endperiod) for the given
	 * real cards. The caller owns the returned DataSet and must close it.
	 */
	private DataSet queryRealFinCardMap(long orgId, long depreUseId, long periodId, Set<Long> realCardIds) {
		QFilter[] filters = new QFilter[]{new QFilter("org", "=", Long.valueOf(orgId)), new QFilter("depreuse", "=", Long.valueOf(depreUseId)), new QFilter("realcardmasterid", "in", realCardIds), new QFilter("bizperiod", "<=", Long.valueOf(periodId)), new QFilter("endperiod", ">", Long.valueOf(periodId))};
		String selectFields = Fa.comma(new String[]{"preusingamount", "depredamount", "addidepreamount", "realcard", "realcardmasterid", "bizperiod", "depremethod.type"});
		return QueryServiceHelper.queryDataSet("FaWorkLoadBatchSaveValidator.queryRealFinCardMap", "fa_card_fin", selectFields, filters, (String)null);
	}

	/**
	 * Fills the workload range map and the caller's method-type map in one pass, both keyed by
	 * real card id. If a real card has several finance rows, the last one read overwrites the
	 * earlier ones in both maps.
	 */
	private Map<Long, Tuple<BigDecimal, BigDecimal>> queryCardWorkLoadRange(long periodId, DataSet finCardDs, Map<Long, String> realCardDepreMethodTypeMap) {
		Map<Long, Tuple<BigDecimal, BigDecimal>> workLoadMap = new HashMap(10000);
		Iterator finCardIterator = finCardDs.iterator();

		while(finCardIterator.hasNext()) {
			Row finCard = (Row)finCardIterator.next();
			long realCardId = finCard.getLong("realcardmasterid");
			BigDecimal preTotalWorkLoad = finCard.getBigDecimal("preusingamount");
			BigDecimal accumWorkLoad = finCard.getBigDecimal("depredamount");
			BigDecimal monthWorkLoad = finCard.getBigDecimal("addidepreamount");
			long bizPeriodId = finCard.getLong("bizperiod");
			BigDecimal minWorkLoad;
			BigDecimal maxWorkLoad;
			// When the finance card's biz period is the period being saved, that month's amount is
			// added back to both bounds. Example: total 1000, accumulated 300, month 50 gives min
			// -250 and max 750. In any other period the same card gives min -300 and max 700. A
			// biz period of 0 always takes the second branch.
			if(bizPeriodId != 0L && bizPeriodId == periodId) {
				minWorkLoad = accumWorkLoad.subtract(monthWorkLoad).negate();
				maxWorkLoad = preTotalWorkLoad.subtract(accumWorkLoad).add(monthWorkLoad);
			} else {
				minWorkLoad = accumWorkLoad.negate();
				maxWorkLoad = preTotalWorkLoad.subtract(accumWorkLoad);
			}

			Tuple<BigDecimal, BigDecimal> range = new Tuple(minWorkLoad, maxWorkLoad);
			workLoadMap.put(Long.valueOf(realCardId), range);
			realCardDepreMethodTypeMap.put(Long.valueOf(realCardId), finCard.getString("depremethod.type"));
		}

		logger.info("工作量保存校验——卡片可录入工作量范围Map：" + workLoadMap.toString());
		return workLoadMap;
	}
}

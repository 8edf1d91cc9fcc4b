/*
 * Validates asset change bills against the rules for switching a card's depreciation method to the
 * workload method, and checks other change bills against workload changes already stored.
 * validate() first loads shared lookups once for the whole batch: the current period of each book
 * keyed "orgId_depreuseId", the ids of depreciation methods of type "5" and "51", the periods of
 * the financial cards, and the precision of each new workload unit. It then goes bill by bill,
 * running financial-entry checks and field-entry checks, plus per-card checks on submit. After the
 * loop it checks the bills of other change types, and on submit it checks the workload bills
 * against other change bills of the same period; both steps share one period-helper map keyed by
 * period type. Each broken rule adds one error to its bill, naming the failing card numbers joined
 * by commas.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.constants.FaChangeBill;
import kd.fi.fa.business.po.FaFindPeriodTreeNode;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaDBUtil;
import kd.fi.fa.business.utils.FaFindPeriodHelper;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 变更单 变更资产-工作量法规则
 * 1.当期新增的卡片不支持变更，提示：[折旧方法变更（变更后工作量法）不支持新增当期的卡片。不满足要求卡片资产编码"xxx"。]
 * 2.业务日期不早于该变更单的记账期间的第一天，否则提示：[存在折旧方法变更为工作量法的变更单，业务日期不可以早于该变更单的记账期间的第一天。不满足要求卡片资产编码"xxx"。]
 * 3.须同时变更折旧方法和工作量计量单位，否则提示：[折旧方法变更（变更后工作量法）必需变更折旧方法和工作量计量单位。不满足要求卡片资产编码"xxx"。]
 * 4.已折旧期间与卡片的累计折旧必须同时为0或者同时不为0，否则提示：[折旧方法变更（变更后工作量法）时，变更后已折旧期间与卡片的累计折旧必须同时为0或同时不为0。不满足要求卡片资产编码"xxx"。]
 * 5.原折旧方法不为工作量法和按日折旧法，否则提示：[折旧方法变更（变更后工作量法）不支持变更工作量法/按日折旧法的卡片。不满足要求卡片资产编码"xxx"。]
 * 6.表头变动日期当期，不能存在同卡片同期间的追溯调整或者未来适用到非当期的变更单，否则提示：[当期存在追溯调整或者未来适用到非当月的变更单，不允许做该业务。不满足要求卡片资产编码"xxx"。]
 * 7.已折旧寿命应小于或等于变更后预计寿命，否则提示：[变更后已折旧寿命应小于或等于变更后预计寿命。不满足要求卡片资产编码"xxx"。]
 * 8.业务日期不能早于该卡片已存在的折旧方法变更为工作量法的变更单的记账期间的第一天，否则提示：[存在折旧方法变更为工作量法的变更单，业务日期不可以早于该变更单的记账期间的第一天。不满足要求卡片资产编码"xxx"。]
 * 9.已折旧寿命、预计寿命精度不能大于工作量计量单位的精度，否则提示：[变更后已折旧寿命、预计寿命精度不符合要求。不满足要求卡片资产编码"xxx"。]
 */
public class FaChangeBillChange2WorkloadValidator extends AbstractValidator {

	private static final Log log = LogFactory.getLog(FaChangeBillChange2WorkloadValidator.class);
	/**
	 * Joins an org id and a depreciation-use id into one map key, e.g. org 100 and depreciation
	 * use 2 give "100_2"; findOrgBookCurPeriodMap, checkByFinEntries and
	 * handlerFinCardInfoAndPeriodHelperMap must all build the key the same way or lookups return
	 * null.
	 */
	private static final String CONNECTOR = "_";
	/**
	 * Compared case-insensitively with the operation type in isSubmit; the per-card checks and the
	 * same-period check for workload bills run only when they match.
	 */
	private static final String OPTYPE_SUBMIT = "submit";
	/**
	 * Format strings with one %s for the comma-joined card numbers; initMsgs fills them at the
	 * start of each validate run that does not return early.
	 */
	private String MSG_SOURCEDEPREMETHOD;
	private String MSG_AFTDEPREMETHOD;
	private String MSG_BIZDATEANDFUTURE;
	private String MSG_DEPREMETHODANDUNIT;
	private String MSG_DEPREDAMOUNTANDACCUMDEPRE;
	private String MSG_BIZDATEANDCHANGEDATE;
	private String MSG_CURPERIODADD;
	private String MSG_ADJUSTANDFUTUREOTHERPERIOD;
	private String MSG_DEPREDAMOUNTANDPREUSINGAMOUNT;
	private String MSG_UNITPRECISION;

	public void validate() {
		// 存在非忽略来源类型的变更单时才需要校验
		boolean isNeedCheck = false;
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject changeBill = dataEntity.getDataEntity();
			String sourceType = changeBill.getString("sourcetype");
			if (!FaChangeBill.IGNORE_SOURCE_TYPE.contains(sourceType)) {
				isNeedCheck = true;
			}
		}
		// A single bill whose source type is not in IGNORE_SOURCE_TYPE makes the whole batch go
		// through the checks, including the ignored bills; the batch is skipped only when every
		// bill has an ignored source type.
		if (!isNeedCheck) {
			return;
		}
		// The messages are instance fields filled on each run before any error is added, so every
		// format string is set before use.
		initMsgs();

		// Maps "orgId_depreuseId" to the current period of that normal book; it is used for the
		// business-date range check and to find each card's period type.
		Map<String, DynamicObject> orgBookCurPeriodMap = findOrgBookCurPeriodMap();
		// 工作量折旧法、按日折旧法的折旧方法id
		Set<Long> workloadIds = new HashSet<>(16);
		Set<Long> dayDepreIds = new HashSet<>(16);
		findWorkloadAndDayDepreIds(workloadIds, dayDepreIds);
		// Period id mapped to its begin and end dates, covering the period of each financial card
		// on every bill of the batch, whatever its change type.
		Map<Long, DynamicObject> workloadChangeFinPeriodMap = getWorkloadChangeFinPeriodMap();
		// 工作量计量单位的精度
		Map<Long, DynamicObject> workloadUnitMap = getWorkloadUnitMap();
		// Bills are split here: those not of the workload change type go to
		// otherTypeChangeEntityList, the rest to workloadTypeChangeEntityList, and both lists are
		// checked after the loop.
		List<ExtendedDataEntity> otherTypeChangeEntityList = new ArrayList<>(16);
		List<ExtendedDataEntity> workloadTypeChangeEntityList = new ArrayList<>(16);
		// 按照单据头挨个校验
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject changeBill = dataEntity.getDataEntity();
			DynamicObject changeType = changeBill.getDynamicObject("changetype");
			DynamicObjectCollection fieldEntries = changeBill.getDynamicObjectCollection("fieldentry");
			// A bill without field entries is skipped before it joins either list, so none of the
			// checks in this file apply to it.
			if (CollectionUtils.isEmpty(fieldEntries)) {
				continue;
			}

			// 2、折旧方法变更 非变更为工作量折旧法 存在待分组校验
			if (!FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType)) {
				otherTypeChangeEntityList.add(dataEntity);
				continue;
			}
			workloadTypeChangeEntityList.add(dataEntity);

			// 1、校验财务分录：原折旧方法、业务日期及未来适用、当期新增卡片
			checkByFinEntries(dataEntity, workloadIds, dayDepreIds, orgBookCurPeriodMap,
					workloadChangeFinPeriodMap);

			// 3、同一张卡片须同时变更折旧方法和工作量计量单位
			Set<String> failedNum4AftDepreMethodCheck = new HashSet<>(16);
			Set<String> failedNum4DepreMethodAndUnitCheck = new HashSet<>(16);
			Set<String> failedNum4DepredAmountAndAccumDepreCheck = new HashSet<>(16);
			Set<String> failedNum4DepredAmountAndPreUsingAmountCheck = new HashSet<>(16);
			Set<String> failedNum4Precision = new HashSet<>(16);
			// Field entries are grouped by financial card id, so the per-card checks see every
			// changed field of one card together; entries without a card are dropped.
			Map<Long, String> finId2NumberMap = new HashMap<>(fieldEntries.size());
			Map<Long, List<DynamicObject>> finId2FieldEntryMap = new HashMap<>(fieldEntries.size());
			for (DynamicObject fieldEntry : fieldEntries) {
				DynamicObject finCard = fieldEntry.getDynamicObject("fincard1");
				if (finCard == null) {
					continue;
				}

				// （前置校验）4、折旧方法变更为工作量折旧法时检查变更后折旧方法
				Long finId = finCard.getLong("id");
				String cardNumber = finCard.getString("number");
				// This check runs on every operation, while the grouped checks below run only on
				// submit.
				if (!check4AftDepreMethod(fieldEntry, workloadIds)) {
					failedNum4AftDepreMethodCheck.add(cardNumber);
				}

				// 按照卡片分组
				finId2NumberMap.put(finId, cardNumber);
				List<DynamicObject> oneCardFieldEntries = finId2FieldEntryMap.get(finId);
				if (oneCardFieldEntries == null) {
					oneCardFieldEntries = new ArrayList<>(4);
					finId2FieldEntryMap.put(finId, oneCardFieldEntries);
				}
				oneCardFieldEntries.add(fieldEntry);
			}

			// 提交时按卡片校验
			if (isSubmit()) {
				// Each list holds at least one entry, because it is created when its first entry
				// is added; the helpers rely on this when they read the card from the first entry.
				for (Map.Entry<Long, List<DynamicObject>> oneCardEntries : finId2FieldEntryMap.entrySet()) {
					Long finId = oneCardEntries.getKey();
					String cardNumber = finId2NumberMap.get(finId);
					List<DynamicObject> entries = oneCardEntries.getValue();

					// 5、同一张卡片须同时变更折旧方法和工作量计量单位
					// false：未同时变更或变更前后值相同
					boolean allHasChange = checkDepreMethodAndWorkloadUnitAllChange(entries);
					if (!allHasChange) {
						failedNum4DepreMethodAndUnitCheck.add(cardNumber);
					}

					// 6、同一张卡片变更后已折旧期间与累计折旧应同时为0或者同时不为0
					boolean sameChange = checkAftDepredAmountAndAccumDepre(entries);
					if (!sameChange) {
						failedNum4DepredAmountAndAccumDepreCheck.add(cardNumber);
					}

					// 7 同一张卡片的变更单 判断变更后已折旧寿命是否小于或等于变更后预计寿命，及其精度
					checkAftDepredAmountAndPreUsingAmount(entries, cardNumber, workloadUnitMap,
							failedNum4DepredAmountAndPreUsingAmountCheck, failedNum4Precision);
				}
			}

			// Messages are added only after all checks of this bill have run, so each message
			// lists every failing card at once.
			if (CollectionUtils.isNotEmpty(failedNum4AftDepreMethodCheck)) {
				addFormatErrorMsg(dataEntity, MSG_AFTDEPREMETHOD, failedNum4AftDepreMethodCheck);
			}
			if (CollectionUtils.isNotEmpty(failedNum4DepreMethodAndUnitCheck)) {
				addFormatErrorMsg(dataEntity, MSG_DEPREMETHODANDUNIT, failedNum4DepreMethodAndUnitCheck);
			}
			if (CollectionUtils.isNotEmpty(failedNum4DepredAmountAndAccumDepreCheck)) {
				addFormatErrorMsg(dataEntity, MSG_DEPREDAMOUNTANDACCUMDEPRE, failedNum4DepredAmountAndAccumDepreCheck);
			}
			if (CollectionUtils.isNotEmpty(failedNum4DepredAmountAndPreUsingAmountCheck)) {
				addFormatErrorMsg(dataEntity, MSG_DEPREDAMOUNTANDPREUSINGAMOUNT, failedNum4DepredAmountAndPreUsingAmountCheck);
			}
			if (CollectionUtils.isNotEmpty(failedNum4Precision)) {
				addFormatErrorMsg(dataEntity, MSG_UNITPRECISION, failedNum4Precision);
			}
		}

		// 非工作量法变更单：业务日期不可早于已有工作量法变更单记账期间的第一天
		Map<Long, FaFindPeriodHelper> periodTypeId2PeriodHelperMap = new HashMap<>(4);
		// Runs on every operation. The same period-helper map is passed to the submit-only check
		// below, so helpers created here for a period type are reused there.
		checkOtherChangeBills4UnWorkload(otherTypeChangeEntityList, orgBookCurPeriodMap, periodTypeId2PeriodHelperMap);

		// 6、表头变动日期当期，不能存在同卡片同期间的追溯调整或者未来适用到非当期的变更单 （自上而下遍历变更单 自己排除自己）
		if (isSubmit()) {
			checkOtherChangeBills4Workload(workloadTypeChangeEntityList, orgBookCurPeriodMap, periodTypeId2PeriodHelperMap);
		}

	}

	/**
	 * Loads each localized message by its resource key; each text keeps one %s for the card
	 * numbers.
	 */
	private void initMsgs() {
		MSG_SOURCEDEPREMETHOD = ResManager.loadKDString(
				"折旧方法变更（变更后工作量法）不支持变更工作量法/按日折旧法的卡片。不满足要求卡片资产编码“%s”。",
				"FaChangeBillChange2WorkloadValidator_0", "fi-fa-opplugin");
		MSG_AFTDEPREMETHOD = ResManager.loadKDString(
				"折旧方法变更（变更后工作量法）变更后折旧方法只能选择工作量法。不满足要求卡片资产编码“%s”。",
				"FaChangeBillChange2WorkloadValidator_1", "fi-fa-opplugin");
		MSG_BIZDATEANDFUTURE = ResManager.loadKDString(
				"折旧方法变更（变更后工作量法）不支持追溯调整，请打开未来适用，业务日期选择当期。不满足要求卡片资产编码“%s”。",
				"FaChangeBillChange2WorkloadValidator_2", "fi-fa-opplugin");
		MSG_DEPREMETHODANDUNIT = ResManager.loadKDString(
				"折旧方法变更（变更后工作量法）必需变更折旧方法和工作量计量单位。不满足要求卡片资产编码“%s”。",
				"FaChangeBillChange2WorkloadValidator_3", "fi-fa-opplugin");
		MSG_DEPREDAMOUNTANDACCUMDEPRE = ResManager.loadKDString(
				"折旧方法变更（变更后工作量法）时，变更后已折旧期间与卡片的累计折旧必须同时为0或同时不为0。不满足要求卡片资产编码“%s”。",
				"FaChangeBillChange2WorkloadValidator_4", "fi-fa-opplugin");
		MSG_BIZDATEANDCHANGEDATE = ResManager.loadKDString(
				"存在折旧方法变更为工作量法的变更单，业务日期不可以早于该变更单的记账期间的第一天。不满足要求卡片资产编码“%s”。",
				"FaChangeBillChange2WorkloadValidator_5", "fi-fa-opplugin");
		MSG_CURPERIODADD = ResManager.loadKDString(
				"折旧方法变更（变更后工作量法）不支持新增当期的卡片。不满足要求卡片资产编码“%s”。",
				"FaChangeBillChange2WorkloadValidator_6", "fi-fa-opplugin");
		MSG_ADJUSTANDFUTUREOTHERPERIOD = ResManager.loadKDString(
				"当期存在追溯调整或者未来适用到非当月的变更单，不允许做该业务。不满足要求卡片资产编码“%s”。",
				"FaChangeBillChange2WorkloadValidator_7", "fi-fa-opplugin");
		MSG_DEPREDAMOUNTANDPREUSINGAMOUNT = ResManager.loadKDString(
				"变更后已折旧寿命应小于或等于变更后预计寿命。不满足要求卡片资产编码“%s”。",
				"FaChangeBillChange2WorkloadValidator_8", "fi-fa-opplugin");
		MSG_UNITPRECISION = ResManager.loadKDString(
				"变更后已折旧寿命、预计寿命精度不符合要求。不满足要求卡片资产编码“%s”。",
				"FaChangeBillChange2WorkloadValidator_9", "fi-fa-opplugin");
	}

	private boolean isSubmit() {
		return getOperateType().equalsIgnoreCase(OPTYPE_SUBMIT);
	}

	/**
	 * One query loads both kinds of depreciation method: rows whose type is "5" go to workloadIds,
	 * and every other returned row (type "51") goes to dayDepreIds.
	 */
	private void findWorkloadAndDayDepreIds(Set<Long> workloadIds, Set<Long> dayDepreIds) {
		QFilter[] qFilters = new QFilter[] { new QFilter("type", "=", "5").or(new QFilter("type", "=", "51")) };
		DynamicObjectCollection workloadAndDayDepreMethods = QueryServiceHelper.query("fa_depremethod", Fa.comma("id", "type"), qFilters);
		workloadAndDayDepreMethods.stream().forEach(t -> {
			if ("5".equals(t.getString("type"))) {
				workloadIds.add(t.getLong("id"));
			} else {
				dayDepreIds.add(t.getLong("id"));
			}
		});
	}

	/**
	 * Walks every financial entry of every bill, skipping entries without a card or a card period,
	 * and loads begin and end dates for the collected period ids; checkByFinEntries looks periods
	 * up by id here.
	 */
	private Map<Long, DynamicObject> getWorkloadChangeFinPeriodMap() {
		Set<Long> periodIds = new HashSet<>(16);
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject changeBill = dataEntity.getDataEntity();
			DynamicObjectCollection realEntries = changeBill.getDynamicObjectCollection("realentry");
			for (DynamicObject realEntry : realEntries) {
				DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
				for (DynamicObject finEntry : finEntries) {
					DynamicObject finCard = finEntry.getDynamicObject("fincard");
					if (finCard == null) {
						continue;
					}
					DynamicObject finPeriod = finCard.getDynamicObject("period");
					if (finPeriod == null) {
						continue;
					}
					Long periodId = finPeriod.getLong("id");
					periodIds.add(periodId);
				}
			}
		}
		return PeriodUtil.getPeriodMapByIds(Fa.comma("id", "begindate", "enddate"), periodIds);
	}

	/**
	 * Collects the after value of every field entry that changes fa_card_fin.workloadunit across
	 * all bills, with an empty value becoming id 0. It returns an empty map without a query when
	 * there are none; otherwise it maps unit id to a row holding its precision.
	 */
	private Map<Long, DynamicObject> getWorkloadUnitMap() {
		Set<Long> workloadUnitIds = new HashSet<>(16);
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject changeBill = dataEntity.getDataEntity();
			DynamicObjectCollection fieldEntries = changeBill.getDynamicObjectCollection("fieldentry");
			for (DynamicObject fieldEntry : fieldEntries) {
				String field = fieldEntry.getString("field");
				String aftVal = fieldEntry.getString("aftervalue");
				if (Fa.dot("fa_card_fin", "workloadunit").equals(field)) {
					long aftLongVal = StringUtils.isNotEmpty(aftVal) ? Long.parseLong(aftVal) : 0;
					workloadUnitIds.add(aftLongVal);
				}
			}
		}

		Map<Long, DynamicObject> workloadUnitMap = new HashMap<>(workloadUnitIds.size());
		if (workloadUnitIds.isEmpty()) {
			return workloadUnitMap;
		}

		DynamicObjectCollection unitObjs = QueryServiceHelper.query("bd_measureunits", Fa.comma("id", "precision"),
				new QFilter[] { new QFilter("id", "in", workloadUnitIds) });
		unitObjs.forEach(t -> {
			DynamicObject object = workloadUnitMap.put(t.getLong("id"), t);
		});
		return workloadUnitMap;
	}

	/**
	 * Collects the org ids of all bills, loads their normal books, and keys each book's current
	 * period by "orgId_depreuseId"; if two books share a key, the later put wins.
	 */
	private Map<String, DynamicObject> findOrgBookCurPeriodMap() {
		Map<String, DynamicObject> orgBookCurPeriod = new HashMap<>(dataEntities.length);
		Set<Long> orgIds = new HashSet<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject changeBill = dataEntity.getDataEntity();
			orgIds.add(changeBill.getLong(Fa.id("org")));
		}

		Map<Long, List<DynamicObject>> normalBooks = FaBizUtils.loadAllNormalBooksByOrgIds(orgIds);
		for (Map.Entry<Long, List<DynamicObject>> entry : normalBooks.entrySet()) {
			Long orgId = entry.getKey();
			List<DynamicObject> assetBooks = entry.getValue();
			assetBooks.forEach(book -> {
				Long depUseId = book.getLong(Fa.id("depreuse"));
				DynamicObject curPeriod = book.getDynamicObject("curperiod");
				orgBookCurPeriod.put(orgId + CONNECTOR + depUseId, curPeriod);
			});
		}
		return orgBookCurPeriod;
	}

	/**
	 * Applies three rules to each financial entry of a workload bill: the card's present method
	 * must be neither workload nor by-day; the entry must be future-applicable with its business
	 * date inside the book's current period; and the card must not have been added in the period
	 * that holds the bill's change date. Each failed rule adds one message to the bill.
	 */
	private void checkByFinEntries(ExtendedDataEntity dataEntity, Set<Long> workloadIds, Set<Long> dayDepreIds,
			Map<String, DynamicObject> orgBookCurPeriodMap, Map<Long, DynamicObject> workloadChangeFinPeriodMap) {
		Set<String> failedNum4SourceDepreMethodCheck = new HashSet<>(16);
		Set<String> failedNum4BizDateAndFutureCheck = new HashSet<>(16);
		Set<String> failedNum4CurPeriodAddCheck = new HashSet<>(16);
		DynamicObject changeBill = dataEntity.getDataEntity();
		Date changeDate = changeBill.getDate("changedate");
		DynamicObjectCollection realEntries = changeBill.getDynamicObjectCollection("realentry");
		for (DynamicObject realEntry : realEntries) {
			DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
			for (DynamicObject finEntry : finEntries) {
				boolean isFuture = finEntry.getBoolean("isadjustdepre");
				Date bizDate = finEntry.getDate("bizdate");

				DynamicObject finCard = finEntry.getDynamicObject("fincard");
				if (finCard != null) {
					String cardNumber = finCard.getString("number");
					DynamicObject depreMethod = finCard.getDynamicObject("depremethod");
					// A card without a depreciation method gets id 0, so it fails only if 0 were
					// in one of the id sets.
					long depreMethodId = (depreMethod == null) ? 0L : depreMethod.getLong("id");
					if (workloadIds.contains(depreMethodId) || dayDepreIds.contains(depreMethodId)) {
						// 原折旧方法为工作量法或按日折旧法的卡片不支持变更
						failedNum4SourceDepreMethodCheck.add(cardNumber);
					}

					// 须未来适用，且业务日期在账簿当前期间内
					Long orgId = finCard.getLong(Fa.id("org"));
					Long depreuseId = finCard.getLong(Fa.id("depreuse"));
					DynamicObject bookCurPeriod = orgBookCurPeriodMap.get(orgId + CONNECTOR + depreuseId);

					// Stays false when the book's current period or the business date is missing,
					// so the card then fails the future check as well as being logged.
					boolean bizDateIsCorrect = false;
					if (bookCurPeriod != null && bizDate != null) {
						Date beginDate = bookCurPeriod.getDate("begindate");
						Date endDate = bookCurPeriod.getDate("enddate");
						// Both ends count: a business date on the first or last day of the current
						// period passes, and the day after the end date fails.
						bizDateIsCorrect = DateUtil.compareDate(bizDate, beginDate) >= 0
								&& DateUtil.compareDate(bizDate, endDate) <= 0;
					} else {
						log.warn("财务卡片[{}]对应的账簿当前期间为空 或 变更单-财务分录上该卡片对应的业务日期为空，请核对变更单数据！", cardNumber);
					}
					if (!(isFuture == true && bizDateIsCorrect)) {
						failedNum4BizDateAndFutureCheck.add(cardNumber);
					}

					// 3、当期新增的卡片不支持变更
					DynamicObject period = finCard.getDynamicObject("period");
					DynamicObject bizPeriod = finCard.getDynamicObject("bizperiod");
					if (period != null) {
						Long periodId = period.getLong("id");
						Long bizPeriodId = bizPeriod.getLong("id");
						DynamicObject finPeriodObj = workloadChangeFinPeriodMap.get(periodId);
						if (finPeriodObj != null) {
							Timestamp startDate = new Timestamp(finPeriodObj.getDate("begindate").getTime());
							Timestamp endDate = new Timestamp(finPeriodObj.getDate("enddate").getTime());
							if (periodId.longValue() == bizPeriodId.longValue()
									&& (!changeDate.before(startDate) && !changeDate.after(endDate))) {
								failedNum4CurPeriodAddCheck.add(cardNumber);
							}
						}
					}
				}
			}
		}

		if (CollectionUtils.isNotEmpty(failedNum4SourceDepreMethodCheck)) {
			addFormatErrorMsg(dataEntity, MSG_SOURCEDEPREMETHOD, failedNum4SourceDepreMethodCheck);
		}
		if (CollectionUtils.isNotEmpty(failedNum4BizDateAndFutureCheck)) {
			addFormatErrorMsg(dataEntity, MSG_BIZDATEANDFUTURE, failedNum4BizDateAndFutureCheck);
		}
		if (CollectionUtils.isNotEmpty(failedNum4CurPeriodAddCheck)) {
			addFormatErrorMsg(dataEntity, MSG_CURPERIODADD, failedNum4CurPeriodAddCheck);
		}
	}

	/**
	 * Only an entry that changes fa_card_fin.depremethod can fail; its after value, with empty
	 * read as 0, must be one of the workload method ids, and entries for other fields always pass.
	 */
	private boolean check4AftDepreMethod(DynamicObject fieldEntry, Set<Long> workloadIds) {
		String field = fieldEntry.getString("field");
		if (Fa.dot("fa_card_fin", "depremethod").equals(field)) {
			String aftVal = fieldEntry.getString("aftervalue");
			long aftLongVal = StringUtils.isNotEmpty(aftVal) ? Long.parseLong(aftVal) : 0;
			// 3、折旧方法变更 非变更为工作量折旧法
			if (!workloadIds.contains(aftLongVal)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true only when the card's entries change both fa_card_fin.depremethod and
	 * fa_card_fin.workloadunit and each such entry has different before and after ids, with empty
	 * read as 0. Example: method 10→20 with unit empty→5 gives true; unit 5→5 or no unit entry
	 * gives false.
	 */
	private boolean checkDepreMethodAndWorkloadUnitAllChange(List<DynamicObject> entries) {
		boolean containsDepreMethod = false;
		boolean containsWorkloadUnit = false;
		boolean valHasChange = true;
		for (DynamicObject fieldEntry : entries) {
			String field = fieldEntry.getString("field");
			String befVal = fieldEntry.getString("beforevalue");
			String aftVal = fieldEntry.getString("aftervalue");
			if (!(Fa.dot("fa_card_fin", "depremethod").equals(field)
					|| Fa.dot("fa_card_fin", "workloadunit").equals(field))) {
				continue;
			}

			if (Fa.dot("fa_card_fin", "depremethod").equals(field)) {
				containsDepreMethod = true;
			} else {
				containsWorkloadUnit = true;
			}
			// 前后没有变化 则直接提示“需变更折旧方法和工作量计量单位。”
			long befLongVal = StringUtils.isNotEmpty(befVal) ? Long.parseLong(befVal) : 0;
			long aftLongVal = StringUtils.isNotEmpty(aftVal) ? Long.parseLong(aftVal) : 0;
			// valHasChange stays true only while every depreciation-method and workload-unit entry
			// has a changed value.
			valHasChange = valHasChange && (befLongVal != aftLongVal);
		}

		return containsWorkloadUnit && containsDepreMethod && valHasChange;
	}

	/**
	 * The depreciated amount starts from the card on the first entry and is replaced by the after
	 * value of any depredamount entry (the last one wins); accumulated depreciation always comes
	 * from the card, and null values count as 0. Example: 0 and 500 fails, 3 and 500 passes, 0 and
	 * 0 passes.
	 */
	private boolean checkAftDepredAmountAndAccumDepre(List<DynamicObject> entries) {
		DynamicObject finCard = entries.get(0).getDynamicObject("fincard1");
		BigDecimal aftDepredAmount = finCard.getBigDecimal("depredamount");
		BigDecimal aftAccumDepre = finCard.getBigDecimal("accumdepre");
		// 已折旧期间有变更则取变更后的值 否则取卡片值
		for (DynamicObject fieldEntry : entries) {

			String field = fieldEntry.getString("field");
			String aftVal = fieldEntry.getString("aftervalue");
			if (Fa.dot("fa_card_fin", "depredamount").equals(field)) {
				aftDepredAmount = new BigDecimal(aftVal);
			}
		}
		if (aftDepredAmount == null) {
			aftDepredAmount = new BigDecimal("0");
		}
		if (aftAccumDepre == null) {
			aftAccumDepre = new BigDecimal("0");
		}

		// 已折旧寿命为零，累计折旧为零
		return (aftDepredAmount.compareTo(BigDecimal.ZERO) == 0 && aftAccumDepre.compareTo(BigDecimal.ZERO) == 0)
				// 已折旧寿命不为零，累计折旧不为零
				|| (aftDepredAmount.compareTo(BigDecimal.ZERO) != 0 && aftAccumDepre.compareTo(BigDecimal.ZERO) != 0);
	}

	/**
	 * Adds the card to failedNums4Compare when the resulting depreciated amount exceeds the
	 * resulting estimated usage, and to failedNums4Precision when the scale of either value
	 * exceeds the new workload unit's precision.
	 */
	private void checkAftDepredAmountAndPreUsingAmount(List<DynamicObject> entries, String cardNumber, Map<Long, DynamicObject> workloadUnitMap,
			Set<String> failedNums4Compare, Set<String> failedNums4Precision) {
		DynamicObject finCard = entries.get(0).getDynamicObject("fincard1");
		// With no precision found, any value that has decimals after stripping zeros fails the
		// precision check.
		int unitPrecision = 0;
		// A first pass reads the precision of the new workload unit before the card values are
		// read. It stays 0 when there is no workload-unit entry or the unit id is not in
		// workloadUnitMap.
		for (DynamicObject fieldEntry : entries) {
			String field = fieldEntry.getString("field");
			String aftVal = fieldEntry.getString("aftervalue");
			if (Fa.dot("fa_card_fin", "workloadunit").equals(field)) {
				Long unitId = StringUtils.isEmpty(aftVal) ? 0L : Long.parseLong(aftVal);
				DynamicObject workloadUnitDy = workloadUnitMap.get(unitId);
				if (workloadUnitDy != null) {
					unitPrecision = workloadUnitDy.getInt("precision");
				}
			}
		}

		// A value kept from the card loses its trailing zeros here, so it fails the precision check
		// below only when its nonzero decimals go beyond the unit precision, like a value replaced
		// from aftervalue in the loop below. For example, with precision 2, "10.125" has scale 3
		// and fails, while "10.1" and a card value of 10.1000 have scale 1 and pass.
		BigDecimal aftDepredAmount = finCard.getBigDecimal("depredamount").stripTrailingZeros();
		BigDecimal aftPreUsingAmount = finCard.getBigDecimal("preusingamount").stripTrailingZeros();
		// 若卡片上两值有变更则取变更后的值 否则取卡片值
		for (DynamicObject fieldEntry : entries) {

			String field = fieldEntry.getString("field");
			String aftVal = fieldEntry.getString("aftervalue");
			// An after value is used exactly as written, so "10.00" keeps scale 2 and fails with a
			// unit precision of 0.
			if (Fa.dot("fa_card_fin", "depredamount").equals(field)) {
				aftDepredAmount = new BigDecimal(aftVal);
			}
			if (Fa.dot("fa_card_fin", "preusingamount").equals(field) && StringUtils.isNotEmpty(aftVal)) {
				aftPreUsingAmount = new BigDecimal(aftVal);
			}
			if (Fa.dot("fa_card_fin", "workloadunit").equals(field)) {
				Long unitId = StringUtils.isEmpty(aftVal) ? 0L : Long.parseLong(aftVal);
				DynamicObject workloadUnitDy = workloadUnitMap.get(unitId);
				if (workloadUnitDy != null) {
					unitPrecision = workloadUnitDy.getInt("precision");
				}
			}
		}
		// compareTo ignores scale, so 10.0 against 10 counts as equal and passes.
		if (aftDepredAmount.compareTo(aftPreUsingAmount) > 0) {
			failedNums4Compare.add(cardNumber);
		}
		// A stripped whole number can have a negative scale, e.g. 100 becomes 1E+2 with scale -2,
		// which never exceeds a precision of 0 or more.
		int aftDepredAmountPrecision = aftDepredAmount.scale();
		int aftPreUsingAmountPrecision = aftPreUsingAmount.scale();
		if (aftDepredAmountPrecision > unitPrecision || aftPreUsingAmountPrecision > unitPrecision) {
			failedNums4Precision.add(cardNumber);
		}
	}

	/**
	 * For bills of other change types: returns at once on an empty list, builds per-card info and
	 * period helpers, then checks business dates against stored workload change bills.
	 */
	private void checkOtherChangeBills4UnWorkload(List<ExtendedDataEntity> dataEntityList,
			Map<String, DynamicObject> orgBookCurPeriodMap, Map<Long, FaFindPeriodHelper> periodTypeId2PeriodHelperMap) {
		if (CollectionUtils.isEmpty(dataEntityList)) {
			return;
		}

		long startTime = System.currentTimeMillis();

		Map<Long, CardInfo> finId2CardInfoMap = new HashMap<>(16);

		// 分组数据到 财务卡片、对应周期帮助类
		handlerFinCardInfoAndPeriodHelperMap(dataEntityList, finId2CardInfoMap, periodTypeId2PeriodHelperMap,
				orgBookCurPeriodMap);

		// 校验
		checkBizDate4BefHasWorkloadChange(dataEntityList, finId2CardInfoMap, periodTypeId2PeriodHelperMap);

		log.info("checkOtherChangeBills4UnWorkload for dataEntityList[size: {}] cost [{}] ms",
				dataEntityList.size(), (System.currentTimeMillis() - startTime));
	}

	/**
	 * For workload bills on submit: same preparation as for other bills, then looks for
	 * retroactive or future-to-another-period change bills in the same period as each bill.
	 */
	private void checkOtherChangeBills4Workload(List<ExtendedDataEntity> dataEntityList,
			Map<String, DynamicObject> orgBookCurPeriodMap, Map<Long, FaFindPeriodHelper> periodTypeId2PeriodHelperMap) {
		if (CollectionUtils.isEmpty(dataEntityList)) {
			return;
		}

		long startTime = System.currentTimeMillis();

		Map<Long, CardInfo> finId2CardInfoMap = new HashMap<>(16);

		// 分组数据到 财务卡片、对应周期帮助类
		handlerFinCardInfoAndPeriodHelperMap(dataEntityList, finId2CardInfoMap, periodTypeId2PeriodHelperMap,
				orgBookCurPeriodMap);

		// 校验
		checkAdjustAndFutureNext(dataEntityList, finId2CardInfoMap, periodTypeId2PeriodHelperMap);

		log.info("checkOtherChangeBills4Workload for dataEntityList[size: {}] cost [{}] ms",
				dataEntityList.size(), (System.currentTimeMillis() - startTime));
	}

	/**
	 * Derives each book key's period type from its current period, then records, for every
	 * financial entry whose card has a bizperiod and a known book key, the card number, the bill's
	 * change date, the entry's business date and the period type under the card id. A later entry
	 * for the same card overwrites the earlier one, across bills.
	 */
	private void handlerFinCardInfoAndPeriodHelperMap(List<ExtendedDataEntity> dataEntityList,
			Map<Long, CardInfo> finId2CardInfoMap, Map<Long, FaFindPeriodHelper> periodTypeId2PeriodHelperMap,
			Map<String, DynamicObject> orgBookCurPeriodMap) {
		long startTime = System.currentTimeMillis();

		Map<String, Long> orgIdDepUseId2PeriodTypeIdMap = new HashMap<>(orgBookCurPeriodMap.size());
		orgBookCurPeriodMap.forEach((orgIdAndDepUseId, curPeriod) -> {
			orgIdDepUseId2PeriodTypeIdMap.put(orgIdAndDepUseId, curPeriod.getLong(Fa.id("periodtype")));
		});

		for (ExtendedDataEntity dataEntity : dataEntityList) {
			DynamicObject changeBill = dataEntity.getDataEntity();
			Date changeDate = changeBill.getDate("changedate");
			DynamicObjectCollection realEntries = changeBill.getDynamicObjectCollection("realentry");
			for (DynamicObject realEntry : realEntries) {
				DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
				for (DynamicObject finEntry : finEntries) {
					DynamicObject finCard = finEntry.getDynamicObject("fincard");
					DynamicObject bizPeriod = finCard.getDynamicObject("bizperiod");
					if (bizPeriod == null) {
						continue;
					}

					Long finId = finCard.getLong("id");
					Long orgId = finCard.getLong(Fa.id("org"));
					Long depreuseId = finCard.getLong(Fa.id("depreuse"));

					String key = orgId + CONNECTOR + depreuseId;
					Long periodTypeId = orgIdDepUseId2PeriodTypeIdMap.get(key);
					if (periodTypeId == null) {
						continue;
					}

					String number = finCard.getString("number");
					Date bizDate = finEntry.getDate("bizdate");

					finId2CardInfoMap.put(finId, new CardInfo(number, changeDate, bizDate, periodTypeId));
					// 周期帮助类分组数据
					periodTypeId2PeriodHelperMap.computeIfAbsent(periodTypeId, v -> new FaFindPeriodHelper(periodTypeId));
				}
			}
		}

		log.info("handlerFinCardInfoAndPeriodHelperMap for dataEntityList[size: {}], cost [{}] ms",
				dataEntityList.size(), (System.currentTimeMillis() - startTime));
	}

	/**
	 * Loads every stored change entry for the collected cards; if none exist, no error is
	 * possible. Otherwise each bill gets one message listing its cards that have a conflicting
	 * other bill in the same period.
	 */
	private void checkAdjustAndFutureNext(List<ExtendedDataEntity> dataEntityList,
			Map<Long, CardInfo> finId2CardInfoMap, Map<Long, FaFindPeriodHelper> periodTypeId2PeriodHelperMap) {
		Map<Long, List<ChangeInfo>> finChangeInfoMap = findFinChangeInfo(finId2CardInfoMap.keySet());
		if (finChangeInfoMap == null || finChangeInfoMap.isEmpty()) {
			return;
		}

		for (ExtendedDataEntity dataEntity : dataEntityList) {
			Set<String> failedNumbers = new HashSet<>(16);
			DynamicObject changeBill = dataEntity.getDataEntity();
			Long changeBillId = changeBill.getLong("id");
			Date curChangeDate = changeBill.getDate("changedate");
			DynamicObjectCollection realEntries = changeBill.getDynamicObjectCollection("realentry");
			for (DynamicObject realEntry : realEntries) {
				DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
				for (DynamicObject finEntry : finEntries) {
					DynamicObject finCard = finEntry.getDynamicObject("fincard");
					// Cards left out of finId2CardInfoMap, because they have no bizperiod or no
					// known book, are skipped here.
					Long finId = finCard.getLong("id");
					CardInfo cardInfo = finId2CardInfoMap.get(finId);
					if (cardInfo == null) {
						continue;
					}

					Long periodTypeId = cardInfo.getPeriodTypeId();
					FaFindPeriodHelper periodHelper = periodTypeId2PeriodHelperMap.get(periodTypeId);

					List<ChangeInfo> changeInfoList = finChangeInfoMap.get(finId);
					if (checkSamePeriodHasAdjustAndFutureOther(changeBillId, curChangeDate, changeInfoList,
							periodHelper)) {
						failedNumbers.add(cardInfo.getCardNumber());
					}
				}
			}

			if (CollectionUtils.isNotEmpty(failedNumbers)) {
				addFormatErrorMsg(dataEntity, MSG_ADJUSTANDFUTUREOTHERPERIOD, failedNumbers);
			}
		}
	}

	/**
	 * For each card that has a stored change bill of the "0001" change type, the business date
	 * must not fall before the first day of the period holding that bill's change date. When that
	 * period cannot be found, the card fails and a warning is logged.
	 */
	private void checkBizDate4BefHasWorkloadChange(List<ExtendedDataEntity> dataEntityList,
			Map<Long, CardInfo> finId2CardInfoMap, Map<Long, FaFindPeriodHelper> periodTypeId2PeriodHelperMap) {

		Map<Long, Date> finId2ChangeDateMap = findFinId2ChangeDateMap4WorkloadChange(finId2CardInfoMap.keySet());
		if (finId2ChangeDateMap == null || finId2ChangeDateMap.isEmpty()) {
			return;
		}

		for (ExtendedDataEntity dataEntity : dataEntityList) {
			Set<String> failedNumbers = new HashSet<>(16);
			DynamicObject changeBill = dataEntity.getDataEntity();
			DynamicObjectCollection realEntries = changeBill.getDynamicObjectCollection("realentry");

			for (DynamicObject realEntry : realEntries) {
				DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
				for (DynamicObject finEntry : finEntries) {
					DynamicObject finCard = finEntry.getDynamicObject("fincard");
					Long finId = finCard.getLong("id");
					CardInfo cardInfo = finId2CardInfoMap.get(finId);
					if (cardInfo == null) {
						continue;
					}

					// The business date comes from CardInfo, that is, from the last financial
					// entry recorded for this card id in handlerFinCardInfoAndPeriodHelperMap.
					Date bizDate = cardInfo.getBizDate();
					Date workloadChangeDate = finId2ChangeDateMap.get(finId);
					if (workloadChangeDate == null) {
						continue;
					}

					Long periodTypeId = cardInfo.getPeriodTypeId();
					FaFindPeriodHelper periodHelper = periodTypeId2PeriodHelperMap.get(periodTypeId);
					FaFindPeriodTreeNode periodTreeNode = periodHelper.findPeriodTreeNodeByDate(workloadChangeDate);
					if (periodTreeNode == null) {
						failedNumbers.add(cardInfo.getCardNumber());
						log.warn("卡片[{}]找到了工作量法变更单，但是变更日期[{}]对应的期间不存在，请检查数据！",
								cardInfo.getCardNumber(), workloadChangeDate);
						continue;
					}

					Date beginDate = periodTreeNode.getBeginDate();
					if (DateUtil.compareDate(bizDate, beginDate) < 0) {
						failedNumbers.add(cardInfo.getCardNumber());
					}
				}
			}

			if (CollectionUtils.isNotEmpty(failedNumbers)) {
				addFormatErrorMsg(dataEntity, MSG_BIZDATEANDCHANGEDATE, failedNumbers);
			}
		}
	}

	/**
	 * Looks up the change type numbered "0001" from cache, then reads the change date of every
	 * stored bill of that type holding one of the given cards. A card has one date in the result;
	 * when several rows match, the last row read wins.
	 */
	private Map<Long, Date> findFinId2ChangeDateMap4WorkloadChange(Set<Long> finIds) {
		Map<Long, Date> finId2ChangeDateMap = new HashMap<>();
		if (CollectionUtils.isEmpty(finIds)) {
			return finId2ChangeDateMap;
		}

		DynamicObject workloadChangeType = BusinessDataServiceHelper.loadSingleFromCache("fa_change_type", "id",
				new QFilter[] { new QFilter("number", "=", "0001") });
		Long workloadChangeTypeId = workloadChangeType.getLong("id");

		SqlBuilder querySql = new SqlBuilder();
		// Joins financial entry to real entry to bill; the change type id is bound as a parameter
		// and the card ids are appended as an IN list.
		querySql.append(
				"select a.ffincardid finid,c.fchangedate changedate from t_fa_changebillfinentry a inner join t_fa_changebillrealentry b on a.fentryid=b.fentryid inner join t_fa_changebill c on c.fid = b.fid where c.fnewchangetype=? and ",
				workloadChangeTypeId);
		querySql.appendIn(" a.ffincardid ", finIds.toArray(new Long[0]));
		try (DataSet dataSet = FaDBUtil.queryDataSet(
				"FaChangeBillChange2WorkloadValidator.findFinId2WorkloadChangeDateMap", DBRoute.of("fa"),
				querySql)) {
			for (Row row : dataSet) {
				Long finId = row.getLong("finid");
				Date changeDate = row.getDate("changedate");
				finId2ChangeDateMap.put(finId, changeDate);
			}
		}
		return finId2ChangeDateMap;
	}

	/**
	 * Same join with no change-type filter: every stored row for the given cards becomes a
	 * ChangeInfo in that card's list, including rows of bills now being validated if they are
	 * already stored, which is why the caller's own bill id is skipped later.
	 */
	private Map<Long, List<ChangeInfo>> findFinChangeInfo(Set<Long> finIds) {
		Map<Long, List<ChangeInfo>> finIdChangeInfoMap = new HashMap<>();
		if (CollectionUtils.isEmpty(finIds)) {
			return finIdChangeInfoMap;
		}

		SqlBuilder querySql = new SqlBuilder();
		querySql.append(
				"select a.ffincardid finid,a.fisadjustdepre isfuture,c.fchangedate changedate,a.fbizdate bizdate,c.fid changebillid from t_fa_changebillfinentry a inner join t_fa_changebillrealentry b on a.fentryid=b.fentryid inner join t_fa_changebill c on c.fid = b.fid where",
				new Object[0]);
		querySql.appendIn(" a.ffincardid ", finIds.toArray(new Long[0]));
		try (DataSet dataSet = FaDBUtil.queryDataSet(
				"FaChangeBillChange2WorkloadValidator.findFinChangeInfo", DBRoute.of("fa"),
				querySql)) {
			for (Row row : dataSet) {
				Long finId = row.getLong("finid");
				Long changeBillId = row.getLong("changebillid");
				Boolean isFuture = row.getBoolean("isfuture");
				Date changeDate = row.getDate("changedate");
				Date bizDate = row.getDate("bizdate");

				List<ChangeInfo> changeInfoList = finIdChangeInfoMap.get(finId);
				if (changeInfoList == null) {
					changeInfoList = new ArrayList<>(8);
					finIdChangeInfoMap.put(finId, changeInfoList);
				}
				changeInfoList.add(new ChangeInfo(changeBillId, isFuture, changeDate, bizDate));
			}
		}
		return finIdChangeInfoMap;
	}

	/**
	 * Returns true at the first other bill whose change date falls in the same period as
	 * curChangeDate and that is either retroactive or future-applicable with its business date in
	 * a different period. Example: the current bill and another both change in period P, and the
	 * other is future-applicable with its business date in P+1, giving true.
	 */
	private boolean checkSamePeriodHasAdjustAndFutureOther(Long curChangeBillId, Date curChangeDate,
			List<ChangeInfo> changeInfoList, FaFindPeriodHelper periodHelper) {
		if (CollectionUtils.isEmpty(changeInfoList)) {
			return false;
		}

		for (ChangeInfo changeInfo : changeInfoList) {
			Long changeBillId = changeInfo.getChangeBillId();
			Boolean isFuture = changeInfo.getFuture();
			Date changeDate = changeInfo.getChangeDate();
			Date bizDate = changeInfo.getBizDate();

			// Rows of the bill being validated are ignored, so a bill never conflicts with itself.
			if (curChangeBillId != null && curChangeBillId.longValue() == changeBillId.longValue()) {
				continue;
			}

			FaFindPeriodTreeNode curChangePeriodNode = periodHelper.findPeriodTreeNodeByDate(curChangeDate);
			FaFindPeriodTreeNode checkChangePeriodNode = periodHelper.findPeriodTreeNodeByDate(changeDate);
			// If either change date maps to no period, this row is not counted as a conflict.
			if (curChangePeriodNode != null && checkChangePeriodNode != null
					&& curChangePeriodNode.getPeriodId().longValue() == checkChangePeriodNode.getPeriodId()
							.longValue()) {
				// 另一张变更单与当前变更单同期间
				if (!isFuture) {
					// 另一张变更单 追溯调整
					return true;
				} else {
					// 另一张变更单 未来适用 业务日期 不在其变动日期所在期间内时
					FaFindPeriodTreeNode bizDatePeriodNode = periodHelper.findPeriodTreeNodeByDate(bizDate);
					// A business date with no matching period is not counted as a conflict.
					if (bizDatePeriodNode != null && bizDatePeriodNode.getPeriodId().longValue() != checkChangePeriodNode
							.getPeriodId().longValue()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Does nothing for an empty collection; otherwise it fills the format's %s with the card
	 * numbers joined by ",". When a HashSet is passed, the order of the numbers is not fixed.
	 */
	private void addFormatErrorMsg(ExtendedDataEntity dataEntity, String formatStr, Collection<String> cardNumbers) {
		if (CollectionUtils.isEmpty(cardNumbers)) {
			return;
		}

		addErrorMessage(dataEntity, String.format(
				formatStr,
				cardNumbers.stream().collect(Collectors.joining(","))));
	}

	/**
	 * Values taken from one financial entry and stored under its card id, so the later checks can
	 * find the card number, business date and period type without reading the entry again.
	 */
	public static class CardInfo {

		private String cardNumber;
		private Date changeDate;
		private Date bizDate;
		private Long periodTypeId;

		public CardInfo(String cardNumber, Date changeDate, Date bizDate, Long periodTypeId) {
			this.cardNumber = cardNumber;
			this.changeDate = changeDate;
			this.bizDate = bizDate;
			this.periodTypeId = periodTypeId;
		}

		public String getCardNumber() {
			return cardNumber;
		}

		public Date getBizDate() {
			return bizDate;
		}

		public Long getPeriodTypeId() {
			return periodTypeId;
		}

		public Date getChangeDate() {
			return changeDate;
		}
	}

	/**
	 * One stored change entry for a card, read from findFinChangeInfo: the bill id, its
	 * future-applicable flag taken from isadjustdepre, the bill's change date and the entry's
	 * business date.
	 */
	public static class ChangeInfo {

		private Long changeBillId;
		private Boolean isFuture;
		private Date changeDate;
		private Date bizDate;

		public ChangeInfo(Long changeBillId, Boolean isFuture, Date changeDate, Date bizDate) {
			this.changeBillId = changeBillId;
			this.isFuture = isFuture;
			this.changeDate = changeDate;
			this.bizDate = bizDate;
		}

		public Long getChangeBillId() {
			return changeBillId;
		}

		public Boolean getFuture() {
			return isFuture;
		}

		public Date getChangeDate() {
			return changeDate;
		}

		public Date getBizDate() {
			return bizDate;
		}
	}
}

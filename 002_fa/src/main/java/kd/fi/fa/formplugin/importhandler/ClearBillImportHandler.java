/*
 * Validates and fills fixed-asset clear bill imports in two stages. First, beforeImporChecktData
 * inspects the raw source map of one bill and cancels the import with a message when the
 * organization, its asset books, the header cleardate or the detail_entry rows fail. Later,
 * setSourceData2Model writes header defaults and rebuilds detail_entry from the system's financial
 * cards. The row checks in checkAssetnum run in a fixed order, stop at the first failing group,
 * and pass results along through CheckResult's Status, ErrStr, Data and Data1 fields. Rows are
 * matched between the two stages by a key that is the asset number alone, or the asset number and
 * depreciation-use number joined by formatStr when rows carry a depreuse. ThreadCache holds the
 * organization, book and change-mode lookups, so repeated calls with the same key in one thread
 * reuse the first result.
 */
package kd.fi.fa.formplugin.importhandler;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busypluginswitch.FinSwitchConstants;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.enums.ClearBizStatus;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeModeConfUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.FaCurrencyUtil;

/**
 * <p>清理单导入处理。
 * <p>导入格式--不区分部分清理与全部清理：
 * <p>导入格式列：实物卡片编码、清理费用、清理收入、业务日期
 * <p>导入时，根据实物卡片编码自动带出系统中的清理数据。
 * <p>
 * <p>导入格式--部分清理：
 * <p>导入格式列：实物卡片编码、折旧用途、清理费用、清理收入、清理资产原值、业务日期
 * <p>导入时，根据实物卡片编码、折旧用途自动带出系统中的清理数据。
 * */
public class ClearBillImportHandler {
    
	/**
	 * Key under which checkOrg and checkAsseBook store their error text; an empty string there
	 * means the check passed.
	 */
	public static final String ERRMSG = "errMsg";

	/**
	 * Key under which checkAsseBook returns the filtered book array, which beforeImporChecktData
	 * then turns into the per-depreciation-use period map.
	 */
	public static final String ASSETBOOKKEY = "assetbookKey";

	/**
	 * Key under which checkOrg returns the organization row (only its id is queried) once it is
	 * found.
	 */
	public static final String ORGKEY = "orgKey";

	/**
	 * Pattern for composite row keys in partial clearing: asset number "A001" with depreciation
	 * use "01" gives "A001_01". getRowKey, insertEntryRow, getSourceDataMap, checkOriginalval and
	 * checkAllDeperuse all build keys with it, so their keys compare equal.
	 */
	public static final String formatStr = "%s_%s";

	//忽略的属性集合
	public static final Set<String> IGNORE_PROPERTIES = new HashSet<>(22);
		static {

			// Fields that insertEntryRow and getSourceDataMap set explicitly. The generic copy
			// loops skip them, so an imported column with the same name cannot overwrite a
			// card-derived or computed value such as clearrate or assetvalue.
			IGNORE_PROPERTIES.add("realcard");
			IGNORE_PROPERTIES.add("number");
			IGNORE_PROPERTIES.add("assetname");
			IGNORE_PROPERTIES.add("depreuse");
			IGNORE_PROPERTIES.add("assetqty");
			IGNORE_PROPERTIES.add("measureunit");
			IGNORE_PROPERTIES.add("basecurrency");
			IGNORE_PROPERTIES.add("fincard");
			IGNORE_PROPERTIES.add("seq");
			IGNORE_PROPERTIES.add("bizstatus");
			IGNORE_PROPERTIES.add("clearfare");
			IGNORE_PROPERTIES.add("clearincome");
			IGNORE_PROPERTIES.add("bizdate");
			IGNORE_PROPERTIES.add("remark");
			IGNORE_PROPERTIES.add("isclearall");
			IGNORE_PROPERTIES.add("clearqty");
			IGNORE_PROPERTIES.add("clearrate");
			IGNORE_PROPERTIES.add("assetvalue");
			IGNORE_PROPERTIES.add("addupdepre");
			IGNORE_PROPERTIES.add("decval");
			IGNORE_PROPERTIES.add("netamount");
			IGNORE_PROPERTIES.add("preresidualval");
		}


	/**
	 * 清理单-导入前校验数据：依次校验组织、账簿、资产编码数据，出错时取消导入。
	 */

	public void beforeImporChecktData(IFormView view, BeforeImportDataEventArgs e) {

		// sourceData is the raw map for one bill: header fields such as "org" and "cleardate", and
		// "detail_entry" as a list of row maps. Reference fields such as org and depreuse arrive
		// as nested maps that hold "number".
		Map<String, Object> sourceData = e.getSourceData();

		//1、校验组织数据
		String orgNumber = getNumber(sourceData, "org");
		// The organization is checked first because every later lookup needs its id; an error here
		// cancels the import and nothing further runs.
		Map<String, Object> orgErrMap = this.checkOrg(orgNumber);
		String orgErrStr = orgErrMap.get(ERRMSG).toString();
		if (!orgErrStr.isEmpty()) {
			e.setCancelMessage(orgErrStr);
			e.setCancel(true);
			return;
		}

		//2、校验账簿数据
		//账簿失效状态，排除掉，清理单导入也需要过滤失效账簿。
		DynamicObject org = (DynamicObject)orgErrMap.get(ORGKEY);
		Object orgPK = org.get("id");
		DynamicObject[] assetBooks = this.getAssetBooks(orgPK);
		// Books with status "D" are split off before validation. Their depreciation-use numbers
		// are remembered so rows using them can be removed from detail_entry below, and only the
		// remaining books take part in the main-book and period checks.
		Set<String> abandonDepreUseSet = Arrays.stream(assetBooks).filter(v -> "D".equals(v.getString("status"))).map(v -> v.getString(Fa.dot("depreuse","number"))).collect(Collectors.toSet());
		assetBooks = Arrays.stream(assetBooks).filter(v -> !"D".equals(v.getString("status"))).toArray(DynamicObject[]::new);

		Map<String, Object> asseBookMap = new HashMap<>();
		Date clearDate = null;
		try {
			// cleardate must parse with DateUtil.getShortDate(). A missing value throws on
			// toString and a bad format throws on parse; both lead to the same cancel message.
			clearDate = DateUtil.getShortDate().parse(sourceData.get("cleardate").toString());
		} catch (Exception e1) {
			String curErr = ResManager.loadKDString("记账日期的日期为空或格式不正确。", "ClearBillImportHandler_0", "fi-fa-formplugin");
			e.setCancelMessage(curErr);
			e.setCancel(true);
			return;
		}
		
		// Checked against the filtered books only, so a main book with status "D" counts as absent
		// here.
		asseBookMap = this.checkAsseBook(assetBooks, clearDate);
		String errStr = asseBookMap.get(ERRMSG).toString();
		if (!errStr.isEmpty()) {
			e.setCancelMessage(errStr);
			e.setCancel(true);
			return;
		}

		//3、校验资产编码数据
		List<Map<String, Object>> entries = (List<Map<String, Object>>) sourceData.get("detail_entry");
		//去掉失效账簿折旧用途的行
		entries.removeIf(v -> v.containsKey("depreuse") && abandonDepreUseSet.contains(((Map<String, Object>)v.get("depreuse")).get("number")));

		Long orgid = org.getLong("id");
		// The rows just above were removed in place from the list held in sourceData; rows without
		// a depreuse key are kept. asseBookList is the filtered book array that checkAsseBook
		// handed back under ASSETBOOKKEY.
		List<DynamicObject> asseBookList = Arrays.asList((DynamicObject[])asseBookMap.get(ASSETBOOKKEY));
		//按账簿取各折旧用途的当前期间
		Map<String, DynamicObject> deprePeriodMap = this.getDeprePeriodMap(asseBookList);
		// Returns "" when all row checks pass; otherwise it returns the first failing group's
		// message followed by CRLF, which becomes the cancel message.
		String asseErr = this.checkAssetnum(entries, orgid, deprePeriodMap);
		if (!asseErr.isEmpty()) {
			e.setCancelMessage(asseErr);
			e.setCancel(true);
			return;
		}
	}

	/**
	 * Maps each book's depreciation-use number to that book's current period object. If two books
	 * share a depreciation use, the later one in the list wins. The keys decide which depreciation
	 * uses count as existing in checkDepreuse, and the values are the periods that checkBizDate
	 * and checkFinCard test against.
	 */
	Map<String, DynamicObject> getDeprePeriodMap(List<DynamicObject> asseBookList)
	{
		Map<String, DynamicObject> result = new HashMap<>(asseBookList.size());
		for (DynamicObject assetBook : asseBookList)
		{
			String depreuseNum = assetBook.getDynamicObject("depreuse").getString("number");
			result.put(depreuseNum, assetBook.getDynamicObject("curperiod"));
		}
		return result;
	}

	/**
	 * 校验组织
	 * @param orgNumber
	 * @return
	 */
	private Map<String, Object> checkOrg(String orgNumber)
	{
		// ERRMSG starts as "" so callers can test isEmpty() without a null check; it is replaced
		// only on failure.
		Map<String, Object> result = new HashMap<>();
		result.put(ERRMSG, "");
		//1.校验数据完整性。
		if (orgNumber.isEmpty()) {
			// An empty number fails here before any query or cache lookup. getNumber returns an
			// empty number when the source map has no "org".
			result.put(ERRMSG, ResManager.loadKDString("核算组织为空。", "ClearBillImportHandler_1", "fi-fa-formplugin"));
			return result;
		}

		//1.1 缓存+通用校验
		return ThreadCache.get("clearBillCheckOrg" + orgNumber, () -> {
			//1.2 通用校验
			QFilter[] filters = new QFilter[]{new QFilter("number", "=", orgNumber), new QFilter("status", "=", BillStatus.C)};
			// Only an organization with this number and status BillStatus.C is accepted. The
			// result map, whether it holds an error or the organization, is cached for the thread
			// per organization number.
			DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", filters);
			if (org == null) {
				result.put(ERRMSG, ResManager.loadKDString("核算组织不存在。", "ClearBillImportHandler_2", "fi-fa-formplugin"));
				return result;
			}

			// The row carries only "id", which beforeImporChecktData reads to load the books.
			result.put(ORGKEY, org);
			return result;
		});

	}

	/**
	 * 获取账簿
	 * @param orgPK
	 * @return
	 */
	DynamicObject[] getAssetBooks(Object orgPK)
	{
		// Loads every asset book of the organization whose depreUseTaxdepre switch field is false,
		// cached for the thread per organization id. Only curperiod, periodtype, ismainbook,
		// depreuse and status are loaded, so callers should read no other book fields.
		return ThreadCache.get("clearBillGetAssetBooks" + orgPK.toString(), () -> {

			QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgPK), new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", false)};
			String fields = Fa.join(",", new String[]{"curperiod", "periodtype", "ismainbook","depreuse", "status"});
			DynamicObject[] assetBooks = BusinessDataServiceHelper.load("fa_assetbook", fields, filters);
			return assetBooks;

		});
	}

	/// <summary>
	/// 校验账簿
	/// </summary>
	/// <param name="assetBooks"></param>
	/// <param name="clearDate"></param>
	/// <returns></returns>
	private Map<String, Object> checkAsseBook(DynamicObject[] assetBooks, Date clearDate) {

		// ASSETBOOKKEY is filled up front, so the array travels back even when an error is
		// reported.
		Map<String, Object> result = new HashMap<>();
		result.put(ERRMSG, "");
		result.put(ASSETBOOKKEY, assetBooks);

		// A null or empty array, for example when every book was filtered out for status "D",
		// fails immediately.
		if (assetBooks == null || assetBooks.length == 0) {
			result.put(ERRMSG, ResManager.loadKDString("账簿不存在。", "ClearBillImportHandler_3", "fi-fa-formplugin"));
			return result;
		}

		String errmsg = "";
		//以主账簿为准，主账簿未启用时不再继续校验
		List<DynamicObject> usedAssetBooks = Arrays.asList(assetBooks).stream().filter(dy -> BillStatus.C.toString().equals(dy.getString("status")) && dy.getBoolean("ismainbook")).collect(Collectors.toList());
		// A book qualifies only if it is both the main book and in status BillStatus.C. If several
		// qualify, the first in array order supplies the period.
		if (usedAssetBooks.size() == 0)
		{
			result.put(ERRMSG, ResManager.loadKDString("主账簿未启用。", "ClearBillImportHandler_4", "fi-fa-formplugin"));
			return result;
		}

		DynamicObject mainPeriodDy = usedAssetBooks.get(0).getDynamicObject("curperiod");
		Date beignDate = mainPeriodDy.getDate("begindate");
		Date endDate = mainPeriodDy.getDate("enddate");

		// Both bounds are inclusive. With a current period from begindate B to enddate E, a
		// cleardate equal to B or E passes, and one day before B or after E fails.
		if (clearDate.compareTo(endDate) > 0 || clearDate.compareTo(beignDate) < 0)
		{
			errmsg = ResManager.loadKDString("记账日期不在主账簿当前期间范围内。", "ClearBillImportHandler_5", "fi-fa-formplugin");
			result.put(ERRMSG, errmsg);

		}

		return result;
	}

	/**
	 * 校验资产数据
	 * @param entries
	 * @param orgid
	 * @param depreusePeriodMap
	 * @return
	 */
	private String checkAssetnum(List<Map<String, Object>> entries, Long orgid, Map<String, DynamicObject> depreusePeriodMap)
	{
		// A null or empty row list passes with "".
		String errmsg = "";
		//1.1 校验是否有数据
		if (entries == null || entries.size() == 0){ return ""; }

		StringBuilder checkErrSB = new StringBuilder();

		// Partial-clear mode is chosen from the first row only. If that row has a depreuse key,
		// every row is treated as partial, with composite keys and the extra checks in steps 1.4
		// and 3.
		Boolean isPartClear = entries.get(0).containsKey("depreuse");

		//1.2 校验实物卡片编码字段是否为空
		CheckResult assetMsg = this.checkAssetRow(entries);
		// Missing numbers are checked first because checkRepeatRow and getRowKey call toString()
		// on "number" and would fail on null.
		if (assetMsg.Status == false)
		{
			checkErrSB.append(assetMsg.ErrStr).append("\r\n");
			return checkErrSB.toString();
		}

		//1.3 校验实物卡片编码+折旧用途 重复
		CheckResult repeatMsg = this.checkRepeatRow(entries, isPartClear);
		// repeatMsg.Data is the set of distinct asset numbers and Data1 is the set of row keys;
		// both are reused below for the card lookups and the completeness check.
		if ((repeatMsg.Status == false))
		{
			checkErrSB.append(repeatMsg.ErrStr).append("\r\n");
			return checkErrSB.toString();
		}

		//1.4部分清理的折旧用途在账簿中不存在
		if (isPartClear)
		{
			// Must run before checkBizDate, which looks up each row's period by depreuse number
			// and calls getDate on it without a null check.
			CheckResult depreuseMsg = this.checkDepreuse(entries, depreusePeriodMap);
			if ((depreuseMsg.Status == false))
			{
				checkErrSB.append(depreuseMsg.ErrStr).append("\r\n");
				return checkErrSB.toString();
			}
		}

		//1.5 校验业务日期是否正确
		CheckResult bizDateMsg = this.checkBizDate(entries, depreusePeriodMap, isPartClear);
		// Date errors stop here, before the numeric checks, even if the same rows also have bad
		// amounts.
		if ((bizDateMsg.Status == false))
		{
			checkErrSB.append(bizDateMsg.ErrStr).append("\r\n");
			return checkErrSB.toString();
		}

		//1.6 是否是数字
		CheckResult numberMsg = this.checkNumber(entries, isPartClear);
		if ((numberMsg.Status == false))
		{
			checkErrSB.append(numberMsg.ErrStr).append("\r\n");
			return checkErrSB.toString();
		}

		//2.1 校验已就绪实物卡片，有效实物卡片
		List<String> usefulNums = new ArrayList<String>((Set<String>)repeatMsg.Data);
		// Card loading uses distinct asset numbers, so a partial-clear bill with two depreciation
		// uses of one asset queries that asset once.
		CheckResult readyMsg = this.checkRealCard(usefulNums, orgid);
		// Besides an explicit failure, an empty card array also stops here.
		if (readyMsg.Status == false || (readyMsg.Data != null && ((DynamicObject[])readyMsg.Data).length == 0))
		{
			checkErrSB.append(readyMsg.ErrStr).append("\r\n");
			return checkErrSB.toString();
		}

		//2.2 校验是否存在未来期间卡片+折旧用途是否在系统中存在
		DynamicObject[] realCards = (DynamicObject[])readyMsg.Data;
		Map<String, DynamicObject> realCardMap = new HashMap<>();
		if (realCards != null && realCards.length > 0)
		{
			// Keyed by real card number so that checkFinCard can map each number to its card id.
			realCardMap = Arrays.asList(realCards).stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy));

		}
		// At this point the map covers every imported number, because checkRealCard would
		// otherwise have failed.
		CheckResult finMsg = this.checkFinCard(orgid, depreusePeriodMap, realCardMap);

		if (finMsg.Status == false)
		{
			checkErrSB.append(finMsg.ErrStr).append("\r\n");
			return checkErrSB.toString();
		}

		//3. 部分清理
		if (isPartClear)
		{
			//3.1清理折旧用途是否完整
			List<DynamicObject> finCards = (List<DynamicObject>)finMsg.Data;
			// finMsg.Data holds the fin cards that checkFinCard kept, namely those whose
			// depreciation use is a key of depreusePeriodMap.
			List<String> assWithDeperuses = new ArrayList<String>((Set<String>)repeatMsg.Data1);
			CheckResult allDeperuseResult = this.checkAllDeperuse(finCards, assWithDeperuses);

			if (allDeperuseResult.Status == false)
			{
				checkErrSB.append(allDeperuseResult.ErrStr).append("\r\n");
				return checkErrSB.toString();
			}

			//3.2 清理资产原值是否超理论值
			CheckResult origignalValResult = this.checkOriginalval(finCards, entries);
			// Compared per composite key against each fin card's originalval; checkNumber has
			// already made sure every partial row's assetvalue is numeric.
			if (origignalValResult.Status == false)
			{
				checkErrSB.append(origignalValResult.ErrStr).append("\r\n");
				return checkErrSB.toString();
			}

		}

		// Reached only when every check passed, so checkErrSB is still empty and "" is returned.
		errmsg = checkErrSB.toString();
		return errmsg;
	}

	/**
	 * 校验实物卡片编码是否为空
	 * @param entries
	 */
	CheckResult checkAssetRow(List<Map<String, Object>> entries)
	{
		// Stops at the first row whose "number" is null. Only presence is checked, so an empty
		// string passes.
		CheckResult result = new CheckResult();
		result.Status = true;

		Boolean nullFalg = false;

		for (Map<String, Object> entry : entries)
		{
			if (entry.get("number") == null)
			{
				nullFalg = true;
				break;
			}
		}

		if (nullFalg)
		{
			String curErrmsg = ResManager.loadKDString("资产编码存在为空，请检查。", "ClearBillImportHandler_6", "fi-fa-formplugin");
			result.Status = false;
			result.ErrStr = curErrmsg;
		}

		return result;

	}

	/**
	 * 校验资产+折旧用途组合重复
	 * @param entries
	 * @param isPartClear
	 * @return
	 */
	CheckResult checkRepeatRow(List<Map<String, Object>> entries, Boolean isPartClear)
	{
		CheckResult result = new CheckResult();
		result.Status = true;
		Set<String> asseNums = new HashSet<>(entries.size());
		Set<String> asseWithDepreuse = new HashSet<String>();
		Set<String> repeatSet = new HashSet<>();

		for (Map<String, Object> entry : entries)
		{
			// Distinct asset numbers are collected regardless of mode, because real cards are
			// looked up by number alone.
			String asseNum = entry.get("number").toString();
			String keyStr = this.getRowKey(entry, isPartClear);
			asseNums.add(asseNum);
			// A key seen a second time goes into repeatSet, so three identical rows report the key
			// once. For example, rows A001/01, A001/01 and A001/02 in partial mode report only
			// "A001_01".
			if (asseWithDepreuse.contains(keyStr))
			{
				repeatSet.add(keyStr);
			} else
			{
				asseWithDepreuse.add(keyStr);
			}
		}

		// Both sets are filled even when duplicates exist, but the caller stops on failure before
		// using them.
		result.Data = asseNums;
		result.Data1 = asseWithDepreuse;

		if (repeatSet.size() > 0)
		{
			String curErrmsg = String.format(ResManager.loadKDString("资产编码存在重复：%s。", "ClearBillImportHandler_7", "fi-fa-formplugin"), String.join(",", repeatSet));
			result.Status = false;
			result.ErrStr = curErrmsg;
		}

		return result;
	}

	/// <summary>
	/// 部分清理 校验折旧用途是否为空或在账簿中存在
	/// </summary>
	/// <param name="entries"></param>
	/// <param name="depreusePeriodMap"></param>
	/// <returns></returns>
	CheckResult checkDepreuse(List<Map<String, Object>> entries, Map<String, DynamicObject> depreusePeriodMap)
	{
		CheckResult result = new CheckResult();
		result.Status = true;

		Set<String> keys = new HashSet<>();

		for (Map<String, Object> entry : entries)
		{

			// A row whose depreuse map has no number is recorded as the literal text "null" so
			// that it shows in the message. All bad values are listed together.
			Object depreuseObj = ((Map<String, Object>)entry.get("depreuse")).get("number");
			if (depreuseObj == null)
			{
				keys.add("null");
				continue;
			}

			String depreuse = depreuseObj.toString();

			// A depreciation use exists only if it is a key of depreusePeriodMap, that is, if one
			// of the organization's remaining asset books uses it.
			if (!depreusePeriodMap.containsKey(depreuse))
			{
				keys.add(depreuse);
			}

		}

		if (keys.size() > 0)
		{
			String errCaption = ResManager.loadKDString("折旧用途为空或不存在。", "ClearBillImportHandler_8", "fi-fa-formplugin");
			String curErrmsg = String.format("%s：%s", errCaption, String.join(",", keys));
			result.Status = false;
			result.ErrStr = curErrmsg;
		}

		return result;

	}

	/// <summary>
	/// 校验业务日期: 业务日期不能大于当前期间
	/// </summary>
	/// <param name="entries"></param>
	/// <param name="depreusePeriodMap"></param>
	/// <param name="isPartClear"></param>
	/// <returns></returns>
	CheckResult checkBizDate(List<Map<String, Object>> entries, Map<String, DynamicObject> depreusePeriodMap, Boolean isPartClear)
	{
		CheckResult result = new CheckResult();
		result.Status = true;

		Set<String> keys = new HashSet<>();
		Set<String> badkeys = new HashSet<>();

		//部分清理，校验折旧用途业务日期
		if (isPartClear)
		{
			for (Map<String, Object> entry : entries)
			{

				// Partial mode compares each row's bizdate only with the current period end of its
				// own depreciation use.
				String depreuse = ((Map<String, Object>)entry.get("depreuse")).get("number").toString();
				DynamicObject curPeriod = depreusePeriodMap.get(depreuse);
				String keyStr = this.getRowKey(entry, isPartClear);
				try
				{
					Date bizDate = DateUtil.getShortDate().parse(entry.get("bizdate").toString());
					Date endDate = curPeriod.getDate("enddate");
					// Only the upper bound is checked: a bizdate equal to enddate passes, as does
					// any earlier date.
					if (bizDate.compareTo(endDate) > 0)
					{
						keys.add(keyStr);
					}
				} catch (Exception ex)
				{
					// A missing bizdate (toString on null) and unparsable text both go into
					// badkeys.
					badkeys.add(keyStr);
				}
			}
		} else
		{
			//校验所有日期
			for (Map<String, Object> entry : entries)
			{
				String keyStr = this.getRowKey(entry, isPartClear);
				try
				{
					Date bizDate = DateUtil.getShortDate().parse(entry.get("bizdate").toString());
					Boolean errFlag = false;
					// In full-clear mode a row fails if its bizdate is after the end of any book's
					// current period, so the earliest period end is the effective limit. With
					// period ends E1 < E2, a date between E1 and E2 fails.
					for (DynamicObject period : depreusePeriodMap.values())
					{
						Date endDate = period.getDate("enddate");
						if (bizDate.compareTo(endDate) > 0)
						{
							errFlag = true;
							break;
						}
					}

					if (errFlag)
					{
						keys.add(keyStr);
					}
				} catch (Exception ex)
				{
					badkeys.add(keyStr);
				}
			}
		}

		// Format errors and range errors are reported in one message, format errors first, joined
		// by commas after a leading space.
		List<String> errList = new ArrayList<>();
		if (badkeys.size() > 0)
		{
			String curErrmsg = String.format(ResManager.loadKDString("业务日期格式不正确(yyyy-MM-dd)：%s。", "ClearBillImportHandler_9", "fi-fa-formplugin"), String.join(",", badkeys));

			errList.add(curErrmsg);
		}

		if (keys.size() > 0)
		{
			String curErrmsg = String.format(ResManager.loadKDString("业务日期大于当前期间：%s。", "ClearBillImportHandler_10", "fi-fa-formplugin"), String.join(",", keys));
			errList.add(curErrmsg);
		}

		if (errList.size() > 0)
		{
			String curErrmsg = String.format(" %s", String.join(",", errList));
			result.Status = false;
			result.ErrStr = curErrmsg;
		}

		return result;

	}

	/// <summary>
	/// 校验数字类型： 清理费用，清理收入，部分清理（必填）：清理资产原值。
	/// </summary>
	/// <param name="entries"></param>
	/// <param name="isPartClear"></param>
	/// <returns></returns>
	CheckResult checkNumber(List<Map<String, Object>> entries, Boolean isPartClear)
	{
		CheckResult result = new CheckResult();
		result.Status = true;

		Set<String> clearfare = new HashSet<String>();
		Set<String> clearincome = new HashSet<String>();
		Set<String> assetvalue = new HashSet<String>();

		for (Map<String, Object> entry : entries)
		{
			String keyStr = this.getRowKey(entry, isPartClear);
			// Clearing fee and income are optional; a value counts as bad only if it is present
			// and not numeric.
			if (entry.get("clearfare") != null && !isNumeric(entry.get("clearfare").toString()))
			{
				clearfare.add(keyStr);
			}
			if (entry.get("clearincome") != null && !isNumeric(entry.get("clearincome").toString()))
			{
				clearincome.add(keyStr);
			}

			// In partial mode assetvalue is mandatory, so null also fails.
			if (isPartClear && ( entry.get("assetvalue") == null || !isNumeric(entry.get("assetvalue").toString())))
			{
				assetvalue.add(keyStr);
			}
		}

		// All three groups go into one message, each naming its row keys.
		List<String> errList = new ArrayList<>();
		if (clearfare.size() > 0)
		{
			String curErrmsg = String.format(ResManager.loadKDString("清理费用不为数字：%s。", "ClearBillImportHandler_11", "fi-fa-formplugin"), String.join(",", clearfare));
			errList.add(curErrmsg);
		}
		if (clearincome.size() > 0)
		{
			String curErrmsg = String.format(ResManager.loadKDString("清理收入不为数字：%s。", "ClearBillImportHandler_12", "fi-fa-formplugin"), String.join(",", clearincome));
			errList.add(curErrmsg);
		}

		if (assetvalue.size() > 0)
		{
			String curErrmsg = String.format(ResManager.loadKDString("清理资产原值为空或不为数字：%s。", "ClearBillImportHandler_13", "fi-fa-formplugin"), String.join(",", assetvalue));
			errList.add(curErrmsg);
		}

		if (errList.size() > 0)
		{
			String curErrmsg = String.format(" %s", String.join(",", errList));
			result.Status = false;
			result.ErrStr = curErrmsg;
		}

		return result;
	}

	/**
	 * 判断字符是否为数字
	 * @param str
	 * @return
	 */
	public boolean isNumeric(String str) {
		// Any string the BigDecimal constructor accepts counts as numeric. For example, "12.5",
		// "-3" and "1E3" pass, while "", "abc" and "1,000" fail. The created value is discarded.
		try
		{
			new BigDecimal(str).toString();
		} catch (Exception e)
		{
			return false;
		}
		return true;
	}

	/**
	 * 校验已就绪实物卡片
	 * @param usefulNums
	 * @param orgid
	 * @return
	 */
	CheckResult checkRealCard(List<String> usefulNums, Long orgid)
	{
		// The real card filter requires all of the following: the organization id, a number among
		// the imported ones, isbak '0', a bizstatus from BizStatusEnum.getClearBillStatus(), and
		// billstatus BillStatus.C.
		CheckResult result = new CheckResult();
		result.Status = true;

		//1.2 校验数据存在性
		QFilter[] realCardfilters = new QFilter[]{new QFilter("org", "=", orgid)
				,new QFilter("number", "in", usefulNums)
				,new QFilter("isbak", "=", '0')
				,new QFilter("bizstatus", "in", BizStatusEnum.getClearBillStatus())
				,new QFilter("billstatus", "=", BillStatus.C)};
		String realFields = Fa.join(",", new String[]{"number", "bizstatus", "billstatus", "org"});
		DynamicObject[] realCards = BusinessDataServiceHelper.load("fa_card_real", realFields, realCardfilters);
		// Data is set even on failure, and checkAssetnum also treats an empty array as failure.
		result.Data = realCards;
		if (realCards == null || realCards.length == 0)
		{
			result.Status = false;
			result.ErrStr = ResManager.loadKDString("不存在已就绪的实物卡片，请检查。", "ClearBillImportHandler_14", "fi-fa-formplugin");
			return result;
		} else
		{
			// Collectors.toMap throws IllegalStateException if two loaded cards share a number.
			Map<String, DynamicObject> realCardMap = Arrays.asList(realCards).stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy));
			Set<String> existsAsseNum = realCardMap.keySet();
			// Every imported number without a matching card is listed. For example, imports A001
			// and A002 with only A001 found report "A002".
			List<String> notExistAsseNums = usefulNums.stream().filter(assenum -> !existsAsseNum.contains(assenum)).collect(Collectors.toList());
			if (notExistAsseNums.size() > 0)
			{
				result.Status = false;
				result.ErrStr = String.format(ResManager.loadKDString("不存在已就绪的实物卡片:%s，请检查。", "ClearBillImportHandler_15", "fi-fa-formplugin"), String.join(",", notExistAsseNums));
			}
		}

		return result;
	}

	/**
	 * 检验是否存在未来期间卡片+折旧用途是否在系统中存在
	 * @param orgid
	 * @param depreusePeriodMap
	 * @param realCardMap
	 * @return
	 */
	CheckResult checkFinCard(Long orgid, Map<String, DynamicObject> depreusePeriodMap, Map<String, DynamicObject> realCardMap)
	{
		CheckResult result = new CheckResult();
		result.Status = true;

		List<String> notMatchPeriodAsseNums = new ArrayList<String>();
		List<String> usefulNums = new ArrayList<String>(realCardMap.keySet());
		// Ids of the ready real cards, used to filter fin cards by realcardmasterid.
		List<Long> realCardIds = usefulNums.stream().map(asseNum1 -> realCardMap.get(asseNum1).getLong("id")).collect(Collectors.toList());

		// One query runs per depreciation use, each with that book's current period id. The query
		// does not filter by depreuse itself.
		for (Map.Entry<String, DynamicObject> depreusePeriod : depreusePeriodMap.entrySet())
		{
			//查询当前期间卡片
			long periodId = depreusePeriod.getValue().getLong("id");

			QFilter finCardFilter1 = new QFilter("org", "=", orgid);
			QFilter finCardFilter2 = new QFilter("realcardmasterid", "in", realCardIds);
			// Period ids are compared directly: a fin card qualifies when its bizperiod id is at
			// or below the current period id and its endperiod id is above it.
			QFilter finCardFilter3 = new QFilter("bizperiod", "<=", periodId);
			QFilter finCardFilter4 = new QFilter("endperiod", ">", periodId);
			QFilter[] finCardFilters = new QFilter[]{finCardFilter1, finCardFilter2, finCardFilter3, finCardFilter4};
			String selector = Fa.comma(new String[]{"id", "realcard", "realcardmasterid", "depreuse", "bizperiod", "endperiod", "originalval","number"});
			DynamicObject[] finCardArr = BusinessDataServiceHelper.load("fa_card_fin", selector, finCardFilters);

			ArrayList<DynamicObject> fincards = new ArrayList<>(Arrays.asList(finCardArr));
			// Fin cards whose depreciation use has no key in depreusePeriodMap are removed from
			// the list, but the emptiness test below looks at the unfiltered array.
			fincards.removeIf(v -> !depreusePeriodMap.containsKey(v.getString(Fa.dot("depreuse", "number"))));

			// Data is replaced on each pass, so after the loop it holds the filtered list from the
			// last depreciation use in the map's iteration order.
			result.Data = fincards;
			// An empty query result for any period stops the check with the future-period message.
			if (finCardArr == null || finCardArr.length == 0)
			{
				result.Status = false;
				result.ErrStr = ResManager.loadKDString("不能清理未来期间卡片。", "ClearBillImportHandler_17", "fi-fa-formplugin");
				return result;
			} else
			{

				List<DynamicObject> finCards = fincards;
				List<Long> usefulRealCardIds = finCards.stream().map(dy -> dy.getDynamicObject("realcard").getLong("id")).collect(Collectors.toList());

				// A real card counts as unmatched when none of the kept fin cards points to it.
				// The test repeats for each depreciation use, so the same number can be added more
				// than once.
				for (String asseNum : usefulNums)
				{
					Long curRealCardId = realCardMap.get(asseNum).getLong("id");
					if (!usefulRealCardIds.contains(curRealCardId))
					{
						notMatchPeriodAsseNums.add(asseNum);
					}
				}
			}
		}

		if (notMatchPeriodAsseNums.size() > 0)
		{
			result.Status = false;
			result.ErrStr = String.format(ResManager.loadKDString("不能清理未来期间已存在卡片或存在未来业务关联单据：%s，请检查。", "ClearBillImportHandler_18", "fi-fa-formplugin"), String.join(",", notMatchPeriodAsseNums));
			return result;
		}

		return result;

	}

	/**
	 * 校验清理原值
	 * @param finCards
	 * @param entries
	 * @return
	 */
	CheckResult checkOriginalval(List<DynamicObject> finCards, List<Map<String, Object>> entries)
	{
		CheckResult result = new CheckResult();
		result.Status = true;

		// Keys are the fin card number plus the depreciation-use number, the same shape as
		// getRowKey(row, true).
		Map<String, BigDecimal> finMap = new HashMap<>(finCards.size());
		for (DynamicObject dy : finCards)
		{
			String keyStr = String.format(formatStr, dy.getString("number"), dy.getDynamicObject("depreuse").getString("number"));
			finMap.put(keyStr, dy.getBigDecimal("originalval"));
		}

		Set<String> lessZero = new HashSet<String>(entries.size() / 2);
		Set<String> lagerCard = new HashSet<String>(entries.size() / 2);
		for (Map<String, Object> row : entries)
		{

			String keyStr = this.getRowKey(row, true);

			//校验行，原值不能大于理论值
			if (row.get("assetvalue") != null && finMap.containsKey(keyStr))
			{
				// Rows without assetvalue, or without a matching fin card, are not checked.
				// Example: with originalval 1000, an imported 1000 passes here, 1000.01 goes into
				// lagerCard, and -1 goes into lessZero.
				BigDecimal rowOriginal = this.getBigDecimal(row.get("assetvalue"));

				if (rowOriginal.compareTo(BigDecimal.ZERO) < 0)
				{
					lessZero.add(keyStr);
				} else if (rowOriginal.compareTo(finMap.get(keyStr)) > 0 )//不能大于财务卡片原值
				{
					lagerCard.add(keyStr);
				}
			}
		}

		// Both groups are joined with a comma into one message.
		List<String> errList = new ArrayList<>();
		if (lessZero.size() > 0)
		{
			String lessMsg = String.format(ResManager.loadKDString("以下卡片清理资产原值不能小于0：%s。", "ClearBillImportHandler_19", "fi-fa-formplugin"), String.join(",", lessZero));
			errList.add(lessMsg);
		}
		if (lagerCard.size() > 0)
		{
			String lagerMsg = String.format(ResManager.loadKDString("清理资产原值不能大于资产原值：%s。", "ClearBillImportHandler_20", "fi-fa-formplugin"), String.join(",", lagerCard));
			errList.add(lagerMsg);
		}

		if (errList.size() > 0)
		{
			result.Status = false;
			String curErrmsg = String.join(",", errList);
			result.ErrStr = curErrmsg;
		}

		return result;

	}

	/// <summary>
	/// 校验所有折旧用途，清理为部分清理时折旧用途必须完整
	/// </summary>
	/// <param name="finCards"></param>
	/// <param name="assWithDeperuses"></param>
	/// <returns></returns>
	CheckResult checkAllDeperuse(List<DynamicObject> finCards, List<String> assWithDeperuses)
	{
		CheckResult result = new CheckResult();
		result.Status = true;

		Set<String> keySet = new HashSet<>(finCards.size());
		for (DynamicObject dy : finCards)
		{
			// One key per kept fin card; these are the asset and depreciation-use pairs the system
			// expects to see imported.
			String keyStr = String.format(formatStr, dy.getString("number"), dy.getDynamicObject("depreuse").getString("number"));
			keySet.add(keyStr);
		}

		// Removing the imported keys leaves the fin-card keys that have no imported row. If card
		// A001 has fin cards for 01 and 02 but only A001_01 was imported, A001_02 remains and is
		// reported. Imported keys with no fin card have no effect here.
		keySet.removeAll(assWithDeperuses);
		if (keySet.size() > 0)
		{
			result.Status = false;
			String curErrmsg = String.format(ResManager.loadKDString("资产编码对应的折旧用途不完整：%s。", "ClearBillImportHandler_21", "fi-fa-formplugin"), String.join(",", keySet));
			result.ErrStr = curErrmsg;
		}

		return result;
	}

	/**
	 * 查询指定期间的财务卡片
	 * @param orgid
	 * @param period
	 * @param usefulNums
	 * @return
	 */
	DynamicObject[] getFinCard(Long orgid, long period, List<String> usefulNums)
	{
		CheckResult result = new CheckResult();
		result.Status = true;

		//查询当前期间卡片
		QFilter finCardFilter1 = new QFilter("org", "=", orgid);
		QFilter finCardFilter2 = new QFilter("number", "in", usefulNums);
		QFilter finCardFilter3 = new QFilter("bizperiod", "<=", period);
		// Unlike checkFinCard, the endperiod bound here is inclusive (>=), and cards are matched
		// by number instead of real card id.
		QFilter finCardFilter4 = new QFilter("endperiod", ">=", period);
		QFilter[] finCardFilters = new QFilter[]{finCardFilter1, finCardFilter2, finCardFilter3, finCardFilter4};
		String selector = Fa.comma(new String[]{"id", "realcard", "depreuse", "bizperiod", "endperiod", "originalval","number"});
		DynamicObject[] finCardArr = BusinessDataServiceHelper.load("fa_card_fin", selector, finCardFilters);

		return finCardArr;
	}

	/**
	 * 返回获得条目的唯一key
	 * @param entry
	 * @param isPartClear
	 * @return
	 */
	String getRowKey(Map<String, Object> entry, Boolean isPartClear)
	{
		// In partial mode the key is number and depreuse joined by formatStr, otherwise just the
		// number: "A001_01" versus "A001". A missing depreuse gives "A001_" in partial mode. A
		// null number throws, which is why checkAssetRow runs first.
		String asseNum = entry.get("number").toString();
		String depreuse = entry.get("depreuse") == null ? "" : ((Map<String, Object>)entry.get("depreuse")).get("number").toString();
		String keyStr = isPartClear ? String.format(formatStr, asseNum,depreuse) : asseNum;
		return keyStr;

	}

	/**
	 * 设置到model
	 * @param model
	 * @param e
	 */
	public void setSourceData2Model(IDataModel model, ImportDataEventArgs e) {
		//1.首先处理表头数据
		this.setHeadData2Model(model);
		//2.设置行数据
		this.setEntry2Model(model, e);
	}

	public void setHeadData2Model(IDataModel model) {
		DynamicObject org = (DynamicObject)model.getValue("org");
		// billstatus is reset to A whatever the import supplied.
		model.setValue("billstatus", BillStatus.A);

		// changemode is filled only when none was imported, using the configured default for
		// fa_clearbill, cached for the thread per organization id.
		if (model.getValue("changemode") == null) {
			Long defValue = ThreadCache.get("getChangeModeDefaultValue" + org.getLong("id") + "fa_clearbill", () -> {
				return FaChangeModeConfUtil.getChangeModeDefaultValue((Long)org.getPkValue(), "fa_clearbill");
			});
			model.setValue("changemode", defValue);
		}

		// clearsource is always set to ADDNEW for imported bills.
		model.setValue("clearsource", FaClearSourceEnum.ADDNEW);
		if (org != null){
			//设置清理期间
			long orgId = org.getLong("id");
			// clearperiod is taken from the current period of the book that
			// FaBizUtils.getAsstBookByOrg returns; if no book comes back, clearperiod is left
			// unchanged.
			DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(orgId);

			if(mainBook != null){
				model.setValue("clearperiod", mainBook.getLong("curperiod"));
			}

		}

	}

	/// <summary>
	/// 设置行
	/// </summary>
	/// <param name="model"></param>
	/// <param name="e"></param>
	public void setEntry2Model(IDataModel model, ImportDataEventArgs e) {
		// Reads the rows the import already placed in the model; they are turned into rowMaps
		// before being cleared, so this order must stay.
		DynamicObjectCollection entrys = (DynamicObjectCollection)model.getValue("detail_entry");

		if (entrys == null || entrys.size() == 0)
			return;
		Map<String, Object> sourceData = e.getSourceData();
		if (sourceData == null)
		{
			return;
		}
		List<Map<String, Object>> entries = (List<Map<String, Object>>) sourceData.get("detail_entry");
		if ((entries == null) || (entries.size() == 0))
		{
			return;
		}
		// Here the mode depends on whether the first source row has a non-null depreuse, whereas
		// the pre-check tests only whether the key is present.
		Boolean isPartClear = entries.get(0).get("depreuse") != null;
		Set<String> importFields = entries.get(0).keySet();
		// Records whether the template has a clearqty column; insertEntryRow requires it for
		// partial clears of cards whose quantity is above 1.
		boolean isImportClearQty = importFields.contains("clearqty");

		// Snapshot of the imported values keyed like getRowKey; it must be built before
		// entrys.clear() below.
		Map<String, Map<String, Object>> rowMaps = this.getSourceDataMap(entrys, isPartClear, importFields);

		List<String> asseNums = new ArrayList<>();

		// Asset numbers in model row order, with duplicates kept; they are used both for the card
		// lookup and to order the fin cards.
		asseNums = entrys.stream().map(row -> row.getString("number")).collect(Collectors.toList());
		long orgId = model.getDataEntity().getLong(Fa.id("org"));
		List<DynamicObject> realCardLst = FaUtils.getRealCard4ClearBill(orgId, asseNums);

		List<Long> realCardIdLst = realCardLst.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
		Set<Object> realCardIdSet = new HashSet<>(realCardIdLst);
		// Fin cards are found through the real card ids, so one real card can yield several fin
		// cards, for example one per depreciation use.
		List<DynamicObject> finCards = FaUtils.queryFinCards(realCardIdSet);

		finCards = sortFinCards(finCards, asseNums);
		//清空分录
		entrys.clear();
		// The rows are rebuilt from fin cards, so the bill ends up with one row per fin card
		// rather than one per imported row; seq numbers them from 1 in the sorted order.
		int seq = 0;//记录序号
		for (DynamicObject finCard : finCards)
		{
			seq++;
			this.insertEntryRow(model, finCard, rowMaps, isPartClear, seq, isImportClearQty);
		}
	}

	/**
	 * Orders fin cards by the first appearance of their number in asseNums, keeping each group's
	 * internal order. For example, asseNums [B, A, B] with cards A1, B1 and B2 gives B1, B2, A1.
	 * Cards whose number is not in asseNums are dropped.
	 */
	public List<DynamicObject> sortFinCards(List<DynamicObject> finCards, List<String> asseNums){
		Map<String, List<DynamicObject>> finCardMap = finCards.stream().collect(Collectors.groupingBy(finCard -> finCard.getString("number")));
		List<DynamicObject> result = new ArrayList<>();
		List<String> hasSortKeys = new ArrayList<>();

		for(String asseNum : asseNums){
			if(null != finCardMap.get(asseNum) && !hasSortKeys.contains(asseNum)){
				result.addAll(finCardMap.get(asseNum));
				hasSortKeys.add(asseNum);
			}
		}

		Set<String> lastAssets = asseNums.stream().filter(assetNum-> !hasSortKeys.contains(assetNum)).collect(Collectors.toSet());
		for(String asseNum : lastAssets){
			if(null != finCardMap.get(asseNum) && !hasSortKeys.contains(asseNum)){
				result.addAll(finCardMap.get(asseNum));
				hasSortKeys.add(asseNum);
			}
		}

		return result;
	}

	/**
	 * 插入单行
	 *
	 * @param model
	 * @param fincard
	 * @param rowMaps
	 * @param isPartClear
	 */
	private void insertEntryRow(IDataModel model, DynamicObject fincard, Map<String, Map<String, Object>> rowMaps, Boolean isPartClear, int seq, Boolean isImportClearQty) {

		// The new row is created from the collection's own entry type and added to the collection
		// before its fields are set.
		DynamicObjectCollection clearBillEntrys = (DynamicObjectCollection)model.getValue("detail_entry");
		DynamicObjectType type = clearBillEntrys.getDynamicObjectType();
		DynamicObject cardEntry = new DynamicObject(type);
		clearBillEntrys.add(cardEntry);

		//1.设置实物卡片基础字段
		DynamicObject realCardDy = fincard.getDynamicObject("realcard");
        cardEntry.set("realcard", realCardDy);
		String asseNum = realCardDy.getString("number");
		// The key is built from the real card number and the fin card's depreciation use, the same
		// shape getSourceDataMap used, so each fin card finds its imported row. In full mode all
		// fin cards of one asset share one key.
		String key = isPartClear ? String.format(formatStr, asseNum,fincard.getDynamicObject("depreuse").getString("number")) : asseNum;
		cardEntry.set("number", asseNum);
		cardEntry.set("assetname", realCardDy.getString("assetname"));

		//折旧用途
		cardEntry.set("depreuse", fincard.getDynamicObject("depreuse"));
		//数量
		cardEntry.set("assetqty", realCardDy.get("assetamount"));
		//计量单位
		cardEntry.set("measureunit", realCardDy.getDynamicObject("unit"));
		//币种
		DynamicObject baseCurrencyPK = fincard.getDynamicObject(Fa.dot("assetbook", "basecurrency"));
		cardEntry.set("basecurrency", baseCurrencyPK);
		//2.设置财务卡片
		cardEntry.set("fincard", fincard);
		//3设置序号
		cardEntry.set("seq", seq);
		//业务状态
		cardEntry.set("bizstatus", ClearBizStatus.READY.name());

		Boolean setFlag = false;

		//4.若导入数据包含此项，取导入值
		if (rowMaps.containsKey(key))
		{
			// Imported fare, income, bizdate and remark values are copied as they are, without
			// conversion.
			Map<String, Object> fieldMap = rowMaps.get(key);

			//行取值
			cardEntry.set("clearfare", fieldMap.get("clearfare"));
			cardEntry.set("clearincome", fieldMap.get("clearincome"));
			cardEntry.set("bizdate", fieldMap.get("bizdate"));

			//备注
			cardEntry.set("remark", fieldMap.get("remark"));

			if (isPartClear)
			{
                BigDecimal realCardNums = realCardDy.getBigDecimal("assetamount");
				//资产数量为1时，按导入的清理资产原值部分清理
				BigDecimal asseValue =  BigDecimal.ZERO;
				BigDecimal rate = BigDecimal.ONE;
				BigDecimal originalval =fincard.getBigDecimal("originalval");
				// With a quantity of 1, the imported assetvalue sets the share. Example:
				// originalval 1000 and assetvalue 300 give rate 0.3000000000 (10 places, half up).
				// A value of 0 or less, or of 1000 or more, throws and aborts the import.
				if(realCardNums.compareTo(BigDecimal.ONE)==0){
					asseValue =  this.getBigDecimal(fieldMap.get("assetvalue"));
					if(asseValue.compareTo(BigDecimal.ZERO)<=0||asseValue.compareTo(originalval)>=0){
						throw new KDBizException(ResManager.loadKDString("部分清理模板导入:实物卡片资产数量等于1-原值部分清理,清理原值需大于0且小于资产原值。", "ClearBillImportHandler_22", "fi-fa-formplugin"));
					}
					if(originalval.compareTo(BigDecimal.ZERO)==0){
						rate = BigDecimal.ONE;
					}else{
						rate = asseValue.divide(originalval,10,BigDecimal.ROUND_HALF_UP);
					}
					//设置全清理属性
					cardEntry.set("isclearall", "0");
					//清理数量
					cardEntry.set("clearqty", realCardDy.getBigDecimal("assetamount"));
				}else{
					// With a quantity above 1, the imported clearqty sets the share: 2 of 5 gives
					// rate 0.4000000000 and, with originalval 1000, assetvalue 400.
					// isValidClearQty is true when clearqty is 0 or less or at least the card
					// quantity; that case, or a template without a clearqty column, throws.
					BigDecimal clearQty = (BigDecimal)fieldMap.get("clearqty");
					boolean isValidClearQty = clearQty.compareTo(BigDecimal.ZERO) <= 0 || clearQty.compareTo(realCardNums) >= 0;
					if(!isImportClearQty || isValidClearQty){
						throw new KDBizException(ResManager.loadKDString("部分清理模板导入:实物卡片资产数量大于1时，部分清理数量需大于0且小于实物卡片资产数量。", "ClearBillImportHandler_23", "fi-fa-formplugin"));
					}
					rate = clearQty.divide(realCardNums,10,BigDecimal.ROUND_HALF_UP);
					asseValue = originalval.multiply(rate);
					cardEntry.set("isclearall", "2");
					cardEntry.set("clearqty", clearQty);
				}
				// clearrate keeps the unrounded 10-place ratio; only the amounts derived from it
				// are rounded below.
				cardEntry.set("clearrate", rate);


				// Rounded to the base currency's amount precision before being stored.
				asseValue = FaCurrencyUtil.parseByCurAmtPrecision(baseCurrencyPK,asseValue);
				//分摊原值
				cardEntry.set("assetvalue", asseValue);

				//分摊的累计折旧 = 累计折旧 * 清理比例
				BigDecimal accm_depre_bd = fincard.getBigDecimal("accumdepre").multiply(rate);
				// Each further amount is the fin card value times the same rate, rounded with the
				// base currency precision. For example, accumdepre 200 at rate 0.3 gives 60.
				accm_depre_bd = FaCurrencyUtil.parseByCurAmtPrecision(baseCurrencyPK,accm_depre_bd);
				cardEntry.set("addupdepre", accm_depre_bd);

				//累计减值准备
				//分摊减值准备
				BigDecimal decvalbd = fincard.getBigDecimal("decval").multiply(rate);
				decvalbd = FaCurrencyUtil.parseByCurAmtPrecision(baseCurrencyPK,decvalbd);
				cardEntry.set("decval", decvalbd);

				//分摊的资产净值
				BigDecimal netamountbd = fincard.getBigDecimal("netamount").multiply(rate);
				netamountbd = FaCurrencyUtil.parseByCurAmtPrecision(baseCurrencyPK,netamountbd);
				cardEntry.set("netamount", netamountbd);

				//分摊的当前残值 预计残值
				BigDecimal preresidualvalbd = fincard.getBigDecimal("preresidualval").multiply(rate);
				preresidualvalbd = FaCurrencyUtil.parseByCurAmtPrecision(baseCurrencyPK,preresidualvalbd);
				cardEntry.set("preresidualval", preresidualvalbd);
				// Marks that the partial amounts were set, so the full-clear defaults below are
				// skipped.
				setFlag = true;

			}

			//通用设置
			for (Map.Entry<String, Object> entry : fieldMap.entrySet())
			{
				String field = entry.getKey();
				// Any other imported column that exists on the row and is not in IGNORE_PROPERTIES
				// is copied, so extra template fields reach the bill.
				if (cardEntry.containsProperty(field) && !IGNORE_PROPERTIES.contains(field)){
					cardEntry.set(field, entry.getValue());
				}
			}
		}

		// Covers full clear and also any fin card without a matching imported row, including in
		// partial mode. Every amount is the fin card's full value, the rate is 1, isclearall is
		// "1" and clearqty is the whole card quantity.
		if (!setFlag)
		{
			//全部清理默认清理原值、累计折旧等字段默认等于理论值
			cardEntry.set("assetvalue", fincard.getBigDecimal("originalval"));
			cardEntry.set("addupdepre", fincard.getBigDecimal("accumdepre"));
			cardEntry.set("decval", fincard.getBigDecimal("decval"));
			cardEntry.set("netamount", fincard.getBigDecimal("netamount"));
			cardEntry.set("preresidualval", fincard.getBigDecimal("preresidualval"));

			//设置全部清理比例
			cardEntry.set("clearrate", 1);
			//设置全清理属性
			cardEntry.set("isclearall", "1");
			cardEntry.set("clearqty", realCardDy.getBigDecimal("assetamount"));

		}

	}

	Map<String, Map<String, Object>> getSourceDataMap(DynamicObjectCollection entrys,
													  Boolean isPartClear, Set<String> importFields) {
		// Builds one map per model row, keyed like getRowKey; if two rows share a key, only the
		// later one is kept.
		Map<String, Map<String, Object>> rowMaps = new HashMap<String, Map<String, Object>>();

		if (entrys == null || entrys.size() == 0) {
			return rowMaps;
		}

		for (DynamicObject detail : entrys) {
			String asseNum = detail.getString("number");
			// A row without depreuse gets "", so its partial key ends in "_".
			String depreUse = detail.getDynamicObject("depreuse") == null ? "" : detail.getDynamicObject("depreuse").getString("number");
			String key = isPartClear ? String.format(formatStr, asseNum, depreUse) : asseNum;
			Map<String, Object> rowMap = new HashMap<>();
			rowMap.put("number", detail.getString("number"));
			rowMap.put("clearfare", detail.get("clearfare"));
			rowMap.put("clearincome", detail.get("clearincome"));
			rowMap.put("remark", detail.getString("remark"));
			Date bizDate = detail.getDate("bizdate");
			rowMap.put("bizdate", bizDate);
			// In partial mode, assetvalue, the depreuse number and clearqty are added for
			// insertEntryRow's rate calculation.
			if (isPartClear) {
				rowMap.put("assetvalue", detail.get("assetvalue"));
				rowMap.put("depreuse", depreUse);
				rowMap.put("clearqty", detail.getBigDecimal("clearqty"));
			}
			//通用设置
			for (String property : importFields) {
				// Also copies any other column named in the source row's keys, as long as the
				// model row has that property and it is not ignored.
				if (detail.containsProperty(property) && !IGNORE_PROPERTIES.contains(property)) {
					rowMap.put(property, detail.get(property));
				}

			}

			rowMaps.put(key, rowMap);
		}

		return rowMaps;
	}

	/**
	 * Returns "" when the source map has no such property, which checkOrg treats as missing;
	 * otherwise it returns the nested map's "number".
	 */
	private String getNumber(Map<String, Object> sourceData, String prop) {
		if (!sourceData.containsKey(prop)){
			return "";
		}
		return this.getPropSimpleValue(sourceData, prop, "number");
	}

	/**
	 * prop must hold a nested Map, and the looked-up value is cast to String.
	 */
	private String getPropSimpleValue(Map<String, Object> sourceData, String prop, String property) {
		return (String)((Map<String, Object>)sourceData.get(prop)).get(property);
	}

	/**
	 * 转换为BigDecimal，null返回0
	 * @param value
	 * @return
	 */
	public BigDecimal getBigDecimal(Object value) {

		// null gives 0. BigDecimal and String convert exactly and BigInteger keeps its digits.
		// Other Numbers go through double, so Integer 3 becomes 3.0 and Float 0.1f becomes
		// 0.10000000149011612. Any other type throws ClassCastException, and a non-numeric String
		// throws NumberFormatException.
		BigDecimal ret = BigDecimal.ZERO;
		if( value != null ) {
			if( value instanceof BigDecimal) {
				ret = (BigDecimal) value;
			} else if( value instanceof String) {
				ret = new BigDecimal( (String) value );
			} else if( value instanceof BigInteger) {
				ret = new BigDecimal( (BigInteger) value );
			} else if( value instanceof Number ) {
				ret = BigDecimal.valueOf( ((Number)value).doubleValue() );
			} else {
				throw new ClassCastException("Not possible to coerce ["+value+"] from class "+value.getClass()+" into a BigDecimal.");
			}
		}

		return ret;
	}
}

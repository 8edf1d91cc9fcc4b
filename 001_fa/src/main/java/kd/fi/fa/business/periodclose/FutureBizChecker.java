/*
 * Looks for later business bills that touch a set of real asset cards after a given date, so that
 * a period close, a reverse close or a reverse audit can be refused or reported. The constructors
 * store the card ids, date and business type, read the organisation's system and bill parameters,
 * and load every asset book of the organisation. Each public entry point first calls switchRoute.
 * On one route it queries each bill entity per book, with filters built by the static
 * cardFilterFor* functions. On the other route it reads the change-record entity
 * fa_busy_chg_record, and still queries workload, clear-apply and split bills on their own. Hits
 * pile up in bizBillNumberLst, or per card number in number2Bill2BillNos when a card-to-number map
 * was supplied. Neither is ever cleared, so a second entry point called on the same instance
 * appends to the first one's results.
 */
package kd.fi.fa.business.periodclose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.FaUpgradeMasterIdBillTypeEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.enums.FutureChangeTypeEnum;
import kd.fi.fa.business.service.FaBillUpdateCardMasterIdUpgradeServiceImpl;
import kd.fi.fa.business.service.api.FaBillUpdateCardMasterIdUpgradeService;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 校验实物卡片的后续业务单据
 */
public class FutureBizChecker {

	private static final Log logger = LogFactory.getLog(FutureBizChecker.class);

	/**
	 * Date field passed to every reverse-audit check, so those checks compare audit dates rather
	 * than business dates.
	 */
	private static final String AUDITDATE = "auditdate";

	/**
	 * BUSYTYPE, DEPREUSEID and DATEISNULL are keys of the parameter map that genFinalFilter and
	 * genFinalFilterWhenun hand to the filter builders. DATEISNULL carries the check date itself,
	 * which can be null; the builders test it for null.
	 */
	private static final String BUSYTYPE = "busyType";

	private static final String DEPREUSEID = "depreUseId";

	private static final String DATEISNULL = "dateIsNull";

	// 业务单据列表
	private List<String> bizBillNumberLst = new ArrayList<>();

	// 涉及的实物卡片
	private Set<Object> realCardPkSet;

	// 单据id 如果是检查单据对修改后的校验单号那么这个字段会存放单据id，以便可以单独过滤自身
	private Object billPk;

	/**
	 * Cast to Long when parameters are read and books are loaded, so callers must pass a Long
	 * here.
	 */
	private Object orgId;

	/**
	 * Check date. When it is null, the date and period conditions are left out, and every bill for
	 * the cards matches whatever its date.
	 */
	private Date date;

	/**
	 * Compared by enum name against FIN_CHG and REAL_CHG to narrow which change bills count. It
	 * must be non-null on any path that reaches those comparisons.
	 */
	private BusyTypeDetailEnum busyType;

	/**
	 * When non-null, results are grouped per card number in number2Bill2BillNos instead of
	 * bizBillNumberLst. Queries also add each entity's card field so every row can be mapped back
	 * to a number.
	 */
	private Map<Object, String> realId2Number;// 实物卡片id与编号的映射

	/**
	 * Read per organisation with "1" as the default. Together with fuChgBillParamV and
	 * supportFuChgOrg it decides whether a financial change only counts financial-type change
	 * bills.
	 */
	private String futureChangeSystemParameter;// 系统参数：后续业务变动方式

	/**
	 * Bill-level parameter read with no organisation. It defaults to FutureChangeTypeEnum.ONE when
	 * nothing is stored.
	 */
	private String fuChgBillParamV;// 单据参数上的方式参数

	/**
	 * True only when a FUTURE_CHANG_ORGIDS bill parameter exists for this organisation.
	 */
	private boolean supportFuChgOrg;// 组织是否配置了后续变动单据参数

	/**
	 * The two change-type detail values (FIN_CHG and REAL_FIN_CHG) that count as financial
	 * changes. It is used both as an "in" filter and as a membership test on change records.
	 */
	private static Set<String> chtypeDetailFinList = new HashSet<>(2);// 方式（操作细分）财务变动，实物资产调整--财务变动

	/**
	 * Entity key to the card field in that entity. It is read only when realId2Number is set, both
	 * to extend the query fields and to read the card id of each returned row.
	 */
	private static Map<String, String> entry2RealField = new HashMap<>(8);// 单据标识与实物卡片字段的映射

	// key 实物卡片编号，value 单据标识-单号集合
	private final Map<String, Map<String, Set<String>>> number2Bill2BillNos = new HashMap<>(8);

	/**
	 * true：与日期所在期间的结束日期比较；false：与日期所在期间的开始日期比较
	 */
	private boolean compDate4EndDate = true;

	/**
	 * When true, clear-apply bills are checked as well. No other entity depends on it.
	 */
	private boolean fromFin = false;// 是否从财务卡片触发检查

	/**
	 * Must be set before a reverse-audit check whose business type is REAL_CHG. Its period in each
	 * book bounds the change, devalue, depreciation-adjust and workload filters.
	 */
	private Date changeBillChangeDate;// 变动单变动日期

	/**
	 * Book id to the period that holds changeBillChangeDate. It is filled only by the two
	 * reverse-audit routes, and only when that date is set. Readers get null for a book that has
	 * no entry.
	 */
	private Map<Long, DynamicObject> bookID2ChangDatePeriodMap = new HashMap<>(3, 1f);

	/**
	 * Picks the book used by the change-record routes instead of the main book. It also limits
	 * devalue and depreciation-adjust records to this depreciation usage.
	 */
	private Long billDepreUseId;// 单据中的折旧使用id

	/**
	 * All books of the organisation, loaded in the constructor. Every per-book loop walks this
	 * array, so filterAssetBook narrows every later check.
	 */
	private DynamicObject[] assetBookObjs;

	/**
	 * Call before checkWhenun or check4UnMap; those routes work out each book's period from this
	 * date before they build change filters.
	 */
	public void setChangeBillChangeDate(Date changeBillChangeDate) {
		this.changeBillChangeDate = changeBillChangeDate;
	}

	/**
	 * Filled lazily by getEntityDisplayName on the first key it does not hold.
	 */
	private Map<String, String> entityDisplayNameMap = new HashMap<>(8);

	static {
		// Static set and map are filled once per class load and shared by all instances; nothing
		// writes them afterwards.
		chtypeDetailFinList.add(BusyTypeDetailEnum.FIN_CHG.getValue());
		chtypeDetailFinList.add(BusyTypeDetailEnum.REAL_FIN_CHG.getValue());

		// Devalue bills are read through the same changebillentry.realcard path that
		// cardFilterForDeValue filters on. Workload keeps its card on the header, and merge bills
		// are matched through inrealcardmasterid rather than a card id.
		entry2RealField.put("fa_change_dept", Fa.dot("fieldentry", "realcard1"));
		entry2RealField.put("fa_clearapplybill", Fa.dot("clrapplybill_entry", "realcard"));
		entry2RealField.put("fa_clearbill", Fa.dot("detail_entry", "realcard"));
		entry2RealField.put("fa_dispatch", Fa.dot("dispatchentry", "realcard"));
		entry2RealField.put("fa_asset_devalue", "changebillentry" + "." + "realcard");
		entry2RealField.put("fa_workload", "realcard");
		entry2RealField.put("fa_depreadjustbill", Fa.dot("entryentity", "realcard"));
		entry2RealField.put("fa_assetsplitbill",
				Fa.dot("assetsplitentry", "subassetsplitentry", "aft_realcard"));
		entry2RealField.put("fa_mergebill", Fa.dot("inentryentity", "inrealcardmasterid"));
		entry2RealField.put("fa_restartrealbill", Fa.dot("restartentity", "realcard"));

	}

	// 构造方法
	public FutureBizChecker(Object billPk, Object orgId, Set<Object> realCardPkSet, Date date,
			BusyTypeDetailEnum busyType) {
		// Constructor for a plain check of a card id set; results go to bizBillNumberLst.
		setFutureBizCheckerParameter(billPk, orgId, realCardPkSet, date, busyType);
	}

	/**
	 * billDepreUseId stays null when null is passed, so the main book is used in the change-record
	 * routes.
	 */
	public FutureBizChecker(Object billPk, Object orgId, Set<Object> realCardPkSet, Date date,
			BusyTypeDetailEnum busyType, Long billDepreUseId) {
		setFutureBizCheckerParameter(billPk, orgId, realCardPkSet, date, busyType);
		if (billDepreUseId != null) {
			this.billDepreUseId = billDepreUseId;
		}
	}

	// 构造方法
	public FutureBizChecker(Object billPk, Object orgId, Date date, BusyTypeDetailEnum busyType,
			Map<Object, String> realId2Number) {
		// Keys of realId2Number become the card id set. Rows are looked up with a long card id
		// boxed to Long, so keys must be Long values for a number to be found.
		setFutureBizCheckerParameter(billPk, orgId, realId2Number.keySet(), date, busyType);

		this.realId2Number = realId2Number;
	}

	/**
	 * Same as the map constructor, plus the depreciation usage that picks the book and limits
	 * devalue and depreciation-adjust records.
	 */
	public FutureBizChecker(Object billPk, Object orgId, Date date, BusyTypeDetailEnum busyType,
			Map<Object, String> realId2Number, Long billDepreUseId) {
		setFutureBizCheckerParameter(billPk, orgId, realId2Number.keySet(), date, busyType);

		this.realId2Number = realId2Number;
		if (billDepreUseId != null) {
			this.billDepreUseId = billDepreUseId;
		}
	}

	/**
	 * Keeps only books whose depreuse id equals the argument. A null argument leaves the array
	 * untouched. Each book's depreuse id is compared with compareTo, so the argument must be
	 * non-null to filter.
	 */
	public void filterAssetBook(Long depreuseId) {
		if (depreuseId != null) {
			assetBookObjs = Arrays.stream(assetBookObjs)
					.filter(book -> depreuseId.compareTo(book.getLong(Fa.id("depreuse"))) == 0)
					.toArray(DynamicObject[]::new);
		}
	}

	/**
	 * Returns a localised name for one of the eleven known entity keys, or the key itself when it
	 * is not among them. On a miss the whole map is refilled, so unknown keys, such as display
	 * names passed back in by getMsg, redo the fill each call and come back unchanged.
	 */
	private String getEntityDisplayName(String entityKey) {
		if (!entityDisplayNameMap.containsKey(entityKey)) {
			entityDisplayNameMap.put("fa_clearapplybill",
					ResManager.loadKDString("清理申请单", "FutureBizChecker_1", "fi-fa-business"));
			entityDisplayNameMap.put("fa_change_dept",
					ResManager.loadKDString("变更单", "FutureBizChecker_0", "fi-fa-business"));
			entityDisplayNameMap.put("fa_clearbill",
					ResManager.loadKDString("清理单", "FutureBizChecker_2", "fi-fa-business"));
			entityDisplayNameMap.put("fa_dispatch",
					ResManager.loadKDString("调拨单", "FutureBizChecker_3", "fi-fa-business"));
			entityDisplayNameMap.put("fa_asset_devalue",
					ResManager.loadKDString("减值单号", "FutureBizChecker_4", "fi-fa-business"));
			entityDisplayNameMap.put("fa_workload",
					ResManager.loadKDString("工作量维护", "FutureBizChecker_5", "fi-fa-business"));
			entityDisplayNameMap.put("fa_depreadjustbill",
					ResManager.loadKDString("折旧调整单", "FutureBizChecker_6", "fi-fa-business"));
			entityDisplayNameMap.put("fa_assetsplitbill",
					ResManager.loadKDString("资产拆分单", "FutureBizChecker_7", "fi-fa-business"));
			entityDisplayNameMap.put("fa_mergebill",
					ResManager.loadKDString("资产合并单", "FutureBizChecker_8", "fi-fa-business"));
			entityDisplayNameMap.put("fa_restartrealbill",
					ResManager.loadKDString("资产重启单", "FutureBizChecker_11", "fi-fa-business"));
			entityDisplayNameMap.put("fa_card_fin",
					ResManager.loadKDString("财务卡片", "FutureBizChecker_12", "fi-fa-business"));
		}
		String displayName = entityDisplayNameMap.get(entityKey);
		return displayName == null ? entityKey : displayName;
	}

	/**
	 * Shared by all constructors. It stores the inputs and reads three parameters. It then loads
	 * every book of the organisation, so each instance does a few queries before any check runs.
	 */
	private void setFutureBizCheckerParameter(Object billPk, Object orgId, Set<Object> realCardPkSet, Date date,
			BusyTypeDetailEnum busyType) {
		this.billPk = billPk;
		this.orgId = orgId;
		this.realCardPkSet = realCardPkSet;
		this.date = date;
		this.busyType = busyType;
		// The organisation id is cast to Long here, and a missing value yields "1".
		this.futureChangeSystemParameter = SystemParamHelper.getStringParam("futurechangesystemparameter",
				(Long) orgId, "1");

		// The null organisation and empty keys make this the global bill parameter, defaulting to
		// FutureChangeTypeEnum.ONE.
		this.fuChgBillParamV = FaBillParamUtils.queryOne(null, null, null, "FUTURE_CHANG_TYPE",
				FutureChangeTypeEnum.ONE.getValue());
		// Only the presence of a record for this organisation matters; its content is not read.
		DynamicObject supportDy = FaBillParamUtils.queryOne((Long) orgId, 0L, "", "FUTURE_CHANG_ORGIDS");

		this.supportFuChgOrg = supportDy != null;
		this.assetBookObjs = FaAssetBookDaoFactory.getInstance().queryAllBookByOrg(orgId);

	}

	/**
	 * 设置比较日期是用其期间的结束日期，还是用其的开始日期比较的标志 默认 true
	 */
	public void setCompDate4EndDate(boolean compDate4EndDate) {
		// Only matters when a date is set. true compares with the end of the date's period
		// (strictly later), false with its start (same or later).
		this.compDate4EndDate = compDate4EndDate;
	}

	public void setFromFin(boolean fromFin) {
		// When true, the check routes also look at clear-apply bills.
		this.fromFin = fromFin;
	}

	// 存在realcardmasterid=0的财务卡片时执行升级程序修复
	private void repairFinRealCardMasterId() {
		// Skips the query entirely when no card ids were given.
		if (CollectionUtils.isEmpty(realCardPkSet)) {
			return;
		}
		// Looks for financial cards of these real cards whose realcardmasterid is still 0. The
		// change-record routes match cards by master id, so such cards would not be found until
		// the upgrade service fills them in.
		boolean exist = QueryServiceHelper.exists("fa_card_fin",
				new QFilter[] { new QFilter("realcard", QCP.in, realCardPkSet),
						new QFilter("realcardmasterid", QCP.equals, 0) });
		if (exist) {
			logger.info(
					"repairFinRealCardMasterId: 本次校验发现存在frealcardmasterid=0的财务卡片，执行升级程序进行修复处理。");
			FaBillUpdateCardMasterIdUpgradeService service = new FaBillUpdateCardMasterIdUpgradeServiceImpl(
					FaUpgradeMasterIdBillTypeEnum.CARD_FIN);
			service.executeUpgradeService();
		}
	}

	/**
	 * Runs the period-close check and returns one string joined by ";", for example
	 * "变更单：B1,B2;清理单：C1", or empty when nothing was found. With a card-number map most hits go to
	 * number2Bill2BillNos instead, so use checkMap in that case.
	 */
	public Optional<String> check() {

		repairFinRealCardMasterId();

		// The route must be chosen before any collection, because it may first collect the change
		// summary through FutureBizCheckerUtils.
		boolean oldRoute = switchRoute();
		if (oldRoute) {
			checkBizBill();
		} else {
			checkBizBillByChgRecords();
		}
		if (bizBillNumberLst.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(bizBillNumberLst.stream().collect(Collectors.joining(";")));
	}

	/**
	 * 反关闭校验返回
	 */
	public Map<String, String> checkMap() {

		// Same sequence as check, but the result is per card number, built from
		// number2Bill2BillNos by getMsg. Hits that landed in bizBillNumberLst are not part of this
		// map.
		repairFinRealCardMasterId();

		boolean oldRoute = switchRoute();
		if (oldRoute) {
			checkBizBill();
		} else {
			checkBizBillByChgRecords();
		}
		return getMsg(number2Bill2BillNos);
	}

	/**
	 * 新老处理分路
	 */
	private Boolean switchRoute() {
		// Reads the organisation's change summary rows, newest period first, and lets
		// FutureBizCheckerUtils decide both the route and whether the summary must be collected
		// now.
		String busyChgGaSelectFields = Fa.comma("period", "gatheritem");
		QFilter[] busyChgGafilters = new QFilter[] { new QFilter("org", QCP.equals, orgId) };
		DynamicObjectCollection busyChgGaBills = QueryServiceHelper.query(
				"fa_busy_chg_gather", busyChgGaSelectFields, busyChgGafilters, "org,period desc");
		Map<String, Boolean> resultMap = FutureBizCheckerUtils.switchRoute(this.orgId, assetBookObjs,
				busyChgGaBills);
		// Both keys must be present in the returned map; a missing one fails on unboxing to
		// boolean.
		boolean oldRoute = resultMap.get("oldRoute");
		boolean toCollect = resultMap.get("toCollect");
		// Collection happens before the caller runs the change-record route, so that route reads
		// records that already include this summary.
		if (toCollect) {
			// 收集汇总表
			FutureBizCheckerUtils.collectBusyChgGather(busyChgGaBills, assetBookObjs);
		}
		return oldRoute;
	}

	/**
	 * Route that queries each bill entity directly. Date-based bills go through
	 * collectBizBillNumbers, comparing their business date with the period's end or start dates.
	 * Devalue, workload and depreciation-adjust bills go through checkPeriodBill, which compares
	 * their period field with the period id.
	 */
	private void checkBizBill() {

		// 清理申请单
		if (fromFin) {
			// Clear-apply bills are only checked when the check comes from a financial card.
			String entityName = "fa_clearapplybill";
			collectBizBillNumbers(assetBookObjs,
					ResManager.loadKDString("清理申请单", "FutureBizChecker_1", "fi-fa-business"), entityName,
					"cleardate", date, FutureBizChecker::cardFilterForClearApply);
		}
		// 变更单
		String entityName = "fa_change_dept";
		collectBizBillNumbers(assetBookObjs,
				ResManager.loadKDString("变更单", "FutureBizChecker_0", "fi-fa-business"), entityName, "changeDate",
				date, FutureBizChecker::cardFilterForChange);
		// 清理单
		entityName = "fa_clearbill";
		collectBizBillNumbers(assetBookObjs,
				ResManager.loadKDString("清理单", "FutureBizChecker_2", "fi-fa-business"), entityName,
				"cleardate", date, FutureBizChecker::cardFilterForClear);
		// 调拨单
		entityName = "fa_dispatch";
		collectBizBillNumbers(assetBookObjs,
				ResManager.loadKDString("调拨单", "FutureBizChecker_3", "fi-fa-business"), entityName,
				"dispatchdate", date, FutureBizChecker::cardFilterForDispatch);
		// 减值单号
		checkPeriodBill(assetBookObjs,
				ResManager.loadKDString("减值单号", "FutureBizChecker_4", "fi-fa-business"),
				"fa_asset_devalue", FutureBizChecker::cardFilterForDeValue, this.date, "devalueperiod");
		// 工作量维护
		checkPeriodBill(assetBookObjs,
				ResManager.loadKDString("工作量维护", "FutureBizChecker_5", "fi-fa-business"), "fa_workload",
				FutureBizChecker::cardFilterForWorkload, date, "period");
		// 折旧调整单
		checkPeriodBill(assetBookObjs,
				ResManager.loadKDString("折旧调整单", "FutureBizChecker_6", "fi-fa-business"),
				"fa_depreadjustbill", FutureBizChecker::cardFilterForDepreAdjust, date, "period");
		// 资产拆分单
		entityName = "fa_assetsplitbill";
		collectBizBillNumbers(assetBookObjs,
				ResManager.loadKDString("资产拆分单", "FutureBizChecker_7", "fi-fa-business"), entityName,
				"splitdate", date, FutureBizChecker::cardFilterForAssetSplit);
		// 资产合并单
		entityName = "fa_mergebill";
		collectBizBillNumbers(assetBookObjs,
				ResManager.loadKDString("资产合并单", "FutureBizChecker_8", "fi-fa-business"), entityName,
				"mergedate", date, FutureBizChecker::cardFilterForMerge);
		// 资产重启单
		entityName = "fa_restartrealbill";
		collectBizBillNumbers(assetBookObjs,
						ResManager.loadKDString("资产重启单", "FutureBizChecker_11", "fi-fa-business"), entityName,
						"restartdate", date, FutureBizChecker::cardFilterForFaRestartRealBill);
	}

	/**
	 * Route that reads fa_busy_chg_record for every bill type except workload, clear-apply and
	 * later split bills of split-sourced cards. Those three keep their own queries. One book
	 * decides the period used for the busydate filter.
	 */
	private void checkBizBillByChgRecords() {

		// 清理申请单
		if (fromFin) {
			collectBizBillNumbers(assetBookObjs,
					ResManager.loadKDString("清理申请单", "FutureBizChecker_1", "fi-fa-business"),
					"fa_clearapplybill", "cleardate", date, FutureBizChecker::cardFilterForClearApply);
		}

		// 工作量维护
		checkPeriodBill(assetBookObjs,
				ResManager.loadKDString("工作量维护", "FutureBizChecker_5", "fi-fa-business"), "fa_workload",
				FutureBizChecker::cardFilterForWorkload, date, "period");
		// With no bill depreciation usage the first main book wins; otherwise the first book with
		// the same depreuse id. When no book matches, only the clear-apply and workload results
		// already collected remain.
		DynamicObject curAssetBook = null;
		for (DynamicObject assetBook : assetBookObjs) {
			if (billDepreUseId == null) {
				boolean isMainBook = assetBook.getBoolean("ismainbook");
				if (isMainBook) {
					curAssetBook = assetBook;
					break;
				}
			} else {
				Long depreUseId = assetBook.getLong("depreuse.id");
				if (billDepreUseId.longValue() == depreUseId.longValue()) {
					curAssetBook = assetBook;
					break;
				}
			}
		}
		if (curAssetBook == null) {
			return;
		}
		DynamicObject periodType = curAssetBook.getDynamicObject("periodtype");
		DynamicObject bizPeriod = null;

		List<QFilter> cardFilter = new ArrayList<>(3);

		// With no date there is no busydate condition and bizPeriod stays null, so
		// checkCardFromSplit later drops its date condition too.
		if (date != null) {
			// Example: for a period running from day 1 to day 30, true keeps records with busydate
			// after day 30, and false keeps those from day 1 on.
			bizPeriod = PeriodUtil.getPeriodByDate(date, "id,enddate,begindate",
					periodType.getLong("id"));
			if (compDate4EndDate) {
				cardFilter.add(new QFilter("busydate", QCP.large_than, bizPeriod.get("enddate")));
			} else {
				cardFilter.add(new QFilter("busydate", QCP.large_equals, bizPeriod.get("begindate")));
			}
		}
		// 实物卡片过滤
		String realCardField = Fa.dot("entryentity", "realcardmasterid");
		// Card ids are compared with the record's realcardmasterid, so a card counts through its
		// master id.
		cardFilter.add(new QFilter(realCardField, QCP.in, this.realCardPkSet));
		cardFilter.add(new QFilter("isdelete", QCP.equals, '0'));

		String queryField = Fa.comma("billid", "billno", "billentityname", "chtypedetail", "depreuse",
				Fa.dot("entryentity", "realcardmasterid"));
		QFilter[] filterArr = cardFilter.toArray(new QFilter[] {});

		DynamicObjectCollection bizBillObjs = QueryServiceHelper.query("fa_busy_chg_record",
				queryField, filterArr);
		Map<String, Set<String>> bizBillName2NumSetMap = new HashMap<>(200);
		if (bizBillObjs != null && bizBillObjs.size() > 0) {
			for (DynamicObject bill : bizBillObjs) {
				String bizBillName = bill.getString("billentityname");
				// Skips records of the bill being checked, so a bill does not block itself.
				if (billPk != null && bill.get("billid").equals(billPk)) {
					// 如果是检查单据可以跳过自己
					continue;
				}

				// Change bills: when the system parameter equals ONE, non-financial change types
				// are skipped only for a FIN_CHG check with the bill parameter THREE and an
				// opted-in organisation. Otherwise they are skipped for a FIN_CHG check whenever
				// the system parameter is THREE. cardFilterForChange applies the same rule as a
				// query filter on the other route.
				if (bizBillName.equals("fa_change_dept")) {
					String chtypedetail = bill.getString("chtypedetail");
					// 方式3下的财务变动只校验财务类变更
					if (futureChangeSystemParameter.equals(FutureChangeTypeEnum.ONE.getValue())
							? (busyType.name().equals(BusyTypeDetailEnum.FIN_CHG.name())
									&& fuChgBillParamV.equals(FutureChangeTypeEnum.THREE.getValue())
									&& supportFuChgOrg
									&& !chtypeDetailFinList.contains(chtypedetail))
							: (busyType.name().equals(BusyTypeDetailEnum.FIN_CHG.name())
									&& futureChangeSystemParameter
											.equals(FutureChangeTypeEnum.THREE.getValue())
									&& !chtypeDetailFinList.contains(chtypedetail))) {
						continue;
					}
				} else if (bizBillName.equals("fa_asset_devalue")
						|| bizBillName.equals("fa_depreadjustbill")) {
					// Devalue and depreciation-adjust records count only for the same depreciation
					// usage, and only when one was given.
					if (billDepreUseId != null) {
						Long depreUseId = bill.getLong("depreuse");
						if (billDepreUseId.longValue() != depreUseId.longValue()) {
							continue;
						}
					}
				}

				// One record comes back per entry row, so the same bill number can repeat for a
				// card. The sets absorb the duplicates.
				if (realId2Number != null) {
					// 批量反关闭
					long realCardId = bill.getLong(Fa.dot("entryentity", "realcardmasterid"));
					// A card id missing from the map gives a null number, which the HashMap stores
					// as a null key.
					String number = realId2Number.get(realCardId);
					if (!number2Bill2BillNos.containsKey(number)) {
						Map<String, Set<String>> bill2BillNo = new HashMap<>();
						Set<String> billNos = new HashSet<>(8);
						billNos.add(bill.getString("billno"));
						bill2BillNo.put(bizBillName, billNos);
						number2Bill2BillNos.put(number, bill2BillNo);
					} else {
						Map<String, Set<String>> bill2BillNo = number2Bill2BillNos.get(number);
						// billentityname is the same value as bizBillName, so this test and the
						// put below use one key.
						if (!bill2BillNo.containsKey(bill.getString("billentityname"))) {
							Set<String> billNos = new HashSet<>(8);
							billNos.add(bill.getString("billno"));
							bill2BillNo.put(bizBillName, billNos);
						} else {
							Set<String> billNos = bill2BillNo.get(bizBillName);
							billNos.add(bill.getString("billno"));
						}
					}
				} else {
					// Without a number map, bill numbers are gathered per entity key and turned
					// into display names after the loop.
					Set<String> numberSet = bizBillName2NumSetMap.get(bizBillName);
					if (numberSet == null) {
						numberSet = new HashSet<>();
						bizBillName2NumSetMap.put(bizBillName, numberSet);
					}
					numberSet.add(bill.getString("billno"));
				}

			}
		}
		// Runs after the loop, so the split-bill line lands in bizBillNumberLst before the
		// per-entity lines added below.
		checkCardFromSplit(bizPeriod);

		// Entity keys become display names here. Each line reads "name：no1,no2" with the numbers
		// in set order.
		for (Entry<String, Set<String>> entry : bizBillName2NumSetMap.entrySet()) {
			bizBillNumberLst.add(getEntityDisplayName(entry.getKey()) + "："
					+ Fa.join(entry.getValue(), ","));
		}
	}

	/**
	 * Turns the per-card map into one message per card number. Example: {调拨单:[D1], 清理单:[C1,C2]}
	 * becomes "调拨单：D1;清理单：C1,C2" once the trailing ";" is cut off. Keys that are already display
	 * names come back unchanged from getEntityDisplayName.
	 */
	private Map<String, String> getMsg(Map<String, Map<String, Set<String>>> number2Bill2BillNos) {
		// number2Msg key实卡编号，value消息
		Map<String, String> number2Msg = new HashMap<>(number2Bill2BillNos.size());
		if (number2Bill2BillNos.isEmpty()) {
			return number2Msg;
		}
		for (Entry<String, Map<String, Set<String>>> mapEntry : number2Bill2BillNos.entrySet()) {
			String number = mapEntry.getKey();
			Map<String, Set<String>> value = mapEntry.getValue();
			StringBuilder sb = new StringBuilder();
			for (Entry<String, Set<String>> entry : value.entrySet()) {
				String bizBillName = entry.getKey();
				String bizBillNameAlter = getEntityDisplayName(bizBillName);
				if (bizBillNameAlter != null) {
					bizBillName = bizBillNameAlter;
				}
				Set<String> billNos = entry.getValue();
				sb.append(bizBillName).append("：").append(Fa.join(billNos, ",")).append(";");
			}
			String msg = sb.toString();
			if (!msg.isEmpty()) {
				msg = msg.substring(0, msg.length() - 1);
			}
			number2Msg.put(number, msg);
		}
		return number2Msg;
	}

	/**
	 * Reverse-audit counterpart of check. It compares bill audit dates with the date rather than
	 * business dates with its period, and returns the same ";"-joined string.
	 */
	public Optional<String> checkWhenun() {
		repairFinRealCardMasterId();

		boolean oldRoute = switchRoute();
		if (oldRoute) {
			checkBizBill4Un();
		} else {
			checkBizBill4UnByChgRecords();
		}
		if (bizBillNumberLst.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(bizBillNumberLst.stream().collect(Collectors.joining(";")));
	}

	/**
	 * 反审核批量校验返回map
	 */
	public Map<String, String> check4UnMap() {
		// Map form of checkWhenun. It does not run repairFinRealCardMasterId first, so it relies
		// on master ids already being set.
		boolean oldRoute = switchRoute();
		if (oldRoute) {
			checkBizBill4Un();
		} else {
			checkBizBill4UnByChgRecords();
		}
		return getMsg(number2Bill2BillNos);
	}

	// 反审核校验
	private void checkBizBill4Un() {
		// 清理申请单
		if (fromFin) {
			String entityName = "fa_clearapplybill";
			collectBizBillNumbersWhenun(assetBookObjs,
					ResManager.loadKDString("清理申请单", "FutureBizChecker_1", "fi-fa-business"), entityName,
					AUDITDATE, date, FutureBizChecker::cardFilterForClearApply);
		}
		// 变更单
		String entityName = "fa_change_dept";

		// 记录各账簿中变动日期所在期间
		if (changeBillChangeDate != null) {
			// Each book may use its own period type, so the change date's period is looked up per
			// book. A date outside every period stores null for that book.
			for (DynamicObject assetBook : assetBookObjs) {
				Long periodTypeId = assetBook.getLong("periodtype.id");
				DynamicObject changeDatePeriod = PeriodUtil.getPeriodByDate(changeBillChangeDate,
						"id,beginDate,enddate", periodTypeId);
				bookID2ChangDatePeriodMap.put(assetBook.getLong("id"), changeDatePeriod);
			}
		}

		// Must follow the loop above, because cardFilterForChange4Unaudit reads the per-book
		// change-date period from the parameter map.
		collectBizBillNumbersWhenun(assetBookObjs,
				ResManager.loadKDString("变更单", "FutureBizChecker_0", "fi-fa-business"), entityName,
				AUDITDATE, date, FutureBizChecker::cardFilterForChange4Unaudit);

		// 清理单
		entityName = "fa_clearbill";
		collectBizBillNumbersWhenun(assetBookObjs,
				ResManager.loadKDString("清理单", "FutureBizChecker_2", "fi-fa-business"), entityName,
				AUDITDATE, date, FutureBizChecker::cardFilterForClear);
		// 调拨单
		entityName = "fa_dispatch";
		collectBizBillNumbersWhenun(assetBookObjs,
				ResManager.loadKDString("调拨单", "FutureBizChecker_3", "fi-fa-business"), entityName,
				AUDITDATE, date, FutureBizChecker::cardFilterForDispatch);
		// 减值单
		entityName = "fa_asset_devalue";
		// Devalue bills use the reverse-audit builder, which adds a period bound for REAL_CHG.
		collectBizBillNumbersWhenun(assetBookObjs,
				ResManager.loadKDString("减值单", "FutureBizChecker_9", "fi-fa-business"), entityName,
				AUDITDATE, date, FutureBizChecker::cardFilterForDeValue4Unaudit);

		// 折旧调整单
		entityName = "fa_depreadjustbill";
		collectBizBillNumbersWhenun(assetBookObjs,
				ResManager.loadKDString("折旧调整单", "FutureBizChecker_6", "fi-fa-business"), entityName,
				AUDITDATE, date, FutureBizChecker::cardFilterForDepreAdjust4Unaudit);

		// 资产拆分单
		entityName = "fa_assetsplitbill";
		collectBizBillNumbersWhenun(assetBookObjs,
				ResManager.loadKDString("资产拆分单", "FutureBizChecker_7", "fi-fa-business"), entityName,
				AUDITDATE, date, FutureBizChecker::cardFilterForAssetSplit);
		// 资产合并单
		entityName = "fa_mergebill";
		collectBizBillNumbersWhenun(assetBookObjs,
				ResManager.loadKDString("资产合并单", "FutureBizChecker_8", "fi-fa-business"), entityName,
				AUDITDATE, date, FutureBizChecker::cardFilterForMerge);
		// 工作量维护
		entityName = "fa_workload";
		// Workload goes through the period path, so its message shows depreciation usage and
		// period number instead of a bill number.
		checkPeriodBillWhenun(assetBookObjs,
				ResManager.loadKDString("工作量维护", "FutureBizChecker_5", "fi-fa-business"), entityName,
				FutureBizChecker::cardFilterForWorkload4Unaudit, date, AUDITDATE);

		// 资产重启单
		entityName = "fa_restartrealbill";
		collectBizBillNumbersWhenun(assetBookObjs,
				ResManager.loadKDString("资产重启单", "FutureBizChecker_11", "fi-fa-business"), entityName,
				AUDITDATE, date, FutureBizChecker::cardFilterForFaRestartRealBill);
	}
	
	/**
	 * Reverse-audit route on change records. Records are kept when billauditdate is on or after
	 * the check date. For change, devalue and depreciation-adjust bills they are then narrowed in
	 * memory against the chosen book's current period and change-date period.
	 */
	private void checkBizBill4UnByChgRecords() {
		
		// 清理申请单
		if (fromFin) {
			collectBizBillNumbersWhenun(assetBookObjs,
					ResManager.loadKDString("清理申请单", "FutureBizChecker_1", "fi-fa-business"),
					"fa_clearapplybill", AUDITDATE, date, FutureBizChecker::cardFilterForClearApply);
		}

		// 记录各账簿中变动日期所在期间
		if (changeBillChangeDate != null) {
			for (DynamicObject assetBook : assetBookObjs) {
				Long periodTypeId = assetBook.getLong("periodtype.id");
				DynamicObject changeDatePeriod = PeriodUtil.getPeriodByDate(changeBillChangeDate,
						"id,beginDate,enddate", periodTypeId);
				bookID2ChangDatePeriodMap.put(assetBook.getLong("id"), changeDatePeriod);
			}
		}

		// 工作量维护
		checkPeriodBillWhenun(assetBookObjs,
				ResManager.loadKDString("工作量维护", "FutureBizChecker_5", "fi-fa-business"), "fa_workload",
				FutureBizChecker::cardFilterForWorkload4Unaudit, date, AUDITDATE);

		// Same book choice as the other change-record routes: the main book, or the one with the
		// bill's depreciation usage.
		DynamicObject curAssetBook = null;
		for (DynamicObject assetBook : assetBookObjs) {
			if (billDepreUseId == null) {
				boolean isMainBook = assetBook.getBoolean("ismainbook");
				if (isMainBook) {
					curAssetBook = assetBook;
					break;
				}
			} else {
				Long depreUseId = assetBook.getLong("depreuse.id");
				if (billDepreUseId.longValue() == depreUseId.longValue()) {
					curAssetBook = assetBook;
					break;
				}
			}
		}
		if (curAssetBook == null) {
			return;
		}

		// 当前期间
		Long curPeriodId = curAssetBook.getDynamicObject("curperiod").getLong("id");
		DynamicObject bizPeriod = PeriodUtil.getBdPeriod(curPeriodId);
		// 当前期间结束日期
		Date curPeriodEnddate = bizPeriod.getDate("enddate");
		// 取当天开始时间
		curPeriodEnddate = DateUtil.getCurrentDayStart(curPeriodEnddate);

		// 变动日期所在期间
		DynamicObject changDatePeriod = bookID2ChangDatePeriodMap.get(curAssetBook.getLong("id"));

	
		List<QFilter> cardFilter = new ArrayList<>();

		if (date != null) {
			// Audit date on or after the check date, with no period rounding.
			QFilter dateFilter = new QFilter("billauditdate", QCP.large_equals, this.date);
			cardFilter.add(dateFilter);
		}
		// 实物卡片过滤
		String realCardField = Fa.dot("entryentity", "realcardmasterid");
		cardFilter.add(new QFilter(realCardField, QCP.in, this.realCardPkSet));
		cardFilter.add(new QFilter("isdelete", QCP.equals, '0'));
		

		// busydate and period are fetched as well, for the in-memory checks on change and
		// period-based records.
		String queryField = Fa.comma("billid", "billno", "billentityname", "chtypedetail", "depreuse", "busydate","period",
				Fa.dot("entryentity", "realcardmasterid"));
		QFilter[] filterArr = cardFilter.toArray(new QFilter[] {});
		DynamicObjectCollection bizBillObjs = QueryServiceHelper.query("fa_busy_chg_record",
				queryField, filterArr);
		Map<String, Set<String>> bizBillName2NumSetMap = new HashMap<>(200);
		if (bizBillObjs != null && bizBillObjs.size() > 0) {
			for (DynamicObject bill : bizBillObjs) {
				String bizBillName = bill.getString("billentityname");
				if (billPk != null && bill.get("billid").equals(billPk)) {
					// 如果是检查单据可以跳过自己
					continue;
				}

				if (bizBillName.equals("fa_change_dept")) {
					Date busyDate = bill.getDate("busydate");
					busyDate = DateUtil.getCurrentDayStart(busyDate);
					String chtypedetail = bill.getString("chtypedetail");
					// FIN_CHG: keeps a real-change record whose business day is not after the
					// current period's end day, and keeps every financial-type change. Example:
					// with the period ending on day 30, a REAL_CHG record on day 31 is skipped,
					// while a FIN_CHG record on day 31 still counts.
					if(date != null && busyType.name().equals(BusyTypeDetailEnum.FIN_CHG.name())) {
						// 财务变动：实物变动且业务日期不晚于当前期间结束日期，或财务类变动
						boolean con01 = chtypedetail.equals(BusyTypeDetailEnum.REAL_CHG.getValue()) && !busyDate.after(curPeriodEnddate);
						boolean con02 = chtypeDetailFinList.contains(chtypedetail);
						if(con01 || con02) {
							// 需要校验
						}else {
							// 不需要校验
							continue;
						}
					}
					// REAL_CHG: drops change records dated before the start of the period holding
					// the change date.
					if (date != null && busyType.name().equals(BusyTypeDetailEnum.REAL_CHG.name()) && busyDate.before(changDatePeriod.getDate("beginDate"))) {
						continue;
					}
				} else if (bizBillName.equals("fa_asset_devalue")
						|| bizBillName.equals("fa_depreadjustbill")) {

					if (billDepreUseId != null) {
						Long depreUseId = bill.getLong("depreuse");
						if (billDepreUseId.longValue() != depreUseId.longValue()) {
							continue;
						}
					}

					// Period ids are compared numerically, a larger id being treated as a later
					// period; REAL_CHG drops records before the change-date period.
					Long periodid = bill.getLong("period");
					if (date != null && busyType.name().equals(BusyTypeDetailEnum.REAL_CHG.name())) {
						if (periodid < changDatePeriod.getLong("id")) {
							continue;
						}
					}

				}

				// Same per-card grouping as the close route, keyed by entity key.
				if (realId2Number != null) {
					// 批量反审核
					long realCardId = bill.getLong(Fa.dot("entryentity", "realcardmasterid"));
					String number = realId2Number.get(realCardId);
					if (!number2Bill2BillNos.containsKey(number)) {
						Map<String, Set<String>> bill2BillNo = new HashMap<>();
						Set<String> billNos = new HashSet<>(8);
						billNos.add(bill.getString("billno"));
						bill2BillNo.put(bizBillName, billNos);
						number2Bill2BillNos.put(number, bill2BillNo);
					} else {
						Map<String, Set<String>> bill2BillNo = number2Bill2BillNos.get(number);
						if (!bill2BillNo.containsKey(bill.getString("billentityname"))) {
							Set<String> billNos = new HashSet<>(8);
							billNos.add(bill.getString("billno"));
							bill2BillNo.put(bizBillName, billNos);
						} else {
							Set<String> billNos = bill2BillNo.get(bizBillName);
							billNos.add(bill.getString("billno"));
						}
					}
				} else {
					Set<String> numberSet = bizBillName2NumSetMap.get(bizBillName);
					if (numberSet == null) {
						numberSet = new HashSet<>();
						bizBillName2NumSetMap.put(bizBillName, numberSet);
					}
					numberSet.add(bill.getString("billno"));
				}
			}
		}

		// Entity keys are turned into display names here.
		for (Entry<String, Set<String>> entry : bizBillName2NumSetMap.entrySet()) {
			bizBillNumberLst.add(getEntityDisplayName(entry.getKey()) + "：" + Fa.join(entry.getValue(), ","));
		}
	}

	/**
	 * 返回存在后续业务的实物卡片
	 */
	public Set<Object> checkAndReturnRealCard() {

		repairFinRealCardMasterId();

		boolean oldRoute = switchRoute();
		if (oldRoute) {
			return checkAndReturnRealCardOld();
		} else {
			return checkAndReturnRealCardByChgRecords();
		}
	}

	// 收集实物卡片
	private Set<Object> checkAndReturnRealCardOld() {
		// Old route: every entity is queried per book, and the card field of each hit is added to
		// one set.
		Set<Object> realCardIdSet = new HashSet<>(this.realCardPkSet.size());

		// 变更单
		String entityName = "fa_change_dept";
		Set<Object> checkResult = collectBizBillRealCardIds(assetBookObjs, entityName, "changeDate",
				Fa.dot("fieldentry.realcard1"), date, FutureBizChecker::cardFilterForChange);
		realCardIdSet.addAll(checkResult);
		// 清理单
		entityName = "fa_clearbill";
		checkResult = collectBizBillRealCardIds(assetBookObjs, entityName, "cleardate",
				Fa.dot("detail_entry", "realcard"), date, FutureBizChecker::cardFilterForClear);
		realCardIdSet.addAll(checkResult);
		// 调拨单
		entityName = "fa_dispatch";
		checkResult = collectBizBillRealCardIds(assetBookObjs, entityName, "dispatchdate",
				Fa.dot("dispatchentry", "realcard"), date, FutureBizChecker::cardFilterForDispatch);
		realCardIdSet.addAll(checkResult);

		// 减值单号
		checkResult = checkPeriodBillWithRealCard(assetBookObjs, "fa_asset_devalue",
				FutureBizChecker::cardFilterForDeValue, date, "devalueperiod", "changebillentry.realcard");
		realCardIdSet.addAll(checkResult);

		// 工作量维护
		checkResult = checkPeriodBillWithRealCard(assetBookObjs, "fa_workload",
				FutureBizChecker::cardFilterForWorkload, date, "period", "realcard");
		realCardIdSet.addAll(checkResult);

		// 折旧调整单
		checkResult = checkPeriodBillWithRealCard(assetBookObjs, "fa_depreadjustbill",
				FutureBizChecker::cardFilterForDepreAdjust, date, "period",
				Fa.dot("entryentity", "realcard"));
		realCardIdSet.addAll(checkResult);

		// 资产拆分单
		entityName = "fa_assetsplitbill";
		checkResult = collectBizBillRealCardIds(assetBookObjs, entityName, "splitdate",
				Fa.dot("assetsplitentry", "subassetsplitentry", "aft_realcard"), date,
				FutureBizChecker::cardFilterForAssetSplit);
		realCardIdSet.addAll(checkResult);

		// 资产合并单
		entityName = "fa_mergebill";
		checkResult = collectBizBillRealCardIds(assetBookObjs, entityName, "mergedate",
				Fa.dot("inentryentity", "inrealcardmasterid"), date, FutureBizChecker::cardFilterForMerge);
		realCardIdSet.addAll(checkResult);

		// 资产重启单
		entityName = "fa_restartrealbill";
		checkResult = collectBizBillRealCardIds(assetBookObjs, entityName, "restartdate",
				Fa.dot("restartentity", "realcard"), date, FutureBizChecker::cardFilterForFaRestartRealBill);
		realCardIdSet.addAll(checkResult);

		return realCardIdSet;
	}

	/**
	 * 按业务变动记录收集存在后续业务的实物卡片
	 */
	private Set<Object> checkAndReturnRealCardByChgRecords() {
		Set<Object> realCardIdSet = new HashSet<>(this.realCardPkSet.size());

		// 工作量维护
		Set<Object> checkResult = checkPeriodBillWithRealCard(assetBookObjs, "fa_workload",
				FutureBizChecker::cardFilterForWorkload, date, "period", "realcard");
		realCardIdSet.addAll(checkResult);

		// With no matching book, only the workload hits are returned.
		DynamicObject curAssetBook = null;
		for (DynamicObject assetBook : assetBookObjs) {
			if (billDepreUseId == null) {
				boolean isMainBook = assetBook.getBoolean("ismainbook");
				if (isMainBook) {
					curAssetBook = assetBook;
					break;
				}
			} else {
				Long depreUseId = assetBook.getLong("depreuse.id");
				if (billDepreUseId.longValue() == depreUseId.longValue()) {
					curAssetBook = assetBook;
					break;
				}
			}
		}
		if (curAssetBook == null) {
			return realCardIdSet;
		}
		DynamicObject periodType = curAssetBook.getDynamicObject("periodtype");
		DynamicObject bizPeriod = PeriodUtil.getPeriodByDate(date, "id,enddate,begindate",
				periodType.getLong("id"));

		List<QFilter> cardFilter = new ArrayList<>();

		if (date != null) {
			if (compDate4EndDate) {
				cardFilter.add(new QFilter("busydate", QCP.large_than, bizPeriod.get("enddate")));
			} else {
				cardFilter.add(new QFilter("busydate", QCP.large_equals, bizPeriod.get("begindate")));
			}
		}
		// 实物卡片过滤
		String realCardField = Fa.dot("entryentity", "realcardmasterid");
		cardFilter.add(new QFilter(realCardField, QCP.in, this.realCardPkSet));
		cardFilter.add(new QFilter("isdelete", QCP.equals, '0'));

		String queryField = Fa.comma("billid", "billno", "billentityname", "chtypedetail", "depreuse",
				Fa.dot("entryentity", "realcardmasterid"));
		QFilter[] filterArr = cardFilter.toArray(new QFilter[] {});

		DynamicObjectCollection bizBillObjs = QueryServiceHelper.query("fa_busy_chg_record",
				queryField, filterArr);
		if (bizBillObjs != null && bizBillObjs.size() > 0) {
			for (DynamicObject bill : bizBillObjs) {
				String bizBillName = bill.getString("billentityname");
				if (billPk != null && bill.get("billid").equals(billPk)) {
					// 如果是检查单据可以跳过自己
					continue;
				}

				if (bizBillName.equals("fa_change_dept")) {
					String chtypedetail = bill.getString("chtypedetail");
					// 方式3下的财务变动只校验财务类变更
					if (futureChangeSystemParameter.equals(FutureChangeTypeEnum.ONE.getValue())
							? (busyType.name().equals(BusyTypeDetailEnum.FIN_CHG.name())
									&& fuChgBillParamV.equals(FutureChangeTypeEnum.THREE.getValue())
									&& supportFuChgOrg
									&& !chtypeDetailFinList.contains(chtypedetail))
							: (busyType.name().equals(BusyTypeDetailEnum.FIN_CHG.name())
									&& futureChangeSystemParameter
											.equals(FutureChangeTypeEnum.THREE.getValue())
									&& !chtypeDetailFinList.contains(chtypedetail))) {
						continue;
					}
				} else if (bizBillName.equals("fa_asset_devalue")
						|| bizBillName.equals("fa_depreadjustbill")) {
					// Same depreciation-usage rule as the close route, written as one condition.
					Long depreUseId = bill.getLong("depreuse");
					if (billDepreUseId != null
							&& billDepreUseId.longValue() != depreUseId.longValue()) {
						continue;
					}
				}

				// The master id from the record is added as a boxed Long.
				long realCardId = bill.getLong(Fa.dot("entryentity", "realcardmasterid"));
				realCardIdSet.add(realCardId);
			}
		}
		// 拆分来源业务
		Set<Object> fromSplitCards = collectBizBillCardFromSplit(bizPeriod);
		if (CollectionUtils.isNotEmpty(fromSplitCards)) {
			realCardIdSet.addAll(fromSplitCards);
		}

		return realCardIdSet;
	}

	/**
	 * Period-based bills: the bill's period field is compared with the id of the period holding
	 * the date (isCheckDevalue true). numberSet is shared across books, so a bill found in two
	 * books is listed once.
	 */
	private void checkPeriodBill(DynamicObject[] assetBookObjs, String billName, String entityName,
			BiFunction<Set<Object>, Map<String, Object>, List<QFilter>> cardFilterSupp, Date date,
			String dateFieldName) {
		Set<String> numberSet = new HashSet<>();

		String queryField = "billno,id";
		// Workload has no bill number to show, so its depreciation-usage name and period number
		// are fetched under aliases instead.
		if (isWorkload(entityName)) {
			queryField = "depreuse.name depreusename,period.number periodnumber,id";
		}
		queryField = getQueryFields(entityName, queryField);
		for (DynamicObject assetBook : assetBookObjs) {
			List<QFilter> finalFilters = genFinalFilter(assetBook, cardFilterSupp,
					dateFieldName, date, true);
			bizBillCheck4Period(billName, entityName, dateFieldName, numberSet, queryField,
					finalFilters);
		}

		if (!numberSet.isEmpty()) {
			bizBillNumberLst
					.add(billName + "：" + Fa.join(numberSet, ","));
		}
	}

	/**
	 * Runs one query and files each hit either per card number or into numberSet. Per-card entries
	 * are keyed by the display name billName, which getMsg passes through unchanged.
	 */
	private void bizBillCheck4Period(String billName, String entityName, String dateFieldName,
			Set<String> numberSet, String queryField, List<QFilter> finalFilters) {
		QFilter[] filterArr = finalFilters.toArray(new QFilter[] {});
		DynamicObjectCollection devalueBills = QueryServiceHelper.query(entityName, queryField,
				filterArr);
		if (devalueBills != null && devalueBills.size() > 0) {
			for (DynamicObject bill : devalueBills) {
				if (billPk != null && bill.get("id").equals(billPk)) {
					// 如果是检查单据可以跳过自己
					continue;
				}
				if (realId2Number != null) {
					// The card field for the entity comes from entry2RealField; getQueryFields
					// added it to the query because realId2Number is set.
					long realCardId = bill.getLong(entry2RealField.get(entityName));
					String number = realId2Number.get(realCardId);
					if (!number2Bill2BillNos.containsKey(number)) {
						Map<String, Set<String>> bill2BillNo = new HashMap<>();
						Set<String> billNos = new HashSet<>(8);
						billNos.add(getBillNoMsg(entityName, dateFieldName, bill));
						bill2BillNo.put(billName, billNos);
						number2Bill2BillNos.put(number, bill2BillNo);
					} else {
						Map<String, Set<String>> bill2BillNo = number2Bill2BillNos.get(number);
						if (!bill2BillNo.containsKey(billName)) {
							Set<String> billNos = new HashSet<>(8);
							billNos.add(getBillNoMsg(entityName, dateFieldName, bill));
							bill2BillNo.put(billName, billNos);
						} else {
							Set<String> billNos = bill2BillNo.get(billName);
							billNos.add(getBillNoMsg(entityName, dateFieldName, bill));
						}
					}

				} else {
					numberSet.add(getBillNoMsg(entityName, dateFieldName, bill));
				}
			}
		}
	}

	/**
	 * Example: a workload row with usage name U and period number P gives "U-P"; any other entity
	 * gives its billno.
	 */
	private String getBillNoMsg(String entityName, String dateFieldName, DynamicObject bill) {
		// 工作量维护提示折旧用途-期间编码，其他单据提示单号
		String billStr = "";
		if (isWorkload(entityName)) {
			billStr = bill.getString("depreusename") + "-" + bill.getString("periodnumber");
		} else {
			billStr = bill.getString("billno");
		}
		return billStr;
	}

	/**
	 * Reverse-audit form of checkPeriodBill. The filter is the audit date on or after the check
	 * date, plus whatever the builder adds. It always queries the alias fields, so workload rows
	 * can be described by getBillNoMsg.
	 */
	private void checkPeriodBillWhenun(DynamicObject[] assetBookObjs, String billName,
			String entityName,
			BiFunction<Set<Object>, Map<String, Object>, List<QFilter>> cardFilterSupp, Date date,
			String dateFieldName) {
		Set<String> numberSet = new HashSet<>();

		String queryField = "id, depreuse.name depreusename, period.number periodnumber, realcard.number realcardnumber, billno";
		queryField = getQueryFields(entityName, queryField);

		for (DynamicObject assetBook : assetBookObjs) {
			List<QFilter> finalFilters = genFinalFilterWhenun(assetBook, cardFilterSupp,
					dateFieldName, date, true);
			bizBillCheck4Period(billName, entityName, dateFieldName, numberSet, queryField,
					finalFilters);
		}

		if (numberSet.size() > 0) {
			bizBillNumberLst
					.add(billName + "：" + Fa.join(numberSet, ","));
		}
	}

	/**
	 * Period-based queries and messages differ only for workload.
	 */
	private boolean isWorkload(String entityName) {
		return "fa_workload".equals(entityName);
	}

	/**
	 * Returns the card ids of period-based bills after the date's period. Only books whose status
	 * equals "C", ignoring case, are queried. Each hit is logged with its filters so it can be
	 * traced.
	 */
	private Set<Object> checkPeriodBillWithRealCard(DynamicObject[] assetBookObjs, String entityName,
			BiFunction<Set<Object>, Map<String, Object>, List<QFilter>> cardFilterSupp, Date date,
			String dateFieldName, String realCardFieldName) {
		Set<Object> realCardIdSet = new HashSet<>(this.realCardPkSet.size());
		for (DynamicObject assetBook : assetBookObjs) {
			String status = assetBook.getString("status");
			if (status.equalsIgnoreCase("C")) {
				List<QFilter> finalFilters = genFinalFilter(assetBook, cardFilterSupp,
						dateFieldName, date, true);
				QFilter[] filterArr = finalFilters.toArray(new QFilter[] {});

				DynamicObjectCollection devalueBills = QueryServiceHelper.query(entityName,
						Fa.comma(realCardFieldName, "id"), filterArr);
				if (devalueBills != null && devalueBills.size() > 0) {
					for (DynamicObject bill : devalueBills) {
						if (billPk != null && bill.get("id").equals(billPk)) {
							// 如果是检查单据可以跳过自己
							continue;
						}
						realCardIdSet.add(bill.get(realCardFieldName));
						logger.info(String.format(
								"存在后续业务：实物卡片id【%s】，单据标识【%s】，单据id【%s】，业务日期字段名【%s】，检查的日期【%s】，过滤条件：【%s】",
								bill.get(realCardFieldName), entityName, bill.get("id"),
								dateFieldName, date == null ? null : DateUtil.getLongDate().format(date),
								Arrays.toString(filterArr)));
					}
				}
			}
		}
		return realCardIdSet;
	}

	/**
	 * Date-based bills: for each book, queries id and billno with the builder's card filters plus
	 * a business-date bound from that book's period. Numbers from all books go into one set and
	 * form a single line.
	 */
	private void collectBizBillNumbers(DynamicObject[] assetBookObjs, String bizBillName,
			String entityName, String dateFieldName, Date changeDate,
			BiFunction<Set<Object>, Map<String, Object>, List<QFilter>> cardFilterSupp) {
		Set<String> numberSet = new HashSet<>();
		String queryField = Fa.comma("id", "billno");
		queryField = getQueryFields(entityName, queryField);
		for (DynamicObject assetBook : assetBookObjs) {
			List<QFilter> finalFilters = genFinalFilter(assetBook, cardFilterSupp, dateFieldName,
					changeDate, false);
			bizBillCheck4Date(bizBillName, entityName, numberSet, queryField, finalFilters);
		}

		if (numberSet.size() > 0) {
			bizBillNumberLst.add(bizBillName + "：" + Fa.join(numberSet, ","));
		}
	}

	/**
	 * Same filing as bizBillCheck4Period, but the message is always the billno and per-card
	 * entries are keyed by bizBillName.
	 */
	private void bizBillCheck4Date(String bizBillName, String entityName, Set<String> numberSet,
			String queryField, List<QFilter> finalFilters) {
		QFilter[] filterArr = finalFilters.toArray(new QFilter[] {});
		DynamicObjectCollection bizBillObjs = QueryServiceHelper.query(entityName, queryField,
				filterArr);
		if (bizBillObjs != null && bizBillObjs.size() > 0) {
			for (DynamicObject bill : bizBillObjs) {
				if (billPk != null && bill.get("id").equals(billPk)) {
					// 如果是检查单据可以跳过自己
					continue;
				}

				if (realId2Number != null) {
					// 批量反关闭
					long realCardId = bill.getLong(entry2RealField.get(entityName));
					String number = realId2Number.get(realCardId);
					if (!number2Bill2BillNos.containsKey(number)) {
						Map<String, Set<String>> bill2BillNo = new HashMap<>();
						Set<String> billNos = new HashSet<>(8);
						billNos.add(bill.getString("billno"));
						bill2BillNo.put(bizBillName, billNos);
						number2Bill2BillNos.put(number, bill2BillNo);
					} else {
						Map<String, Set<String>> bill2BillNo = number2Bill2BillNos.get(number);
						if (!bill2BillNo.containsKey(bizBillName)) {
							Set<String> billNos = new HashSet<>(8);
							billNos.add(bill.getString("billno"));
							bill2BillNo.put(bizBillName, billNos);
						} else {
							Set<String> billNos = bill2BillNo.get(bizBillName);
							billNos.add(bill.getString("billno"));
						}
					}
				} else {
					numberSet.add(bill.getString("billno"));
				}
			}
		}
	}

	/**
	 * Adds the entity's card field only when results are grouped per card number, because only
	 * then do the check methods read it from each row.
	 */
	private String getQueryFields(String entityName, String queryField) {
		if (realId2Number != null) {
			queryField = Fa.comma(queryField, entry2RealField.get(entityName));
		}
		return queryField;
	}

	/**
	 * Reverse-audit form of collectBizBillNumbers. genFinalFilterWhenun bounds the audit date
	 * directly instead of using a period.
	 */
	private void collectBizBillNumbersWhenun(DynamicObject[] assetBookObjs, String bizBillName,
			String entityName, String dateFieldName, Date changeDate,
			BiFunction<Set<Object>, Map<String, Object>, List<QFilter>> cardFilterSupp) {
		Set<String> numberSet = new HashSet<>();
		String queryField = Fa.comma("id", "billno");
		queryField = getQueryFields(entityName, queryField);
		for (DynamicObject assetBook : assetBookObjs) {
			List<QFilter> finalFilters = genFinalFilterWhenun(assetBook, cardFilterSupp,
					dateFieldName, changeDate, false);
			bizBillCheck4Date(bizBillName, entityName, numberSet, queryField, finalFilters);
		}

		if (numberSet.size() > 0) {
			bizBillNumberLst.add(bizBillName + "：" + Fa.join(numberSet, ","));
		}
	}

	/**
	 * Returns the card field value of every matching bill in any book, except the bill being
	 * checked.
	 */
	private Set<Object> collectBizBillRealCardIds(DynamicObject[] assetBookObjs, String entityName,
			String dateFieldName, String realCardFieldName, Date changeDate,
			BiFunction<Set<Object>, Map<String, Object>, List<QFilter>> cardFilterSupp) {
		Set<Object> realCardIdSet = new HashSet<>(this.realCardPkSet.size());
		for (DynamicObject assetBook : assetBookObjs) {
			List<QFilter> finalFilters = genFinalFilter(assetBook, cardFilterSupp, dateFieldName,
					changeDate, false);
			QFilter[] filterArr = finalFilters.toArray(new QFilter[] {});
			DynamicObjectCollection bizBillObjs = QueryServiceHelper.query(entityName,
					realCardFieldName + ", id", filterArr);
			if (bizBillObjs != null && bizBillObjs.size() > 0) {
				for (DynamicObject bill : bizBillObjs) {
					if (billPk != null && bill.get("id").equals(billPk)) {
						// 如果是检查单据可以跳过自己
						continue;
					}
					realCardIdSet.add(bill.get(realCardFieldName));
				}
			}
		}
		return realCardIdSet;
	}

	/**
	 * Builds one book's filter list. The builder gets the card ids and a map with this book's
	 * depreuse id, the business type and the three change parameters. With a date, it then adds a
	 * bound from the period holding that date in the book's period type. A date in no period
	 * aborts the whole check with a KDBizException.
	 */
	private List<QFilter> genFinalFilter(DynamicObject assetBookObj,
			BiFunction<Set<Object>, Map<String, Object>, List<QFilter>> cardFilterSupp,
			String dateFieldName, Date date, boolean isCheckDevalue) {
		Long depreuseId = assetBookObj.getDynamicObject("depreuse").getLong("id");
		Map<String, Object> parameter = new HashMap<>(2, 1f);
		parameter.put(BUSYTYPE, busyType);
		parameter.put(DEPREUSEID, depreuseId);
		parameter.put("futureChangeSystemParameter", futureChangeSystemParameter);
		parameter.put("fuChgBillParamV", fuChgBillParamV);
		parameter.put("supportFuChgOrg", supportFuChgOrg);
		List<QFilter> cardFilter = cardFilterSupp.apply(this.realCardPkSet, parameter);
		if (date != null) {
			DynamicObject periodType = assetBookObj.getDynamicObject("periodtype");
			DynamicObject bizPeriod = PeriodUtil.getPeriodByDate(date, "id,enddate,begindate",
					periodType.getLong("id"));
			if (bizPeriod == null) {
				String msg = String.format(
						ResManager.loadKDString("记账日期不在账簿当前期间范围内，不允许操作",
								"FutureBizChecker_10", "fi-fa-business"));
				throw new KDBizException(msg);
			}
			QFilter dateFilter;
			// Period-based bills compare their period field with the period id; others compare a
			// date field with the period's end (strictly later) or start (same or later). Example:
			// with date in period 5 and compDate4EndDate true, a devalue bill counts only when its
			// period id is above 5's id.
			if (isCheckDevalue) {
				if (compDate4EndDate) {
					dateFilter = new QFilter(dateFieldName, QCP.large_than,
							bizPeriod.get("id"));
				} else {
					dateFilter = new QFilter(dateFieldName, QCP.large_equals,
							bizPeriod.get("id"));
				}
			} else {
				if (compDate4EndDate) {
					dateFilter = new QFilter(dateFieldName, QCP.large_than,
							bizPeriod.get("enddate"));
				} else {
					dateFilter = new QFilter(dateFieldName, QCP.large_equals,
							bizPeriod.get("begindate"));
				}
			}
			cardFilter.add(dateFilter);
		}
		return cardFilter;
	}

	/**
	 * Reverse-audit filter list. The book's current period end and its change-date period go into
	 * the parameter map for the *4Unaudit builders. Unlike the close filters, the date bound is
	 * the exact date, on or after.
	 */
	private List<QFilter> genFinalFilterWhenun(DynamicObject assetBookObj,
			BiFunction<Set<Object>, Map<String, Object>, List<QFilter>> cardFilterSupp,
			String dateFieldName, Date date, boolean isCheckDevalue) {
		Long depreuseId = assetBookObj.getDynamicObject("depreuse").getLong("id");
		Long curPeriodId = assetBookObj.getDynamicObject("curperiod").getLong("id");
		// Every book must have a current period; its end date is passed unchanged, not cut to the
		// day.
		DynamicObject bizPeriod = PeriodUtil.getBdPeriod(curPeriodId);
		Map<String, Object> parameter = new HashMap<>(2, 1f);
		parameter.put(BUSYTYPE, busyType);
		parameter.put(DEPREUSEID, depreuseId);
		parameter.put(DATEISNULL, date);
		parameter.put("curPeriodEnddate", bizPeriod.getDate("enddate"));
		parameter.put("changDatePeriod",
				bookID2ChangDatePeriodMap.get(assetBookObj.getLong("id")));
		List<QFilter> cardFilter = cardFilterSupp.apply(this.realCardPkSet, parameter);
		if (date != null) {
			QFilter dateFilter = new QFilter(dateFieldName, QCP.large_equals, date);
			cardFilter.add(dateFilter);
		}
		return cardFilter;
	}

	// 实物卡片重启业务单据
	private static List<QFilter> cardFilterForFaRestartRealBill(Set<Object> realCardPkSet,
			Map<String, Object> parameter) {
		List<QFilter> filters = new ArrayList<>();
		String realCardField = Fa.dot("restartentity", "realcard");
		filters.add(new QFilter(realCardField, QCP.in, realCardPkSet));
		return filters;
	}

	// 资产调拨单
	private static List<QFilter> cardFilterForDispatch(Set<Object> realCardPkSet,
			Map<String, Object> parameter) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("dispatchentry.realcard", QCP.in, realCardPkSet));
		return filters;
	}

	// 清理单。
	private static List<QFilter> cardFilterForClear(Set<Object> realCardPkSet,
			Map<String, Object> parameter) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("detail_entry.realcard", QCP.in, realCardPkSet));
		Long depreuerId = (Long) parameter.get(DEPREUSEID);
		filters.add(new QFilter("detail_entry.depreuse", QCP.equals, depreuerId));
		return filters;
	}

	// 清理申请单
	private static List<QFilter> cardFilterForClearApply(Set<Object> realCardPkSet,
			Map<String, Object> parameter) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("clrapplybill_entry.realcard", QCP.in, realCardPkSet));
		return filters;
	}

	// 变更单。变更明细
	private static List<QFilter> cardFilterForChange(Set<Object> realCardPkSet,
			Map<String, Object> parameter) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("fieldentry.realcard1", QCP.in, realCardPkSet));
		BusyTypeDetailEnum busyType = (BusyTypeDetailEnum) parameter.get(BUSYTYPE);
		String futureChangeSystemParameter = (String) parameter
				.get("futureChangeSystemParameter");
		String fuChgBillParamV = (String) parameter.get("fuChgBillParamV");
		Boolean supportFuChgOrg = (Boolean) parameter.get("supportFuChgOrg");
		// 方式3下的财务变动只查财务类变更
		if (futureChangeSystemParameter.equals(FutureChangeTypeEnum.ONE.getValue())) {
			if (busyType.name().equals(BusyTypeDetailEnum.FIN_CHG.name())
					&& fuChgBillParamV.equals(FutureChangeTypeEnum.THREE.getValue())
					&& supportFuChgOrg) {
				filters.add(new QFilter("chtypedetail", QCP.in, chtypeDetailFinList));
			}
		} else {
			if ((busyType.name().equals(BusyTypeDetailEnum.FIN_CHG.name())) && futureChangeSystemParameter.equals(FutureChangeTypeEnum.THREE.getValue())) {
				filters.add(new QFilter("chtypedetail", QCP.in, chtypeDetailFinList));
			}

		}
		return filters;
	}

	// 变更单。变更明细
	private static List<QFilter> cardFilterForChange4Unaudit(Set<Object> realCardPkSet,
			Map<String, Object> parameter) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("fieldentry.realcard1", QCP.in, realCardPkSet));
		BusyTypeDetailEnum busyType = (BusyTypeDetailEnum) parameter.get(BUSYTYPE);
		Date date = (Date) parameter.get(DATEISNULL);
		Date curPeriodEnddate = (Date) parameter.get("curPeriodEnddate");
		DynamicObject changDatePeriod = (DynamicObject) parameter.get("changDatePeriod");

		if (date != null && busyType.name().equals(BusyTypeDetailEnum.FIN_CHG.name())) {
			// 财务变动：实物变动且变更日期不晚于当前期间结束日期，或财务类变动
			QFilter filter1 = new QFilter("chtypedetail", QCP.equals, BusyTypeDetailEnum.REAL_CHG.getValue())
					.and(new QFilter("changedate", QCP.less_equals, curPeriodEnddate));
			// The two conditions are combined with or, giving one filter: (real change and
			// changedate up to the period end) or a financial change type.
			QFilter filter2 = filter1.or(new QFilter("chtypedetail", QCP.in, chtypeDetailFinList));
			filters.add(filter2);
		}

		if (date != null && busyType.name().equals(BusyTypeDetailEnum.REAL_CHG.name())) {
			// 实物变动：变更日期不早于变动日期所在期间的开始日期
			filters.add(
					new QFilter("changedate", QCP.large_equals, changDatePeriod.getDate("beginDate")));
		}

		return filters;
	}

	// 减值单
	private static List<QFilter> cardFilterForDeValue(Set<Object> realCardIdSet,
			Map<String, Object> parameter) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("changebillentry.realcard", QCP.in, realCardIdSet));
		Long depreuerId = (Long) parameter.get(DEPREUSEID);
		filters.add(new QFilter("depreuse", QCP.equals, depreuerId));
		return filters;
	}

	// 减值单
	private static List<QFilter> cardFilterForDeValue4Unaudit(Set<Object> realCardIdSet,
			Map<String, Object> parameter) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("changebillentry.realcard", QCP.in, realCardIdSet));
		Long depreuerId = (Long) parameter.get(DEPREUSEID);
		filters.add(new QFilter("depreuse", QCP.equals, depreuerId));

		BusyTypeDetailEnum busyType = (BusyTypeDetailEnum) parameter.get(BUSYTYPE);
		Date date = (Date) parameter.get(DATEISNULL);
		DynamicObject changDatePeriod = (DynamicObject) parameter.get("changDatePeriod");

		if (date != null && busyType.name().equals(BusyTypeDetailEnum.REAL_CHG.name())) {
			// 实物变动：只查变动日期所在期间及以后的单据
			filters.add(new QFilter("devalueperiod", QCP.large_equals,
					changDatePeriod.getLong("id")));
		}

		return filters;
	}

	// 工作量
	private static List<QFilter> cardFilterForWorkload(Set<Object> realCardIdSet,
			Map<String, Object> parameter) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("realcard", QCP.in, realCardIdSet));
		Long depreuerId = (Long) parameter.get(DEPREUSEID);
		filters.add(new QFilter("depreuse", QCP.equals, depreuerId));

		return filters;
	}

	// 工作量
	private static List<QFilter> cardFilterForWorkload4Unaudit(Set<Object> realCardIdSet,
			Map<String, Object> parameter) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("realcard", QCP.in, realCardIdSet));
		Long depreuerId = (Long) parameter.get(DEPREUSEID);
		filters.add(new QFilter("depreuse", QCP.equals, depreuerId));

		BusyTypeDetailEnum busyType = (BusyTypeDetailEnum) parameter.get(BUSYTYPE);
		Date date = (Date) parameter.get(DATEISNULL);
		DynamicObject changDatePeriod = (DynamicObject) parameter.get("changDatePeriod");

		if (date != null && busyType.name().equals(BusyTypeDetailEnum.REAL_CHG.name())) {
			// 实物变动：只查变动日期所在期间及以后的单据
			filters.add(new QFilter("period", QCP.large_equals, changDatePeriod.getLong("id")));
		}

		return filters;
	}

	// 折旧调整单
	private static List<QFilter> cardFilterForDepreAdjust(Set<Object> realCardIdSet,
			Map<String, Object> parameter) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("entryentity.realcard", QCP.in, realCardIdSet));
		Long depreuerId = (Long) parameter.get(DEPREUSEID);
		filters.add(new QFilter("depreuse", QCP.equals, depreuerId));

		return filters;
	}

	// 折旧调整单
	private static List<QFilter> cardFilterForDepreAdjust4Unaudit(Set<Object> realCardIdSet,
			Map<String, Object> parameter) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("entryentity.realcard", QCP.in, realCardIdSet));
		Long depreuerId = (Long) parameter.get(DEPREUSEID);
		filters.add(new QFilter("depreuse", QCP.equals, depreuerId));

		BusyTypeDetailEnum busyType = (BusyTypeDetailEnum) parameter.get(BUSYTYPE);
		Date date = (Date) parameter.get(DATEISNULL);
		DynamicObject changDatePeriod = (DynamicObject) parameter.get("changDatePeriod");

		if (date != null && busyType.name().equals(BusyTypeDetailEnum.REAL_CHG.name())) {
			// 实物变动：只查变动日期所在期间及以后的单据
			filters.add(new QFilter("period", QCP.large_equals, changDatePeriod.getLong("id")));
		}

		return filters;
	}

	// 重新计算单
	private static List<QFilter> cardFilterRecalculate(Set<Object> realCardIdSet,
			Map<String, Object> parameter) {
		// Recalculation bills are matched through recalculateentry.realcard and the depreciation
		// usage.
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("recalculateentry.realcard", QCP.in, realCardIdSet));
		Long depreuerId = (Long) parameter.get(DEPREUSEID);
		filters.add(new QFilter("depreuse", QCP.equals, depreuerId));

		return filters;
	}

	// 资产拆分单
	private static List<QFilter> cardFilterForAssetSplit(Set<Object> realCardIdSet,
			Map<String, Object> parameter) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter(
				Fa.dot("assetsplitentry", "subassetsplitentry", "aft_realcard"), QCP.in,
				realCardIdSet));
		return filters;
	}

	/**
	 * Split-sourced cards can have later split bills that only reference them as result cards.
	 * This looks for split bills listing them as aft_realcard after the period and adds one line
	 * to bizBillNumberLst. A null bizPeriod leaves out the date bound.
	 */
	private void checkCardFromSplit(DynamicObject bizPeriod) {
		// 来源为拆分的实物卡片，校验其后续的资产拆分单
		DynamicObjectCollection fromSplitCards = QueryServiceHelper.query("fa_card_real", "id",
				new QFilter[] { new QFilter("id", QCP.in, realCardPkSet),
						new QFilter("sourceflag", QCP.equals, SourceFlagEnum.SPLIT.name()) });
		if (!fromSplitCards.isEmpty()) {
			Set<Long> fromSplitRealIds = fromSplitCards.stream()
					.map(obj -> obj.getLong("id"))
					.collect(Collectors.toSet());
			List<QFilter> filters = new ArrayList<>(2);
			if (bizPeriod != null) {
				if (compDate4EndDate) {
					filters.add(new QFilter("splitdate", QCP.large_than, bizPeriod.get("enddate")));
				} else {
					filters.add(
							new QFilter("splitdate", QCP.large_equals, bizPeriod.get("begindate")));
				}
			}
			// The plain "in" operator string is used here instead of the QCP constant.
			filters.add(new QFilter(
					Fa.dot("assetsplitentry", "subassetsplitentry", "aft_realcard"), "in",
					fromSplitRealIds));
			String queryField = getQueryFields("fa_assetsplitbill",
					Fa.comma("id", "billno"));

			Set<String> numberSet = new HashSet<>();
			String bizBillName = ResManager.loadKDString("资产拆分单", "FutureBizChecker_7",
					"fi-fa-business");
			bizBillCheck4Date(bizBillName, "fa_assetsplitbill", numberSet, queryField, filters);
			if (numberSet.size() > 0) {
				bizBillNumberLst.add(bizBillName + "：" + Fa.join(numberSet, ","));
			}
		}
	}

	/**
	 * 收集来源为拆分的实物卡片中存在后续资产拆分单的卡片，与checkCardFromSplit是同一套逻辑
	 */
	private Set<Object> collectBizBillCardFromSplit(DynamicObject bizPeriod) {

		DynamicObjectCollection fromSplitCards = QueryServiceHelper.query("fa_card_real", "id",
				new QFilter[] { new QFilter("id", QCP.in, realCardPkSet),
						new QFilter("sourceflag", QCP.equals, SourceFlagEnum.SPLIT.name()) });
		if (!fromSplitCards.isEmpty()) {
			Set<Long> fromSplitRealIds = fromSplitCards.stream()
					.map(obj -> obj.getLong("id"))
					.collect(Collectors.toSet());
			List<QFilter> filters = new ArrayList<>(2);
			if (bizPeriod != null) {
				if (compDate4EndDate) {
					filters.add(new QFilter("splitdate", QCP.large_than, bizPeriod.get("enddate")));
				} else {
					filters.add(new QFilter("splitdate", QCP.large_equals, bizPeriod.get("begindate")));
				}
			}
			String cardField = "assetsplitentry.subassetsplitentry.aft_realcard";
			filters.add(new QFilter(cardField, "in", fromSplitRealIds));
			DynamicObjectCollection bizBillObjs = QueryServiceHelper.query("fa_assetsplitbill",
					cardField + ", id", filters.toArray(new QFilter[] {}));
			if (bizBillObjs != null && bizBillObjs.size() > 0) {

				Set<Object> realCardIdSet = new HashSet<>(bizBillObjs.size());
				for (DynamicObject bill : bizBillObjs) {
					if (billPk != null && bill.get("id").equals(billPk)) {
						// 如果是检查单据可以跳过自己
						continue;
					}
					realCardIdSet.add(bill.get(cardField));
				}
				return realCardIdSet;
			}
		}
		return Collections.emptySet();
	}

	// 资产合并单
	private static List<QFilter> cardFilterForMerge(Set<Object> realCardIdSet,
			Map<String, Object> parameter) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter(Fa.dot("inentryentity", "inrealcardmasterid"), QCP.in,
				realCardIdSet));
		return filters;
	}

	@Deprecated
	public static List<QFilter> cardFilterForDispatch(Set<Object> realCardPkSet, long depreuerId) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("dispatchentry.realcard", QCP.in, realCardPkSet));
		return filters;
	}

	// 清理单。
	@Deprecated
	public static List<QFilter> cardFilterForClear(Set<Object> realCardPkSet, long depreuerId) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("detail_entry.realcard", QCP.in, realCardPkSet));
		filters.add(new QFilter("detail_entry.depreuse", QCP.equals, depreuerId));
		return filters;
	}

	// 变更单。变更明细
	@Deprecated
	public static List<QFilter> cardFilterForChange(Set<Object> realCardPkSet, long depreuerId) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("fieldentry.realcard1", QCP.in, realCardPkSet));
		return filters;
	}

	// 减值单
	@Deprecated
	public static List<QFilter> cardFilterForDeValue(Set<Object> realCardIdSet, long depreuerId) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("changebillentry.realcard", QCP.in, realCardIdSet));
		filters.add(new QFilter("depreuse", QCP.equals, depreuerId));
		return filters;
	}

	// 工作量
	@Deprecated
	public static List<QFilter> cardFilterForWorkload(Set<Object> realCardIdSet, long depreuerId) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("realcard", QCP.in, realCardIdSet));
		filters.add(new QFilter("depreuse", QCP.equals, depreuerId));
		return filters;
	}

	// 折旧调整单
	@Deprecated
	public static List<QFilter> cardFilterForDepreAdjust(Set<Object> realCardIdSet, long depreuerId) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("entryentity.realcard", QCP.in, realCardIdSet));
		filters.add(new QFilter("depreuse", QCP.equals, depreuerId));
		return filters;
	}

	// 重新计算单
	@Deprecated
	public static List<QFilter> cardFilterRecalculate(Set<Object> realCardIdSet, long depreuerId) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("recalculateentry.realcard", QCP.in, realCardIdSet));
		filters.add(new QFilter("depreuse", QCP.equals, depreuerId));
		return filters;
	}

	// 资产拆分单
	@Deprecated
	public static List<QFilter> cardFilterForAssetSplit(Set<Object> realCardIdSet, long depreuerId) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter(
				Fa.dot("assetsplitentry", "subassetsplitentry", "aft_realcard"), QCP.in,
				realCardIdSet));
		return filters;
	}

	// 资产合并单
	@Deprecated
	public static List<QFilter> cardFilterForMerge(Set<Object> realCardIdSet, long depreuerId) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter(Fa.dot("inentryentity", "inrealcardmasterid"), QCP.in,
				realCardIdSet));
		return filters;
	}

	/**
	 * 检查各账簿当前期间及以后的业务单据
	 * @param assistBooks 账簿
	 * @return key：账簿id，value：存在业务的单据名称
	 */
	public Map<Long,Optional<String>> checkFutureBizByChgRecords(List<DynamicObject> assistBooks){
		
		Map<Long,Optional<String>> result = new HashMap<>(assistBooks.size());
		if(assistBooks.isEmpty()) {
			return result;
		}
		for(DynamicObject assistBook : assistBooks) {
			Set<String> entityNames = new HashSet<>(8);
			List<QFilter> qFilters = new ArrayList<>(8);
			long orgId = assistBook.getLong(Fa.id("org"));
			long depreUseId = assistBook.getLong(Fa.id("depreuse"));
			DynamicObject currentPeriod = assistBook.getDynamicObject("curperiod");
			long periodId = currentPeriod.getLong("id");
			// Dates are compared on or after the current period's start, so bills inside the
			// current period count as well.
			Date beginDate = currentPeriod.getDate("begindate");

			
			qFilters.add(new QFilter("org", QCP.equals, orgId));
			qFilters.add(new QFilter("depreuse", QCP.equals,depreUseId));
			// Financial cards count when their finaccountdate is on or after the current period's
			// start.
			qFilters.add(new QFilter("finaccountdate", QCP.large_equals, beginDate));
			if(QueryServiceHelper.exists("fa_card_fin", qFilters.toArray(new QFilter[0]))) {
				entityNames.add(getEntityDisplayName("fa_card_fin"));
			}
		
			// The list is reused, so it is cleared before each entity's conditions.
			qFilters.clear();
			qFilters.add(new QFilter("org", QCP.equals, orgId));
			qFilters.add(new QFilter("changedate", QCP.large_equals, beginDate));
			qFilters.add(new QFilter(Fa.dot("fieldentry","depreuse1"), QCP.equals, depreUseId));
			if(QueryServiceHelper.exists("fa_change_dept", qFilters.toArray(new QFilter[0]))) {
				entityNames.add(getEntityDisplayName("fa_change_dept"));
			}
			
			qFilters.clear();
			qFilters.add(new QFilter("org", QCP.equals, orgId));
			qFilters.add(new QFilter("cleardate", QCP.large_equals, beginDate));
			qFilters.add(new QFilter(Fa.dot("detail_entry","depreuse"), QCP.equals, depreUseId));
			if(QueryServiceHelper.exists("fa_clearbill", qFilters.toArray(new QFilter[0]))) {
				entityNames.add(getEntityDisplayName("fa_clearbill"));
			}
			
			qFilters.clear();
			qFilters.add(new QFilter("org", QCP.equals, orgId));
			qFilters.add(new QFilter("splitdate", QCP.large_equals, beginDate));
			// Split bills are matched on the depreciation usage before the split, merge bills on
			// the incoming usage, restart bills on the entry usage.
			qFilters.add(new QFilter(Fa.dot("assetsplitentry","bef_depreuse"), QCP.equals, depreUseId));
			if(QueryServiceHelper.exists("fa_assetsplitbill", qFilters.toArray(new QFilter[0]))) {
				entityNames.add(getEntityDisplayName("fa_assetsplitbill"));
			}
			
			qFilters.clear();
			qFilters.add(new QFilter("org", QCP.equals, orgId));
			qFilters.add(new QFilter("mergedate", QCP.large_equals, beginDate));
			qFilters.add(new QFilter(Fa.dot("inentryentity","indepreuse"), QCP.equals, depreUseId));
			if(QueryServiceHelper.exists("fa_mergebill", qFilters.toArray(new QFilter[0]))) {
				entityNames.add(getEntityDisplayName("fa_mergebill"));
			}

			qFilters.clear();
			qFilters.add(new QFilter("org", QCP.equals, orgId));
			qFilters.add(new QFilter("restartdate", QCP.large_equals, beginDate));
			qFilters.add(new QFilter(Fa.dot("restartentity","entitydepreuse"), QCP.equals, depreUseId));
			if(QueryServiceHelper.exists("fa_restartrealbill", qFilters.toArray(new QFilter[0]))) {
				entityNames.add(getEntityDisplayName("fa_restartrealbill"));
			}

			qFilters.clear();
			qFilters.add(new QFilter("org", QCP.equals, orgId));
			qFilters.add(new QFilter("depreuse", QCP.equals, depreUseId));
			// Period-based bills compare the period id numerically, from the current period on.
			qFilters.add(new QFilter("devalueperiod", QCP.large_equals, periodId));
			if(QueryServiceHelper.exists("fa_asset_devalue", qFilters.toArray(new QFilter[0]))) {
				entityNames.add(getEntityDisplayName("fa_asset_devalue"));
			}
			
			qFilters.clear();
			qFilters.add(new QFilter("org", QCP.equals, orgId));
			qFilters.add(new QFilter("depreuse", QCP.equals, depreUseId));
			qFilters.add(new QFilter("period", QCP.large_equals, periodId));
			if(QueryServiceHelper.exists("fa_depreadjustbill", qFilters.toArray(new QFilter[0]))) {
				entityNames.add(getEntityDisplayName("fa_depreadjustbill"));
			}
			
			qFilters.clear();
			qFilters.add(new QFilter("org", QCP.equals, orgId));
			qFilters.add(new QFilter("depreuse", QCP.equals, depreUseId));
			qFilters.add(new QFilter("period", QCP.large_equals, periodId));
			if(QueryServiceHelper.exists("fa_workload", qFilters.toArray(new QFilter[0]))) {
				entityNames.add(getEntityDisplayName("fa_workload"));
			}
			// Books with no hits are left out rather than mapped to an empty Optional.
			if(!entityNames.isEmpty()) {
				result.put(assistBook.getLong("id"), Optional.of(String.join(";", entityNames)));
			}
			
		}
		return result;
		
	}
}

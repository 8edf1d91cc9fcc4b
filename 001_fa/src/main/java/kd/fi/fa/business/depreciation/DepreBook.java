/*
 * Keeps the state that every depreciation card of one asset book and depreciation use shares, and
 * runs depreciation over a batch of financial cards. The full constructors read the book's
 * organisation, depreciation use, currency precision and organisation parameters, then load the
 * asset policies, period group, business-info pool, dispatch-in dates, workload amounts and
 * depreciation-method types that the cards read back through the getters. depreFinCards loads the
 * financial cards, backs up the cards not yet depreciated this period, wraps each card in
 * DayDepreCard or DepreCard and calls depre() on it. When updateDB is true it then writes backups,
 * snapshots and results, locking and unlocking the real cards in separate transactions. The
 * prediction, net-amount and clear-value entry points reuse the same card building and only change
 * cards in memory. The clear-value constructor leaves the period state unset, so initCurPeriod
 * must run before any method that reads the current period.
 */
package kd.fi.fa.business.depreciation;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.DepreTimeEnum;
import kd.fi.fa.business.FaCopyFinCardDao.FaCopyFinCardService;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.booksync.BookSyncBizUtil;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.po.FaCardBusCtrDetailPo;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaAssetCardFinEntryOriginalFinUtils;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FaOperationLogUtils;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.common.util.Tuple;

/* 折旧账套 class
 *
 * 在所有折旧卡片的折旧过程中，公用的数据和方法
 * book: 折旧账套
 * depreuse: 折旧用途
 */
public class DepreBook {

  /**
   * Used only in the finally block of depreFinCards, to record a failure while unlocking cards
   * without hiding the original exception.
   */
  private static final Log logger = LogFactory.getLog(DepreBook.class);

  /**
   * Organisation of the book; its id bounds every workload and dispatch query and is passed to the
   * card lock.
   */
  private final DynamicObject org;
  private final DynamicObject book;
  //折旧用途
  private final DynamicObject depreUse;
  /**
   * Asset policy tuples for this book, loaded in init; getDepreCardList4ClearRestart and the cards
   * match a category long number against them.
   */
  private List<Tuple<String, DynamicObject>> assetPolicyCache;
  // 当前属账簿折旧截止期间
  private DynamicObject curPeriod;
  //启用期间
  private final DynamicObject enablePeriod;
  /**
   * Built from the book's periodtype_id in init; maps dates to periods and supplies the number of
   * periods in a year.
   */
  private PeriodGroup periodGroup;
  // 账簿的折旧周期下，一年的期间数
  private BigDecimal yearPeriodCount;

  /**
   * Created in init with this book; getDepreCardList asks it for the business records of each real
   * card master id.
   */
  private FaBizInfoPool bizInfoPool;

  /**
   * Amount precision of the book's base currency.
   */
  public final int precision;

  /**
   * Three more decimal places than precision for intermediate results, e.g. precision 2 gives 5.
   */
  public final int calcPrecision;

  /**
   * Lazy cache for entity sub types and asset categories, keyed by an id or name plus a group
   * name; each value is built once by the supplied function.
   */
  public final ObjectPool<Object> objPool = new ObjectPool<>();

  /**
   * Every card is logged here after depre(); setAnalyzeMode swaps in DepreLogger4Analyze.
   */
  private DepreLogger depreLogger = new DepreLogger();

  private boolean analyzeMode;

  /**
   * Upper bound for dispatch-in dates in readDispatchIn, and the period end date handed to the
   * card lock.
   */
  private Date depreEndDate;

  /**
   * Set to the construction time by the main and clear-value constructors; the prediction
   * constructor leaves it null unless setBeginDate is called.
   */
  private Date beginDate;
  //存放调入单缓存
  private final Map<Object, Date> dispatchOutFinDateCache = new HashMap<>();
  //新增预测过滤未折旧的卡片
  private Map<Long, DynamicObject> predictPrefinCardMap = new HashMap<>();
  // 工作量缓存
  private Map<String, BigDecimal> cardtoworkloadMap = new HashMap<>();

  /**
   * Real card ids set by the caller; a card in this set that needs no depreciation keeps its
   * backup and is reset through updateDB4NoEnterWk.
   */
  private Set<Long> noEnterWkRealSet = new HashSet<>(8);

  /**
   * Passed to cards built by getDepreCardList4ClearRestart; depreFinCards uses its own parameter
   * of the same name instead.
   */
  private boolean clearPreDepre = false;

  /**
   * Real card master id to a date; only day-depreciation cards (method type "51") receive it
   * through setClearPreBizDate.
   */
  private Map<Long, Date> realMasterId2ClearBizdate = new HashMap<>(1);

  /**
   * Set only by the clear-value constructor or its setter and exposed through the getter.
   */
  private boolean clearValueDepre = false;

  private Long clearValuePeriodId = 0L;

  /**
   * Filled in init only when the current period number is not 1; depreFinCards passes it on when
   * updating the year-to-date depreciation.
   */
  private List<Object> lessQualsCurPeriodidsInThisYear = new ArrayList<>(1);

  public boolean isMonthDepreAmountR() {
    return monthDepreAmountR;
  }

  public boolean isHasBalanceNoDeprePeriod() {
    return hasBalanceNoDeprePeriod;
  }

  public boolean isNoDepreAMtHasUsingAmt2Depre() {
    return noDepreAMtHasUsingAmt2Depre;
  }

  public void setNoDepreAMtHasUsingAmt2Depre(boolean noDepreAMtHasUsingAmt2Depre) {
    this.noDepreAMtHasUsingAmt2Depre = noDepreAMtHasUsingAmt2Depre;
  }

  /**
   * 参数 monthDepreAmountRounding
   */
  private boolean monthDepreAmountR;
  /**
   * 参数 hasBalanceNoDeprePeriod
   */
  private boolean hasBalanceNoDeprePeriod;
  /**
   * 参数 noDepreAMtHasUsingAmt2Depre
   */
  private boolean noDepreAMtHasUsingAmt2Depre;
  /**
   * 参数 HAS_VALUE_DEPRE_IS_NETAMOUNT_LARGE_PRERESIDUALVAL
   */
  private boolean hasValueDepreIsNetamountLargePreresidualval = false;
  /**
   * Every depreciation method id mapped to its type string; type "51" selects DayDepreCard in
   * getDepreCardList.
   */
  private Map<Long, String> depreMethodId2TypeMap = new HashMap<>(10);
  // 做折旧时是否忽略使用状态
  private boolean ignoreUseStatus;

  /**
   * init must run before initWorkLoadBaseData, because the workload lookup asks periodGroup for
   * the period of the earliest adjustment date.
   */
  public DepreBook(DynamicObject book) {
    DynamicObject currentPeriod = book.getDynamicObject("curperiod");
    this.book = book;
    this.org = book.getDynamicObject("org");
    this.depreUse = book.getDynamicObject("depreUse");
    this.enablePeriod = book.getDynamicObject("startperiod");
    this.precision = this.book.getInt("basecurrency.amtprecision");
    // Intermediate calculations keep three extra decimal places beyond the amount precision.
    this.calcPrecision = this.precision + 3;
    // The end date of the book's current period bounds both the dispatch-in query and the lock
    // call.
    this.depreEndDate = Fa.getDFDate(currentPeriod.getDate("enddate"));
    this.beginDate = new Date();
    // Sets curPeriod, periodGroup and the dispatch cache that the later steps and the cards depend
    // on.
    init(currentPeriod);
    initWorkLoadBaseData();
    initDepreMethod();
    // Each of the three flags is an organisation-level parameter keyed by the book's org id.
    this.monthDepreAmountR = FaBillParamUtils.getBooleanValue(book.getLong(Fa.id("org")),
        null, null,"monthDepreAmountRounding");
    this.hasBalanceNoDeprePeriod = FaBillParamUtils.getBooleanValue(book.getLong(Fa.id("org")),
        null, null,"hasBalanceNoDeprePeriod");
    this.noDepreAMtHasUsingAmt2Depre = FaBillParamUtils.getBooleanValue(book.getLong(Fa.id("org")),
        null, null,"noDepreAMtHasUsingAmt2Depre");
  }

  /**
   * Prediction variant: the given period acts as the current period, and the given cards replace
   * database reads for their ids.
   */
  public DepreBook(DynamicObject book, DynamicObject predictPeroid, Map<Long, DynamicObject> predictPrefinCardMap) {
    DynamicObject currentPeriod = predictPeroid;
    this.predictPrefinCardMap = predictPrefinCardMap;
    this.book = book;
    this.org = book.getDynamicObject("org");
    this.depreUse = book.getDynamicObject("depreUse");
    this.enablePeriod = book.getDynamicObject("startperiod");
    this.precision = this.book.getInt("basecurrency.amtprecision");
    this.calcPrecision = this.precision + 3;
    // The end date is taken from the period as stored, without passing through Fa.getDFDate as in
    // the main constructor.
    this.depreEndDate = currentPeriod.getDate("enddate");
    init(currentPeriod);
    // Workload still comes from the book's curperiod.id, read inside initWorkLoadBaseData, not
    // from the prediction period.
    initWorkLoadBaseData();
    initDepreMethod();
    this.monthDepreAmountR = FaBillParamUtils.getBooleanValue(book.getLong(Fa.id("org")),
        null, null,"monthDepreAmountRounding");
    this.hasBalanceNoDeprePeriod = FaBillParamUtils.getBooleanValue(book.getLong(Fa.id("org")),
        null, null,"hasBalanceNoDeprePeriod");
    this.noDepreAMtHasUsingAmt2Depre = FaBillParamUtils.getBooleanValue(book.getLong(Fa.id("org")),
        null, null,"noDepreAMtHasUsingAmt2Depre");
  }

  /**
   * 清理残值处理
   */
  public DepreBook(DynamicObject book, boolean clearValueDepre, Long clearValuePeriodId) {
    // init and the workload load are skipped, so curPeriod, periodGroup, bizInfoPool and
    // depreEndDate stay null until initCurPeriod is called.
    this.book = book;
    this.org = book.getDynamicObject("org");
    this.depreUse = book.getDynamicObject("depreUse");
    this.enablePeriod = book.getDynamicObject("startperiod");
    this.precision = this.book.getInt("basecurrency.amtprecision");
    this.calcPrecision = this.precision + 3;
    this.beginDate = new Date();
    this.clearValueDepre = clearValueDepre;
    this.clearValuePeriodId = clearValuePeriodId;
    // Method types are loaded even here, so card classes can be chosen once a period is set.
    initDepreMethod();
    this.monthDepreAmountR = FaBillParamUtils.getBooleanValue(book.getLong(Fa.id("org")),
        null, null,"monthDepreAmountRounding");
    this.hasBalanceNoDeprePeriod = FaBillParamUtils.getBooleanValue(book.getLong(Fa.id("org")),
        null, null,"hasBalanceNoDeprePeriod");
    this.noDepreAMtHasUsingAmt2Depre = FaBillParamUtils.getBooleanValue(book.getLong(Fa.id("org")),
        null, null,"noDepreAMtHasUsingAmt2Depre");
    }

  private void init(DynamicObject currentPeriod) {

    // Reloaded on every call, so initCurPeriod also refreshes the policy cache.
    this.assetPolicyCache = AssetPolicyUtil.getAssetPolicyInfoByBookId(this.book.get("id"));

    // curPeriod must be set before readDispatchIn, which reads its begin date.
    this.curPeriod = currentPeriod;
    this.periodGroup = new PeriodGroup(this.book.get("periodtype_id"));
    // Cards read this through getYearPeriodCount.
    this.yearPeriodCount = this.periodGroup.getYearPeriodCount();
    this.bizInfoPool = new FaBizInfoPool(this);
    // Needs both curPeriod and depreEndDate; the callers set depreEndDate before calling init.
    readDispatchIn();

    // For period number 1 the start period id stays 0 and the period list stays empty;
    // depreFinCards skips the year-to-date update in that case.
    if (this.curPeriod.getInt("periodnumber") != 1) {
      this.startPeriodId = book.getLong("startperiod.id");
      this.lessQualsCurPeriodidsInThisYear = FaPeriodUtils.getLessEqualsCuPeriods(currentPeriod);
    }
    // Read with no organisation, so one global value applies to every book.
    boolean enableFlag = FaBillParamUtils.getBooleanValue(null, null, null, "HAS_VALUE_DEPRE_IS_NETAMOUNT_LARGE_PRERESIDUALVAL");
    if (enableFlag){
      this.hasValueDepreIsNetamountLargePreresidualval = true;
    }
  }


  private void initWorkLoadBaseData(){
    //设置本次单变更最小期间对应的期间
    Map<String, Object> changeDeptInfo = FaDepreUtil.getTraceChangeDeptInfo(this.book);
    Date minAdjustDate = (Date) changeDeptInfo.get("minAjustDate");
    Set<Long> realCardIdList = (Set<Long>) changeDeptInfo.get("realCardIdSet");
    if(null != minAdjustDate){
      // Needs periodGroup from init; a date outside every period stops the run with an error
      // naming the date.
      DynamicObject minPeriod = periodGroup.getPeriod(minAdjustDate, null);
      if(null == minPeriod){
        throw new KDBizException(String.format(ResManager.loadKDString("日期“%s”获取会计期间为空。",
            "DepreBook_0", "fi-fa-business", new Object[0]), minAdjustDate));
      }
      QFilter[] filters = {
          new QFilter("period", ">=", minPeriod.get("id")),
          new QFilter("org", "=", org.get("id")),
          new QFilter("depreuse", "=", depreUse.get("id")),
          new QFilter("billstatus", "=", BillStatus.C.name()),
          new QFilter("realcard","in",realCardIdList)
      };
      DynamicObject[] workloadHasHis = BusinessDataServiceHelper.load("fa_workload",
          selectwkProperties, filters);
      for(DynamicObject workload:workloadHasHis){
        // A repeated key keeps the value loaded last.
        String key = FaDepreUtil.getWorkLoadKey(workload);
        this.cardtoworkloadMap.put(key, workload.getBigDecimal("workload"));
      }

      //取当前期间其余卡片的工作量
      QFilter[] filters2 = {
          new QFilter("period", "=", book.getLong("curperiod.id")),
          new QFilter("org", "=", org.get("id")),
          new QFilter("depreuse", "=", depreUse.get("id")),
          new QFilter("billstatus", "=", BillStatus.C.name()),
          new QFilter("realcard","not in",realCardIdList)
      };

      DynamicObject[] workloadCurr = BusinessDataServiceHelper.load("fa_workload",
          selectwkProperties, filters2);
      for(DynamicObject workload:workloadCurr){
        String key = FaDepreUtil.getWorkLoadKey(workload);
        this.cardtoworkloadMap.put(key, workload.getBigDecimal("workload"));
      }
    }else{
      //取当前期间的工作量
      QFilter[] filters = {
          new QFilter("period", "=", book.getLong("curperiod.id")),
          new QFilter("org", "=", org.get("id")),
          new QFilter("depreuse", "=", depreUse.get("id")),
          new QFilter("billstatus", "=", BillStatus.C.name()),
      };
      // With no adjustment date, only approved bills of the book's current period are read.
      DynamicObject[] workloadCurr = BusinessDataServiceHelper.load("fa_workload",
          selectwkProperties, filters);
      for(DynamicObject workload:workloadCurr){
        String key = FaDepreUtil.getWorkLoadKey(workload);
        this.cardtoworkloadMap.put(key, workload.getBigDecimal("workload"));
      }
    }

  }


  private void initDepreMethod(){
    // No filter: every depreciation method is loaded, whatever its organisation.
    DynamicObjectCollection depreMethods = QueryServiceHelper
        .query("fa_depremethod", "id,type", null);

    for(DynamicObject depreMethod:depreMethods){
      this.depreMethodId2TypeMap.put(depreMethod.getLong("id"),depreMethod.getString("type"));
    }
  }

  /*
   * 读取本期调入单，缓存源实物卡片的财务入账日期
   */
  private void readDispatchIn() {
    // Two steps: dispatch-in bills in status D, received by this organisation between the period
    // begin date and depreEndDate, give the source real card ids; then the financial cards of
    // those real cards with endperiod 99999999999 give each source's financial account date.
    String selectFields = Fa.dot("dispatchentry", "realcard");
    QFilter[] filters = new QFilter[] {
        new QFilter("inorg", "=", this.org.get("id")), // 调入财务组织=折旧账簿的组织
        new QFilter("dispatchdate", ">=", this.curPeriod.getDate("begindate")), // 调入日期不早于当前期间开始日期
        new QFilter("dispatchdate", "<=", this.depreEndDate), // 调入日期不晚于折旧截止日期
        new QFilter("billstatus", "=", "D")
    };
    DynamicObjectCollection dispatchBills = QueryServiceHelper.query("fa_dispatch_in", selectFields, filters);
    Set<Object> srcRealIds = dispatchBills.stream()
        .map(v -> v.get(Fa.dot("dispatchentry", "realcard")))
        .collect(Collectors.toSet());
    selectFields = Fa.comma("realcard", "finaccountdate");
    filters = new QFilter[] {
        new QFilter("endperiod", "=", 99999999999L), // 结束期间为99999999999
        new QFilter("realcard", "in", srcRealIds) // 只取出源实物
    };
    DynamicObjectCollection srcFincards = QueryServiceHelper.query("fa_card_fin", selectFields, filters);
    for (DynamicObject srcFinCard : srcFincards) {
      // A source real card with several matching financial cards keeps the date read last.
      dispatchOutFinDateCache.put(srcFinCard.get("realcard"), srcFinCard.getDate("finaccountdate"));
    }
  }

  //判断是否需要重新折旧，不更新数据库
  public Set isNeedRedepre(Set<Long> finCardIdSet){
    // Runs a full in-memory depreciation with no database writes and no locking, and returns the
    // ids of the financial cards whose card reports that depreciation is needed.
    List<DepreAlgoInter> cardBoxes = depreFinCards(finCardIdSet, false ,false,false);
    return cardBoxes.stream()
        .filter(v -> v.isNeedDepre())
        .map(v -> v.getFinCard().get("id"))
        .collect(Collectors.toSet())
        ;
  }

  /**
   * 计算未计提减值准备下的卡片净值
   * @param cardMap
   * @return
   */
  public Map<Object, BigDecimal> calcNetAmountWithoutDecval(Map<Object, Object> cardMap) {

    // Builds one OR filter of (master id AND business period) pairs, e.g. {A→p1, B→p2} gives
    // (master=A and period=p1) or (master=B and period=p2).
    Set<Map.Entry<Object, Object>> entrySet = cardMap.entrySet();
    QFilter cardFilter = null;
    for (Map.Entry<Object, Object> entry : entrySet) {
      Object realCardMasterId = entry.getKey();
      Object periodId = entry.getValue();
      if (cardFilter == null) {
        cardFilter = new QFilter("realcard.masterid", "=", realCardMasterId)
            .and("bizperiod.id", "=", periodId);
      } else {
        cardFilter = cardFilter.or(new QFilter("realcard.masterid", "=", realCardMasterId)
            .and("bizperiod.id", "=", periodId));
      }
    }

    DynamicObjectCollection finCards =
        QueryServiceHelper.query("fa_card_fin", "id",
            new QFilter[]{new QFilter("depreuse", "=", this.depreUse.getPkValue()),
                cardFilter});

    Set<Long> finCardIdSet = finCards.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
    // The short overload makes no backups and writes nothing; cards from the prediction map are
    // used when it is set.
    List<DepreAlgoInter> depreCardLst = getDepreCardList(finCardIdSet);

    // Cards received by dispatch this period are depreciated from the dispatch date.
    Map<Long, Date> realIdToDisptDateMap = updateRealCarIdToDisptDateMap(depreCardLst);

    Map<Object, BigDecimal> result = new HashMap<>(depreCardLst.size());
    for (DepreAlgoInter depreCard : depreCardLst) {
      // The card is told to leave impairment out of its calculation.
      depreCard.setIgnoreDecVal(true);

      DynamicObject finCard = depreCard.getFinCard();
      DynamicObject realCard = finCard.getDynamicObject("realcard");
      Date dispatchDate = realIdToDisptDateMap.get(realCard.getLong("id"));
      if (dispatchDate != null) {
        depreCard.setDispatchDate(dispatchDate);
      }
      // depre() updates the financial card in memory; its netamount is read right after, keyed by
      // the real card master id.
      depreCard.depre();

      Object masterid = depreCard.getRealCard().get("masterid");
      result.put(masterid, depreCard.getFinCard().getBigDecimal("netamount"));
    }
    return result;
  }


  // 预测卡片累计折旧
  public List<Object[]> predictAccumDepre(Set<Long> finCardIdSet) {
    // Each row is, in order: financial card id, predicted depreciation, accumulated depreciation,
    // net worth, impairment and net amount after the in-memory run.
    List<DepreAlgoInter> cardBoxes = depreFinCards(finCardIdSet, false,false,false);
    return cardBoxes.stream().map(v -> new Object[] {
        v.getFinCard().get("id"),
        v.getPredictDepre(),
        v.getFinCard().get("accumdepre"),
        v.getFinCard().get("networth"),
        v.getFinCard().get("decval"),
        v.getFinCard().get("netamount")
    })
        .collect(Collectors.toList());
  }

  /**
   * Writes an operation log around depreFinCards: a row is inserted before the run and set to
   * SUCCESS after it, or to FAILED with the error text, and the error is then thrown again.
   */
  public List<DepreAlgoInter> depreFinCardsAndRecordLog(String fromEntityName, Set<Long> finCardIdSet, boolean updateDB,
      boolean isAddCardLock,boolean clearPreDepre) {
    List<DepreAlgoInter> result = null;

    Long depreLogId = null;
    // updateDB true is logged as an immediate run, false as a prediction.
    FaOperationOpTypeEnum opTypeEnum = (updateDB ? FaOperationOpTypeEnum.IMMEDIATELY : FaOperationOpTypeEnum.PREDICTED);
    // 操作日志使用参数
    String logParams = String.format("orgId:%s; depreuseId:%s; depreFinIdSet:%s", this.org.getLong("id"),
        this.depreUse.getLong("id"), JSON.toJSONString(finCardIdSet));
    // The period name comes from the book's curperiod, not from this.curPeriod.
    FaOperationLogInsertPo insertLogPo = new FaOperationLogInsertPo(this.org.getString("name"),
        this.depreUse.getString("name"), this.book.getString("name"),
        this.book.getDynamicObject("curperiod").getString("name"), finCardIdSet.size(), fromEntityName, logParams,
        opTypeEnum);
    try {
      depreLogId = FaOperationLogUtils.insertOperationLog(insertLogPo);
      result = depreFinCards(finCardIdSet, updateDB, isAddCardLock,clearPreDepre);
      FaOperationLogUtils.updateOperationLog(depreLogId, FaOperationStatusEnum.SUCCESS, null);
    } catch (Throwable e) {
      // 这里要catch Throwable，不然java.lang.Error会被漏掉
      String errorMsg = ThrowableHelper.toString(e);
      if (depreLogId != null) {
        FaOperationLogUtils.updateOperationLog(depreLogId, FaOperationStatusEnum.FAILED, errorMsg);
      } else {
        // If inserting the log itself failed, no id exists, so a new row is inserted directly in
        // FAILED status.
        FaOperationLogUtils.insertOperationLog(insertLogPo, FaOperationStatusEnum.FAILED, errorMsg);
      }
      // Rethrown so the caller still sees the failure after it is logged.
      throw e;
    }
    return result;
  }

  /*
   * depreFinCards 折旧一批卡片，会计期间为当前会计期间
   * updateDB 是否更新数据库，判断作折旧预测还是实际折旧
   *
   * 1. 新增期间折旧数据 2.  修改期间折旧结果
   */
  public List<DepreAlgoInter> depreFinCards(Set<Long> finCardIdSet, boolean updateDB,boolean isAddCardLock,boolean clearPreDepre) {
    // Returns before any query or lock when no card is given.
    if (finCardIdSet.isEmpty()) {
      return new ArrayList<DepreAlgoInter>();
    }
    // real card id vs copy card
    Map<Long, DynamicObject> prevFinCardMap = new HashMap<Long, DynamicObject>();
    // Clones the backup cards while loading and saves them once the results are written.
    FaCopyFinCardService copycard = new FaCopyFinCardService(true, true);
    // key为复制出的备份卡片pk ，value为当前折旧使用的卡片pk（仅限期初卡片）。
    Map<Object, Object> initOriginalCopyMap = new HashMap<>(finCardIdSet.size());
    // 账簿同步卡片数据处理，key为复制出的备份卡片pk ，value为当前折旧使用的卡片pk。
    Map<Object, Object> back2LastCardIdMap = new HashMap<>(finCardIdSet.size(), 1.0F);
    // 重启增加折旧额和重启折旧额需置0的卡片集合
    Set<Long> restartDepreSet2Zero = new HashSet<>(200);

    //期末时点快照更新，realCardId -> 快照
    Map<Long, DynamicObject> realId2MaxFinMap = new HashMap<>(1999);

    // 根据财务卡片id获取折旧卡片集合
    List<DepreAlgoInter> depreCardLst = getDepreCardList(finCardIdSet, prevFinCardMap, copycard,clearPreDepre,initOriginalCopyMap,
        restartDepreSet2Zero,back2LastCardIdMap,realId2MaxFinMap,updateDB);

    // Master ids of the input cards are read through a DataSet, which try-with-resources closes.
    Set<Long> realCardMasterIdSet = new HashSet<>(finCardIdSet.size());

    try (DataSet dataSet = QueryServiceHelper.queryDataSet("DepreBook.depreFinCards", "fa_card_fin",
        "realcardmasterid", new QFilter[] {new QFilter("id", "in", finCardIdSet) }, null)) {
      for (Row row : dataSet) {
        realCardMasterIdSet.add(row.getLong("realcardmasterid"));
      }
    }

    // 根据动态资料表取本期间内每张实物卡片的最早动态日期
    String fields = String.join(",", "realcard", "date", "entityname");
    // Dynamic records of this book dated up to the end of the current period, for the cards'
    // master ids.
    QFilter[] filters = new QFilter[]{
        new QFilter("assetbook", "=", book.getPkValue()),
        new QFilter("date", "<=", curPeriod.getDate("endDate")),
        new QFilter("realcard", "in", realCardMasterIdSet)
    };
    DynamicObjectCollection dynamicCards = QueryServiceHelper.query(
        "fa_card_dynamic", fields, filters);
    // key为实物卡片，value为最早的动态日期
    Map<Object, Date> dynamicMap = new HashMap<>();
    // 动态资料中有财务卡片变动的实物卡片
    Set<Long> dynRealCardIds = new HashSet<>(10);
    for (DynamicObject dynamicCard : dynamicCards) {
      Object realCardId = dynamicCard.get("realcard");
      Date date = dynamicCard.getDate("date");
      // Keeps the earliest date per real card, e.g. records on the 5th and then the 3rd leave the
      // 3rd.
      if (!dynamicMap.containsKey(realCardId) || dynamicMap.get(realCardId).compareTo(date) > 0) {
        dynamicMap.put(realCardId, date);
      }
      if ("fa_card_fin"
          .equalsIgnoreCase(dynamicCard.getString("entityname"))) {
        // fa_card_fin是卡片实体编码
        if (!dynRealCardIds.contains(realCardId)) {
          dynRealCardIds.add(Long.parseLong(realCardId.toString()));
        }
      }
    }

    // Master ids whose financial history shows opening-balance data.
    Set<Long> newWithInitMasterSet =  getNewWithInitMasterSet(realCardMasterIdSet);

    Map<Long, Date> realIdToDisptDateMap = updateRealCarIdToDisptDateMap(depreCardLst);

    // Every card that is not in DELETE status maps to the same shared lock detail object.
    Map<Long, FaCardBusCtrDetailPo> masterId2detailMap =new HashMap<>(depreCardLst.size(), 1.0F);
    FaCardBusCtrDetailPo cardBusCtrDetailPo = new FaCardBusCtrDetailPo();
    cardBusCtrDetailPo.setAssetBookId(book.getLong("id"));
    cardBusCtrDetailPo.setSourceEntityType("fa_depre");
    // Cards are locked only for a real run that asks for a lock.
    if (updateDB && isAddCardLock){
      for (DepreAlgoInter depreCard :depreCardLst){
        if(!depreCard.getRealCard().getString("bizstatus").equals(BizStatusEnum.DELETE.name())){
          masterId2detailMap.put(depreCard.getRealCard().getLong("masterid"), cardBusCtrDetailPo);
        }
      }
      // The lock is committed in its own transaction; a failure rolls it back and propagates
      // before the try below, so the finally unlock never runs for it.
      try ( TXHandle h = TX.requiresNew() ) {
        try {
          Map<String, Object> extParameterMap = new HashMap<>(2, 1.0F);
          extParameterMap.put("orgId", this.org.get("id"));
          extParameterMap.put("curPeriodEndDate", depreEndDate);
          FaRealCardDaoFactory.getInstance().batchLockCard2Book(BizStatusEnum.READY,startDepreBizStatusList,
              masterId2detailMap,extParameterMap);
          h.commit();
        } catch (Throwable e){
          h.markRollback();
          throw e;
        }
      }
    }

    // From here on, the finally block releases the locks on success and on failure.
    try {

      // 循环折旧，同时筛选出无需折旧的卡片
      List<DepreAlgoInter> noNeedDepreLst = new ArrayList<>();

      // Backups, cards and snapshots of cards in noEnterWkRealSet that need no depreciation are
      // gathered here for updateDB4NoEnterWk.
      List<DynamicObject> noEnterWkNewBackFinSet = new ArrayList<>(noEnterWkRealSet.size());
      List<DepreAlgoInter> noEnterWkDepreCardSet = new ArrayList<>(noEnterWkRealSet.size());
      List<DynamicObject> noEnterWkMaxFinSet = new ArrayList<>(noEnterWkRealSet.size());

      // 计算准备工作完成，对每个卡片做折旧 1. 新增期间折旧 2.  修改期间折旧
      for (DepreAlgoInter depreCard : depreCardLst) {

        // The earliest dynamic date is matched by master id, because the dynamic query filtered on
        // master ids.
        if (dynamicMap.containsKey(depreCard.getRealCard().get("masterid"))) {
          depreCard.setDynamicBeginDate(dynamicMap.get(depreCard.getRealCard().get("masterid")));
        }

        // 含有期初数据的卡片标记为从财务卡片初始化
        if(newWithInitMasterSet.contains(depreCard.getRealCard().get("masterid"))){
          depreCard.setInitFromFinCard(true);
        }

        DynamicObject finCard = depreCard.getFinCard();

        DynamicObject realCard = finCard.getDynamicObject("realcard");

        // Real card id to dispatch date, set only for cards received by dispatch in this period.
        Date dispatchDate = realIdToDisptDateMap.get(realCard.getLong("id"));
        if (dispatchDate != null) {
          depreCard.setDispatchDate(dispatchDate);
        }
        try {
          depreCard.depre();
        } catch (Exception e) {
          throw e;
        }

        // A card needing no depreciation loses its snapshot and backup, so the save step below
        // does not write them; only cards in noEnterWkRealSet keep them for their own handling.
        if (depreCard.isNeedDepre() == false) {
          noNeedDepreLst.add(depreCard);
          //无需折旧，移除掉集合中的快照和备份卡片
          Object realCardId = depreCard.getRealCard().get("id");
          DynamicObject maxFinTemp = realId2MaxFinMap.remove(realCardId);
          DynamicObject finTemp = prevFinCardMap.remove(realCardId);
          if(noEnterWkRealSet.contains(realCardId) && finTemp != null){
            noEnterWkNewBackFinSet.add(finTemp);
            noEnterWkDepreCardSet.add(depreCard);
            if(maxFinTemp != null)
              noEnterWkMaxFinSet.add(maxFinTemp);
          }
        }
        // Day-depreciation cards are logged under their own key.
        if (depreCard instanceof DayDepreCard) {
          depreLogger.log("assetNumber4Day", depreCard);
        } else {
          depreLogger.log("assetNumber", depreCard);
        }
      }

      // Joins the alert texts of at most 100 cards: the loop stops once the count passes 99.
      StringBuilder alterSb = new StringBuilder();
      int num = 0;
      for (DepreAlgoInter depreCard : depreCardLst) {
        if (!StringUtils.isEmpty(depreCard.getAlterStr())) {
          alterSb.append(depreCard.getAlterStr());
          num++;
        }
        if (num > 99) {
          break;
        }
      }

      // Any alert stops the run before the first database write; the finally block still releases
      // the locks.
      if (alterSb.length() > 0) {
        throw new KDBizException(alterSb.toString());
      }

      // 做完折旧后，没有异常的话，将结果存入数据库
      if (updateDB) {
        // 先保存数据快照
        Collection<DynamicObject> prevFinCardCol = prevFinCardMap.values();
        // Snapshots are re-saved only in runs where at least one backup exists.
        if (!prevFinCardCol.isEmpty()) {
          DynamicObject[] array = new DynamicObject[prevFinCardCol.size()];
          // Saves the backups, each already given a new id and endperiod set to the current
          // period.
          copycard.saveService(prevFinCardCol.stream().collect(Collectors.toList()).toArray(array));

          //更新上一次快照的期间id为当前期间id （删除数据库中的快照并直接使用内存中的快照重新保存）
          List<Object> maxFinPks = new ArrayList<>(realId2MaxFinMap.size());
          // Snapshots are deleted by primary key and then saved again from the in-memory clones
          // with bizperiod moved to the current period; setDirty makes the save write every field.
          for(DynamicObject maxFin : realId2MaxFinMap.values()){
            maxFinPks.add(maxFin.getPkValue());
          }
          DynamicObjectType finDyType = getFinCardSubEntityType();
          DeleteServiceHelper.delete(finDyType, maxFinPks.toArray());

          for(DynamicObject maxFin : realId2MaxFinMap.values()){
            maxFin.set("bizperiod", this.curPeriod);
            maxFin.getDataEntityType().setDirty(maxFin, true);
          }
          SaveServiceHelper.save(realId2MaxFinMap.values().toArray(new DynamicObject[1]));

          // Keeps only original-data links whose backups were actually saved, dropping those of
          // cards removed as needing no depreciation.
          Map<Object, Object> initOriginalCopyMap4Save = new HashMap<>(finCardIdSet.size());
          for (DynamicObject finCard : array) {
            Object backId = finCard.getPkValue();
            if (initOriginalCopyMap.containsKey(backId)) {
              initOriginalCopyMap4Save.put(backId, initOriginalCopyMap.get(backId));
            }
          }
          if (!initOriginalCopyMap4Save.isEmpty()) {
            FaAssetCardFinEntryOriginalFinUtils.updateOriginal4OriginalId(initOriginalCopyMap4Save);
          }


          // 账簿同步卡片数据处理
          if (this.book.getBoolean("ismainbook")) {
            // Only the main book relinks sync entries from the backup ids to the current card ids.
            BookSyncBizUtil.updateCardSyncEntryRelation(back2LastCardIdMap);
          }
        }
        // From here on the list, and the value returned, hold only the cards that were
        // depreciated.
        depreCardLst.removeAll(noNeedDepreLst);
        if (!depreCardLst.isEmpty()) {
          // Results are written in batches of 1999, e.g. 4500 cards give batches of 1999, 1999 and
          // 502.
          List<DepreAlgoInter> tempDepreCardList = new ArrayList<>(1999);
          int i = 0;
          for (DepreAlgoInter depreCard : depreCardLst) {
            if (i == 1999) {
              updateDB(tempDepreCardList);
              tempDepreCardList = new ArrayList<>(1999);
              i = 0;
            }
            tempDepreCardList.add(depreCard);
            i++;
          }

          if (tempDepreCardList.size() > 0) {
            updateDB(tempDepreCardList);
          }

        }

        // 重启增加折旧额和重启折旧额置0
        if (restartDepreSet2Zero.size() > 0) {
          // Restart amounts were zeroed in memory while loading; this writes those zeros for the
          // flagged cards.
          updateDB4Restart(restartDepreSet2Zero);
        }

        if (!noNeedDepreLst.isEmpty()) {
          // Marks each card that needs no depreciation as not needing it.
          updateNoNeedDepre(noNeedDepreLst);
        }
        // Saves the kept backups first, then moves the snapshots and zeroes the monthly fields of
        // these cards.
        if(noEnterWkNewBackFinSet.size() > 0){
          //保存新的备份卡片
          copycard.saveService(noEnterWkNewBackFinSet.toArray(new DynamicObject[noEnterWkNewBackFinSet.size()]));
          updateDB4NoEnterWk(noEnterWkMaxFinSet,noEnterWkDepreCardSet);
        }
        // Outside period 1, year-to-date depreciation is recomputed for the card numbers of
        // depreciated and undepreciated cards alike.
        if (this.getCurPeriod().getInt("periodnumber") != 1) {
          Set<String> numbers = new HashSet<>(depreCardLst.size(), 1.0F);
          for (DepreAlgoInter depreCard : depreCardLst) {
            numbers.add(depreCard.getCardNumber());
          }
          for (DepreAlgoInter depreCard : noNeedDepreLst) {
            numbers.add(depreCard.getCardNumber());
          }
          FaDepreUtil.updateLessQualsCurPeriodYearDepre(this.org.getLong("id"),this.depreUse.getLong("id"), this.startPeriodId, this.getCurPeriod().getLong("id"), numbers,lessQualsCurPeriodidsInThisYear);
        }
      }
      // Without updateDB the list still holds every card, including those needing no depreciation.
      return depreCardLst;

    } catch(Exception e) {
      throw e;
    } finally {
      // The unlock runs in its own transaction; its errors are only logged, so an exception from
      // the run is not replaced.
      if (updateDB && isAddCardLock) {
        try ( TXHandle h = TX.requiresNew() ) {
          try {
            FaRealCardDaoFactory.getInstance().batchUnLockCard2Book(masterId2detailMap);
            h.commit();
          } catch (Throwable e){
            h.markRollback();
            logger.error("折旧出现异常", e);
          }
        }
      }
    }
  }

  private Set<Long> getNewWithInitMasterSet( Set<Long> realCardMasterIdSet) {
    // Reads financial cards whose period equals their business period and is above 0, sorted with
    // original-data rows first.
    String getMinFinfields = String.join(",", "id", "realcardmasterid", "accumdepre", "monthdepre", "depredamount", "addidepreamount", "decval", "originaldata");
    QFilter[] minFinfilters = new QFilter[]{
        new QFilter("realcardmasterid", "in", realCardMasterIdSet),
        new QFilter("period","=", "bizperiod", true), // 期间等于业务期间
        new QFilter("period",">",0L)
    };
    DynamicObjectCollection minFinCards =
        QueryServiceHelper.query("fa_card_fin", getMinFinfields, minFinfilters, "originaldata desc");
    // 将含有期初数据的挑出来
    Set<Long> newWithInitMasterSet = new HashSet<>(minFinCards.size());
    Set<Long> newWithBackMasterSet = new HashSet<>(minFinCards.size());
    for (DynamicObject minFinCard : minFinCards) {
      Long masterId = minFinCard.getLong("realcardmasterid");
      // Once a master's original-data row has been checked, its other rows are skipped.
      if(newWithBackMasterSet.contains(masterId)){
        continue;
      }

      //期初做了累计折旧
      boolean withAccum = minFinCard.getBigDecimal("accumdepre").compareTo(minFinCard.getBigDecimal("monthdepre")) > 0;
      // 期初做了折旧额
      boolean withDepreAt = minFinCard.getBigDecimal("depredamount").compareTo(minFinCard.getBigDecimal("addidepreamount")) > 0;
      //期初做了减值
      boolean withDecVal = minFinCard.getBigDecimal("decval").compareTo(BigDecimal.ZERO) > 0;

      // Any one of the three tests is enough; the original-data row itself is still tested before
      // its master is marked.
      boolean isNewWithInit = withAccum || withDepreAt || withDecVal;
      if (minFinCard.getBoolean("originaldata")) {
        // 原始数据卡片排在前面，同一实物卡片后续的卡片不再判断
        newWithBackMasterSet.add(masterId);
      }
      if (isNewWithInit) {
        newWithInitMasterSet.add(masterId);
      }
    }
    return newWithInitMasterSet;
  }

  /**
   * With clearing values, cards are rebuilt from the database using them; otherwise the given
   * cards are reused with month and added depreciation zeroed. Each card is then depreciated in
   * memory, and any alert aborts the call. Nothing is written to the database.
   */
  public List<DepreAlgoInter> depreClearValue2Restartbill(Map<Long, ClearValue> realMasterId2ClrValueMap,List<DepreAlgoInter> depreCardLstPa ) {

    List<DepreAlgoInter> depreCardLst  = null;
    if (realMasterId2ClrValueMap != null && realMasterId2ClrValueMap.size() > 0) {
      // Needs curPeriod, so a book built by the clear-value constructor must first be given a
      // period through initCurPeriod.
      depreCardLst = getDepreCardList4ClearRestart(realMasterId2ClrValueMap);
      // 根据动态资料表取本期间内每张实物卡片的最早动态日期
      String fields = String.join(",", "realcard", "date", "entityname");
      QFilter[] filters = new QFilter[]{
          new QFilter("assetbook", "=", book.getPkValue()),
          new QFilter("date", "<=", curPeriod.getDate("endDate")),
          new QFilter("realcard", "in", realMasterId2ClrValueMap.keySet())
      };
      DynamicObjectCollection dynamicCards = QueryServiceHelper.query(
          "fa_card_dynamic", fields, filters);
      // key为实物卡片，value为最早的动态日期
      Map<Object, Date> dynamicMap = new HashMap<>();
      // 动态资料中有财务卡片变动的实物卡片
      Set<Long> dynRealCardIds = new HashSet<>(10);
      for (DynamicObject dynamicCard : dynamicCards) {
        Object realCardId = dynamicCard.get("realcard");
        Date date = dynamicCard.getDate("date");
        // Same earliest-date rule as in depreFinCards.
        if (!dynamicMap.containsKey(realCardId) || dynamicMap.get(realCardId).compareTo(date) > 0) {
          dynamicMap.put(realCardId, date);
        }
        if ("fa_card_fin"
            .equalsIgnoreCase(dynamicCard.getString("entityname"))) {
          // fa_card_fin是卡片实体编码
          if (!dynRealCardIds.contains(realCardId)) {
            dynRealCardIds.add(Long.parseLong(realCardId.toString()));
          }
        }
      }
      // Master ids with opening data are marked so their cards start from the financial card
      // values.
      Set<Long> newWithInitMasterSet =  getNewWithInitMasterSet(realMasterId2ClrValueMap.keySet());

      for (DepreAlgoInter depreCard : depreCardLst) {

        if (dynamicMap.containsKey(depreCard.getRealCard().get("masterid"))) {
          depreCard.setDynamicBeginDate(dynamicMap.get(depreCard.getRealCard().get("masterid")));
        }
        if (newWithInitMasterSet.contains(depreCard.getRealCard().get("masterid"))) {
          depreCard.setInitFromFinCard(true);
        }
      }
    }else{
      // With no clearing values and no cards, an empty list is returned without any depreciation.
      if (depreCardLstPa == null){
        return new ArrayList<DepreAlgoInter>();
      }else{
        depreCardLst = depreCardLstPa;
        //月折旧额和增加折旧额置零
        for (DepreAlgoInter depreCard : depreCardLst) {

          DynamicObject finCard = depreCard.getFinCard();
          // Zeroed so that depre() does not start from the results of an earlier run.
          finCard.set("monthdepre",BigDecimal.ZERO);
          finCard.set("addidepreamount",BigDecimal.ZERO);

        }
      }
    }


    try {

      // 对每个卡片做折旧
      for (DepreAlgoInter depreCard : depreCardLst) {

        try {
          // Any exception from a card is rethrown unchanged and ends the whole call.
          depreCard.depre();
        } catch (Exception e) {
          throw e;
        }

        depreLogger.log("assetNumber", depreCard);
      }

      StringBuilder alterSb = new StringBuilder();
      int num = 0;
      // Alert texts are gathered and capped at 100, as in depreFinCards.
      for (DepreAlgoInter depreCard : depreCardLst) {
        if (!StringUtils.isEmpty(depreCard.getAlterStr())) {
          alterSb.append(depreCard.getAlterStr());
          num++;
        }
        if (num > 99) {
          break;
        }
      }

      if (alterSb.length() > 0) {
        throw new KDBizException(alterSb.toString());
      }
      return depreCardLst;

    } catch(Exception e) {
      throw e;
    }
  }

  private Map<Long, Date> updateRealCarIdToDisptDateMap(List<DepreAlgoInter> depreCardLst) {
    // 本期调入的卡片，取调入单的业务日期参与折旧计算
    Map<Long, Date> realIdToDisptDateMap = new HashMap<Long, Date>(12);

    Set<Long> disptBillIds = new HashSet();
    Map<Long, Long> realCardIdTodisptBillId = new HashMap<Long, Long>();
    // A card counts as dispatched in when its sourceflag is DISPATCH and its financial account
    // date falls within the current period.
    for (DepreAlgoInter depreCard : depreCardLst) {
      DynamicObject finCard = depreCard.getFinCard();
      DynamicObject realCard = finCard.getDynamicObject("realcard");

      String sourceflag = realCard.getString("sourceflag");
      Date finAccountDate = depreCard.getFinCard().getDate("finaccountDate");

      // 调入资产
      // 1.sourceflag = 调入 2.财务入账日期在当前折旧期间之内
      boolean fromDispatch = sourceflag.equals(SourceFlagEnum.DISPATCH.name())
          && this.getPeriodGroup().dateCmpToPeriod(finAccountDate, this.getCurPeriod()) == 0;
      if (fromDispatch) {
        // The real card's srcbillid is read as the dispatch-in bill id.
        Long srcbillid = realCard.getLong("srcbillid");
        disptBillIds.add(srcbillid);
        realCardIdTodisptBillId.put(realCard.getLong("id"), srcbillid);
      }
    }

    // 批量查询这些卡片对应调入单的调入日期
    String selectFields = Fa.comma("id", "dispatchdate");
    QFilter[] filters = new QFilter[] {new QFilter("id", "in", disptBillIds)};
    Map<Long, Date> disptBillIdToDate = new HashMap<Long, Date>();
    // One query fetches the dispatch dates of every bill found.
    DynamicObjectCollection dispatchBills = QueryServiceHelper.query("fa_dispatch_in",
        selectFields, filters);
    for (DynamicObject dispatchBill : dispatchBills) {
      Long dispatchId = dispatchBill.getLong("id");
      Date dispatchDate = dispatchBill.getDate("dispatchdate");
      disptBillIdToDate.put(dispatchId, dispatchDate);
    }

    for (Map.Entry<Long, Long> realIdTodisptIdEntry : realCardIdTodisptBillId.entrySet()) {
      Long realId = realIdTodisptIdEntry.getKey();
      Long disptId = realIdTodisptIdEntry.getValue();
      // A bill the query did not return leaves a null date for its card, which the callers then
      // ignore.
      Date dispatchDate = disptBillIdToDate.get(disptId);
      realIdToDisptDateMap.put(realId, dispatchDate);
    }
    return realIdToDisptDateMap;
  }

  private void updateDB(List<DepreAlgoInter> depreCardLst) {

    // The 14 SET values and the FID come from getUpdateDBParam, whose order must match this
    // statement.
    String sql =
        "UPDATE T_FA_CARD_FIN SET FMONTHDEPRE=?,fhisadddepreamt=?,FDEPRERATE=?,"
            + "FDEPREDAMOUNT=?,FADDIDEPREAMOUNT=?,FACCUMDEPRE=?,FADDUPYEARDEPRE=?,FNETWORTH=?,FNETAMOUNT=?,FISNEEDDEPRE=?,fmonthorigvalchg=?,fmonthdeprechg=?,fyearorigvalchg=?,fmonthaccumdeprechg=?"
            + " WHERE FID=?";

    int cardSize = depreCardLst.size();
    List<Object[]> params = new ArrayList<Object[]>(cardSize);
    for (int i = 0; i < cardSize; i++) {
      params.add(depreCardLst.get(i).getUpdateDBParam());
    }
    // Sent as one batch on the fa route.
    DB.executeBatch(DBRoute.of("fa"), sql, params);
  }


  private void updateDB4Restart(Set<Long> restartDepreSet2Zero) {
    SqlBuilder sqlBuilder = new SqlBuilder();
    sqlBuilder.append(
        "UPDATE T_FA_CARD_FIN SET " + "frestartaddeddepre=0,"
            + "frestartdepreamount=0" + " WHERE ");
    // Zeroes both restart fields for every flagged id in one IN statement.
    sqlBuilder.appendIn("FID", restartDepreSet2Zero.toArray());
    DB.execute(DBRoute.of("fa"), sqlBuilder);
  }

  private void updateDB4NoEnterWk(List<DynamicObject> noEnterWkMaxFinSet,List<DepreAlgoInter> noEnterWkDepreCardSet) {

    //更新上一次快照的期间id为当前期间id （删除数据库中的快照并直接使用内存中的快照重新保存）

    List<Object> maxFinPks = new ArrayList<>(noEnterWkMaxFinSet.size());
    // Same snapshot delete and re-save as in depreFinCards, applied to the kept snapshots.
    for(DynamicObject maxFin : noEnterWkMaxFinSet){
      maxFinPks.add(maxFin.getPkValue());
    }
    DynamicObjectType finDyType = getFinCardSubEntityType();
    DeleteServiceHelper.delete(finDyType, maxFinPks.toArray());

    for(DynamicObject maxFin : noEnterWkMaxFinSet){
      maxFin.set("bizperiod", this.curPeriod);
      maxFin.getDataEntityType().setDirty(maxFin,true);
    }
    SaveServiceHelper.save(noEnterWkMaxFinSet.toArray(new DynamicObject[1]));

    // Zeroes the monthly fields, clears the need flag and moves the business period to the current
    // one.
    String sql =
        "UPDATE T_FA_CARD_FIN SET "
            + "FMONTHDEPRE=0," +
            "FDEPRERATE=0," +
            "FADDIDEPREAMOUNT=0," +
            "FISNEEDDEPRE=0," +
            "fbizperiodid=?," +
            "fmonthorigvalchg=0," +
            "fmonthdeprechg=0," +
            "fyearorigvalchg=0"
            + " WHERE FID=?";
    // In period 1 the year-to-date depreciation is zeroed as well.
    if (this.curPeriod.getInt("periodnumber") == 1) {
      sql =
          "UPDATE T_FA_CARD_FIN SET "
              + "FMONTHDEPRE=0," +
              "FDEPRERATE=0," +
              "FADDIDEPREAMOUNT=0," +
              "FADDUPYEARDEPRE=0," +
              "FISNEEDDEPRE=0," +
              "fbizperiodid=?," +
              "fmonthorigvalchg=0," +
              "fmonthdeprechg=0," +
              "fyearorigvalchg=0"
              + " WHERE FID=?";
    }
    List<Object[]> params = new ArrayList<Object[]>(noEnterWkDepreCardSet.size());
    for (DepreAlgoInter noEnterWkDepreCard : noEnterWkDepreCardSet) {
      // Each row binds the current period id and the card's id.
      params.add(new Object[]{this.curPeriod.getLong("id"),noEnterWkDepreCard.getFinCard().get("id")});
    }
    DB.executeBatch(DBRoute.of("fa"), sql, params);
  }

  private void updateNoNeedDepre(List<DepreAlgoInter> noNeedDepreLst) {
    // Sets FISNEEDDEPRE to false for every listed card in one batch.
    String sql = "UPDATE T_FA_CARD_FIN SET FISNEEDDEPRE=? WHERE FID=?";
    int cardSize = noNeedDepreLst.size();
    List<Object[]> params = new ArrayList<Object[]>(cardSize);
    for (int i = 0; i < cardSize; i++) {
      params.add(new Object[] {false, noNeedDepreLst.get(i).getFinCard().get("id")});
    }
    DB.executeBatch(DBRoute.of("fa"), sql, params);
  }

  private List<DepreAlgoInter> getDepreCardList(Set<Long> finCardIdSet){
    // Loads cards with no backup, restart, sync or snapshot maps, and with updateDB false, so
    // nothing is cloned for writing.
    return this.getDepreCardList(finCardIdSet,new HashMap<>(),
        new FaCopyFinCardService(Boolean.valueOf(true), Boolean.valueOf(true)),false,new HashMap<>(),
        null,null,null,false);
  }

  private List<DepreAlgoInter> getDepreCardList(Set<Long> finCardIdSet, Map<Long, DynamicObject> prevFinCardMap,
      FaCopyFinCardService copycard,boolean clearPreDepre,Map<Object, Object> initOriginalCopyMap,	Set<Long>  restartDepreSet2Zero,
      Map<Object, Object> back2LastCardIdMap,Map<Long, DynamicObject> realId2MaxFinMap,boolean updateDB) {

    // 预测时优先使用传入的财务卡片，其余从数据库读取
    DynamicObjectType subType = getFinCardSubEntityType();
    List<DynamicObject> depreCardsList = new ArrayList<>();
    Set<Long> selectFromDBfinCardIdSet = new HashSet<>();
    // Cards found in the prediction map are used as given; only the other ids are read from the
    // database.
    if (this.predictPrefinCardMap != null && this.predictPrefinCardMap.size() > 0){
      for(Long finCardId:finCardIdSet){
        DynamicObject finCard = this.predictPrefinCardMap.get(finCardId);
        if (finCard != null){
          depreCardsList.add(finCard);
        }else{
          selectFromDBfinCardIdSet.add(finCardId);
        }
      }
    }else{
      selectFromDBfinCardIdSet = finCardIdSet;
    }

    if (selectFromDBfinCardIdSet != null && selectFromDBfinCardIdSet.size() > 0){
      // Cards are read with the sub type that holds every fa_card_fin field.
      DynamicObject[] fromDBfinCards = BusinessDataReader.load(selectFromDBfinCardIdSet.toArray(), subType, false);
      depreCardsList.addAll(Arrays.asList(fromDBfinCards));
    }


    long curPeriodId = this.curPeriod.getLong("id");

    // One new id is reserved per card, though only cards backed up in this pass take one.
    long[] copyFinIds = DBServiceHelper.genLongIds("t_fa_card_fin", depreCardsList.size());
    int i = 0;
    CloneUtils cloneUtils = new CloneUtils(true, false);
    for (DynamicObject finCard : depreCardsList) {
      DynamicObject prevFinCard = null;
      // 业务期间早于当前期间，说明本期尚未折旧，需要备份上期卡片并清零本期数据
      if (finCard.getLong("bizPeriod_id") < curPeriodId) {
        // Only real runs keep a full clone as the snapshot and a backup ending at the current
        // period with a fresh id and creation time.
        if(updateDB){
          //复制卡片仅用于回写，预测不需要复制
          DynamicObject cloneFin = (DynamicObject)cloneUtils.clone(finCard);
          realId2MaxFinMap.put(finCard.getLong("realcard_id"), cloneFin);
          prevFinCard = copycard.clone(subType, finCard);
          prevFinCard.set("endperiod", this.curPeriod);
          prevFinCard.set("id", copyFinIds[i++]);
          prevFinCard.set("createtime",new Date());

          prevFinCardMap.put(finCard.getLong("realcard_id"), prevFinCard);
        }
        finCard.set("monthdepre", BigDecimal.ZERO);
        finCard.set("addidepreamount", BigDecimal.ZERO);
        // Only cards with a non-zero restart amount are flagged for the database reset, and only
        // when the caller passed a set.
        if (restartDepreSet2Zero != null &&
            (finCard.getBigDecimal("restartaddeddepre").compareTo(BigDecimal.ZERO) != 0
            || finCard.getBigDecimal("restartdepreamount").compareTo(BigDecimal.ZERO) != 0)) {
          restartDepreSet2Zero.add(finCard.getLong("id"));
        }
        finCard.set("restartaddeddepre", BigDecimal.ZERO);
        finCard.set("restartdepreamount",BigDecimal.ZERO);
        // Period 1 starts a new year, so the year-to-date depreciation also starts from zero.
        if (this.curPeriod.getInt("periodnumber") == 1) {
          finCard.set("addupyeardepre", BigDecimal.ZERO);
        }
        if (prevFinCard != null) {
          //同步账簿卡片替换
          if (back2LastCardIdMap != null) {
            // Links the backup to the current card for the main-book sync step.
            back2LastCardIdMap.put(prevFinCard.getLong("id"), finCard.getPkValue());
          }
          //原始期初数据
          long bizPeriodId = prevFinCard.getLong(Fa.id("bizperiod"));
          // A backup whose business period is 0 is recorded as original opening data.
          if(bizPeriodId == 0L){
            initOriginalCopyMap.put(prevFinCard.getPkValue(), finCard.getPkValue());
          }
        }
      }
    }

    // realCard进行读取，生成对应的realcard DynamicObject，最后整合生成返回DepreCard数组
    Set<Object> realCardIdSet = new HashSet<>(depreCardsList.size());
    //统一获取实物卡片信息
    for (DynamicObject finCard : depreCardsList) {
      realCardIdSet.add(finCard.getLong("realcard_id"));
    }

    // The real card sub type holds only the fields listed in getReadCardSubEntityType and is built
    // once per book.
    DynamicObjectType entityType = (DynamicObjectType) this.objPool.get("fa_card_real",
        "fa_card_real_subType", this::getReadCardSubEntityType);
    DynamicObject[] realCards = BusinessDataReader.load(realCardIdSet.toArray(), entityType, true);

    // 利用map，将实物卡片批量转换成map<id,realcard>,快速按id取值
    Map<Object, DynamicObject> realCardMap = new HashMap<>(realCards.length);
    Set<Object> realcardMasterISet = new HashSet<>(realCards.length);
    for (DynamicObject realCard : realCards) {
      realCardMap.put(realCard.getPkValue(), realCard);
      realcardMasterISet.add(realCard.get("masterid"));
    }

    // 获取业务数据
    // <key(实物卡片masterid),FaBizInfo列表>
    Map<Object, List<FaBizInfo>> bizDataMap = this.getBizInfoPool().getBizData(realcardMasterISet);

    // 生成卡片折旧集合（通过折旧方法来判断采用哪个折旧的子类）
    List<DepreAlgoInter> depreCardList = new ArrayList<>(depreCardsList.size());
    // Business records come from bizInfoPool, keyed by real card master id.
    for (DynamicObject finCard : depreCardsList) {
      DynamicObject realCardDo = realCardMap.get(finCard.getLong("realcard_id"));
      // Every financial card must have its real card, or the whole batch stops with the card
      // number.
      if (realCardDo == null) {
        throw new KDBizException(
            String.format(ResManager.loadKDString("卡片“%s”不存在对应的实物卡片。", "DepreBook_1",
                "fi-fa-business", new Object[0]), finCard.getString("number")));
      }

      // Replaces the card's real card reference with the loaded object carrying the limited field
      // set.
      finCard.set("realcard", realCardDo);

      // 根据财务卡片的折旧方法来创建对应的折旧类
      Long depreMethodId = finCard.getLong("depremethod_id");
      String depreMethodType = depreMethodId2TypeMap.get(depreMethodId);

      //日折旧标识type =51
      DepreAlgoInter card =null;
      // Method type "51" gives a day-depreciation card; any other or unknown type gives DepreCard.
      if(depreMethodType != null && depreMethodType.equals("51")){
        card =new DayDepreCard(finCard, this);
      }else {
        card =new DepreCard(finCard, this);
      }

      card.setClearPreDepre(clearPreDepre);
      // 日折旧处理标识 用于存放日折旧清理的起始日期
      if(depreMethodType != null && depreMethodType.equals("51")){
        // The clearing start date is looked up by master id and set only when present.
        Date bizDate = this.realMasterId2ClearBizdate.get(finCard.getLong("realcardmasterid"));
        if (bizDate != null){
          card.setClearPreBizDate(bizDate);
        }
      }
      card.setIgnoreUseStatus(ignoreUseStatus); // 是否忽略使用状态
      List<FaBizInfo> bizInfoLst = null;
      if (bizDataMap != null) {
        bizInfoLst =bizDataMap.get(finCard.get("realcard.masterid"));
      }

      // A card with no business records gets an empty list, never null.
      if (bizInfoLst == null) {
        bizInfoLst = new ArrayList<>(16);
      }
      card.setBizInfoLst(bizInfoLst);

      depreCardList.add(card);
    }
    return depreCardList;
  }


  /**
   * 查出当前期间的财务卡片，按清理参数重置后生成折旧卡片
   * @param realMasterId2ClrValueMap
   * @return
   */
  private List<DepreAlgoInter> getDepreCardList4ClearRestart(Map<Long, ClearValue> realMasterId2ClrValueMap) {
    // Loads this period's non-original financial cards of the given masters, replaces their values
    // with the clearing values and builds a DepreCard for each card whose policy has a
    // depreciation timing.
    DynamicObjectType subType = getFinCardSubEntityType();
    List<DynamicObject> depreCardsList = new ArrayList<>();
    long curPeriodId = this.curPeriod.getLong("id");
    if (realMasterId2ClrValueMap.size() > 0){
      QFilter[] finFilters = new QFilter[]{
          new QFilter("realcardmasterid", "in", realMasterId2ClrValueMap.keySet()),
          new QFilter("bizperiod", "=", curPeriodId),
          new QFilter("originaldata", "=", Boolean.FALSE)
      };
      // Reads at most 100000 primary keys.
      List<Object> finIdList  = QueryServiceHelper.queryPrimaryKeys("fa_card_fin",finFilters, null, 100000);
      if(finIdList == null || finIdList.size() == 0 ){
        return new ArrayList<>(1);
      }
      // An empty key or card result returns an empty list before any real card is read.
      DynamicObject[] fromDBfinCards = BusinessDataReader.load(finIdList.toArray(),subType,false);
      if(fromDBfinCards == null || fromDBfinCards.length == 0){
        return new ArrayList<>(1);
      }
      depreCardsList.addAll(Arrays.asList(fromDBfinCards));
    }

    // realCard进行读取，生成对应的realcard DynamicObject，最后整合生成返回DepreCard数组
    Set<Object> realCardIdSet = new HashSet<>(depreCardsList.size());
    //统一获取实物卡片信息
    for (DynamicObject finCard:depreCardsList){
      realCardIdSet.add(finCard.getLong("realcard_id"));
    }

    DynamicObjectType entityType = (DynamicObjectType) this.objPool.get("fa_card_real",
        "fa_card_real_subType", this::getReadCardSubEntityType);
    DynamicObject[] realCards = BusinessDataReader.load(realCardIdSet.toArray(), entityType, true);

    // 利用map，将实物卡片批量转换成map<id,realcard>,快速按id取值
    Map<Object, DynamicObject> realCardMap = new HashMap<>(realCards.length);
    for (DynamicObject realCard:realCards){
      realCardMap.put(realCard.getPkValue(), realCard);
    }

    List<DepreAlgoInter> depreCardList = new ArrayList<>(depreCardsList.size());
    for (DynamicObject finCard :depreCardsList) {
      DynamicObject realCardDo = realCardMap.get(finCard.getLong("realcard_id"));
      if(realCardDo == null){
        throw new KDBizException(String.format(ResManager.loadKDString("卡片“%s”不存在对应的实物卡片。",
            "DepreBook_1", "fi-fa-business", new Object[0]),finCard.getString("number")));
      }
      finCard.set("realcard",realCardDo);
      Long realCardMasterId = finCard.getLong("realcardmasterid");

      ClearValue clearValue = realMasterId2ClrValueMap.get(realCardMasterId);

      // Every card must have clearing values, or the call stops with the card number.
      if (clearValue == null){
        throw new KDBizException(String.format(ResManager.loadKDString("卡片“%s”没有清理参数。",
            "DepreBook_7", "fi-fa-business", new Object[0]),finCard.getString("number")));
      }
      // 按清理参数设置原值、累计折旧、减值准备和预计净残值
      finCard.set("originalval",clearValue.getClearAssetvalue());
      finCard.set("accumdepre",clearValue.getClearAddupdepre());
      finCard.set("decval",clearValue.getClearDecval());
      finCard.set("preresidualval",clearValue.getClearPreresidualval());

      Long assetCatId = realCardDo.getLong("assetcat_id");
      String number = realCardDo.getString("number");
      // The category comes from objPool, loaded on first use by objToAssetCat.
      DynamicObject cate = this.getAssetCategory(assetCatId);
      if (cate == null) {
        throw new KDBizException(
            String.format(ResManager.loadKDString("资产编码“%s”对应的资产类别为空。", "DepreCard_0",
                "fi-fa-business", new Object[0]), number));
      }

      // The policy is matched by the category's long number against the book's policy cache.
      DynamicObject policy = AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(cate.getString("longnumber"), this.getAssetPolicyCache());
      if (policy == null) {
        throw new KDBizException(
            String.format(ResManager.loadKDString("资产编码“%s”对应的资产类别没有配置资产政策。", "DepreCard_1",
                "fi-fa-business", new Object[0]), number));
      }
      String depreTime1 = policy.getString("depreTime");

      // A card whose policy has no depreciation timing is left out of the returned list.
      if(kd.bos.util.StringUtils.isEmpty(depreTime1)){
        // 资产政策里的折旧时机没有配置，跳过该卡片。
        continue;
      }

      // Enum valueOf throws for a text that names no DepreTimeEnum constant.
      DepreTimeEnum depreTime = DepreTimeEnum.valueOf(depreTime1);
      BigDecimal additinalDepreAmount = finCard.getBigDecimal("addidepreamount");//增加折旧额
      BigDecimal depreAount = finCard.getBigDecimal("depredamount"); //已折旧期间数
      // For NEW timing this period's added amount is taken back out, e.g. 12 with 1 added becomes
      // 11.
      if(DepreTimeEnum.NEW == depreTime){
        finCard.set("depredamount", depreAount.subtract(additinalDepreAmount));
      }
      finCard.set("monthdepre",BigDecimal.ZERO);
      finCard.set("addidepreamount",BigDecimal.ZERO);

      // Always DepreCard with an empty business list, whatever the depreciation method.
      DepreAlgoInter card =new DepreCard(finCard, this);
      card.setClearPreDepre(clearPreDepre);
      List<FaBizInfo> bizInfoLst = new ArrayList<>(16);
      card.setBizInfoLst(bizInfoLst);

      depreCardList.add(card);
    }
    return depreCardList;
  }

  private DynamicObject getAssetCategory(Long assetCatId) {
    // Each category id is queried once and then served from objPool.
    return (DynamicObject) this.objPool.get(assetCatId, "fa_assetcategory", this::objToAssetCat);
  }

  private DynamicObject objToAssetCat(Object assetCategoryId) {
    // Only id and longnumber are read; queryOne returns null for an unknown id, which the caller
    // turns into an error.
    DynamicObject assetCategoryObj = QueryServiceHelper.queryOne("fa_assetcategory",
        "id, longnumber", new QFilter("id", "=", assetCategoryId).toArray());
    return assetCategoryObj;
  }

  private DynamicObjectType getFinCardSubEntityType() {
    // Built once per book from every field of fa_card_fin and reused for loads and deletes.
    return (DynamicObjectType) objPool.get("fa_card_fin", "fa_card_fin_subType",
        this::_getFinCardSubEntityType);
  }

  private DynamicObjectType _getFinCardSubEntityType(Object entityName) {

    // selector
    Set<String> selector = EntityMetadataCache.getDataEntityType("fa_card_fin").getFields().keySet();

    return EntityMetadataCache.getSubDataEntityType("fa_card_fin", selector);
  }

  /**
   * Passed to the card lock in depreFinCards; it holds only READY.
   */
  private static final List<BizStatusEnum> startDepreBizStatusList = new ArrayList<>(2);
  static{
    startDepreBizStatusList.add(BizStatusEnum.READY);
  }

  // 获取实物卡片entity，只用到一些少量字段就行了，减少读取的损耗
  private DynamicObjectType getReadCardSubEntityType(Object entityName) {

    // selector
    Set<String> selector = new HashSet<>();
    // Only these real card fields are loaded; code that reads any other real card field needs it
    // added here.
    selector.add("id");
    selector.add("masterid");
    selector.add("assetcat");
    selector.add("usestatus");
    selector.add("headusedept");
    selector.add("realaccountdate");
    selector.add("sourceflag");
    selector.add("sourceentryid");
    selector.add("srcbillid");
    selector.add("bizstatus");
    selector.add("number");

    return EntityMetadataCache.getSubDataEntityType("fa_card_real", selector);
  }

  /**
   * Fields read from workload bills.
   */
  private static final String selectwkProperties = "org,depreuse,realcard,period,workload";

  /**
   * Logger for the same class as logger, used only by print.
   */
  private static final Log fileLogger = LogFactory.getLog(DepreBook.class);

  private void print(String prefix, Object obj) {
    // Recursive: a Tuple whose value is a List prints its label and its items indented two spaces,
    // other Tuples print "label: value", a List prints each item at the same indent, and any other
    // object prints nothing.
    String TAB = "  ";
    if (obj instanceof Tuple) {
      Tuple<String, Object> tuple = (Tuple) obj;
      String msg = tuple.item1;
      Object value = tuple.item2;
      if (value instanceof List) {
        fileLogger.info(String.format("%s%s", prefix, msg));
        print(prefix + TAB, value);
      } else {
        fileLogger.info(String.format("%s%s: %s", prefix, msg, value.toString()));
      }
    } else if (obj instanceof List) {
      List lst = (List) obj;
      for (Object value : lst) {
        print(prefix, value);
      }
    }
  }

  public DynamicObject getDepreUse() {
    return depreUse;
  }

  public PeriodGroup getPeriodGroup() {
    return periodGroup;
  }

  public DynamicObject getCurPeriod() {
    return curPeriod;
  }

  public DynamicObject getOrg() {
    return org;
  }

  public List<Tuple<String, DynamicObject>> getAssetPolicyCache() {
    return assetPolicyCache;
  }

  public DynamicObject getBook() {
    return book;
  }

  public boolean isAnalyzeMode() {
    return analyzeMode;
  }

  public void setAnalyzeMode() {
    // Must be called before depreciation so cards log to the analysis logger.
    this.depreLogger = new DepreLogger4Analyze(this);
    this.analyzeMode = true;
  }

  public DepreLogger getLogger() {
    return depreLogger;
  }

  public BigDecimal getYearPeriodCount() {
    return yearPeriodCount;
  }

  public DynamicObject getEnablePeriod() {
    return enablePeriod;
  }

  public FaBizInfoPool getBizInfoPool() {
    return bizInfoPool;
  }

  public Date getDepreEndDate() {
    return depreEndDate;
  }

  /**
   * readDispatchIn has already used the earlier end date; the new value affects only later reads.
   */
  public void setDepreEndDate(Date depreEndDate) {
    this.depreEndDate = depreEndDate;
  }

  public Date getSrcFinAccountDate(Object srcRealCardId) {
    // Returns null for a real card that was not a dispatch-in source in this period.
    return dispatchOutFinDateCache.get(srcRealCardId);
  }

  public Map<String, BigDecimal> getCardtoworkloadMap() {
    return cardtoworkloadMap;
  }

  public void setCardtoworkloadMap(Map<String, BigDecimal> cardtoworkloadMap) {
    this.cardtoworkloadMap = cardtoworkloadMap;
  }

  public boolean isClearPreDepre() {
    return clearPreDepre;
  }

  public void setClearPreDepre(boolean clearPreDepre) {
    this.clearPreDepre = clearPreDepre;
  }

  /**
   * Stays 0 when the current period number is 1.
   */
  private Long startPeriodId = 0L;
  public Date getBeginDate() {
    return beginDate;
  }

  public void setBeginDate(Date beginDate) {
    this.beginDate = beginDate;
  }

  public Set<Long> getNoEnterWkRealSet() {
    return noEnterWkRealSet;
  }

  public void setNoEnterWkRealSet(Set<Long> noEnterWkRealSet) {
    this.noEnterWkRealSet = noEnterWkRealSet;
  }

  public boolean isHasValueDepreIsNetamountLargePreresidualval() {
    return hasValueDepreIsNetamountLargePreresidualval;
  }


  public boolean isClearValueDepre() {
    return clearValueDepre;
  }

  public void setClearValueDepre(boolean clearValueDepre) {
    this.clearValueDepre = clearValueDepre;
  }

  public Long getClearValuePeriodId() {
    return clearValuePeriodId;
  }

  public void setClearValuePeriodId(Long clearValuePeriodId) {
    this.clearValuePeriodId = clearValuePeriodId;
  }

  public boolean isIgnoreUseStatus() {
    return ignoreUseStatus;
  }

  public void setIgnoreUseStatus(boolean ignoreUseStatus) {
    this.ignoreUseStatus = ignoreUseStatus;
  }

  /**
   * Sets the period and end date, then reruns init, which reloads the policies and period group,
   * creates a new business-info pool and adds to the dispatch cache; the workload map is not
   * reloaded.
   */
  public void initCurPeriod(DynamicObject curPeriod) {

    // Must be set before init, which passes it to readDispatchIn.
    this.curPeriod = curPeriod;
    this.depreEndDate = Fa.getDFDate(curPeriod.getDate("enddate"));
    init(curPeriod);
  }

  public Map<Long, Date> getRealMasterId2ClearBizdate() {
    return realMasterId2ClearBizdate;
  }

  public void setRealMasterId2ClearBizdate(Map<Long, Date> realMasterId2ClearBizdate) {
    this.realMasterId2ClearBizdate = realMasterId2ClearBizdate;
  }
}

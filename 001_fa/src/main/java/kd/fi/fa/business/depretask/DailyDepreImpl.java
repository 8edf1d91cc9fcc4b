/*
 * Runs DepreBook over financial cards without saving, for three tasks. It forecasts from the
 * book's current period to a target period, trial-runs cards cleared or transferred out in a
 * period, and sums the catch-up depreciation for cards restarted after clearing. The forecast
 * chains periods by passing each period's computed cards as the next DepreBook's card map, and it
 * steps through periods with PeriodGroup offsets. The restart catch-up reuses one DepreBook,
 * resetting its current period at each step and feeding the previous step's cards back in. Results
 * are maps of plain values built by toResult or by summing.
 */
package kd.fi.fa.business.depretask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.depreciation.ClearValue;
import kd.fi.fa.business.depreciation.DepreAlgoInter;
import kd.fi.fa.business.depreciation.DepreBook;
import kd.fi.fa.business.depreciation.PeriodGroup;
import kd.fi.fa.common.util.Fa;

/**
 * 折旧试算：按账簿从当前期间逐期预测到指定期间（不写库），清理 / 调出当期试算，清理后重启的补提折旧。
 * 预测结果：key 组织_折旧用途_期间id → 卡片编号 → 卡片各项值（与 FaDepreUtil.depreHisCardHandle 同样的键）。
 */
public class DailyDepreImpl {

  /** 折旧线程池的线程数 */
  public static final int THREAD_SIZE = 4;

  /**
   * Amount fields copied into each result map; nulls become zero.
   */
  private static final String[] RESULT_FIELDS = {"originalval", "accumdepre", "monthdepre", "networth", "decval", "netamount",
      "addupyeardepre", "preusingamount", "depredamount", "preresidualval", "hisadddepreamt", "addidepreamount"};

  /** 试算时是否记操作日志（PREDICTED） */
  private final boolean recordLog;
  /** 调用来源（操作日志的来源实体） */
  private final String fromEntityName;

  public DailyDepreImpl() {
    // Defaults: no operation log, with fa_restartrealbill as the source entity.
    this(Boolean.FALSE, "fa_restartrealbill");
  }

  public DailyDepreImpl(Boolean recordLog, String fromEntityName) {
    // Boolean.TRUE.equals treats a null argument as false.
    this.recordLog = Boolean.TRUE.equals(recordLog);
    this.fromEntityName = fromEntityName;
  }

  /** 组织由预测参数给出，这里的 orgId 只是调用方的组织 */
  public DailyDepreImpl(boolean recordLog, String fromEntityName, long orgId) {
    this(recordLog, fromEntityName);
  }

  /**
   * @param allPeriods true 返回当前期间到预测期间的每一期，false 只返回预测期间
   * @param onlyNeedDepre true 某期无需折旧的卡片不放入该期结果
   * @param numbers 卡片编号，null 为账簿全部卡片
   */
  public Map<String, Map<String, Map<String, Object>>> predictPeriodDepe(long orgId, long depreUseId, DynamicObject period,
      boolean allPeriods, boolean onlyNeedDepre, Set<String> numbers) {
    // ignoreUseStatus stays at its default of false on this path.
    return predictPeriodDepe(new DeprePredictParam(orgId, depreUseId, period, allPeriods, onlyNeedDepre, numbers));
  }

  public Map<String, Map<String, Map<String, Object>>> predictPeriodDepe(DeprePredictParam param) {
    Map<String, Map<String, Map<String, Object>>> result = new HashMap<>();
    DynamicObject book = loadBook(param.getOrgId(), param.getDepreUseId());
    long curPeriodId = book.getLong(Fa.id("curperiod"));
    long endPeriodId = param.getPredictPeriod().getLong("id");
    // A target period whose id is below the current period's id returns an empty map.
    if (endPeriodId < curPeriodId) {
      return result;
    }
    // The card set is fixed once at the current period, so later periods only recompute these
    // cards.
    Set<Long> finIds = queryFinCardIds(book, curPeriodId, param.getNumbers());
    if (finIds.isEmpty()) {
      return result;
    }
    PeriodGroup group = new PeriodGroup(book.get(Fa.id("periodtype")));
    Map<Long, DynamicObject> cardMap = new HashMap<>();
    // The loop advances to the next period in PeriodGroup order rather than to id + 1. It stops
    // after the target period or when no next period exists.
    for (long periodId = curPeriodId; periodId <= endPeriodId; ) {
      DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
      // On the first pass cardMap is empty; on later passes it holds the previous period's
      // computed cards.
      DepreBook depreBook = new DepreBook(book, period, cardMap);
      depreBook.setIgnoreUseStatus(param.isIgnoreUseStatus());
      List<DepreAlgoInter> cards = recordLog ? depreBook.depreFinCardsAndRecordLog(fromEntityName, finIds, false, false, false)
          : depreBook.depreFinCards(finIds, false, false, false);
      Map<String, Map<String, Object>> periodData = new HashMap<>(cards.size());
      // A new map replaces cardMap each period, so only the latest period's cards are handed on.
      cardMap = new HashMap<>(cards.size());
      for (DepreAlgoInter card : cards) {
        DynamicObject finCard = card.getFinCard();
        // With onlyNeedDepre, a card that is not charged in a period is left out of that period's
        // data but is still carried into the next period.
        if (!param.isOnlyNeedDepre() || card.isNeedDepre()) {
          periodData.put(card.getCardNumber(), toResult(finCard));
        }
        // 下一期从本期的结果接着算
        finCard.set("bizperiod", period);
        cardMap.put(finCard.getLong("id"), finCard);
      }
      // For example, org 1, use 2 and period 100 give the key 1_2_100.
      if (param.isAllPeriods() || periodId == endPeriodId) {
        result.put(param.getOrgId() + "_" + param.getDepreUseId() + "_" + periodId, periodData);
      }
      DynamicObject next = group.getOffsetPeriod(periodId, 1);
      if (next == null) {
        break;
      }
      periodId = next.getLong("id");
    }
    return result;
  }

  /**
   * 调出 / 清理当期试算：卡片按业务日期清理，试算该期间的折旧（按日折旧的卡片算到业务日期）。
   * 返回 卡片编号 → 卡片各项值。
   */
  public Map<String, Map<String, Object>> clearPrePeriodDepe2(long orgId, long depreUseId, DynamicObject period,
      Set<String> numbers, Set<Long> realCardIds, Map<Long, Date> realMasterId2ClearBizdate) {
    Map<String, Map<String, Object>> result = new HashMap<>();
    DynamicObject book = loadBook(orgId, depreUseId);
    long periodId = period.getLong("id");
    // A period whose id is below the book's current period id gives an empty result.
    if (periodId < book.getLong(Fa.id("curperiod"))) {
      return result;
    }
    QFilter[] filters = new QFilter[] {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
        new QFilter("endperiod", "=", 99999999999L), new QFilter("number", "in", numbers), new QFilter("realcard", "in", realCardIds)};
    Set<Long> finIds = new HashSet<>();
    QueryServiceHelper.query("fa_card_fin", "id", filters).forEach(v -> finIds.add(v.getLong("id")));
    if (finIds.isEmpty()) {
      return result;
    }
    // Starts with an empty card map, and the last flag passed to the depreciation call is true
    // here, unlike the forecast.
    DepreBook depreBook = new DepreBook(book, BusinessDataServiceHelper.loadSingle(periodId, "bd_period"), new HashMap<>());
    // Supplies the clearing business date for each physical-card master id.
    depreBook.setRealMasterId2ClearBizdate(realMasterId2ClearBizdate);
    List<DepreAlgoInter> cards = recordLog ? depreBook.depreFinCardsAndRecordLog(fromEntityName, finIds, false, false, true)
        : depreBook.depreFinCards(finIds, false, false, true);
    for (DepreAlgoInter card : cards) {
      result.put(card.getCardNumber(), toResult(card.getFinCard()));
    }
    return result;
  }

  /**
   * 清理后重启的补提：从清理业务期间起按清理时的值逐期折旧到重启期间的上一期间，
   * 返回 实物卡片 masterid → {addedAccumDepre 补提累计折旧, reStartAddedDepredAmount 补提已折旧期间数}。
   */
  public Map<Long, Map<String, BigDecimal>> depreClearValue2Restartbill(long orgId, long depreUseId, Long clearBizPeriodId,
      Long reStartPreviousPeriodId, Map<Long, ClearValue> realMasterId2ClrValueMap) {
    Map<Long, Map<String, BigDecimal>> result = new HashMap<>(realMasterId2ClrValueMap.size());
    // Returns empty when either period id is null or the restart's previous period id is below the
    // clearing period id.
    if (clearBizPeriodId == null || reStartPreviousPeriodId == null || reStartPreviousPeriodId < clearBizPeriodId) {
      return result;
    }
    DynamicObject book = loadBook(orgId, depreUseId);
    PeriodGroup group = new PeriodGroup(book.get(Fa.id("periodtype")));
    // One DepreBook is built for the clearing period and reused for every step of the loop.
    DepreBook depreBook = new DepreBook(book, true, clearBizPeriodId);
    List<DepreAlgoInter> cards = null;
    for (long periodId = clearBizPeriodId; periodId <= reStartPreviousPeriodId; ) {
      depreBook.initCurPeriod(BusinessDataServiceHelper.loadSingle(periodId, "bd_period"));
      // The first step seeds the cards from the clear values; later steps pass in the previous
      // step's cards, so each period continues from the last.
      cards = cards == null ? depreBook.depreClearValue2Restartbill(realMasterId2ClrValueMap, null)
          : depreBook.depreClearValue2Restartbill(null, cards);
      for (DepreAlgoInter card : cards) {
        DynamicObject finCard = card.getFinCard();
        Map<String, BigDecimal> sum = result.computeIfAbsent(finCard.getLong("realcardmasterid"), k -> new HashMap<>(2));
        // Sums each step's monthdepre and addidepreamount per master id. For example, three steps
        // of 100 that each add one period give addedAccumDepre 300 and reStartAddedDepredAmount 3.
        sum.merge("addedAccumDepre", nvl(finCard.getBigDecimal("monthdepre")), BigDecimal::add);
        sum.merge("reStartAddedDepredAmount", nvl(finCard.getBigDecimal("addidepreamount")), BigDecimal::add);
      }
      DynamicObject next = group.getOffsetPeriod(periodId, 1);
      if (next == null) {
        break;
      }
      periodId = next.getLong("id");
    }
    return result;
  }

  private DynamicObject loadBook(long orgId, long depreUseId) {
    DynamicObject book = BusinessDataServiceHelper.loadSingle("fa_assetbook",
        new QFilter[] {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)});
    if (book == null) {
      throw new KDBizException(ResManager.loadKDString("资产账簿不存在。", "DailyDepreImpl_0", "fi-fa-business", new Object[0]));
    }
    return book;
  }

  /** 账簿当前期间生效、未在当前期间之前清理的已审核卡片 */
  private Set<Long> queryFinCardIds(DynamicObject book, long curPeriodId, Set<String> numbers) {
    // The number filter is added only for a non-null set, so null selects every card of the book.
    List<QFilter> filters = new ArrayList<>(6);
    filters.add(new QFilter("org", "=", book.get(Fa.id("org"))));
    filters.add(new QFilter("depreuse", "=", book.get(Fa.id("depreuse"))));
    filters.add(new QFilter("endperiod", "=", 99999999999L));
    filters.add(new QFilter("billstatus", "=", "C"));
    filters.add(new QFilter("clearperiod", "=", 0L).or("clearperiod", ">=", curPeriodId));
    if (numbers != null) {
      filters.add(new QFilter("number", "in", numbers));
    }
    Set<Long> ids = new HashSet<>();
    QueryServiceHelper.query("fa_card_fin", "id", filters.toArray(new QFilter[0])).forEach(v -> ids.add(v.getLong("id")));
    return ids;
  }

  private static Map<String, Object> toResult(DynamicObject finCard) {
    // Each result holds the card number plus the RESULT_FIELDS amounts, in the same key form for
    // every caller.
    Map<String, Object> data = new HashMap<>(16);
    data.put("number", finCard.getString("number"));
    for (String field : RESULT_FIELDS) {
      data.put(field, nvl(finCard.getBigDecimal(field)));
    }
    return data;
  }

  private static BigDecimal nvl(BigDecimal value) {
    return value == null ? BigDecimal.ZERO : value;
  }

  /** 折旧预测参数 */
  public static class DeprePredictParam {
    private final long orgId;
    private final long depreUseId;
    private final DynamicObject predictPeriod;
    private final boolean allPeriods;
    private final boolean onlyNeedDepre;
    private final Set<String> numbers;
    private boolean ignoreUseStatus;

    public DeprePredictParam(long orgId, long depreUseId, DynamicObject predictPeriod, boolean allPeriods,
        boolean onlyNeedDepre, Set<String> numbers) {
      this.orgId = orgId;
      this.depreUseId = depreUseId;
      this.predictPeriod = predictPeriod;
      this.allPeriods = allPeriods;
      this.onlyNeedDepre = onlyNeedDepre;
      this.numbers = numbers;
    }

    public long getOrgId() {
      return orgId;
    }

    public long getDepreUseId() {
      return depreUseId;
    }

    public DynamicObject getPredictPeriod() {
      return predictPeriod;
    }

    public boolean isAllPeriods() {
      return allPeriods;
    }

    public boolean isOnlyNeedDepre() {
      return onlyNeedDepre;
    }

    public Set<String> getNumbers() {
      return numbers;
    }

    public boolean isIgnoreUseStatus() {
      return ignoreUseStatus;
    }

    public void setIgnoreUseStatus(boolean ignoreUseStatus) {
      this.ignoreUseStatus = ignoreUseStatus;
    }
  }
}

/*
 * Computes one period's depreciation for a financial card that is charged per period. depre first
 * snapshots the card's values from before this period's charge, asks canDepre whether the period
 * is charged, and then runs calcDepre. calcDepre calls periodDepre once per period, counting any
 * catch-up periods. writeBack stores the amounts and the period-over-period changes, which it
 * derives from the earlier versions in bizInfoLst. Set the option setters before calling depre;
 * the getters reflect only the last depre call. The book supplies precision, parameters, periods
 * and a shared object pool for lookups.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.DepreTimeEnum;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaDepreUtil;

/* 按期间折旧的卡片
 *
 * 折旧方法类型（fa_depremethod.type）：1 按年折旧率表，3 双倍余额递减法，4 年数总和法，5 工作量法，
 * 其余按平均年限法（剩余可折旧额 / 剩余期间数）。preusingamount、depredamount 为期间数（工作量法为工作量）。
 */
public class DepreCard implements DepreAlgoInter {

  /**
   * Values of fa_depremethod.type that select a formula in periodDepre; any other type, including
   * null, takes the remainder-divided-by-remaining-periods branch.
   */
  protected static final String TYPE_YEAR_RATE = "1";
  protected static final String TYPE_DOUBLE_DECLINING = "3";
  protected static final String TYPE_SUM_OF_YEARS = "4";
  protected static final String TYPE_WORKLOAD = "5";

  protected static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

  protected final DynamicObject finCard;
  protected final DepreBook book;

  /**
   * Set by canDepre, forced back to false when calcDepre returns null, and written to isneeddepre
   * and the update parameters.
   */
  protected boolean needDepre;
  protected BigDecimal predictDepre = BigDecimal.ZERO;
  /**
   * Collects card messages, such as a missing depreciation method; getAlterStr exposes the text.
   */
  protected final StringBuilder alterSb = new StringBuilder();

  protected boolean ignoreDecVal;
  protected Date dispatchDate;
  protected Date dynamicBeginDate;
  protected boolean initFromFinCard;
  protected boolean clearPreDepre;
  protected Date clearPreBizDate;
  protected boolean ignoreUseStatus;
  protected List<FaBizInfo> bizInfoLst = new ArrayList<>();

  // 本期折旧前的值
  protected BigDecimal originalVal;
  protected BigDecimal baseAccumDepre;
  protected BigDecimal baseDepredAmount;
  protected BigDecimal baseYearDepre;
  protected BigDecimal decVal;
  protected BigDecimal preResidualVal;
  protected BigDecimal preUsingAmount;
  /**
   * Asset policy loaded by canDepre; getDepreTime reads it, so before canDepre runs the
   * depreciation time falls back to NEW.
   */
  protected DynamicObject policy;

  public DepreCard(DynamicObject finCard, DepreBook book) {
    this.finCard = finCard;
    this.book = book;
  }

  @Override
  public void depre() {
    BigDecimal monthDepre = bd("monthdepre");
    this.originalVal = bd("originalval");
    // Removing the current monthdepre makes depre repeatable within a period, because a second run
    // starts from the same base instead of adding the charge twice. For example, accumdepre 500
    // with monthdepre 50 gives a base of 450.
    this.baseAccumDepre = bd("accumdepre").subtract(monthDepre);
    // Same base rule for the period count: periods (or workload) added by a previous run of this
    // period are taken off before recomputing.
    this.baseDepredAmount = bd("depredamount").subtract(bd("addidepreamount"));
    this.baseYearDepre = bd("addupyeardepre").subtract(monthDepre);
    // With ignoreDecVal the impairment reserve counts as zero, which enlarges the depreciable
    // remainder.
    this.decVal = ignoreDecVal ? BigDecimal.ZERO : bd("decval");
    this.preResidualVal = bd("preresidualval");
    this.preUsingAmount = bd("preusingamount");

    this.needDepre = canDepre();
    // A null from calcDepre (no workload entered, nothing left to charge) also clears needDepre.
    // Zeros are then written back, so amounts left by an earlier run in this period do not
    // survive.
    BigDecimal[] result = needDepre ? calcDepre() : null;
    if (result == null) {
      needDepre = false;
      result = new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
    }
    writeBack(result[0], result[1], result[2]);
  }

  /** 本期是否计提：资产政策、使用状态、折旧时机（新增当期 / 清理当期）、清理期间 */
  protected boolean canDepre() {
    policy = getPolicy();
    if (policy.getBoolean("nodepre")) {
      return false;
    }
    DynamicObject useStatus = getRealCard().getDynamicObject("usestatus");
    if (!ignoreUseStatus && useStatus != null && !useStatus.getBoolean("isdepre")) {
      return false;
    }
    // A missing method is reported only when both the loaded reference and its id are absent.
    if (finCard.getDynamicObject("depremethod") == null && finCard.getLong("depremethod_id") == 0L) {
      alterSb.append(String.format(ResManager.loadKDString("资产编码“%s”没有折旧方法。", "DepreCard_2",
          "fi-fa-business", new Object[0]), getCardNumber()));
      return false;
    }
    DepreTimeEnum depreTime = getDepreTime();
    long curPeriodId = book.getCurPeriod().getLong("id");
    Date startDate = getStartDate();
    // A null start date counts as before the period (-1), so it never blocks depreciation.
    int cmpStart = startDate == null ? -1 : book.getPeriodGroup().dateCmpToPeriod(startDate, book.getCurPeriod());
    // A start date after the current period always blocks. With depreciation time CLEAR, a start
    // date inside the current period blocks too.
    if (cmpStart > 0 || (cmpStart == 0 && depreTime == DepreTimeEnum.CLEAR)) {
      return false;
    }
    long clearPeriodId = finCard.getLong("clearperiod_id");
    if (book.isClearValueDepre()) {
      // 清理后重启补提：清理当期只在清理时未计提（新增当期计提）时补提，之后各期都提
      return clearPeriodId != curPeriodId || depreTime == DepreTimeEnum.NEW;
    }
    // A card cleared in an earlier period is no longer charged.
    if (clearPeriodId != 0L && clearPeriodId < curPeriodId) {
      return false;
    }
    // In the clearing period, or when clearPreDepre is set, a card whose depreciation time is NEW
    // is not charged, and a CLEAR card is charged.
    boolean clearNow = clearPreDepre || clearPeriodId == curPeriodId;
    return !(clearNow && depreTime == DepreTimeEnum.NEW);
  }

  /**
   * 计算本期折旧：返回 {本期折旧额, 其中补提的以前期间折旧, 本期增加的已折旧期间数（工作量）}；null 表示本期不提。
   */
  protected BigDecimal[] calcDepre() {
    String type = getDepreMethodType();
    BigDecimal periodAmount = BigDecimal.ONE;
    int catchUp = 0;
    // The workload method uses this period's recorded workload as the unit count. Other methods
    // use one period and may add catch-up periods.
    if (TYPE_WORKLOAD.equals(type)) {
      BigDecimal workload = book.getCardtoworkloadMap().get(FaDepreUtil.getWorkLoadKey(book.getOrg().getPkValue(),
          book.getDepreUse().getPkValue(), getRealCard().get("masterid"), book.getCurPeriod().getPkValue()));
      if (workload == null) {
        // 本期没有录入工作量
        return null;
      }
      periodAmount = workload;
    } else {
      catchUp = getCatchUpPeriods();
    }
    BigDecimal remainValue = remainValue(baseAccumDepre);
    // Periods (or workload) still left in the expected life after the periods already taken.
    BigDecimal remainAmount = preUsingAmount.subtract(baseDepredAmount);
    if (remainAmount.signum() <= 0) {
      // 已提满期间仍有余额
      if (remainValue.signum() > 0 && (book.isHasBalanceNoDeprePeriod() || book.isHasValueDepreIsNetamountLargePreresidualval())) {
        // When a book parameter allows it, the whole rounded remainder is charged at once, with no
        // catch-up and no added periods.
        return new BigDecimal[] {round(remainValue), BigDecimal.ZERO, BigDecimal.ZERO};
      }
      return null;
    }
    if (remainValue.signum() <= 0) {
      // 已无可折旧余额，仍有使用期间时按参数计提 0 并计期间数
      return book.isNoDepreAMtHasUsingAmt2Depre()
          ? new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, periodAmount.min(remainAmount)} : null;
    }
    BigDecimal total = BigDecimal.ZERO;
    BigDecimal his = BigDecimal.ZERO;
    BigDecimal accum = baseAccumDepre;
    BigDecimal used = baseDepredAmount;
    // Runs catchUp + 1 times. The first catchUp passes are earlier periods and are also summed
    // into his; the last pass is the current period. Each rounded amount feeds accum and used for
    // the next pass. For example, catchUp 2 at 100 per period gives total 300, his 200 and an
    // added amount of 3.
    for (int i = 0; i <= catchUp; i++) {
      BigDecimal depre = round(periodDepre(type, accum, used, periodAmount));
      total = total.add(depre);
      if (i < catchUp) {
        his = his.add(depre);
      }
      accum = accum.add(depre);
      used = used.add(periodAmount);
    }
    return new BigDecimal[] {total, his, periodAmount.multiply(BigDecimal.valueOf(catchUp + 1L))};
  }

  /** 一个期间（或一段工作量）的折旧额 */
  protected BigDecimal periodDepre(String type, BigDecimal accum, BigDecimal used, BigDecimal periodAmount) {
    int scale = book.calcPrecision;
    BigDecimal remainValue = remainValue(accum);
    BigDecimal remainAmount = preUsingAmount.subtract(used);
    if (remainValue.signum() <= 0) {
      return BigDecimal.ZERO;
    }
    // When the periods left are no more than this period's amount, the full remainder is charged,
    // so the asset ends at its expected residual value.
    if (remainAmount.compareTo(periodAmount) <= 0) {
      // 最后一期提足
      return remainValue;
    }
    BigDecimal yearCount = book.getYearPeriodCount();
    BigDecimal depre;
    if (TYPE_DOUBLE_DECLINING.equals(type)) {
      // 最后两年改按平均年限法
      if (remainAmount.compareTo(yearCount.multiply(BigDecimal.valueOf(2))) <= 0) {
        depre = remainValue.divide(remainAmount, scale, RoundingMode.HALF_UP);
      } else {
        BigDecimal years = preUsingAmount.divide(yearCount, scale, RoundingMode.HALF_UP);
        // The charge is 2 × (original − accumulated − impairment) / (years × periods per year).
        // For example, original 12000, nothing accumulated, 60 periods at 12 a year: years 5,
        // charge 24000 / 60 = 400.
        depre = originalVal.subtract(accum).subtract(decVal).multiply(BigDecimal.valueOf(2))
            .divide(years.multiply(yearCount), scale, RoundingMode.HALF_UP);
      }
    } else if (TYPE_SUM_OF_YEARS.equals(type)) {
      // Total years round up and used years round down, so one fraction (years − usedYears) /
      // sumOfYears covers the whole current year and is split evenly over its periods. For
      // example, 60 periods at 12 a year with 0 used: years 5, sum 15, and a depreciable 9000
      // gives 9000 × 5 / (15 × 12) = 250.
      int years = preUsingAmount.divide(yearCount, 0, RoundingMode.UP).intValue();
      int usedYears = used.divide(yearCount, 0, RoundingMode.DOWN).intValue();
      BigDecimal sumOfYears = BigDecimal.valueOf((long) years * (years + 1) / 2);
      depre = originalVal.subtract(decVal).subtract(preResidualVal).multiply(BigDecimal.valueOf((long) years - usedYears))
          .divide(sumOfYears.multiply(yearCount), scale, RoundingMode.HALF_UP);
    } else if (TYPE_YEAR_RATE.equals(type)) {
      // The table rate is a percentage applied to original minus residual, hence the division by
      // 100.
      depre = originalVal.subtract(preResidualVal).multiply(getYearRatePeriodRate(used))
          .divide(HUNDRED, scale, RoundingMode.HALF_UP);
    } else {
      // 平均年限法、工作量法：剩余可折旧额 / 剩余期间数（工作量）× 本期期间数（工作量）
      depre = remainValue.multiply(periodAmount).divide(remainAmount, scale, RoundingMode.HALF_UP);
    }
    // The charge never exceeds the depreciable remainder.
    return depre.min(remainValue);
  }

  /** 按年折旧率表：第 n 年第 m 期的期折旧率（没有期折旧率时按年折旧率平分到各期） */
  private BigDecimal getYearRatePeriodRate(BigDecimal used) {
    int yearCount = book.getYearPeriodCount().intValue();
    // used counts the periods already taken. For example, used 13 with 12 periods a year gives
    // year 2 and index 1, which is the second period of that year.
    int yearNumber = used.intValue() / yearCount + 1;
    int periodIndex = used.intValue() % yearCount;
    // Cached in the book's object pool under the group fa_depremethod, so repeated cards with the
    // same method share one load.
    DynamicObject method = (DynamicObject) book.objPool.get(getDepreMethodId(), "fa_depremethod",
        id -> BusinessDataServiceHelper.loadSingle(id, "fa_depremethod"));
    if (method == null) {
      return BigDecimal.ZERO;
    }
    for (DynamicObject year : method.getDynamicObjectCollection("entry_year")) {
      if (year.getInt("yearnumber") == yearNumber) {
        DynamicObjectCollection periodRows = year.getDynamicObjectCollection("entry_period");
        if (periodIndex < periodRows.size()) {
          return periodRows.get(periodIndex).getBigDecimal("perioddeprerate");
        }
        // When the year has no row for this period index, the yearly rate is split evenly across
        // the year's periods.
        return year.getBigDecimal("yeardeprerate").divide(BigDecimal.valueOf(yearCount), book.calcPrecision, RoundingMode.HALF_UP);
      }
    }
    // A year number missing from the table gives a rate of zero, so nothing is charged.
    return BigDecimal.ZERO;
  }

  /**
   * 补提期间数：本期新增、入账日期在以前期间且从未折旧过的卡片，补提开始折旧期间到上期的折旧。
   */
  protected int getCatchUpPeriods() {
    // There is no catch-up when the card is initialised from itself, periods were already taken,
    // earlier versions exist, or the card has no period id. Only a first depreciation catches up.
    if (initFromFinCard || baseDepredAmount.signum() != 0 || !bizInfoLst.isEmpty() || finCard.getLong("period_id") == 0L) {
      return 0;
    }
    Date startDate = getStartDate();
    PeriodGroup group = book.getPeriodGroup();
    DynamicObject startPeriod = group.getPeriod(startDate, null);
    if (startPeriod == null) {
      return 0;
    }
    // For example, a start in period 3 with period 6 current gives 3 catch-up periods under NEW
    // (3, 4, 5). Under CLEAR it gives 2, because the start period itself is not charged.
    int diff = group.periodDiff(startPeriod.getLong("id"), book.getCurPeriod().getLong("id"));
    if (getDepreTime() == DepreTimeEnum.CLEAR) {
      diff--;
    }
    // A start after the current period gives a negative difference, which becomes zero.
    return Math.max(diff, 0);
  }

  protected BigDecimal remainValue(BigDecimal accum) {
    // Depreciable remainder = original − accumulated − impairment − expected residual; it may be
    // negative.
    return originalVal.subtract(accum).subtract(decVal).subtract(preResidualVal);
  }

  protected BigDecimal round(BigDecimal amount) {
    // Rounds to the book's amount precision, using half-up or truncation depending on the book's
    // rounding parameter.
    return amount.setScale(book.precision, book.isMonthDepreAmountR() ? RoundingMode.HALF_UP : RoundingMode.DOWN);
  }

  /** 把本期结果写回财务卡片 */
  protected void writeBack(BigDecimal monthDepre, BigDecimal hisAddDepre, BigDecimal addAmount) {
    this.predictDepre = monthDepre;
    BigDecimal accumDepre = baseAccumDepre.add(monthDepre);
    BigDecimal netWorth = originalVal.subtract(accumDepre);
    finCard.set("monthdepre", monthDepre);
    finCard.set("hisadddepreamt", hisAddDepre);
    // The period charge as a percentage of original value, to six decimals. A zero original value
    // gives 0 instead of dividing by zero.
    finCard.set("deprerate", originalVal.signum() == 0 ? BigDecimal.ZERO
        : monthDepre.multiply(HUNDRED).divide(originalVal, 6, RoundingMode.HALF_UP));
    finCard.set("addidepreamount", addAmount);
    // depredamount is rebuilt from the base, so rerunning depre in the same period does not double
    // the count.
    finCard.set("depredamount", baseDepredAmount.add(addAmount));
    finCard.set("accumdepre", accumDepre);
    finCard.set("addupyeardepre", baseYearDepre.add(monthDepre));
    finCard.set("networth", netWorth);
    // Net amount also deducts the impairment reserve, which is zero under ignoreDecVal.
    finCard.set("netamount", netWorth.subtract(decVal));
    finCard.set("isneeddepre", needDepre);

    // 与上期、上年末的卡片版本比较得出本期变动
    PeriodGroup group = book.getPeriodGroup();
    long curPeriodId = book.getCurPeriod().getLong("id");
    // Looks up the versions valid in the previous period and in the last period of the previous
    // year. With no such version, the whole current value counts as the change.
    DynamicObject prePeriod = group.getOffsetPeriod(curPeriodId, -1);
    FaBizInfo pre = prePeriod == null ? null : findBizInfo(prePeriod.getLong("id"));
    DynamicObject preYearEnd = group.getLastPeriodOfPreYear(curPeriodId);
    FaBizInfo yearBegin = preYearEnd == null ? null : findBizInfo(preYearEnd.getLong("id"));
    finCard.set("monthorigvalchg", pre == null ? originalVal : originalVal.subtract(pre.getOriginalVal()));
    finCard.set("yearorigvalchg", yearBegin == null ? originalVal : originalVal.subtract(yearBegin.getOriginalVal()));
    // The accumulated change uses the base from before this period's charge, not accumDepre.
    finCard.set("monthaccumdeprechg", pre == null ? baseAccumDepre : baseAccumDepre.subtract(pre.getAccumDepre()));
    finCard.set("monthdeprechg", pre == null ? monthDepre : monthDepre.subtract(pre.getMonthDepre()));
  }

  /**
   * Returns the first version whose half-open range contains the period, so the list order decides
   * which version wins if ranges overlap.
   */
  private FaBizInfo findBizInfo(long periodId) {
    for (FaBizInfo info : bizInfoLst) {
      if (info.validIn(periodId)) {
        return info;
      }
    }
    return null;
  }

  /**
   * Resolves the asset policy from the physical card's category long number, looked up in the
   * book's policy cache. A missing category or policy throws KDBizException, which stops depre for
   * this card.
   */
  protected DynamicObject getPolicy() {
    DynamicObject realCard = getRealCard();
    Object assetCatId = realCard.get("assetcat_id");
    DynamicObject cate = (DynamicObject) book.objPool.get(assetCatId, "fa_assetcategory",
        id -> QueryServiceHelper.queryOne("fa_assetcategory", "id, longnumber", new QFilter("id", "=", id).toArray()));
    if (cate == null) {
      throw new KDBizException(String.format(ResManager.loadKDString("资产编码“%s”对应的资产类别为空。", "DepreCard_0",
          "fi-fa-business", new Object[0]), realCard.getString("number")));
    }
    DynamicObject assetPolicy = AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(cate.getString("longnumber"), book.getAssetPolicyCache());
    if (assetPolicy == null) {
      throw new KDBizException(String.format(ResManager.loadKDString("资产编码“%s”对应的资产类别没有配置资产政策。", "DepreCard_1",
          "fi-fa-business", new Object[0]), realCard.getString("number")));
    }
    return assetPolicy;
  }

  protected DepreTimeEnum getDepreTime() {
    String depreTime = policy == null ? null : policy.getString("depretime");
    // A blank depretime defaults to NEW; any other string must match a DepreTimeEnum constant
    // name, or valueOf throws.
    return depreTime == null || depreTime.isEmpty() ? DepreTimeEnum.NEW : DepreTimeEnum.valueOf(depreTime);
  }

  /** 开始折旧的日期：本期调入的卡片取调入日期，否则取财务入账日期 */
  protected Date getStartDate() {
    return dispatchDate != null ? dispatchDate : finCard.getDate("finaccountdate");
  }

  protected Object getDepreMethodId() {
    DynamicObject method = finCard.getDynamicObject("depremethod");
    return method != null ? method.getPkValue() : finCard.get("depremethod_id");
  }

  /**
   * Prefers the type on the loaded method. Otherwise it queries only id and type, cached under the
   * group fa_depremethod_type so it stays apart from the full method objects cached under
   * fa_depremethod.
   */
  protected String getDepreMethodType() {
    DynamicObject method = finCard.getDynamicObject("depremethod");
    String type = method == null ? null : method.getString("type");
    if (type == null || type.isEmpty()) {
      DynamicObject row = (DynamicObject) book.objPool.get(getDepreMethodId(), "fa_depremethod_type",
          id -> QueryServiceHelper.queryOne("fa_depremethod", "id, type", new QFilter("id", "=", id).toArray()));
      type = row == null ? null : row.getString("type");
    }
    return type;
  }

  protected BigDecimal bd(String field) {
    BigDecimal value = finCard.getBigDecimal(field);
    return value == null ? BigDecimal.ZERO : value;
  }

  @Override
  public boolean isNeedDepre() {
    return needDepre;
  }

  @Override
  public DynamicObject getFinCard() {
    return finCard;
  }

  @Override
  public DynamicObject getRealCard() {
    return finCard.getDynamicObject("realcard");
  }

  @Override
  public String getCardNumber() {
    return finCard.getString("number");
  }

  @Override
  public BigDecimal getPredictDepre() {
    return predictDepre;
  }

  @Override
  public String getAlterStr() {
    return alterSb.toString();
  }

  @Override
  public Object[] getUpdateDBParam() {
    return new Object[] {finCard.get("monthdepre"), finCard.get("hisadddepreamt"), finCard.get("deprerate"),
        finCard.get("depredamount"), finCard.get("addidepreamount"), finCard.get("accumdepre"), finCard.get("addupyeardepre"),
        finCard.get("networth"), finCard.get("netamount"), needDepre ? "1" : "0", finCard.get("monthorigvalchg"),
        finCard.get("monthdeprechg"), finCard.get("yearorigvalchg"), finCard.get("monthaccumdeprechg"), finCard.get("id")};
  }

  public Date getDynamicBeginDate() {
    return dynamicBeginDate;
  }

  @Override
  public void setIgnoreDecVal(boolean ignoreDecVal) {
    this.ignoreDecVal = ignoreDecVal;
  }

  @Override
  public void setDispatchDate(Date dispatchDate) {
    this.dispatchDate = dispatchDate;
  }

  @Override
  public void setDynamicBeginDate(Date dynamicBeginDate) {
    this.dynamicBeginDate = dynamicBeginDate;
  }

  @Override
  public void setInitFromFinCard(boolean initFromFinCard) {
    this.initFromFinCard = initFromFinCard;
  }

  @Override
  public void setClearPreDepre(boolean clearPreDepre) {
    this.clearPreDepre = clearPreDepre;
  }

  @Override
  public void setClearPreBizDate(Date clearPreBizDate) {
    this.clearPreBizDate = clearPreBizDate;
  }

  @Override
  public void setIgnoreUseStatus(boolean ignoreUseStatus) {
    this.ignoreUseStatus = ignoreUseStatus;
  }

  @Override
  public void setBizInfoLst(List<FaBizInfo> bizInfoLst) {
    this.bizInfoLst = bizInfoLst;
  }
}

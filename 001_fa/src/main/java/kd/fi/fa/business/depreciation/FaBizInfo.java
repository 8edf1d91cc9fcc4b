/*
 * Holds one earlier version of a financial card as read-only values: its validity range of period
 * ids plus its original value, accumulated depreciation, period charge and impairment. DepreCard
 * picks versions by period to compute changes.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;

/**
 * 卡片的一个历史版本（本期之前生效的财务卡片）：生效的业务期间 [bizPeriodId, endPeriodId) 内的原值、
 * 累计折旧、月折旧额与减值准备。折旧时用它算本月/本年的原值变动、累计折旧变动和折旧额变动。
 */
public class FaBizInfo {

  private final long bizPeriodId;
  private final long endPeriodId;
  private final BigDecimal originalVal;
  private final BigDecimal accumDepre;
  private final BigDecimal monthDepre;
  private final BigDecimal decVal;

  public FaBizInfo(long bizPeriodId, long endPeriodId, BigDecimal originalVal, BigDecimal accumDepre,
      BigDecimal monthDepre, BigDecimal decVal) {
    this.bizPeriodId = bizPeriodId;
    this.endPeriodId = endPeriodId;
    this.originalVal = originalVal;
    this.accumDepre = accumDepre;
    this.monthDepre = monthDepre;
    this.decVal = decVal;
  }

  /** 该版本在期间 periodId 是否生效 */
  public boolean validIn(long periodId) {
    // The range is half-open: bizPeriodId 5 with endPeriodId 8 is valid in 5, 6 and 7 but not in
    // 8. The comparison uses raw id values, so it relies on ids increasing with period order.
    return bizPeriodId <= periodId && periodId < endPeriodId;
  }

  public long getBizPeriodId() {
    return bizPeriodId;
  }

  public long getEndPeriodId() {
    return endPeriodId;
  }

  public BigDecimal getOriginalVal() {
    return originalVal;
  }

  public BigDecimal getAccumDepre() {
    return accumDepre;
  }

  public BigDecimal getMonthDepre() {
    return monthDepre;
  }

  public BigDecimal getDecVal() {
    return decVal;
  }
}

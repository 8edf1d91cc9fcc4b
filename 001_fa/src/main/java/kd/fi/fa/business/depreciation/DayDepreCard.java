/*
 * Day-based depreciation for one financial card. calcDepre counts the inclusive days of this
 * period during which the card depreciates, caps them at the days left, and spreads the remaining
 * value over the remaining days. It returns null when there is nothing to book, otherwise {amount,
 * catch-up part of the amount, days used}.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.common.util.Fa;

/* 按日折旧的卡片（折旧方法类型 51）
 *
 * preusingamount、depredamount 为天数。本期折旧天数从 max(期间开始日期, 开始折旧日期) 到
 * min(折旧截止日期, 清理业务日期)，两端都算；日折旧额 = 剩余可折旧额 / 剩余天数。
 */
public class DayDepreCard extends DepreCard {

  public DayDepreCard(DynamicObject finCard, DepreBook book) {
    super(finCard, book);
  }

  @Override
  protected BigDecimal[] calcDepre() {
    DynamicObject period = book.getCurPeriod();
    Date periodBegin = Fa.getDFDate(period.getDate("begindate"));
    Date startDate = Fa.getDFDate(getStartDate());
    // 本期新增、入账日期在以前期间且从未折旧过的卡片，从入账日期起补提
    boolean catchUp = getCatchUpPeriods() > 0;
    // The card's start date is used when it falls after the period start or when catch-up periods
    // exist, and in the latter case begin may lie before the period.
    Date begin = startDate != null && (catchUp || startDate.after(periodBegin)) ? startDate : periodBegin;
    Date end = book.getDepreEndDate() != null ? Fa.getDFDate(book.getDepreEndDate()) : Fa.getDFDate(period.getDate("enddate"));
    // An earlier clear date cuts the period end short.
    if (clearPreBizDate != null && Fa.getDFDate(clearPreBizDate).before(end)) {
      end = Fa.getDFDate(clearPreBizDate);
    }
    long days = days(begin, end);
    if (days <= 0) {
      return null;
    }
    BigDecimal remainValue = remainValue(baseAccumDepre);
    // Days left are the expected usable days minus the days already depreciated.
    BigDecimal remainDays = preUsingAmount.subtract(baseDepredAmount);
    if (remainDays.signum() <= 0) {
      // Once the days are used up, a positive remaining value is booked in full with zero days,
      // but only under either book setting; otherwise the result is null.
      if (remainValue.signum() > 0 && (book.isHasBalanceNoDeprePeriod() || book.isHasValueDepreIsNetamountLargePreresidualval())) {
        return new BigDecimal[] {round(remainValue), BigDecimal.ZERO, BigDecimal.ZERO};
      }
      return null;
    }
    BigDecimal dayCount = BigDecimal.valueOf(days).min(remainDays);
    if (remainValue.signum() <= 0) {
      return book.isNoDepreAMtHasUsingAmt2Depre() ? new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, dayCount} : null;
    }
    // Covering the last days books the whole remainder. For example, a remaining value of 1000
    // over 100 days with 30 days this period gives 300.
    BigDecimal total = dayCount.compareTo(remainDays) >= 0 ? remainValue
        : round(remainValue.multiply(dayCount).divide(remainDays, book.calcPrecision, RoundingMode.HALF_UP));
    BigDecimal his = BigDecimal.ZERO;
    if (begin.before(periodBegin)) {
      // 期间开始日期之前的天数为补提部分
      BigDecimal hisDays = BigDecimal.valueOf(days(begin, new Date(periodBegin.getTime() - TimeUnit.DAYS.toMillis(1))));
      his = round(total.multiply(hisDays).divide(dayCount, book.calcPrecision, RoundingMode.HALF_UP));
    }
    return new BigDecimal[] {total, his.min(total), dayCount};
  }

  /** 两个日期之间的天数，两端都算 */
  private static long days(Date begin, Date end) {
    // Rounding to whole days absorbs differences that are not exact multiples of 24 hours; for
    // example, Jan 1 to Jan 31 gives 30 + 1 = 31.
    return Math.round((end.getTime() - begin.getTime()) / (double) TimeUnit.DAYS.toMillis(1)) + 1;
  }
}

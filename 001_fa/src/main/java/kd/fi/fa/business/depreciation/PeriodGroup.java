/*
 * Loads the non-adjustment periods of one period type, ordered by begin date and then id, and
 * indexes them by id. Lookups, offsets and differences therefore work on list position, not on id
 * values. yearPeriodCount is the largest number of periods found in any single year. The
 * depreciation code uses this class to step from period to period, count catch-up periods and
 * compare dates with periods.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 一个期间类型下的全部会计期间（不含调整期），按开始日期排序；折旧按它找期间、比较日期和数期间。
 */
public class PeriodGroup {

  private final List<DynamicObject> periods = new ArrayList<>();
  private final Map<Long, Integer> id2Index = new HashMap<>();
  private final BigDecimal yearPeriodCount;

  public PeriodGroup(Object periodTypeId) {
    String fields = Fa.comma("id", "number", "name", "periodyear", "periodnumber", "begindate", "enddate", "isadjustperiod");
    for (DynamicObject period : QueryServiceHelper.query("bd_period", fields,
        new QFilter[] {new QFilter("periodtype", "=", periodTypeId)}, "begindate, id")) {
      if (!period.getBoolean("isadjustperiod")) {
        // The index is the position in the filtered list, so adjustment periods never count in
        // offsets or differences.
        id2Index.put(period.getLong("id"), periods.size());
        periods.add(period);
      }
    }
    Map<Integer, Integer> countByYear = new HashMap<>();
    int max = 0;
    for (DynamicObject period : periods) {
      // merge returns the running count for that year. For example, one year with 12 periods and
      // another with 5 gives 12.
      max = Math.max(max, countByYear.merge(period.getInt("periodyear"), 1, Integer::sum));
    }
    // 没有期间数据时按 12 期计
    this.yearPeriodCount = BigDecimal.valueOf(max == 0 ? 12 : max);
  }

  /** 账簿的折旧周期下，一年的期间数 */
  public BigDecimal getYearPeriodCount() {
    return yearPeriodCount;
  }

  /** 日期所在的期间；没有时返回 defaultPeriod */
  public DynamicObject getPeriod(Date date, DynamicObject defaultPeriod) {
    if (date != null) {
      // Linear scan that returns the first period whose begin-to-end range contains the date.
      for (DynamicObject period : periods) {
        if (dateCmp(date, period) == 0) {
          return period;
        }
      }
    }
    return defaultPeriod;
  }

  public DynamicObject getPeriodById(long periodId) {
    Integer index = id2Index.get(periodId);
    return index == null ? null : periods.get(index);
  }

  /** 相对 period 偏移 offset 个期间的期间（负数往前），越界返回 null */
  public DynamicObject getOffsetPeriod(long periodId, int offset) {
    Integer index = id2Index.get(periodId);
    if (index == null || index + offset < 0 || index + offset >= periods.size()) {
      return null;
    }
    return periods.get(index + offset);
  }

  /** 从 fromPeriodId 到 toPeriodId 相隔的期间数（to 在 from 之后为正） */
  public int periodDiff(long fromPeriodId, long toPeriodId) {
    Integer from = id2Index.get(fromPeriodId);
    Integer to = id2Index.get(toPeriodId);
    if (from == null || to == null) {
      // An unknown id on either side gives 0 rather than an error.
      return 0;
    }
    return to - from;
  }

  /** 上一年最后一个期间（当前期间为该年第一期时即上一期），没有时返回 null */
  public DynamicObject getLastPeriodOfPreYear(long periodId) {
    DynamicObject period = getPeriodById(periodId);
    if (period == null) {
      return null;
    }
    // Walks back to the nearest period with a smaller year number, which is the latest period of
    // any earlier year.
    for (int i = id2Index.get(periodId) - 1; i >= 0; i--) {
      if (periods.get(i).getInt("periodyear") < period.getInt("periodyear")) {
        return periods.get(i);
      }
    }
    return null;
  }

  /**
   * 日期与期间比较：早于期间开始日期为 -1，在期间内为 0，晚于期间结束日期为 1。
   */
  public int dateCmpToPeriod(Date date, DynamicObject period) {
    // Uses this group's loaded copy when the id is known, so the begin and end dates are present.
    // Otherwise the passed object itself must carry them.
    DynamicObject fullPeriod = period == null ? null : getPeriodById(period.getLong("id"));
    return dateCmp(date, fullPeriod == null ? period : fullPeriod);
  }

  private static int dateCmp(Date date, DynamicObject period) {
    Date day = Fa.getDFDate(date);
    if (day.compareTo(Fa.getDFDate(period.getDate("begindate"))) < 0) {
      return -1;
    }
    // The end date is inclusive: a date on the end date compares as 0.
    return day.compareTo(Fa.getDFDate(period.getDate("enddate"))) > 0 ? 1 : 0;
  }
}

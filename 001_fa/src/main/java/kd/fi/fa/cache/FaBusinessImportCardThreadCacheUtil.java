package kd.fi.fa.cache;

import kd.bos.cache.ThreadCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Values that card import and card sync read many times in one thread, cached in the thread.
 */
public class FaBusinessImportCardThreadCacheUtil {

    /** 按年期间类型数: how many regular (not adjustment) periods the period type has in the year. */
    public static int getYearPeriodType(int year, long periodTypeId) {
        return ThreadCache.get("fa_yearPeriodType_" + year + "_" + periodTypeId,
                () -> QueryServiceHelper.query("bd_period", "id", new QFilter[] {
                        new QFilter("periodtype", "=", periodTypeId), new QFilter("periodyear", "=", year),
                        new QFilter("isadjustperiod", "=", false)}).size());
    }
}

/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.fi.bd.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Periods are bd_period objects of the store; ids rise with time within a period type. */
public class PeriodUtil {
    /** The period before the given one in the same period type; null when none. */
    public static DynamicObject getPreviousPeriod(Long periodId, boolean includeAdjust) {
        DynamicObject cur = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        if (cur == null) {
            return null;
        }
        QFilter filter = new QFilter("id", "<", periodId).and("periodtype", "=", cur.getLong("periodtype.id"));
        if (!includeAdjust) {
            filter.and("isadjustperiod", "=", false);
        }
        DynamicObject[] load = BusinessDataServiceHelper.load("bd_period", "id,number,name,periodtype,periodyear,periodnumber,begindate,enddate",
                filter.toArray(), "id desc", 1);
        return load.length == 0 ? null : load[0];
    }
}

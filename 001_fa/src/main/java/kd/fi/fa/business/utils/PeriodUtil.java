/*
 * Looks up accounting periods in the "bd_period" entity by id, id range, date, period type, or the
 * period type of an organization's asset book, and derives counts, years and period numbers from
 * them. Several methods treat ascending id order as period order within a period type, so the next
 * period and the distance between two periods are both found by comparing ids. Lookups by date
 * skip adjustment periods, and getPeriodByDate caches its answer for the current thread; the
 * book-based methods read the period type from "fa_assetbook" first and then reuse that date
 * lookup. When nothing matches, some methods return null or 0 and others throw KDBizException.
 */
package kd.fi.fa.business.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.common.util.Fa;

public class PeriodUtil {

    /**
     * Fields loaded for the successor period returned by getNextPeriod.
     */
    private static final String COMM_FIELDS = "id,periodtype,begindate,enddate";

    /**
     * Returns ids in [startPeriodId, endPeriodId], ascending and across all period types. Because
     * isadjustperiod must equal includeAdjust, passing true matches only adjustment periods and
     * false only regular ones.
     */
    public static List<Long> queryPeriodIdRange(long startPeriodId, long endPeriodId, boolean includeAdjust){
        QFilter[] filters = new QFilter[3];
        filters[0]= new QFilter("id",">=",startPeriodId);
        filters[1]= new QFilter("id","<=",endPeriodId);
        filters[2]= new QFilter("isadjustperiod","=",includeAdjust);
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", filters, "id asc");
        return periods.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 获取下期期间
     *
     * @param periodId      当前期间id
     * @param includeAdjust 是否返回调整期
     * @return
     */
    public static DynamicObject getNextPeriod(long periodId, boolean includeAdjust) {
        // The current period supplies the period type that limits the search and the number shown
        // in the error message.
        DynamicObject curPeriod = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        if (curPeriod == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("根据id“%s”未找到期间。", "PeriodUtil_2", "fi-fa-business", new Object[0]), periodId));
        }
        long periodTypeId = curPeriod.getLong("periodtype.id");
        // The successor is the smallest id above the current one within the same period type.
        QFilter filter = new QFilter("id", ">", periodId).and("periodtype", "=", periodTypeId);
        if (!includeAdjust) {
            filter.and("isadjustperiod", "=", false);
        }

        // Sorting by ascending id and taking at most one row yields the immediate successor; e.g.
        // ids 10, 11 (adjustment) and 12 with current 10 give 11 when includeAdjust is true and 12
        // when it is false.
        DynamicObject[] load = BusinessDataServiceHelper.load("bd_period", COMM_FIELDS, filter.toArray(), "id asc", 1);
        // A missing successor is a business error, so callers never receive null from this method.
        if (load == null || load.length == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("请维护会计期间%s的后续期间。", "PeriodUtil_1", "fi-fa-business", new Object[0]), curPeriod.getString("number")));
        }

        return load[0];
    }

    /**
     * Returns only begindate, enddate and id, or null when no period has the id.
     */
    public static DynamicObject getPeriodDynById(Object periodId) {
        QFilter filter = new QFilter("id", "=", periodId);
        String selectFields = Fa.join(",", "begindate", "enddate", "id");
        DynamicObject periodDynObj = QueryServiceHelper.queryOne("bd_period", selectFields, new QFilter[]{filter});
        if (Objects.nonNull(periodDynObj)) {
            return periodDynObj;
        }
        return null;
    }

    /**
     * Returns 0 when no period has the id, so callers cannot tell a missing period from year 0.
     */
    public static int getYearByPeriodId(Object periodId) {
        QFilter filter = new QFilter("id", "=", periodId);
        DynamicObject periodDyn = QueryServiceHelper.queryOne("bd_period", "periodyear", new QFilter[]{filter});
        if (periodDyn != null) {
            return periodDyn.getInt("periodyear");
        }
        return 0;
    }




    /**
     * Field list shared by getBdPeriod and getBdPeriods.
     */
    private static final String selectBdPeriodFields = Fa.comma("id","begindate","enddate");
    /**
     *  按日期查询非调整期的期间, 结果按线程缓存
     * @param date
     * @param selectField
     * @param periodTypeId
     * @return
     */
    public static DynamicObject getPeriodByDate(Date date, String selectField, long periodTypeId) {
        if (date == null) {
            throw new IllegalArgumentException("Illegal args date is null");
        }
        // The key joins the date in milliseconds, the period type and the field list, so the same
        // date read with different fields is queried and cached separately for the life of the
        // thread.
        return ThreadCache.get(date.getTime() + "_" + periodTypeId + "_" + selectField, () -> {
            QFilter beginDateFilter = new QFilter("beginDate", "<=", date);
            QFilter endDateFilter = new QFilter("enddate", ">=", date);
            QFilter periodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
            // The character '0' selects non-adjustment periods here and in the methods below.
            QFilter isAdjustPeriodFilter = new QFilter("isadjustperiod", "=", Character.valueOf('0'));
            return QueryServiceHelper.queryOne("bd_period", selectField, new QFilter[]{beginDateFilter, endDateFilter, periodTypeFilter, isAdjustPeriodFilter});
        });
    }

    /**
     * Maps every non-adjustment period of the type by id; an empty map means the type has no such
     * periods.
     */
    public static Map<Long, DynamicObject> getPeriodMapByType(String selectField, long periodTypeId) {
        Map<Long, DynamicObject> results = new HashMap(16);
        QFilter periodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
        QFilter isAdjustPeriodFilter = new QFilter("isadjustperiod", "=", Character.valueOf('0'));
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", selectField, new QFilter[]{periodTypeFilter, isAdjustPeriodFilter});
        if (CollectionUtils.isEmpty(periods)) {
            return results;
        } else {
            Iterator periodIterator = periods.iterator();

            while(periodIterator.hasNext()) {
                DynamicObject period = (DynamicObject)periodIterator.next();
                Long key = period.getLong("id");
                results.put(key, period);
            }

            return results;
        }
    }

    /**
     * Returns an empty map without querying when the set is empty; ids that match no period are
     * simply absent from the result.
     */
    public static Map<Long, DynamicObject> getPeriodMapByIds(String selectField, Set<Long> periodIds) {
        Map<Long, DynamicObject> results = new HashMap(16);
        if (CollectionUtils.isEmpty(periodIds)) {
            return results;
        } else {
            QFilter filter = new QFilter("id", "in", periodIds);
            DynamicObjectCollection periodObjs = QueryServiceHelper.query("bd_period", selectField, new QFilter[]{filter});
            if (CollectionUtils.isEmpty(periodObjs)) {
                return results;
            } else {
                Iterator periodIterator = periodObjs.iterator();

                while(periodIterator.hasNext()) {
                    DynamicObject period = (DynamicObject)periodIterator.next();
                    Long key = period.getLong("id");
                    results.put(key, period);
                }

                return results;
            }
        }
    }

    /**
     * Uses the same filters as getPeriodByDate but loads the full entity through the loader cache
     * rather than the thread cache, and does not check for a null date.
     */
    public static DynamicObject getPeriodFullObjByDate(Date date, long periodTypeId) {
        QFilter beginDateFilter = new QFilter("beginDate", "<=", date);
        QFilter endDateFilter = new QFilter("enddate", ">=", date);
        QFilter periodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
        QFilter isAdjustPeriodFilter = new QFilter("isadjustperiod", "=", Character.valueOf('0'));
        return BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter[]{beginDateFilter, endDateFilter, periodTypeFilter, isAdjustPeriodFilter});
    }

    /**
     * The organization must have a main asset book and bizDate must fall inside one of its regular
     * periods; otherwise dereferencing book or pd fails.
     */
    public static  long getMainBookBizPeriodPK(Object orgPK, Date bizDate){
        DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook", "periodtype",
                new QFilter[]{new QFilter("org", "=", orgPK), new QFilter("ismainbook", "=", true)});
        // A loaded entity exposes the reference id as "periodtype_id", while the query rows in the
        // sibling methods read it as "periodtype".
        long periodType=book.getLong("periodtype_id");
        DynamicObject pd =  PeriodUtil.getPeriodByDate(bizDate, "id", periodType);
        return pd.getLong("id");
    }

    public static DynamicObject getMainBookYearMonthPeriod(Object orgId, String year, String month) {
        DynamicObject book=  QueryServiceHelper.queryOne("fa_assetbook","periodtype",new
                QFilter[]{
                new QFilter("org","=",orgId),
                new QFilter("ismainbook","=",true)
        });
        long periodType=book.getLong("periodtype");
        StringBuilder sb = new StringBuilder();
        // The period id is built by text concatenation as type, year, "0", month, "0"; e.g. type
        // 4, year "1" and month "2" give 41020. The month is not padded, so "12" yields "…0120".
        sb.append(periodType).append(year).append("0").append(month).append("0");
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(sb.toString()), "bd_period");
        if (period == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("根据id“%s”未找到期间。", "PeriodUtil_2", "fi-fa-business", new Object[0]), sb.toString()));
        }
        return period;
    }

    /**
     * Works like getMainBookBizPeriodPK but selects the book by depreciation use instead of the
     * main-book flag.
     */
    public static  long getBizPeriodPK(Object orgPK, Date bizDate, Long depreuseId){
        DynamicObject book=  QueryServiceHelper.queryOne("fa_assetbook","periodtype",new
                QFilter[]{new QFilter("org","=",orgPK),
                new QFilter("depreuse","=",depreuseId)
        });
        long periodType=book.getLong("periodtype");
        DynamicObject pd =  PeriodUtil.getPeriodByDate(bizDate, "id", periodType);
        return pd.getLong("id");
    }

    public static void updateExistsFaDepreSum(List<Object[]> listUpdatObject){
        if(CollectionUtils.isEmpty(listUpdatObject))
            return;
    }

    /**
     * 获取期间差
     * @param beginPeriodId
     * @param endPeriodId
     * @return
     */
    public static int getDiffBetweenPeriods(long beginPeriodId, long endPeriodId, Object typeId){
        // Counts regular periods of the type with id in (beginPeriodId, endPeriodId]; e.g. begin
        // 10 and end 13 with 11, 12 and 13 all regular gives 3, and equal or reversed ids give 0.
        DynamicObjectCollection col = QueryServiceHelper.query("bd_period", "id",
                new QFilter[] {
                        new QFilter("id", ">", beginPeriodId),
                        new QFilter("id", "<=", endPeriodId),
                        new QFilter("periodtype", "=", typeId),
                        new QFilter("isadjustperiod", "=", false)
                });
        return col.size();
    }

    /**
     * 获取期间差
     * @param begindate
     * @param enddate
     * @return
     */
    public static int getDiffBetweenPeriods(Date begindate, Date enddate,Object periodtypeid){
        // These date lookups do not exclude adjustment periods, unlike getPeriodByDate.
        DynamicObject period1 = QueryServiceHelper.queryOne("bd_period", "id",
                new QFilter[] {
                        new QFilter("periodtype.id", "=", periodtypeid),
                        new QFilter("begindate", "<=", begindate),
                        new QFilter("enddate", ">=", begindate)
                });
        DynamicObject period2 = QueryServiceHelper.queryOne("bd_period", "id",
                new QFilter[] {
                        new QFilter("periodtype.id", "=", periodtypeid),
                        new QFilter("begindate", "<=", enddate),
                        new QFilter("enddate", ">=", enddate)
                });
        // Both dates must fall inside a period of the type, or period1/period2 is null; the result
        // then follows the id-based count above.
        return getDiffBetweenPeriods(period1.getLong("id"),period2.getLong("id"),periodtypeid);
    }

    /**
     * 获取期间序号
     * @param periodId
     * @return
     */
    public static int getPeriodNumberById(long periodId){
        // Returns 0 when no period has the id.
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "periodnumber", new QFilter[]{new QFilter("id", "=", periodId)});
        if (period == null) {
            return 0;
        } else {
            return period.getInt("periodnumber");
        }
    }

    /**
     * Returns id, begindate and enddate, or null when the id matches nothing.
     */
    public static DynamicObject getBdPeriod(Long targetPeriod) {
        QFilter filter2 = new QFilter("id", "=", targetPeriod);
        DynamicObject perioddy = QueryServiceHelper.queryOne("bd_period", selectBdPeriodFields, new QFilter[]{filter2});
        return perioddy;
    }

    /**
     * Ids that match no period are simply absent from the returned rows.
     */
    public static DynamicObjectCollection getBdPeriods(Set<Long> targetPeriods) {
        QFilter filter2 = new QFilter("id", "in", targetPeriods);
        DynamicObjectCollection perioddyList = QueryServiceHelper.query("bd_period", selectBdPeriodFields, new QFilter[]{filter2});
        return perioddyList;
    }


}

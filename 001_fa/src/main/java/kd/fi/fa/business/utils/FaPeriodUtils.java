/*
 * Looks up and compares accounting periods stored in "bd_period", mostly by filtering on period
 * type, fiscal year, id order and the adjustment-period flag. Several methods treat id order
 * within one period type as time order: the "previous" and "n periods back" lookups sort ids
 * descending, and same-year ranges are bounded by the smallest and largest id. Results come back
 * as id lists, as single ids with -1 or 0 meaning "none", or as maps keyed by period type or by
 * "org_depreuse". getStartPeriodBeginDateByOrgIds instead runs two direct SQL queries on the "fa"
 * route and joins their rows in memory.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.common.util.Fa;
import kd.sdk.annotation.SdkDeprecated;

/***
 * 
 * 描述: 会计期间工具类（业务无关性）<br/>
 * 
 */
public class FaPeriodUtils {

    public static final Log logger = LogFactory.getLog(FaPeriodUtils.class);

    /**
     * Decimal divisor of 10^8 used to split a period number into a type part and an eight-digit
     * remainder.
     */
    public static final Long TYPE_PERIOD_L = 100000000L;

    /**
     * 保留期间类型部分，即将期间数字的低8位置为0
     * 
     * @param period 会计期间
     * @return
     */
    public static long retainPeriodType(long period) {
        // Integer division drops the last eight decimal digits and the multiplication restores the
        // scale. For example, 123456789012 / 10^8 = 1234, and 1234 * 10^8 = 123400000000.
        return period / TYPE_PERIOD_L * TYPE_PERIOD_L;
    }

    /**
     * 比较两个会计期大小 0:periodId1=periodId2 1:period1>period2 -1:period1<period2 100：period1与period2无关联
     * 
     * @param periodId1
     * @param periodId2
     * @return
     */
    @SdkDeprecated
    public static int compare2period(long periodId1, long periodId2) {

        // Each branch below overwrites this default, so the initial 1 is never returned unchanged.
        int result = 1;

        DynamicObject period1 = FaBaseDaoFactory.getInstance("bd_period").queryOne(periodId1);
        DynamicObject period2 = FaBaseDaoFactory.getInstance("bd_period").queryOne(periodId2);
        logger.info(String.format("比较这两个会计期间：%s(%s~%s)?%s(%s~%s)", period1.get("name"), period1.get("begindate"),
            period1.get("enddate"), period2.get("name"), period2.get("begindate"), period2.get("enddate")));

        // Identical begin and end dates count as the same period, even when the ids differ.
        if (period1.get("begindate").equals(period2.get("begindate"))
            && period1.get("enddate").equals(period2.get("enddate"))) {
            result = 0;
        } else if (period1.getDate("begindate").after(period2.getDate("enddate"))
            || period1.get("begindate").equals(period2.get("enddate"))) {
            result = 1;
        } else if (period1.getDate("enddate").before(period2.getDate("begindate"))
            || period1.get("enddate").equals(period2.get("begindate"))) {
            result = -1;
        } else {
            result = 100;
            logger.info(String.format("无法比较这两个会计期间：%s(%s~%s)?%s(%s~%s)", period1.get("name"), period1.get("begindate"),
                period1.get("enddate"), period2.get("name"), period2.get("begindate"), period2.get("enddate")));
        }
        return result;
    }

    /**
     * 获取指定期间范围的会计期间id列表
     *
     * @param periodIdStart 开始期间id
     * @param periodIdEnd 结束期间id
     * @return
     */
    @SdkDeprecated
    public static List<Long> getPeriodIdByRange(long periodIdStart, long periodIdEnd) {
        List<Long> result;
        // 先查询出开始期间和结束期间的开始日期和结束日期，用开始期间的期间类型去过滤无关的会计期间，然后按照开始日期和结束日期进行过滤，避免不同期间类型的开始结束日期有问题
        DynamicObject periodStart = FaBaseDaoFactory.getInstance("bd_period").queryOne(periodIdStart);
        DynamicObject periodEnd = FaBaseDaoFactory.getInstance("bd_period").queryOne(periodIdEnd);

        // Keeps periods of the start period's type that lie wholly inside [start.begindate,
        // end.enddate]. If the end period ends before the start period begins, no row matches and
        // the list is empty.
        DynamicObject[] periods = FaBaseDaoFactory.getInstance("bd_period").query("id",
            new QFilter[] {
                new QFilter("periodtype", "=", periodStart.getDynamicObject("periodtype").getPkValue()),
                new QFilter("begindate", ">=", periodStart.getDate("begindate")),
                new QFilter("enddate", "<=", periodEnd.getDate("enddate")) });
        result = new ArrayList<>(periods.length);
        for (DynamicObject elem : periods) {
            result.add((Long)elem.getPkValue());
        }
        return result;
    }

    /**
     * 获取同年期间
     * 
     * @param period
     * @return
     */
    public static List<Long> getSameYearPeriod(DynamicObject period) {
        List<Long> result = new ArrayList<>();
        // Filters on the given period's year and period type, so adjustment periods of that year
        // are included too.
        Long periodYear = period.getLong("periodyear");
        Long periodTypeId = period.getDynamicObject("periodtype").getLong("id");
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("periodyear", "=", periodYear));
        filters.add(new QFilter("periodtype", "=", periodTypeId));
        QFilter[] filterArr = filters.toArray(new QFilter[0]);
        String selectFields = String.join(",", "id");
        DynamicObjectCollection periodDys = QueryServiceHelper.query("bd_period", selectFields, filterArr);
        // With no matches, the empty list created above is returned.
        if (periodDys.size() > 0) {
            result = periodDys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        }
        return result;
    }

    /**
     * 查询同年对应期间的清理日志查询条件
     *
     * @param orgId
     * @param period
     * @return
     */
    public static List<QFilter> getSameYearClearPeriodFilters(Object orgId, DynamicObject period) {
        List<QFilter> filters = new ArrayList<>();
        // Only clearing bills with status C are matched.
        filters.add(new QFilter("billstatus", "=", BillStatus.C.toString()));
        filters.add(new QFilter("org", "=", orgId));
        // Upper bound: clear periods up to and including the given period.
        filters.add(new QFilter("clearperiod", "<=", period.getPkValue()));
        List<Long> periodIds = getSameYearPeriod(period);
        // Narrows further to the id span of the same-year periods. This relies on the ids of one
        // year forming a contiguous range within the period type.
        if (periodIds.size() > 0) {
            Long maxPeriod = Collections.max(periodIds);
            Long minPeriod = Collections.min(periodIds);
            filters.add(new QFilter("clearperiod", "<=", maxPeriod));
            filters.add(new QFilter("clearperiod", ">=", minPeriod));
        } else {
            // Reached only when no same-year period exists; an "in" filter over the empty id list
            // replaces the range.
            filters.add(new QFilter("clearperiod", "in", periodIds));
        }
        return filters;
    }

    /**
     * 查询期间类型上一个会计期间
     *
     * @param curPeriodId
     * @param periodtypeId
     * @return 若无上一期间返回-1
     */
    public static Long getPreviousPeriodId(Long curPeriodId, Long periodtypeId) {

        // Candidates are non-adjustment periods of the same type with a smaller id.
        QFilter[] filters = new QFilter[] {new QFilter("periodtype", "=", periodtypeId), new QFilter("id", "<", curPeriodId),
            new QFilter("isadjustperiod", "=", "0") };
        // Sorting by id descending with a limit of 1 yields the closest earlier id, which is taken
        // as the previous period.
        DynamicObjectCollection periods =
            QueryServiceHelper.query("bd_period", "id", filters, "id desc", 1);

        if (periods.size() > 0) {
            return periods.get(0).getLong("id");
        }

        return -1L;
    }

    /**
     * 取得当前会计期间之前所有（包含本期）非调整期会计期间（根据期间编码查询）
     * 
     * @param curPeriod
     * @return
     */
    public static List<Object> getLessEqualsCuPeriods(DynamicObject curPeriod) {
        // Same type and same fiscal year, non-adjustment, with id up to and including the current
        // one.
        QFilter[] filters = new QFilter[] {new QFilter("periodtype", "=", curPeriod.getLong("periodtype.id")),
            new QFilter("id", "<=", curPeriod.getLong("id")), new QFilter("periodyear", "=", curPeriod.getLong("periodyear")),
            new QFilter("isadjustperiod", "=", "0"), };
        // No sort order is given, and at most 12 ids are returned.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_period", filters, null, 12);
        return ids;
    }

    /**
     * 取得当前会计期间之前所有非调整期会计期间（根据期间编码查询，只取本期之前）
     * 
     * @param periodTypeId
     * @param curPeriodId
     * @return
     */
    public static List<Object> getLessCuPeriods(Long periodTypeId, Long curPeriodId, Long periodYear) {
        // Same as getLessEqualsCuPeriods but strictly before the current id, with the type, id and
        // year passed in directly.
        QFilter[] filters = new QFilter[] {new QFilter("periodtype", "=", periodTypeId), new QFilter("id", "<", curPeriodId),
            new QFilter("periodyear", "=", periodYear), new QFilter("isadjustperiod", "=", "0"), };
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_period", filters, null, 12);
        return ids;
    }

    /**
     * 获取账簿的期间和上期的期间以资产组织分组的Map
     */
    @Deprecated
    public static Map<String, Long[]> getAssetBookPeriodMap(DynamicObjectCollection assetBooks, Date billDate) {
        // Value array: [0] is the period to post into and [1] is the period before it.
        Map<String, Long[]> orgDepreUse2PeriodMap = new HashMap<>(16);
        for (DynamicObject assetBook : assetBooks) {
            Long periodtypeId = assetBook.getLong("periodtype");
            Long[] curchg_prev_Period = new Long[2];
            // Defaults to the book's current period. A non-null billDate replaces it with the
            // non-adjustment period whose date range contains that date.
            long curChgPeriodId = assetBook.getLong("curperiod");
            if (billDate != null) {
                QFilter[] bdPeriodFilters2 = new QFilter[] {new QFilter("periodtype", "=", periodtypeId),
                    new QFilter("isadjustperiod", "=", false),
                    new QFilter("begindate", "<=", billDate),
                    new QFilter("enddate", ">=", billDate)};
                List<Object> chgPeriodList = QueryServiceHelper.queryPrimaryKeys("bd_period", bdPeriodFilters2, null, 1);

                // Throws a business exception when no period covers the date.
                if (chgPeriodList == null || chgPeriodList.size() == 0) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("记账日期“%1$s”不存在对应的期间。", "FaPeriodUtils_0", "fi-fa-business", new Object[0]), billDate));
                }
                curChgPeriodId = (Long)chgPeriodList.get(0);
            }

            // Books with the same org and depreciation use share a key, so the last one processed
            // wins.
            String key = assetBook.getString("org") + "_" + assetBook.getString("depreuse");

            curchg_prev_Period[0] = curChgPeriodId;

            // The previous period is the highest non-adjustment id below the chosen period. Unlike
            // getPreviousPeriodId, a missing one is stored as 0, not -1.
            QFilter[] bdPeriodFilters = new QFilter[] {new QFilter("periodtype", "=", periodtypeId),
                new QFilter("isadjustperiod", "=", false),
                new QFilter("id", "<", curChgPeriodId),};
            DynamicObjectCollection allPeriods =
                QueryServiceHelper.query("bd_period", "id", bdPeriodFilters, "id desc", 1);

            if (allPeriods.size() == 1) {
                DynamicObject prevPeriod = allPeriods.get(0);
                // 取前一期间
                curchg_prev_Period[1] = prevPeriod.getLong("id");
            } else {
                // 若无上一期间返回0
                curchg_prev_Period[1] = 0L;
            }
            orgDepreUse2PeriodMap.put(key, curchg_prev_Period);
        }
        return orgDepreUse2PeriodMap;
    }

    /**
     * {期间类型ID：期间ID} 按账簿的期间类型获取记账日期所在的会计期间
     */
    public static Map<Long, Long> getPeriod4AssetBooksAndDate(List<DynamicObject> assetBooks, Date billDate) {
        // 结果集
        Map<Long, Long> periodTypeId2PeriodId = new HashMap<>(FaUtils.getInitialCapacity43(assetBooks.size()));

        // Set only when some book's current period does not cover billDate, so the batch query
        // below is skipped otherwise.
        boolean isNeedQuery = false;
        // 期间类型id，用于查询
        Set<Long> periodTypeIds = new HashSet<>(FaUtils.getInitialCapacity43(assetBooks.size()));

        for (DynamicObject assetBook : assetBooks) {
            long periodTypeId = assetBook.getLong(Fa.id("periodtype"));
            // Each period type is resolved only once; later books of a resolved type are skipped.
            if (periodTypeId2PeriodId.containsKey(periodTypeId)) {
                continue;
            }
            DynamicObject curPeriod = assetBook.getDynamicObject("curperiod");
            // Fast path: the book's current period is used when billDate falls within its
            // inclusive begin-to-end range.
            if (curPeriod.getDate("begindate").compareTo(billDate) <= 0
                    && curPeriod.getDate("enddate").compareTo(billDate) >= 0) {
                periodTypeId2PeriodId.put(periodTypeId, curPeriod.getLong("id"));
                continue;
            }

            // Unresolved types are collected, so several books of the same type add one entry.
            isNeedQuery = true;
            periodTypeIds.add(periodTypeId);
        }

        if (isNeedQuery) {
            // 批量查询
            QFilter[] qFilters = new QFilter[] {new QFilter("periodtype", "in", periodTypeIds),
                    new QFilter("isadjustperiod", "=", false),
                    new QFilter("begindate", "<=", billDate),
                    new QFilter("enddate", ">=", billDate)};
            DynamicObjectCollection chgPeriodList =
                QueryServiceHelper.query("bd_period", Fa.comma("id", "periodtype"), qFilters);

            // Requires exactly one covering period per unresolved type. For example, 3 types with
            // only 2 matching rows throws. Two overlapping non-adjustment periods of one type
            // would also make the counts differ.
            if (chgPeriodList.size() != periodTypeIds.size()) {
                throw new KDBizException(
                    String.format(ResManager.loadKDString("记账日期“%1$s”不存在对应的期间。", "FaPeriodUtils_0", "fi-fa-business", new Object[0]), billDate));
            }

            // 处理结果集
            chgPeriodList.forEach(v -> periodTypeId2PeriodId.put(v.getLong("periodtype"),
                v.getLong("id")));
        }
        return periodTypeId2PeriodId;
    }

    /**
     * 获取当前期间所在会计年度的第一个会计期间
     *
     * @param period
     * @return
     */
    @SdkDeprecated
    public static DynamicObject getFirstYearPeriod(DynamicObject period) {
        Long periodYear = period.getLong("periodyear");
        Long periodTypeId = period.getDynamicObject("periodtype").getLong("id");
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("periodyear", "=", periodYear));
        filters.add(new QFilter("periodtype", "=", periodTypeId));
        // The first period of the year is the one with period number 1, regardless of its id.
        filters.add(new QFilter("periodnumber", "=", 1));

        QFilter[] filterArr = filters.toArray(new QFilter[0]);
        // Only idnumber is requested, so the loaded object carries little beyond its id.
        String selectFields = String.join(",", "idnumber");
        DynamicObject periodDy = BusinessDataServiceHelper.loadSingle("bd_period", selectFields, filterArr);

        return periodDy;
    }

    /**
     * 获取当前期间所在会计年度的第一个会计期间
     *
     * @param periodId
     * @return
     */
    public static DynamicObject getFirstYearPeriod(Long periodId) {
        // Loads the period through the cache and then delegates to the DynamicObject overload.
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        return getFirstYearPeriod(period);
    }

    /**
     * 查询期间类型当前向前推n期
     *
     * @param curPeriodId
     * @param periodtypeId
     * @return 若无上一期间返回-1
     */
    public static Long getBeforePeriodId(Long curPeriodId, Long periodtypeId, int distance) {

        QFilter[] filters = new QFilter[] {new QFilter("periodtype", "=", periodtypeId), new QFilter("id", "<", curPeriodId),
            new QFilter("isadjustperiod", "=", "0") };
        // Fetches up to `distance` earlier non-adjustment ids, newest first.
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", filters,
            "id desc", distance);

        // The last row is the one exactly `distance` periods back. For example, with distance 3
        // and earlier ids [905, 904, 903], 903 is returned. Fewer rows than `distance` gives -1.
        if (periods.size() == distance) {
            return periods.get(distance - 1).getLong("id");
        }

        return -1L;
    }

    /**
     * 获取年份最小的那个期间
     * 
     * @param curPeriodId
     * @param periodtypeId
     * @param year
     * @return
     */
    public static Long getYearMinPeriodId(Long curPeriodId, Long periodtypeId, Long year) {
        QFilter[] filters = new QFilter[] {new QFilter("periodtype", "=", periodtypeId), new QFilter("id", "<=", curPeriodId),
            new QFilter("periodyear", "=", year), new QFilter("isadjustperiod", "=", "0"), };
        // Ascending by id and capped at 12, so element 0 is the year's lowest non-adjustment id up
        // to the current one.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_period", filters, "id", 12);
        return (Long)ids.get(0);
    }

    /**
     * 根据orgIds获取账簿对应的启用日期 税务账簿不算
     *
     * @param orgIds
     * @return
     */
    public static Map<String, Date> getStartPeriodBeginDateByOrgIds(Set<Long> orgIds){
        // Null or empty input returns an empty map without touching the database.
        if (CollectionUtils.isEmpty(orgIds)){
            return new HashMap<>(0);
        }

        // 结果集
        Map<String, Date> results = new HashMap<>(orgIds.size());

        // key:组织_账簿类型应用 value:启用期间id
        Map<String, Long> orgDepreuseId2PeriodIdMap = new HashMap<>(orgIds.size());
        // key:期间id value:启用期间的开始日期
        Map<Long, Date> periodId2BeginDateMap = new HashMap<>(orgIds.size());

        // 第一步，根据组织ids查询出来所有的账簿类型的启用期间id
        SqlBuilder querySql4Book = new SqlBuilder();
        // The left join brings in the depreciation use so that its tax flag can be filtered on.
        querySql4Book.append("select a.forgid,a.fdepreuse,a.fenableperiodid from t_fa_assetbook a left join t_fa_depreuse b on a.fdepreuse = b.fid where ");
        querySql4Book.appendIn(" a.forgid ", orgIds.toArray(new Long[0]));
        // Drops books in status D and keeps only depreciation uses whose tax flag is '0'.
        querySql4Book.append(" and a.fstatus != 'D' and b.ftaxdepre = '0'");

        DataSet dataSet = DB.queryDataSet("FaPeriodUtils.getStartPeriodBeginDateByOrgIds_querySql4Book", DBRoute.of("fa"), querySql4Book);
        try {
            for (Row row : dataSet) {
                Long orgId = row.getLong("forgid");
                Long depreuseId = row.getLong("fdepreuse");
                Long enablePeriodId = row.getLong("fenableperiodid");

                // Key "orgId_depreuseId". A later row with the same pair overwrites the earlier
                // one.
                String key = orgId + "_" + depreuseId;
                orgDepreuseId2PeriodIdMap.put(key, enablePeriodId);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        // No qualifying books means there are no period ids to look up.
        if (orgDepreuseId2PeriodIdMap.isEmpty()){
            return results;
        }

        // 第二步，再根据启用期间id去查询期间表获取每个期间id对应的期间开始日期
        SqlBuilder querySql4Period = new SqlBuilder();
        querySql4Period.append("select fid,fbegindate from t_bd_period where ");
        // Distinct books may share an enable period, so this id list can repeat values.
        querySql4Period.appendIn(" fid ", orgDepreuseId2PeriodIdMap.values().toArray(new Long[0]));

        DataSet dataSet1 = DB.queryDataSet("FaPeriodUtils.getStartPeriodBeginDateByOrgIds_querySql4Period", DBRoute.of("fa"), querySql4Period);
        try {
            for (Row row : dataSet1) {
                Long periodId = row.getLong("fid");
                Date beginDate = row.getDate("fbegindate");

                periodId2BeginDateMap.put(periodId, beginDate);
            }
        } finally {
            if (dataSet1 != null) {
                dataSet1.close();
            }
        }
        if (periodId2BeginDateMap.isEmpty()){
            return results;
        }

        // 第三步组装数据
        for(Map.Entry<String, Long> entry : orgDepreuseId2PeriodIdMap.entrySet()){
            String key = entry.getKey();
            Long periodId = entry.getValue();

            // A book whose enable period has no row in t_bd_period is still put in the map, mapped
            // to null.
            Date beginDate = periodId2BeginDateMap.get(periodId);
            results.put(key, beginDate);
        }

        return results;
    }

}

/*
 * Static helpers for fixed-asset business logic. They navigate bd_period records, look up
 * fa_assetbook records by organization, bound and default business-date fields on forms from the
 * main book's current period, check whether books are closed, and decide whether an edited value
 * counts as a change. Most book lookups filter out abandoned books (status "D") and books whose
 * depreciation use is tax depreciation. Several lookups are keyed in ThreadCache, and the
 * org-level loaders reshape their cached results into lists, maps or key sets, so repeat calls in
 * one thread reuse the first result. The form helpers read the begindate and enddate aliases
 * declared in assetBookFields, and the close checks compare period ids as plain numbers.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.BDUtil;
import kd.fi.fa.business.busypluginswitch.FinSwitchConstants;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.dao.impl.FaAssetBookDaoOrmImpl;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.sdk.annotation.SdkDeprecated;

public class FaBizUtils {
    /**
     * Divisor used by getPreviousYearSamePeriod: the id's quotient by this value is shifted back
     * by one and its remainder is kept.
     */
    public static final Long YEAR_PERIOD_L = 10000L;
    private static final Log logger = LogFactory.getLog(FaBizUtils.class);
    /**
     * Key of the header panel that the setDate helpers disable when no usable main book or start
     * period is found, and enable otherwise.
     */
    final static String title = "titlepanelflex";//头部面板key
    final static String content = "contentpanelflex";//下部面板key
    /**
     * Selector shared by most book queries; its aliases begindate, enddate, periodNumber and
     * periodyear flatten the current period's fields onto the book row, and setDate and
     * isCurrentDate read them under those names.
     */
    final static String assetBookFields = "id,periodtype,curperiod,startperiod,org,status,depreuse,ismainbook,mxcloseperiod,name,curperiod.beginDate begindate,curperiod.enddate enddate,curperiod.periodnumber periodNumber,curperiod.periodyear periodyear";

    /**
     * 查询下一年同期/上一年同期
     *
     * @param currentPeriodId
     * @param dir             大于0取下一年同期，否则取上一年同期
     * @return
     */
    public static DynamicObject queryYoYPeriod(Object currentPeriodId, int dir) {
        // Loads the current period to get its year, number and period type, then searches that
        // type for the same period number one year later or earlier.
        DynamicObject currentPeriod = FaBaseDaoFactory.getInstance("bd_period").queryOne(currentPeriodId);
        int periodYear = currentPeriod.getInt("periodYear");
        int periodNumber = currentPeriod.getInt("periodNumber");
        Object periodTypePk = currentPeriod.getDynamicObject("periodType").getPkValue();
        // dir大于0取下一年，否则取上一年
        int prevPeriodYear = dir > 0 ? periodYear + 1 : periodYear - 1;
        // Example: a period of year 2023 with number 3 and dir 1 matches the type's period with
        // year 2024 and number 3; dir 0 or negative matches 2022, number 3.
        QFilter[] filters = {new QFilter("periodtype", "=", periodTypePk),
                new QFilter("periodyear", "=", prevPeriodYear),
                new QFilter("periodnumber", "=", periodNumber)};
        DynamicObject[] periods = FaBaseDaoFactory.getInstance("bd_period").query(filters);
        // Returns null when the neighbouring year has no period with that number, for example when
        // that year's periods have not been created.
        if (periods != null && periods.length > 0) {
            return periods[0];
        }
        return null;
    }


    /**
     * 查询相邻期间
     *
     * @param curPeriodId 当前期间
     * @param dir         1向后查询,-1向前查询
     * @return
     */
    @SdkDeprecated
    public static DynamicObject queryNeighborPeriod(Object curPeriodId, int dir) {
        // Results are kept in ThreadCache under the period id and the direction, so repeated steps
        // within one thread, such as the walk in getPeriodDistanceByBook, do not re-query a
        // neighbour already found.
        return ThreadCache.get("FaBizUtils.queryNeighborPeriod_" + curPeriodId.toString() + "_" + dir, () -> {
            String entityName = "bd_period";
            String selector = "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
            DynamicObject currPeriod = BusinessDataServiceHelper.loadSingleFromCache(curPeriodId, entityName);
            Object periodtypeid = currPeriod.get("periodtype_id");

            // The neighbour is the nearest period by id, not by date: for dir > 0 it is the
            // smallest id above the current one, otherwise the largest id below it, within the
            // same period type.
            String oper = dir > 0 ? ">" : "<";
            String orderby = dir > 0 ? "id asc" : "id desc";

            QFilter filterDate = new QFilter("id", oper, curPeriodId);
            QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
            // Adjustment periods are excluded, so stepping from the last regular period of a year
            // skips any adjustment period and lands on the next regular one.
            QFilter isadjustperiod = new QFilter("isadjustperiod", "=", Boolean.FALSE);

            DynamicObjectCollection coll = QueryServiceHelper.query(entityName, selector,
                    new QFilter[]{filterDate, filterType, isadjustperiod}, orderby, 1);
            return coll == null || coll.isEmpty() ? null : coll.get(0);
        });
    }

    /**
     * 查询相邻期间
     *
     * @param curPeriod 当前期间 ，需要id、periodtype_id字段
     * @param dir         1向后查询,-1向前查询
     * @return
     */
    public static DynamicObject queryNeighborPeriodByDo(DynamicObject curPeriod, int dir) {
        // Uncached variant of queryNeighborPeriod that works on an already loaded row, so nothing
        // is loaded first; the row must carry id and the periodtype_id alias, which rows returned
        // by either neighbour query already have.
        String entityName = "bd_period";
        String selector = "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
        Object periodtypeid = curPeriod.get("periodtype_id");

        String oper = dir > 0 ? ">" : "<";
        String orderby = dir > 0 ? "id asc" : "id desc";

        Long curPeriodId = curPeriod.getLong("id");
        QFilter filterDate = new QFilter("id", oper, curPeriodId);
        QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
        QFilter isadjustperiod = new QFilter("isadjustperiod", "=", Boolean.FALSE);

        DynamicObjectCollection coll = QueryServiceHelper.query(entityName, selector,
                new QFilter[]{filterDate, filterType, isadjustperiod}, orderby, 1);
        return coll == null || coll.isEmpty() ? null : coll.get(0);
    }

    /**
     * Returns a pair {current period id, next period id} for the first book matching the org and
     * depreciation use; 0 stands for not found in either position.
     */
    public static Long[] getNextPeriodByDepre(long orgId, long depreUserId, int dir) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter depreFilter = new QFilter("depreuse", "=", depreUserId);
        DynamicObjectCollection periods = QueryServiceHelper.query("fa_assetbook", "curperiod", new QFilter[]{orgFilter, depreFilter});
        // With several matching books only the first row's current period is used; with none the
        // id stays 0.
        Long curPeriodId = 0L;
        if (periods != null && periods.size() > 0) {
            curPeriodId = periods.get(0).getLong("curperiod");
        }

        // Example: no book gives {0, 0}; a book whose current period has no later regular period
        // gives {current id, 0}.
        if (curPeriodId == 0L) {
            return new Long[]{0L, 0L};
        } else {
            DynamicObject nextPeriod = queryNeighborPeriod(curPeriodId, 1);
            return nextPeriod == null ? new Long[]{curPeriodId, 0L} : new Long[]{curPeriodId, nextPeriod.getLong("id")};
        }
    }

    /**
     * 获取上一年同期期间id
     * curPeriodId:bd_period的id值
     **/
    public static long getPreviousYearSamePeriod(long curPeriodId) {
        // Returns 0 when no period exists with the derived id.
        long samePeriod = 0L;

        if (!ObjectUtils.isEmpty(curPeriodId)) {
            // Keeps the remainder and steps the quotient back by one: 20230005 gives remainder 5
            // and quotient 2023, so the candidate is 2022 * 10000 + 5 = 20220005.
            long num = curPeriodId % YEAR_PERIOD_L;
            samePeriod = (curPeriodId / YEAR_PERIOD_L - 1L) * YEAR_PERIOD_L + num;

            // The arithmetic alone can produce an id that does not exist, so the candidate is only
            // returned after an existence check.
            boolean exists = QueryServiceHelper.exists("bd_period", samePeriod);

            if (!exists) {
                samePeriod = 0L;
            }

        }

        return samePeriod;
    }

    /**
     * 查询相邻期间
     *
     * @param periodtypeid 期间类型ID
     * @param date         日期所在期间为当前期间
     * @param dir          1向后查询,-1向前查询
     * @return
     */
    @SdkDeprecated
    public static DynamicObject queryNeighborPeriod(Object periodtypeid, Date date, int dir) {
        // Finds the period of the given type whose begin and end dates enclose the date, then
        // steps from it. The result is dereferenced directly, so the date must fall inside some
        // period of that type.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id",
                new QFilter[]{new QFilter("periodtype.id", "=", periodtypeid),
                        new QFilter("begindate", "<=", date), new QFilter("enddate", ">=", date)});
        return queryNeighborPeriod(period.get("id"), dir);
    }

    /**
     * 根据账簿id获得指定期间距离当前期间的期间数，如：+1对应下一期间
     *
     * @param bookPK
     * @param inputPeriodPK
     * @return
     */
    public static String getPeriodDistanceByBook(Long bookPK, Long inputPeriodPK) {
        // The result is a signed count string such as "+2", "-1" or "0", or null when no distance
        // can be computed.
        FaAssetBookDaoOrmImpl daoImpl = new FaAssetBookDaoOrmImpl();
        Long currentPeriodPK = (Long) daoImpl.queryCurrentPeriodByBook(bookPK).getPkValue();
        DynamicObject currentPeriod = FaBaseDaoFactory.getInstance("bd_period").queryOne(currentPeriodPK);
        DynamicObject endPeriod = null;
        // A missing input period gives null, and so does an input period whose period type differs
        // from the type of the book's current period.
        if (FaBaseDaoFactory.getInstance("bd_period").isExist(inputPeriodPK)) {
            endPeriod = FaBaseDaoFactory.getInstance("bd_period").queryOne(inputPeriodPK);
        }
        if (endPeriod == null || !(currentPeriod.get("periodtype").toString().equals(endPeriod.get("periodtype").toString()))) {
            return null;
        } else {
            // 比较当前期间与指定期间，逐期移动并计数
            int flag = FaPeriodUtils.compare2period(currentPeriodPK, inputPeriodPK);
            int count = 0;
            if (flag == 0) {
                return String.valueOf(count);
            }
            // When compare2period returns 1 the walk goes backward: if the input period is two
            // regular periods before the current one, the loop runs twice and returns "-2".
            if (flag == 1) {
                while (!(currentPeriod.getLong("id") == endPeriod.getLong("id"))) {
                    count++;
                    currentPeriod = queryNeighborPeriod(currentPeriod.getLong("id"), -1);
                    // Running out of neighbours ends the walk with null. Because neighbour lookups
                    // skip adjustment periods, an adjustment period given as the target is never
                    // reached, so it also ends this way.
                    if (currentPeriod == null) {
                        return null;
                    }
                }
                return "-" + String.valueOf(count);
            } else {
                // A flag of -1 walks forward and prefixes "+"; any other value from compare2period
                // yields null.
                if (flag == -1) {
                    while (!(currentPeriod.getLong("id") == endPeriod.getLong("id"))) {
                        count++;
                        currentPeriod = queryNeighborPeriod(currentPeriod.getLong("id"), 1);
                        if (currentPeriod == null) {
                            return null;
                        }
                    }
                    return "+" + String.valueOf(count);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * 根据财务卡片查实物卡片
     *
     * @param finPK
     * @return
     */
    public static DynamicObject queryRealCardByFinCard(Object finPK) {
        // Two lookups: the financial card's realcard reference supplies the primary key used to
        // load the real card.
        DynamicObject finCard = FaFinCardDaoFactory.getInstance().queryOne(finPK);
        return FaRealCardDaoFactory.getInstance().queryOne(finCard.getDynamicObject("realcard").getPkValue());
    }

    /**
     * 获得组织主账簿
     *
     * @param orgId
     * @return
     */
    @SdkDeprecated
    public static DynamicObject getAsstBookByOrg(Long orgId) {

        // Cached per org in ThreadCache, so later calls in the same thread return the first
        // main-book row found, with the assetBookFields selector.
        return ThreadCache.get("FaBizUtils.getAssetBookByOrg" + orgId, () -> {
            return getAsstBookByOrg(orgId, assetBookFields);
        });

    }

    /**
     * 获得组织主账簿
     *
     * @param orgId
     * @return
     */
    @SdkDeprecated
    public static DynamicObject getAsstBookByOrg(Long orgId, String fields) {
        // Selects the org's book flagged as main. queryOne returns a single row, or null when the
        // org has no main book.
        QFilter mainAssbookf = new QFilter("ismainbook", "=", true);
        QFilter orgf = new QFilter("org", "=", orgId);
        DynamicObject assBook = QueryServiceHelper.queryOne("fa_assetbook", fields, new QFilter[]{mainAssbookf, orgf});
        return assBook;
    }

    /**
     * Returns all books of the org that are not abandoned and not tax-depreciation books, with the
     * caller's field list.
     */
    public static DynamicObjectCollection getAsstBookFieldsByOrg(Long orgId, String fields) {
        QFilter org = new QFilter("org", "=", orgId);
        QFilter status = new QFilter("status", "!=", "D");
        QFilter isTax = new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", false);
        DynamicObjectCollection assBooks = QueryServiceHelper.query("fa_assetbook", fields, new QFilter[]{org, status, isTax});
        return assBooks;
    }

    /**
     * Same filters as the single-org overload, applied to a set of orgs through an "in" filter.
     */
    public static DynamicObjectCollection getAsstBookFieldsByOrg(Set<Long> orgIds, String fields) {
        QFilter org = new QFilter("org", "in", orgIds);
        QFilter status = new QFilter("status", "!=", "D");
        QFilter isTax = new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", false);
        DynamicObjectCollection assBooks = QueryServiceHelper.query("fa_assetbook", fields, new QFilter[]{org, status, isTax});
        return assBooks;
    }

    /**
     * 查询组织下面所有账簿（除了废弃的和税法折旧账簿）
     *
     * @param orgId 组织id
     * @return Lisy<DynamicObject>
     */
    public static List<DynamicObject> getAsstBooksByOrg(Long orgId) {
        // The filters are the same as in getAsstBookFieldsByOrg but with assetBookFields, so the
        // rows carry begindate and enddate for isCurrentDate.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("status", "!=", "D"));
        filters.add(new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", false));
        DynamicObjectCollection assBooks = QueryServiceHelper.query("fa_assetbook", assetBookFields, filters.toArray(new QFilter[0]));
        // The query collection is copied into a plain list.
        List<DynamicObject> result = assBooks.stream().collect(Collectors.toList());
        return result;
    }

    /**
     * 查询组织下面所有启用账簿（除了废弃、未启用的和税法折旧账簿）
     *
     * @param orgId 组织id
     * @return Lisy<DynamicObject>
     */
    public static List<DynamicObject> getEnableAsstBooksByOrg(Long orgId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        // Only books whose status is "C" pass here, unlike the "!= D" filter elsewhere, which also
        // lets through books in any other non-abandoned status.
        filters.add(new QFilter("status", "=", 'C'));
        filters.add(new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", false));
        DynamicObjectCollection assBooks = QueryServiceHelper.query("fa_assetbook", assetBookFields, filters.toArray(new QFilter[0]));
        List<DynamicObject> result = assBooks.stream().collect(Collectors.toList());
        return result;
    }

    public static List<DynamicObject> getEnableAssetBooksByOrgs(List<Long> orgIds) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgIds));
        // Filters on the enable flag and on status not "D", rather than on status "C" as the
        // single-org variant does.
        filters.add(new QFilter("enable", "=", '1'));
        filters.add(new QFilter("status", "!=", "D"));
        filters.add(new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", false));
        DynamicObjectCollection assBooks = QueryServiceHelper.query("fa_assetbook", assetBookFields, filters.toArray(new QFilter[0]));
        return new ArrayList<>(assBooks);
    }

    public static List<DynamicObject> getEnableAssetBooksByOrgsAndDepreuse(List<Long> orgIds, Long depreuseId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("depreuse", "=", depreuseId));
        filters.add(new QFilter("status", "=", 'C'));
        filters.add(new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", false));
        // Adds startperiod ahead of the shared selector, and keeps only books in status "C" for
        // the given depreciation use.
        DynamicObjectCollection assBooks = QueryServiceHelper.query("fa_assetbook", "startperiod," + assetBookFields, filters.toArray(new QFilter[0]));
        return new ArrayList<>(assBooks);
    }

    /**
     * queryOne returns one book for the org and depreciation use with the caller's fields; unlike
     * getAsstBookFieldsByOrg, abandoned and tax books are not filtered out.
     */
    public static DynamicObject getAsstBookByOrgAndDepreuse(Long orgId, Long depreuseId, String fields) {
        QFilter depreuseF = new QFilter("depreuse", "=", depreuseId);
        QFilter orgf = new QFilter("org", "=", orgId);
        DynamicObject assBook = QueryServiceHelper.queryOne("fa_assetbook", fields, new QFilter[]{depreuseF, orgf});
        return assBook;
    }

    /**
     * Same lookup with the shared assetBookFields selector.
     */
    public static DynamicObject getAsstBookByOrgAndDepreuse(Long orgId, Long depreuseId) {
        QFilter depreuseF = new QFilter("depreuse", "=", depreuseId);
        QFilter orgf = new QFilter("org", "=", orgId);
        DynamicObject assBook = QueryServiceHelper.queryOne("fa_assetbook", assetBookFields, new QFilter[]{depreuseF, orgf});
        return assBook;
    }

    public static DynamicObjectCollection getAllBookByOrg(Long orgId) {
        // Cached per org in ThreadCache. The selector adds curperiod.number, and the rows hold
        // curperiod and mxcloseperiod as plain ids, the form the close checks read with getLong.
        return ThreadCache.get("FaBizUtils.getAllBookByOrg" + orgId, () -> {
            QFilter[] qFilters = new QFilter[]{new QFilter("org", "=", orgId),
                    new QFilter("status", "!=", "D"),
                    new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", false)};

            DynamicObjectCollection assBooks = QueryServiceHelper.query("fa_assetbook",
                    "org,id,periodtype,curperiod,startperiod,status,mxcloseperiod,curperiod.beginDate begindate,curperiod.enddate enddate,curperiod.periodnumber periodNumber,curperiod.number number,curperiod.periodyear periodyear,depreuse,ismainbook",
                    qFilters);
            return assBooks;
        });
    }

    /**
     * 查询废弃账簿和税法折旧账簿
     *
     * @param orgIds
     * @return
     */
    public static List<DynamicObject> getAbandonAndTaxBookByOrg(List<Long> orgIds) {
        // An empty or null org list returns an immutable empty list without querying.
        if (orgIds == null || orgIds.isEmpty()) {
            return Collections.emptyList();
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgIds));
        // The OR groups the two complements of the usual filters: a book matches when it is
        // abandoned or when its depreciation use is tax depreciation.
        filters.add((new QFilter("status", "=", "D"))
                .or(new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", true)));
        DynamicObjectCollection assBooks = QueryServiceHelper.query("fa_assetbook", assetBookFields, filters.toArray(new QFilter[0]));
        return new ArrayList<>(assBooks);
    }

    /**
     * 加载组织下全部的资产账簿，包含废弃账簿
     *
     * @param orgId 组织id
     * @return
     */
    public static List<DynamicObject> loadAllAssertBookByOrgId(Long orgId) {
        // A null org returns an immutable empty list, which also makes loadMainBookByOrgId return
        // null.
        if (orgId == null) {
            return Collections.emptyList();
        }
        // Loads complete book objects, including abandoned and tax ones, and caches the list per
        // org in ThreadCache; the normal and main-book loaders below filter this list.
        return (List<DynamicObject>) ThreadCache.get("FaBizUtils.loadAllAssertBookByOrgId" + orgId, () -> {
            Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook",
                    new QFilter[]{new QFilter("org", "=", orgId)});
            return new ArrayList<>(objectDynamicObjectMap.values());
        });

    }

    /**
     * 加载组织下的全部资产账簿，包含废弃账簿
     *
     * @param orgIds 组织ids
     * @return
     */
    public static Map<Long, List<DynamicObject>> loadAllAssetBooksByOrgIds(Collection<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // The cache key is built from the distinct, sorted ids, so the same ids passed in a
        // different order or with repeats hit the same entry: [5, 3, 5] becomes "35".
        String orgIdsStr = orgIds.stream().distinct().sorted().map(Object::toString).collect(Collectors.joining());
        return (Map<Long, List<DynamicObject>>) ThreadCache.get("FaBizUtils.loadAllAssetBooksByOrgIds" + orgIdsStr, () -> {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("org", "in", orgIds));
            Map<Object, DynamicObject> assetBooks = BusinessDataServiceHelper.loadFromCache("fa_assetbook", filters.toArray(new QFilter[0]));
            if (assetBooks == null || assetBooks.isEmpty()) {
                return Collections.emptyMap();
            }
            // Groups books by their org id; orgs that have no book at all do not appear as keys.
            Map<Long, List<DynamicObject>> orgId2AssetBooks = new HashMap<>(FaUtils.getInitialCapacity43(orgIds.size()));
            // computeIfAbsent creates each org's list on its first book, so the map holds only
            // non-empty lists.
            assetBooks.values().forEach(assetBook -> orgId2AssetBooks.computeIfAbsent(assetBook.getLong(Fa.id("org")),
                    k -> new ArrayList<>()).add(assetBook));
            return orgId2AssetBooks;
        });
    }

    /**
     * 加载指定组织的正常资产账簿，以折旧用途id为key
     *
     * @param orgId 组织id
     * @return
     */
    public static Map<Long, DynamicObject> loadAllNormalAssetBooksByOrgId(Long orgId) {
        // Both null and 0 are treated as no org and return an empty map.
        if (orgId == null || orgId == 0) {
            return Collections.emptyMap();
        }
        List<DynamicObject> depUseId2AssetBook = loadAllAssertBookByOrgId(orgId);
        // Keyed by depreciation use id. If two normal books of the org share a depreciation use,
        // the one iterated later replaces the earlier.
        Map<Long, DynamicObject> depUseId2AssetBook4Normal = new HashMap<>(depUseId2AssetBook.size());
        depUseId2AssetBook.forEach(assetBook -> {
            if (!"D".equals(assetBook.getString("status"))
                    && !assetBook.getBoolean(FinSwitchConstants.depreUseTaxdepre)) {
                // Abandoned books and tax-depreciation books are skipped before the map is filled.
                depUseId2AssetBook4Normal.put(assetBook.getLong(Fa.id("depreuse")), assetBook);
            }
        });
        return depUseId2AssetBook4Normal;
    }

    /**
     * 加载组织下的主资产账簿信息
     *
     * @param orgId 组织id
     * @return
     */
    public static DynamicObject loadMainBookByOrgId(Long orgId) {
        List<DynamicObject> depUseId2AssetBook = loadAllAssertBookByOrgId(orgId);
        // Returns the first book flagged as main, or null when the org has none or no books at
        // all.
        return depUseId2AssetBook.stream().filter(assetBook -> assetBook.getBoolean("ismainbook")).findFirst().orElse(null);
    }

    /**
     * 加载组织下的废弃账簿、折旧类型为税法折旧的账簿
     *
     * @param orgIds 组织ids
     * @return
     */
    public static Set<String> loadAbandonAndTaxBooksByOrgIds(Collection<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return Collections.emptySet();
        }
        Map<Long, List<DynamicObject>> allAssetBooks = loadAllAssetBooksByOrgIds(orgIds);
        // Each entry has the form "orgId_depreuseId". For example, an abandoned book of org 100
        // with depreciation use 7 adds "100_7", so callers can test an org and use pair with a
        // single contains.
        Set<String> orgId2AbandonAndTaxDepUseIds = new HashSet<>(allAssetBooks.size());
        allAssetBooks.forEach((key, assetBooks) -> assetBooks.forEach(assetBook -> {
            if (assetBook.getBoolean(FinSwitchConstants.depreUseTaxdepre)
                    || "D".equals(assetBook.getString("status"))) {
                // A book is included when it is a tax-depreciation book, when it is abandoned, or
                // when both hold.
                orgId2AbandonAndTaxDepUseIds.add(key + "_" + assetBook.getLong(Fa.id("depreuse")));
            }
        }));
        return orgId2AbandonAndTaxDepUseIds;
    }

    /**
     * 加载组织下的废弃账簿
     *
     * @param orgIds
     * @return
     */
    public static Map<Long, List<DynamicObject>> loadAbandonBooksByOrgIds(List<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, List<DynamicObject>> allAssetBooks = loadAllAssetBooksByOrgIds(orgIds);
        Map<Long, List<DynamicObject>> orgId2AbandonBooks = new HashMap<>(allAssetBooks.size());
        allAssetBooks.forEach((key, assetBooks) -> {
            // Collects only the books in status "D" for this org.
            List<DynamicObject> abandonBooks = new ArrayList<>(assetBooks.size());
            assetBooks.forEach(assetBook -> {
                if ("D".equals(assetBook.getString("status"))) {
                    abandonBooks.add(assetBook);
                }
            });
            // Orgs without any abandoned book are left out of the result rather than mapped to an
            // empty list.
            if (!abandonBooks.isEmpty()) {
                orgId2AbandonBooks.put(key, abandonBooks);
            }
        });
        return orgId2AbandonBooks;
    }

    /**
     * 加载组织下的正常账簿（不包含废弃的和折旧类型为税法的账簿）
     *
     * @param orgIds 组织ids
     * @return
     */
    public static Map<Long, List<DynamicObject>> loadAllNormalBooksByOrgIds(Collection<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, List<DynamicObject>> allAssetBooks = loadAllAssetBooksByOrgIds(orgIds);
        Map<Long, List<DynamicObject>> orgId2NormalBooks = new HashMap<>(allAssetBooks.size());
        allAssetBooks.forEach((key, assetBooks) -> {
            // A book is kept when it is neither abandoned nor a tax-depreciation book.
            List<DynamicObject> normalBooks = new ArrayList<>(assetBooks.size());
            assetBooks.forEach(assetBook -> {
                if (!"D".equals(assetBook.getString("status"))
                        && !assetBook.getBoolean(FinSwitchConstants.depreUseTaxdepre)) {
                    normalBooks.add(assetBook);
                }
            });
            // Unlike loadAbandonBooksByOrgIds, every org that has any book gets an entry here,
            // even when its list of normal books ends up empty.
            orgId2NormalBooks.put(key, normalBooks);
        });
        return orgId2NormalBooks;
    }

    /**
     * 加载组织下的主资产账簿
     *
     * @param orgIds 组织ids
     * @return
     */
    public static Map<Long, DynamicObject> loadMainBookByOrgIds(Collection<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, List<DynamicObject>> allAssetBooks = loadAllAssetBooksByOrgIds(orgIds);
        Map<Long, DynamicObject> orgId2MainBook = new HashMap<>(allAssetBooks.size());
        allAssetBooks.forEach((key, assetBooks) -> {
            // Takes the first book flagged as main in each org's list; orgs without one get no
            // entry.
            Optional<DynamicObject> first = assetBooks.stream().filter(assetBook -> assetBook.getBoolean("ismainbook")).findFirst();
            first.ifPresent(mainBook -> {
                DynamicObject object = orgId2MainBook.put(key, mainBook);
            });
        });
        return orgId2MainBook;
    }

    /**
     * With includeTax false this delegates to the cached getAllBookByOrg, so both variants return
     * the same shape of row.
     */
    public static DynamicObjectCollection getAllBookByOrg(Long orgId, boolean includeTax) {
        if (!includeTax) {
            return getAllBookByOrg(orgId);
        } else {
            // 包含税法折旧账簿，缓存key与不含税法账簿的查询区分
            return ThreadCache.get("FaBizUtils.getAllBookByOrgIncludeTax" + orgId, () -> {
                // Tax books are kept here and only abandoned books are excluded; the separate
                // cache key stops this wider result from being served to callers that expect tax
                // books filtered out.
                QFilter[] qFilters = new QFilter[]{new QFilter("org", "=", orgId),
                        new QFilter("status", "!=", "D")};
                DynamicObjectCollection assBooks = QueryServiceHelper.query("fa_assetbook",
                        "org,id,periodtype,curperiod,startperiod,status,mxcloseperiod,curperiod.beginDate begindate,curperiod.enddate enddate,curperiod.periodnumber periodNumber,curperiod.number number,curperiod.periodyear periodyear,depreuse,ismainbook",
                        qFilters);

                return assBooks;
            });
        }
    }

    public static DynamicObject getDefaultDepreUse() {
        // Loads the depreciation use flagged as default through the cache loader.
        return BusinessDataServiceHelper.loadSingleFromCache("fa_depreuse", new QFilter[]{new QFilter("default", "=", true)});
    }

    /**
     * 获取组织下所有子组织中的叶子组织
     *
     * @param orgId
     * @return
     */
    public static List<Long> getAllChildLeafOrg(Long orgId) {
        // A set gathers the ids so that a leaf reached along more than one path is listed once;
        // the returned list therefore has no fixed order.
        Set<Long> res = new HashSet<>();

        // Only the default view of tree type "09" is walked, one query per visited level.
        DynamicObjectCollection childOrgs = QueryServiceHelper.query("bos_org_structure",
                "org, isleaf, fullname", new QFilter[]{new QFilter("parent", "=", orgId), new QFilter("view" +
                        ".treetype", "=", "09"), new QFilter("view.isdefault", "=", "1")});

        for (DynamicObject org : childOrgs) {
            // Leaf children are collected, and non-leaf children are descended into recursively.
            // An org with no children, including a leaf passed in itself, yields an empty list.
            if (org.getBoolean("isleaf")) {
                res.add(org.getLong("org"));
            } else {
                res.addAll(getAllChildLeafOrg(org.getLong("org")));
            }
        }

        return new ArrayList<>(res);
    }

    /**
     * Limits the date editor to the main book's current period and may default the business-date
     * field. The header panel stays disabled when the org is missing, has no main book, or its
     * main book has no current period dates.
     */
    public static void setDate(IFormView view, String buinessDate, DateEdit dateEndEdit, boolean futureBusiness, boolean ifUpdateDate) {
        IDataModel model = view.getModel();
        Date now = new Date();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            view.setEnable(false, new String[]{title});//禁用头部面板
            return;
        }
        //业务日期范围为主账簿当前期间的开始日期到结束日期
        Date maxBeginDate = null;
        Date minEndDate = null;
        // Goes through the thread-cached getAsstBookByOrg, so the bounds reflect the main book as
        // first read in this thread.
        DynamicObject mainBook = getAsstBookByOrg((Long) org.getLong("id"));
        if (mainBook != null) {
            //主账簿当前期间的开始、结束日期
            maxBeginDate = (Date) mainBook.get("begindate");
            minEndDate = mainBook.getDate("enddate");

            // A null begin date means the book's current period is not set, and the user is shown
            // the org name in a tip.
            if (maxBeginDate == null) {
                view.showTipNotification(String.format(ResManager.loadKDString("%s未设置启用期间。", "FaBizUtils_0", "fi-fa-business", new Object[0]), org.getString("name")));
                view.setEnable(false, new String[]{title});//禁用头部面板
                return;
            }

            // The minimum date is always the period start; the maximum is set only for non-future
            // business, so future-dated entries can go past the period end.
            dateEndEdit.setMinDate(maxBeginDate);
            if (!futureBusiness) {//非未来业务时限制最大日期
                dateEndEdit.setMaxDate(minEndDate);
            }
            //设置业务日期
            if (ifUpdateDate) {
                // Example for a period of 1 to 31 January: today in December gives 1 January, 10
                // February gives 31 January, and 15 January gives today; the last two have their
                // time part removed.
                if (now.before(maxBeginDate)) {
                    model.setValue(buinessDate, maxBeginDate);
                } else if (now.after(minEndDate)) {
                    model.setValue(buinessDate, DateUtil.stripTime(minEndDate));
                } else {
                    model.setValue(buinessDate, DateUtil.stripTime(now));
                }
            }
            view.setEnable(true, new String[]{title});//启用头部面板
        } else {
            view.showTipNotification(String.format(ResManager.loadKDString("“%s”未设置主账簿。", "FaBizUtils_1", "fi-fa-business", new Object[0]), org.getString("name")));
            view.setEnable(false, new String[]{title});//禁用头部面板
        }
    }

    /**
     * Row variant of setDate: it writes the business date into the entry row at index and does not
     * strip the time part from the defaulted date.
     */
    public static void setDate(IFormView view, String buinessDate, DateEdit dateEndEdit, boolean futureBusiness, boolean ifUpdateDate, int index) {
        IDataModel model = view.getModel();
        Date now = new Date();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            view.setEnable(false, new String[]{title});//禁用头部面板
            return;
        }
        //业务日期范围为主账簿当前期间的开始日期到结束日期
        Date maxBeginDate = null;
        Date minEndDate = null;
        DynamicObject mainBook = getAsstBookByOrg((Long) org.getLong("id"));
        getAllBookByOrg((Long) org.getLong("id"));
        if (mainBook != null) {
            //主账簿当前期间的开始、结束日期
            maxBeginDate = (Date) mainBook.get("begindate");
            minEndDate = (Date) mainBook.get("enddate");


            if (maxBeginDate == null) {
                view.showTipNotification(String.format(ResManager.loadKDString("%s未设置启用期间。", "FaBizUtils_0", "fi-fa-business", new Object[0]), org.getString("name")));
                view.setEnable(false, new String[]{title});//禁用头部面板
                return;
            }
            dateEndEdit.setMinDate(maxBeginDate);
            boolean flag = true;
            if (futureBusiness) {
                flag = now.after(maxBeginDate);
            } else {//非未来业务时限制最大日期
                dateEndEdit.setMaxDate(minEndDate);
                flag = now.after(maxBeginDate) && now.before(minEndDate);
            }

            //设置业务日期
            if (ifUpdateDate) {
                if (now.before(maxBeginDate)) {
                    model.setValue(buinessDate, maxBeginDate, index);
                } else if (now.after(minEndDate)) {
                    // When today is past the period end, the period end date is written as stored,
                    // without DateUtil.stripTime.
                    model.setValue(buinessDate, minEndDate, index);
                } else {
                    model.setValue(buinessDate, now, index);
                }
            }
            view.setEnable(true, new String[]{title});//启用头部面板
        } else {
            view.showTipNotification(String.format(ResManager.loadKDString("“%s”未设置主账簿。", "FaBizUtils_1", "fi-fa-business", new Object[0]), org.getString("name")));
            view.setEnable(false, new String[]{title});//禁用头部面板
        }
    }

    // 业务日期跟当前结账期间设置默认值不同
    public static void setDateDifPeriod(IFormView view, String buinessDate, DateEdit dateEndEdit, boolean futureBusiness, boolean ifUpdateDate) {
        // Like setDate, except for the default date: today when it falls inside the allowed
        // window, otherwise the period end date, even when today is before the period start.
        IDataModel model = view.getModel();
        Date now = new Date();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            view.setEnable(false, new String[]{title});//禁用头部面板
            return;
        }
        //业务日期范围为主账簿当前期间的开始日期到结束日期
        Date maxBeginDate = null;
        Date minEndDate = null;
        DynamicObject mainBook = FaBizUtils.getAsstBookByOrg((Long) org.getLong("id"));
        if (mainBook != null) {
            //主账簿当前期间的开始、结束日期
            maxBeginDate = (Date) mainBook.get("begindate");
            minEndDate = (Date) mainBook.get("enddate");


            if (maxBeginDate == null) {
                view.showTipNotification(String.format(ResManager.loadKDString("%s未设置启用期间。", "FaBizUtils_0", "fi-fa-business", new Object[0]), org.getString("name")));
                view.setEnable(false, new String[]{title});//禁用头部面板
                return;
            }

            dateEndEdit.setMinDate(maxBeginDate);
            boolean flag = true;
            if (futureBusiness) {
                flag = now.after(maxBeginDate);
            } else {//非未来业务时限制最大日期
                dateEndEdit.setMaxDate(minEndDate);
                flag = now.after(maxBeginDate) && now.before(minEndDate);
            }

            //设置业务日期
            if (ifUpdateDate) {
                // Example for a period of 1 to 31 January: without future business, a date in
                // December or February sets 31 January. With future business only the start
                // matters, so 10 February keeps today.
                if (flag) {
                    model.setValue(buinessDate, now);
                } else {
                    model.setValue(buinessDate, minEndDate);
                }
            }
            view.setEnable(true, new String[]{title});//启用头部面板
        } else {
            view.showTipNotification(String.format(ResManager.loadKDString("%s组织未设置资产主账簿。", "FaBizUtils_2", "fi-fa-business", new Object[0]), org.getString("name")));
            view.setEnable(false, new String[]{title});//禁用头部面板
        }
    }

    /**
     * 传入业务日期与单据组织id,通过与组织下账簿对比,判断业务日期是否为当前期间日期
     *
     * @param bizDate 业务日期
     * @param orgId   组织Id
     * @return
     */
    public static boolean isCurrentDate(Date bizDate, Long orgId) {
        // Only books that are neither abandoned nor tax books take part, read with the
        // assetBookFields aliases that isCurrentDate needs.
        List<DynamicObject> assetBooks = getAsstBooksByOrg(orgId);
        Boolean result = isCurrentDate(bizDate, assetBooks);
        return result;
    }

    /**
     * 传入业务日期与账簿集合,判断业务日期是否为当前期间日期
     *
     * @param bizDate
     * @param assetBooks
     * @return true 全部账簿都是当前期间
     */
    public static boolean isCurrentDate(Date bizDate, List<DynamicObject> assetBooks) {
        // Every book must contain the date, so a single book in another period makes the result
        // false.
        for (DynamicObject book : assetBooks) {
            Date beginDate = book.getDate("begindate");
            Date endDate = book.getDate("enddate");
            // Both bounds are inclusive. An empty book list passes the loop and returns true.
            if (bizDate.compareTo(beginDate) >= 0 && bizDate.getTime() <= endDate.getTime()) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * 校验组织下全部账簿是否处于同一当前期间
     *
     * @param orgId
     * @return
     */
    public static DynamicObject checkAllBooksCurPeriod(Long orgId) {
        // Returns the first book when all of the org's books share one current period, and null
        // when they differ or when the org is null.
        if (orgId == null) {
            return null;
        }

        DynamicObjectCollection allBookByOrg = FaBizUtils.getAllBookByOrg(orgId);
        // Having no book at all is treated as a setup error and throws, unlike the null returned
        // for differing periods.
        if (allBookByOrg.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("根据核算组织找不到资产账簿，请检查资产账簿。", "FaBizUtils_3", "fi-fa-business", new Object[0]));
        }
        Set<Long> curPeriods = allBookByOrg.stream().map(v -> v.getLong("curperiod")).collect(Collectors.toSet());
        if (curPeriods.size() > 1) {
            return null;
        }
        return allBookByOrg.get(0);
    }

    /**
     * 校验组织下全部账簿是否处于同一当前期间
     *
     * @param normalBooks
     * @return
     */
    public static DynamicObject checkAllBooksCurPeriod(List<DynamicObject> normalBooks) {
        // The current period id is read through Fa.id("curperiod"), for book objects that hold it
        // as a reference. The list must not be empty, since get(0) below would throw.
        Set<Long> curPeriods = normalBooks.stream().map(v -> v.getLong(Fa.id("curperiod"))).collect(Collectors.toSet());
        if (curPeriods.size() > 1) {
            return null;
        }
        return normalBooks.get(0);
    }

    public static DynamicObject getMainBook(List<DynamicObject> normalBooks) {
        // Throws instead of returning null when no book in the list is flagged as main.
        Optional<DynamicObject> mainBookOptional = normalBooks.stream().filter(v -> v.getBoolean("ismainbook")).findFirst();
        DynamicObject mainBook = mainBookOptional.orElse(null);
        if (mainBook == null) {
            throw new KDBizException(ResManager.loadKDString("根据核算组织找不到资产主账簿，请检查资产账簿。", "FaBizUtils_6", "fi-fa-business", new Object[0]));
        }
        return mainBook;
    }

    /**
     * 加载组织下的全部非废弃、非税法折旧账簿,主账簿排序在第一个位置
     *
     * @param orgId
     * @return
     */
    public static List<DynamicObject> loadAssetBookByOrgOrder(Long orgId) {
        // The filters are the same as getAsstBooksByOrg, but books are loaded through the cache
        // loader rather than queried.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        // abandon
        filters.add(new QFilter("status", "!=", "D"));
        // tax
        filters.add(new QFilter("depreuse.taxdepre", "=", false));

        // Sorting by ismainbook descending puts the main book ahead of the others; the list then
        // takes the map's iteration order.
        Map<Object, DynamicObject> bookMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook", assetBookFields,
                filters.toArray(new QFilter[0]), "ismainbook desc");
        List<DynamicObject> assetBookList = new ArrayList<>(bookMap.size());
        for (Map.Entry<Object, DynamicObject> entry : bookMap.entrySet()) {
            assetBookList.add(entry.getValue());
        }
        return assetBookList;
    }

    /**
     * 校验组织下全部账簿是否处于同一当前期间
     *
     * @param orgId
     * @return 返回null表示期间一致
     */
    public static String checkOrgBookCurPeriodEqual(Long orgId) {
        // Runs the same period consistency check without the closed-period check.
        return checkOrgBookCurPeriodEqual(orgId, false);
    }

    /**
     * Returns null when the org's books are consistent, otherwise a localized message: no books,
     * current periods differ, or, with closedVerify, a current period already closed.
     */
    public static String checkOrgBookCurPeriodEqual(Long orgId, boolean closedVerify) {
        DynamicObjectCollection allBook = FaBizUtils.getAllBookByOrg(orgId);
        if (allBook == null || allBook.isEmpty()) {
            return ResManager.loadKDString("根据核算组织找不到资产账簿，请检查资产账簿。", "FaBizUtils_4", "fi-fa-business", new Object[0]);
        }
        // A single book cannot disagree with itself, so only the closed check can reject it.
        if (allBook.size() == 1) {
            if (closedVerify) {
                boolean close = FaBizUtils.checkOrgBookCloseStatus(allBook);
                if (close) {
                    return ResManager.loadKDString("账簿当前期间已关账，不允许新增已关账期间的业务。", "FaBizCommomTis_1", "fi-fa-business", new Object[0]);
                }
            }
            return null;
        }

        // With several books, all must point at one current period id before the closed check
        // runs; two distinct ids return the mismatch message.
        Set<Long> curPeriodIds = allBook.stream().map(v -> v.getLong("curperiod")).collect(Collectors.toSet());
        if (curPeriodIds.size() == 1) {
            if (closedVerify) {
                boolean close = FaBizUtils.checkOrgBookCloseStatus(allBook);
                if (close) {
                    return ResManager.loadKDString("账簿当前期间已关账，不允许新增已关账期间的业务。", "FaBizCommomTis_1", "fi-fa-business", new Object[0]);
                }
            }
            return null;
        }
        return ResManager.loadKDString("当前核算组织多账簿当前期间不一致。", "FaBizUtils_5", "fi-fa-business", new Object[0]);
    }

    /**
     * 校验组织下账簿当前期间是否已关账，任一账簿已关账即返回true
     *
     * @param allBook
     * @return
     */
    public static boolean checkOrgBookCloseStatus(List<DynamicObject> allBook) {
        // Returns true as soon as any book in the list counts as closed, by delegating to the
        // varargs overload one book at a time.
        for (DynamicObject book : allBook) {
            boolean close = FaBizUtils.checkOrgBookCloseStatus(book);
            if (close) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取组织中关账期间最大的账簿
     *
     * @param books
     * @return
     */
    public static DynamicObject getMxUnClosePeriod(DynamicObject... books) {
        // Picks the book with the largest mxcloseperiod id. On a tie the earlier book is kept, and
        // when every id is 0 or absent no book is chosen and null is returned.
        long periodId = 0, index = -1;
        for (int i = 0; i < books.length; i++) {
            DynamicObject book = books[i];
            // The field may hold a loaded period object or a bare id, depending on how the book
            // was read, so both forms are handled.
            Object mxClosePeriodObj = book.get("mxcloseperiod");
            long curPeriod = 0L;
            if (mxClosePeriodObj instanceof DynamicObject) {
                curPeriod = ((DynamicObject) mxClosePeriodObj).getLong("id");
            } else {
                curPeriod = book.getLong("mxcloseperiod");
            }
            // Example: books with ids 0, 500 and 300 give index 1, so the book whose id is 500 is
            // returned.
            if (curPeriod > periodId) {
                periodId = curPeriod;
                index = i;
            }
        }
        return index == -1 ? null : books[(int) index];
    }

    /**
     * 校验账簿当前期间是否已关账，任一账簿已关账即返回true
     *
     * @param allBook
     * @return
     */
    public static boolean checkOrgBookCloseStatus(DynamicObject... allBook) {
        // Each book is tested against its own current period, so books with different current
        // periods are each judged separately.
        for (DynamicObject book : allBook) {
            Object curPeriodObj = book.get("curperiod");
            long curPeriod = 0L;
            if (curPeriodObj instanceof DynamicObject) {
                curPeriod = ((DynamicObject) curPeriodObj).getLong("id");
            } else {
                curPeriod = book.getLong("curperiod");
            }
            // Passes only this one book as the varargs list, so another book's close period cannot
            // decide its status.
            boolean close = FaBizUtils.checkOrgBookCloseStatus(curPeriod, book);
            if (close) {
                return true;
            }
        }
        return false;
    }

    /**
     * 账簿期间是否已经关账
     *
     * @param periodId
     * @param allBook
     * @return true 表示已关账
     */
    public static boolean checkOrgBookCloseStatus(long periodId, DynamicObject... allBook) {
        // A book counts as closed when its largest closed period id is at least the period id.
        // Example: close id 1005 and period 1005 give true, while period 1006 gives false.
        for (DynamicObject book : allBook) {
            Object mxPeriodObj = book.get("mxcloseperiod");
            long mxClosePeriod = 0L;
            if (mxPeriodObj instanceof DynamicObject) {
                mxClosePeriod = ((DynamicObject) mxPeriodObj).getLong("id");
            } else {
                mxClosePeriod = book.getLong("mxcloseperiod");
            }
            // A book with no close period reads 0 and counts as closed only when periodId is 0 or
            // less.
            if (mxClosePeriod >= periodId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether changing befValue to aftValue counts as a real change. befValue must be
     * non-null, since every branch calls toString on it.
     */
    public static Boolean checkChangeStatus(Object befValue, Object aftValue) {
        Boolean result = true;
        // Integer and Long values are compared as parsed longs, so 5 and 5L are equal. An after
        // value of 0 is treated as cleared and never counts as a change.
        if (befValue instanceof Integer || befValue instanceof Long) {
            Long bef = Long.parseLong(befValue.toString());
            Long aft = Long.parseLong(aftValue.toString());
            if (aft.equals(0L) || bef.equals(aft)) {
                result = false;
            }
        } else if (befValue instanceof BigDecimal && aftValue instanceof BigDecimal) {
            // compareTo ignores scale, so 1.0 and 1.00 do not count as a change.
            BigDecimal bef = new BigDecimal(befValue.toString());
            BigDecimal aft = new BigDecimal(aftValue.toString());
            if (bef.compareTo(aft) == 0) {
                result = false;
            }
        } else {
            // Any other type, or a BigDecimal paired with a non-BigDecimal, is compared as text. A
            // null or empty after value does not count as a change.
            String bef = befValue.toString();
            String aft = (aftValue == null) ? null : aftValue.toString();
            if (aft == null) {
                result = false;
            } else if (bef.equals(aft) || aft.isEmpty()) {
                result = false;
            }
        }
        return result;
    }

    /**
     * With changeNo set, clearing a value also counts. Example: before 12 and after 0 gives true
     * with changeNo and false without it.
     */
    public static Boolean checkChangeStatus(Object befValue, Object aftValue, boolean changeNo) {
        Boolean result = true;
        if (befValue instanceof Integer || befValue instanceof Long) {
            Long bef = Long.parseLong(befValue.toString());
            Long aft = Long.parseLong(aftValue.toString());
            if (changeNo) {
                if (bef.equals(aft)) {
                    result = false;
                }
            } else if (aft.equals(0L) || bef.equals(aft)) {
                result = false;
            }
        } else if (befValue instanceof BigDecimal && aftValue instanceof BigDecimal) {
            BigDecimal bef = new BigDecimal(befValue.toString());
            BigDecimal aft = new BigDecimal(aftValue.toString());
            if (bef.compareTo(aft) == 0) {
                result = false;
            }
        } else {
            String bef = befValue.toString();
            String aft = (aftValue == null) ? null : aftValue.toString();
            // With changeNo, a null or empty after value differs from a non-null before string, so
            // clearing a text field counts as a change.
            if (changeNo) {
                if (bef.equals(aft)) {
                    result = false;
                }
            } else {
                if (aft == null) {
                    result = false;
                } else if (bef.equals(aft) || aft.isEmpty()) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * 判断是否是新客户
     * 根据t_fa_card_real查询是否有数据
     *
     * @return
     */
    public static boolean isNewCustomer() {
        // Checks whether the real-card table has any row at all, reading at most one id.
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select top 1 fid from t_fa_card_real;");
        try (DataSet dataSet = DB.queryDataSet("kd.fi.fa.business.utils.FaBizUtils.isNewCustomer", DBRoute.of("fa"), querySql)) {
            // try-with-resources closes the DataSet. Returns true when the table is empty.
            return !dataSet.hasNext();
        }
    }


    /**
     * 筛选出已处于清理/并入当前期间的realMasterId
     *
     * @param periodId2RealMasterIdsMap 期间id和realMasterId的map
     * @param entityName                单据类型
     * @return 返回处于当前期间的realMasterId
     */
    public static Set<Long> filterHasCurPeriodBizFinIds(Map<Long, Set<Long>> periodId2RealMasterIdsMap, String entityName) {
        // The caller's map is read and never changed. A null or empty map returns an empty set,
        // and the result is the union of ids found across all periods.
        Set<Long> resultRealMasterIds = new HashSet<>(16);
        if (periodId2RealMasterIdsMap == null || periodId2RealMasterIdsMap.isEmpty()) {
            return resultRealMasterIds;
        }
        //分期间进行查询处理
        for (Map.Entry<Long, Set<Long>> entry : periodId2RealMasterIdsMap.entrySet()) {
            Long periodId = entry.getKey();
            Set<Long> realMasterIds = entry.getValue();
            // Periods with no ids are skipped, so no query is built with an empty IN list.
            if (CollectionUtils.isNotEmpty(realMasterIds)) {
                SqlBuilder sqlBuilder = new SqlBuilder();
                //查询clearbill或mergebill中已处于当前期间的realMasterIds
                switch (entityName) {
                    // Merge case: an id is kept when a merge-in row references it and that row's
                    // merge bill belongs to the given merge period.
                    case "fa_mergebill":
                        sqlBuilder.append("select a.finrealcardid realmasterid from t_fa_merge_in a inner join t_fa_mergebill b on a.fid = b.fid where ");
                        sqlBuilder.appendIn(" a.finrealcardid ", realMasterIds.toArray(new Long[0]));
                        sqlBuilder.append(" and b.fmergeperiodid = ?;", periodId);
                        break;
                    // Clearing case: only detail rows of the given clearing period that are not
                    // whole-card clears match, so partially cleared cards are returned.
                    case "fa_clearbill":
                        sqlBuilder.append("select a.frealcardid realmasterid from t_fa_clrbillentry_d a inner join t_fa_clrbill b on a.fid = b.fid where ");
                        sqlBuilder.appendIn(" a.frealcardid ", realMasterIds.toArray(new Long[0]));
                        //非整单清理
                        sqlBuilder.append(" and b.fclearperiodid = ? and a.fisclearall != '1';", periodId);
                        break;
                    default:
                        logger.error("filterHasCurPeriodBizFinIds -> 暂不支持的entityName[{}]", entityName);
                }
                // One query runs per period. The shared result set removes ids that appear under
                // several periods or several rows.
                try (DataSet dataSet = DB.queryDataSet("kd.fi.fa.business.utils.FaBizUtils.filterHasCurPeriodBizFinIds", DBRoute.of("fa"), sqlBuilder)) {
                    for (Row row : dataSet) {
                        resultRealMasterIds.add(row.getLong("realmasterid"));
                    }
                }
            }

        }
        return resultRealMasterIds;
    }


    /**
     * 解析操作执行结果的错误信息
     *
     * @param result
     * @return
     */
    public static String getOpResErrorMsg(OperationResult result) {
        // Returns null for a null result and an empty string on success. Otherwise the error and
        // validation messages are joined in order with no separator.
        if (result == null) {
            return null;
        }
        if (result.isSuccess()) {
            return StringUtils.getEmpty();
        } else {
            List<IOperateInfo> allError = result.getAllErrorOrValidateInfo();
            StringBuilder sbMsg = new StringBuilder();
            for (IOperateInfo info : allError) {
                sbMsg.append(info.getMessage());
            }
            return sbMsg.toString();
        }
    }

    /**
     * 根据实物卡片生成实物卡片基础数据，按同名属性复制
     *
     * @param realCard     实物卡片
     * @param realBaseType 实物卡片基础数据类型
     * @return 实物卡片基础数据
     */
    public static DynamicObject realCard2RealCardBaseData(DynamicObject realCard, DynamicObjectType realBaseType) {
        // Builds a new object of the target type and fills every property whose name also exists
        // on the real card; other properties keep the values the new instance starts with.
        if (realCard == null) {
            return null;
        }
        DynamicObject realCardBase = (DynamicObject) realBaseType.createInstance();
        DataEntityPropertyCollection realBaseDataProperties = realBaseType.getProperties();
        DataEntityPropertyCollection realCardProperties = realCard.getDataEntityType().getProperties();
        for (IDataEntityProperty property : realBaseDataProperties) {
            String propName = property.getName();
            // Only the names are matched, not the types. Values are assigned as realCard.get
            // returns them.
            if (realCardProperties.containsKey(propName)) {
                realCardBase.set(propName, realCard.get(propName));
            }

        }
        return realCardBase;
    }

    /**
     * 通过threadCache缓存参数值,使同一线程内获取的参数保持一致
     *
     * @param param
     * @return
     */
    public static boolean getCacheParam(String param) {
        // The parameter name itself is the ThreadCache key, so the first value read in a thread is
        // reused for the rest of that thread.
        return (boolean) ThreadCache.get(param, () -> {
            String paramVal = FaBillParamUtils.getStringValue(null, null, null, param, false);
            // A missing or empty value reads as false.
            if (StringUtils.isEmpty(paramVal)) {
                return false;
            }
            // Boolean.parseBoolean returns true only for "true", ignoring case, so any other text
            // also reads as false.
            return Boolean.parseBoolean(paramVal);
        });
    }


    /**
     * 获取生成单据数量上限
     *
     * @param entityKey
     * @param operateKey
     * @return
     */
    public static Integer getRateLimitConfigMaxValue(String entityKey, String operateKey) {
        // Returns the integer half of the rate-limit pair for the entity and operation, or null
        // when no limit is configured.
        Tuple<String, Integer> configMax4Bill = BDUtil.getRateLimitConfigMax4Bill(entityKey, operateKey);
        if (configMax4Bill == null) {
            return null;
        }
        return configMax4Bill.item2;
    }


}

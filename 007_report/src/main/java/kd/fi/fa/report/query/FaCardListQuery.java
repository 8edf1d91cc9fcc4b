/*
 * Builds the fixed-asset card list report from financial card records, narrowed by organisation,
 * depreciation use, asset book and period, and optionally excludes cleared cards. In the paged
 * path, queryBatchBy sets up a sort/batch service, and query then handles one batch, made of one
 * organisation and possibly one asset category. When every matching asset book shares one base
 * currency, query keeps a running totals row in the "fa" app cache under a key derived from the
 * page id. On the organisation's last batch it appends that total to the detail rows. qingQuery
 * runs the same card selection for all chosen organisations in one pass, with no batching, sorting
 * or totals, and applies the year-to-date depreciation rule per row afterwards.
 */
package kd.fi.fa.report.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.report.SumFlagEnum;
import kd.fi.fa.business.report.FaRptSortQueryService;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.report.util.FaReportUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Holds one FaRptSortQueryService; both query paths that sort rely on it, so it must be created
 * before getDataSet runs with sorting enabled.
 */
public class FaCardListQuery extends FaCardListQueryBase {
    /**
     * The class name serves as the Algo key for every DataSet created or queried here.
     */
    private final String algoKey = this.getClass().getName();

    private static final Log logger = LogFactory.getLog(FaCardListQuery.class);
    // 变更单清卡清除的数据
    private static final Long MERGE_CHANGE_ID = 21L;
    // 需要合计字段
    private static String[] SUM_GROUP_FIELDS = new String[] {"originalval", "accumdepre", "preresidualval", "networth",
        "decval", "netamount", "incometax", "monthdepre", "addupyeardepre"};

    /**
     * Created lazily by queryBatchBy or the deprecated query and then reused, so later calls keep
     * the queryParam it was first built with.
     */
    private FaRptSortQueryService queryService = null;

    /**
     * Starts a batched report run: it drops any running total cached for this page so totals
     * restart, then lets the service split the data into batches.
     */
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        // pageId must be present in the custom params, because toString is called on it directly.
        Object pageId = queryParam.getCustomParam().get("pageId");
        FaReportUtils.cleanRptCacheKey(pageId.toString());
        if (queryService == null) {
            queryService = new FaRptSortQueryService("fa_rpt_card", queryParam, "q_org", "q_period", null);
        }
        return queryService.queryBatchBy(true, "", null);
    }

    /**
     * 报表查询
     * @param queryParam 查询对象
     * @param select 查询字段
     * @return 数据集
     * @throws Throwable 异常
     */
    @Override
    @SdkDeprecated
    public DataSet query(ReportQueryParam queryParam, Object select) throws Throwable {
        if (queryService == null) {
            queryService = new FaRptSortQueryService("fa_rpt_card", queryParam, "q_org", "q_period", null);
        }
        return query(queryParam, new HashSet<>());
    }

    /**
     * Processes a single batch: it resolves org, category and period, loads the matching asset
     * books, builds the card filters and queries the detail rows. In the single-currency case it
     * also maintains the cross-batch total.
     */
    public DataSet query(ReportQueryParam queryParam, Set<String> otherRealFields) {
        DataSet dataSet = null;
        if (queryParam == null) {
            return dataSet;
        }

        ReportBatchQueryInfo byBatchInfo = queryParam.byBatchInfo();
        FilterInfo filterCondition = queryParam.getFilter();
        List<QFilter> finCardFilters = new ArrayList<>();
        Long curOrgId = null;
        long curAssetCatId = 0;

        boolean orgLastBatch = false;
        boolean usedDetailBatch = false;
        // When the batch carries several rows, the last row's org, category and last-batch flag
        // win. Without large-data batching curOrgId stays null, so the org filter compares against
        // null.
        if (byBatchInfo.isLargeData()) {
            List<Row> currentBatchRows = byBatchInfo.getCurrentBatchRows();
            for (Row row : currentBatchRows) {
                orgLastBatch = row.getBoolean(FaRptSortQueryService.BATCH_ORGLAST);
                curOrgId = row.getLong(FaRptSortQueryService.BATCH_ORG);
                curAssetCatId = row.getLong(FaRptSortQueryService.BATCH_ASSETCAT);
            }
        }
        QFilter qorg = new QFilter("org", "=", curOrgId);

        // 没有通用过滤条件时，按批次的资产分类过滤
        if (filterCondition.getCommFilter("fa_card_fin") == null) {
            if (curAssetCatId > 0) {
                // 资产分类用了单独的查询字段
                usedDetailBatch = true;
                finCardFilters.add(new QFilter("assetcat", "=", curAssetCatId));
            }
        }

        DynamicObject depreUse = filterCondition.getDynamicObject("depreuse");
        DynamicObject period = null;
        // The report filter may expose either q_period or period_start; q_period is preferred when
        // present.
        if (queryParam.getFilter().containProp("q_period")) {
            period = filterCondition.getDynamicObject("q_period");
        } else {
            period = filterCondition.getDynamicObject("period_start");
        }
        DynamicObject periodType = filterCondition.getDynamicObject("periodtype");
        Long periodPk = period.getLong("id");
        Object qdepreUsePk = depreUse.getPkValue();
        Object qperiodTypePk = periodType.getPkValue();
        QFilter qdepreUse = new QFilter("depreuse", "=", qdepreUsePk);
        QFilter qperiodType = new QFilter("periodtype", "=", qperiodTypePk);
        Object currencyPk = null;
        List<Object> assetBookIds = new ArrayList<>(10);
        // 分析账簿 id,基准币,期间类型,当前期间,组织,启用期间
        String selectAssetBookField = Fa.join(",", "id", "basecurrency", "periodtype", "curperiod", "org",
            "startperiod");
        // Asset books for this batch's org, depreciation use and period type; the chosen fields
        // cover currency, the current-period cap and the enable period.
        Map<Object, DynamicObject> objectDynamicObjectMap =
            BusinessDataServiceHelper.loadFromCache("fa_assetbook", selectAssetBookField,
                new QFilter[] {qorg, qdepreUse, qperiodType});

        DynamicObject[] assetBooks = objectDynamicObjectMap.values().toArray(new DynamicObject[] {});

        HashSet<String> currencyPks = new HashSet<>();
        // key:组织id value:查询期间与分析账簿当前期间中较小的期间
        Map<Long, Long> assetBookOrg2FinalQueryPeriodMap = new HashMap<>(16);
        // key:组织id value:分析账簿
        Map<Long, DynamicObject> assetBookOrg2AssetBookMap = new HashMap<>(16);
        // Each book contributes its id and base currency. Its org is mapped to the smaller of the
        // query period id and the book's current period id: for example query 1005 and current
        // 1003 gives 1003, so cards are never read past the book's current period. A later book
        // for the same org overwrites the earlier entry.
        for (DynamicObject assetBook : assetBooks) {
            // 分析账簿ids
            assetBookIds.add(assetBook.getPkValue());
            // 基准币
            DynamicObject currency = assetBook.getDynamicObject("basecurrency");
            currencyPk = currency.getPkValue();
            currencyPks.add(String.valueOf(currencyPk));

            long orgId = (Long)assetBook.getDynamicObject("org").getPkValue();
            long curPeriod = (Long)assetBook.getDynamicObject("curperiod").getPkValue();
            long queryPeriodId = periodPk;
            assetBookOrg2FinalQueryPeriodMap.put(orgId, Math.min(queryPeriodId, curPeriod));
            assetBookOrg2AssetBookMap.put(orgId, assetBook);
        }

        // 取本组织的最终查询期间
        Long finalQueryPeriodId = assetBookOrg2FinalQueryPeriodMap.get(curOrgId);

        finCardFilters.addAll(getFinCardFilters(filterCondition, finalQueryPeriodId)); // 附加过滤条件
        finCardFilters.add(qorg);
        finCardFilters.add(qdepreUse);
        finCardFilters.add(new QFilter("assetbook", "in", assetBookIds));

        // 分析账簿当前期间和启用期间
        long assetBookCurPeriodId = getAssetBookCurPeriodId(assetBookOrg2AssetBookMap, curOrgId);
        long assetBookEnablePeriodId = getAssetBookEnablePeriodId(assetBookOrg2AssetBookMap, curOrgId);
        try {
            // Totals are produced only when exactly one base currency is involved. With no books
            // or several currencies, the rows are returned without a total and the currency column
            // is left as queried.
            if (currencyPks.size() == 1) {
                dataSet = getDataSet(finCardFilters, true, otherRealFields, filterCondition, periodPk,
                    assetBookEnablePeriodId, usedDetailBatch, true);
                // 基准币
                dataSet = dataSet.removeFields(new String[] {"currency"}).addField(String.valueOf(currencyPk),
                    "currency");
                // 分析账簿当前期间
                dataSet = dataSet.addField(String.valueOf(assetBookCurPeriodId), "assetbookcurperiod");
                // 非组织最后一批次时，如果没数据则直接返回
                if (!orgLastBatch && dataSet.isEmpty()) {
                    return dataSet;
                }
                // 是否启用页面合计
                Object enableSum = queryParam.getCustomParam().get("enableSum");
                // Only the exact string "false" disables totals; if the param is absent or holds
                // any other value, totals stay on.
                if ("false".equals(enableSum)) {
                    // 不启用页面合计
                    return dataSet;
                }
                // 当前批次合计
                DataSet batchSum = getSumData(dataSet.copy(), otherRealFields);
                Row batchSumRow = null;
                // A group-by with no key fields yields at most one row, so only the first row is
                // taken.
                while (batchSum.hasNext()) {
                    batchSumRow = batchSum.next();
                    break;
                }

                // 从缓存中取得合计缓存key
                Object pageId = queryParam.getCustomParam().get("pageId");
                // The cached value is the id of a CachedDataSet holding the running total for this
                // page across the org's batches.
                String cacheKey = FaReportUtils.getRptCacheKey(pageId.toString());
                IAppCache appCache = AppCache.get("fa");
                String cacheDataSetId = appCache.get(cacheKey, String.class);
                // On the org's last batch the running total is finished and appended. For example,
                // batch totals of 100, 50 and 30 in originalval cache 100, then 150, and finally
                // append 180; the key is then cleared so the next org starts at zero.
                if (orgLastBatch) {
                    DataSet build = null;
                    if (cacheDataSetId == null) {
                        // 上一次没缓存，只需要当前批次的合计
                        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(batchSum.getRowMeta());
                        if (batchSumRow != null) {
                            dataSetBuilder.append(batchSumRow);
                        }
                        build = dataSetBuilder.build();
                    } else {
                        build = mergeCurrentAndCache(otherRealFields, batchSumRow, cacheDataSetId);
                    }
                    // The total row's currency and assetbookcurperiod columns are brought into
                    // line with the detail rows before the union; assetbookcurperiod is left null
                    // in the total.
                    build = build.removeFields(new String[] {"currency"}).addField(String.valueOf(currencyPk),
                        "currency");
                    build = build.addNullField("assetbookcurperiod");

                    // 合并结果
                    dataSet = dataSet.union(build);
                    FaReportUtils.cleanRptCacheKey(pageId.toString());
                } else {
                    // A non-last batch outputs no total row. It only stores the running total,
                    // which is either this batch's total alone or that total merged with the
                    // cached one, under the same key.
                    if (cacheDataSetId == null) {
                        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(batchSum.getRowMeta());
                        if (batchSumRow != null) {
                            dataSetBuilder.append(batchSumRow);
                        }
                        CachedDataSet cacheDataSet = dataSetBuilder.build().cache(CacheHint.getDefault());
                        appCache.put(cacheKey, cacheDataSet.getCacheId());
                    } else {
                        // 中间批次，需要取出上一次的合计缓存，与当前合计一起合并
                        DataSet build = mergeCurrentAndCache(otherRealFields, batchSumRow, cacheDataSetId);
                        CachedDataSet newCacheDataSet = build.cache(CacheHint.getDefault());
                        appCache.put(cacheKey, newCacheDataSet.getCacheId());
                    }
                }
            } else {
                dataSet = getDataSet(finCardFilters, false, otherRealFields, filterCondition, periodPk,
                    assetBookEnablePeriodId, usedDetailBatch, true);

                dataSet = dataSet.addField(String.valueOf(assetBookCurPeriodId), "assetbookcurperiod");
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(
                ResManager.loadKDString("资产清单查询失败，异常信息如下“%s”。", "FaCardListQuery_0", "fi-fa-report", new Object[0]),
                e.getMessage()));
        }

        return dataSet;
    }

    /**
     * 合并缓存的合计行和当前批次的合计，重新合计后返回
     * 
     * @param otherRealFields 额外的字段
     * @param batchSumRow 当前批次的合计
     * @param cacheDataSetId 上一次的缓存结果集id
     * @return 合计后的结果集
     */
    private DataSet mergeCurrentAndCache(Set<String> otherRealFields, Row batchSumRow, String cacheDataSetId) {
        CachedDataSet lastCacheDataSet = Algo.getCacheDataSet(cacheDataSetId);
        // The cached set holds a single total row, so only its first row is merged.
        List<Row> rowList = lastCacheDataSet.getList(0, lastCacheDataSet.getRowCount());
        DataSetBuilder sumDataSetBuilder =
            Algo.create(algoKey).createDataSetBuilder(lastCacheDataSet.getRowMeta());
        if (batchSumRow != null) {
            sumDataSetBuilder.append(batchSumRow);
        }
        if (rowList.size() > 0) {
            sumDataSetBuilder.append(rowList.get(0));
        }
        DataSet build = sumDataSetBuilder.build();
        build = getSumData(build, otherRealFields);
        return build;
    }

    /**
     * 对结果集按照合计字段进行合计
     * 
     * @param dataSet 数据集
     * @param otherRealFields 额外的字段
     * @return 合计后的结果集
     */
    private DataSet getSumData(DataSet dataSet, Set<String> otherRealFields) {
        String[] groupFields = new String[] {};
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(groupFields);
        for (String sumField : SUM_GROUP_FIELDS) {
            groupbyDataSet = groupbyDataSet.sum(sumField);
        }
        DataSet result = groupbyDataSet.finish();
        List<String> addFieldList = getRptListField(otherRealFields);
        // Summed columns are removed from the null list so their totals are not overwritten.
        addFieldList.removeAll(Arrays.asList(SUM_GROUP_FIELDS));
        result = result.addNullField(addFieldList.toArray(new String[] {}));
        // 合计行的编号显示为合计
        result = result.updateField("number",
            ResManager.loadKDString("'合计'", "FaCardListQuery_1", "fi-fa-report", new Object[0]));
        result = result.addField(SumFlagEnum.TOTAL.getIndex() + "", "summarytype");
        List<String> rptListField = getRptListField(otherRealFields);
        // Appends the two depreciation columns that getDataSet adds after the report fields, so
        // both layouts end the same way.
        rptListField.add("monthdepre");
        rptListField.add("addupyeardepre");
        result = result.select(rptListField.toArray(new String[] {}));
        return result;
    }

    /**
     * Queries fa_card_fin with the selected fields plus period and projects the rows to the report
     * columns with computed depreciation. It then optionally sorts and optionally removes cleared
     * cards.
     */
    private DataSet getDataSet(List<QFilter> finCardFilters, boolean isSum, Set<String> otherRealFields,
        FilterInfo filterCondition, Long periodPk, long assetBookEnablePeriodId, boolean usedDetailBatch,
        boolean isNotQingQuery) {
        DataSet dataSet =
            QueryServiceHelper.queryDataSet(algoKey, "fa_card_fin", getCurSelectedFields(otherRealFields) + ",period",
                finCardFilters.toArray(new QFilter[] {}), null);
        List<String> rptListField = getRptListField(otherRealFields);
        // Month depreciation counts only for cards whose business period is the query period; for
        // example, with periodPk 1005, a card with bizperiod 1004 shows 0.
        rptListField.add("case when bizperiod = " + periodPk + " then monthdepre else 0 end as monthdepre");

        // 业务期间在本年第一期之前，或启用期间不晚于本年第一期的初始数据，本年累计折旧置为0
        DynamicObject firstYearPeriod = FaPeriodUtils.getFirstYearPeriod(periodPk);
        // qingQuery always passes 0 here. It therefore receives addupyeardepre unchanged along
        // with bizperiod, which it needs in order to apply the year-start rule itself.
        if (firstYearPeriod == null || assetBookEnablePeriodId == 0) {
            rptListField.add("addupyeardepre");
            rptListField.add("bizperiod");
        } else {
            // With a first-year period id of 1001 and an enable period of 900: bizperiod 995 gives
            // 0; bizperiod 0 (initial data) gives 0 because 900 <= 1001; bizperiod 1003 keeps its
            // addupyeardepre.
            rptListField.add("case when bizperiod != 0 and bizperiod < " + firstYearPeriod.getLong("id")
                + " then 0 when bizperiod = 0 and " + assetBookEnablePeriodId + "<=" + firstYearPeriod.getLong("id")
                + " then 0 else addupyeardepre end as " + "addupyeardepre");
        }

        DataSet det = dataSet.select(rptListField.toArray(new String[] {}));

        // Sorting calls queryService, so it must already exist whenever isNotQingQuery is true.
        if (isNotQingQuery) {
            // 非轻分析查询时排序
            det = det.orderBy(queryService.getUsedDetailBatchOrderString(usedDetailBatch));
        }

        // 是否清卡
        if (filterCondition.getBoolean("list_clearcard")) {
            DynamicObjectCollection orgs = filterCondition.getDynamicObjectCollection("q_org");
            List<Object> orgIds = new LinkedList();
            for (DynamicObject org : orgs) {
                orgIds.add(org.getPkValue());
            }
            QFilter qchgOrg = new QFilter("org", "in", orgIds);
            QFilter periodFilter = new QFilter("clearperiod", "<=", periodPk);
            QFilter changeModeFilter = new QFilter("changemode", "=", MERGE_CHANGE_ID);
            DataSet clearDs = QueryServiceHelper.queryDataSet(algoKey, "fa_clearbill", "detail_entry.fincard clearfincard",
                new QFilter[] {qchgOrg, periodFilter, changeModeFilter}, null);
            // 卡片与清理单分录进行左join，找出没有被清卡的数据
            det = det.join(clearDs, JoinType.LEFT).on("fid", "clearfincard")
                .select(det.getRowMeta().getFieldNames(), clearDs.getRowMeta().getFieldNames()).finish();
            // Only unmatched cards survive, and the helper column is then dropped so the output
            // shape stays unchanged.
            det = det.filter("clearfincard = null");
            det = det.removeFields(new String[] {"clearfincard"});
        }

        return det;
    }

    /**
     * 轻分析新增的查询，与原有的查询逻辑一样，只是不需要区分批次
     * 
     * @param queryParam 报表查询参数
     * @param otherRealFields 自定义报表字段
     * @return 记录集
     */
    public DataSet qingQuery(ReportQueryParam queryParam, Set<String> otherRealFields) {
        DataSet dataSet = null;
        if (queryParam == null) {
            return dataSet;
        }

        FilterInfo filterCondition = queryParam.getFilter();
        DynamicObjectCollection orgs = filterCondition.getDynamicObjectCollection("q_org");
        DynamicObject depreUse = filterCondition.getDynamicObject("depreuse");
        DynamicObject period = null;
        if (queryParam.getFilter().containProp("q_period")) {
            period = filterCondition.getDynamicObject("q_period");
        } else {
            period = filterCondition.getDynamicObject("period_start");
        }
        DynamicObject periodType = filterCondition.getDynamicObject("periodtype");
        long periodPk = period.getLong("id");
        Object qdepreUsePk = depreUse.getPkValue();
        Object qperiodTypePk = periodType.getPkValue();
        List<Object> orgIds = new LinkedList();
        for (DynamicObject org : orgs) {
            orgIds.add(org.getPkValue());
        }

        QFilter qorg = new QFilter("org", "in", orgIds);
        QFilter qdepreUse = new QFilter("depreuse", "=", qdepreUsePk);
        QFilter qperiodType = new QFilter("periodtype", "=", qperiodTypePk);
        DynamicObject[] assetBooks = null;
        Object currencypk = null;
        List<Object> assetBookIds = new ArrayList<>(10);

        List<QFilter> finCardFilters = getFinCardFilters(filterCondition, periodPk);
        assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "id,basecurrency,periodtype,org,startperiod",
            new QFilter[] {qorg, qdepreUse, qperiodType});

        // A small in-memory table of each book's org id and enable period; the year-to-date rule
        // below reads it per row.
        DataSetBuilder bookEnablePeriodDataSetBuilder =
            Algo.create(algoKey).createDataSetBuilder(new RowMeta(new String[] {"bookorgid", "bookenableperiod"},
                new DataType[] {DataType.LongType, DataType.LongType}));
        HashSet<String> currencyPks = new HashSet<>();
        for (DynamicObject assetbook : assetBooks) {
            assetBookIds.add(assetbook.getPkValue());
            DynamicObject currency = assetbook.getDynamicObject("basecurrency");
            currencypk = currency.getPkValue();
            currencyPks.add(String.valueOf(currencypk));
            // 记录组织及其分析账簿的启用期间
            bookEnablePeriodDataSetBuilder.append(
                new Object[] {assetbook.getLong(Fa.id("org")), assetbook.getLong("startperiod_id")});
        }
        DataSet bookEnablePeriodDataSet = bookEnablePeriodDataSetBuilder.build();

        finCardFilters.add(qorg);
        finCardFilters.add(qdepreUse);
        finCardFilters.add(new QFilter("assetbook", "in", assetBookIds));

        try {
            if (currencyPks.size() == 1) {
                dataSet = getDataSet(finCardFilters, true, otherRealFields, filterCondition, periodPk, 0, false, false);

                // A basecurrency column exists only when one currency is involved.
                dataSet = dataSet.addField(String.valueOf(currencypk), "basecurrency");
            } else {
                dataSet = getDataSet(finCardFilters, false, otherRealFields, filterCondition, periodPk, 0, false, false);
            }

            // The card column names are taken before the join so the select keeps every one of
            // them plus bookenableperiod.
            List<String> leftFields = Arrays.stream(dataSet.getRowMeta().getFields()).map(field -> field.getName())
                .collect(Collectors.toList());
            // The left join keeps every card row, whether or not a match is found.
            dataSet = dataSet.leftJoin(bookEnablePeriodDataSet).on("assetbook", "bookorgid")
                .select(leftFields.toArray(new String[] {}), new String[] {"bookenableperiod"}).finish();

            // 业务期间在本年第一期之前，或启用期间不晚于本年第一期的初始数据，本年累计折旧置为0
            DynamicObject firstYearPeriod = FaPeriodUtils.getFirstYearPeriod(periodPk);
            // When no first period of the year is found, addupyeardepre keeps its queried value.
            if (firstYearPeriod != null) {
                dataSet = dataSet.updateField("addupyeardepre",
                    "case when bizperiod != 0 and bizperiod < " + firstYearPeriod.getLong("id")
                        + " then 0 when bizperiod = 0 and bookenableperiod <=" + firstYearPeriod.getLong("id")
                        + " then 0 else addupyeardepre end");
            }
        } catch (Exception e) {
            logger.error("资产清单轻分析查询失败，异常信息如下：" + ThrowableHelper.toString(e));
            throw new KDBizException(String.format(
                ResManager.loadKDString("资产清单查询失败，异常信息如下“%s”。", "FaCardListQuery_0", "fi-fa-report", new Object[0]),
                e.getMessage()));
        }

        return dataSet;
    }

    /**
     * Returns the columns unchanged.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

}

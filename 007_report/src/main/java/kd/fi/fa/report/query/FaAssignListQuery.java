/*
 * Builds a depreciation allocation report that is filled batch by batch. getColumns first reads
 * the distinct asstype values of the summary entries in the chosen organisation, depreciation use
 * and period range. It adds one text column per value, captioned from either an entity object or
 * an assistant data group, then a monthdepre amount column. The lazily created
 * FaRptSortQueryService supplies the batches, and each query call loads the split detail rows for
 * one batch's period and asset category. A running total is kept in the "fa" AppCache under the
 * page id: non-last batches store it, and the last batch appends it as a summary row and removes
 * it, so batches of one page must arrive with the last one after the rest.
 */
package kd.fi.fa.report.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.report.FaRptSortQueryService;
import kd.sdk.annotation.SdkDeprecated;

public class FaAssignListQuery extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(FaAssignListQuery.class);

    /**
     * Maps each raw asstype value to its column field key, "tp__" plus the value; HashMap
     * iteration order decides the order in which the dimension columns are added.
     */
    private final HashMap<String, String> type_showTypes = new HashMap<>();
    /**
     * Caption per dimension id, filled from entity objects first and then from assistant data
     * groups.
     */
    private final HashMap<String, String> dimNames = new HashMap<>();
    /**
     * Distinct asstype values found for the filter; after setAssTypeName runs it holds only the
     * values that matched no entity object.
     */
    private final Set<String> assTypeSets = new HashSet<>(12);

    /**
     * Key in the query's custom parameters whose value prefixes the cache key, so each report page
     * keeps its own running total.
     */
    public final static String CUSTOM_PARAM_PAGE_ID = "pageId";

    /**
     * Suffix of the cache key; the full key is pageId followed by this string.
     */
    public final static String APP_CACHE_TOTAL_AMOUNT = "fa_rpt_depre_assgin.totalAmount";

    /**
     * Created on the first queryBatchBy or query call from that call's parameters and reused
     * afterwards.
     */
    FaRptSortQueryService queryService = null;

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Must run before setAssTypeName, which reads the assTypeSets and type_showTypes that this
        // call fills.
        prepareAssTypeColumns(getQueryParam());
        setAssTypeName(columns);
        ReportColumn childColumnMonthDepre = new ReportColumn();
        childColumnMonthDepre.setCaption(new LocaleString(ResManager.loadKDString("本期分摊金额","FaAssignListQuery_0", "fi-fa-report", new Object[0])));
        childColumnMonthDepre.setFieldKey("monthdepre");
        // 本期分摊金额要做成汇总，因此字段类型应该设成amount
        childColumnMonthDepre.setFieldType("amount");
        childColumnMonthDepre.setCurrencyField("currency");
        columns.add(childColumnMonthDepre);
        return columns;
    }

    /**
     * Resolves captions in two lookups: values that are entity object ids are named from
     * bos_entityobject, and the remainder are taken as numeric assistant data group ids and named
     * from bos_assistantdatagroup.
     */
    private void setAssTypeName(List<AbstractReportColumn> columns) {
        LinkedList<String> baseDimIds = new LinkedList<>();
        DynamicObject[] basDimNames = BusinessDataServiceHelper.load("bos_entityobject", "id, name"
                , new QFilter[]{new QFilter("id", "in", assTypeSets.toArray(new String[0]))});
        for (DynamicObject dimName : basDimNames) {
            dimNames.put(dimName.getString("id"), dimName.getLocaleString("name").toString());
            // 先筛出基础资料维度字段，再筛一次出核算项目列表
            baseDimIds.add(dimName.getString("id"));
        }
        // Whatever matched an entity object is dropped, so only candidate group ids remain for the
        // second lookup.
        assTypeSets.removeAll(baseDimIds);
        Set<Long> groupIds = new HashSet<>(assTypeSets.size(), 1F);
        for (String assType : assTypeSets) {
            if (StringUtils.isEmpty(assType) || "null".equals(assType)) {
                // 数据可能有null，跳过
                continue;
            }
            // Each remaining value is parsed as a long id; empty values and the text "null" were
            // skipped just above.
            groupIds.add(Long.parseLong(assType));
        }
        DynamicObject[] assGroups = BusinessDataServiceHelper.load("bos_assistantdatagroup", "id, name"
                , new QFilter[]{new QFilter("id", "in", groupIds)});
        for (DynamicObject assGroup : assGroups) {
            String groupId = assGroup.getString("id");
            String groupName = assGroup.getLocaleString("name").toString();
            dimNames.put(groupId, groupName);
        }
        // An asstype found in neither table has no entry in dimNames, so its column gets no
        // caption text.
        for (Map.Entry<String, String> dim : type_showTypes.entrySet()) {
            String dimKey = dim.getKey();
            ReportColumn childColumn = new ReportColumn();
            String dimName = dimNames.get(dimKey);
            childColumn.setCaption(new LocaleString(dimName));
            childColumn.setFieldKey(dim.getValue());
            childColumn.setFieldType("text");
            columns.add(childColumn);
        }
    }

    /**
     * Returns the batch basis rows, each carrying period, asset category and a last-period flag,
     * that the report framework later hands to query one batch at a time.
     */
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        if (queryService == null) {
            queryService = new FaRptSortQueryService("fa_rpt_depre_assgin", queryParam, "q_org", "period_start", "period_end");
        }
        return queryService.queryBatchBy(true, "", null);
    }

    @Override
    @SdkDeprecated
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        if (queryService == null) {
            queryService = new FaRptSortQueryService("fa_rpt_depre_assgin", queryParam, "q_org", "period_start", "period_end");
        }
        ReportBatchQueryInfo byBatchInfo = queryParam.byBatchInfo();
        List<Row> currentBatchRows = byBatchInfo.getCurrentBatchRows();
        // No batch basis means nothing to show, so a data set with no fields is returned and the
        // cached total is left untouched.
        if (Objects.isNull(currentBatchRows) || currentBatchRows.isEmpty()) {
            logger.info("折旧分摊表查询==>query方法中未拿到分批依据，可能是这个组织没数据，或者有过滤条件为空，返回空DataSet");
            return Algo.create(this.getClass().getName()).createDataSetBuilder(new RowMeta(new Field[0])).build();
        }
        FilterInfo filterCondition = queryParam.getFilter();
        long orgId = filterCondition.getDynamicObject("q_org").getLong("id");
        long depreUseId = filterCondition.getDynamicObject("depreuse").getLong("id");
        // Only the first row of the current batch is read; it fixes the period and asset category
        // this call loads.
        Long batchPeriodId = currentBatchRows.get(0).getLong(FaRptSortQueryService.BATCH_PERIOD);
        Long assetCatId = currentBatchRows.get(0).getLong(FaRptSortQueryService.BATCH_ASSETCAT);
        boolean isLastBatch = currentBatchRows.get(0).getBoolean(FaRptSortQueryService.BATCH_PERIODLAST);
        DataSet entryDataSet = getAssignDetailEntryDataSet(orgId, depreUseId, batchPeriodId, assetCatId, filterCondition);

        // entryDataSet 为空，并且不是最后一个批次，全扔了
        if (!isLastBatch && !entryDataSet.copy().hasNext()) {
            // The check runs on a copy so the real data set is not consumed; the cache is not
            // updated here, and an empty batch would add nothing to it anyway.
            return entryDataSet.addNullField(new String[]{"summarytype", "currency"});
        }
        // Asset category 0 means the batch covers all categories, which selects a different order
        // string from the service.
        entryDataSet = entryDataSet.orderBy(queryService.getUsedDetailBatchOrderString(assetCatId > 0));// 会有顺序性的要求才这么做
        DataSet dataSet = entryDataSet.addNullField("summarytype");
        // Total accumulated by earlier batches of the same page; it is absent on the first batch
        // and then starts from zero.
        BigDecimal totalAmount = getCacheTotalAmount(queryParam);
        if (totalAmount == null) {
            totalAmount = BigDecimal.ZERO;
        }
        // groupBy with no keys sums the whole batch into a single row; the copy keeps entryDataSet
        // intact. Example: earlier batches cached 100 and 250, this last batch sums to 50, so the
        // summary row shows 400.
        DataSet sumDataSet = entryDataSet.copy().groupBy().sum("monthdepre").finish();
        BigDecimal batchAmount = BigDecimal.ZERO;
        for (Row row : sumDataSet) {
            BigDecimal monthDepre = row.getBigDecimal("monthdepre");
            batchAmount = batchAmount.add(monthDepre);
        }
        totalAmount = totalAmount.add(batchAmount);
        if (isLastBatch) {
            // 最后一批时把合计行做到最后一行并返回，其它批次只缓存累计的合计数
            RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[]{"monthdepre"}, new DataType[]{DataType.BigDecimalType});
            DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
            dataSetBuilder.append(totalAmount);
            sumDataSet = dataSetBuilder.build();
            // Lower-cased aliases in the detail data set's own order, used to give the summary row
            // the same columns.
            Set<String> allFields = getFieldsByDataSet(dataSet);
            for (String field : allFields) {
                if ("monthdepre".equalsIgnoreCase(field)) {
                    //上面已经处理过了，下面就跳过这个字段
                    continue;
                }
                if ("summarytype".equalsIgnoreCase(field)) {
                    //合计行的summarytype标记为1
                    sumDataSet = sumDataSet.addField("1", field);
                    continue;
                }
                sumDataSet = sumDataSet.addNullField(field);
            }
            // Reorders the summary fields to match dataSet, because union lines columns up by
            // position.
            sumDataSet = sumDataSet.select(allFields.toArray(new String[]{}));
            dataSet = dataSet.union(sumDataSet);
            //最后一批走的时候，已经把合计数累计结束，就可以把totalAmount清除了
            removeCacheTotalAmount(queryParam);
        } else {
            // Non-last batches only store the updated running total for the next call.
            cacheTotalAmount(queryParam, totalAmount);
        }
        // 根据核算组织和折旧用途取账簿本位币，统一添加到所有行（含合计行）
        dataSet = dataSet.addField(queryBaseCurrencyIdFromCache(queryParam), "currency");
        return dataSet;
    }


    /**
     * Returns the data set's field aliases in lower case and in column order; a null data set
     * yields an empty set.
     */
    private Set<String> getFieldsByDataSet(DataSet dataSet) {
        Set<String> selFields = new LinkedHashSet<>(12);
        if (dataSet == null) {
            return selFields;
        }
        final RowMeta rowMeta = dataSet.getRowMeta();
        final Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            selFields.add(field.getAlias().toLowerCase());
        }
        return selFields;
    }

    /**
     * 组装核算维度的列。
     */
    private void prepareAssTypeColumns(ReportQueryParam queryParam) {
        // Organisation, depreciation use and both period filters are read with getDynamicObject
        // and getLong.
        FilterInfo filterCondition = queryParam.getFilter();
        long orgId = filterCondition.getDynamicObject("q_org").getLong("id");
        long depreUseId = filterCondition.getDynamicObject("depreuse").getLong("id");
        long periodStartId = filterCondition.getDynamicObject("period_start").getLong("id");
        long periodEndId = filterCondition.getDynamicObject("period_end").getLong("id");
        DataSet assignDimInfoDataSet = getAssignDimInfoDataSet(orgId, depreUseId, periodStartId, periodEndId);
        // Cleared so values from an earlier getColumns call on this instance do not remain.
        assTypeSets.clear();
        while (assignDimInfoDataSet.hasNext()) {
            Row row = assignDimInfoDataSet.next();
            String assType = row.getString("asstype");
            assTypeSets.add(assType);
        }
        // 有多少个维度
        int assTypeCount = assTypeSets.size();
        String[] oriAssTypes = assTypeSets.toArray(new String[0]);

        type_showTypes.clear();
        // Each distinct value v gets field key "tp__" + v, so "123" becomes "tp__123".
        for (int i = 1; i <= assTypeCount; i++) {
            type_showTypes.put(oriAssTypes[i - 1], "tp__" + oriAssTypes[i - 1]);
        }
    }

    /**
     * Reads the running total for this page; a missing pageId stops the query with a business
     * error instead of sharing a total across pages.
     */
    private BigDecimal getCacheTotalAmount(ReportQueryParam queryParam) {
        Map<String, Object> customParam = queryParam.getCustomParam();
        String pageId = (String) customParam.get(CUSTOM_PARAM_PAGE_ID);
        if (pageId == null) {
            logger.error(String.format("折旧分摊表查询==>getDataFromAppCache：从AppCache中取[%s]，queryParam里没拿到pageId", APP_CACHE_TOTAL_AMOUNT));
            throw new KDBizException(ResManager.loadKDString("查询时出现错误，请重新打开报表后再查询。","FaAssignListQuery_1", "fi-fa-report", new Object[0]));
        }
        IAppCache appCache = AppCache.get("fa");
        return appCache.get(pageId + APP_CACHE_TOTAL_AMOUNT, BigDecimal.class);
    }

    /**
     * Stores the running total under the same page-specific key used by getCacheTotalAmount.
     */
    private void cacheTotalAmount(ReportQueryParam queryParam, Object value) {
        Map<String, Object> customParam = queryParam.getCustomParam();
        String pageId = (String) customParam.get(CUSTOM_PARAM_PAGE_ID);
        if (pageId == null) {
            logger.error(String.format("折旧分摊表查询==>setDataToAppCache：从AppCache中取[%s]，queryParam里没拿到pageId", APP_CACHE_TOTAL_AMOUNT));
            throw new KDBizException(ResManager.loadKDString("查询时出现错误，请重新打开报表后再查询。","FaAssignListQuery_1", "fi-fa-report", new Object[0]));
        }
        IAppCache appCache = AppCache.get("fa");
        appCache.put(pageId + APP_CACHE_TOTAL_AMOUNT, value);
    }

    /**
     * Removes the page's total after the last batch so a new run of the report starts from zero.
     */
    private void removeCacheTotalAmount(ReportQueryParam queryParam) {
        Map<String, Object> customParam = queryParam.getCustomParam();
        String pageId = (String) customParam.get(CUSTOM_PARAM_PAGE_ID);
        if (pageId == null) {
            logger.error("折旧分摊表查询==>removeCacheTotalAmount：queryParam里没拿到pageId");
            throw new KDBizException(ResManager.loadKDString("查询时出现错误，请重新打开报表后再查询。","FaAssignListQuery_1", "fi-fa-report", new Object[0]));
        }
        IAppCache appCache = AppCache.get("fa");
        appCache.remove(pageId + APP_CACHE_TOTAL_AMOUNT);
    }

    /**
     * Finds the asset book for the filter's organisation and depreciation use and returns its base
     * currency id as text.
     */
    private String queryBaseCurrencyIdFromCache(ReportQueryParam queryParam) {
        FilterInfo filterCondition = queryParam.getFilter();
        long orgId = filterCondition.getDynamicObject("q_org").getLong("id");
        long depreUseId = filterCondition.getDynamicObject("depreuse").getLong("id");
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter depreUseFilter = new QFilter("depreuse", "=", depreUseId);
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook",
                new QFilter[]{orgFilter, depreUseFilter});
        if (assetBook == null) {
            logger.error(String.format("折旧分摊表查询==>根据核算组织[%s]、折旧用途[%s]未查到对应的账簿，返回币别id默认值：0", orgId, depreUseId));
            // Without a matching asset book the currency column is filled with "0" and the query
            // continues.
            return "0";
        }
        DynamicObject currency = assetBook.getDynamicObject("basecurrency");
        return currency.getString("id");
    }

    /**
     * Loads the split detail entries for one organisation, depreciation use and period, optionally
     * narrowed to one asset category, sorted by the first detail order string of the query
     * service.
     */
    private DataSet getAssignDetailEntryDataSet(long orgId, long depreUseId, long periodId, long assetCatId, FilterInfo filterCondition) {
        String selectFields = getSelectFields();
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(new QFilter("assentry.copyorg", "=", orgId));
        filterList.add(new QFilter("assentry.copydepreuse", "=", depreUseId));

        filterList.add(new QFilter("assentry.copyperiod", "=", periodId));
        // A category id of 0 or less adds no category filter, so every category of the period is
        // returned.
        if (assetCatId > 0) {
            filterList.add(new QFilter("assentry.copyassetcat", "=", assetCatId));
        }

        // Adds the common filter the report page built for fa_depresplitdetail, when one exists.
        QFilter filter = filterCondition.getCommFilter("fa_depresplitdetail");
        if (Objects.nonNull(filter)) {
            filterList.add(filter);
        }

        return QueryServiceHelper.queryDataSet("fa_depre_sum.depresplitsum", "fa_depresplitdetail", selectFields,
                filterList.toArray(new QFilter[0]), queryService.getUsedDetailBatchOrderString(true)[0]);
    }

    /**
     * Aliases such as monthdepre, entryid and fid are the field names that query, the summary row
     * and the columns rely on.
     */
    private String getSelectFields() {
        Set<String> selectFieldSet = new LinkedHashSet<>(8);
        selectFieldSet.add("assentry as entryid");
        selectFieldSet.add("assentry.copyrealcard as realcard");
        selectFieldSet.add("assentry.copyrealcard.number");
        selectFieldSet.add("assentry.copyfincard as fid");
        selectFieldSet.add("assentry.copyfincard.assetcat.number as assetcat.number");
        selectFieldSet.add("assentry.orgduty as orgduty");//责任组织
        //本期分摊金额
        selectFieldSet.add("assentry.splitamount as monthdepre");
        selectFieldSet.add("assentry.copyperiod as assperiod");
        selectFieldSet.add("assentry.copyorg as org");
        selectFieldSet.add("assentry.copydepreuse as depreuse");
        return String.join(",", selectFieldSet);
    }

    /**
     * Runs plain SQL over the summary entry table joined to its depreciation header, returning one
     * asstype per entry; prepareAssTypeColumns collapses the repeats into a set.
     */
    private DataSet getAssignDimInfoDataSet(long orgId, long depreUseId, long startPeriodId, long endPeriodId) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.fasstype as asstype ");
        sqlBuilder.append("from t_fa_depresum_assentry a ");
        sqlBuilder.append("left join t_fa_depre b on a.fid = b.fid ");
        sqlBuilder.append("where b.forgid = ? and b.fdepreuseid = ? and b.fperiodid >= ? and b.fperiodid <= ?;",
                orgId, depreUseId, startPeriodId, endPeriodId);
        return DB.queryDataSet("fa_depre_sum.depresplitsum", DBRoute.of("fa"), sqlBuilder);
    }

}

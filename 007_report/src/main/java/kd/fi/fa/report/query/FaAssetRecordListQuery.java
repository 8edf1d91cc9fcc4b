/*
 * Builds the fixed-asset change record report for a set of organizations, one depreciation use and
 * a period range. queryBatchBy intersects the filtered period range with each asset book's start
 * and current period and emits one (orgId, startPeriod, endPeriod) row per organization; with one
 * row per batch, query then runs once per organization. query, or qingQuery on the analysis path
 * that covers all organizations in one call, runs getDataSet, which gathers four detail sets
 * (added financial cards, clear bills, original-value change bills and restart bills), each joined
 * to voucher numbers and ids. Detail rows carry rowtype '1'; when isSum is set, querySum adds
 * rowtype '2' subtotal rows per organization, currency, asset category and change method. Extra
 * analysis fields collected in otherRealFields are put in front of the select lists of the card
 * and bill queries.
 */
package kd.fi.fa.report.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.enums.changemode.ChangeModeTypeEnum;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.report.util.IntervalCalcUtil;
import kd.fi.fa.report.util.Rpt;

/**
 * 资产变动记录查询类
 */
public class FaAssetRecordListQuery extends AbstractReportListDataPlugin {
    /**
     * Logger that querySum and getDataSet use to dump row metadata of intermediate data sets
     * through Rpt.getRowMetaLog.
     */
    private static final Log logger = LogFactory.getLog(FaAssetRecordListQuery.class);
    /**
     * Key passed to Algo.create and to every QueryServiceHelper and DB query in this class, so all
     * data sets built here share one algorithm context name.
     */
    private static final String algoXalgoKey = FaAssetRecordListQuery.class.getName();
    /**
     * Select list for fa_card_fin queries, rebuilt by getSelectFields at the start of each
     * getDataSet(periodIds, ...) call and read later in that call by getFinDataSet and
     * getAddDataSet.
     */
    private String querySelector;
    /**
     * Column list used as the output of voucher joins, rebuilt by getOrderFields in each
     * getDataSet(periodIds, ...) call.
     */
    private String orderSelector;
    /**
     * Extra analysis field paths requested by the caller. query(param, otherFields, ...) adds to
     * it and nothing in this class clears it, so fields from earlier calls on the same instance
     * stay in effect.
     */
    private  Set<String>  otherRealFields = new HashSet<>(1);
    /**
     * Id of the fa_changemode record that getChangeBillDataSet writes as addredmethod for change
     * bills that raise the original value; getFaChangeModeBaseDataNameDataSet looks up its name.
     */
    private static final String ADDRED_METHOD_NAME_ADD_ID = "1455098287437775872";
    /**
     * Id of the fa_changemode record written as addredmethod for change bills that lower the
     * original value.
     */
    private static final String ADDRED_METHOD_NAME_REDUCE_ID = "1455100429317956608";
    /**
     * Change mode id that getClearBillFilters excludes from the clear bill query.
     */
    private static final Long MERGE_CHANGE_ID = 21L;

    /**
     * Splits the report into batches: one row per organization whose asset book overlaps the
     * requested periods, carrying that organization's own start and end period. Returns an empty
     * data set with no fields when no book overlaps.
     */
    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        // Keyed by organization id; each value is a two-element array read below as start period
        // and end period.
        Map<Long, Long[]> org2PeriodIntersection = getOrg2PeriodIntersection(queryParam);
        if (org2PeriodIntersection.isEmpty()) {
            return getEmptyDataSet();
        }

        // Schema of the batch rows; query reads these columns by position 0, 1 and 2, so the order
        // must stay orgId, startPeriod, endPeriod.
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("orgId", DataType.LongType),
                new Field("startPeriod", DataType.LongType),
                new Field("endPeriod", DataType.LongType)
        });

        DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        // Example: org 7 with intersection [3, 5] becomes the row (7, 3, 5).
        org2PeriodIntersection.forEach((orgId,intersection) ->{
            Long startPeriod = intersection[0];
            Long endPeriod = intersection[1];
            dataSetBuilder.append(orgId ,startPeriod,endPeriod);

        });
        IReportBatchQueryInfo byBatchInfo = queryParam.byBatchInfo();
        // One row per batch makes each query call handle exactly one organization and its own
        // period range.
        byBatchInfo.setCountPerBatch(1);
        return dataSetBuilder.build();
    }

    /**
     * 获取组织在区间段内的交集
     */
    public Map<Long, Long[]> getOrg2PeriodIntersection(ReportQueryParam queryParam) {

        // Reads the report filter: q_org is a collection of organizations, while depreuse,
        // period_start and period_end are single references; depreuse and both periods are
        // dereferenced without null checks, so they must be filled in.
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObjectCollection orgDynObjCollection = filterInfo.getDynamicObjectCollection("q_org");
        DynamicObject fdepreUse = filterInfo.getDynamicObject("depreuse");
        DynamicObject fstartPeriod = filterInfo.getDynamicObject("period_start");
        DynamicObject fendPeriod = filterInfo.getDynamicObject("period_end");

        // 查询条件中所有组织id
        List<Long> orgIdList = new LinkedList<>();
        // Each organization's primary key is cast to Long, so these keys must be long ids.
        for (DynamicObject org : orgDynObjCollection) {
            orgIdList.add((Long)org.getPkValue());
        }
        QFilter qOrg = new QFilter("org", QCP.in, orgIdList);
        // Only asset books of the selected depreciation use are considered.
        QFilter qDepreUse = new QFilter("depreuse", QCP.equals, fdepreUse.getPkValue());

        String selectAssetBookField = Fa.join(",", "id", "startperiod", "curperiod", "org");

        // Loads only id, start period, current period and organization of each matching
        // fa_assetbook.
        DynamicObject[] assetBookDynObjArray = BusinessDataServiceHelper.load("fa_assetbook", selectAssetBookField, new QFilter[]{ qOrg, qDepreUse });
        // No matching asset book means nothing to report, signalled by an empty map.
        if (assetBookDynObjArray == null || assetBookDynObjArray.length == 0) {
            return new HashMap<>(0);
        }

        // ~ 区间查询
        long queryStartPeriod = (long)fstartPeriod.getPkValue();
        long queryEndPeriod = (long)fendPeriod.getPkValue();
        // The query interval is [start period id, end period id], compared with each book's [start
        // period id, current period id].
        Long[] queryInterval = new Long[]{ queryStartPeriod, queryEndPeriod };


        Map<Long, Long[]> org2PeriodIntersection = new HashMap<>(assetBookDynObjArray.length);

        // If several books belong to one organization, a later book's intersection replaces the
        // earlier one in the map.
        for (DynamicObject assetBookDynObj : assetBookDynObjArray) {

            long orgId = (long)assetBookDynObj.getDynamicObject("org").getPkValue();
            long staPeriod = (long)assetBookDynObj.getDynamicObject("startperiod").getPkValue();
            long curPeriod = (long)assetBookDynObj.getDynamicObject("curperiod").getPkValue();
            Long[] assetBookInterval = new Long[]{staPeriod, curPeriod};

            // A null result means the book shares no period with the query, and its organization
            // is left out of the map.
            Long[] intersection = IntervalCalcUtil.intersection(queryInterval, assetBookInterval);
            if (intersection != null) {
                org2PeriodIntersection.put(orgId, intersection);
            }
        }

        return org2PeriodIntersection;
    }

    /**
     * Framework entry point for one batch: no extra fields, summed output, and the per-batch
     * (non-analysis) path.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object select) throws Throwable {
        return query(queryParam, new HashSet<String>(), Boolean.TRUE,Boolean.FALSE);
    }

    /**
     * Builds a data set with no fields and no rows, returned whenever there is nothing to report.
     */
    private DataSet getEmptyDataSet(){
        RowMeta rowMeta = new RowMeta(new Field[0]);
        DataSetBuilder dataSetBuilder = Algo.create(algoXalgoKey).createDataSetBuilder(rowMeta);
        return dataSetBuilder.build();
    }

    /**
     * Runs one batch. otherFields are extra select paths for analysis, isSum adds subtotal rows,
     * and isQingQuery switches to a path that ignores the batch row and reports every organization
     * at once.
     */
    public DataSet query(ReportQueryParam param, Set<String> otherFields, Boolean isSum,Boolean isQingQuery) {
        // The fields are added to instance state that getQingFeilds and getChangeBillDataSet read
        // later in this call.
        otherRealFields.addAll(otherFields);
        FilterInfo filterInfo = param.getFilter();
        ReportBatchQueryInfo byBatchInfo = param.byBatchInfo();
        List<Row> currentBatchRows = byBatchInfo.getCurrentBatchRows();
        // An empty batch marks the shared custom parameters with isNotData and returns an empty
        // result.
        if(currentBatchRows.size() == 0){
            getQueryParam().getCustomParam().put("isNotData",Boolean.TRUE);
            return getEmptyDataSet();
        }
        ReportQueryParam queryParam = getQueryParam();
        // A batch with rows drops any isNotData mark left by an earlier empty batch.
        if(Objects.nonNull(queryParam)&& queryParam.getCustomParam().size() > 0){
            getQueryParam().getCustomParam().remove("isNotData");
        }
        Long orgId = null;
        Long startPeriod = null;
        Long endPeriod = null;
        DynamicObject fdepreUse = filterInfo.getDynamicObject("depreuse");

        // Copies the batch row's organization and period range; with a batch size of one there is
        // exactly one row, and with more rows the last row would win.
        for(Row row : currentBatchRows){
            orgId = row.getLong(0);
            startPeriod = row.getLong(1);
            endPeriod = row.getLong(2);
        }

        if(isQingQuery){
            return qingQuery(param, isSum, filterInfo, fdepreUse);
        }else{
            return getDataSet(isSum, filterInfo, fdepreUse, startPeriod, endPeriod, Collections.singletonList(orgId));
        }

    }

    /**
     * 轻分析查询：按组织逐个查询后合并
     */
    private DataSet qingQuery(ReportQueryParam param, Boolean isSum, FilterInfo filterInfo, DynamicObject fdepreUse) {
        // Recomputes the organization-to-period map instead of using the batch row, so one call
        // covers every organization.
        Map<Long, Long[]> org2PeriodIntersection = getOrg2PeriodIntersection(param);
        if (org2PeriodIntersection.isEmpty()) {
            return getEmptyDataSet();
        }

        List<DataSet> dataSetList = new ArrayList<>();
        for (Map.Entry<Long, Long[]> map : org2PeriodIntersection.entrySet()) {
            Long orgId = map.getKey();
            Long[] intersection = map.getValue();
            Long startPeriod = intersection[0];
            Long endPeriod = intersection[1];

            // Each organization is queried with its own intersection; try-with-resources closes
            // dataSet at the end of the block, so a copy is kept for the union below.
            try (DataSet dataSet = getDataSet(isSum, filterInfo, fdepreUse, startPeriod, endPeriod, Collections.singletonList(orgId))) {
                // Empty per-organization results are skipped, so the union only combines sets that
                // have rows.
                if (Objects.nonNull(dataSet) && (!dataSet.isEmpty())) {
                    dataSetList.add(dataSet.copy());
                }
            }
        }

        // No organization produced rows: return the no-field empty set instead of a union.
        if (CollectionUtils.isEmpty(dataSetList)) {
            return getEmptyDataSet();
        }

        // Folds the list left to right: ((ds0 ∪ ds1) ∪ ds2) and so on.
        DataSet allDataSet = dataSetList.get(0);
        for (int i = 1; i < dataSetList.size(); i++) {
            allDataSet = allDataSet.union(dataSetList.get(i));
        }
        return allDataSet;
    }

    /**
     * Produces the report rows for one organization list and period range. queryDataSet returns
     * four sets in a fixed order: 0 added cards, 1 clear bills, 2 change bills, 3 restart bills.
     */
    private DataSet getDataSet(Boolean isSum, FilterInfo filterInfo, DynamicObject fdepreUse, Long startPeriod, Long endPeriod,List<Long> orgList) {
        // Expands the start and end period ids into the list of period ids used by the card and
        // bill filters.
        List<Long> periodIds = FaPeriodUtils.getPeriodIdByRange(startPeriod, endPeriod);
        DataSet[] dataSet = queryDataSet(orgList, periodIds, filterInfo, fdepreUse, startPeriod, endPeriod);
        DataSet result;
        // With isSum, querySum builds the detail rows plus subtotals; otherwise only the detail
        // rows are unioned and sorted.
        if (isSum) {
            result = operateDataSet(dataSet);
        } else {
            // Only the change bill set (index 2) carries before and after values, so the other
            // sets get null columns of those names to share its columns.
            dataSet[0] = dataSet[0].addNullField("aftervalue");
            dataSet[0] = dataSet[0].addNullField("beforevalue");
            dataSet[1] = dataSet[1].addNullField("aftervalue");
            dataSet[1] = dataSet[1].addNullField("beforevalue");
            dataSet[3] = dataSet[3].addNullField("aftervalue");
            dataSet[3] = dataSet[3].addNullField("beforevalue");
            // union pairs columns by position, so sets 1 and 2 are reordered to the column order
            // of set 0.
            String[] fieldNames = dataSet[0].getRowMeta().getFieldNames();
            dataSet[1] = dataSet[1].select(fieldNames);
            dataSet[2] = dataSet[2].select(fieldNames);
            result = dataSet[0].union(dataSet[1])
                    .union(dataSet[2])
                    .union(dataSet[3]);
            // Sorting is only needed for display order; it does not change any values.
            result = orderByDs(result);
        }
        return result;

    }
    /**
     * 汇总并排序
     */
    private DataSet operateDataSet(DataSet[] dataSet) {
        // Builds the detail and subtotal rows, then sorts them for display.
        DataSet sumCDataSet = querySum(dataSet);
		sumCDataSet = orderByDs(sumCDataSet);
		return sumCDataSet;
	}

    private DataSet orderByDs(DataSet sumCDataSet) {
        // Since rowtype is '1' for detail rows and '2' for subtotal rows, within each
        // organization, category, method type and method the detail rows sort ahead of their
        // subtotal; asset number orders the detail rows.
        sumCDataSet = sumCDataSet.orderBy(new String[]{"orgid", "assetcat", "addredmethodtype", "addredmethod", "rowtype", "assetnumber"});
        return sumCDataSet;
    }

    /**
     * 按条件汇总
     * 组织、资产类别
     */
    private DataSet querySum(DataSet[] dataSet) {
        // Change bills are split by the direction computed in getChangeBillDataSet; rows whose
        // before and after values are equal have an empty type and fall into neither part.
        DataSet changeAdd = dataSet[2].filter("addredmethodtype = 'ADD'");
        // Subtotal per organization, currency, category and method. A sum over the literal null
        // clears descriptive columns such as asset number and name, and accumdepre is summed as
        // the literal 0 because change bills carry no depreciation.
        DataSet sumChangeAddDataSet = changeAdd.groupBy(new String[]{"orgid", "currency", "assetcat","addredmethod"})
                .sum("fincardid")
                .sum("null", "addredperoid")
                .sum("null", "assetnumber")
                .sum("null", "assetname")
                .sum("assetamount")
                .sum("originalval")
                .sum("0", "accumdepre")
                .sum("networth")
                .sum("decval")
                .sum("netamount")
                .sum("null", "preusingamount")
                .sum("null", "depredamount")
                .sum("null", "remianamount")
                .sum("null", "vouchernumber")
                .sum("null", "voucherids")
                .finish();

        // Subtotal rows get realcard 0, the ADD method type, rowtype '2' and a localized add label
        // in addredtype, which detail rows leave null.
        sumChangeAddDataSet = sumChangeAddDataSet.addField("0L","realcard");
        sumChangeAddDataSet = sumChangeAddDataSet.addField(String.format("'%s'",ChangeModeTypeEnum.ADD.getValue()),"addredmethodtype");
        sumChangeAddDataSet = sumChangeAddDataSet.addField("'2'","rowtype");
        sumChangeAddDataSet = sumChangeAddDataSet.addField(String.format("'%s'", ResManager.loadKDString("增加", "FaAssetRecordListQuery_0", "fi-fa-report")),"addredtype");

        // Same subtotal build as above for change bills that lowered the original value.
        DataSet changeReduce = dataSet[2].filter("addredmethodtype = 'REDUCE'");
        DataSet sumChangeReduceDataSet = changeReduce.groupBy(new String[]{"orgid", "currency", "assetcat","addredmethod"})
                .sum("fincardid")
                .sum("null", "addredperoid")
                .sum("null", "assetnumber")
                .sum("null", "assetname")
                .sum("assetamount")
                .sum("originalval")
                .sum("0", "accumdepre")
                .sum("networth")
                .sum("decval")
                .sum("netamount")
                .sum("null", "preusingamount")
                .sum("null", "depredamount")
                .sum("null", "remianamount")
                .sum("null", "vouchernumber")
                .sum("null", "voucherids")
                .finish();
        sumChangeReduceDataSet = sumChangeReduceDataSet.addField("0L","realcard");
        sumChangeReduceDataSet = sumChangeReduceDataSet.addField(String.format("'%s'",ChangeModeTypeEnum.REDUCE.getValue()),"addredmethodtype");
        sumChangeReduceDataSet = sumChangeReduceDataSet.addField("'2'","rowtype");
        sumChangeReduceDataSet = sumChangeReduceDataSet.addField(String.format("'%s'",ResManager.loadKDString("减少","FaAssetRecordListQuery_1","fi-fa-report")),"addredtype");

        // Subtotals for added cards (set 0), which do sum their accumulated depreciation.
        DataSet sumADataSet = dataSet[0].groupBy(new String[]{"orgid", "currency", "assetcat","addredmethod"})
                .sum("fincardid")
                .sum("null", "addredperoid")
                .sum("null","assetnumber")
                .sum("null","assetname")
                .sum("assetamount")
                .sum("originalval")
                .sum("accumdepre")
                .sum("networth")
                .sum("decval")
                .sum("netamount")
                .sum("null","preusingamount")
                .sum("null", "depredamount")
                .sum("null", "remianamount")
                .sum("null", "vouchernumber")
                .sum("null", "voucherids")
                .finish();
        sumADataSet = sumADataSet.addField("0L","realcard");
        sumADataSet = sumADataSet.addField(String.format("'%s'",ChangeModeTypeEnum.ADD.getValue()),"addredmethodtype");
        sumADataSet = sumADataSet.addField("'2'","rowtype");
        sumADataSet = sumADataSet.addField(String.format("'%s'", ResManager.loadKDString("增加", "FaAssetRecordListQuery_0", "fi-fa-report")),"addredtype");

        // Subtotals for clear bills (set 1), labelled as REDUCE rows.
        DataSet sumCDataSet = dataSet[1].groupBy(new String[]{"orgid", "assetcat", "addredmethod","currency"})
                .sum("fincardid")
                .sum("null", "addredperoid")
                .sum("null","assetnumber")
                .sum("null","assetname")
                .sum("assetamount")
                .sum("originalval")
                .sum("accumdepre")
                .sum("networth")
                .sum("decval")
                .sum("netamount")
                .sum("null","preusingamount")
                .sum("null", "depredamount")
                .sum("null", "remianamount")
                .sum("null", "vouchernumber")
                .sum("null", "voucherids")
                .finish();
        // Clear bill subtotals get the REDUCE method type and the localized reduce label.
        sumCDataSet = sumCDataSet.addField("0L","realcard");
        sumCDataSet = sumCDataSet.addField(String.format("'%s'",ChangeModeTypeEnum.REDUCE.getValue()),"addredmethodtype");
        sumCDataSet = sumCDataSet.addField("'2'","rowtype");
        sumCDataSet = sumCDataSet.addField(String.format("'%s'",ResManager.loadKDString("减少","FaAssetRecordListQuery_1","fi-fa-report")),"addredtype");

        // Logs the row metadata of the detail set and its subtotal set.
        logger.info("dataSet[0]-sumADataSet---------");
        Rpt.getRowMetaLog(dataSet[0], sumADataSet, logger);

        logger.info("dataSet[1]-sumCDataSet---------");
        Rpt.getRowMetaLog(dataSet[1], sumCDataSet, logger);



        // Subtotals for restart bills (set 3), which are labelled as ADD rows like added cards.
        DataSet sumRestartDataSet = dataSet[3].groupBy(new String[]{"orgid", "assetcat", "addredmethod","currency"})
                .sum("fincardid")
                .sum("null", "addredperoid")
                .sum("null","assetnumber")
                .sum("null","assetname")
                .sum("assetamount")
                .sum("originalval")
                .sum("accumdepre")
                .sum("networth")
                .sum("decval")
                .sum("netamount")
                .sum("null","preusingamount")
                .sum("null", "depredamount")
                .sum("null", "remianamount")
                .sum("null", "vouchernumber")
                .sum("null", "voucherids")
                .finish();
        // Restart subtotals get the ADD method type and the localized add label.
        sumRestartDataSet = sumRestartDataSet.addField("0L","realcard");
        sumRestartDataSet = sumRestartDataSet.addField(String.format("'%s'",ChangeModeTypeEnum.ADD.getValue()),"addredmethodtype");
        sumRestartDataSet = sumRestartDataSet.addField("'2'","rowtype");
        sumRestartDataSet = sumRestartDataSet.addField(String.format("'%s'",ResManager.loadKDString("增加","FaAssetRecordListQuery_0","fi-fa-report")),"addredtype");


        logger.info("dataSet[3]-sumADataSet---------");
        Rpt.getRowMetaLog(dataSet[3], sumRestartDataSet, logger);


        // Detail sets get a null addredtype column so they have the same columns as the subtotal
        // sets.
        dataSet[0] = dataSet[0].addNullField("addredtype");
        dataSet[1] = dataSet[1].addNullField("addredtype");
        dataSet[3] = dataSet[3].addNullField("addredtype");
        changeAdd = changeAdd.addNullField("addredtype");
        changeReduce = changeReduce.addNullField("addredtype");

        // Sets other than the change bills get null aftervalue and beforevalue columns for the
        // same reason.
        dataSet[0] = dataSet[0].addNullField("aftervalue");
        dataSet[0] = dataSet[0].addNullField("beforevalue");
        dataSet[1] = dataSet[1].addNullField("aftervalue");
        dataSet[1] = dataSet[1].addNullField("beforevalue");
        dataSet[3] = dataSet[3].addNullField("aftervalue");
        dataSet[3] = dataSet[3].addNullField("beforevalue");

        // Subtotal sets also need the two value columns, which groupBy does not carry over.
        sumADataSet = sumADataSet.addNullField("aftervalue");
        sumADataSet = sumADataSet.addNullField("beforevalue");
        sumCDataSet = sumCDataSet.addNullField("aftervalue");
        sumCDataSet = sumCDataSet.addNullField("beforevalue");
        sumChangeAddDataSet = sumChangeAddDataSet.addNullField("aftervalue");
        sumChangeAddDataSet = sumChangeAddDataSet.addNullField("beforevalue");
        sumChangeReduceDataSet = sumChangeReduceDataSet.addNullField("aftervalue");
        sumChangeReduceDataSet = sumChangeReduceDataSet.addNullField("beforevalue");
        sumRestartDataSet = sumRestartDataSet.addNullField("aftervalue");
        sumRestartDataSet = sumRestartDataSet.addNullField("beforevalue");
        // The column order of the added-card subtotal becomes the reference order; the sets below
        // are reordered to it because union matches columns by position.
        String[] fieldNames = sumADataSet.getRowMeta().getFieldNames();
        sumADataSet = sumADataSet.select(fieldNames);
        dataSet[0] = dataSet[0].select(fieldNames);
        sumCDataSet = sumCDataSet.select(fieldNames);
        dataSet[1] = dataSet[1].select(fieldNames);
        dataSet[3] = dataSet[3].select(fieldNames);
        sumRestartDataSet = sumRestartDataSet.select(fieldNames);
        sumChangeAddDataSet = sumChangeAddDataSet.select(fieldNames);
        changeAdd = changeAdd.select(fieldNames);
        changeReduce = changeReduce.select(fieldNames);
        // Order of the union: each subtotal set is placed beside its detail set; the final
        // ordering comes from orderByDs afterwards.
        DataSet result = sumADataSet.union(dataSet[0])
                .union(sumCDataSet).union(dataSet[1])
                .union(changeAdd).union(sumChangeAddDataSet)
                .union(changeReduce).union(sumChangeReduceDataSet)
                .union(dataSet[3])
                .union(sumRestartDataSet);
        logger.info("result---------");
        Rpt.getRowMetaLog(dataSet[1], null, logger);

        return result;
    }

    /**
     * Conditions for financial cards of the given organizations, business periods and depreciation
     * use whose billstatus is C.
     */
    public List<QFilter> getFinFilters(List<Long> orgs, List<Long> periodIds, DynamicObject fdepreUse) {
        List<QFilter> finCardFilters = new ArrayList<>();
        finCardFilters.add(new QFilter("org", QCP.in, orgs));
        finCardFilters.add(new QFilter("bizperiod", QCP.in, periodIds));
        finCardFilters.add(new QFilter("depreuse", QCP.in, fdepreUse.getPkValue()));
	    // Only cards whose billstatus is C are included; the clear, restart and change bill
	    // filters use the same rule.
	    finCardFilters.add(new QFilter("billstatus", QCP.equals, "C"));
        return finCardFilters;
    }
    /**
     * 过滤清理单
     */
    public List<QFilter> getClearBillFilters(List<Long> orgs, DynamicObject depreuse, List<Long> periodIds) {
        // Conditions for fa_clearbill: billstatus C, an entry with the given depreciation use, a
        // listed organization and a clear period in the range.
        List<QFilter> clearBillFilters = new ArrayList<>();
        QFilter cStatusFilter = new QFilter("billstatus", QCP.equals, "C");
        QFilter cDepreuseFilter = new QFilter("detail_entry.depreuse", QCP.equals, depreuse.getPkValue());
        QFilter cFilter = new QFilter("org", QCP.in, orgs);
        QFilter clearFilter = new QFilter("clearperiod", QCP.in, periodIds);
        // Bills whose changemode equals MERGE_CHANGE_ID are left out of the clear rows.
        QFilter cmergeCardFilter = new QFilter("changemode", QCP.not_equals, MERGE_CHANGE_ID);
        clearBillFilters.add(cStatusFilter);
        clearBillFilters.add(cDepreuseFilter);
        clearBillFilters.add(cFilter);
        clearBillFilters.add(clearFilter);
        clearBillFilters.add(cmergeCardFilter);
        return clearBillFilters;
    }

    /**
     * Conditions for fa_restartrealbill, matching the depreciation use on the restartentity entry
     * and the restart period against the range.
     */
    public List<QFilter> getRestartBillFilters(List<Long> orgs, DynamicObject depreuse, List<Long> periodIds) {
        List<QFilter> restartBillFilters = new ArrayList<>();
        QFilter cStatusFilter = new QFilter("billstatus", QCP.equals, "C");
        QFilter cDepreuseFilter = new QFilter("restartentity.entitydepreuse", QCP.equals, depreuse.getPkValue());
        QFilter cFilter = new QFilter("org", QCP.in, orgs);
        QFilter restartFilter = new QFilter("restartperiod", QCP.in, periodIds);
        restartBillFilters.add(cStatusFilter);
        restartBillFilters.add(cDepreuseFilter);
        restartBillFilters.add(cFilter);
        restartBillFilters.add(restartFilter);
        return restartBillFilters;
    }

    /**
     * Builds a not-in filter on realcard.sourceflag for the card queries; SPLIT is excluded in
     * every case.
     */
    private QFilter getSourceFlagsFilters(FilterInfo filterInfo) {
        QFilter qFilter = null;
        List<String> sourceflags = new ArrayList<>();
        // The showdispatch filter item is cast to boolean, so it must be set.
        boolean showDispatch = (boolean)filterInfo.getFilterItem("showdispatch").getValue();
        if(!showDispatch){
            sourceflags.add("DISPATCH");
        }
        // SPLIT is always added, so the list is never empty and a filter is always returned.
        sourceflags.add("SPLIT");
        // Always true here, because SPLIT was added above.
        if(sourceflags.size()>0){
            qFilter = new QFilter("realcard.sourceflag",QCP.not_in,sourceflags);
        }
        return qFilter;
    }

    /**
     * Same as getSourceFlagsFilters but on fa_card_real's own sourceflag and without SPLIT.
     */
    private QFilter getRealSourceFlagsFilters(FilterInfo filterInfo) {
        QFilter qFilter = null;
        List<String> sourceflags = new ArrayList<>();
        boolean showDispatch = (boolean)filterInfo.getFilterItem("showdispatch").getValue();
        if(!showDispatch){
            sourceflags.add("DISPATCH");
        }
        // When showdispatch is on the list stays empty and null is returned; the caller puts that
        // value straight into its filter array.
        if(sourceflags.size()>0){
            qFilter = new QFilter("sourceflag",QCP.not_in,sourceflags);
        }
        return qFilter;
    }

	/**
	 * Builds every filter list and the period lookup, then runs the data queries in getDataSet.
	 * Expects startPeriod and endPeriod to be valid bd_period ids, since getChangeBillFilter loads
	 * both.
	 */
	private DataSet[] queryDataSet(List<Long> orgs, List<Long> periodIds, FilterInfo filterInfo, DynamicObject depreUse, Long startPeriod, Long endPeriod) {
		//过滤财务卡片
        List<QFilter> finCardFilters = getFinFilters(orgs, periodIds, depreUse);
        //过滤清理单
        List<QFilter> clearBillFilters = getClearBillFilters(orgs, depreUse, periodIds);
        //过滤重启处置单（变动）
        List<QFilter> restartBillFilters = getRestartBillFilters(orgs, depreUse, periodIds);
        //过滤期间内的变动单
        List<QFilter> changeBillFilterList = getChangeBillFilter(orgs, depreUse, startPeriod, endPeriod);
        //收集期间的起始日期和id的map,用于匹配变动单所属期间
        Map<Date, Long> periodStartDateReversedAndPeriodIdMap = getPeriodStartDateReversedAndPeriodIdMap(startPeriod, endPeriod);

        // Common filters are keyed by entity name; only the one on fa_card_fin is read here.
        Map<String, QFilter> commFilter = filterInfo.getCommFilter();
        QFilter qFilter = commFilter.get("fa_card_fin");
        // The card filter is copied onto the change, clear and restart bill queries so all four
        // sets cover the same cards.
        if (Objects.nonNull(qFilter)) {
            finCardFilters.add(qFilter);
            //将财务卡片的过滤条件换成变动单的分录中的过滤条件
            String qFilterStr = qFilter.toString();
            // The rewrite is plain text replacement over the filter's string form, applied to
            // realcard first and then to number, so the filter must be expressed on those paths to
            // map onto the bill entry fields.
            String qFilterStrReplace = qFilterStr
                    .replace("realcard", "fa_change_dept.fieldentry.realcard1")
                    .replace("number", "fa_change_dept.fieldentry.realcard1.number");
            changeBillFilterList.add(QFilter.of(qFilterStrReplace));
            //将财务卡片的过滤条件换成清理单的分录中的过滤条件
            String qFilterStrReplaceClearBillFilter = qFilterStr
                    .replace("realcard", "detail_entry.realcard")
                    .replace("number", "detail_entry.realcard.number");
            clearBillFilters.add(QFilter.of(qFilterStrReplaceClearBillFilter));
            //将财务卡片的过滤条件换成重启处置单的分录中的过滤条件
            String qFilterStrReplaceStartBillFilter = qFilterStr
                    .replace("realcard", Fa.dot("restartentity", "realcard"))
                    .replace("number", Fa.dot("restartentity", "realcard", "number"));
            restartBillFilters.add(QFilter.of(qFilterStrReplaceStartBillFilter));

        }

        // Snapshot of the base card filters, taken before the added-card conditions below, for the
        // card lookup that clear and restart rows are joined to.
        QFilter[] filters = finCardFilters.toArray(new QFilter[0]);
        // From here on the list only feeds the added-card query.
        finCardFilters.add(getSourceFlagsFilters(filterInfo));
        // Added cards are those whose real card's origin method type is ADD.
        QFilter addFilter = new QFilter("realcard.originmethod.type", QCP.equals, ChangeModeTypeEnum.ADD);
        // Compares two fields of the same card: bizperiod must equal period.
        QFilter addFilter2 = QFilter.of("bizperiod.id = period.id");
        finCardFilters.add(addFilter);
        finCardFilters.add(addFilter2);
        // The value required of originaldata depends on whether current-period split is enabled
        // for these organizations.
        boolean enableCurPeriodSplit = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplitByOrgId(orgs);
        if(enableCurPeriodSplit){
            finCardFilters.add(new QFilter("originaldata", QCP.equals, true));
        }else{
            finCardFilters.add(new QFilter("originaldata", QCP.equals, false));
        }

        // Array of the base filters plus source flag, origin type, period and originaldata
        // conditions.
        QFilter[] addFilters = finCardFilters.toArray(new QFilter[0]);
        // The depreciation use primary key is cast to Long here.
        return getDataSet(periodIds, filters, addFilters, clearBillFilters, (Long)depreUse.getPkValue(), orgs, filterInfo, changeBillFilterList, periodStartDateReversedAndPeriodIdMap,restartBillFilters);
    }

    /**
	 * 过滤期间内的变动单
	 */
	private List<QFilter> getChangeBillFilter(List<Long> orgs, DynamicObject depreUse, Long periodIdStart, Long periodIdEnd) {

		// Despite the list's name, these conditions apply to fa_change_dept.
		List<QFilter> finCardFilters = new ArrayList<>();
		finCardFilters.add(new QFilter("org", QCP.in, orgs));
		// Matches change bill entries by their own depreciation use field.
		finCardFilters.add(new QFilter("fieldentry.depreuse1", QCP.in, depreUse.getPkValue()));
		finCardFilters.add(new QFilter("billstatus", QCP.equals, "C"));
		// Only entries that changed fa_card_fin.originalval are reported, so other kinds of change
		// bill entries never appear.
		finCardFilters.add(new QFilter("fieldentry.field", QCP.equals, "fa_card_fin.originalval"));
		// Both period ids are loaded to turn the range into dates: the start period's begin date
		// and the end period's end date.
		DynamicObject periodStart = FaBaseDaoFactory.getInstance("bd_period").queryOne(periodIdStart);
        DynamicObject periodEnd = FaBaseDaoFactory.getInstance("bd_period").queryOne(periodIdEnd);

		// Change bills are selected by changedate within those dates, inclusive at both ends.
		finCardFilters.add(new QFilter("changedate", QCP.large_equals, periodStart.getDate("begindate")));
		finCardFilters.add(new QFilter("changedate", QCP.less_equals, periodEnd.getDate("enddate")));
        return finCardFilters;
	}

	/**
	 * 获取期间的起始日期和期间id的map（按期间id倒序）,用于匹配变动单所属期间
	 */
	private Map<Date, Long> getPeriodStartDateReversedAndPeriodIdMap(Long periodIdStart, Long periodIdEnd) {
		// Periods are selected by id between the start and end ids, inclusive, so the range is
		// taken as a contiguous id range.
		List<QFilter> periodFilters = new ArrayList<>(2);
		QFilter periodIdStartFilter = new QFilter("id", QCP.large_equals, periodIdStart);
		QFilter periodIdEndFilter = new QFilter("id", QCP.less_equals, periodIdEnd);
		periodFilters.add(periodIdStartFilter);
		periodFilters.add(periodIdEndFilter);
		// Each loaded period contributes its begin date and id.
		DynamicObject[] periodDynObjArr = FaBaseDaoFactory.getInstance("bd_period").query(periodFilters.toArray(new QFilter[0]));
		// Keyed by begin date; two periods with the same begin date would keep the one put last.
		Map<Date, Long> map = new HashMap<>(16);
		for (DynamicObject periodDyn : periodDynObjArr) {
			Date date = periodDyn.getDate("begindate");
			Long pkValue = (Long) periodDyn.getPkValue();
			map.put(date, pkValue);
		}
		// Re-collects into a LinkedHashMap ordered by period id descending, so
		// getChangeBillIdAndPeriodIdDS tries the highest period id first.
		return map.entrySet().stream().sorted(Map.Entry.<Date, Long>comparingByValue().reversed()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldVal, newVal) -> oldVal, LinkedHashMap::new));
	}

	/**
	 * Runs all data queries for one organization list and returns the four detail sets in the
	 * order added cards, clear bills, change bills, restart bills, which callers index by
	 * position.
	 */
	private DataSet[] getDataSet(List<Long> periodIds, QFilter[] finCardFilters, QFilter[] addFilters, List<QFilter> clearBillFilters,Long fdepreUse,List<Long> orgIds,FilterInfo filterInfo, List<QFilter> changeBillFilterList, Map<Date, Long> periodStartDateReversedAndPeriodIdMap, List<QFilter> restartBillFilters) {
        // Select and order field lists are rebuilt on every call and stored in fields that the
        // helpers called below read.
        querySelector = this.getSelectFields();
        orderSelector = this.getOrderFields();
        // 期间属性相关字段必须要添加上
        String qingFeild = getQingFeilds(otherRealFields);
        // Output columns for the voucher joins: analysis fields, the report columns and the
        // voucher and method columns, split on commas into one entry per column or expression.
        String [] orderVoucher = (qingFeild+orderSelector + ",vouchernumber,voucherids,addredmethod,addredmethodname,realcard,addredmethodtype").split(",");

        //查询添加的财务卡片
		DataSet addQueryDs = getAddDataSet(addFilters);
        // Logs the row metadata of the added-card set.
        logger.info("添加的财务卡片-----------");
        // Only the row metadata is logged; no second data set is compared here.
        Rpt.getRowMetaLog(addQueryDs, null, logger);
		//查询本期的凭证信息 --变动单、清理单、减值单、重启处置单
		DataSet vQueryDs = getVoucherDataSet(orgIds, periodIds);
		// 查询本期的凭证信息 --财务卡片  按照资产编号获取凭证
		DataSet vQueryDsFromFaCardFin = getVoucherDataSetFromFaCardFin(orgIds, periodIds);
		//增加数据集
		DataSet addResult = getAddDataSet(addQueryDs, vQueryDsFromFaCardFin, orderVoucher);
		//财务卡片
		DataSet queryDs = getFinDataSet(finCardFilters);
		//清理数据集
        DataSet clearQueryDs = getClearAndRestartDataSet(clearBillFilters, fdepreUse, orgIds, filterInfo, restartBillFilters,"clearBillFilters");
		// Clear bill rows are completed with card details from queryDs and with vouchers matched
		// by bill id and period.
		DataSet clearResult = getDeDataSet(queryDs, clearQueryDs, vQueryDs, orderVoucher);

        //重启处置数据集
        DataSet restartQueryDs = getClearAndRestartDataSet(clearBillFilters, fdepreUse, orgIds, filterInfo, restartBillFilters,"restartBillFilters");
        // Restart rows use the same card set and voucher set as the clear rows.
        DataSet restartResult = getDeDataSet(queryDs, restartQueryDs, vQueryDs, orderVoucher);

        // Change bills get their own voucher match through the period each bill falls in.
        DataSet changeBillDataSet = getChangeBillDataSet(changeBillFilterList, vQueryDs, periodStartDateReversedAndPeriodIdMap);
		// Positions in this array are fixed; getDataSet and querySum read them by index.
		return new DataSet[]{addResult, clearResult, changeBillDataSet, restartResult};
    }

    /**
     * 查询期间内原值变动的变动单数据
     */
    private DataSet getChangeBillDataSet(List<QFilter> changeBillFilterList, DataSet vQueryDs, Map<Date, Long> periodStartDateReversedAndPeriodIdMap) {
        // Prefix of extra select columns, left empty when no analysis fields are requested.
        String joinQingFieldStr="";
        // Analysis fields are mapped onto change bill entry paths: fields of fa_card_fin are read
        // through fincard1, others through realcard1.
        if(!otherRealFields.isEmpty()){
            String qingFeild = getQingFeilds(otherRealFields);
            // getQingFeilds ends with a comma, and split drops the trailing empty entry.
            String[] split = qingFeild.split(",");
            List<String> qingFeildList = new ArrayList<>(split.length);
            // The field keys of the fa_card_fin entity decide which path each analysis field
            // takes.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fa_card_fin");
            Set<String> faFinCardFieldSet = dataEntityType.getFields().keySet();
            for (String s : split) {
                // Example: a fa_card_fin field f becomes fa_change_dept.fieldentry.fincard1.f
                // aliased as f.
                if(faFinCardFieldSet.contains(s)){
                    qingFeildList.add("fa_change_dept.fieldentry.fincard1."+s+ " "+s);
                }else{
                    // Any other field, such as realcard.x, has realcard replaced with the entry's
                    // realcard1 path and keeps realcard.x as its alias.
                    qingFeildList.add(s.replace("realcard", "fa_change_dept.fieldentry.realcard1")+ " "+s);
                }
            }
            // Joined with a trailing comma so it can sit in front of the fixed select list.
            String join = String.join( ", ",qingFeildList);
            joinQingFieldStr = join+",";
        }
        // One row per change bill entry, with the card and asset data read from the entry's real
        // and financial card references. changedate is aliased as addredperoid, and accumdepre and
        // decval are fixed at 0.
        DataSet changeBillDataSet = QueryServiceHelper.queryDataSet(algoXalgoKey,
                "fa_change_dept",
                joinQingFieldStr +
                        " id,  " +
                        "org orgid, " +
                        "changedate addredperoid, " +
                        "fa_change_dept.fieldentry.realcard1 realcard, " +
                        "fa_change_dept.fieldentry.realcard1.assetcat assetcat, " +
                        "fa_change_dept.fieldentry.realcard1.assetname assetname, " +
                        "fa_change_dept.fieldentry.realcard1.number assetnumber, " +
                        "fa_change_dept.fieldentry.realcard1.assetamount assetamount, " +
                        "fa_change_dept.fieldentry.basecurrency1 currency, " +
                        "fa_change_dept.fieldentry.fincard1 fincardid, " +
                        "fa_change_dept.fieldentry.aftervalue aftervalue, " +
                        "fa_change_dept.fieldentry.beforevalue beforevalue, " +
                        "0 accumdepre, " +
                        "0 decval, " +
                        "fa_change_dept.fieldentry.fincard1.preusingamount preusingamount, " +
                        "fa_change_dept.fieldentry.fincard1.depredamount depredamount",
                changeBillFilterList.toArray(new QFilter[0]),
                null
        );
        // Direction of the change: before 1000 and after 1200 gives ADD, before 1200 and after
        // 1000 gives REDUCE, and equal values give an empty string.
        String addredmethodtype = "case when cast(beforevalue as decimal) > cast(aftervalue as decimal) " +
                "then 'REDUCE' " +
                "when cast(beforevalue as decimal) < cast(aftervalue as decimal)  then " +
                "'ADD' else '' end";
        // Values are cast to decimal inside the expression so they are compared as numbers.
        changeBillDataSet = changeBillDataSet.addField(addredmethodtype, "addredmethodtype");
        // The method id follows the same comparison and is null when the values are equal.
        String addredmethod = "case when cast(beforevalue as decimal) > cast(aftervalue as decimal) " +
                "then " + ADDRED_METHOD_NAME_REDUCE_ID + " when cast(beforevalue as decimal) < cast(aftervalue as decimal) " +
                "then " + ADDRED_METHOD_NAME_ADD_ID + " else null end";
        // addredmethod holds one of the two fixed change mode ids and is used as the join key for
        // the method name below.
        changeBillDataSet = changeBillDataSet.addField(addredmethod, "addredmethod");
        // The original-value amount is the size of the change: before 1000 and after 1200 gives
        // 200; before 1200 and after 1000 also gives 200, with the direction kept in
        // addredmethodtype.
        changeBillDataSet = changeBillDataSet.addField("abs(cast(aftervalue as decimal) - cast(beforevalue as decimal))", "originalval");

        // Net worth and net amount are set to the same absolute difference.
        changeBillDataSet = changeBillDataSet.addField("abs(cast(aftervalue as decimal) - cast(beforevalue as decimal))", "networth");
        changeBillDataSet = changeBillDataSet.addField("abs(cast(aftervalue as decimal) - cast(beforevalue as decimal))", "netamount");
        // Remaining amount is the planned usage amount minus the depreciated amount of the entry's
        // financial card.
        changeBillDataSet = changeBillDataSet.addField("preusingamount - depredamount", "remianamount");
        //左关联获取变动方式
        DataSet faChangeModeBaseDataNameDataSet = getFaChangeModeBaseDataNameDataSet();
        // A left join keeps rows whose method is null or has no name; their addredmethodname stays
        // null.
        changeBillDataSet = changeBillDataSet
                .leftJoin(faChangeModeBaseDataNameDataSet)
                .on("addredmethod", "fachangemodeid")
                .select(changeBillDataSet.getRowMeta().getFieldNames(), new String[]{"addredmethodname"})
                .finish();

        //把id和期间id放到临时算法集中。
        DataSet changeBillIdAndPeriodIdDS = getChangeBillIdAndPeriodIdDS(periodStartDateReversedAndPeriodIdMap, changeBillDataSet);
        //增加期间id字段到变动单id的算法集中
        changeBillDataSet = changeBillDataSet.leftJoin(changeBillIdAndPeriodIdDS)
                .on("id","id").select(changeBillDataSet.getRowMeta().getFieldNames(),new String[]{"periodId"}).finish();

        //将本期的凭证信息关联。
        changeBillDataSet = changeBillDataSet.leftJoin(vQueryDs)
                .on("id", "sourcebillid")
                .on("periodId", "periodid")
                .select(changeBillDataSet.getRowMeta().getFieldNames(), new String[]{"vouchernumber", "voucherids"})
                .finish();

        // All change bill rows are detail rows.
        changeBillDataSet = changeBillDataSet.addField("'1'","rowtype");
        return changeBillDataSet;
    }

    /**
     * 获取变动单id和期间id的算法集
     */
    private DataSet getChangeBillIdAndPeriodIdDS(Map<Date, Long> periodStartDateReversedAndPeriodIdMap, DataSet changeBillDataSet) {
        // Temporary set pairing each change bill id with the period its change date falls in,
        // later joined back by id.
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("id", DataType.LongType),
                new Field("periodId", DataType.LongType)
        });
        // Iterates a copy so the caller's changeBillDataSet can still be joined afterwards.
        DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        for (Row row : changeBillDataSet.copy()) {
            Date addredperoid = row.getDate("addredperoid");
            // Rows without a change date get no period and so no voucher match.
            if(Objects.isNull(addredperoid)){
                continue;
            }
            // The map is ordered by period id descending, so the first begin date on or before the
            // change date wins. Example: with begin dates D11 < D12 for periods 11 and 12, a date
            // after D12 maps to 12 and a date between D11 and D12 maps to 11.
            for (Map.Entry<Date, Long> map : periodStartDateReversedAndPeriodIdMap.entrySet()) {
                Date key = map.getKey();
                // On or after the begin date, so a change dated exactly on a period's first day
                // belongs to that period.
                if(addredperoid.after(key) || addredperoid.compareTo(key) ==0){
                    Long id = row.getLong("id");
                    Long value = map.getValue();
                    dataSetBuilder.append(id, value);
                    break;
                }
            }
        }
        // A bill with several entries appears once per entry, so duplicates are removed before
        // joining back by id.
        DataSet dataSet = dataSetBuilder.build().distinct();
        return dataSet;
    }

    /**
     * 查询变动方式名称
     */
    private DataSet getFaChangeModeBaseDataNameDataSet() {
        // Change mode base data is read as seen from the root organization.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // Only the two change mode ids used for change bills are looked up.
        QFilter qFilter = new QFilter("id", QCP.in, Arrays.asList(Long.parseLong(ADDRED_METHOD_NAME_ADD_ID), Long.parseLong(ADDRED_METHOD_NAME_REDUCE_ID)));
        String entityID = "fa_changemode";
        String selectFields = "id, name";
        // Returns id and name for each matching fa_changemode record.
        DynamicObjectCollection dynamicObjectCollection = BaseDataServiceHelper.queryBaseData(entityID, rootOrgId, qFilter, selectFields);

        String faChangemodeIdField = "fachangemodeid";
        String addRedmethodNameField = "addredmethodname";
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field(faChangemodeIdField, DataType.LongType),
                new Field(addRedmethodNameField, DataType.StringType),
        });
        // Schema matches the join in getChangeBillDataSet: fachangemodeid is the key and
        // addredmethodname the value.
        DataSetBuilder dataSetBuilder = Algo.create(FaAssetRecordListQuery.class.getName()).createDataSetBuilder(rowMeta);
        // No matching records gives an empty set with the same schema, so the later left join
        // still works.
        if(dynamicObjectCollection.isEmpty()){
            return dataSetBuilder.build();
        }
        // Copies id and name of each record into one builder row.
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            Object[] object = new Object[2];
            object[0] = dynamicObject.get("id");
            object[1] = dynamicObject.get("name");
            dataSetBuilder.append(object);
        }
        return dataSetBuilder.build();
    }

    /**
     * Completes clear or restart rows: a left join on fincardid adds category, asset number, name
     * and usage amounts from the card set, then a left join on bill id and period adds voucher
     * numbers and ids.
     */
    private DataSet getDeDataSet(DataSet queryDs, DataSet clearQueryDs, DataSet vQueryDs, String[] orderVoucher) {
        //本期清理的数据
		clearQueryDs = clearQueryDs.join(queryDs, JoinType.LEFT).on("fincardid", "fincardid")
            .select(new String[]{"id", "addredmethod","addredmethodtype","fincardid","realcard", "addredperoid", "originalval", "accumdepre", "networth", "decval", "netamount", "depredamount", "assetamount", "addredmethodname","orgid","currency","period"},
                    (getQingFeilds(otherRealFields)+"assetcat,assetnumber,assetname,preusingamount,preusingamount-depredamount remianamount").split(","))
            .finish();
		//关联凭证
		DataSet deFinVoucher = clearQueryDs.join(vQueryDs, JoinType.LEFT).on("id", "sourcebillid")
				.on("period", "periodid")
				.select(orderVoucher)
				.finish();
		// Marks these rows as detail rows.
		deFinVoucher = deFinVoucher.addField("'1'","rowtype");
		
        return deFinVoucher;
    }

	/**
	 * Added cards are matched to vouchers by asset number and period, since
	 * getVoucherDataSetFromFaCardFin keys its rows by card number.
	 */
	private DataSet getAddDataSet(DataSet addQueryDs, DataSet vQueryDsFromFaCardFin, String[] orderVoucher) {
		//关联凭证
		DataSet addVoucher = addQueryDs.join(vQueryDsFromFaCardFin, JoinType.LEFT).on("assetnumber", "assetnumber")
				.on("period", "periodid")
                .select(orderVoucher)
                .finish();
		// Added-card rows are detail rows too.
		addVoucher = addVoucher.addField("'1'","rowtype");
		return addVoucher;
    }

	/**
	 * Loads clear bill rows when forPurpose is clearBillFilters and restart bill rows for any
	 * other value, then ties each row to the financial card version valid in the bill's period.
	 */
	private DataSet getClearAndRestartDataSet(List<QFilter> clearBillFilters, Long fdepreUse, List<Long> orgIds, FilterInfo filterInfo,List<QFilter> restartBillFilters,String forPurpose) {
		// 期间属性字段需要放到单独的字段集合中
        Map<String, String> finQingFieldMap = new HashMap<>(16);
        // Analysis fields are split by owner: fields of fa_card_fin are selected from the
        // financial card query, the rest from the real card query.
        Set<String> finAliasFields = new HashSet<>(16);
        Map<String, String> realQingFieldMap = new HashMap<>(16);
        Set<String> realAliasFields = new HashSet<>(16);
        // With no analysis fields, both maps stay empty and only the base columns are selected.
        if (!otherRealFields.isEmpty()) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fa_card_fin");
            Set<String> faFinCardFieldSet = dataEntityType.getFields().keySet();
            for (String field : otherRealFields) {
                // A fa_card_fin field is selected under its own name and alias.
                if (faFinCardFieldSet.contains(field)) {
                    finQingFieldMap.put(field, field);
                    finAliasFields.add(field);
                } else {
                    // A real card field has its realcard. prefix removed for the fa_card_real
                    // query and keeps the full name as alias, so the output column name matches
                    // the other sets.
                    realQingFieldMap.put(field.replace("realcard.", ""), field);
                    realAliasFields.add(field);
                }
            }
        }

        //不显示调拨时排除调拨产生的清理单
        boolean showDispatch = (boolean)filterInfo.getFilterItem("showdispatch").getValue();
        // Hiding dispatch also excludes clear bills whose clearsource is DISPATCH; this adds to
        // the list passed in.
        if (!showDispatch) {
            clearBillFilters.add(new QFilter("clearsource", QCP.not_equals, "DISPATCH"));
        }
		// Both branches return the same columns so the joins below work for either bill type.
		DataSet cDs = null;
		// Clear bills reference the real card by masterid and use the entry's asset value,
		// accumulated depreciation, decrease value and clear quantity.
		if(forPurpose.equals("clearBillFilters")){
            cDs = QueryServiceHelper.queryDataSet(algoXalgoKey, "fa_clearbill",
                        "id,billstatus,changemode addredmethod, changemode.type addredmethodtype,detail_entry.realcard.masterid realcardid,cleardate addredperoid, detail_entry.assetvalue originalval, detail_entry.addupdepre accumdepre, detail_entry.assetvalue-detail_entry.addupdepre networth, detail_entry.decval decval, detail_entry.netamount netamount, detail_entry.clearqty assetamount,changemode.name addredmethodname,detail_entry.realcard.org orgid, clearperiod period ",
                        clearBillFilters.toArray(new QFilter[0]), null);
        }else{
            // Restart bills use the restart entry's values; netamount is computed as asset value
            // minus accumulated depreciation minus decrease value.
            cDs = QueryServiceHelper.queryDataSet(algoXalgoKey, "fa_restartrealbill",
                    "id,billstatus,addchangemode addredmethod, addchangemode.type addredmethodtype,restartentity.realcard.masterid realcardid,restartdate addredperoid, restartentity.restassetvalue originalval, restartentity.restaddupdepre accumdepre, restartentity.restassetvalue-restartentity.restaddupdepre networth, restartentity.restdecval decval, restartentity.restassetvalue-restartentity.restaddupdepre-restartentity.restdecval netamount, restartentity.restclearqty assetamount,addchangemode.name addredmethodname,org orgid, restartperiod period ",
                    restartBillFilters.toArray(new QFilter[0]), null);
        }
		// Real and financial cards are limited to the listed organizations.
		QFilter orgFilter = new QFilter("org", QCP.in, orgIds);
        // May be null when dispatch is shown; it is placed into the real card filter array as
        // returned.
        QFilter realSourceFlagsFilters = getRealSourceFlagsFilters(filterInfo);
        QFilter depreUseFilter = new QFilter("depreuse", QCP.equals, fdepreUse);

        // masterid links to the bills' realcardid and id links to the financial card's realcard.
        String realQueryFields = "masterid, id realcardid";
        // Appends each real card analysis field as a path with its alias.
        if (realQingFieldMap != null && !realQingFieldMap.isEmpty()) {
            StringBuilder qingFields = new StringBuilder();
            for (Map.Entry<String, String> entry : realQingFieldMap.entrySet()) {
                qingFields.append(",");
                qingFields.append(entry.getKey()).append(" ").append(entry.getValue());
            }
            realQueryFields += qingFields;
        }
        // Real cards of these organizations, filtered by source flag.
        DataSet realCardDs = QueryServiceHelper.queryDataSet(algoXalgoKey, "fa_card_real", realQueryFields, new QFilter[]{orgFilter, realSourceFlagsFilters}, null);

		// bizperiod and endperiod bound the periods for which each financial card version applies.
		String finQueryFields = "id fincardid, realcard.id realcardid, bizperiod, endperiod";
        if (finQingFieldMap != null && !finQingFieldMap.isEmpty()) {
            StringBuilder qingFields = new StringBuilder();
            for (Map.Entry<String, String> entry : finQingFieldMap.entrySet()) {
                qingFields.append(",");
                qingFields.append(entry.getKey()).append(" ").append(entry.getValue());
            }
            finQueryFields += qingFields;
        }
        // Financial cards of these organizations and this depreciation use.
        DataSet finCardDs = QueryServiceHelper.queryDataSet(algoXalgoKey, "fa_card_fin", finQueryFields, new QFilter[]{orgFilter, depreUseFilter}, null);

        // Columns taken from the real card side of the first join: its id plus any analysis
        // fields.
        String realDataSetReturnFields = "realcardid";
        if (CollectionUtils.isNotEmpty(realAliasFields)) {
            realDataSetReturnFields = Fa.comma(realDataSetReturnFields
                    , (realAliasFields.stream().collect(Collectors.joining(","))));
        }
        // Joins bills to real cards on the card's master id, replacing realcardid with
        // fa_card_real's own id.
        cDs = cDs.join(realCardDs, JoinType.FULL)
                .on("realcardid", "masterid")
                .select("id,billstatus,addredmethod, addredmethodtype,addredperoid,originalval, accumdepre,networth,decval,netamount, assetamount, addredmethodname,orgid,period".split(",")
                        , realDataSetReturnFields.split(","))
                .finish();


        // Columns taken from the financial card side: its id, period bounds and analysis fields.
        String finDataSetReturnFields = "fincardid, bizperiod, endperiod";
        if (CollectionUtils.isNotEmpty(finAliasFields)) {
            finDataSetReturnFields = Fa.comma(finDataSetReturnFields
                    , (finAliasFields.stream().collect(Collectors.joining(","))));
        }
        // An inner join keeps only rows that have a financial card of the selected depreciation
        // use.
        cDs = cDs.join(finCardDs, JoinType.INNER)
                .on("realcardid", "realcardid")
                .select("id,billstatus,addredmethod, addredmethodtype,addredperoid,originalval, accumdepre,networth,decval,netamount, assetamount, addredmethodname,orgid,period".split(",")
                        , finDataSetReturnFields.split(","))
                .finish();

		// Keeps the card version valid in the bill's period: bizperiod 5 and endperiod 9 keep a
		// bill of period 7 but drop one of period 9, since the end is exclusive.
		cDs = cDs.filter("bizperiod <= period and period < endperiod");
		return cDs;
	}

	/**
	 * Financial cards matching the base filters, with analysis fields and the standard select
	 * list, used to complete clear and restart rows.
	 */
	private DataSet getFinDataSet(QFilter[] finCardFilters) {
        // getQingFeilds ends with a comma, so it can be placed in front of querySelector.
        DataSet fDs = QueryServiceHelper.queryDataSet(algoXalgoKey, "fa_card_fin",
	            getQingFeilds(otherRealFields)+
	                    querySelector,
                finCardFilters, null);
		return fDs;
	}

	/**
	 * Collects voucher numbers and ids for postings whose source bills are financial cards, keyed
	 * by period and card number.
	 */
	private DataSet getVoucherDataSetFromFaCardFin(List<Long> orgIds, List<Long> periodIds) {
		Set<String> billTypeSet = new HashSet<>(1);
		billTypeSet.add("fa_card_fin");

		SqlBuilder sqlBuilder = new SqlBuilder();
		// Reads the tracking table on the ai route, left-joined to general ledger vouchers and to
		// the card table to turn the source bill id into the card number.
		sqlBuilder.append("SELECT ai.FPERIODID AS periodid, cf.fnumber AS assetnumber, gl.FNUMBER AS vouchernumber, gl.FID AS voucherid FROM t_ai_daptracker ai LEFT JOIN t_gl_voucher gl ON ai.fvoucherid = gl.FID LEFT JOIN t_fa_card_fin cf ON cf.fid = ai.FSOURCEBILLID WHERE ", new Object[0]);
		sqlBuilder.appendIn("ai.forgid ", orgIds.toArray());
		sqlBuilder.appendIn("AND ai.FPERIODID ", periodIds.toArray());
		sqlBuilder.appendIn("AND ai.fbilltype ", billTypeSet.toArray());
		// Runs the SQL directly with the organization, period and bill type lists as IN lists.
		DataSet dataSet = DB.queryDataSet(algoXalgoKey, DBRoute.of("ai"), sqlBuilder);

		// The output column is named voucherids because it holds a comma-joined list of ids.
		RowMeta rowMeta = new RowMeta(new Field[]{
				new Field("periodid", DataType.LongType),
				new Field("assetnumber", DataType.StringType),
				new Field("vouchernumber", DataType.StringType),
				new Field("voucherids", DataType.StringType),
    });
		DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        // No postings gives an empty set with the full schema so the left join in getAddDataSet
        // still works.
        if (dataSet.isEmpty()) {
            return dataSetBuilder.build();
        }
        // Groups vouchers by period id and asset number joined with an underscore.
        HashMap<String, Set<String>> map = new HashMap<>(16);

        // Each row adds one voucherId_voucherNumber pair; the set drops repeated pairs.
        for (Row row : dataSet) {

            Long periodId = row.getLong("periodid");
            String assetNumber = row.getString("assetnumber");
            String voucherId = row.getString("voucherid");
            String voucherNumber = row.getString("vouchernumber");

            // Example: period 7 and asset number A1 give the key 7_A1.
            String key = periodId + "_" + assetNumber;
            Set<String> voucherNumberAndIdSet = map.get(key);

            // The first row for a key creates its set.
            if(Objects.isNull(voucherNumberAndIdSet)){
                voucherNumberAndIdSet = new HashSet<>(16);
            }
            String value = voucherId + "_" + voucherNumber;
            voucherNumberAndIdSet.add(value);
            map.put(key, voucherNumberAndIdSet);
        }
        // Flattens each group into one row; the numbers and ids come from hash sets, so their
        // order in the joined strings is not fixed.
        map.forEach((k,v)->{
            // The limit of 2 splits only at the first underscore, so an asset number that contains
            // underscores stays whole.
            String[] kArray = k.split("_", 2);
            String periodId = kArray[0];
            String assetNumber = kArray[1];
            Set<String> voucherNumberSet = new HashSet<>(16);
            Set<String> voucherIdSet = new HashSet<>(16);
            for (String value : v) {
                // The pair is split back into voucher id and voucher number.
                String[] vArray = value.split("_");
                String voucherId = vArray[0];
                String voucherNumber = vArray[1];
                voucherIdSet.add(voucherId);
                voucherNumberSet.add(voucherNumber);
            }
            // Example: pairs (1, V1) and (2, V2) for key 7_A1 give the row (7, A1, "V1,V2",
            // "1,2"), with list order depending on the sets.
            dataSetBuilder.append(Long.parseLong(periodId), assetNumber, String.join(",", voucherNumberSet), String.join(",", voucherIdSet));
        });
        return dataSetBuilder.build();
    }
	/**
	 * Same voucher lookup as above for change, clear, devalue and restart bills, keyed by period
	 * and source bill id instead of card number.
	 */
	private DataSet getVoucherDataSet(List<Long> orgIds, List<Long> periodIds) {
		Set<String> billTypeSet = new HashSet<>(3);
		billTypeSet.add("fa_change_dept");
		billTypeSet.add("fa_clearbill");
		billTypeSet.add("fa_asset_devalue");
        billTypeSet.add("fa_restartrealbill");

		SqlBuilder sqlBuilder = new SqlBuilder();
		// The source bill id is read directly from the tracking table, with no card join.
		sqlBuilder.append("SELECT ai.FPERIODID AS periodid, ai.FSOURCEBILLID AS sourcebillid, gl.FNUMBER AS vouchernumber, gl.FID AS voucherid FROM t_ai_daptracker ai LEFT JOIN t_gl_voucher gl ON ai.fvoucherid = gl.FID WHERE ", new Object[0]);
		sqlBuilder.appendIn("ai.forgid ", orgIds.toArray());
		sqlBuilder.appendIn("AND ai.FPERIODID ", periodIds.toArray());
		sqlBuilder.appendIn("AND ai.fbilltype ", billTypeSet.toArray());
		// Runs on the ai route with the organization, period and bill type IN lists.
		DataSet dataSet = DB.queryDataSet(algoXalgoKey, DBRoute.of("ai"), sqlBuilder);

        // Schema matches the join keys used by getDeDataSet and getChangeBillDataSet: periodid and
        // sourcebillid.
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("periodid", DataType.LongType),
                new Field("sourcebillid", DataType.LongType),
                new Field("vouchernumber", DataType.StringType),
                new Field("voucherids", DataType.StringType),
        });
        DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        // No postings gives an empty set with this schema so the left joins still run.
        if (dataSet.isEmpty()) {
            return dataSetBuilder.build();
        }
        // Groups voucher id and number pairs per period and source bill.
        HashMap<String, Set<String>> map = new HashMap<>(16);

        for (Row row : dataSet) {

            Long periodId = row.getLong("periodid");
            Long sourceBillId = row.getLong("sourcebillid");
            String voucherId = row.getString("voucherid");
            String voucherNumber = row.getString("vouchernumber");

            // Both parts of the key are numeric ids, so splitting on an underscore later gives
            // back exactly the two parts.
            String key = periodId + "_" + sourceBillId;
            Set<String> voucherNumberAndIdSet = map.get(key);

            if(Objects.isNull(voucherNumberAndIdSet)){
                voucherNumberAndIdSet = new HashSet<>(16);
            }
            String value = voucherId + "_" + voucherNumber;
            voucherNumberAndIdSet.add(value);
            map.put(key, voucherNumberAndIdSet);
        }
        map.forEach((k,v)->{
            // Splits the key back into period id and source bill id.
            String[] kArray = k.split("_");
            String periodId = kArray[0];
            String sourceBillId = kArray[1];
            Set<String> voucherNumberSet = new HashSet<>(16);
            Set<String> voucherIdSet = new HashSet<>(16);
            for (String value : v) {
                String[] vArray = value.split("_");
                String voucherId = vArray[0];
                String voucherNumber = vArray[1];
                voucherIdSet.add(voucherId);
                voucherNumberSet.add(voucherNumber);
            }
            // One row per period and bill, with distinct voucher numbers and ids each joined by
            // commas.
            dataSetBuilder.append(Long.parseLong(periodId), Long.parseLong(sourceBillId), String.join(",", voucherNumberSet), String.join(",", voucherIdSet));
        });
        return dataSetBuilder.build();
    }

    /**
     * Loads added financial cards and raises each card's quantity by the quantity cleared from it
     * through partial clear bills.
     */
    private DataSet getAddDataSet(QFilter[] addFilters) {
        // Added cards with analysis fields and the standard select list.
        DataSet addDs = QueryServiceHelper.queryDataSet(algoXalgoKey, "fa_card_fin",
                getQingFeilds(otherRealFields)+
                        querySelector,
                addFilters, null);

        // Iterates a copy so addDs can still be joined below; collects the real card ids of the
        // added cards.
        Set<Long> realCardIdSet = new HashSet<>(16);
        for (Row row : addDs.copy()) {
            realCardIdSet.add(row.getLong("realcard"));
        }

        //部分清理情况，需要把清理数量加上
        QFilter[] filters = new QFilter[]{
                new QFilter("detail_entry.realcard", QCP.in, realCardIdSet),
                new QFilter("detail_entry.isclearall",QCP.equals,"2"),
                new QFilter("billstatus",QCP.equals,"C")
        };

        String selectFields = "detail_entry.realcard realcardid, detail_entry.clearqty clearqty";
        // Clear bill entries whose isclearall is 2 and whose billstatus is C, for the added cards
        // only.
        DataSet partClearDs = QueryServiceHelper.queryDataSet(algoXalgoKey, "fa_clearbill", selectFields, filters, null);

        // Total cleared quantity per real card across all matching entries.
        partClearDs = partClearDs.groupBy(new String[]{"realcardid"})
                .sum("clearqty")
                .finish();

        // Fixed columns kept from the added-card side of the join, after any analysis fields.
        String joinAddDsFields = getQingFeilds(otherRealFields)+"orgid,currency,fincardid,realcard,assetcat,addredmethod,addredmethodname,addredmethodtype,addredperoid,assetnumber,assetname,assetamount,originalval,accumdepre,networth,decval,netamount,preusingamount,depredamount,period";
        String joinPartClearDsFields = "realcardid,clearqty";
        // A left join keeps added cards with no partial clear.
        addDs = addDs.join(partClearDs, JoinType.LEFT)
                .on("realcard", "realcardid")
                .select(joinAddDsFields.split(","), joinPartClearDsFields.split(","))
                .finish();

        // Adds the cleared quantity back onto the card's quantity: 6 on the card plus 4 partially
        // cleared gives 10.
        String mergeFields = getQingFeilds(otherRealFields)+"orgid,currency,fincardid, realcard, assetcat, addredmethod,addredmethodname, addredmethodtype, addredperoid, assetnumber, assetname, assetamount + clearqty assetamount, originalval, accumdepre, networth, decval, netamount, preusingamount, depredamount, period";
		// Reprojects the joined set so assetamount holds the summed quantity and the join-only
		// columns are dropped.
		addDs = addDs.select(mergeFields);
		addDs.addField("0", "remianamount");
		return addDs;
    }

	/**
	 * Builds the fa_card_fin select list with the report's column aliases; a LinkedHashSet keeps
	 * the insertion order, and every entry except the last ends with a comma.
	 */
	private String getSelectFields() {
        // Card fields are aliased to the report column names that the later joins and unions use.
        Set<String> querySet = new LinkedHashSet<>(20);
        querySet.add("id fincardid,");
		querySet.add("realcard.org orgid,");
		querySet.add("assetbook.basecurrency currency,");
		querySet.add("realcard realcard,");
		querySet.add("assetcat.masterid assetcat,");
		querySet.add("realcard.originmethod addredmethod,");
		querySet.add("realcard.originmethod.type addredmethodtype,");
		querySet.add("realcard.originmethod.name addredmethodname,");
		querySet.add("finaccountdate addredperoid,");
		querySet.add("realcard.number assetnumber,");
		querySet.add("realcard.assetname assetname,");
		querySet.add("realcard.assetamount assetamount,");
        // An init_originalval of -1 means the card's current originalval is used; any other value
        // is reported as the original value.
        querySet.add("case when init_originalval = -1 then originalval else init_originalval end originalval,");
        querySet.add("accumdepre accumdepre,");
        querySet.add("networth networth,");
        querySet.add("decval decval,");
        querySet.add("netamount netamount,");
        querySet.add("PREUSINGAMOUNT preusingamount,");
        querySet.add("depredamount depredamount,");
        querySet.add("period period");
		// The capacity is only an initial size hint; the builder grows as needed.
		StringBuilder tempStr = new StringBuilder(querySet.size());

		// Entries carry their own commas, so they are appended directly.
		for(String field : querySet){
			tempStr.append(field);
		}
		return tempStr.toString();
	}

	/**
	 * Column list selected from the voucher joins; the last entry computes remianamount as
	 * preusingamount minus depredamount.
	 */
	private String getOrderFields() {
		StringBuilder tempStr = new StringBuilder(14);
		tempStr.append("assetcat,");
		tempStr.append("fincardid,");
		tempStr.append("orgid,");
		tempStr.append("currency,");
		tempStr.append("addredperoid,");
		tempStr.append("assetnumber,");
		tempStr.append("assetname,");
		tempStr.append("assetamount,");
		tempStr.append("originalval,");
		tempStr.append("accumdepre,");
		tempStr.append("networth,");
		tempStr.append("decval,");
		tempStr.append("netamount,");
		tempStr.append("preusingamount,");
		tempStr.append("depredamount,");
		// The last entry has no trailing comma, because getDataSet appends the voucher columns
		// after it with its own leading comma.
		tempStr.append("preusingamount-depredamount remianamount");
		return tempStr.toString();
	}

	/**
	 * Joins the fields with a comma after each one, for example {a, b} gives "a,b,", so the result
	 * can be put in front of a select list; an empty set gives an empty string.
	 */
	private String getQingFeilds(Set<String> otherRealFields) {
		StringBuilder tempStr = new StringBuilder();
		for (String feild : otherRealFields) {
			tempStr.append(feild);
			tempStr.append(",");
		}
		return tempStr.toString();
	}

}

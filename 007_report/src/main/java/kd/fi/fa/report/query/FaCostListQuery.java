/*
 * Builds the lease liability report data: for each lease contract number it picks one contract
 * version valid at the end of the chosen period, then loads those contracts and joins rent
 * settlement totals onto them. The public query filters the contracts and walks them sorted by
 * master id. It hands the chosen ids to the private query, which reads the contract fields. When
 * there are ids, the private query also adds period, year-to-date and cumulative rent and
 * interest, raised by initial values from the contract, and joins them by master id. getColumns
 * adds one amount column per entry of the OVERDUERANGE filter.
 */
package kd.fi.fa.report.query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.Tips;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.utils.FaDataSetUtils;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 租赁负债报表取数插件
 */

public class FaCostListQuery extends AbstractReportListDataPlugin {

    /**
     * Used as the algo key for the queries in this class, so the data sets it reads are tagged
     * with the class name.
     */
    private final String algoKey = this.getClass().getName();

    private static final Log logger = LogFactory.getLog(FaCostListQuery.class);

    public static final String DIM_VALUE_CACHE = "fa_rpt_amortisedCost.dim_values";
    public static final String CUSTOM_PARAM_PAGE_ID = "pageId";

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // Delegates with an empty list, so only the fixed contract fields are selected; the second
        // argument is ignored.
        return query(reportQueryParam, new ArrayList<>());
    }

    /**
     * 
     * @param queryParam 报表查询参数
     * @param otherContractFields 查询的租约合同字段
     * @return 按组织排序的数据集
     */
    public DataSet query(ReportQueryParam queryParam, List<String> otherContractFields) {
        // A null parameter is rejected before any filter is read, with a message asking the user
        // to reopen the report.
        if (queryParam == null) {
            throw new KDBizException(ResManager.loadKDString("报表查询参数异常，请重新打开报表查询。", "FaCostListQuery_0", "fi-fa-report"));
        }
        // Start time for the elapsed-millisecond log lines below.
        Long startQueryTime = Calendar.getInstance().getTimeInMillis();

        FilterInfo filterCondition = queryParam.getFilter();
        DynamicObjectCollection org = filterCondition.getDynamicObjectCollection("q_org");
        // Org ids are kept as Object so the list can go straight into the in filters here and in
        // joinYearInitVal.
        List<Object> orgIds = org.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        // 租约合同过滤条件
        QFilter commFilter = filterCondition.getCommFilter("fa_lease_contract");
        // 包括终止
        boolean includeTermination = filterCondition.getBoolean("q_includetermination");
        // 包括到期
        boolean includeExpiration = filterCondition.getBoolean("q_includeexpiration");
        // 查询期间
        DynamicObject queryPeriod = filterCondition.getDynamicObject("q_period_select");
        // Reloads the period by id so begindate, enddate, periodtype, periodnumber and periodyear
        // are present; later steps read its id, enddate and periodyear.
        queryPeriod = BusinessDataServiceHelper.loadSingle("bd_period", "begindate,enddate,periodtype,periodnumber,periodyear", new QFilter("id", "=", queryPeriod.getLong("id")).toArray());
        Date enddate = queryPeriod.getDate("enddate");
        Date monthEndDate = enddate;
        // 提取租约合同固定字段的值
        List<QFilter> leaseContractFilter = new ArrayList<>(4);
        leaseContractFilter.add(new QFilter("org", "in", orgIds));
        leaseContractFilter.add(commFilter);
        // Exempt contracts are left out, and only contracts in status C are read.
        leaseContractFilter.add(new QFilter("isexempt", "=", false));
        leaseContractFilter.add(new QFilter("status", "=", BillStatus.C.name()));
        // A contract counts by the period end in one of two ways: source A when its account date
        // is on or before the period end, source B when its system switch date is; the or of the
        // two goes in as one filter.
        QFilter newContractFilter = new QFilter("sourcetype", "=", LeaseContractSourceType.A.name()).and(new QFilter("accountdate", "<=", monthEndDate));
        QFilter initContractFilter = new QFilter("sourcetype", "=", LeaseContractSourceType.B.name()).and(new QFilter("sysswitchdate", "<=", monthEndDate));
        leaseContractFilter.add(newContractFilter.or(initContractFilter));

        String selectContractFields = Fa.comma("id", "masterid", "settlesharesrcid", "isbak", "version", "leaseterminationdate", "leaseenddate");
        // This order drives the loop below: rows of one master id come together, the non-backup
        // row first (false sorts before true), then versions from the newest down.
        String order = "masterid, isbak asc, version desc";
        DataSet leaseContracts = QueryServiceHelper.queryDataSet(algoKey, "fa_lease_contract",
                selectContractFields,
                leaseContractFilter.toArray(new QFilter[0]),
                order);
        Long startQueryTimre2 = Calendar.getInstance().getTimeInMillis();
        logger.info("query-ReportQueryParam queryParam1 : " + (startQueryTimre2 - startQueryTime) + " MS");

        Set<Long> excludeMasterId = new HashSet<>(32);
        // 包含本身的id
        Set<Long> allContractIds = new HashSet<>(32);
        // 租赁负债所使用的租约合同
        Set<Long> contractId4LeaseLiab = new HashSet<>(32);
        // 使用权资产所使用的租约合同
        Set<Long> contractId4UseRight = new HashSet<>(32);
        // 租约合同号

        Set<Long> leaseContractSet = new HashSet<>(16);
        // Iterates a copy so leaseContracts can still be walked in full by the second loop; this
        // pass only gathers the distinct master ids.
        for (Row row : leaseContracts.copy()) {
            Long masterId = row.getLong("masterid");
            leaseContractSet.add(masterId);
        }

        List<Set<Long>> leaseContractIdGroupList = LeaseUtil.set2GroupList4Input(leaseContractSet);
        //获取筛选期间录入的实际租约终止期期间map
        Map<Long, Long> terminaPeriodMap = LeaseUtil.calTerminationAmortizationPeriodId4MultiThread(leaseContractIdGroupList);

        for (Row row : leaseContracts) {
            Boolean isBak = row.getBoolean("isbak");
            Long masterId = row.getLong("masterid");
            // 不包括终止时，租约终止期间<=查询期间的合同号整体排除
            if (!isBak) {
                // Only the non-backup row, which comes first for its master id, is checked for
                // termination; excluding its master id here also drops every backup version that
                // follows.
                Date terminationDate = row.getDate("leaseterminationdate");
                Long terminaPeriodId = terminaPeriodMap.get(masterId);
                // 查询期间
                Long queryPeriodId = queryPeriod.getLong("id");
                if (!includeTermination && terminationDate != null){ //终止日期不为空
                    //租约终止日期的期间<=查询期间
                    if(queryPeriodId.compareTo(terminaPeriodId) >= 0){
                        excludeMasterId.add(masterId);
                        continue;
                    }
                }
            }
            // 被排除
            if (excludeMasterId.contains(masterId)) {
                continue;
            }

            // 提取末版本号
            String version = row.getString("version");
            // 版本是否符合月末日期
            if (compareVersion(version, monthEndDate) > 0) {
                continue;
            }
            // 不包括到期时，租赁结束日期<=月末的合同号不展示
            Date leaseEndDate = row.getDate("leaseenddate");
            // Expiration is judged on the version picked for the period, and a match excludes the
            // whole contract number.
            if (!includeExpiration && DateUtil.compareDate(leaseEndDate,monthEndDate) <= 0) {
                excludeMasterId.add(masterId);
                continue;
            }
            // 租赁负债取结算共享来源合同id，没有则取自身id
            Long id = row.getLong("id");
            Long shareId = row.getLong("settlesharesrcid");
            // A shared source id of null or 0 falls back to the row's own id; e.g. shareId 0 and
            // id 501 give 501, while shareId 300 gives 300.
            Long id4LeaseLiab = shareId != null && shareId != 0l ? shareId : id;
            allContractIds.add(id);
            contractId4LeaseLiab.add(id4LeaseLiab);
            contractId4UseRight.add(masterId);
            // Marking the master id as handled makes this the only version taken per contract
            // number; any later rows of it hit the exclusion check above.
            excludeMasterId.add(masterId);
        }

        Long startQueryTime2 = Calendar.getInstance().getTimeInMillis();
        logger.info("query-ReportQueryParam queryParam : " + (startQueryTime2 - startQueryTime) + " MS");

        // The three sets are filled together, so they are either all empty or all non-empty.
        DataSet dataSet = query(orgIds,queryPeriod, allContractIds,contractId4LeaseLiab,contractId4UseRight,otherContractFields);
        return dataSet.orderBy(new String[]{"org"});
    }

    private DataSet query(List<Object> orgIds, DynamicObject queryPeriod, Set<Long> allContractIds,
                                 Set<Long> contractId4LeaseLiab, Set<Long> contractId4UseRight, List<String> otherContractFields) {
        // A set is used so a field named both here and in otherContractFields is selected once;
        // its iteration order, and so the select order, is not fixed.
        Set<String> select = new HashSet<>(4);
        // 租约合同
        select.add("id leasecontract");
        // 租约合同号
        select.add("masterid");
        // 财务组织
        select.add("org");
        // 核算币
        select.add("currency");
        // 其他参与计算的租约合同字段
        select.addAll(otherContractFields);
        String selectStr = String.join(", ", select);
        // 当前期间对应的租约合同
        if (allContractIds.size() == 0) {
            // 追加一个必定不存在的id，防止in条件为空
            allContractIds.add(-8L);
        }
        // Ids are split into groups and each group becomes one OrmInput with an in filter; Algo
        // then reads all inputs as one data set.
        List<Set<Long>> allLeaseContractIdGroupList = LeaseUtil.set2GroupList4Input(allContractIds);
        OrmInput[] allLeaseContractIdGroupInputs = new OrmInput[allLeaseContractIdGroupList.size()];
        for (int i=0; i< allLeaseContractIdGroupList.size(); i++) {
            final QFilter[] filters = {new QFilter("id", "in", allLeaseContractIdGroupList.get(i))};
            allLeaseContractIdGroupInputs[i] = new OrmInput(algoKey, "fa_lease_contract", selectStr, filters);
        }
        Algo algo = Algo.create("FaCostList");
        DataSet allContractDataSet = algo.createDataSet(allLeaseContractIdGroupInputs);
        // 查询租金结算表的租赁负债数据，关联本年和累计初始化值后按租约合同号并入合同数据
        if (!contractId4LeaseLiab.isEmpty()) {
            // When allContractIds held only the placeholder, no contract row matches and this join
            // is skipped, so the result then has no rent or interest fields.
            Long startQueryTime11 = Calendar.getInstance().getTimeInMillis();
            DataSet leaseLiabDataSet = queryLeaseLiabData(contractId4LeaseLiab, queryPeriod);

            Long startQueryTime12 = Calendar.getInstance().getTimeInMillis();
            // Year-to-date rent and interest are raised by the contract's initial year values,
            // then the cumulative ones by its initial cumulative values; the second step also
            // swaps leasecontract for masterid, which the join below needs.
            leaseLiabDataSet = joinYearInitVal(leaseLiabDataSet, contractId4LeaseLiab, queryPeriod, orgIds);

            Long startQueryTime13 = Calendar.getInstance().getTimeInMillis();
            leaseLiabDataSet = joinAccumInitVal(leaseLiabDataSet, contractId4LeaseLiab);

            Long startQueryTime14 = Calendar.getInstance().getTimeInMillis();
            Set<String> contractFields = FaDataSetUtils.getFieldsByDataSet(allContractDataSet);
            Set<String> leaseLiabFields = FaDataSetUtils.getFieldsByDataSet(leaseLiabDataSet);
            // masterid is taken from the contract side only, so the joined result has one column
            // of that name.
            leaseLiabFields.remove("masterid");
            // A left join keeps contracts with no settlement row; their rent and interest fields
            // are then null.
            allContractDataSet = allContractDataSet.leftJoin(leaseLiabDataSet)
                    .on("masterid", "masterid")
                    .select(contractFields.toArray(new String[0]), leaseLiabFields.toArray(new String[0]))
                    .finish();
            Long startQueryTime15 = Calendar.getInstance().getTimeInMillis();
            logger.info("query-ReportQueryParam queryLeaseLiabData : " + (startQueryTime12 - startQueryTime11) + " MS");
            logger.info("query-ReportQueryParam joinYearInitVal : " + (startQueryTime13 - startQueryTime12) + " MS");
            logger.info("query-ReportQueryParam joinAccumInitVal : " + (startQueryTime14 - startQueryTime13) + " MS");
            logger.info("query-ReportQueryParam allContractDataSet finish : " + (startQueryTime15 - startQueryTime14) + " MS");
        }
        return allContractDataSet.orderBy(new String[]{"org"});
    }

    private DataSet queryLeaseLiabData(Set<Long> contractIds, DynamicObject queryPeriod) {
        long periodId = queryPeriod.getLong("id");
        // Year-to-date sums run from the first period of the query period's year up to the query
        // period itself.
        DynamicObject firstYearPeriod = FaPeriodUtils.getFirstYearPeriod(queryPeriod);
        long firstYearPeriodId = firstYearPeriod.getLong("id");

        SqlBuilder queryRentSettle = new SqlBuilder();
        queryRentSettle.append("select fleasecontractid leasecontract, ");
        // Each sum picks rows by amortization period id: equal for this period, from the first
        // year period to this one for the year to date, and up to this one for cumulative totals,
        // so the ranges treat a larger period id as a later period.
        queryRentSettle.append(" sum(case when famortizationperiodid = ? then frent else 0 end) rent, ", periodId);
        queryRentSettle.append(" sum(case when famortizationperiodid >= ? and famortizationperiodid <= ? then frent else 0 end) rptaddupyearrent, ", firstYearPeriodId, periodId);
        queryRentSettle.append(" sum(case when famortizationperiodid <= ? then frent else 0 end) rptaccumrent, ", periodId);
        queryRentSettle.append(" sum(case when famortizationperiodid = ? then finterest else 0 end) interest, ", periodId);
        queryRentSettle.append(" sum(case when famortizationperiodid >= ? and famortizationperiodid <= ? then finterest else 0 end) rptaddupyearinterest, ", firstYearPeriodId, periodId);
        queryRentSettle.append(" sum(case when famortizationperiodid <= ? then finterest else 0 end) rptaccuminterest, ", periodId);
        // Ending liability is summed only over this period's rows.
        queryRentSettle.append(" sum(case when famortizationperiodid = ? then fendleaseliab else 0 end) endleaseliab, ", periodId);
        //本期计息天数，不含来源类型为B的结算记录
        queryRentSettle.append(" sum(case when famortizationperiodid = ? and fsourcetype != 'B' then finterestdays else 0 end) finterestdays ", periodId);
        queryRentSettle.append(" from t_fa_lease_rent_settle where ");
        queryRentSettle.appendIn(" fleasecontractid ", new ArrayList<>(contractIds));
        // Grouping by org and contract gives one row per contract within each org.
        queryRentSettle.append(" group by forgid, fleasecontractid ");

        return DB.queryDataSet(algoKey, DBRoute.of("fa"), queryRentSettle);
    }

    /**
     * 关联租约合同的本年累计初始值
     * @param leaseLiabData 按租约合同应计利息信息
     * @param contractIds 租约合同
     * @param queryPeriod 查询期间
     * @param orgIds 核算组织
     */
    private DataSet joinYearInitVal(DataSet leaseLiabData, Set<Long> contractIds,
                                           DynamicObject queryPeriod, List<Object> orgIds) {
        int queryYear = queryPeriod.getInt("periodyear");
        // 查询当前年份启用租赁初始化的组织
        List<Long> curYearStartOrgIds = new ArrayList<>(orgIds.size());
        // Reads each selected org's system switch day from the lease initialization records.
        QFilter leaseInitFilter = new QFilter("org", "in", orgIds);
        String selectLeaseInitFields = Fa.comma("org", "systemswitchday");
        DynamicObjectCollection leaseInitList = QueryServiceHelper.query("fa_lease_init",
                selectLeaseInitFields,
                leaseInitFilter.toArray());
        // If an org appears twice in fa_lease_init, the later record is kept.
        Map<Long, Date> sysSwitchDateMap = leaseInitList.stream()
                .collect(HashMap::new, (m, v) -> m.put(v.getLong("org"), v.getDate("systemswitchday")), HashMap::putAll);
        for (Map.Entry<Long, Date> entry : sysSwitchDateMap.entrySet()) {
            Long orgId = entry.getKey();
            Date sysSwitchDay = entry.getValue();
            // An org without a switch day is logged and left out, so its contracts get no initial
            // year values.
            if (sysSwitchDay == null) {
                logger.error("核算组织[{}]通过租赁初始化没找到对应的系统切换日", orgId);
                continue;
            }
            int sysSwitchYear = DateUtil.getDateField(sysSwitchDay, Calendar.YEAR);
            // E.g. a switch day in the query year adds the org; one in an earlier year leaves it
            // out, and its contracts keep only their settled sums.
            if (sysSwitchYear == queryYear) {
                // 系统切换日所在年份等于查询年份的组织，才取合同上的本年累计初始值
                curYearStartOrgIds.add(orgId);
            }
        }
        // The inityear aliases are the names the case expressions below read after the join.
        String selectFields = "id, addupyearrent inityearrent, addupyearinterest inityearinterest";
        QFilter[] filters = {
                new QFilter("id", "in", contractIds),
                new QFilter("org", "in", curYearStartOrgIds)
        };
        DataSet contractInitVal = QueryServiceHelper.queryDataSet(algoKey,
                "fa_lease_contract",
                selectFields,
                filters, null);
        // 关联上本年累计+初始化值
        Set<String> leaseLiabFields = FaDataSetUtils.getFieldsByDataSet(leaseLiabData);
        leaseLiabFields.remove("rptaddupyearrent");
        // The summed expression reuses the original alias, so later joins and the report keep the
        // same field names. A contract of an org left out above has no initial value and keeps its
        // settled sums.
        leaseLiabFields.add("case when inityearrent is null then rptaddupyearrent else rptaddupyearrent + inityearrent end rptaddupyearrent");
        leaseLiabFields.remove("rptaddupyearinterest");
        // Interest is combined the same way: settled 30 with initial 10 gives 40, while a null
        // initial value leaves 30.
        leaseLiabFields.add("case when inityearinterest is null then rptaddupyearinterest else rptaddupyearinterest + inityearinterest end rptaddupyearinterest");
        // The join matches the settlement contract id to the contract id; the left join keeps
        // every settlement row.
        return leaseLiabData.leftJoin(contractInitVal).on("leasecontract", "id")
                .select(leaseLiabFields.toArray(new String[0]))
                .finish();
    }

    /**
     * 关联租约合同的累计初始值
     * @param leaseLiabData 按租约合同应计利息信息
     * @param contractIds 租约合同
     */
    private DataSet joinAccumInitVal(DataSet leaseLiabData, Set<Long> contractIds) {
        // Reads masterid too, so the result can be keyed by contract number for the join in the
        // private query.
        String selectFields = "id, masterid, accumrent initaccumrent, accuminterest initaccuminterest";
        QFilter[] filters = {
                new QFilter("id", "in", contractIds)
        };
        DataSet contractInitVal = QueryServiceHelper.queryDataSet(algoKey,
                "fa_lease_contract",
                selectFields,
                filters, null);
        // 关联上累计+初始化值
        Set<String> leaseLiabFields = FaDataSetUtils.getFieldsByDataSet(leaseLiabData);
        leaseLiabFields.remove("rptaccumrent");
        // Cumulative totals add the contract's initial values to the settled sums, e.g. settled
        // 200 plus initial 50 gives 250.
        leaseLiabFields.add("rptaccumrent + initaccumrent rptaccumrent");
        leaseLiabFields.remove("rptaccuminterest");
        leaseLiabFields.add("rptaccuminterest + initaccuminterest rptaccuminterest");
        // leasecontract is dropped and masterid taken from the contract side, so rows are keyed by
        // contract number from here on.
        leaseLiabFields.remove("leasecontract");
        leaseLiabFields.add("masterid");
        return leaseLiabData.leftJoin(contractInitVal).on("leasecontract", "id")
                .select(leaseLiabFields.toArray(new String[0]))
                .finish();
    }

    /**
     * 比较版本号
     * @param version 非数字会报错
     * @param date 年月日
     * @return 版本号减去yyyyMMdd格式日期的差值
     */
    private int compareVersion(String version, Date date) {
        // A non-numeric version stops the whole report with an error naming that version.
        if (!StringUtils.isNumeric(version)) {
            KDBizException e = new KDBizException(
                    String.format(ResManager.loadKDString("存在版本号异常的合同，异常版本号“%s”。",
                            "FaCostListQuery_1", "fi-fa-report"),
                            version));
            throw e;
        }
        // Both strings are parsed as int, and the caller uses only the sign of the difference:
        // negative or 0 means the version is on or before the date.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String dateStr = format.format(date);
        int dateInt = Integer.parseInt(dateStr);
        int versionInt = Integer.parseInt(version);
        return versionInt - dateInt;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Uses the plugin's current query parameters.
        return getColumns(columns, this.getQueryParam());
    }

    /**
     * 按到期区间动态追加租赁负债到期余额列
     * @param columns 报表列
     * @param queryParam 报表查询参数
     * @return 追加后的报表列
     * @throws Throwable
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns, ReportQueryParam queryParam) throws Throwable {
        FilterInfo filterCondition = queryParam.getFilter();
        // Each OVERDUERANGE entry is a string used as both the column caption and the field key.
        List<String> overduerange = (List<String>) filterCondition.getFilterItem("OVERDUERANGE").getValue();
        ReportColumnGroup group = new ReportColumnGroup();
        group.setCaption(new LocaleString(
                ResManager.loadKDString("租赁负债到期余额", "FaCostListQuery_3", "fi-fa-report")));
        group.setFieldKey("undue_group");
        for (String range: overduerange){
            ReportColumn childColumn = new ReportColumn();
            childColumn.setCaption(new LocaleString(range));
            childColumn.setFieldType("amount");
            // Amounts take their currency from the currency field that the data query selects.
            childColumn.setCurrencyField("currency");
            childColumn.setFieldKey(range);
            childColumn.setCtlTips(new Tips(
                    "text",
                    null,
                    new LocaleString(ResManager.loadKDString("x-y表示第x年到第y年内到期的租赁负债金额，如果是0-1则为1年以内到期的租赁负债金额。",
                            "FaCostListQuery_4", "fi-fa-report"))
                    ,false,
                    new ArrayList<>(1))
            );
            group.getChildren().add(childColumn);
        }
        columns.add(group);
        return columns;
    }
}

/*
 * Shared lease helpers for payment plans, contract amounts, termination periods, id batching and
 * rent-settlement status. generatePayPlan turns each payment rule into dated plan rows, and
 * generatePayPlan4Chg reuses it for a change snapshot while carrying over what was already paid.
 * calLeaseContractAmount4Submit then reads the plan rows' pay dates and unpaid rent to write the
 * present values and the contract's liability and asset amounts. These methods change the given
 * contract object in place and do not save it. The query helpers read contracts, termination
 * records and rent-settlement bills by id or master id.
 */
package kd.fi.fa.business.lease.utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.lease.InterestDetailSourceType;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;
import kd.fi.fa.business.enums.lease.PayFrequency;
import kd.fi.fa.business.enums.lease.PayPoint;
import kd.fi.fa.business.utils.FaFindPeriodHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 租赁公共工具：付款计划、合同金额（租赁负债 = 付款计划按日折现率折现的现值）、终止期间
 */
public class LeaseUtil {

    private static final String CONTRACT = "fa_lease_contract";
    private static final String RENT_SETTLE = "fa_lease_rent_settle";
    private static final String TERM_RECORDS = "fa_lease_term_records";
    private static final String PLAN_ENTRY = "payplanentryentity";
    private static final String RULE_ENTRY = "payruleentryentity";
    /**
     * Divisor that turns the percentage daily discount rate into a fraction.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * IN 条件每组的最大个数
     */
    private static final int GROUP_SIZE = 1000;

    /**
     * 金额计算的舍入方式
     */
    public static RoundingMode getRoundingMode4CalAmount() {
        // Half-up rounding: for example, 1.005 rounded to two places gives 1.01.
        return RoundingMode.HALF_UP;
    }

    /**
     * 是否到期终止：终止日期不早于租赁结束日
     */
    public static boolean isExpirationTermination(Date leaseEndDate, Date terminationDate) {
        // A missing date on either side means the termination never counts as at expiration.
        if (leaseEndDate == null || terminationDate == null) {
            return false;
        }
        // A termination on the lease end date itself returns true, because the comparison result
        // is 0.
        return DateUtil.compareShortDate(terminationDate, leaseEndDate) >= 0;
    }

    /**
     * 把id集合按每组1000个拆分，供分组查询
     */
    public static List<Set<Long>> set2GroupList4Input(Collection<Long> ids) {
        List<Set<Long>> groups = new ArrayList<>(ids.size() / GROUP_SIZE + 1);
        Set<Long> group = new HashSet<>(Math.min(ids.size(), GROUP_SIZE));
        for (Long id : ids) {
            // A group is stored once it is full, before the next id goes in. For example, 2500 ids
            // give groups of 1000, 1000 and 500, and an empty input gives an empty list.
            if (group.size() == GROUP_SIZE) {
                groups.add(group);
                group = new HashSet<>(GROUP_SIZE);
            }
            group.add(id);
        }
        if (!group.isEmpty()) {
            groups.add(group);
        }
        return groups;
    }

    /**
     * 合同终止的摊销期间：取终止清理单的清理期间，无清理单（豁免合同）时取未撤销的终止记录的摊销期间
     *
     * @param masterIds 合同主档id
     * @return 合同主档id → 终止摊销期间id
     */
    public static Map<Long, Long> calTerminationAmortizationPeriodId(Collection<Long> masterIds) {
        Map<Long, Long> result = new HashMap<>(masterIds.size());
        if (masterIds.isEmpty()) {
            return result;
        }
        // Only non-backup contracts are read, so change snapshots never supply a clearing period.
        QFilter contractFilter = new QFilter("masterid", "in", masterIds);
        contractFilter.and("isbak", "=", Boolean.FALSE);
        for (DynamicObject row : QueryServiceHelper.query(CONTRACT,
                "masterid, clearbill.clearperiod clearperiod", contractFilter.toArray())) {
            long periodId = row.getLong("clearperiod");
            // A period id of 0 means the contract has no clearing period, so the termination
            // record below decides.
            if (periodId != 0L) {
                result.put(row.getLong("masterid"), periodId);
            }
        }
        QFilter recordFilter = new QFilter("leasecontract.masterid", "in", masterIds);
        recordFilter.and("undotermination", "=", Boolean.FALSE);
        for (DynamicObject row : QueryServiceHelper.query(TERM_RECORDS,
                "leasecontract.masterid masterid, amortizationperiod", recordFilter.toArray())) {
            // putIfAbsent lets the clearing period win over a termination record. If a master has
            // several records, the first one returned is kept.
            result.putIfAbsent(row.getLong("masterid"), row.getLong("amortizationperiod"));
        }
        return result;
    }

    /**
     * 分组计算合同终止摊销期间，结果合并
     */
    public static Map<Long, Long> calTerminationAmortizationPeriodId4MultiThread(List<Set<Long>> masterIdGroups) {
        Map<Long, Long> result = new HashMap<>(16);
        // Groups are queried one after another and merged. A master id appearing in two groups
        // takes the value from the later group.
        for (Set<Long> group : masterIdGroups) {
            result.putAll(calTerminationAmortizationPeriodId(group));
        }
        return result;
    }

    /**
     * 老版本终止的合同id：有未撤销的终止记录，但摊销与计息中没有终止重估（来源类型B）的冲回数据，
     * 其终止时点数据只能从利息明细取
     */
    public static List<Long> queryOldTerminaBillparam() {
        // Insertion order is kept, and contracts with several termination records appear only
        // once.
        Set<Long> contractIds = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(TERM_RECORDS, "leasecontract",
                new QFilter[]{new QFilter("undotermination", "=", Boolean.FALSE)})) {
            contractIds.add(row.getLong("leasecontract"));
        }
        if (contractIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter settleFilter = new QFilter("leasecontract", "in", contractIds);
        // Contracts that have any source-type B rent settlement are removed. The ones left have
        // termination records but none of those rows.
        settleFilter.and("sourcetype", "=", InterestDetailSourceType.B.name());
        for (DynamicObject row : QueryServiceHelper.query(RENT_SETTLE, "leasecontract", settleFilter.toArray())) {
            contractIds.remove(row.getLong("leasecontract"));
        }
        return new ArrayList<>(contractIds);
    }

    /**
     * 更新合同在指定摊销期间的摊销与计息单状态
     *
     * @param contractPeriodMap 合同id → 摊销期间id
     */
    public static void updateRentSettleBillStatus(Map<Long, Long> contractPeriodMap, String billStatus) {
        List<DynamicObject> toSave = new ArrayList<>(contractPeriodMap.size());
        for (Map.Entry<Long, Long> entry : contractPeriodMap.entrySet()) {
            QFilter filter = new QFilter("leasecontract", "=", entry.getKey());
            filter.and("amortizationperiod", "=", entry.getValue());
            // One load per contract-period pair, reading only billstatus, which is the field that
            // is then overwritten.
            for (DynamicObject settle : BusinessDataServiceHelper.load(RENT_SETTLE, "billstatus", filter.toArray())) {
                settle.set("billstatus", billStatus);
                toSave.add(settle);
            }
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 租赁负债的计量起点：资产模块新增的合同为初始确认日，其余（初始化合同）为系统切换日
     */
    public static Date getLeaseLiabBeginDate(DynamicObject leaseContract) {
        // Contracts of source type A use the initial confirmation date. Others use the system
        // switch date, falling back to the initial confirmation date when that is empty.
        if (LeaseContractSourceType.A.name().equals(leaseContract.getString("sourcetype"))) {
            return leaseContract.getDate("initconfirmdate");
        }
        Date sysSwitchDate = leaseContract.getDate("sysswitchdate");
        return sysSwitchDate == null ? leaseContract.getDate("initconfirmdate") : sysSwitchDate;
    }

    /**
     * 租赁期间类型的期间查找器：取合同核算组织的租赁初始化的期间类型；未初始化时为null
     */
    public static FaFindPeriodHelper getPeriodHelper(long orgId) {
        DynamicObject leaseInit = QueryServiceHelper.queryOne("fa_lease_init", "periodtype",
                new QFilter[]{new QFilter("org", "=", orgId)});
        // Returns null when the organisation has no lease initialization row, so callers must
        // check before use.
        return leaseInit == null ? null : new FaFindPeriodHelper(leaseInit.getLong("periodtype"));
    }

    /**
     * 变更生成付款计划：按快照合同的付款规则重新生成；原合同同一付款项目、同一付款日的计划行已付的部分保留为已付
     *
     * @param changeBakContract 快照合同（变更后）
     * @param oriContract 原合同
     */
    public static void generatePayPlan4Chg(DynamicObject changeBakContract, DynamicObject oriContract) {
        // A snapshot without rules keeps its current plan, and no paid amounts are carried over.
        if (changeBakContract.getDynamicObjectCollection(RULE_ENTRY).isEmpty()) {
            return;
        }
        Map<String, BigDecimal> paidMap = new HashMap<>(16);
        for (DynamicObject row : oriContract.getDynamicObjectCollection(PLAN_ENTRY)) {
            // Paid equals rent minus unpaid, with nulls read as zero. For example, rent 1000 and
            // unpaid 400 give 600 paid. Rows with the same pay item and pay day add their paid
            // amounts together.
            BigDecimal paid = nvl(row.getBigDecimal("rent")).subtract(nvl(row.getBigDecimal("unpaidrent")));
            if (paid.signum() > 0) {
                paidMap.merge(planKey(row.getLong(Fa.id("plan_payitem")), row.getDate("planpaydate")), paid, BigDecimal::add);
            }
        }
        generatePayPlan(changeBakContract);
        for (DynamicObject row : changeBakContract.getDynamicObjectCollection(PLAN_ENTRY)) {
            BigDecimal paid = paidMap.get(planKey(row.getLong(Fa.id("plan_payitem")), row.getDate("planpaydate")));
            if (paid != null) {
                // New unpaid equals new rent minus the matching paid amount, floored at zero. For
                // example, a new rent of 500 against 600 already paid leaves 0 unpaid.
                row.set("unpaidrent", nvl(row.getBigDecimal("rent")).subtract(paid).max(BigDecimal.ZERO));
            }
        }
    }

    /**
     * 按付款规则生成付款计划：每条规则从开始日到结束日按付款频率分段，期初/期末支付，每段租金为规则金额
     */
    public static void generatePayPlan(DynamicObject leaseContract) {
        DynamicObjectCollection plan = leaseContract.getDynamicObjectCollection(PLAN_ENTRY);
        // The old plan is discarded before rows are regenerated from the rules.
        plan.clear();
        List<DynamicObject> rows = new ArrayList<>(16);
        for (DynamicObject rule : leaseContract.getDynamicObjectCollection(RULE_ENTRY)) {
            Date start = rule.getDate("rule_startdate");
            Date end = rule.getDate("rule_enddate");
            // A rule missing its start or end date produces no rows.
            if (start == null || end == null) {
                continue;
            }
            String frequency = rule.getString("payfrequency");
            // An empty or null frequency defaults to PayFrequency.A. Any other value must be an
            // enum name, or valueOf throws.
            PayFrequency payFrequency = frequency == null || frequency.isEmpty() ? PayFrequency.A : PayFrequency.valueOf(frequency);
            boolean payAtEnd = PayPoint.B.name().equals(rule.getString("paypoint"));
            // G is forced to a one-month interval. Every other frequency uses its own interval in
            // months.
            int interval = payFrequency == PayFrequency.G ? 1 : payFrequency.getIntervalMonth();
            Date periodStart = start;
            while (DateUtil.compareShortDate(periodStart, end) <= 0) {
                Date periodEnd = end;
                // An interval of zero or less makes one segment covering the whole rule range.
                if (interval > 0) {
                    Date next = DateUtil.addMonths(periodStart, interval);
                    Date candidate = DateUtil.addDays(next, -1);
                    // A segment ends one day before start plus interval months, capped at the rule
                    // end. For example, a monthly segment starting on the 15th ends on the 14th of
                    // the next month, and the last segment is cut short at the rule end.
                    if (candidate.before(end)) {
                        periodEnd = candidate;
                    }
                }
                DynamicObject row = plan.addNew();
                row.set("plan_payitem", rule.get("rule_payitem"));
                row.set("plan_startdate", periodStart);
                row.set("plan_enddate", periodEnd);
                // Pay point B pays at the segment end. Any other value pays at the segment start.
                row.set("planpaydate", payAtEnd ? periodEnd : periodStart);
                BigDecimal amount = nvl(rule.getBigDecimal("amount"));
                // Every segment, including a shortened last one, gets the full rule amount without
                // proration, and starts fully unpaid.
                row.set("rent", amount);
                row.set("unpaidrent", amount);
                rows.add(row);
                periodStart = DateUtil.addDays(periodEnd, 1);
            }
        }
        // The rows are sorted by pay date. The list sort is stable, so rows with equal dates keep
        // their rule order.
        rows.sort(Comparator.comparing(v -> v.getDate("planpaydate")));
        // Rows from addNew are already in the plan, so it is cleared and refilled in sorted order,
        // numbered 1 to n.
        plan.clear();
        int seq = 1;
        for (DynamicObject row : rows) {
            row.set("seq", seq++);
            plan.add(row);
        }
    }

    /**
     * 提交时计算合同金额：计量起点及以后的付款计划行按日折现率复利折现为现值；
     * 租赁负债 = 现值之和，租赁负债原值 = 未付租金之和，
     * 使用权资产 = 租赁负债 + 计量起点前已支付的租金 + 初始直接费用。豁免合同不确认负债与资产。
     */
    public static void calLeaseContractAmount4Submit(DynamicObject leaseContract) {
        int precision = getAmtPrecision(leaseContract);
        RoundingMode mode = getRoundingMode4CalAmount();
        boolean isExempt = leaseContract.getBoolean("isexempt");
        Date beginDate = getLeaseLiabBeginDate(leaseContract);
        // The percentage rate becomes a fraction at 12 decimals. For example, 0.01 becomes 0.0001.
        BigDecimal dailyRate = nvl(leaseContract.getBigDecimal("dailydiscountrate")).divide(HUNDRED, 12, mode);
        BigDecimal base = BigDecimal.ONE.add(dailyRate);
        BigDecimal leaseLiabOri = BigDecimal.ZERO;
        BigDecimal leaseLiab = BigDecimal.ZERO;
        BigDecimal prepaid = BigDecimal.ZERO;
        for (DynamicObject row : leaseContract.getDynamicObjectCollection(PLAN_ENTRY)) {
            BigDecimal unpaidRent = nvl(row.getBigDecimal("unpaidrent"));
            Date payDate = row.getDate("planpaydate");
            if (payDate == null) {
                continue;
            }
            // Rows paid before the measurement start add their full rent, not their unpaid rent,
            // to prepaid. Their present value is zero and they stay out of both liability totals.
            if (beginDate != null && DateUtil.compareShortDate(payDate, beginDate) < 0) {
                prepaid = prepaid.add(nvl(row.getBigDecimal("rent")));
                row.set("presentvalue", BigDecimal.ZERO);
                continue;
            }
            BigDecimal presentValue = BigDecimal.ZERO;
            if (!isExempt) {
                // With no start date the day count is 0 and the present value equals the unpaid
                // rent. Example: unpaid 1000 with a rate of 0.0001 over 365 days gives 1.0001^365
                // ≈ 1.0372, so the present value is about 964.16.
                int days = beginDate == null ? 0 : DateUtil.getDiffDays(beginDate, payDate);
                presentValue = unpaidRent.divide(base.pow(days, MathContext.DECIMAL64), precision, mode);
                leaseLiabOri = leaseLiabOri.add(unpaidRent);
            }
            row.set("presentvalue", presentValue);
            leaseLiab = leaseLiab.add(presentValue);
        }
        leaseContract.set("leaseliabori", leaseLiabOri);
        leaseContract.set("leaseliab", leaseLiab);
        // The liability adds up present values that were already rounded row by row. The asset
        // amount is rounded once more after adding prepaid rent and initial direct cost.
        BigDecimal leaseAssets = isExempt ? BigDecimal.ZERO
                : leaseLiab.add(prepaid).add(nvl(leaseContract.getBigDecimal("initdirectcost")));
        leaseContract.set("leaseassets", leaseAssets.setScale(precision, mode));
    }

    /**
     * 合同币种的金额精度，缺省2
     */
    public static int getAmtPrecision(DynamicObject leaseContract) {
        DynamicObject currency = leaseContract.getDynamicObject("currency");
        // A missing currency or a precision of 0 both fall back to 2 decimals.
        return currency == null || currency.getInt("amtprecision") == 0 ? 2 : currency.getInt("amtprecision");
    }

    private static String planKey(long payItemId, Date payDate) {
        // The key is the pay item id, an underscore and the day's epoch milliseconds with the time
        // stripped, so rows on the same day match. A null date leaves nothing after the
        // underscore.
        return payItemId + "_" + (payDate == null ? "" : DateUtil.stripTime(payDate).getTime());
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}

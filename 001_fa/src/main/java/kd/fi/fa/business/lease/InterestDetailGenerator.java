/*
 * Builds and stores daily interest schedules for lease contracts. generate loads the contracts
 * named in params and builds one fa_interest_detail per contract through generateByLeaseContract.
 * It then deletes each contract's stored detail and saves the new ones. reverse instead appends
 * one termination row to an existing detail, for each param with a termination date. Rate, begin
 * date, opening balance and period assignment come from protected hooks. generateByLeaseContract
 * stores the contract in curContract, which getLeaseLiabPayBeforeEffectDateForExempt reads, so
 * that hook only has a contract during generation.
 */
package kd.fi.fa.business.lease;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.lease.InterestAmortizeSchema;
import kd.fi.fa.business.enums.lease.InterestDetailSourceType;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.utils.FaBigDecimalUtil;
import kd.fi.fa.business.utils.FaFindPeriodHelper;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.po.GenInterestDetailParamPo;

/**
 * 租赁负债计息明细（fa_interest_detail）生成器：自明细开始日起逐日一行，
 * 当日利息 = (期初余额 − 当日付款额) × 日利率，期末余额 = 期初余额 + 利息 − 付款额，最后一日的利息轧差使余额为0。
 * 豁免合同不计息，明细只记录付款额。每行按摊销期间归集。
 */
public class InterestDetailGenerator {

    protected static final String INTEREST_DETAIL = "fa_interest_detail";

    private static final String CONTRACT = "fa_lease_contract";

    private static final String DATE_KEY_PATTERN = "yyyy-MM-dd";

    private final List<GenInterestDetailParamPo> params;

    /**
     * 正在生成的合同
     */
    private DynamicObject curContract;

    public InterestDetailGenerator(List<GenInterestDetailParamPo> params) {
        this.params = params;
    }

    /**
     * 按参数中的合同重新生成计息明细，替换合同已有的明细，保存后返回
     */
    public List<DynamicObject> generate() {
        // Deletion starts only after every detail is built, so an exception while building leaves
        // the stored details untouched.
        List<DynamicObject> details = new ArrayList<>(params.size());
        // loadContracts removes duplicate ids, so a contract named twice in params is generated
        // once.
        for (DynamicObject contract : loadContracts()) {
            details.add(generateByLeaseContract(contract));
        }
        for (DynamicObject detail : details) {
            // Old details are deleted contract by contract, ahead of the single batch save of the
            // new ones.
            DeleteServiceHelper.delete(INTEREST_DETAIL, new QFilter[]{
                    new QFilter("leasecontract", "=", detail.getDynamicObject("leasecontract").getLong("id"))});
        }
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        return details;
    }

    /**
     * 提前终止的冲回：终止日之后的付款与利息由一行终止重估（来源类型B）在终止日冲回，原明细保留。
     * 没有计息明细的合同跳过。
     */
    public List<DynamicObject> reverse() {
        List<DynamicObject> details = new ArrayList<>(params.size());
        for (GenInterestDetailParamPo param : params) {
            Date terminationDate = param.getTerminationDate();
            if (terminationDate == null) {
                continue;
            }
            DynamicObject detail = BusinessDataServiceHelper.loadSingle(INTEREST_DETAIL,
                    "org,leasecontract,currency,dailyrate,detailentry.seq,detailentry.date,detailentry.leaseliabpay,"
                            + "detailentry.beginbalance,detailentry.leaseliabint,detailentry.endbalance,detailentry.realdailyrate,"
                            + "detailentry.sourcetype,detailentry.latestdata,detailentry.amortizationperiod,detailentry.contractversion",
                    new QFilter[]{new QFilter("leasecontract", "=", param.getLeaseContractId())});
            if (detail == null) {
                continue;
            }
            DynamicObjectCollection entry = detail.getDynamicObjectCollection("detailentry");
            BigDecimal futureInt = BigDecimal.ZERO;
            BigDecimal futurePay = BigDecimal.ZERO;
            BigDecimal balance = BigDecimal.ZERO;
            String version = null;
            for (DynamicObject row : entry) {
                // Rows not flagged latestdata and earlier termination rows of source type B are
                // ignored, so a previous reversal is never folded into the new sums.
                if (!row.getBoolean("latestdata") || InterestDetailSourceType.B.name().equals(row.getString("sourcetype"))) {
                    continue;
                }
                // Rows after the termination day add to the future interest and payment sums. For
                // each row on or before it, balance takes that row's end balance, so it ends as
                // the end balance of the last such row in entry order. Example: with rows on days
                // 1 to 5 and termination on day 3, balance is the day 3 end balance, and days 4
                // and 5 are summed.
                if (DateUtil.compareShortDate(row.getDate("date"), terminationDate) > 0) {
                    futureInt = futureInt.add(row.getBigDecimal("leaseliabint"));
                    futurePay = futurePay.add(row.getBigDecimal("leaseliabpay"));
                } else {
                    balance = row.getBigDecimal("endbalance");
                }
                version = row.getString("contractversion");
            }
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(param.getLeaseContractId(), CONTRACT, "org,isexempt,sourcetype,accountdate,leaseenddate");
            FaFindPeriodHelper periodHelper = LeaseUtil.getPeriodHelper(contract.getLong("org.id"));
            DynamicObject curPeriod = getLeaseInitCurPeriod(contract.getLong("org.id"));
            DynamicObject row = entry.addNew();
            // seq equals the new entry size, placing the termination row after every existing row.
            row.set("seq", entry.size());
            row.set("date", terminationDate);
            row.set("beginbalance", balance);
            row.set("leaseliabint", futureInt.negate());
            row.set("leaseliabpay", futurePay.negate());
            // Example: balance 1000, futureInt 30 and futurePay 500 give interest −30, payment
            // −500 and end balance 1000 − 30 + 500 = 1470.
            row.set("endbalance", balance.subtract(futureInt).add(futurePay));
            row.set("realdailyrate", BigDecimal.ZERO);
            row.set("sourcetype", InterestDetailSourceType.B.name());
            row.set("latestdata", Boolean.TRUE);
            row.set("contractversion", version);
            // Without a period helper for the org, the period stays unset; otherwise the
            // termination date serves as both row date and detail end date.
            if (periodHelper != null) {
                row.set("amortizationperiod", calcAmortizationPeriod4LeaseChangeAndInitContract(terminationDate,
                        curPeriod == null ? null : curPeriod.getDate("enddate"), curPeriod, terminationDate, periodHelper));
            }
            details.add(detail);
        }
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        return details;
    }

    /**
     * 由合同生成一张计息明细（不保存）
     */
    protected DynamicObject generateByLeaseContract(DynamicObject leaseContract) {
        // curContract must be set before the exempt catch-up below, because that hook reads it.
        this.curContract = leaseContract;
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(INTEREST_DETAIL);
        detail.set("org", leaseContract.get("org"));
        detail.set("leasecontract", leaseContract);
        detail.set("currency", leaseContract.get("currency"));
        int precision = LeaseUtil.getAmtPrecision(leaseContract);
        RoundingMode mode = LeaseUtil.getRoundingMode4CalAmount();
        boolean isExempt = leaseContract.getBoolean("isexempt");
        Date beginDate = getDetailBeginDate(leaseContract);
        // A contract without a begin date aborts the whole generate call with an error naming the
        // contract number.
        if (beginDate == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("租赁合同“%s”没有计息明细的开始日期。",
                    "InterestDetailGenerator_0", "fi-fa-business"), leaseContract.getString("number")));
        }
        // 付款日 → 付款额（明细开始日及以后），键按日期升序
        Map<String, BigDecimal> amountMap = new TreeMap<>();
        BigDecimal payBeforeBegin = BigDecimal.ZERO;
        Date endDate = leaseContract.getDate("leaseenddate");
        for (DynamicObject plan : leaseContract.getDynamicObjectCollection("payplanentryentity")) {
            Date payDate = plan.getDate("planpaydate");
            BigDecimal pay = plan.getBigDecimal("unpaidrent");
            // Plan lines lacking a date or unpaid rent are skipped. Earlier payments are only
            // summed into payBeforeBegin, and later ones are merged per day, so two payments on
            // one day become one amount.
            if (payDate == null || pay == null) {
                continue;
            }
            if (DateUtil.compareShortDate(payDate, beginDate) < 0) {
                payBeforeBegin = payBeforeBegin.add(pay);
                continue;
            }
            amountMap.merge(dateKey(payDate), pay, BigDecimal::add);
            if (endDate == null || payDate.after(endDate)) {
                endDate = payDate;
            }
        }
        // The last day is the later of the lease end date and the last payment date, but never
        // before the begin date; with neither date, the schedule has a single row on the begin
        // date.
        if (endDate == null || endDate.before(beginDate)) {
            endDate = beginDate;
        }
        // Exempt contracts get a zero rate and zero balance, so their rows carry zero interest and
        // zero balances and only record payments.
        BigDecimal dailyRate = isExempt ? BigDecimal.ZERO : getDailyRate(leaseContract, amountMap);
        detail.set("dailyrate", dailyRate);
        BigDecimal balance = isExempt ? BigDecimal.ZERO : getDetailBeginBalance(leaseContract);
        // 豁免合同：开始日前的付款中尚未记入明细的部分记在第一行
        BigDecimal catchUp = isExempt ? payBeforeBegin.subtract(getLeaseLiabPayBeforeEffectDateForExempt()) : BigDecimal.ZERO;

        long orgId = leaseContract.getDynamicObject("org").getLong("id");
        FaFindPeriodHelper periodHelper = LeaseUtil.getPeriodHelper(orgId);
        // The lease initialisation's current period and its end date are read once per contract
        // and reused for every row.
        DynamicObject curPeriod = getLeaseInitCurPeriod(orgId);
        Date curPeriodEndDate = curPeriod == null ? null : curPeriod.getDate("enddate");
        String version = leaseContract.getString("version");

        DynamicObjectCollection entry = detail.getDynamicObjectCollection("detailentry");
        Calendar day = Calendar.getInstance();
        // Stripping the time makes the loop and the last-day test compare whole days; the last day
        // itself is included.
        day.setTime(DateUtil.stripTime(beginDate));
        Date last = DateUtil.stripTime(endDate);
        int seq = 1;
        while (!day.getTime().after(last)) {
            Date rowDate = day.getTime();
            // The day's payment is looked up by its yyyy-MM-dd key and is zero when nothing is due
            // that day.
            BigDecimal pay = amountMap.getOrDefault(dateKey(rowDate), BigDecimal.ZERO);
            if (seq == 1) {
                pay = pay.add(catchUp);
            }
            BigDecimal interest;
            if (isExempt) {
                interest = BigDecimal.ZERO;
            } else if (rowDate.equals(last)) {
                // 最后一日轧差，期末余额为0
                interest = pay.subtract(balance);
            } else {
                // Example: balance 10000, payment 1000 and rate 0.0001 give 9000 × 0.0001 = 0.90
                // at precision 2.
                interest = balance.subtract(pay).multiply(dailyRate).setScale(precision, mode);
            }
            BigDecimal endBalance = isExempt ? BigDecimal.ZERO : balance.add(interest).subtract(pay);
            DynamicObject row = entry.addNew();
            row.set("seq", seq++);
            row.set("date", rowDate);
            row.set("leaseliabpay", pay);
            row.set("beginbalance", balance);
            row.set("leaseliabint", interest);
            row.set("endbalance", endBalance);
            row.set("realdailyrate", dailyRate);
            // Generated rows are source type A with latestdata true, the flags that reverse later
            // filters on.
            row.set("sourcetype", InterestDetailSourceType.A.name());
            row.set("latestdata", Boolean.TRUE);
            row.set("contractversion", version);
            if (periodHelper != null) {
                row.set("amortizationperiod", calcAmortizationPeriod(leaseContract, rowDate, curPeriodEndDate, curPeriod, last, periodHelper));
            }
            // Each day's end balance becomes the next day's opening balance.
            balance = endBalance;
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return detail;
    }

    /**
     * 豁免合同在明细开始日前已记入计息明细的付款额：合同已保存的计息明细中开始日前的最新数据
     */
    protected BigDecimal getLeaseLiabPayBeforeEffectDateForExempt() {
        BigDecimal sum = BigDecimal.ZERO;
        // Returns zero when no contract is being generated, when the contract has no key yet, or
        // when no stored detail exists; otherwise only latestdata rows dated strictly before the
        // begin date count.
        if (curContract == null || curContract.getPkValue() == null) {
            return sum;
        }
        Date beginDate = getDetailBeginDate(curContract);
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(INTEREST_DETAIL, "detailentry.date,detailentry.leaseliabpay,detailentry.latestdata",
                new QFilter[]{new QFilter("leasecontract", "=", curContract.getPkValue())});
        if (detail == null) {
            return sum;
        }
        for (DynamicObject row : detail.getDynamicObjectCollection("detailentry")) {
            if (row.getBoolean("latestdata") && DateUtil.compareShortDate(row.getDate("date"), beginDate) < 0) {
                sum = sum.add(row.getBigDecimal("leaseliabpay"));
            }
        }
        return sum;
    }

    /**
     * 日利率：利息摊销方案A取合同日折现率（%）/100，方案B取使付款额现值等于期初余额的实际日利率
     */
    protected BigDecimal getDailyRate(DynamicObject leaseContract, Map<String, BigDecimal> amountMap) {
        DynamicObject org = leaseContract.getDynamicObject("org");
        // The schema parameter is read per org with A as the default, so an unset parameter uses
        // the contract's daily discount rate.
        String schema = SystemParamHelper.getStringParam("interest_amortize_schema",
                (Long) org.getPkValue(), InterestAmortizeSchema.A.name());
        if (InterestAmortizeSchema.A.name().equals(schema)) {
            // Example: a rate of 0.0137 percent becomes 0.000137, kept to 8 decimals.
            return leaseContract.getBigDecimal("dailydiscountrate").divide(FaBigDecimalUtil.HUNDRED, 8, LeaseUtil.getRoundingMode4CalAmount());
        }
        // Under scheme B, no payments on or after the begin date means nothing to discount, so the
        // rate is zero.
        if (amountMap.isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new RealDailyIntRateCalculator4LeaseChange(leaseContract, getDetailBeginDate(leaseContract), amountMap,
                getDetailBeginBalance(leaseContract), getNotConfirmFinCost(leaseContract)).calculate();
    }

    /**
     * 明细开始日：新增合同为初始确认日，初始化合同为系统切换日
     */
    protected Date getDetailBeginDate(DynamicObject leaseContract) {
        return LeaseUtil.getLeaseLiabBeginDate(leaseContract);
    }

    /**
     * 明细期初余额：合同的租赁负债
     */
    protected BigDecimal getDetailBeginBalance(DynamicObject leaseContract) {
        return leaseContract.getBigDecimal("leaseliab");
    }

    /**
     * 未确认融资费用：租赁负债原值 − 租赁负债
     */
    protected BigDecimal getNotConfirmFinCost(DynamicObject leaseContract) {
        // Example: an original liability of 12000 and a liability of 10800 give 1200.
        return leaseContract.getBigDecimal("leaseliabori").subtract(leaseContract.getBigDecimal("leaseliab"));
    }

    /**
     * 行的摊销期间：新增合同入账日前的行记入入账日所在期间，其余按行日期；初始化合同见
     * calcAmortizationPeriod4LeaseChangeAndInitContract
     */
    protected DynamicObject calcAmortizationPeriod(DynamicObject leaseContract, Date rowDate, Date curPeriodEndDate,
                                                   DynamicObject curPeriod, Date detailEndDate, FaFindPeriodHelper findPeriodHelper) {
        if (!LeaseContractSourceType.A.name().equals(leaseContract.getString("sourcetype"))) {
            return calcAmortizationPeriod4LeaseChangeAndInitContract(rowDate, curPeriodEndDate, curPeriod, detailEndDate, findPeriodHelper);
        }
        Date accountDate = leaseContract.getDate("accountdate");
        // A row dated before the account date takes the account date's period; for example, with
        // an account date in March, a February row falls in March's period.
        Date date = accountDate != null && rowDate.before(DateUtil.stripTime(accountDate)) ? accountDate : rowDate;
        return findPeriodHelper.findPeriodObjByDate(date);
    }

    /**
     * 变更与初始化合同的摊销期间：租赁初始化当前期间结束日及以前的行一并记入当前期间，以后的按行日期（不晚于明细结束日）
     */
    protected DynamicObject calcAmortizationPeriod4LeaseChangeAndInitContract(Date rowDate, Date curPeriodEndDate, DynamicObject curPeriod,
                                                                             Date detailEndDate, FaFindPeriodHelper findPeriodHelper) {
        // A row on or before the current period's end day goes into the current period itself;
        // this needs both the period and its end date to be present.
        if (curPeriod != null && curPeriodEndDate != null && DateUtil.compareShortDate(rowDate, curPeriodEndDate) <= 0) {
            return curPeriod;
        }
        // A row later than the detail end date is clamped to that date before the period lookup.
        Date date = detailEndDate != null && rowDate.after(detailEndDate) ? detailEndDate : rowDate;
        return findPeriodHelper.findPeriodObjByDate(date);
    }

    private List<DynamicObject> loadContracts() {
        Object[] ids = params.stream().map(GenInterestDetailParamPo::getLeaseContractId).distinct().toArray();
        DynamicObject[] contracts = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(CONTRACT));
        List<DynamicObject> list = new ArrayList<>(contracts.length);
        for (DynamicObject contract : contracts) {
            list.add(contract);
        }
        return list;
    }

    private static DynamicObject getLeaseInitCurPeriod(long orgId) {
        DynamicObject leaseInit = BusinessDataServiceHelper.loadSingle("fa_lease_init", "curperiod",
                new QFilter[]{new QFilter("org", "=", orgId)});
        // Returns null when the org has no lease initialisation record, which callers treat as
        // having no current period.
        return leaseInit == null ? null : leaseInit.getDynamicObject("curperiod");
    }

    static String dateKey(Date date) {
        // A new SimpleDateFormat per call avoids sharing that non-thread-safe class; the key
        // drives both the amountMap lookups and its ascending TreeMap order.
        return new SimpleDateFormat(DATE_KEY_PATTERN).format(date);
    }

    static Date parseDateKey(String key) {
        try {
            return new SimpleDateFormat(DATE_KEY_PATTERN).parse(key);
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}

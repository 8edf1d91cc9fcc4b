/*
 * Builds a lease contract's interest detail for a contract change, starting from the change's
 * effective date rather than from the contract's own start. The normal generate and reverse paths
 * are blocked, so generate4LeaseChange is the only way to produce output. It hands the contract to
 * the parent's contract-based generation, and the overridden hooks here supply the change-specific
 * begin date, opening balance, unrecognised financing cost, daily rate and amortisation period.
 * The original interest detail is read only for the liability payments made before the effective
 * date.
 */
package kd.fi.fa.business.lease;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.enums.lease.InterestAmortizeSchema;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.utils.FaBigDecimalUtil;
import kd.fi.fa.business.utils.FaFindPeriodHelper;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.DateUtil;

/**
 *用于租赁变更的计息明细生成器
 */
public class InterestDetailGenerator4LeaseChange extends InterestDetailGenerator {

    /**
     * 租赁合同
     */
    private final DynamicObject leaseContract;
    /**
     * 变更生效日期
     */
    private final Date effectiveDate;

    /**
     * 原始计息明细
     */
    private final DynamicObject interestDetail;

    /**
     * All three values are stored as given, with no null checks: generate4LeaseChange needs
     * leaseContract, and the payment-sum override dereferences interestDetail.
     */
    public InterestDetailGenerator4LeaseChange(DynamicObject leaseContract, Date effectiveDate,
                                               DynamicObject interestDetail) {
        // The parent gets null, and the contract is instead passed explicitly to
        // generateByLeaseContract in generate4LeaseChange.
        super(null);
        this.leaseContract = leaseContract;
        this.effectiveDate = effectiveDate;
        this.interestDetail = interestDetail;
    }

    @Override
    public List<DynamicObject> generate() {
        // The ordinary generation path always fails for this class; callers must use
        // generate4LeaseChange.
        throw new KDBizException(ResManager.loadKDString("用于租赁变更的计息明细生成器不支持正常生成计息明细。",
                "InterestDetailGenerator4LeaseChange_0", "fi-fa-business"));
    }

    @Override
    public List<DynamicObject> reverse() {
        throw new KDBizException(ResManager.loadKDString("用于租赁变更的计息明细生成器不支持反冲。",
                "InterestDetailGenerator4LeaseChange_1", "fi-fa-business"));
    }

    public DynamicObject generate4LeaseChange(){
        // Because the hooks below are overrides, any of them the parent calls during this
        // generation resolves to this class's change-aware version.
        return super.generateByLeaseContract(leaseContract);
    }

    /**
     * 获取租赁生效日前的租赁负债付款额
     */
    @Override
    protected BigDecimal getLeaseLiabPayBeforeEffectDateForExempt(){
        //租赁计息明细分录
        DynamicObjectCollection entry = interestDetail.getDynamicObjectCollection("detailentry");
        Iterator<DynamicObject> iterator = entry.iterator();
        BigDecimal leaseliabpaySum = BigDecimal.ZERO;
        while (iterator.hasNext()) {
            DynamicObject row = iterator.next();
            Date date = row.getDate("date");
            boolean latestData = row.getBoolean("latestdata");
            // A row counts only if it is flagged latestdata and dated strictly before the
            // effective date. For example, rows of 100 (before, latest), 50 (before, not latest)
            // and 70 (on the effective date) sum to 100.
            if(DateUtil.compareDate(date, effectiveDate) < 0 && latestData){
                BigDecimal leaseliabpay = row.getBigDecimal("leaseliabpay");
                leaseliabpaySum = leaseliabpaySum.add(leaseliabpay);
            }
        }
        // Zero when the entry is empty or no row qualifies.
        return leaseliabpaySum;
    }

    @Override
    protected BigDecimal getDailyRate(DynamicObject leaseContract, Map<String, BigDecimal> amountMap){
        DynamicObject org = leaseContract.getDynamicObject("org");
        // The organisation-level parameter defaults to schema A when unset; org must be present
        // and its primary key must be a Long, or the cast fails.
        String interestAmortizeSchema = SystemParamHelper.getStringParam("interest_amortize_schema",
                (Long) org.getPkValue(), InterestAmortizeSchema.A.name());
        //平均日利率
        if (InterestAmortizeSchema.A.name().equals(interestAmortizeSchema)) {
            BigDecimal dailyDiscountRate = leaseContract.getBigDecimal("dailydiscountrate");
            // Under schema A the contract's stored daily rate is divided by HUNDRED at 8 decimal
            // places, using the lease amount rounding mode.
            return dailyDiscountRate.divide(FaBigDecimalUtil.HUNDRED, 8, LeaseUtil.getRoundingMode4CalAmount());
        }
        //实际日利率为0
        if(amountMap.size() == 0){
            // For any other schema, an empty amount map yields a zero rate without running the
            // calculator.
            return BigDecimal.ZERO;
        }
        // This resolves to the effective date through the override below.
        Date detailBeginDate = getDetailBeginDate(leaseContract);
        //明细期初余额
        BigDecimal detailBeginBalance = this.getDetailBeginBalance(leaseContract);
        //未确认融资费用
        BigDecimal notConfirmFinCost = this.getNotConfirmFinCost(leaseContract);
        // 实际日利率
        return new RealDailyIntRateCalculator4LeaseChange(
                leaseContract, detailBeginDate, amountMap, detailBeginBalance, notConfirmFinCost).calculate();
    }

    @Override
    protected Date getDetailBeginDate(DynamicObject leaseContract) {
        return effectiveDate;
    }

    @Override
    protected BigDecimal getDetailBeginBalance(DynamicObject leaseContract){
        DynamicObjectCollection planEntry = leaseContract.getDynamicObjectCollection("payplanentryentity");
        BigDecimal totalLeaseLiab = BigDecimal.ZERO;
        for (DynamicObject row : planEntry) {
            Date planPayDate = row.getDate("planpaydate");
            // Plan rows with a payment date before the effective date are skipped, and rows on
            // that date are kept. For example, present values of 300 (before), 200 (on) and 100
            // (after) give an opening balance of 300.
            if(DateUtil.compareDate(planPayDate,effectiveDate) < 0){
                continue;
            }
            BigDecimal liabPresentValue = row.getBigDecimal("presentvalue");
            totalLeaseLiab = totalLeaseLiab.add(liabPresentValue);
        }
        return totalLeaseLiab;
    }

    @Override
    protected BigDecimal getNotConfirmFinCost(DynamicObject leaseContract){
        DynamicObjectCollection planEntry = leaseContract.getDynamicObjectCollection("payplanentryentity");
        BigDecimal notConfirmFinCost = BigDecimal.ZERO;
        for (DynamicObject row : planEntry) {
            Date planPayDate = row.getDate("planpaydate");
            if(DateUtil.compareDate(planPayDate,effectiveDate) < 0){
                continue;
            }
            BigDecimal unPaidRent = row.getBigDecimal("unpaidrent");
            BigDecimal liabPresentValue = row.getBigDecimal("presentvalue");
            // Each kept row adds unpaid rent minus present value. For example, 120 unpaid against
            // a present value of 100 adds 20; a missing value on either field makes the
            // subtraction throw.
            notConfirmFinCost = notConfirmFinCost.add(unPaidRent.subtract(liabPresentValue));
        }
        return notConfirmFinCost;
    }

    @Override
    protected DynamicObject calcAmortizationPeriod(DynamicObject leaseContract, Date rowDate, Date curPeriodEndDate,
                                                      DynamicObject curPeriod, Date detailEndDate, FaFindPeriodHelper findPeriodHelper){
        // This routes to the parent's shared variant for lease changes and initial contracts; the
        // contract argument is not passed on.
        return super.calcAmortizationPeriod4LeaseChangeAndInitContract(rowDate, curPeriodEndDate, curPeriod, detailEndDate, findPeriodHelper);
    }
}

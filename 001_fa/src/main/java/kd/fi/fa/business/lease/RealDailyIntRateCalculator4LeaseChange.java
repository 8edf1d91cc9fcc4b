/*
 * Solves for the daily rate by bisection in double arithmetic. Payments are turned into day
 * offsets from the detail begin date, and presentValue discounts them at a trial rate so the
 * result can be compared with the begin balance. The result is a fraction per day, not a percent.
 */
package kd.fi.fa.business.lease;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.common.util.DateUtil;

/**
 * 实际日利率：使付款额（付款日 → 金额）自明细开始日按日复利折现之和等于明细期初余额的日利率，
 * 即各日利息之和恰为未确认融资费用。用二分法求解，精度10位小数。
 */
public class RealDailyIntRateCalculator4LeaseChange {

    /**
     * Caps the bisection steps; the loop also stops once the bracket is no wider than 1e-15.
     */
    private static final int MAX_ITERATIONS = 200;

    /**
     * 所属合同（求解只用付款额与余额）
     */
    private final DynamicObject leaseContract;
    private final Date detailBeginDate;
    private final Map<String, BigDecimal> amountMap;
    private final BigDecimal detailBeginBalance;
    /**
     * Only checked for being positive; the solve itself uses the payments and the balance.
     */
    private final BigDecimal notConfirmFinCost;

    /**
     * @param amountMap 付款日（yyyy-MM-dd）→ 租赁负债付款额
     */
    public RealDailyIntRateCalculator4LeaseChange(DynamicObject leaseContract, Date detailBeginDate,
                                                  Map<String, BigDecimal> amountMap, BigDecimal detailBeginBalance,
                                                  BigDecimal notConfirmFinCost) {
        this.leaseContract = leaseContract;
        this.detailBeginDate = detailBeginDate;
        this.amountMap = amountMap;
        this.detailBeginBalance = detailBeginBalance;
        this.notConfirmFinCost = notConfirmFinCost;
    }

    public BigDecimal calculate() {
        // 没有融资费用或没有负债时无利息
        if (notConfirmFinCost == null || notConfirmFinCost.signum() <= 0
                || detailBeginBalance == null || detailBeginBalance.signum() <= 0 || amountMap.isEmpty()) {
            return BigDecimal.ZERO;
        }
        int size = amountMap.size();
        int[] days = new int[size];
        double[] amounts = new double[size];
        int i = 0;
        for (Map.Entry<String, BigDecimal> entry : amountMap.entrySet()) {
            Date payDate = InterestDetailGenerator.parseDateKey(entry.getKey());
            // Payments dated before the begin date count as day 0 and are not discounted.
            days[i] = Math.max(0, DateUtil.getDiffDays(detailBeginDate, payDate));
            amounts[i] = entry.getValue().doubleValue();
            i++;
        }
        double balance = detailBeginBalance.doubleValue();
        double low = 0d;
        double high = 0.001d;
        // For positive payments the present value falls as the rate rises, so the bound doubles
        // while the value is still above the balance; doubling stops once high reaches 1 or more,
        // so rates up to 1.024 are searched.
        while (presentValue(high, days, amounts) > balance && high < 1d) {
            high *= 2;
        }
        for (int n = 0; n < MAX_ITERATIONS && high - low > 1e-15; n++) {
            double mid = (low + high) / 2;
            // A value above the balance means the trial rate is too low; one payment of 110 on day
            // 10 against a balance of 100 gives about 0.009577, since 1.009577^10 is about 1.1.
            if (presentValue(mid, days, amounts) > balance) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return BigDecimal.valueOf((low + high) / 2).setScale(10, RoundingMode.HALF_UP);
    }

    private static double presentValue(double rate, int[] days, double[] amounts) {
        double sum = 0d;
        for (int i = 0; i < days.length; i++) {
            sum += amounts[i] / Math.pow(1 + rate, days[i]);
        }
        return sum;
    }
}

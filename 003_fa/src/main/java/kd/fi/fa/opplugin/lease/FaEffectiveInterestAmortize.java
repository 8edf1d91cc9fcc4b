/*
 * Builds rent settlement rows for one lease contract by rolling its lease liability forward
 * through the pay plan with daily compound interest. generateSettleData filters the plan rows and
 * sorts them by date, and folds same-day payments into the next row. For each row it computes
 * interest, principal and closing liability, and appends a new fa_lease_rent_settle object to the
 * collection given at construction. Rows are only added to that collection, never removed.
 */
package kd.fi.fa.opplugin.lease;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.utils.FaFindPeriodHelper;
import kd.fi.fa.common.util.DateUtil;

/**
 * 实际利率法摊销：按付租计划逐期结算，与提交时的现值计算一致（LeaseUtil.calLeaseContractAmount4Submit）。
 * 期初租赁负债为合同的租赁负债（现值），自计量起点起按日折现率（dailydiscountrate，百分数）日复利计息：
 * 每期利息 = 计息负债 × ((1 + 日利率)^天数 − 1)，本金 = 租金 − 利息，期末负债 = 期初负债 − 本金；最后一期本金为期初负债。
 * 计量起点前的付款不在负债内，不结算；与上一结算日（首期为计量起点，即期初支付）同日的付款不计息，并入下一结算行。
 * 结算行按租赁初始化的期间类型取摊销期间。settlePeriod（yyyyMM）不为空时，之前月份的付租只滚动负债、不生成结算行。
 */
public class FaEffectiveInterestAmortize implements IFaAmortizeAlgorithm {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Null or blank means settle from the first plan row; otherwise it is a yyyyMM number such as
     * "202403".
     */
    private final String settlePeriod;
    private final DynamicObject leaseContract;
    private final DynamicObjectCollection rentSettleList;

    public FaEffectiveInterestAmortize(String settlePeriod, DynamicObject leaseContract,
                                       DynamicObjectCollection rentSettleList) {
        this.settlePeriod = settlePeriod;
        this.leaseContract = leaseContract;
        this.rentSettleList = rentSettleList;
    }

    @Override
    public void generateSettleData() {
        int precision = LeaseUtil.getAmtPrecision(leaseContract);
        RoundingMode mode = LeaseUtil.getRoundingMode4CalAmount();
        // The contract rate is a percentage per day, so 0.01 becomes 0.0001 at scale 12, and base
        // becomes 1.0001.
        BigDecimal dailyRate = leaseContract.getBigDecimal("dailydiscountrate").divide(HUNDRED, 12, mode);
        BigDecimal base = BigDecimal.ONE.add(dailyRate);
        BigDecimal liab = leaseContract.getBigDecimal("leaseliab");
        // Plan rows dated before this start are dropped. The start also serves as the previous
        // settle date of the first row.
        Date beginDate = LeaseUtil.getLeaseLiabBeginDate(leaseContract);
        Date lastDate = beginDate;
        // For example, "202403" becomes 202403, which is comparable with month(payDate); 0 lets
        // every row through.
        int fromMonth = settlePeriod == null || settlePeriod.trim().isEmpty() ? 0 : Integer.parseInt(settlePeriod.trim());
        FaFindPeriodHelper periodHelper = LeaseUtil.getPeriodHelper(leaseContract.getLong("org.id"));
        List<DynamicObject> plans = leaseContract.getDynamicObjectCollection("payplanentryentity").stream()
                .filter(v -> v.getDate("planpaydate") != null
                        && (beginDate == null || DateUtil.compareShortDate(v.getDate("planpaydate"), beginDate) >= 0))
                .sorted(Comparator.comparing(v -> v.getDate("planpaydate"))).collect(Collectors.toList());
        // Sum of rents paid on the previous settle date, before any interest accrues; it is added
        // to the next settled row's rent.
        BigDecimal carried = BigDecimal.ZERO;
        for (int i = 0; i < plans.size(); i++) {
            DynamicObject plan = plans.get(i);
            Date payDate = plan.getDate("planpaydate");
            BigDecimal rent = plan.getBigDecimal("unpaidrent");
            // With no begin date, days stays 0, so every row except the last is folded into the
            // last.
            int days = lastDate == null ? 0 : DateUtil.getDiffDays(lastDate, payDate);
            boolean last = i == plans.size() - 1;
            // A payment on the same day as the previous settle date earns no interest, so it is
            // carried instead of settled. The last row is always settled so that the liability
            // closes.
            if (days == 0 && !last) {
                carried = carried.add(rent);
                continue;
            }
            rent = rent.add(carried);
            // Interest accrues on the opening liability less the carried payments. For liab 10000,
            // nothing carried, daily rate 0.0001 and 30 days, this gives about 30.0435 before
            // scaling. On the last row, interest is whatever the rent exceeds the liability by, so
            // the principal equals the liability and the end liability is zero.
            BigDecimal interest = last ? rent.subtract(liab) : liab.subtract(carried)
                    .multiply(base.pow(days, MathContext.DECIMAL64).subtract(BigDecimal.ONE)).setScale(precision, mode);
            BigDecimal principal = rent.subtract(interest);
            BigDecimal endLiab = liab.subtract(principal);
            int month = month(payDate);
            // Rows before the settle month still roll the liability forward but produce no
            // settlement row.
            if (month >= fromMonth) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("fa_lease_rent_settle");
                row.set("org", leaseContract.get("org"));
                row.set("leasecontract", leaseContract);
                row.set("settledate", payDate);
                row.set("settledatemonth", month);
                // Without a period helper for the org, the amortization period stays unset.
                if (periodHelper != null) {
                    row.set("amortizationperiod", periodHelper.findPeriodIdByDate(payDate));
                }
                row.set("irr", dailyRate);
                row.set("rent", rent);
                row.set("interest", interest);
                row.set("principal", principal);
                row.set("beginleaseliab", liab);
                row.set("endleaseliab", endLiab);
                rentSettleList.add(row);
            }
            // The next row opens from this closing liability and counts its days from this pay
            // date.
            liab = endLiab;
            lastDate = payDate;
            carried = BigDecimal.ZERO;
        }
    }

    /**
     * Calendar months are 0-based, so March 2024 gives 2024 * 100 + 2 + 1 = 202403.
     */
    private static int month(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1;
    }
}

package kd.fi.fa.opplugin.lease;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaFindPeriodHelper;

/**
 * 实际利率法摊销：按付租计划逐期结算。期初租赁负债为合同的租赁负债（现值），
 * 每期利息 = 期初负债 × 期间利率，本金 = 租金 − 利息，期末负债 = 期初负债 − 本金。
 * 期间利率按日折现率（dailydiscountrate，百分数）与距上一结算日的天数计算：
 * 方案A（平均日利率）为单利，方案B按日复利。
 * 结算行按租赁初始化的期间类型取摊销期间。settlePeriod（yyyyMM）不为空时，之前月份的付租只滚动负债、不生成结算行。
 */
public class FaEffectiveInterestAmortize implements IFaAmortizeAlgorithm {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private final String settlePeriod;
    private final DynamicObject leaseContract;
    private final DynamicObjectCollection rentSettleList;
    private final boolean compoundDaily;

    public FaEffectiveInterestAmortize(String settlePeriod, DynamicObject leaseContract,
                                       DynamicObjectCollection rentSettleList, boolean compoundDaily) {
        this.settlePeriod = settlePeriod;
        this.leaseContract = leaseContract;
        this.rentSettleList = rentSettleList;
        this.compoundDaily = compoundDaily;
    }

    @Override
    public void generateSettleData() {
        BigDecimal dailyRate = leaseContract.getBigDecimal("dailydiscountrate").divide(HUNDRED, 10, RoundingMode.HALF_UP);
        BigDecimal liab = leaseContract.getBigDecimal("leaseliab");
        Date lastDate = leaseContract.getDate("leasetermstartdate");
        if (lastDate == null) {
            lastDate = leaseContract.getDate("initconfirmdate");
        }
        int fromMonth = settlePeriod == null || settlePeriod.trim().isEmpty() ? 0 : Integer.parseInt(settlePeriod.trim());
        DynamicObject leaseInit = QueryServiceHelper.queryOne("fa_lease_init", "periodtype",
                new QFilter[]{new QFilter("org", "=", leaseContract.getLong("org.id"))});
        FaFindPeriodHelper periodHelper = leaseInit == null ? null : new FaFindPeriodHelper(leaseInit.getLong("periodtype"));
        List<DynamicObject> plans = new ArrayList<>(leaseContract.getDynamicObjectCollection("payplanentryentity"));
        plans.sort(Comparator.comparing(v -> v.getDate("planpaydate")));
        for (DynamicObject plan : plans) {
            Date payDate = plan.getDate("planpaydate");
            BigDecimal rent = plan.getBigDecimal("unpaidrent");
            long days = lastDate == null ? 0L : Math.max(0L, (payDate.getTime() - lastDate.getTime()) / 86400000L);
            BigDecimal rate = compoundDaily
                    ? BigDecimal.ONE.add(dailyRate).pow((int) days, MathContext.DECIMAL64).subtract(BigDecimal.ONE)
                    : dailyRate.multiply(BigDecimal.valueOf(days));
            BigDecimal interest = liab.multiply(rate).setScale(2, RoundingMode.HALF_UP);
            BigDecimal principal = rent.subtract(interest);
            BigDecimal endLiab = liab.subtract(principal);
            int month = month(payDate);
            if (month >= fromMonth) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("fa_lease_rent_settle");
                row.set("org", leaseContract.get("org"));
                row.set("leasecontract", leaseContract);
                row.set("settledate", payDate);
                row.set("settledatemonth", month);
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
            liab = endLiab;
            lastDate = payDate;
        }
    }

    private static int month(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1;
    }
}

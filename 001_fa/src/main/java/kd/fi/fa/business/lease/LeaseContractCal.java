/*
 * Derives a lease contract's computed fields from its dates, its currency, its organization and
 * the discount rate table, reading and writing them through an IObjWrapper. The lease term start
 * is the earlier of the free-rent start and the lease start. The month counts for exemption,
 * depreciation and the rate lookup all run from that start to the lease end through getMonths,
 * which counts the end day and rounds a partial month up. setDailyDiscountRate converts whatever
 * discountrate the wrapper already holds, so it has to run after setDiscountRate when both are
 * applied.
 */
package kd.fi.fa.business.lease;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.enums.lease.DailyDiscountRateFormula;
import kd.fi.fa.business.enums.lease.TransitionPlan;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.DateUtil;

/**
 * 租赁合同自动计算字段：租赁期、免租期、初始确认日、租赁期开始日、是否豁免、过渡方案、折旧期间、折现率、日折现率。
 * 每个方法只读写传入的包装对象，缺少计算所需的值时不改动目标字段。
 */
public class LeaseContractCal {

    /**
     * 折现率表（币种 + 分录：期限（月）升序、折现率%）
     */
    private static final String DISCOUNT_RATE = "fa_discount_rate";

    /**
     * 系统参数：日折现率公式（DailyDiscountRateFormula 的值），缺省复利
     */
    private static final String PARAM_DAILY_RATE_FORMULA = "daily_discount_rate_formula";

    /**
     * 短期租赁（可豁免）的最长租赁期（月）
     */
    private static final int EXEMPT_MAX_MONTHS = 12;

    /**
     * Converts between percent values and fractions in setDailyDiscountRate.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Day count used by both daily rate formulas.
     */
    private static final BigDecimal DAYS_OF_YEAR = new BigDecimal(365);

    /**
     * 租赁期（不含免租期）：租赁开始日至租赁结束日的月数，不足一月按一月
     */
    public static void setLeaseMonths(IObjWrapper obj) {
        Date start = (Date) obj.getValue("leasestartdate");
        Date end = (Date) obj.getValue("leaseenddate");
        if (start == null || end == null) {
            return;
        }
        // The count leaves out free-rent months because it starts at the lease start itself, not
        // at the term start.
        obj.setValue("leasemonths", getMonths(start, end));
    }

    /**
     * 免租期：免租开始日至租赁开始日前一日的月数；无免租期为0
     */
    public static void setFreeLeaseMonths(IObjWrapper obj) {
        Date freeStart = (Date) obj.getValue("freeleasestartdate");
        Date start = (Date) obj.getValue("leasestartdate");
        int months = 0;
        if (freeStart != null && start != null && freeStart.before(start)) {
            // Ending one day before the lease start keeps the free period and the lease from
            // sharing a day; a free start on the 1st of a month with a lease start on the 1st two
            // months later gives 2.
            months = getMonths(freeStart, DateUtil.addDays(start, -1));
        }
        // Always written, so the field goes back to 0 when the free start is missing or is not
        // earlier than the lease start.
        obj.setValue("freeleasemonths", months);
    }

    /**
     * 初始确认日期：未录入时取租赁期开始日
     */
    public static void setInitConfirmDate(IObjWrapper obj) {
        // An entered date is kept and only an empty field is filled, so later date edits do not
        // move it.
        if (obj.getValue("initconfirmdate") != null) {
            return;
        }
        Date termStart = getLeaseTermStartDate(obj);
        if (termStart != null) {
            obj.setValue("initconfirmdate", termStart);
        }
    }

    /**
     * 租赁期开始日：免租开始日与租赁开始日中较早者
     */
    public static void setLeaseTermStartDate(IObjWrapper obj) {
        Date termStart = getLeaseTermStartDate(obj);
        if (termStart != null) {
            obj.setValue("leasetermstartdate", termStart);
        }
    }

    /**
     * 是否豁免：租赁期（含免租期）不超过12个月的短期租赁
     */
    public static void setIsExempt(IObjWrapper obj) {
        Date termStart = getLeaseTermStartDate(obj);
        Date end = (Date) obj.getValue("leaseenddate");
        if (termStart == null || end == null) {
            return;
        }
        // Free-rent months count toward the 12-month limit, so two free months plus an
        // eleven-month lease give 13 and the contract is not exempt.
        obj.setValue("isexempt", getMonths(termStart, end) <= EXEMPT_MAX_MONTHS);
    }

    /**
     * 过渡方案：租赁期开始日早于系统切换日的合同过渡生成，其余正常
     */
    public static void setTransitionPlan(IObjWrapper obj) {
        Date termStart = getLeaseTermStartDate(obj);
        Date sysSwitchDate = (Date) obj.getValue("sysswitchdate");
        // A missing term start or switch date gives plan C, and so does a term start on the switch
        // date itself, since that is not before it.
        boolean transition = termStart != null && sysSwitchDate != null && termStart.before(sysSwitchDate);
        obj.setValue("transitionplan", transition ? TransitionPlan.A.name() : TransitionPlan.C.name());
    }

    /**
     * 折旧期间（月）：租赁期开始日至租赁结束日的月数
     */
    public static void setDepreMonths(IObjWrapper obj) {
        Date termStart = getLeaseTermStartDate(obj);
        Date end = (Date) obj.getValue("leaseenddate");
        if (termStart == null || end == null) {
            return;
        }
        obj.setValue("depremonths", getMonths(termStart, end));
    }

    /**
     * 折现率（年，%）：取合同币种的折现率表中期限不小于租赁期（含免租期）的第一行
     */
    public static void setDiscountRate(IObjWrapper obj) {
        DynamicObject currency = (DynamicObject) obj.getValue("currency");
        Date termStart = getLeaseTermStartDate(obj);
        Date end = (Date) obj.getValue("leaseenddate");
        if (currency == null || termStart == null || end == null) {
            return;
        }
        // The months include the free period, the same span that setIsExempt and setDepreMonths
        // use.
        int months = getMonths(termStart, end);
        DynamicObject[] rates = BusinessDataServiceHelper.load(DISCOUNT_RATE, "currency,entryentity.term,entryentity.discountrate",
                new QFilter[]{new QFilter("currency", "=", currency.getPkValue())});
        for (DynamicObject rate : rates) {
            DynamicObjectCollection entry = rate.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entry) {
                // Takes the first row in collection order whose term covers the months, so it
                // relies on rows stored by ascending term; with terms 12, 36 and 60, a 40-month
                // span gets the 60-month rate.
                if (row.getInt("term") >= months) {
                    obj.setValue("discountrate", row.getBigDecimal("discountrate"));
                    return;
                }
            }
            // 租赁期超过最长期限时取最长期限的折现率
            if (!entry.isEmpty()) {
                // With the same rows and an 80-month span the 60-month row is used; only the first
                // record that has rows counts, and if no record has rows the field stays as it
                // was.
                obj.setValue("discountrate", entry.get(entry.size() - 1).getBigDecimal("discountrate"));
                return;
            }
        }
    }

    /**
     * 日折现率（%）：由年折现率按复利 (1+r)^(1/365)-1 或单利 r/365 换算
     */
    public static void setDailyDiscountRate(IObjWrapper obj) {
        BigDecimal yearRate = (BigDecimal) obj.getValue("discountrate");
        if (yearRate == null) {
            return;
        }
        DynamicObject org = (DynamicObject) obj.getValue("org");
        // Without an organization the compound formula is used; otherwise the compound value is
        // passed as the default of the parameter lookup.
        String formula = org == null ? DailyDiscountRateFormula.COMPOUND_INTEREST.getValue()
                : SystemParamHelper.getStringParam(PARAM_DAILY_RATE_FORMULA, org.getLong("id"),
                DailyDiscountRateFormula.COMPOUND_INTEREST.getValue());
        // The annual percent becomes a fraction with 10 decimals, so 3.65 becomes 0.0365.
        BigDecimal r = yearRate.divide(HUNDRED, 10, RoundingMode.HALF_UP);
        BigDecimal daily;
        if (DailyDiscountRateFormula.SIMPLE_INTEREST.getValue().equals(formula)) {
            // Simple interest: 0.0365 / 365 = 0.0001, which is stored below as 0.010000.
            daily = r.divide(DAYS_OF_YEAR, 12, RoundingMode.HALF_UP);
        } else {
            // Compound interest is worked out in double and rounded to 16 significant digits;
            // 0.0365 gives about 0.00009822, which is stored as about 0.009822.
            daily = BigDecimal.valueOf(Math.pow(1 + r.doubleValue(), 1d / 365) - 1).round(MathContext.DECIMAL64);
        }
        // Converts back to percent and keeps six decimals.
        obj.setValue("dailydiscountrate", daily.multiply(HUNDRED).setScale(6, RoundingMode.HALF_UP));
    }

    /**
     * Gives the earlier of the lease start and the free-rent start; with no lease start it gives
     * the free start, which may be null, so every caller checks for null.
     */
    private static Date getLeaseTermStartDate(IObjWrapper obj) {
        Date start = (Date) obj.getValue("leasestartdate");
        Date freeStart = (Date) obj.getValue("freeleasestartdate");
        if (start == null) {
            return freeStart;
        }
        return freeStart != null && freeStart.before(start) ? freeStart : start;
    }

    /**
     * start 至 end（含）的月数，不足一月的部分按一月；如 1月1日至12月31日为12，1月15日至3月20日为3
     */
    public static int getMonths(Date start, Date end) {
        Calendar s = Calendar.getInstance();
        s.setTime(start);
        Calendar e = Calendar.getInstance();
        // Adding a day makes the end date count, so a span that ends the day before the start's
        // day of the month comes out as whole months, such as the 10th of a month to the 9th
        // twelve months later giving 12.
        e.setTime(DateUtil.addDays(end, 1));
        int months = (e.get(Calendar.YEAR) - s.get(Calendar.YEAR)) * 12 + e.get(Calendar.MONTH) - s.get(Calendar.MONTH);
        // Any days left past the start's day of the month add one month; the 15th to the 20th two
        // months later gives 2 plus 1.
        if (e.get(Calendar.DAY_OF_MONTH) > s.get(Calendar.DAY_OF_MONTH)) {
            months++;
        }
        // An end before the start gives 0 rather than a negative count.
        return Math.max(months, 0);
    }
}

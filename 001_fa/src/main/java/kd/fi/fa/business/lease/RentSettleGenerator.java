/*
 * Builds reversing rent settlement rows for leases that end early. reverse first reverses the
 * interest details through InterestDetailGenerator. Then, for each parameter with a termination
 * date, it finds the termination amortization period, totals the contract's existing non-reversal
 * settlement rows around that period, and adds one negated row per contract. All new rows are
 * saved together in one call and returned.
 */
package kd.fi.fa.business.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.lease.InterestDetailSourceType;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.utils.FaFindPeriodHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.po.GenInterestDetailParamPo;

/**
 * 摊销与计息（fa_lease_rent_settle）生成器
 */
public class RentSettleGenerator {

    private static final String RENT_SETTLE = "fa_lease_rent_settle";

    /**
     * Each entry names a contract and may carry a termination date; reverse skips entries without
     * one.
     */
    private final List<GenInterestDetailParamPo> params;

    public RentSettleGenerator(List<GenInterestDetailParamPo> params) {
        this.params = params;
    }

    /**
     * 提前终止的冲回：先冲回计息明细；再把终止摊销期间以后的租金、利息、本金，以及终止期间的期末租赁负债，
     * 用一条终止重估（来源类型B）的记录记在终止摊销期间冲回。终止日早于租赁初始化当前期间时，终止摊销期间为当前期间。
     *
     * @return 新增的冲回记录
     */
    public List<DynamicObject> reverse() {
        // Runs for the same parameter list before any settlement row is read.
        new InterestDetailGenerator(params).reverse();
        List<DynamicObject> reversals = new ArrayList<>(params.size());
        for (GenInterestDetailParamPo param : params) {
            Date terminationDate = param.getTerminationDate();
            if (terminationDate == null) {
                continue;
            }
            long contractId = param.getLeaseContractId();
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId, "fa_lease_contract", "org");
            long orgId = contract.getLong("org.id");
            long termPeriodId = getTerminationPeriodId(orgId, terminationDate);
            BigDecimal rent = BigDecimal.ZERO;
            BigDecimal interest = BigDecimal.ZERO;
            BigDecimal principal = BigDecimal.ZERO;
            BigDecimal endLeaseLiab = BigDecimal.ZERO;
            for (DynamicObject settle : QueryServiceHelper.query(RENT_SETTLE,
                    "amortizationperiod,sourcetype,rent,interest,principal,endleaseliab",
                    new QFilter[]{new QFilter("leasecontract", "=", contractId)})) {
                // Type B rows are earlier reversals, so skipping them keeps a repeated run from
                // counting its own reversals in the totals.
                if (InterestDetailSourceType.B.name().equals(settle.getString("sourcetype"))) {
                    continue;
                }
                long periodId = settle.getLong("amortizationperiod");
                // Period ids are compared as numbers, so later periods are expected to have larger
                // ids; rows in the termination period add only their closing lease liability.
                if (periodId > termPeriodId) {
                    rent = rent.add(settle.getBigDecimal("rent"));
                    interest = interest.add(settle.getBigDecimal("interest"));
                    principal = principal.add(settle.getBigDecimal("principal"));
                } else if (periodId == termPeriodId) {
                    endLeaseLiab = endLeaseLiab.add(settle.getBigDecimal("endleaseliab"));
                }
            }
            // When there is nothing to reverse, no row is written for this contract.
            if (rent.signum() == 0 && interest.signum() == 0 && principal.signum() == 0 && endLeaseLiab.signum() == 0) {
                continue;
            }
            DynamicObject reversal = BusinessDataServiceHelper.newDynamicObject(RENT_SETTLE);
            reversal.set("org", contract.get("org"));
            reversal.set("leasecontract", contract);
            reversal.set("settledate", terminationDate);
            // Calendar months start at zero, so the added 1 stores March of year Y as Y*100+3.
            reversal.set("settledatemonth", DateUtil.getDateField(terminationDate, Calendar.YEAR) * 100
                    + DateUtil.getDateField(terminationDate, Calendar.MONTH) + 1);
            reversal.set("amortizationperiod", termPeriodId);
            reversal.set("sourcetype", InterestDetailSourceType.B.name());
            reversal.set("rent", rent.negate());
            reversal.set("interest", interest.negate());
            reversal.set("principal", principal.negate());
            // The reversal row carries no opening liability and no interest days.
            reversal.set("beginleaseliab", BigDecimal.ZERO);
            reversal.set("endleaseliab", endLeaseLiab.negate());
            reversal.set("interestdays", 0);
            reversals.add(reversal);
        }
        // With no reversals the save call is skipped and an empty list is returned.
        if (!reversals.isEmpty()) {
            SaveServiceHelper.save(reversals.toArray(new DynamicObject[0]));
        }
        return reversals;
    }

    /**
     * A termination date earlier than the start of the organization's current lease period is
     * booked in that current period; otherwise the period holding the date is looked up, and 0 is
     * returned when the organization has no period helper.
     */
    private static long getTerminationPeriodId(long orgId, Date terminationDate) {
        DynamicObject leaseInit = BusinessDataServiceHelper.loadSingle("fa_lease_init", "curperiod",
                new QFilter[]{new QFilter("org", "=", orgId)});
        // With no lease initialization record or no current period, the date lookup is used
        // directly.
        DynamicObject curPeriod = leaseInit == null ? null : leaseInit.getDynamicObject("curperiod");
        if (curPeriod != null && DateUtil.compareShortDate(terminationDate, curPeriod.getDate("begindate")) < 0) {
            return curPeriod.getLong("id");
        }
        FaFindPeriodHelper periodHelper = LeaseUtil.getPeriodHelper(orgId);
        return periodHelper == null ? 0L : periodHelper.findPeriodIdByDate(terminationDate);
    }
}

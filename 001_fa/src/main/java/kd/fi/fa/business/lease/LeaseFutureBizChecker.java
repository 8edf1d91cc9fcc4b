/*
 * Tells whether a lease contract already has change bills with one existence query, optionally
 * limited to bills effective on or after a date and leaving one bill out.
 */
package kd.fi.fa.business.lease;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaLeaseChangeBill;

/**
 * 租赁合同的后续业务检查
 */
public class LeaseFutureBizChecker {

    /**
     * 租赁合同是否存在租赁变更单
     *
     * @param effectiveDate 非空时只看生效日期不早于该日期的变更单
     * @param leaseContractId 租赁合同ID
     * @param excludeBillId 非空时排除该变更单
     */
    public static boolean existFutureLeaseChangeBill(Date effectiveDate, Long leaseContractId, Long excludeBillId) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter(FaLeaseChangeBill.LEASE_CONTRACT, "=", leaseContractId));
        // The date bound counts the given day, so a bill effective on that date is found; with
        // both optional arguments null, any change bill on the contract gives true.
        if (effectiveDate != null) {
            filters.add(new QFilter(FaLeaseChangeBill.EFFECTIVE_DATE, ">=", effectiveDate));
        }
        if (excludeBillId != null) {
            // Leaves the given bill out, so it cannot count itself.
            filters.add(new QFilter("id", "!=", excludeBillId));
        }
        return QueryServiceHelper.exists(FaLeaseChangeBill.ENTITY_NAME, filters.toArray(new QFilter[0]));
    }
}

/*
 * Rebuilds lease-liability debit balances after a lease change is un-audited. It loads the
 * interest detail of the given contracts in one query. For each contract it runs
 * FaLeaseDebitBalanceGenerator from the change's amortization period. It then deletes the stored
 * balances of that contract master from the generator's earliest period onward, and saves the
 * newly generated rows. Balances of periods before that point are left as they were.
 */
package kd.fi.fa.business.lease.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.lease.FaLeaseDebitBalanceGenerator;

/**
 * 租赁负债借方余额维护
 */
public class FaLeaseDebitBalanceUtils {

    /**
     * 租赁变更反审核：按恢复后合同的利息明细，从变更的摊销期间起重算借方余额；
     * 该期间及以后的旧余额删除，之前期间的余额保留
     *
     * @param contractIds                合同id（已恢复为变更前内容）
     * @param contractId2amortPeriodIdMap 合同id - 变更单的摊销期间id
     */
    public static void modifyDebitBalanceData4ChgUnaudit(List<Long> contractIds, Map<Long, Long> contractId2amortPeriodIdMap) {
        // One query covers all the contracts and reads only the header and entry fields that the
        // generator needs.
        DynamicObject[] interestDetails = BusinessDataServiceHelper.load("fa_interest_detail",
                "org,leasecontract,dailyrate,currency,detailentry.seq,detailentry.date,detailentry.leaseliabpay,"
                        + "detailentry.beginbalance,detailentry.leaseliabint,detailentry.endbalance,detailentry.realdailyrate,"
                        + "detailentry.sourcetype,detailentry.latestdata,detailentry.amortizationperiod,detailentry.contractversion",
                new QFilter[]{new QFilter("leasecontract", "in", contractIds)});
        for (DynamicObject interestDetail : interestDetails) {
            // A contract with no detail entries is skipped entirely, so its existing debit
            // balances are neither deleted nor regenerated.
            if (interestDetail.getDynamicObjectCollection("detailentry").isEmpty()) {
                continue;
            }
            long contractId = interestDetail.getLong("leasecontract.id");
            // Receives the amortization period id of the change bill for this contract. The value
            // is null when the map holds no entry for the contract.
            FaLeaseDebitBalanceGenerator generator = new FaLeaseDebitBalanceGenerator(interestDetail,
                    contractId2amortPeriodIdMap.get(contractId));
            Map<String, Object> result = generator.genLeaseDebitBalance();
            Long minAmortizationPeriodId = (Long) result.get("minAmortizationperiodId");
            long masterId = interestDetail.getLong("leasecontract.masterid");
            // Deletion runs before the save so that the regenerated periods do not sit beside the
            // old rows for the same periods. It filters on the master id, so it reaches balances
            // stored under every version of the contract.
            DeleteServiceHelper.delete("fa_lease_debit_balance", new QFilter[]{
                    new QFilter("contractmasterid", "=", masterId),
                    new QFilter("amortizationperiod", ">=", minAmortizationPeriodId)});
            @SuppressWarnings("unchecked")
            List<DynamicObject> balances = (List<DynamicObject>) result.get("leaseDebitBalanceList");
            // Only the list returned by the generator is saved; nothing is merged with the rows
            // that were kept.
            SaveServiceHelper.save(balances.toArray(new DynamicObject[0]));
        }
    }
}

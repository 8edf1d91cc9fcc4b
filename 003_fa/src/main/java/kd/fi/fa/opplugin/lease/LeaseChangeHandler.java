/*
 * Applies audited lease change bills to their contracts. handle loads each bill's contract and
 * snapshot in one batch and backs up the contract as the pre-change contract. It then copies the
 * snapshot content onto the contract in place, links both contracts to the bill and takes a modify
 * mutex on the contract id. Next, all contracts are saved together and debit balances of periods
 * before the amortization period move to the backup. Only after that is each contract resettled.
 */
package kd.fi.fa.opplugin.lease;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.lease.backup.LeaseContractBackupUtils;

/**
 * 租赁变更审核：原合同备份为“变更前合同”，快照合同的内容写回原合同（即“变更后合同”，id不变），
 * 摊销期间之前的借方余额改挂变更前合同；已生成摊销与计息的合同，从摊销期间起按新付租计划重算。
 * 变更后合同在变更生效期间加修改互斥锁，反审核时释放。
 */
public class LeaseChangeHandler {

    private static final String CONTRACT = "fa_lease_contract";

    private final DynamicObject[] bills;

    public LeaseChangeHandler(DynamicObject[] bills) {
        this.bills = bills;
    }

    public void handle() {
        // Contract ids and snapshot ids share one set, so a single load returns both kinds, keyed
        // by id.
        Set<Object> ids = new HashSet<>(bills.length * 2);
        for (DynamicObject bill : bills) {
            ids.add(bill.getLong("leasecontract.id"));
            ids.add(bill.getLong("changebakcontract.id"));
        }
        Map<Long, DynamicObject> contractMap = Arrays.stream(BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType(CONTRACT))).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        List<DynamicObject> aftContracts = new ArrayList<>(bills.length);
        List<Object[]> debitBalanceParams = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            long contractId = bill.getLong("leasecontract.id");
            DynamicObject contract = contractMap.get(contractId);
            DynamicObject bakContract = contractMap.get(bill.getLong("changebakcontract.id"));
            // The backup is taken before copyContent overwrites the contract, so it keeps the
            // pre-change values.
            DynamicObject befContract = LeaseContractBackupUtils.backup(contract);
            LeaseContractBackupUtils.copyContent(bakContract, contract);
            contract.set("isbak", Boolean.FALSE);
            aftContracts.add(contract);
            bill.set("befcontract", befContract);
            bill.set("aftcontract", contract);
            // Parameters follow the statement's order: the backup id for moved rows, the master
            // id, the current contract id and the amortization period bound.
            debitBalanceParams.add(new Object[]{befContract.getLong("id"), contractId, contractId,
                    bill.getLong("amortizationperiod.id")});
            MutexHelper.require(CONTRACT, "modify", String.valueOf(contractId));
        }
        SaveServiceHelper.save(aftContracts.toArray(new DynamicObject[0]));
        // Only rows still on this contract with a period id below the bill's amortization period
        // move to the backup; later periods stay on the contract.
        DB.executeBatch(DBRoute.of("fa"), "update t_fa_lease_debit_balance set fleasecontractid = ? where fcontractmasterid = ? and fleasecontractid = ? and famortizationperiodid < ?", debitBalanceParams);
        // Resettlement runs after the save and the balance move, on contract objects that now
        // carry the snapshot content.
        for (DynamicObject bill : bills) {
            resettle(bill, contractMap.get(bill.getLong("leasecontract.id")));
        }
    }

    /**
     * 已有摊销与计息数据时：删除摊销期间及以后的结算行，从摊销日期所在月份起按变更后合同重算
     */
    private void resettle(DynamicObject bill, DynamicObject contract) {
        QFilter contractFilter = new QFilter("leasecontract", "=", contract.getLong("id"));
        // A contract without any settle rows has nothing to recalculate.
        if (!QueryServiceHelper.exists("fa_lease_rent_settle", contractFilter.toArray())) {
            return;
        }
        long periodId = bill.getLong("amortizationperiod.id");
        // Rows whose period id is at or after the amortization period are removed; earlier rows
        // stay as settled.
        DeleteServiceHelper.delete("fa_lease_rent_settle", new QFilter[]{contractFilter,
                new QFilter("amortizationperiod", ">=", periodId)});
        // For example, an amortization date in March 2024 gives "202403".
        String settleMonth = new SimpleDateFormat("yyyyMM").format(bill.getDate("amortizationdate"));
        new FaRentSettle(settleMonth, contract).rentSettle();
    }
}

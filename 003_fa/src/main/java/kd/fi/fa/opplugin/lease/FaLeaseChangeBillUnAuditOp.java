/*
 * Undoes an audited lease change bill inside the operation transaction. For each bill it collects
 * the before-change and after-change backup contract ids, clears them and the amortization date
 * and period, resets the push status to A, releases the contract modify lock and saves the bill.
 * It then restores the lease contracts from the backups and deletes the first backups. Debit
 * balances are recalculated for contracts whose after-change backup has interest details, and
 * earlier debit balance rows are pointed back from the backup id to the original contract id.
 */
package kd.fi.fa.opplugin.lease;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.lease.backup.LeaseContractBackupUtils;
import kd.fi.fa.business.lease.backup.RestoreLeaseContractInfo;
import kd.fi.fa.business.lease.utils.FaLeaseDebitBalanceUtils;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.pclock.PcLockConfigBillNoConstants;

public class FaLeaseChangeBillUnAuditOp extends AbstractPcLockOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(FaLeaseChangeBillUnAuditOp.class);


    /**
     * Loads the fields that beginOperationTransaction reads or clears, so they are present on the
     * bills it receives.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("effectivedate");
        fieldKeys.add("befcontract");
        fieldKeys.add("aftcontract");
        fieldKeys.add("leasecontract");
        fieldKeys.add("amortizationdate");
        fieldKeys.add("amortizationperiod");
        fieldKeys.add("changeitems");
        //反审核时将下推状态重置为“A”
        fieldKeys.add("pushstatus");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FaLeaseChangeBillUnAuditValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<RestoreLeaseContractInfo> infoList = new ArrayList<>(e.getDataEntities().length);
        List<Long> befContractIds = new ArrayList<>(e.getDataEntities().length);
        List<Long> contractIds = new ArrayList<>(e.getDataEntities().length);
        Map<Long, Long> contractId2BefContractIdMap = new HashMap<>(e.getDataEntities().length);
        Map<Long, Long> contractId2AftContractIdMap = new HashMap<>(e.getDataEntities().length);
        // Maps lease contract id to amortization period id; it feeds both the debit balance
        // recalculation and the period bound of the final update.
        Map<Long, Long> contractId2amortPeriodIdMap = new HashMap<>(12);
        // When two bills share one lease contract, the later bill's ids overwrite the earlier ones
        // in the maps, while contractIds keeps both entries.
        for (DynamicObject bill : e.getDataEntities()) {
            //变更前的原合同
            DynamicObject befContract = bill.getDynamicObject("befcontract");
            long befContractId = befContract.getLong("id");
            //变更后的原合同
            DynamicObject aftContract = bill.getDynamicObject("aftcontract");
            long aftContractId = aftContract.getLong("id");
            //恢复租赁合同要用的参数
            RestoreLeaseContractInfo info = new RestoreLeaseContractInfo();
            info.setBeforeBackupedContrId(befContractId);
            info.setAfterBackupedContrId(aftContractId);
            infoList.add(info);
            //变更前的原合同中的第一次备份的合同，需要删除
            befContractIds.add(befContractId);
            //清空变更单的“变更前原合同”和“变更后原合同”
            bill.set("befcontract", null);
            bill.set("aftcontract", null);
            bill.set("pushstatus", "A");
            // Frees the lock on the after-change contract; a failure is only logged, so it never
            // stops the unaudit.
            try {
                MutexHelper.release("fa_lease_contract", "modify", String.valueOf(aftContractId));
            } catch (Exception exception) {
                logger.info("释放租赁合同互斥锁失败：" + exception.getMessage());
            }
            DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
            Long contractId = leaseContract.getLong("id");
            contractIds.add(contractId);
            contractId2BefContractIdMap.put(contractId, befContractId);
            contractId2AftContractIdMap.put(contractId, aftContractId);
            // Reads the amortization period before clearAmortizationDate below sets it to null.
            contractId2amortPeriodIdMap.put(bill.getLong("leasecontract.id"), bill.getLong("amortizationperiod.id"));
        }
        //清空摊销日期和摊销期间
        clearAmortizationDate(e.getDataEntities());
        // Writes the cleared fields before the contracts are restored.
        SaveServiceHelper.update(e.getDataEntities());
        //恢复数据时判断是否存在利息明细，存在时需要重新计算
        QFilter[] interesetDetailFilters = new QFilter[]{new QFilter("leasecontract", "in", contractId2AftContractIdMap.values())};
        DynamicObjectCollection interesetDetailList = QueryServiceHelper.query("fa_interest_detail", "leasecontract", interesetDetailFilters);
        Set<Long> existedDetailContractIds = new HashSet<>(interesetDetailList.size());
        for (DynamicObject interesetDetail : interesetDetailList) {
            existedDetailContractIds.add(interesetDetail.getLong("leasecontract"));
        }
        List<Long> contractIds4DebitBal = new ArrayList<>(existedDetailContractIds.size());
        // Keeps the original contract id only when its after-change backup has interest details;
        // for example, contract 100 with backup 300 is kept only if a detail row references 300.
        for(Long contractId : contractIds){
            Long afterId = contractId2AftContractIdMap.get(contractId);
            if(existedDetailContractIds.contains(afterId)){
                contractIds4DebitBal.add(contractId);
            }
        }
        LeaseContractBackupUtils.restore(infoList);
        //删除变更前备份的原合同
        LeaseContractBackupUtils.deleteFirstBack(befContractIds);
        if(contractIds4DebitBal.size()>0){
            FaLeaseDebitBalanceUtils.modifyDebitBalanceData4ChgUnaudit(contractIds4DebitBal, contractId2amortPeriodIdMap);
        }
        //将借方余额中变更前备份合同的id改回原合同id
        List<Object[]> debitBalanceParamList = new ArrayList<>(contractId2BefContractIdMap.size());
        for(Map.Entry<Long, Long> contractId2BefContractId : contractId2BefContractIdMap.entrySet()){
            Object[] debitBalanceParamArr = new Object[4];
            debitBalanceParamArr[0] = contractId2BefContractId.getKey();
            debitBalanceParamArr[1] = contractId2BefContractId.getKey();
            debitBalanceParamArr[2] = contractId2BefContractId.getValue();
            debitBalanceParamArr[3] = contractId2amortPeriodIdMap.get(contractId2BefContractId.getKey());
            debitBalanceParamList.add(debitBalanceParamArr);
        }
        DB.executeBatch(DBRoute.of("fa"), "update t_fa_lease_debit_balance set fleasecontractid = ? where fcontractmasterid = ? and fleasecontractid = ? and famortizationperiodid < ?", debitBalanceParamList);
        super.beginOperationTransaction(e);
    }

    @Override
    protected void setPcLockCofig() {
        super.pcLockCofigBillNoList.add(PcLockConfigBillNoConstants.FA_LEASE_CHANGE_DEFAULT_CONFIG);
    }

    //清空摊销日期和摊销期间
    private void clearAmortizationDate(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            bill.set("amortizationdate", null);
            bill.set("amortizationperiod", null);
        }

    }
}

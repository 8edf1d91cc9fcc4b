/*
 * Checks lease contracts before un-audit and adds one error per failed rule. Three rules apply:
 * the contract must have no downstream bills, its rent settle status must not be C, and none of
 * its payment plan entries may have downstream bills. Downstream links are loaded in two batch
 * calls, one for contracts and one for plan entries. Plan entry hits are mapped back to their
 * contracts through a map built in the first loop.
 */
package kd.fi.fa.opplugin.lease;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.fa.business.enums.lease.LeaseContractRentSettleStatus;

/**
 * 租赁合同反审核校验器
 */
public class FaLeaseContractUnAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        
		List<Long> contractIdList = new ArrayList<>(dataEntities.length);
		// Maps each payment plan entry id to its contract id, so downstream hits found per entry
		// can be charged to the contract.
		Map<Long, Long> planToContractIdMap = new HashMap<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject leaseContract = dataEntity.getDataEntity();
            // Assumes the primary key is a Long, so the cast would fail for another key type.
            Long leaseContractId = (Long) leaseContract.getPkValue();
            contractIdList.add(leaseContractId);
            DynamicObjectCollection planEntry = leaseContract.getDynamicObjectCollection("payplanentryentity");
            for (DynamicObject row : planEntry) {
                long entryId = (long) row.getPkValue();
                planToContractIdMap.put(entryId, leaseContractId);
            }
        }
		// 批量查询是否下游存在
		List<BFRow> contractBfRows =
            BFTrackerServiceHelper.loadBillLinkDown("fa_lease_contract", contractIdList.toArray(new Long[0]), true);
		Set<Long> pushedContractIdSet = contractBfRows.stream().map(v -> v.getSId().getBillId()).collect(Collectors.toSet());
		// 批量查询付款计划是否存在下游单据
        List<BFRow> planBfRows = BFTrackerServiceHelper.loadBillLinkDown("fa_lease_pay_plan",
            planToContractIdMap.keySet().toArray(new Long[0]), true);
		List<Long> pushedPlanIdList = planBfRows.stream().map(v -> v.getSId().getBillId()).collect(Collectors.toList());
        Set<Long> pushedPlanContractIdSet = new HashSet<>(dataEntities.length);
        // Several plan entries of one contract collapse to a single contract id in the set.
        for (Long planId : pushedPlanIdList) {
            Long contractId = planToContractIdMap.get(planId);
            pushedPlanContractIdSet.add(contractId);
        }

		// The three checks are independent, so one contract can receive up to three messages.
		for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject leaseContract = dataEntity.getDataEntity();
            Long leaseContractId = (Long) leaseContract.getPkValue();
			// 1.校验下游单据是否存在
			if (pushedContractIdSet.contains(leaseContractId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("存在后续实物卡片，反审核失败。",
                    "FaLeaseContractUnAuditValidator_0", "fi-fa-opplugin", new Object[0]));
            }
			
			// 2.校验租金结算状态
            String rentSettleStatus = leaseContract.getString("rentsettlestatus");
			// Settle status C, by its message, means amortization or interest has already been
			// posted, which blocks the un-audit.
			if (LeaseContractRentSettleStatus.C.name().equals(rentSettleStatus)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("存在后续摊销与计息，反审核失败。",
                    "FaLeaseContractUnAuditValidator_1", "fi-fa-opplugin", new Object[0]));
            }
			
			// 3.校验付款计划下游单据是否存在
			if (pushedPlanContractIdSet.contains(leaseContractId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款计划存在下游单据，反审核失败。",
                    "FaLeaseContractUnAuditValidator_2", "fi-fa-opplugin", new Object[0]));
            }
		}
	}
}

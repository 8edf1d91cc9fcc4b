/*
 * Checks initial lease contracts before un-audit and adds a per-bill error when the contract
 * already has downstream cards or when its org's lease initialization is enabled (status C). The
 * lease-init record for each org is loaded once and cached in a map for the rest of the batch. A
 * missing lease-init record throws and stops the whole validation.
 */
package kd.fi.fa.opplugin.lease;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 租赁初始化合同反审核校验器
 */
public class FaLeaseContractInitUnAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        
        // The cache keyed by org id means several bills of the same org cost one load.
        Map<Long, DynamicObject> org2LeaseInit = new HashMap<>(2);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject leaseContract = dataEntity.getDataEntity();
			// 1.校验下游单据是否存在
			long leaseContractId = leaseContract.getLong("id");
            // Unlike the push check, this lookup uses the bill's id under fa_lease_contract_init.
            boolean push = BFTrackerServiceHelper.isPush("fa_lease_contract_init", leaseContractId);
			if (push) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("存在后续初始化实物卡片，反审核失败。",
                    "FaLeaseContractInitUnAuditValidator_0", "fi-fa-opplugin", new Object[0]));
            }
			
			// 2.校验核算组织对应的租赁初始化单据是否启用
			DynamicObject org = leaseContract.getDynamicObject("org");
			long orgId = org.getLong("id");
			DynamicObject leaseInit = org2LeaseInit.get(orgId);
			// Only the first bill of an org misses the cache and loads the lease-init record.
			if (org2LeaseInit.get(orgId) == null) {
			    leaseInit = BusinessDataServiceHelper.loadSingleFromCache("fa_lease_init",
                        new QFilter[] {new QFilter("org", "=", orgId)});
                if (leaseInit == null) {
                    // Throwing aborts the whole batch instead of flagging one bill, so no bill is
                    // validated once any org lacks a lease-init record.
                    throw new KDBizException(
                            String.format(
                                    ResManager.loadKDString("核算组织“%s”不存在租赁初始化，请检查数据。",
                                            "FaLeaseContractInitUnAuditValidator_1", "fi-fa-opplugin",
                                            new Object[0]),
                                    org.getString("name")));
                }
                org2LeaseInit.put(orgId, leaseInit);
			}
			// Both checks run, so a bill can get both messages.
			if ("C".equals(leaseInit.getString("status"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("租赁初始化已启用，反审核失败。",
                    "FaLeaseContractInitUnAuditValidator_2", "fi-fa-opplugin", new Object[0]));
            }
		}
	}
}

/*
 * Checks lease change bills before audit and adds one error per bill, for the first rule it
 * breaks. The contract and snapshot must both be set, and the contract must still be stored and
 * not in business status B. No audited bill of the same contract may have a later effective date.
 */
package kd.fi.fa.opplugin.lease;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 租赁变更单审核校验：须有快照合同；合同未终止；生效日期不早于该合同已审核变更单的生效日期（变更按顺序生效）
 */
public class FaLeaseChangeBillAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject contract = bill.getDynamicObject("leasecontract");
            if (contract == null || bill.getDynamicObject("changebakcontract") == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("变更单缺少租赁合同或合同快照，请重新保存。", "FaLeaseChangeBillAuditValidator_0", "fi-fa-opplugin"));
                continue;
            }
            // The business status is read from the database, not from the contract reference on
            // the bill.
            DynamicObject dbContract = QueryServiceHelper.queryOne("fa_lease_contract", "bizstatus",
                    new QFilter[]{new QFilter("id", "=", contract.getLong("id"))});
            if (dbContract == null || "B".equals(dbContract.getString("bizstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("租赁合同已终止，不能审核变更单。", "FaLeaseChangeBillAuditValidator_1", "fi-fa-opplugin"));
                continue;
            }
            Date effectiveDate = bill.getDate("effectivedate");
            QFilter later = new QFilter("leasecontract", "=", contract.getLong("id")).and(new QFilter("billstatus", "=", "C"))
                    .and(new QFilter("effectivedate", ">", effectiveDate));
            // A null effective date skips the ordering check. For example, an audited bill
            // effective in June blocks auditing a bill effective in May for the same contract.
            if (effectiveDate != null && QueryServiceHelper.exists("fa_lease_change_bill", later.toArray())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("该合同已存在生效日期更晚的已审核变更单。", "FaLeaseChangeBillAuditValidator_2", "fi-fa-opplugin"));
            }
        }
    }
}

/*
 * Checks lease change bills before unaudit and stops at the first failure per bill. Push status C
 * blocks the bill. Both the before and after contracts must be set. No audited bill of the same
 * contract may have an audit date later than this bill's stored audit date.
 */
package kd.fi.fa.opplugin.lease;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 租赁变更单反审核校验：已下推资产变更单的（pushstatus C）须先删除资产变更单；
 * 只能反审核合同最近一次审核的变更单
 */
public class FaLeaseChangeBillUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if ("C".equals(bill.getString("pushstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("变更单已生成资产变更单，请先删除资产变更单。", "FaLeaseChangeBillUnAuditValidator_0", "fi-fa-opplugin"));
                continue;
            }
            if (bill.getDynamicObject("befcontract") == null || bill.getDynamicObject("aftcontract") == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("变更单缺少变更前后合同，不能反审核。", "FaLeaseChangeBillUnAuditValidator_1", "fi-fa-opplugin"));
                continue;
            }
            // The audit date is read from the database rather than from the bill in memory.
            DynamicObject self = QueryServiceHelper.queryOne("fa_lease_change_bill", "auditdate",
                    new QFilter[]{new QFilter("id", "=", bill.getLong("id"))});
            // Without a stored audit date, the ordering check is skipped and the bill passes.
            if (self == null || self.getDate("auditdate") == null) {
                continue;
            }
            QFilter later = new QFilter("leasecontract", "=", bill.getLong("leasecontract.id")).and(new QFilter("billstatus", "=", "C"))
                    .and(new QFilter("auditdate", ">", self.getDate("auditdate")));
            if (QueryServiceHelper.exists("fa_lease_change_bill", later.toArray())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("该合同存在之后审核的变更单，请先反审核之后的变更单。", "FaLeaseChangeBillUnAuditValidator_2", "fi-fa-opplugin"));
            }
        }
    }
}

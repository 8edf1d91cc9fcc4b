/*
 * Checks lease change bills on save and adds one error per bill, at the first failure. A contract
 * must be chosen. The stored contract must exist with status C and a business status other than B.
 * No other bill of that contract may have a billstatus other than C.
 */
package kd.fi.fa.opplugin.lease;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 租赁变更单保存校验：必须选择租赁合同；合同须已审核、未终止；同一合同不能同时存在其他未审核的变更单
 */
public class FaLeaseChangeBillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject contract = bill.getDynamicObject("leasecontract");
            if (contract == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择租赁合同。", "FaLeaseChangeBillSaveValidator_0", "fi-fa-opplugin"));
                continue;
            }
            // The contract number is fetched here so the last message can name the contract.
            DynamicObject dbContract = QueryServiceHelper.queryOne("fa_lease_contract", "number,status,bizstatus",
                    new QFilter[]{new QFilter("id", "=", contract.getLong("id"))});
            if (dbContract == null || !"C".equals(dbContract.getString("status")) || "B".equals(dbContract.getString("bizstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("租赁合同未审核或已终止，不能变更。", "FaLeaseChangeBillSaveValidator_1", "fi-fa-opplugin"));
                continue;
            }
            // Excluding the bill's own id lets an unaudited bill be saved again without matching
            // itself.
            QFilter filter = new QFilter("leasecontract", "=", contract.getLong("id"))
                    .and(new QFilter("billstatus", "!=", "C")).and(new QFilter("id", "!=", bill.getLong("id")));
            if (QueryServiceHelper.exists("fa_lease_change_bill", filter.toArray())) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同“%s”存在未审核的租赁变更单。",
                        "FaLeaseChangeBillSaveValidator_2", "fi-fa-opplugin"), dbContract.getString("number")));
            }
        }
    }
}

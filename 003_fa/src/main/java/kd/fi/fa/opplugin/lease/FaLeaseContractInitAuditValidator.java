/*
 * Checks initial lease contracts before audit. A missing switch date or an empty pay plan ends the
 * checks for that contract. Otherwise each bad plan row adds its own message. Unless the contract
 * is exempt, the lease liability is then checked against its original value.
 */
package kd.fi.fa.opplugin.lease;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 初始化租赁合同审核校验：系统切换日必录；须有付款计划，且每行有计划付款日、未付租金不为负；
 * 非豁免合同的租赁负债须大于0且不大于租赁负债原值（未折现的租金之和）
 */
public class FaLeaseContractInitAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject contract = dataEntity.getDataEntity();
            Date sysSwitchDate = contract.getDate("sysswitchdate");
            if (sysSwitchDate == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("系统切换日不能为空。", "FaLeaseContractInitAuditValidator_0", "fi-fa-opplugin"));
                continue;
            }
            DynamicObjectCollection plans = contract.getDynamicObjectCollection("payplanentryentity");
            if (plans.isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("付款计划不能为空。", "FaLeaseContractInitAuditValidator_1", "fi-fa-opplugin"));
                continue;
            }
            for (DynamicObject plan : plans) {
                BigDecimal unpaidRent = plan.getBigDecimal("unpaidrent");
                // A null unpaid rent passes; only a negative amount or a missing pay date fails,
                // and the message reports the row's seq.
                if (plan.getDate("planpaydate") == null || unpaidRent != null && unpaidRent.signum() < 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付款计划第%s行计划付款日为空或未付租金为负数。",
                            "FaLeaseContractInitAuditValidator_2", "fi-fa-opplugin"), plan.getInt("seq")));
                }
            }
            // Exempt contracts skip the liability check, but row errors already added still stand.
            if (contract.getBoolean("isexempt")) {
                continue;
            }
            BigDecimal leaseLiab = contract.getBigDecimal("leaseliab");
            BigDecimal leaseLiabOri = contract.getBigDecimal("leaseliabori");
            // For example, an original value of 12000 allows a liability of 11000 or 12000, while
            // 0 or 12500 fails.
            if (leaseLiab.signum() <= 0 || leaseLiab.compareTo(leaseLiabOri) > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("租赁负债须大于0且不大于租赁负债原值。", "FaLeaseContractInitAuditValidator_3", "fi-fa-opplugin"));
            }
        }
    }
}

/*
 * Validates one initial lease contract during import and collects every message found rather than
 * stopping at the first. The one exception is a missing start or end date, which ends the checks.
 * Exempt contracts skip only the discount rate check.
 */
package kd.fi.fa.business.validator.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 租赁合同校验
 */
public class LeaseContractValidator {

    /**
     * 初始化租赁合同导入校验：租赁开始日、结束日必录且结束日不早于开始日；免租开始日早于租赁开始日；
     * 租赁期开始日早于系统切换日（切换日前已开始的合同才需初始化）；非豁免合同须有大于0的折现率。
     * 返回错误信息，无错误时为空列表。
     */
    public static List<String> validateInitContractForImport(DynamicObject contract) {
        List<String> errors = new ArrayList<>(4);
        Date start = contract.getDate("leasestartdate");
        Date end = contract.getDate("leaseenddate");
        Date freeStart = contract.getDate("freeleasestartdate");
        if (start == null) {
            errors.add(ResManager.loadKDString("租赁开始日不能为空。", "LeaseContractValidator_0", "fi-fa-business"));
        }
        if (end == null) {
            errors.add(ResManager.loadKDString("租赁结束日不能为空。", "LeaseContractValidator_1", "fi-fa-business"));
        }
        // The order checks below need both dates, so only the emptiness messages come back when
        // either is null.
        if (start == null || end == null) {
            return errors;
        }
        // An end date on the same day as the start date passes.
        if (end.before(start)) {
            errors.add(ResManager.loadKDString("租赁结束日不能早于租赁开始日。", "LeaseContractValidator_2", "fi-fa-business"));
        }
        // A free-rent start on the same day as the lease start fails; it must be strictly earlier.
        if (freeStart != null && !freeStart.before(start)) {
            errors.add(ResManager.loadKDString("免租开始日须早于租赁开始日。", "LeaseContractValidator_3", "fi-fa-business"));
        }
        Date termStart = contract.getDate("leasetermstartdate");
        Date sysSwitchDate = contract.getDate("sysswitchdate");
        // The check is skipped when either date is missing. A term start equal to the switch date
        // fails.
        if (termStart != null && sysSwitchDate != null && !termStart.before(sysSwitchDate)) {
            errors.add(ResManager.loadKDString("初始化租赁合同的租赁期开始日须早于系统切换日。", "LeaseContractValidator_4", "fi-fa-business"));
        }
        BigDecimal discountRate = contract.getBigDecimal("discountrate");
        // A null, zero or negative rate fails, for example 0.00, because signum is 0.
        if (!contract.getBoolean("isexempt") && (discountRate == null || discountRate.signum() <= 0)) {
            errors.add(ResManager.loadKDString("非豁免合同的折现率须大于0。", "LeaseContractValidator_5", "fi-fa-business"));
        }
        return errors;
    }
}

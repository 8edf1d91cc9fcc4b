/*
 * Checks a lease change bill before submission and collects localized messages instead of
 * throwing. The checks run in order: a change item is chosen, the original contract exists and may
 * be changed, and the effective date is valid. After that come checks on the changed contract
 * snapshot: its end date, and whether each chosen field really differs. A null original contract
 * stops everything after the first check. A snapshot that is null, or whose id differs from the
 * bill's changebakcontract, skips only the snapshot checks.
 */
package kd.fi.fa.business.validator.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.fa.business.lease.utils.LeaseChangeUtil;

/**
 * 租赁变更单校验
 */
public class LeaseChangeBillValidator {

    /**
     * 提交校验，返回错误信息（无错误时为空列表）
     *
     * @param bill        租赁变更单
     * @param aftContract 变更后合同（快照），只用于与其对应的变更单
     * @param oriContract 原租赁合同
     */
    public static List<String> validate4Submit(DynamicObject bill, DynamicObject aftContract, DynamicObject oriContract) {
        List<String> errors = new ArrayList<>(4);
        // These field names drive the comparison loop further down, so an empty set also means
        // that loop checks nothing.
        Set<String> changeFields = LeaseChangeUtil.getChangeFields(bill);
        if (changeFields.isEmpty()) {
            errors.add(ResManager.loadKDString("请选择变更项目。", "LeaseChangeBillValidator_0", "fi-fa-business"));
        }
        if (oriContract == null) {
            errors.add(ResManager.loadKDString("租赁合同不存在。", "LeaseChangeBillValidator_1", "fi-fa-business"));
            // Return here because every later check reads oriContract.
            return errors;
        }
        // The contract must have status C and a bizstatus other than B; either failure gives the
        // same message.
        if (!"C".equals(oriContract.getString("status")) || "B".equals(oriContract.getString("bizstatus"))) {
            errors.add(String.format(ResManager.loadKDString("合同“%s”未审核或已终止，不能变更。", "LeaseChangeBillValidator_2",
                    "fi-fa-business"), oriContract.getString("number")));
        }
        Date effectiveDate = bill.getDate("effectivedate");
        Date startDate = oriContract.getDate("leasetermstartdate");
        if (effectiveDate == null) {
            errors.add(ResManager.loadKDString("变更生效日期不能为空。", "LeaseChangeBillValidator_3", "fi-fa-business"));
        } else if (startDate != null && effectiveDate.before(startDate)) {
            errors.add(ResManager.loadKDString("变更生效日期不能早于租赁开始日。", "LeaseChangeBillValidator_4", "fi-fa-business"));
        }
        DynamicObject bak = bill.getDynamicObject("changebakcontract");
        // The snapshot checks only trust a snapshot that matches the bill's own backup contract
        // id.
        if (aftContract == null || bak == null || aftContract.getLong("id") != bak.getLong("id")) {
            return errors;
        }
        Date aftEndDate = aftContract.getDate("leaseenddate");
        if (effectiveDate != null && aftEndDate != null && aftEndDate.before(effectiveDate)) {
            errors.add(ResManager.loadKDString("变更后的租赁终止日不能早于变更生效日期。", "LeaseChangeBillValidator_5", "fi-fa-business"));
        }
        for (String field : changeFields) {
            // A field found on only one of the two contracts cannot be compared, so it is skipped
            // silently.
            if (!aftContract.containsProperty(field) || !oriContract.containsProperty(field)) {
                continue;
            }
            Object aft = aftContract.get(field);
            Object bef = oriContract.get(field);
            // Entry collections and references are never compared, so a change item of that kind
            // never reports "unchanged".
            if (aft instanceof DynamicObjectCollection || aft instanceof DynamicObject) {
                continue;
            }
            // compareTo ignores scale, so 5.0 against 5.00 counts as unchanged, while equals would
            // call them different. Two null values also count as unchanged.
            boolean same = aft instanceof BigDecimal && bef instanceof BigDecimal
                    ? ((BigDecimal) aft).compareTo((BigDecimal) bef) == 0 : Objects.equals(aft, bef);
            if (same) {
                errors.add(String.format(ResManager.loadKDString("变更项目“%s”未发生变化。", "LeaseChangeBillValidator_6",
                        "fi-fa-business"), field));
            }
        }
        return errors;
    }
}

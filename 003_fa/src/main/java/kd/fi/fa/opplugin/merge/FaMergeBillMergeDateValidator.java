/*
 * Checks that each merge bill's posting date lies within the current period of its org's main
 * asset book. Main books are looked up once per org and kept in a map for the batch. A missing
 * date or a missing current period throws and stops the whole validation, while a date outside the
 * period only adds an error to that bill.
 */
package kd.fi.fa.opplugin.merge;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 业务校验：记账日期范围
 */
public class FaMergeBillMergeDateValidator extends AbstractValidator {

    @Override
    public void validate() {
        // When FinSwitchUtils reports true for the batch, the validator returns before any date is
        // checked.
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }
        // The map caches main books by org id for the rest of this batch.
        Map<Long, DynamicObject> org2AssetBook = new HashMap<>(4);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            String billno = mergeBill.getString("billno");
            Long orgId = mergeBill.getLong(Fa.id("org"));
            Date mergeDate = mergeBill.getDate("mergedate");

            // Throwing here ends the loop, so the bills after this one are not checked.
            if (mergeDate == null) {
                // 合并单（编号：%s）记账日期为空。
                throw new KDBizException(String.format(
                        ResManager.loadKDString(
                                "合并单（编号：%s）记账日期为空。",
                                "FaMergeBillMergeDateValidator_2",
                                "fi-fa-opplugin",
                                new Object[]{}),
                        billno));
            }

            // computeIfAbsent calls getMainBookDyByOrg only for an org not seen before. A null
            // result is not stored in the map, so that org would be looked up again.
            DynamicObject mainBook = org2AssetBook.computeIfAbsent(orgId, FaUtils::getMainBookDyByOrg);
            assert mainBook != null;
            DynamicObject curPeriod = mainBook.getDynamicObject("curperiod");
            if (curPeriod == null) {
                // 核算组织“%s”主账簿当前期间为空。
                throw new KDBizException(String.format(
                        ResManager.loadKDString(
                                "核算组织“%s”主账簿当前期间为空。",
                                "FaMergeBillMergeDateValidator_0",
                                "fi-fa-opplugin",
                                new Object[]{}
                        ),
                        mergeBill.getString(Fa.dot("org", "number"))));
            }
            Date beginDate = curPeriod.getDate("begindate");
            Date endDate = curPeriod.getDate("enddate");
            // Both ends of the period are inclusive: a date equal to begindate or enddate passes,
            // and only a date before the start or after the end fails.
            if (mergeDate.compareTo(beginDate) < 0 || mergeDate.compareTo(endDate) > 0) {
                // 记账日期不在主账簿当前期间范围内。
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("记账日期不在主账簿当前期间范围内。",
                                "FaMergeBillMergeDateValidator_1",
                                "fi-fa-opplugin",
                                new Object[]{}
                        )
                );
            }
        }
    }

}

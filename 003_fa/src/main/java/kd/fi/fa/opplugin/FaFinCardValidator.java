/*
 * Submit validator for financial cards. It runs the shared FinCardValidator submit checks on the
 * whole batch and reports each message against the card at the same position. Nothing is checked
 * under tax depreciation.
 */
package kd.fi.fa.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.validator.FinCardValidator;

/**
 * 卡片提交校验器
 */
public class FaFinCardValidator extends AbstractValidator {

    @Override
    public void validate() {
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Fin(super.dataEntities);
        if (isTaxDepre) {
            return;
        }
        List<DynamicObject> finCards = Arrays.stream(getDataEntities()).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        FinCardValidator validator = FinCardValidator.getInstanceForSeparateCard(finCards);
        // Errors are keyed by each card's index in getDataEntities(), which the loop below relies
        // on.
        Map<Integer, List<String>> errInfo = validator.validateFinCardForSubmit();

        for (int i = 0; i < getDataEntities().length; i++) {
            List<String> errMsg = errInfo.get(i);
            if (errMsg != null && !errMsg.isEmpty()) {
                ExtendedDataEntity dataEntity = getDataEntities()[i];
                errMsg.forEach(v ->
                        addErrorMessage(dataEntity, v)
                );
            }
        }
    }

}

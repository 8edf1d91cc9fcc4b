/*
 * Rejects saving a real card unless its asset amount is present and above zero. It adds one error
 * per failing card.
 */
package kd.fi.fa.opplugin.realcard;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 实物卡片保存校验：资产数量必须大于 0
 */
public class FaRealCardSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject realCard = dataEntity.getDataEntity();
            BigDecimal assetAmount = realCard.getBigDecimal("assetamount");
            // A null amount fails. signum ignores scale, so 0.00 and -1 both fail while 0.01
            // passes.
            if (assetAmount == null || assetAmount.signum() <= 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("资产数量必须大于0。", "FaRealCardSaveValidator_0", "fi-fa-opplugin"));
            }
        }
    }
}

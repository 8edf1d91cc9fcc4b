/*
 * Adds an error to each bill in the operation whose entry collection is empty, using the localized
 * message keyed FaRepairApplySaveValidator_0. Bills with at least one entry pass.
 */
package kd.fi.fa.opplugin.repair;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @description: 维修报账申请单保存校验器
 */
public class FaRepairApplySaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            int entrySize = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity").size();
            if (entrySize == 0) {
                // 维修报账申请单的分录为空。
                addErrorMessage(dataEntity, ResManager.loadKDString("维修报账申请单的分录为空。", "FaRepairApplySaveValidator_0", "fi-fa-opplugin",new Object[]{}));
            }
        }
    }
}

/*
 * Adds a message to each card whose originmethod value is not the string "50", saying only audited
 * cards can be unaudited. It uses addMessage, not addErrorMessage. A null or non-string value also
 * fails the equals check.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class FaCardUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            Object buildway = dataEntity.getValue("originmethod");
            if (!"50".equals(buildway)) {
                this.addMessage(dataEntity, ResManager.loadKDString("只有已审核的卡片才能反审核。", "FaCardUnAuditValidator_0", "fi-fa-opplugin", new Object[0]));
            }
        }
    }
}

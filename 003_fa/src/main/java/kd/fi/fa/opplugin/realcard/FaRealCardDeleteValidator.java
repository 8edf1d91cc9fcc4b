/*
 * Blocks deletion of real cards whose bill status is audited (C). It adds one error per such card,
 * naming its number, and lets every other card through.
 */
package kd.fi.fa.opplugin.realcard;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;

/**
 * 实物卡片删除校验：已审核的卡片不能删除
 */
public class FaRealCardDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject realCard = dataEntity.getDataEntity();
            // The status string is compared with the name of BillStatus.C. A null or other status
            // passes.
            if (BillStatus.C.name().equals(realCard.getString("billstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("实物卡片“%s”已审核，不能删除。",
                        "FaRealCardDeleteValidator_0", "fi-fa-opplugin"), realCard.getString("number")));
            }
        }
    }
}

/*
 * Checks each clear-apply bill on save. A bill with no entry rows is rejected, and the org's asset
 * book structure is checked, with any returned text added as an error. The two checks are
 * independent, so one bill can receive both messages.
 */
package kd.fi.fa.opplugin.changebill.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.fa.utils.FaOpUtils;

/**
 * description:清理申请单的保存校验器
 */
public class FaClearApplyBillSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject org = (DynamicObject) dataEntity.getValue("org");
            int entrySize = dataEntity.getDataEntity().getDynamicObjectCollection("clrapplybill_entry").size();
            if (entrySize == 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("清理申请单的分录为空。",
                        "FaClearApplyBillSaveValidator_0", "fi-fa-opplugin"));
            }
            // A null result means the org's books passed; any other string is the error text shown
            // to the user.
            String errorMsg = FaOpUtils.checkAssetBookStruts(org.getLong("id"));
            if (errorMsg != null) {
                this.addMessage(dataEntity, errorMsg, ErrorLevel.Error);
            }
        }
    }
}

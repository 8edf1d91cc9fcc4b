/*
 * Rejects submission of engineering bills of business type "1" whose asset-change entries repeat
 * an asset number. The map of seen numbers covers the whole batch, so a number already used on an
 * earlier bill also counts as a repeat. Messages are gathered for each bill and then attached to
 * that bill.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class FaEngineerSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // Shared by all bills in the batch and never reset. The first occurrence of a number is
        // accepted, and each later one, on the same bill or another, is reported.
        Map<String, String> duplicateMap = new HashMap<>(16);
        List<String> errorInfoList = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject engineerBill = dataEntity.getDataEntity();
            if ("1".equals(engineerBill.getString("businesstype"))) {
                DynamicObjectCollection assetsentrychange = engineerBill.getDynamicObjectCollection("assetsentrychange");
                for (DynamicObject assetsentry : assetsentrychange) {
                    String assetNumber = assetsentry.getString("realcardid.number");
                    if (!duplicateMap.containsKey(assetNumber)) {
                        duplicateMap.put(assetNumber, assetNumber);
                    } else {
                        errorInfoList.add(String.format(ResManager.loadKDString("资产信息分录行不能录入重复资产编码%s。", "EngineerValidator_1", "fi-fa-opplugin"),
                                assetNumber));
                    }

                }
            }
            for (String errorInfo : errorInfoList) {
                addErrorMessage(dataEntity, errorInfo);
            }
            // Cleared after each bill so messages are attached only to the bill whose entries
            // produced them.
            errorInfoList.clear();
        }
    }
}

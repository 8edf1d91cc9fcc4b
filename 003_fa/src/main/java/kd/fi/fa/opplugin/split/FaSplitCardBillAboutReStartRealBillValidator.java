/*
 * Rejects an asset split bill when its split card already has a restart bill in the split period
 * of the same org. The batch is skipped when FinSwitchUtils reports tax depreciation. For each
 * bill with a split card, existsFaReStartRealBill gets the split period, the org and that single
 * card id. A non-empty returned set means such a restart bill exists, and the card number is put
 * into the error.
 */
package kd.fi.fa.opplugin.split;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.restartrealbill.utils.CommonCheckUtils;

public class FaSplitCardBillAboutReStartRealBillValidator extends AbstractValidator {


    @Override
    public void validate() {
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject splitBill = dataEntity.getDataEntity();
            // A bill without a split card has no card to check here, so it is skipped.
            Long orgId = splitBill.getLong(Fa.dot(new String[]{"org", "id"}));
            long splitPeriod = splitBill.getLong(Fa.id("splitperiod"));
            DynamicObject realCard = splitBill.getDynamicObject("split_realcard");
            if (realCard == null) {
                continue;
            }
            Long realCardId = realCard.getLong("id");
            String realCardNumber = realCard.getString("number");
            // The helper takes a set, so the single card is wrapped; this means one query per
            // bill.
            Set<Long> realCardIdSet = CommonCheckUtils.existsFaReStartRealBill(splitPeriod, orgId,
                    Collections.singleton(realCardId));
            if (!realCardIdSet.isEmpty()) {
                // 资产编码“%1$s”，拆分当期存在重启单。
                String errorMsg = String.format(ResManager.loadKDString("资产编码“%1$s”，拆分当期存在重启单。",
                        "FaSplitCardBillAboutReStartRealBillValidator_0", "fi-fa-opplugin",
                        new Object[0]), realCardNumber);
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }

    }
}

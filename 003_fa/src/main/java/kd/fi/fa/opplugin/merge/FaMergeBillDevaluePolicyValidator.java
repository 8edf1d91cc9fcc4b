/*
 * Rejects a merge bill when an incoming entry has a nonzero impairment value but the asset policy
 * for that card's book and category does not allow impairment. Each entry's book comes from its
 * financial card and its category from its real card. AssetPolicyUtil returns the policy entry,
 * whose decpolicy is compared with NOT_DEVALUE.
 */
package kd.fi.fa.opplugin.merge;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.enums.assetpolicy.DevaluePolicy;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 业务校验：不减值政策
 */
public class FaMergeBillDevaluePolicyValidator extends AbstractValidator {

    @Override
    public void validate() {
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject mergeBill = dataEntity.getDataEntity();
            DynamicObjectCollection inEntryEntity = mergeBill.getDynamicObjectCollection("inentryentity");
            for (DynamicObject inEntry : inEntryEntity) {
                BigDecimal inDecVal = inEntry.getBigDecimal("indecval");
                // compareTo is used rather than equals, so 0 and 0.00 both count as zero and skip
                // the policy lookup.
                if (inDecVal.compareTo(BigDecimal.ZERO) != 0) {
                    DynamicObject inFinCard = inEntry.getDynamicObject("infincard");
                    DynamicObject assetBook = inFinCard.getDynamicObject("assetbook");
                    DynamicObject realCard = inEntry.getDynamicObject("inrealcard");
                    // The policy is looked up by the book's key and the category id of the entry's
                    // real card.
                    DynamicObject policyEntry = AssetPolicyUtil.getByBookAndCat(assetBook.getPkValue(), realCard.get(Fa.id("assetcat")));
                    String devaluePolicy = policyEntry.getString("decpolicy");
                    if (DevaluePolicy.NOT_DEVALUE.getValue().equals(devaluePolicy)) {
                        // An error is added for each offending entry, so a bill with two such rows
                        // gets the same message twice.
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("根据减值政策，转入方该类别的卡片不允许减值。",
                                        "FaMergeBillDevaluePolicyValidator_0",
                                        "fi-fa-opplugin",
                                        new Object[]{}));
                    }
                }
            }
        }
    }

}

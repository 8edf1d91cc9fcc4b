/*
 * Checks, before submit, that a split bill still matches the cards it was built from. The chosen
 * card must be in the READY or SPLIT business status. Then each pre-split row's quantity, original
 * value, residual value and impairment are compared with the values read through its real card and
 * financial card. Each mismatch adds its own message to the bill.
 */
package kd.fi.fa.opplugin.split;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;

/**
 * 提交校验拆分卡片相关信息
 */
public class FaSplitCardBillSubmitCompFieldValidator extends AbstractValidator {

    @Override
    public void validate() {

        // When the tax depreciation switch holds for these entities, no checks run at all.
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }

        // Each bill is checked inside its own try, so a failure on one bill does not stop the
        // checks on the others.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            try {
                DynamicObject bill = dataEntity.getDataEntity();
                DynamicObjectCollection befSplitEntry = bill.getDynamicObjectCollection("assetsplitentry");

                // 校验选择卡片是否存在业务流程之外更改，且是否能做拆分
                String bizStatus = bill.getString("split_realcard.bizstatus");
                // Any status other than READY or SPLIT means the card is in another business. That
                // bill gets a single message, and its row comparisons are skipped through the
                // continue below.
                if (!bizStatus.equals(BizStatusEnum.READY.name()) && !bizStatus.equals(BizStatusEnum.SPLIT.name())) {
                    this.addMessage(dataEntity, ResManager.loadKDString("卡片正在做别的业务，请检查。", "FaSplitCardBillSubmitCompFieldValidator_0",
                            "fi-fa-opplugin", new Object[0]));
                    continue;
                }

                for (DynamicObject befSplitEntity : befSplitEntry) {

                    BigDecimal befAssetAmount = befSplitEntity.getBigDecimal("bef_assetamount");
                    // The bill's stored quantity is compared with the quantity read through the
                    // realcard reference, which reflects the card's current value.
                    BigDecimal befAssetAmountDb = befSplitEntity.getBigDecimal("realcard.assetamount");

                    // compareTo ignores scale, so 1.0 and 1.00 match. The checks do not stop at
                    // the first mismatch, so one row can add up to four messages.
                    if (befAssetAmount.compareTo(befAssetAmountDb) != 0) {
                        this.addMessage(dataEntity,
                                ResManager.loadKDString("拆分前资产数量与实物卡片的数量不一致，请核对卡片业务记录。", "FaSplitCardBillSubmitCompFieldValidator_1", "fi-fa-opplugin",
                                        new Object[0]));
                    }

                    BigDecimal befOriginalVal = befSplitEntity.getBigDecimal("bef_originalval");
                    BigDecimal befOriginalvalDb = befSplitEntity.getBigDecimal("bef_fincard.originalval");
                    // Original value, residual value and impairment are each compared with the
                    // same-named fields on the financial card referenced by bef_fincard.
                    if (befOriginalVal.compareTo(befOriginalvalDb) != 0) {
                        this.addMessage(dataEntity,
                                ResManager.loadKDString("拆分前原值与财务卡片的原值不一致，请核对卡片业务记录。", "FaSplitCardBillSubmitCompFieldValidator_2", "fi-fa-opplugin",
                                        new Object[0]));
                    }

                    BigDecimal befPreResidualVal = befSplitEntity.getBigDecimal("bef_preresidualval");
                    BigDecimal befPreResidualValDb = befSplitEntity.getBigDecimal("bef_fincard.preresidualval");
                    if (befPreResidualVal.compareTo(befPreResidualValDb) != 0) {
                        this.addMessage(dataEntity,
                                ResManager.loadKDString("拆分前残值与财务卡片的残值不一致，请核对资产卡片业务记录。", "FaSplitCardBillSubmitCompFieldValidator_3", "fi-fa-opplugin",
                                        new Object[0]));
                    }

                    BigDecimal befDecVal = befSplitEntity.getBigDecimal("bef_decval");
                    BigDecimal befDecValDb = befSplitEntity.getBigDecimal("bef_fincard.decval");
                    if (befDecVal.compareTo(befDecValDb) != 0) {
                        this.addMessage(dataEntity,
                                ResManager.loadKDString("拆分前减值准备与财务卡片的减值准备不一致，请核对资产卡片业务记录。", "FaSplitCardBillSubmitCompFieldValidator_4",
                                        "fi-fa-opplugin", new Object[0]));
                    }
                }
            } catch (Exception e) {
                // Any exception while reading the bill, for example a missing value reaching
                // equals or compareTo, is reported as an Error message on that bill only.
                this.addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
            }
        }
    }
}

/*
 * Checks, before a merge bill is unaudited, that each financial card still holds the amounts the
 * merge left on it, so the reversal starts from known values. validate() does nothing when the
 * tax-depreciation switch reports true for the batch. It also skips any entity that earlier
 * validators already marked as failed. Otherwise it walks every in-entry and then that in-entry's
 * nested out-entries. Each check parses the entry's stored auxiliary-field string and derives the
 * expected card amounts from it and the entry's transfer amounts. It then adds one message per
 * mismatched field and keeps going, so one bill can collect several messages.
 */
package kd.fi.fa.opplugin.merge;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.model.CompFieldsValuesPo;
import kd.fi.fa.business.utils.CompFieldsValuesUtils;

/**
 * @Description 合并单反审核时校验辅助字段业务
 */
public class FaMergeBillUnAuditCompFieldValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The switch is evaluated once for the whole batch, not per bill, so either every bill is
        // checked or none is.
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 已校验出错的数据不再校验
            if (validateContext.getValidateResults().getErrorDataIndexs().contains(dataEntity.getDataEntityIndex())){
                continue;
            }
            DynamicObject mergeBill = dataEntity.getDataEntity();
            // Out-entries sit under each in-entry rather than under the bill, so out-cards are
            // reached through their in-entry.
            DynamicObjectCollection inEntryEntry = mergeBill.getDynamicObjectCollection("inentryentity");
            for (DynamicObject inEntry : inEntryEntry) {
                // 校验转入卡片辅助字段单据上的原值等是否和卡片的原值等一致
                checkCompFieldsV4In(dataEntity, inEntry);
                // 校验转出卡片辅助字段单据上的原值等是否和卡片的原值等一致
                DynamicObjectCollection outEntryEntity = inEntry.getDynamicObjectCollection("outentryentity");
                for (DynamicObject outEntry : outEntryEntity) {
                    checkCompFieldsV4Out(dataEntity, outEntry);
                }

            }
        }
    }

    /**
     * The expected out-card value is the recorded value minus this entry's transferred-out amount.
     * For example, recorded original value 1000 and outoriginalval 300 give 700, which must equal
     * the card's originalval.
     */
    private void checkCompFieldsV4Out(ExtendedDataEntity dataEntity, DynamicObject outEntry) {
        String outCompFieldsV = outEntry.getString("outcompfieldsv");
        CompFieldsValuesPo outCompFieldsValuesPo = CompFieldsValuesUtils.convert(outCompFieldsV);

        // An entry whose string does not convert to a value object is not checked at all.
        if (outCompFieldsValuesPo == null) {
            return;
        }

        DynamicObject outFinCard = outEntry.getDynamicObject("outfincard");
        if (outFinCard != null) {
            // Only style "S1" is compared; any other style passes with no message.
            if (outCompFieldsValuesPo.getStyle().equals("S1")) {
                // 单据记录的原值-单据分录的转出原值
                BigDecimal originalVal = outCompFieldsValuesPo.getOriginalval().subtract(outEntry.getBigDecimal("outoriginalval"));
                BigDecimal decVal = outCompFieldsValuesPo.getDecval().subtract(outEntry.getBigDecimal("outdecval"));
                BigDecimal preResidualVal = outCompFieldsValuesPo.getPreresidualval().subtract(outEntry.getBigDecimal("outpreresidualval"));
                BigDecimal originalValDb = outFinCard.getBigDecimal("originalval");
                BigDecimal decValDb = outFinCard.getBigDecimal("decval");
                BigDecimal preResidualValDb = outFinCard.getBigDecimal("preresidualval");
                String number = outFinCard.getString("number");
                // compareTo ignores scale, so 700.00 and 700 count as equal; only a real
                // difference in amount adds a message.
                if (originalVal.compareTo(originalValDb) != 0){
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("转出卡片“%1$s”合并后原值“%2$s”与财务卡片的原值“%3$s”不一致，请核对是否做了其他业务。",
                            "FaMergeBillUnAuditCompFieldValidator_0", "fi-fa-opplugin", new Object[0]),
                            number,
                            originalVal,
                            originalValDb)
                    );
                }
                if (preResidualVal.compareTo(preResidualValDb) != 0){
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("转出卡片“%1$s”合并后残值“%2$s”与财务卡片的残值“%3$s”不一致，请核对是否做了其他业务。",
                            "FaMergeBillUnAuditCompFieldValidator_1", "fi-fa-opplugin", new Object[0]),
                            number,
                            preResidualVal,
                            preResidualValDb)
                    );
                }
                if (decVal.compareTo(decValDb) != 0){
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("转出卡片“%1$s”合并后减值准备“%2$s”与财务卡片的减值准备“%3$s”不一致，请核对是否做了其他业务。",
                            "FaMergeBillUnAuditCompFieldValidator_2", "fi-fa-opplugin", new Object[0]),
                            number,
                            decVal,
                            decValDb)
                    );
                }
            }
        }
    }

    /**
     * The expected in-card value is the recorded value plus this entry's transferred-in amount.
     * For example, recorded original value 500 and inoriginalval 300 give 800, which must equal
     * the card's originalval.
     */
    private void checkCompFieldsV4In(ExtendedDataEntity dataEntity, DynamicObject inEntry) {
        String inCompFieldsV = inEntry.getString("incompfieldsv");
        CompFieldsValuesPo inCompFieldsValuesPo = CompFieldsValuesUtils.convert(inCompFieldsV);

        // A null conversion result means there is nothing recorded to compare, so the entry is
        // left unchecked.
        if (inCompFieldsValuesPo == null) {
            return;
        }

        DynamicObject inFinCard = inEntry.getDynamicObject("infincard");
        if (inFinCard != null) {
            // As on the out side, only style "S1" is compared, and a missing card skips the
            // checks.
            if (inCompFieldsValuesPo.getStyle().equals("S1")) {
                // 单据记录的原值+单据分录的转入原值
                BigDecimal originalVal = inCompFieldsValuesPo.getOriginalval().add(inEntry.getBigDecimal("inoriginalval"));
                BigDecimal decVal = inCompFieldsValuesPo.getDecval().add(inEntry.getBigDecimal("indecval"));
                BigDecimal preResidualVal = inCompFieldsValuesPo.getPreresidualval().add(inEntry.getBigDecimal("inpreresidualval"));
                BigDecimal originalValDb = inFinCard.getBigDecimal("originalval");
                BigDecimal decValDb = inFinCard.getBigDecimal("decval");
                BigDecimal preResidualValDb = inFinCard.getBigDecimal("preresidualval");
                String number = inFinCard.getString("number");
                if (originalVal.compareTo(originalValDb) != 0){
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("转入卡片“%1$s”合并后原值“%2$s”与财务卡片的原值“%3$s”不一致，请核对是否做了其他业务。",
                            "FaMergeBillUnAuditCompFieldValidator_3", "fi-fa-opplugin", new Object[0]),
                            number,
                            originalVal,
                            originalValDb)
                    );
                }
                if (preResidualVal.compareTo(preResidualValDb) != 0){
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("转入卡片“%1$s”合并后残值“%2$s”与财务卡片的残值“%3$s”不一致，请核对是否做了其他业务。",
                            "FaMergeBillUnAuditCompFieldValidator_4", "fi-fa-opplugin", new Object[0]),
                            number,
                            preResidualVal,
                            preResidualValDb)
                    );
                }
                if (decVal.compareTo(decValDb) != 0){
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("转入卡片“%1$s”合并后减值准备“%2$s”与财务卡片的减值准备“%3$s”不一致，请核对是否做了其他业务。",
                            "FaMergeBillUnAuditCompFieldValidator_5", "fi-fa-opplugin", new Object[0]),
                            number,
                            decVal,
                            decValDb)
                    );
                }
            }
        }
    }
}

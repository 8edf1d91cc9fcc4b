/*
 * On audit of a merge bill, compares the pre-merge amounts saved on each in-entry and its nested
 * out-entries with the current financial card. Differences caused by other business done on a card
 * since the bill was filled show up as messages. The whole check is skipped when FinSwitchUtils
 * reports tax depreciation for the batch, and bills that already carry an error from this
 * validation run are skipped too. Each saved value string is parsed by
 * CompFieldsValuesUtils.convert and checked in checkCompFieldsV, which queries fa_card_fin once
 * per entry.
 */
package kd.fi.fa.opplugin.merge;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.model.CompFieldsValuesPo;
import kd.fi.fa.business.utils.CompFieldsValuesUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 合并单审核时校验合并前的值与财务卡片是否一致
 */
public class FaMergeBillAuditCompFieldValidator extends AbstractValidator {
    @Override
    public void validate() {
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre){
            return;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Skips bills already flagged with errors in this validation run, which also spares
            // their card queries.
            if (!validateContext.getValidateResults().getErrorDataIndexs().contains(dataEntity.getDataEntityIndex())) {
                DynamicObject mergeBill = dataEntity.getDataEntity();
                // 校验单据体的业务数据是否和字段值一致
                DynamicObjectCollection inEntryEntity = mergeBill.getDynamicObjectCollection("inentryentity");
                for (DynamicObject inEntry : inEntryEntity) {
                    String inCompFieldsV = inEntry.getString("incompfieldsv");
                    CompFieldsValuesPo inCompFieldsValuesPo = CompFieldsValuesUtils.convert(inCompFieldsV);
                    // When the in-entry string does not convert to a CompFieldsValuesPo, continue
                    // also skips all of that entry's out-entries, not just the in-card check.
                    if (inCompFieldsValuesPo == null)
                        continue;
                    Long inFinCardId = inEntry.getLong(Fa.id("infincard"));
                    checkCompFieldsV(inCompFieldsValuesPo, inFinCardId, dataEntity);
                    DynamicObjectCollection outEntryEntity = inEntry.getDynamicObjectCollection("outentryentity");
                    for (DynamicObject outEntry : outEntryEntity) {
                        String outCompFieldsV = outEntry.getString("outcompfieldsv");
                        CompFieldsValuesPo outCompFieldsValuesPo = CompFieldsValuesUtils.convert(outCompFieldsV);
                        // An out-entry that does not convert is skipped alone, and its sibling
                        // out-entries are still checked.
                        if (outCompFieldsValuesPo == null)
                            continue;
                        Long outFinCardId = outEntry.getLong(Fa.id("outfincard"));
                        checkCompFieldsV(outCompFieldsValuesPo, outFinCardId, dataEntity);
                    }
                }
            }
        }
    }

    private void checkCompFieldsV(CompFieldsValuesPo compFieldsValuesPo, Long finCardId, ExtendedDataEntity dataEntity) {
        // Only style "S1" is compared; any other style returns without adding a message.
        if (compFieldsValuesPo.getStyle().equals("S1")) {
            BigDecimal originalVal = compFieldsValuesPo.getOriginalval();
            BigDecimal decVal = compFieldsValuesPo.getDecval();
            BigDecimal preResidualVal = compFieldsValuesPo.getPreresidualval();
            DynamicObject finCard = QueryServiceHelper.queryOne("fa_card_fin",Fa.comma("number", "originalval", "decval", "preresidualval"),
                    new QFilter[]{new QFilter("id", "=", finCardId)});
            // A card id that matches no fa_card_fin row is skipped without any message.
            if(finCard == null){
                return;
            }
            BigDecimal originalValDb = finCard.getBigDecimal("originalval");
            BigDecimal decValDb = finCard.getBigDecimal("decval");
            BigDecimal preResidualValDb = finCard.getBigDecimal("preresidualval");
            String number = finCard.getString("number");
            // compareTo ignores scale, so 100.00 and 100 match. A real difference, such as a saved
            // 100.00 against a card's 95.00, adds a message naming the card number and both
            // values.
            if (originalVal.compareTo(originalValDb) != 0 ){
                // These checks call addMessage rather than addErrorMessage, which the other
                // validators shown use. All three comparisons run, so one card can add up to three
                // messages.
                addMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%1$s]合并前原值[%2$s]与财务卡片的原值[%3$s]不一致，请核对是否做了其他业务；", "FaMergeBillAuditCompFieldValidator_0", "fi-fa-opplugin", new Object[0]), number , originalVal, originalValDb));
            }
            if (preResidualVal.compareTo(preResidualValDb) != 0 ){
                addMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%1$s]合并前残值[%2$s]与财务卡片的残值[%3$s]不一致，请核对是否做了其他业务；", "FaMergeBillAuditCompFieldValidator_1", "fi-fa-opplugin", new Object[0]), number , preResidualVal, preResidualValDb));
            }
            if (decVal.compareTo(decValDb) != 0 ){
                addMessage(dataEntity, String.format(ResManager.loadKDString("卡片[%1$s]合并前减值准备[%2$s]与财务卡片的减值准备[%3$s]不一致，请核对是否做了其他业务；", "FaMergeBillAuditCompFieldValidator_2", "fi-fa-opplugin", new Object[0]), number , decVal, decValDb));
            }
        }
    }
}

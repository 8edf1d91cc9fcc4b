/*
 * Compares each clearance entry's recorded pre-clearance values with the live real and financial
 * cards at audit time. Messages go through addMessage rather than addErrorMessage, and nothing
 * runs under tax depreciation. Quantity is always compared. Original value, residual value and
 * impairment reserve are compared only when the entry's compfieldsv snapshot parses to style "S1",
 * and at most one of those three mismatches is reported per entry.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.model.CompFieldsValuesPo;
import kd.fi.fa.business.utils.CompFieldsValuesUtils;

public class FaClearBillAuditCompFieldValidator  extends AbstractValidator {

    public void validate(){
        // 站在税务折旧时跳过该规则
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection clearEntries = bill.getDynamicObjectCollection("detail_entry");
            for (DynamicObject clearEntryEntity : clearEntries) {
                //资产数量校验
                String number = clearEntryEntity.getString("realcard.number");
                BigDecimal clearqty = clearEntryEntity.getBigDecimal("assetqty");
                BigDecimal clearqty_db = clearEntryEntity.getBigDecimal("realcard.assetamount");
                // compareTo ignores scale, so 1.0 and 1.00 count as equal.
                if (clearqty.compareTo(clearqty_db) != 0) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString(
                            "卡片[%1$s]清理前资产数量[%2$s]与实物卡片的数量[%3$s]不一致，请核对是否做了其他业务。",
                            "FaClearBillAuditCompFieldValidator_0", "fi-fa-opplugin", new Object[0]), number, clearqty, clearqty_db));
                }

                String compfieldsv = clearEntryEntity.getString("compfieldsv");
                CompFieldsValuesPo compFieldsValuesPo = CompFieldsValuesUtils.convert(compfieldsv);
                // A missing or non-S1 snapshot skips the value checks; the quantity message, if
                // any, is already added.
                if(compFieldsValuesPo==null||!compFieldsValuesPo.getStyle().equals("S1")){
                    continue;
                }
                //校验清理前原值、减值准备、残值是否一致
                BigDecimal originalval = compFieldsValuesPo.getOriginalval();
                BigDecimal decval = compFieldsValuesPo.getDecval();
                BigDecimal preresidualval = compFieldsValuesPo.getPreresidualval();

                //财务卡片上的原值、减值准备、残值
                BigDecimal originalval_db = clearEntryEntity.getBigDecimal("fincard.originalval");
                BigDecimal decval_db = clearEntryEntity.getBigDecimal("fincard.decval");
                BigDecimal preresidualval_db = clearEntryEntity.getBigDecimal("fincard.preresidualval");
                if (originalval.compareTo(originalval_db) != 0) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString(
                            "卡片（编号：%1$s）清理前原值%2$s与财务卡片的原值%3$s不一致，请核对卡片业务记录。",
                            "FaClearBillAuditCompFieldValidator_1", "fi-fa-opplugin", new Object[0]), number, originalval, originalval_db));
                    // Stops at the first value mismatch, in the order original value, residual
                    // value, impairment reserve.
                    continue;
                }
                // The residual check is skipped when the entry's netamount equals its
                // preresidualval; for example, both 100 means no residual message even if the
                // snapshot differs from the card.
                if(!(clearEntryEntity.getBigDecimal("netamount").compareTo(clearEntryEntity.getBigDecimal("preresidualval"))==0) && preresidualval.compareTo(preresidualval_db)!=0){
                    addMessage(dataEntity, String.format(ResManager.loadKDString(
                            "卡片[%1$s]清理前残值[%2$s]与财务卡片的残值[%3$s]不一致，请核对是否做了其他业务。",
                            "FaClearBillAuditCompFieldValidator_2", "fi-fa-opplugin", new Object[0]), number,preresidualval, preresidualval_db));
                    continue;
                }
                if(decval.compareTo(decval_db)!=0){
                    addMessage(dataEntity, String.format(ResManager.loadKDString(
                            "卡片[%1$s]清理前减值准备[%2$s]与财务卡片的减值准备[%3$s]不一致，请核对是否做了其他业务。",
                            "FaClearBillAuditCompFieldValidator_3", "fi-fa-opplugin", new Object[0]), number,decval, decval_db));
                }
            }
        }
    }


}

/*
 * Validates a batch of cards for the tax-book switch. Every card needs a depreciation use whose
 * tax-book flag is set, and all cards in the batch must share one flag value. Missing flags are
 * checked first and reported with the real card numbers. Any failure throws KDBizException.
 */
package kd.fi.fa.business.busypluginswitch;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public class FinDepreUseValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] bills = getDataEntities();
        if(bills.length==0){
            return;
        }

        // This set collects the distinct flag values, so a size above 1 means the batch mixes true
        // and false.
        Set<Boolean> depreUseTaxdepreSet  = new HashSet<>(4);
        Set<String> noExistedDepreUseNumberSet = new HashSet<>(8);
        for(ExtendedDataEntity extBill:bills){
            DynamicObject bill = extBill.getDataEntity();
            Object rawTaxdepre = bill.get(FinSwitchConstants.depreUseTaxdepre);
            // The raw value is checked first, so a null flag is reported rather than passed to
            // getBoolean.
            Boolean taxdepre = rawTaxdepre==null ? null : bill.getBoolean(FinSwitchConstants.depreUseTaxdepre);
            if(taxdepre==null){
                DynamicObject realcard = bill.getDynamicObject("realcard");
                String number = realcard.getString("number");
                noExistedDepreUseNumberSet.add(number);
            }else{
                depreUseTaxdepreSet.add(taxdepre);
            }
        }

        if(noExistedDepreUseNumberSet.size()>0){
            // The set drops repeated card numbers before they are joined with commas.
            throw new KDBizException(ResManager.loadKDString("卡片存在如下数据：折旧用途为空或折旧用途的是否为税务账簿字段为空。",
                    "FinSwitch2NoTaxBook_001",
                    "fi-fa-business") + String.join(", ", noExistedDepreUseNumberSet));
        }

        if(depreUseTaxdepreSet.size()>1){
            throw new KDBizException(ResManager.loadKDString("同一批数据折旧用途的税务账簿字段值必须相同。",
                    "FinSwitch2NoTaxBook_002",
                    "fi-fa-business"));
        }
    }
}

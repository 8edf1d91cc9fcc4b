/*
 * Reads a batch's tax-book flag from its first card, for fa_card_fin and fa_initcard_fin only.
 * Null or empty input returns false, and so does any other entity type.
 */
package kd.fi.fa.business.busypluginswitch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class FinSwitchUtils {

    /**
     * Only bills[0] is checked, which relies on FinDepreUseValidator keeping the flag uniform
     * across the batch.
     */
    public static boolean isTaxDepre4Fin(DynamicObject[] bills){
        if(bills==null||bills.length==0){
            return false;
        }

        DynamicObject bill = bills[0];
        String entityKey = bill.getDataEntityType().getName();
        if(entityKey.equals("fa_card_fin")||entityKey.equals("fa_initcard_fin")){
            boolean istaxdepre = bill.getBoolean(FinSwitchConstants.depreUseTaxdepre);
            return istaxdepre;
        }else{
            return false;
        }
    }

    /**
     * Same check as the array overload, after unwrapping the first ExtendedDataEntity.
     */
    public static boolean isTaxDepre4Fin(ExtendedDataEntity[] extBills){

        if(extBills==null||extBills.length==0){
            return false;
        }

        ExtendedDataEntity extBill = extBills[0];
        DynamicObject bill  = extBill.getDataEntity();
        String entityKey = bill.getDataEntityType().getName();
        if(entityKey.equals("fa_card_fin")||entityKey.equals("fa_initcard_fin") ){
            boolean istaxdepre = bill.getBoolean(FinSwitchConstants.depreUseTaxdepre);
            return istaxdepre;
        }else {
            return false;
        }
    }

    public static Boolean isTaxDepre4Busy(DynamicObject[] bills){
        return false;
    }

    public static Boolean isTaxDepre4Busy(ExtendedDataEntity[] extBills){
        return false;
    }
}

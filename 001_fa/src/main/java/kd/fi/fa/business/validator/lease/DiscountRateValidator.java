/*
 * Checks a lease discount rate record before saving and returns message texts instead of throwing.
 * It reports a disabled currency, and it reports the first entry row whose term does not exceed
 * the previous row's term. An empty list means the record passed.
 */
package kd.fi.fa.business.validator.lease;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

public class DiscountRateValidator {
    public static List<String> validateForSave(DynamicObject discountRate) {
        List<String> errorInfo = validateData(discountRate);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }
        return Collections.emptyList();
    }

    private static List<String> validateData(DynamicObject discountRate) {
        List<String> errorInfo = new ArrayList<>(4);
        DynamicObject currency = discountRate.getDynamicObject("currency");
        boolean currencyEnable = currency.getBoolean("enable");
        if (!currencyEnable) {
            errorInfo.add(ResManager.loadKDString("币种为禁用状态，不可使用。", "DiscountRateValidator_9", "fi-fa-business", new Object[0]));
        }
        DynamicObjectCollection entry = discountRate.getDynamicObjectCollection("entryentity");
        // The value -1 marks that no row has been read yet, so the first row only sets the
        // baseline. Example: terms 12, 24, 24 report the third row's seq and stop; terms 12, 6, 3
        // report only the second row.
        int preTerm = -1;
        for (DynamicObject row : entry) {
            int term = row.getInt("term");
            if (preTerm == -1) {
                preTerm = term;
            } else {
                if (term > preTerm) {
                    preTerm = term;
                    continue;
                }
                int seq = row.getInt("seq");
                errorInfo.add(String.format(ResManager.loadKDString("分录第%s行：“期限（月）”必须大于上一行。", "DiscountRateValidator_10", "fi-fa-business", new Object[0]), seq));
                break;
            }
        }
        return errorInfo;
    }
}

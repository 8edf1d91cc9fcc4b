/*
 * Rounds or checks amounts against a currency's amount or price precision, read from the currency
 * object and applied half-up. A null currency or a zero amount is returned unchanged or accepted.
 */
package kd.fi.fa.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

public class FaCurrencyUtil {

    /**
     * 根据币别精度对数值精度进行控制
     *
     * @param currency 币别
     **/
    @SdkDeprecated
    public static BigDecimal parseByCurAmtPrecision(DynamicObject currency, BigDecimal amout) {
        // A zero amount keeps its own scale, so 0.000 stays 0.000 rather than becoming 0.00.
        if (currency == null || amout.compareTo(BigDecimal.ZERO) == 0) {
            return amout;
        }
        int currencyAmtprecision = currency.getInt("amtprecision");
        // With amtprecision 2, 12.345 becomes 12.35.
        BigDecimal returnAmout = amout.setScale(currencyAmtprecision, RoundingMode.HALF_UP);
        return returnAmout;
    }

    /**
     * 根据币别单价精度对数值精度进行控制
     *
     * @param currency 币别
     **/
    public static BigDecimal parseByCurPricePrecision(DynamicObject currency, BigDecimal amout) {
        if (currency == null || amout.compareTo(BigDecimal.ZERO) == 0) {
            return amout;
        }
        int currencyPriceprecision = currency.getInt("priceprecision");
        BigDecimal returnAmout = amout.setScale(currencyPriceprecision, RoundingMode.HALF_UP);
        return returnAmout;
    }

    /**
     * 根据币别精度校验输入值是否正确
     *
     * @param currency 币别
     **/
    public static boolean checkPrecisionByCurAmtPrecision(DynamicObject currency, BigDecimal amout) {
        if (currency == null || amout.compareTo(BigDecimal.ZERO) == 0) {
            return true;
        }
        int currencyAmtprecision = currency.getInt("amtprecision");
        BigDecimal returnAmout = amout.setScale(currencyAmtprecision, RoundingMode.HALF_UP);
        // compareTo ignores scale, so 12.3 against its rounded 12.30 passes, while 12.345 against
        // 12.35 fails.
        if (amout.compareTo(returnAmout) != 0) {
            return false;
        }
        return true;
    }

}

/*
 * Validates a financial card's expected life and depreciated amount against its depreciation
 * method and work-load unit. It collects localized error messages instead of throwing. When the
 * method's type is "5", the amounts may be fractional, but their decimal places must not exceed
 * the unit's precision, and a missing unit is reported if FaFinCardUtil requires one. Any other
 * method forbids a unit. That case, and the case with no method at all, require whole,
 * non-negative amounts through the private integer check. Every message has a variant that
 * includes the card number when one is given.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 财务卡片预计寿命与已折旧数据校验工具类.
 */
public class CheckFaFinCardDataUtil {


   /**
    * Returns an empty set when every check passes, and the set drops duplicate texts. The
    * arguments are untyped, so when non-null, depreMethod and workLoadUnit must be DynamicObject
    * and the amounts must be BigDecimal, or the casts throw ClassCastException. number only
    * chooses which message variant is used.
    */
   public static Set<String> checkPreUsingAmountAndDepredAmount(Object depreMethod, Object workLoadUnit, Object preUsingAmount, Object depredAmount, Object number) {
       Set<String> errorMsgSet = new HashSet<>(16);
       if (Objects.nonNull(depreMethod)) {
           String type = ((DynamicObject) depreMethod).getString("type");
           if ("5".equals(type)) {
               // Precision 0 is the default when no unit is given, so any fractional amount then
               // fails the precision checks below.
               int unitPrecision = 0;
               boolean mustInputWorkLoadUnit = FaFinCardUtil.isMustInputWorkLoadUnit();
               // This is reported only when the unit is absent and FaFinCardUtil says a unit is
               // required. The precision checks still run afterwards with precision 0.
               if (Objects.isNull(workLoadUnit) && mustInputWorkLoadUnit) {
                   if (Objects.nonNull(number)) {
                       errorMsgSet.add(String.format(ResManager.loadKDString("“%s”工作量法卡片需填写工作量单位。", "CheckFaFinCardDataUtil_0", "fi-fa-business", new Object[0]), number));
                   } else {
                       errorMsgSet.add(ResManager.loadKDString("工作量法卡片需填写工作量单位。", "CheckFaFinCardDataUtil_1", "fi-fa-business", new Object[0]));
                   }
               }
               if (Objects.nonNull(workLoadUnit)) {
                   unitPrecision = ((DynamicObject) workLoadUnit).getInt("precision");
               }
               if (Objects.nonNull(preUsingAmount)) {
                   BigDecimal preUsingAmountBigDecimal = (BigDecimal) preUsingAmount;
                   // A negative value is reported and then still goes through the precision check,
                   // so one input can produce two messages.
                   if (preUsingAmountBigDecimal.compareTo(BigDecimal.ZERO) < 0) {
                       if (Objects.nonNull(number)) {
                           errorMsgSet.add(String.format(ResManager.loadKDString("“%s”录入的预计寿命必需大于等于0。", "CheckFaFinCardDataUtil_2", "fi-fa-business", new Object[0]), number));
                       } else {
                           errorMsgSet.add(ResManager.loadKDString("录入的预计寿命必须大于等于零。", "CheckFaFinCardDataUtil_3", "fi-fa-business", new Object[0]));
                       }
                   }
                   // Decimal places are counted on the stripped plain string. For example, 12.50
                   // becomes "12.5", giving 1, and 100 (1E+2 after stripping) prints as "100",
                   // giving 0. With unit precision 0, 12.50 is rejected and 100 is accepted.
                   String preUsingAmountStr = preUsingAmountBigDecimal.stripTrailingZeros().toPlainString();
                   int preUsingAmountPrecision = 0;
                   if (preUsingAmountStr.split("\\.").length > 1) {
                       preUsingAmountPrecision = preUsingAmountStr.split("\\.")[1].length();
                   }
                   if (preUsingAmountPrecision > unitPrecision) {
                       if (Objects.nonNull(number)) {
                           errorMsgSet.add(String.format(ResManager.loadKDString("“%1$s”预计寿命精度%2$s不允许超出单位精度%3$s。", "CheckFaFinCardDataUtil_4", "fi-fa-business", new Object[0]), number, preUsingAmountPrecision, unitPrecision));
                       } else {
                           errorMsgSet.add(String.format(ResManager.loadKDString("预计寿命精度%1$s 应小于等于单位精度%2$s。", "CheckFaFinCardDataUtil_5", "fi-fa-business", new Object[0]), preUsingAmountPrecision, unitPrecision));
                       }
                   }

               }
               if (Objects.nonNull(depredAmount)) {
                   BigDecimal depredAmountBigDecimal = (BigDecimal) depredAmount;
                   if (depredAmountBigDecimal.compareTo(BigDecimal.ZERO) < 0) {
                       if (Objects.nonNull(number)) {
                           errorMsgSet.add(String.format(ResManager.loadKDString("“%s”已折旧期间数应大于0。", "CheckFaFinCardDataUtil_6", "fi-fa-business", new Object[0]), number));
                       } else {
                           errorMsgSet.add(ResManager.loadKDString("已折旧期间数必须大于零。", "CheckFaFinCardDataUtil_7", "fi-fa-business", new Object[0]));
                       }
                   }

                   // Decimal places are counted the same way as for expected life. For example,
                   // 3.250 gives "3.25" and precision 2, which is rejected when the unit's
                   // precision is 0 or 1.
                   String depredAmountStr = depredAmountBigDecimal.stripTrailingZeros().toPlainString();
                   int depredAmountPrecision = 0;
                   if (depredAmountStr.split("\\.").length > 1) {
                       depredAmountPrecision = depredAmountStr.split("\\.")[1].length();
                   }
                   if (depredAmountPrecision > unitPrecision) {
                       if (Objects.nonNull(number)) {
                           errorMsgSet.add(String.format(ResManager.loadKDString("%1$s 已折旧寿命精度%2$s大于工作量单位精度%3$s。", "CheckFaFinCardDataUtil_8", "fi-fa-business", new Object[0]), number, depredAmountPrecision, unitPrecision));
                       } else {
                           errorMsgSet.add(String.format(ResManager.loadKDString("已折旧寿命精度%1$s大于工作量单位精度%2$s。", "CheckFaFinCardDataUtil_9", "fi-fa-business", new Object[0]), depredAmountPrecision, unitPrecision));
                       }
                   }

               }
           } else {
               // Outside type "5", a filled unit is an error in itself, and the amounts are then
               // checked as whole numbers either way.
               if (Objects.nonNull(workLoadUnit)) {
                   if (Objects.nonNull(number)) {
                       errorMsgSet.add(String.format(ResManager.loadKDString("资产编码为“%s”的卡片折旧方法为非工作量法，工作量单位应该为空，请检查。", "CheckFaFinCardDataUtil_10", "fi-fa-business", new Object[0]), number));
                   } else {
                       errorMsgSet.add(ResManager.loadKDString("非工作量法卡片，不允许录入工作量单位。", "CheckFaFinCardDataUtil_11", "fi-fa-business", new Object[0]));
                   }
               }
               Set<String> strings = checkPreUsingAmountAndDepredAmountPositiveInteger(preUsingAmount, depredAmount, number);
               errorMsgSet.addAll(strings);
           }
       } else {
           // With no method, no unit check is made and only the whole-number rules apply.
           Set<String> strings = checkPreUsingAmountAndDepredAmountPositiveInteger(preUsingAmount, depredAmount, number);
           errorMsgSet.addAll(strings);
       }
       return errorMsgSet;
   }

    /**
     * Checks each non-null amount with isNotPositiveInteger and adds at most one message per
     * amount. Null amounts are skipped.
     */
    private static Set<String> checkPreUsingAmountAndDepredAmountPositiveInteger(Object preUsingAmount, Object depredAmountObj, Object number) {
        Set<String> errorMsgSet = new HashSet<>(16);
        if (Objects.nonNull(preUsingAmount)) {
            if (isNotPositiveInteger((BigDecimal) preUsingAmount)) {
                if (Objects.nonNull(number)) {
                    errorMsgSet.add(String.format(ResManager.loadKDString("“%s”预计寿命应为正整数或0。", "CheckFaFinCardDataUtil_12", "fi-fa-business", new Object[0]), number));
                } else {
                    errorMsgSet.add(ResManager.loadKDString("预计寿命应为正整数或0。", "CheckFaFinCardDataUtil_13", "fi-fa-business", new Object[0]));
                }
            }
        }
        if (Objects.nonNull(depredAmountObj)) {
            if (isNotPositiveInteger((BigDecimal) depredAmountObj)) {
                if (Objects.nonNull(number)) {
                    errorMsgSet.add(String.format(ResManager.loadKDString("“%s”已折旧需要录入正整数或0。", "CheckFaFinCardDataUtil_14", "fi-fa-business", new Object[0]), number));
                } else {
                    errorMsgSet.add(ResManager.loadKDString("已折旧需要录入正整数或0。", "CheckFaFinCardDataUtil_15", "fi-fa-business", new Object[0]));
                }
            }
        }
        return errorMsgSet;
    }

    /**
     * Returns true for negatives and for any value with a fractional part, and false for zero and
     * whole numbers at any scale. For example, 5.00 rounds up to 5 and compares equal, 3.2 rounds
     * up to 4 and differs, and -1 fails the first test. compareTo ignores scale, so 5.00 and 5
     * count as the same.
     */
    public static boolean isNotPositiveInteger(BigDecimal bigDecimal) {
        return BigDecimal.ZERO.compareTo(bigDecimal) > 0
                || bigDecimal.setScale(0, RoundingMode.UP).compareTo(bigDecimal) != 0;
    }
}

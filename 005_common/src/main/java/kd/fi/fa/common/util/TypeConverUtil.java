/*
 * Converts query values to Long.
 */
package kd.fi.fa.common.util;

/**
 * 类型转换工具
 */
public class TypeConverUtil {

    /**
     * 把查询结果中的 Object（Long、Integer、BigDecimal 或数字字符串）转为 Long，null 仍为 null
     */
    public static Long ObjToLong(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        // Non-numbers are parsed from their trimmed text, and a non-integer string throws
        // NumberFormatException.
        return Long.valueOf(obj.toString().trim());
    }
}

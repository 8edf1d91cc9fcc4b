/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;

/** Converts a value to a simple type; a null (or empty text) gives null when allowed, else the type's default. */
public class ObjectConverter {
    public static Object convert(Object value, Class<?> type, boolean allowNull) {
        if (value == null || value instanceof String && ((String) value).trim().isEmpty() && type != String.class) {
            if (allowNull) {
                return null;
            }
            value = type == String.class ? "" : "0";
        }
        if (type.isInstance(value)) {
            return value;
        }
        String s = value.toString().trim();
        if (type == Long.class || type == long.class) {
            return new BigDecimal(s).longValue();
        }
        if (type == Integer.class || type == int.class) {
            return new BigDecimal(s).intValue();
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(s);
        }
        if (type == Boolean.class || type == boolean.class) {
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (type == String.class) {
            return value.toString();
        }
        return value;
    }
}

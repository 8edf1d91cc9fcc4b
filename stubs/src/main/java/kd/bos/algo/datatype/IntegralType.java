/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algo.datatype;

import java.math.BigDecimal;

import kd.bos.algo.DataType;

public class IntegralType extends DataType {
    public IntegralType(String name, Class<?> javaType) {
        super(name, javaType);
    }

    public Object convertValue(Object v) {
        if (v == null) {
            return null;
        }
        long l = v instanceof Number ? ((Number) v).longValue()
                : v instanceof Boolean ? ((Boolean) v ? 1L : 0L) : new BigDecimal(v.toString().trim()).longValue();
        return getJavaType() == Integer.class ? (Object) (int) l : (Object) l;
    }
}

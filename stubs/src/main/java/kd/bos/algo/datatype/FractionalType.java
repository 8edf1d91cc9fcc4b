/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algo.datatype;

import java.math.BigDecimal;

import kd.bos.algo.DataType;

public class FractionalType extends DataType {
    public FractionalType(String name, Class<?> javaType) {
        super(name, javaType);
    }

    public Object convertValue(Object v) {
        if (v == null) {
            return null;
        }
        BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
        return getJavaType() == Double.class ? (Object) d.doubleValue() : d;
    }
}

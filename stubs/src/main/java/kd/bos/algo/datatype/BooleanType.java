/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {
    public BooleanType() {
        super("Boolean", Boolean.class);
    }

    public Object convertValue(Object v) {
        if (v == null || v instanceof Boolean) {
            return v;
        }
        return v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(v) || "true".equalsIgnoreCase(v.toString());
    }
}

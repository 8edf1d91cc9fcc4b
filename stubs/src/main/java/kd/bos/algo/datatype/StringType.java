/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {
    public StringType() {
        super("String", String.class);
    }

    public Object convertValue(Object v) {
        return v == null ? null : v.toString();
    }
}

/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algo.datatype;

import java.util.Date;

import kd.bos.algo.DataType;

public class DateType extends DataType {
    public DateType() {
        super("Date", Date.class);
    }

    public Object convertValue(Object v) {
        return v instanceof Number ? new Date(((Number) v).longValue()) : v;
    }
}

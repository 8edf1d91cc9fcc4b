/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algo.datatype;

import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.DataType;

public class TimestampType extends DataType {
    public TimestampType() {
        super("Timestamp", Timestamp.class);
    }

    public Object convertValue(Object v) {
        return v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v;
    }
}

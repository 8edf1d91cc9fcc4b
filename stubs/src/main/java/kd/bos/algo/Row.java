/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

/** One row of a data set: values by column index or name. */
public interface Row {
    Object get(int index);

    Object get(String name);

    int size();

    default String getString(String name) { return str(get(name)); }
    default String getString(int index) { return str(get(index)); }
    default Long getLong(String name) { return (Long) DataType.LongType.convertValue(get(name)); }
    default Long getLong(int index) { return (Long) DataType.LongType.convertValue(get(index)); }
    default Integer getInteger(String name) { return (Integer) DataType.IntegerType.convertValue(get(name)); }
    default Integer getInteger(int index) { return (Integer) DataType.IntegerType.convertValue(get(index)); }
    default BigDecimal getBigDecimal(String name) { return (BigDecimal) DataType.BigDecimalType.convertValue(get(name)); }
    default BigDecimal getBigDecimal(int index) { return (BigDecimal) DataType.BigDecimalType.convertValue(get(index)); }
    default Boolean getBoolean(String name) { return (Boolean) DataType.BooleanType.convertValue(get(name)); }
    default Boolean getBoolean(int index) { return (Boolean) DataType.BooleanType.convertValue(get(index)); }
    default Date getDate(String name) { return (Date) DataType.DateType.convertValue(get(name)); }
    default Date getDate(int index) { return (Date) DataType.DateType.convertValue(get(index)); }
    default Timestamp getTimestamp(String name) { return (Timestamp) DataType.TimestampType.convertValue(get(name)); }
    default Timestamp getTimestamp(int index) { return (Timestamp) DataType.TimestampType.convertValue(get(index)); }

    private static String str(Object v) {
        return v == null ? null : v.toString();
    }
}

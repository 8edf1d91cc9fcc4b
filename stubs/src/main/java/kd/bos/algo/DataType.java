/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.FractionalType;
import kd.bos.algo.datatype.IntegralType;
import kd.bos.algo.datatype.NullType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;

/** The type of a data set column. */
public abstract class DataType {
    public static final DataType LongType = new IntegralType("Long", Long.class);
    public static final DataType IntegerType = new IntegralType("Integer", Integer.class);
    public static final DataType BigDecimalType = new FractionalType("BigDecimal", BigDecimal.class);
    public static final DataType DoubleType = new FractionalType("Double", Double.class);
    public static final DataType StringType = new StringType();
    public static final DataType BooleanType = new BooleanType();
    public static final DataType DateType = new kd.bos.algo.datatype.DateType();
    public static final DataType TimestampType = new TimestampType();
    public static final DataType NullType = new NullType();

    private final String name;
    private final Class<?> javaType;

    protected DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public String getName() { return name; }
    public Class<?> getJavaType() { return javaType; }

    /** Converts a value to this type (null stays null). */
    public abstract Object convertValue(Object value);

    /** The type of a value, for columns computed from values. */
    public static DataType of(Object value) {
        if (value instanceof Long) {
            return LongType;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return IntegerType;
        }
        if (value instanceof BigDecimal) {
            return BigDecimalType;
        }
        if (value instanceof Number) {
            return DoubleType;
        }
        if (value instanceof Boolean) {
            return BooleanType;
        }
        if (value instanceof java.sql.Timestamp) {
            return TimestampType;
        }
        if (value instanceof Date) {
            return DateType;
        }
        return value == null ? NullType : StringType;
    }

    @Override
    public String toString() {
        return name;
    }
}

/* Stand-in for the platform's kd.bos.algo.DataType: the column types of a DataSet and value conversion. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public class DataType {
    public static final DataType StringType = new DataType("String");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType LongType = new DataType("Long");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType DoubleType = new DataType("Double");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The type of a Java value, AnyType for null or an unknown class. */
    public static DataType of(Object v) {
        if (v instanceof String) return StringType;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return IntegerType;
        if (v instanceof Long) return LongType;
        if (v instanceof BigDecimal) return BigDecimalType;
        if (v instanceof Double || v instanceof Float) return DoubleType;
        if (v instanceof Boolean) return BooleanType;
        if (v instanceof Timestamp) return TimestampType;
        if (v instanceof Date) return DateType;
        return AnyType;
    }

    public static Object convertValue(DataType type, Object v) {
        if (v == null || type == AnyType) return v;
        if (type == StringType) return v instanceof Date ? new Timestamp(((Date) v).getTime()).toString() : v.toString();
        if (type == BooleanType) {
            if (v instanceof Boolean) return v;
            if (v instanceof Number) return ((Number) v).intValue() != 0;
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (type == DateType || type == TimestampType) {
            if (v instanceof Date) return type == TimestampType ? new Timestamp(((Date) v).getTime()) : v;
            if (v instanceof Number) return new Date(((Number) v).longValue());
            String s = v.toString().trim();
            return s.length() <= 10 ? java.sql.Date.valueOf(s) : Timestamp.valueOf(s);
        }
        BigDecimal d;
        if (v instanceof BigDecimal) d = (BigDecimal) v;
        else if (v instanceof Boolean) d = ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        else if (v instanceof Number) d = new BigDecimal(v.toString());
        else {
            String s = v.toString().trim();
            d = s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        }
        if (type == IntegerType) return d.intValue();
        if (type == LongType) return d.longValue();
        if (type == DoubleType) return d.doubleValue();
        return d;
    }

    @Override
    public String toString() {
        return name;
    }
}

/* Stand-in for the platform's kd.bos.algo.Row: one DataSet row, read by index or column name. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(int index);

    Object get(String field);

    RowMeta getRowMeta();

    default String getString(String field) {
        return (String) DataType.convertValue(DataType.StringType, get(field));
    }

    default Long getLong(String field) {
        return (Long) DataType.convertValue(DataType.LongType, get(field));
    }

    default Integer getInteger(String field) {
        return (Integer) DataType.convertValue(DataType.IntegerType, get(field));
    }

    default BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, get(field));
    }

    default Boolean getBoolean(String field) {
        return (Boolean) DataType.convertValue(DataType.BooleanType, get(field));
    }

    default Date getDate(String field) {
        return (Date) DataType.convertValue(DataType.DateType, get(field));
    }

    default Date getTimestamp(String field) {
        return getDate(field);
    }

    default String getString(int i) {
        return (String) DataType.convertValue(DataType.StringType, get(i));
    }

    default Long getLong(int i) {
        return (Long) DataType.convertValue(DataType.LongType, get(i));
    }

    default Integer getInteger(int i) {
        return (Integer) DataType.convertValue(DataType.IntegerType, get(i));
    }

    default BigDecimal getBigDecimal(int i) {
        return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, get(i));
    }

    default Boolean getBoolean(int i) {
        return (Boolean) DataType.convertValue(DataType.BooleanType, get(i));
    }

    default Date getDate(int i) {
        return (Date) DataType.convertValue(DataType.DateType, get(i));
    }
}

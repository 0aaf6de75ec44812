/* Stand-in for the platform's kd.bos.algo.Field: a named, typed DataSet column. */
package kd.bos.algo;

public class Field {
    private final String name;
    private final String alias;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this(name, dataType, name);
    }

    public Field(String name, DataType dataType, String alias) {
        this.name = name;
        this.dataType = dataType;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}

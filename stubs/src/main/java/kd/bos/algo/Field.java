/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algo;

public class Field {
    private String name;
    private String alias;
    private DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.alias = name;
        this.dataType = dataType;
    }

    public String getName() { return name; }
    public String getFieldName() { return name; }
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public DataType getDataType() { return dataType; }
    public void setDataType(DataType dataType) { this.dataType = dataType; }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}

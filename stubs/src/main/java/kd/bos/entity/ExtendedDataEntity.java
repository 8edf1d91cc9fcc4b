/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** A data entity with its position in the batch an operation works on. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() { return dataEntity; }
    public int getDataEntityIndex() { return dataEntityIndex; }
    public int getRowIndex() { return rowIndex; }
    public int getSubRowIndex() { return 0; }
    public Object getBillPkId() { return dataEntity.getPkValue(); }
    /** Values the host keeps beside the data entity (e.g. "ConvertSource", the source rows of a converted bill). */
    private final java.util.Map<String, Object> extValues = new java.util.HashMap<>();

    public Object getValue(String name) { return extValues.containsKey(name) ? extValues.get(name) : dataEntity.get(name); }
    public void setExtValue(String name, Object value) { extValues.put(name, value); }
    public void setValue(String name, Object value) { dataEntity.set(name, value); }

    public String getBillNo() {
        return dataEntity.getDataEntityType() instanceof BillEntityType
                ? dataEntity.getString(((BillEntityType) dataEntity.getDataEntityType()).getBillNo())
                : dataEntity.containsProperty("billno") ? dataEntity.getString("billno") : dataEntity.getString("number");
    }
}

/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.filter;

public class FilterField {
    private String fieldName;

    public FilterField() {
    }

    public FilterField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }

    /** The column a filter grid shows for this field. */
    public java.util.Map<String, Object> createFilterColumn() {
        java.util.Map<String, Object> col = new java.util.HashMap<>();
        col.put("fieldName", fieldName);
        return col;
    }

}

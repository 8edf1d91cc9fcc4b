/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.datamodel;

/** A field (column) a list shows. */
public class ListField {
    private String fieldName;

    public ListField() {
    }

    public ListField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The entry the field belongs to (the part before the dot), or "" for a head field. */
    public String getEntityName() {
        int dot = fieldName == null ? -1 : fieldName.indexOf('.');
        return dot < 0 ? "" : fieldName.substring(0, dot);
    }
}

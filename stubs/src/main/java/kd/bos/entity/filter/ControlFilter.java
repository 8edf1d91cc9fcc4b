/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** The values chosen for one field in a filter control. */
public class ControlFilter {
    private final String fieldName;
    private final List<Object> value;

    public ControlFilter(String fieldName, List<Object> value) {
        this.fieldName = fieldName;
        this.value = value == null ? new ArrayList<>() : value;
    }

    public String getFieldName() { return fieldName; }
    public List<Object> getValue() { return value; }
}

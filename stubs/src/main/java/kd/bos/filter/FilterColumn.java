/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.Control;

public class FilterColumn extends Control {
    private String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public List<Object> getDefaultValues() { return defaultValues; }

    public void setDefaultValue(String value) {
        defaultValues = new ArrayList<>();
        defaultValues.add(value);
    }

    public void setDefaultValues(List<?> values) {
        defaultValues = new ArrayList<>(values);
    }

    public void setDefaultValues(Object... values) {
        defaultValues = new ArrayList<>(Arrays.asList(values));
    }

}

/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** Filter rows joined with AND: field, operator (=, <>, >, >=, <, <=, in, not in, like) and values. */
public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() { return filterRow; }
    public void setFilterRow(List<SimpleFilterRow> filterRow) { this.filterRow = filterRow; }

    public static class SimpleFilterRow {
        private String fieldName;
        private String compareType = "=";
        private List<Object> value = new ArrayList<>();

        public String getFieldName() { return fieldName; }
        public void setFieldName(String fieldName) { this.fieldName = fieldName; }
        public String getCompareType() { return compareType; }
        public void setCompareType(String compareType) { this.compareType = compareType; }
        public List<Object> getValue() { return value; }
        public void setValue(List<Object> value) { this.value = value; }
    }
}

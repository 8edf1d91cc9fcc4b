/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Values for a batch of new entry rows: per field, one value a row. */
public class TableValueSetter {
    private final Map<String, List<Object>> fields = new LinkedHashMap<>();

    public TableValueSetter(String... fieldNames) {
        for (String f : fieldNames) {
            fields.put(f, new ArrayList<>());
        }
    }

    public void addField(String name, Object... values) {
        fields.computeIfAbsent(name, k -> new ArrayList<>()).addAll(Arrays.asList(values));
    }

    /** Adds one row: the values in the order the fields were added. */
    public void addRow(Object... values) {
        int row = getCount();
        int i = 0;
        for (String f : fields.keySet()) {
            set(f, i < values.length ? values[i] : null, row);
            i++;
        }
    }

    public void set(String name, Object value, int row) {
        List<Object> col = fields.computeIfAbsent(name, k -> new ArrayList<>());
        while (col.size() <= row) {
            col.add(null);
        }
        col.set(row, value);
    }

    public int getCount() {
        int n = 0;
        for (List<Object> col : fields.values()) {
            n = Math.max(n, col.size());
        }
        return n;
    }

    public Map<String, List<Object>> getFields() {
        return fields;
    }

    public Object getValue(String name, int row) {
        List<Object> col = fields.get(name);
        return col == null || row >= col.size() ? null : col.get(row);
    }
}

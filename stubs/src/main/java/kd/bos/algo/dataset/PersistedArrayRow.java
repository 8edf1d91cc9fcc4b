/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algo.dataset;

import java.util.Arrays;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/** A row kept as an array of values with the meta of its data set. */
public class PersistedArrayRow implements Row {
    private final RowMeta rowMeta;
    private final Object[] values;

    public PersistedArrayRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public RowMeta getRowMeta() { return rowMeta; }
    public Object[] values() { return values; }
    public Object get(int index) { return values[index]; }
    public Object get(String name) { return values[rowMeta.getFieldIndex(name)]; }
    public int size() { return values.length; }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}

/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object... values) {
        Object[] r = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < r.length && i < values.length; i++) {
            r[i] = rowMeta.getDataType(i).convertValue(values[i]);
        }
        rows.add(r);
        return this;
    }

    public DataSetBuilder append(Row row) {
        return append(RowUtil.toArray(row));
    }

    public DataSet build() {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }
}

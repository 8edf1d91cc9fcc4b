/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.PersistedArrayRow;

/** The rows of a data set kept under an id, to be read page by page. */
public class CachedDataSet {
    private final String cacheId;
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    CachedDataSet(String cacheId, RowMeta rowMeta, List<Object[]> rows) {
        this.cacheId = cacheId;
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public String getCacheId() { return cacheId; }
    public RowMeta getRowMeta() { return rowMeta; }
    public int getRowCount() { return rows.size(); }

    public List<Row> getList(int start, int limit) {
        List<Row> out = new ArrayList<>();
        for (int i = Math.max(0, start); i < rows.size() && i < start + limit; i++) {
            out.add(new PersistedArrayRow(rowMeta, rows.get(i)));
        }
        return out;
    }

    public DataSet toDataSet() {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }
}

/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.input.OrmInput;
import kd.bos.servicehelper.QueryServiceHelper;

/** Creates in-memory data sets; cached data sets are kept by id. */
public class Algo {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();
    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** The rows of all inputs, one after another. */
    public DataSet createDataSet(Input... inputs) {
        // Each input is read to its end and held in a list here, and the inputs are joined one
        // after another, so all rows sit in memory before the data set is used; the platform's
        // data sets instead read their rows lazily as they are iterated.
        DataSet result = null;
        for (Input in : inputs) {
            DataSet ds;
            if (in instanceof OrmInput) {
                OrmInput o = (OrmInput) in;
                ds = QueryServiceHelper.queryDataSet(o.getAlgoKey(), o.getEntityName(), o.getSelectFields(), o.getFilters(), null);
            } else {
                CustomizedInput c = (CustomizedInput) in;
                List<Object[]> rows = new ArrayList<>();
                for (Iterator<Object[]> it = c.createIterator(); it.hasNext();) {
                    rows.add(it.next());
                }
                c.close();
                ds = new DataSet(c.getRowMeta(), rows);
            }
            result = result == null ? ds : result.union(ds);
        }
        return result;
    }

    public DataSet createDataSet(java.util.Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        rows.forEachRemaining(list::add);
        return new DataSet(rowMeta, list);
    }

    public DataSet createDataSet(Iterable<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        rows.forEach(list::add);
        return new DataSet(rowMeta, list);
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CACHE.get(cacheId);
    }

    static CachedDataSet cache(RowMeta meta, List<Object[]> rows) {
        String id = java.util.UUID.randomUUID().toString();
        CachedDataSet c = new CachedDataSet(id, meta, rows);
        CACHE.put(id, c);
        return c;
    }
}

/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A grouping being set up: aggregates are added in order, finish() computes them. */
public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    /** {kind, field, alias[, valueField]} per aggregate. */
    private final List<String[]> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    private GroupbyDataSet agg(String kind, String field, String alias) {
        aggs.add(new String[] {kind, field, alias});
        return this;
    }

    public GroupbyDataSet sum(String field) { return agg("sum", field, field); }
    public GroupbyDataSet sum(String field, String alias) { return agg("sum", field, alias); }
    public GroupbyDataSet max(String field) { return agg("max", field, field); }
    public GroupbyDataSet max(String field, String alias) { return agg("max", field, alias); }
    public GroupbyDataSet min(String field) { return agg("min", field, field); }
    public GroupbyDataSet min(String field, String alias) { return agg("min", field, alias); }
    public GroupbyDataSet count() { return agg("count", null, "count"); }
    public GroupbyDataSet count(String alias) { return agg("count", null, alias); }

    /** The values of field in the group, joined by commas. */
    public GroupbyDataSet groupConcat(String field, String alias) { return agg("concat", field, alias); }

    /** The value of valueField in the row with the greatest sortField. */
    public GroupbyDataSet maxP(String sortField, String valueField) {
        aggs.add(new String[] {"maxp", sortField, valueField, valueField});
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] kc = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            kc[i] = meta.getFieldIndex(keys[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : source.getRows()) {
            groups.computeIfAbsent(DataSet.key(r, kc), k -> new ArrayList<>()).add(r);
        }
        List<Field> fields = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            fields.add(new Field(meta.getFieldName(kc[i]), meta.getDataType(kc[i])));
        }
        for (String[] a : aggs) {
            DataType t = a[0].equals("count") ? DataType.LongType : a[0].equals("concat") ? DataType.StringType
                    : a[0].equals("sum") && meta.getFieldIndex(a[1], false) < 0 ? exprType(a[1])
                    : meta.getDataType(a[0].equals("maxp") ? a[3] : a[1]);
            fields.add(new Field(a[2], t));
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> g : groups.values()) {
            Object[] row = new Object[fields.size()];
            for (int i = 0; i < keys.length; i++) {
                row[i] = g.get(0)[kc[i]];
            }
            for (int j = 0; j < aggs.size(); j++) {
                row[keys.length + j] = aggs.get(j)[0].equals("sum") && meta.getFieldIndex(aggs.get(j)[1], false) < 0
                        ? sumExpr(aggs.get(j)[1], g, fields.get(keys.length + j).getDataType())
                        : aggregate(aggs.get(j), g, meta, fields.get(keys.length + j).getDataType());
            }
            out.add(row);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    /** The type of an expression summed (e.g. a literal "0" or "null"): that of its value on the first row. */
    private DataType exprType(String expr) {
        Object v = source.getRows().isEmpty() ? null : Expr.parse(expr).eval(source.vars(source.getRows().get(0)));
        return v == null ? DataType.NullType : DataType.of(v);
    }

    /** The sum of an expression over the group's rows; null when it is null on every row. */
    private Object sumExpr(String expr, List<Object[]> g, DataType type) {
        Expr.Node n = Expr.parse(expr);
        BigDecimal sum = null;
        for (Object[] r : g) {
            Object v = n.eval(source.vars(r));
            sum = v == null ? sum : (sum == null ? BigDecimal.ZERO : sum).add(new BigDecimal(v.toString()));
        }
        return sum == null || type == DataType.NullType ? sum : type.convertValue(sum);
    }

    private static Object aggregate(String[] a, List<Object[]> g, RowMeta meta, DataType type) {
        if (a[0].equals("count")) {
            return (long) g.size();
        }
        int c = meta.getFieldIndex(a[1]);
        if (a[0].equals("concat")) {
            StringBuilder sb = new StringBuilder();
            for (Object[] r : g) {
                if (r[c] != null) {
                    sb.append(sb.length() > 0 ? "," : "").append(r[c]);
                }
            }
            return sb.toString();
        }
        if (a[0].equals("sum")) {
            BigDecimal sum = BigDecimal.ZERO;
            for (Object[] r : g) {
                if (r[c] != null) {
                    sum = sum.add(new BigDecimal(r[c].toString()));
                }
            }
            return type == DataType.NullType || type == DataType.StringType ? sum : type.convertValue(sum);
        }
        Object[] best = null;
        for (Object[] r : g) {
            if (r[c] != null && (best == null || (Expr.compare(r[c], best[c]) > 0) == !a[0].equals("min"))) {
                best = r;
            }
        }
        if (best == null) {
            return null;
        }
        return a[0].equals("maxp") ? best[meta.getFieldIndex(a[3])] : best[c];
    }
}

/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.dataset.PersistedArrayRow;

/**
 * Rows plus their {@link RowMeta}, in memory. Every operation gives a new data set; the rows can
 * be read with the iterator or with hasNext/next.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() { return rowMeta; }

    /** The rows as value arrays (in column order). */
    public List<Object[]> getRows() { return rows; }

    /**
     * Each call starts again at the first row, so the rows can be read any number of times. A
     * platform DataSet can be read only once and needs copy() to be read again.
     */
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            public boolean hasNext() { return it.hasNext(); }
            public Row next() { return new PersistedArrayRow(rowMeta, it.next()); }
        };
    }

    public boolean hasNext() { return cursor < rows.size(); }
    public Row next() { return new PersistedArrayRow(rowMeta, rows.get(cursor++)); }
    public boolean isEmpty() { return rows.isEmpty(); }
    /**
     * Does nothing in this stub; on the platform, close releases the data set's resources.
     */
    public void close() { }
    /**
     * Here copy only duplicates the row list, since reading never uses up this data set.
     */
    public DataSet copy() { return new DataSet(rowMeta, new ArrayList<>(rows)); }

    Function<String, Object> vars(Object[] row) {
        return name -> row[rowMeta.getFieldIndex(name)];
    }

    /** Splits a list at top-level commas. */
    static List<String> split(String text) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                out.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        String last = text.substring(start).trim();
        if (!last.isEmpty()) {
            out.add(last);
        }
        return out;
    }

    /** Splits "expr as alias" (or "field alias") into {expr, alias}. */
    static String[] alias(String item) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([\\w.]+)$").matcher(item.trim());
        if (m.matches()) {
            return new String[] {m.group(1).trim(), m.group(2)};
        }
        m = java.util.regex.Pattern.compile("(?is)^([\\w.]+|.*(?:\\)|\\bend))\\s+([\\w]+)$").matcher(item.trim());
        if (m.matches() && !m.group(2).equalsIgnoreCase("desc") && !m.group(2).equalsIgnoreCase("asc")) {
            return new String[] {m.group(1), m.group(2)};
        }
        // any other whole expression followed by a plain name (a literal, a comparison ...)
        m = java.util.regex.Pattern.compile("(?is)^(.*\\S)\\s+([a-z_]\\w*)$").matcher(item.trim());
        if (m.matches() && !m.group(2).matches("(?i)desc|asc|and|or|not|is|in|like|null|end|then|else|when|true|false")) {
            try {
                Expr.parse(m.group(1));
                return new String[] {m.group(1), m.group(2)};
            } catch (RuntimeException e) {
                // not an expression on its own: no alias
            }
        }
        return new String[] {item.trim(), item.trim()};
    }

    /** Computes the columns named by exprs (with given names) for every row. */
    private DataSet compute(List<String> exprs, List<String> names, boolean keepOld) {
        int n = exprs.size();
        Expr.Node[] nodes = new Expr.Node[n];
        int[] direct = new int[n];
        for (int i = 0; i < n; i++) {
            direct[i] = rowMeta.getFieldIndex(exprs.get(i), false);
            if (direct[i] < 0) {
                nodes[i] = Expr.parse(exprs.get(i));
            }
        }
        int base = keepOld ? rowMeta.getFieldCount() : 0;
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] r = Arrays.copyOf(keepOld ? row : new Object[0], base + n);
            Function<String, Object> v = vars(row);
            for (int i = 0; i < n; i++) {
                r[base + i] = direct[i] >= 0 ? row[direct[i]] : nodes[i].eval(v);
            }
            out.add(r);
        }
        List<Field> fields = new ArrayList<>();
        if (keepOld) {
            fields.addAll(Arrays.asList(rowMeta.getFields()));
        }
        for (int i = 0; i < n; i++) {
            DataType t = direct[i] >= 0 ? rowMeta.getDataType(direct[i]) : typeOf(out, base + i);
            fields.add(new Field(names.get(i), t));
        }
        return new DataSet(new RowMeta(fields), out);
    }

    static DataType typeOf(List<Object[]> rows, int col) {
        DataType t = DataType.NullType;
        for (Object[] r : rows) {
            if (r[col] != null) {
                DataType d = DataType.of(r[col]);
                if (t == DataType.NullType || d == DataType.BigDecimalType) {
                    t = d;
                }
            }
        }
        return t;
    }

    public DataSet select(String... items) {
        List<String> exprs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String text : items) {
            for (String item : split(text)) {
                if (item.equals("*")) {
                    for (String f : rowMeta.getFieldNames()) {
                        exprs.add(f);
                        names.add(f);
                    }
                    continue;
                }
                String[] a = alias(item);
                exprs.add(a[0]);
                names.add(a[1]);
            }
        }
        return compute(exprs, names, false);
    }

    public DataSet addField(String expr, String alias) {
        DataSet d = compute(List.of(expr), List.of(alias), true);
        int old = rowMeta.getFieldIndex(alias, false);
        if (old < 0) {
            return d;
        }
        // a field added under a name the data set holds takes that field's place
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : d.rows) {
            r[old] = r[r.length - 1];
            out.add(Arrays.copyOf(r, r.length - 1));
        }
        Field[] f = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount());
        f[old] = d.rowMeta.getFields()[f.length];
        return new DataSet(new RowMeta(f), out);
    }

    public DataSet addFields(String[] exprs, String[] aliases) {
        return compute(Arrays.asList(exprs), Arrays.asList(aliases), true);
    }

    public DataSet addNullField(String... names) {
        List<Field> fields = new ArrayList<>(Arrays.asList(rowMeta.getFields()));
        for (String n : names) {
            fields.add(new Field(n, DataType.NullType));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            out.add(Arrays.copyOf(r, fields.size()));
        }
        return new DataSet(new RowMeta(fields), out);
    }

    public DataSet removeFields(String... names) {
        Set<String> drop = new HashSet<>();
        for (String n : names) {
            for (String s : split(n)) {
                drop.add(s.toLowerCase(Locale.ROOT));
            }
        }
        List<String> keep = new ArrayList<>();
        for (String f : rowMeta.getFieldNames()) {
            if (!drop.contains(f.toLowerCase(Locale.ROOT))) {
                keep.add(f);
            }
        }
        return compute(keep, keep, false);
    }

    public DataSet updateField(String field, String expr) {
        int idx = rowMeta.getFieldIndex(field);
        Expr.Node node = Expr.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] r = row.clone();
            r[idx] = rowMeta.getDataType(idx).convertValue(node.eval(vars(row)));
            out.add(r);
        }
        return new DataSet(rowMeta, out);
    }

    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    public DataSet filter(String expr, Map<String, Object> params) {
        Expr.Node node = Expr.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            Function<String, Object> v = vars(row);
            if (Expr.truth(node.eval(params == null ? v : n -> params.containsKey(n) ? params.get(n) : v.apply(n)))) {
                out.add(row);
            }
        }
        return new DataSet(rowMeta, out);
    }

    /** One data set per filter (a row goes to the first it meets), and the other rows last when wanted. */
    public DataSet[] splitByFilter(String[] filters, boolean includeOthers) {
        List<List<Object[]>> parts = new ArrayList<>();
        List<Expr.Node> nodes = new ArrayList<>();
        for (String f : filters) {
            nodes.add(Expr.parse(f));
            parts.add(new ArrayList<>());
        }
        List<Object[]> others = new ArrayList<>();
        for (Object[] row : rows) {
            int i = 0;
            while (i < nodes.size() && !Expr.truth(nodes.get(i).eval(vars(row)))) {
                i++;
            }
            (i < nodes.size() ? parts.get(i) : others).add(row);
        }
        if (includeOthers) {
            parts.add(others);
        }
        DataSet[] out = new DataSet[parts.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = new DataSet(rowMeta, parts.get(i));
        }
        return out;
    }

    public DataSet filter(FilterFunction f) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (f.test(new PersistedArrayRow(rowMeta, row))) {
                out.add(row);
            }
        }
        return new DataSet(rowMeta, out);
    }

    public DataSet orderBy(String[] items) {
        Comparator<Object[]> cmp = null;
        for (String text : items) {
            for (String item : split(text)) {
                String[] p = item.trim().split("\\s+");
                int idx = rowMeta.getFieldIndex(p[0]);
                boolean desc = p.length > 1 && p[1].equalsIgnoreCase("desc");
                Comparator<Object[]> c = (a, b) -> Expr.compare(a[idx], b[idx]);
                if (desc) {
                    c = c.reversed();
                }
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
        }
        List<Object[]> out = new ArrayList<>(rows);
        if (cmp != null) {
            out.sort(cmp);
        }
        return new DataSet(rowMeta, out);
    }

    public DataSet orderBy(String items) {
        return orderBy(new String[] {items});
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (seen.add(key(row, null))) {
                out.add(row);
            }
        }
        return new DataSet(rowMeta, out);
    }

    /** The values of a row (at the given columns) in a form fit for equality. */
    static List<Object> key(Object[] row, int[] cols) {
        List<Object> k = new ArrayList<>();
        int n = cols == null ? row.length : cols.length;
        for (int i = 0; i < n; i++) {
            Object v = row[cols == null ? i : cols[i]];
            if (v instanceof Number) {
                v = new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
            } else if (v instanceof java.util.Date) {
                v = ((java.util.Date) v).getTime();
            }
            k.add(v);
        }
        return k;
    }

    public DataSet top(int n) {
        return new DataSet(rowMeta, new ArrayList<>(rows.subList(0, Math.min(n, rows.size()))));
    }

    public DataSet limit(int start, int length) {
        int from = Math.min(start, rows.size());
        return new DataSet(rowMeta, new ArrayList<>(rows.subList(from, Math.min(from + length, rows.size()))));
    }

    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rows);
        Field[] fields = rowMeta.getFields().clone();
        for (DataSet o : others) {
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].getDataType() == DataType.NullType && o.rowMeta.getDataType(i) != DataType.NullType) {
                    fields[i] = new Field(fields[i].getName(), o.rowMeta.getDataType(i));
                }
            }
            for (Object[] r : o.rows) {
                out.add(Arrays.copyOf(r, fields.length));
            }
        }
        for (int i = 0; i < fields.length; i++) {
            for (Object[] r : out) {
                r[i] = fields[i].getDataType().convertValue(r[i]);
            }
        }
        return new DataSet(new RowMeta(fields), out);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, JoinType.LEFT);
    }

    public JoinDataSet fullJoin(DataSet right) {
        return new JoinDataSet(this, right, JoinType.FULL);
    }

    public GroupbyDataSet groupBy(String... keys) {
        return new GroupbyDataSet(this, keys == null ? new String[0] : keys);
    }

    public GroupbyDataSet groupBy() {
        return new GroupbyDataSet(this, new String[0]);
    }

    /** The number of rows with a value in field (of distinct values when distinct). */
    public int count(String field, boolean distinct) {
        int idx = rowMeta.getFieldIndex(field);
        Set<List<Object>> seen = new LinkedHashSet<>();
        int n = 0;
        for (Object[] r : rows) {
            if (r[idx] != null && (!distinct || seen.add(key(r, new int[] {idx})))) {
                n++;
            }
        }
        return n;
    }

    /**
     * The hint is ignored in this stub, and the rows stay in Algo's static map for the life of the
     * process. On the platform, the CacheHint settings, such as its timeout, apply to the cache.
     */
    public CachedDataSet cache(CacheHint hint) {
        return Algo.cache(rowMeta, new ArrayList<>(rows));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(rowMeta.toString());
        for (Object[] r : rows) {
            sb.append('\n').append(Arrays.toString(r));
        }
        return sb.toString();
    }
}

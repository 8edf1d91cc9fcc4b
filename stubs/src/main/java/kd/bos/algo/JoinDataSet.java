/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** A join of two data sets being set up: on(...) pairs, select(...) columns, finish(). */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    /** Columns named from either side (the left side first). */
    public JoinDataSet select(String... fields) {
        List<String> l = new ArrayList<>();
        List<String> r = new ArrayList<>();
        for (String text : fields) {
            for (String f : DataSet.split(text)) {
                String name = DataSet.alias(f)[0];
                // an expression is computed over the left side's fields
                (left.getRowMeta().getFieldIndex(name, false) >= 0 || !name.matches("[\\w.$]+") ? l : r).add(f);
            }
        }
        return select(l.toArray(new String[0]), r.toArray(new String[0]));
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        if (leftFields == null) {
            leftFields = lm.getFieldNames();
            Set<String> names = new HashSet<>();
            for (String n : leftFields) {
                names.add(n.toLowerCase(Locale.ROOT));
            }
            List<String> r = new ArrayList<>();
            for (String n : rm.getFieldNames()) {
                if (!names.contains(n.toLowerCase(Locale.ROOT))) {
                    r.add(n);
                }
            }
            rightFields = r.toArray(new String[0]);
        }
        int[] lk = new int[on.size()];
        int[] rk = new int[on.size()];
        for (int i = 0; i < on.size(); i++) {
            lk[i] = lm.getFieldIndex(on.get(i)[0]);
            rk[i] = rm.getFieldIndex(on.get(i)[1]);
        }
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : right.getRows()) {
            List<Object> k = DataSet.key(r, rk);
            if (!k.contains(null)) {
                index.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
        }
        int ln = lm.getFieldCount();
        List<Object[]> pairs = new ArrayList<>();
        Set<Object[]> matchedRight = new HashSet<>();
        for (Object[] l : left.getRows()) {
            List<Object> k = DataSet.key(l, lk);
            List<Object[]> matches = k.contains(null) ? null : index.get(k);
            if (matches != null) {
                for (Object[] r : matches) {
                    pairs.add(concat(l, r, ln, rm.getFieldCount()));
                    matchedRight.add(r);
                }
            } else if (type == JoinType.LEFT || type == JoinType.FULL) {
                pairs.add(concat(l, null, ln, rm.getFieldCount()));
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (Object[] r : right.getRows()) {
                if (!matchedRight.contains(r)) {
                    pairs.add(concat(null, r, ln, rm.getFieldCount()));
                }
            }
        }
        List<Field> both = new ArrayList<>(Arrays.asList(lm.getFields()));
        for (Field f : rm.getFields()) {
            both.add(new Field("r$$" + f.getName(), f.getDataType()));
        }
        DataSet joined = new DataSet(new RowMeta(both), pairs);
        List<String> items = new ArrayList<>();
        for (String f : leftFields) {
            for (String item : DataSet.split(f)) {
                // an expression may also read the right side's fields (those the left side lacks)
                String[] a = DataSet.alias(item);
                if (lm.getFieldIndex(a[0], false) < 0 && !a[0].matches("[\\w.$]+")) {
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("[A-Za-z_][\\w$]*").matcher(a[0]);
                    StringBuffer sb = new StringBuffer();
                    while (m.find()) {
                        String n = m.group();
                        m.appendReplacement(sb, lm.getFieldIndex(n, false) < 0 && rm.getFieldIndex(n, false) >= 0 ? "r\\$\\$" + n : n);
                    }
                    item = m.appendTail(sb) + " as " + a[1];
                }
                items.add(item);
            }
        }
        for (String f : rightFields) {
            for (String item : DataSet.split(f)) {
                String[] a = DataSet.alias(item);
                items.add("r$$" + a[0] + " as " + a[1]);
            }
        }
        return joined.select(items.toArray(new String[0]));
    }

    private static Object[] concat(Object[] l, Object[] r, int ln, int rn) {
        Object[] out = new Object[ln + rn];
        if (l != null) {
            System.arraycopy(l, 0, out, 0, ln);
        }
        if (r != null) {
            System.arraycopy(r, 0, out, ln, rn);
        }
        return out;
    }
}

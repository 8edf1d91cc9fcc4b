/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Expr;
import kd.bos.orm.ORMHint;

/**
 * A condition on a property path (dotted through references and entry rows), with nested
 * conditions joined by and/or. {@link #of} takes an expression text with ? parameters.
 */
public class QFilter implements Serializable {
    private String property;
    private String cp;
    private Object value;
    private String expression;
    private Object[] params;
    private transient Expr.Node node;
    private boolean expressValue;
    private QFilter joinFilter;
    private ORMHint.JoinHint joinHint;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    /** With isExpressValue the value names another property to compare with. */
    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        this(property, cp, value);
        this.expressValue = isExpressValue;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    private QFilter() {
    }

    /** A condition written as text; each ? takes the next parameter. */
    public static QFilter of(String expression, Object... params) {
        QFilter f = new QFilter();
        f.expression = expression;
        f.params = params == null ? new Object[0] : params;
        f.property = expression;
        f.cp = "expr";
        return f;
    }

    /** A join to a property of the same entity: an inner join keeps the objects that meet the filter. */
    public static QFilter join(String property, String joinProperty, QFilter filter, ORMHint.JoinHint hint, boolean ignored) {
        QFilter f = new QFilter(property, "join", joinProperty);
        f.joinFilter = filter;
        f.joinHint = hint;
        return f;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    public String getProperty() { return property; }
    public void __setProperty(String property) { this.property = property; }
    public String getCP() { return cp; }
    public Object getValue() { return value; }
    public void __setValue(Object value) { this.value = value; }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(this, "and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(this, "or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The filter as separate conditions that all must hold (as it is when it has an or). */
    public QFilter[] recombine() {
        for (QFilterNest n : nests) {
            if (!"and".equals(n.op)) {
                return new QFilter[] {this};
            }
        }
        List<QFilter> out = new ArrayList<>();
        QFilter head = copy();
        head.nests.clear();
        out.add(head);
        for (QFilterNest n : nests) {
            out.addAll(java.util.Arrays.asList(n.filter.recombine()));
        }
        return out.toArray(new QFilter[0]);
    }

    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> out = new ArrayList<>();
        for (QFilterNest n : nests) {
            out.add(n);
            if (recursive) {
                out.addAll(n.filter.getNests(true));
            }
        }
        return out;
    }

    public QFilter copy() {
        QFilter f = fromSerializedString(toSerializedString());
        f.value = value;
        return f;
    }

    public String toSerializedString() {
        return JSON.toJSONString(toJson());
    }

    private Map<String, Object> toJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("p", property);
        m.put("c", cp);
        m.put("v", value instanceof QEmptyValue ? null : value);
        m.put("t", value instanceof Date ? "date" : null); // a date is written as its time: read back as a date
        m.put("e", expression);
        m.put("x", expressValue);
        m.put("a", params);
        if (joinFilter != null) {
            m.put("j", joinFilter.toJson());
            m.put("h", joinHint.name());
        }
        List<Object> ns = new ArrayList<>();
        for (QFilterNest n : nests) {
            Map<String, Object> nm = new LinkedHashMap<>();
            nm.put("op", n.op);
            nm.put("f", n.filter.toJson());
            ns.add(nm);
        }
        m.put("n", ns);
        return m;
    }

    private static QFilter fromJson(JSONObject m) {
        QFilter f = new QFilter();
        f.property = m.getString("p");
        f.cp = m.getString("c");
        f.value = "date".equals(m.getString("t")) ? m.getDate("v") : m.get("v");
        f.expression = m.getString("e");
        f.expressValue = Boolean.TRUE.equals(m.getBoolean("x"));
        JSONArray a = m.getJSONArray("a");
        f.params = a == null ? null : a.toArray();
        if (m.containsKey("j")) {
            f.joinFilter = fromJson(m.getJSONObject("j"));
            f.joinHint = ORMHint.JoinHint.valueOf(m.getString("h"));
        }
        JSONArray ns = m.getJSONArray("n");
        if (ns != null) {
            for (int i = 0; i < ns.size(); i++) {
                JSONObject nm = ns.getJSONObject(i);
                f.nests.add(new QFilterNest(f, nm.getString("op"), fromJson(nm.getJSONObject("f"))));
            }
        }
        return f;
    }

    /** The property paths this filter and its nests read. */
    public List<String> getPaths() {
        List<String> out = new ArrayList<>();
        if (expression != null) {
            Expr.parse(expression, params, out);
        } else if (joinFilter != null) {
            if (joinHint == ORMHint.JoinHint.INNER) {
                out.addAll(joinFilter.getPaths());
            }
        } else if (property != null) {
            out.add(property);
            if (expressValue) {
                out.add(String.valueOf(value));
            }
        }
        for (QFilterNest n : nests) {
            out.addAll(n.filter.getPaths());
        }
        return out;
    }

    /** Evaluates the filter with the values the paths have (vars gives the value of a path). */
    public boolean test(Function<String, Object> vars) {
        boolean r = testSelf(vars);
        for (QFilterNest n : nests) {
            r = "or".equals(n.op) ? r || n.filter.test(vars) : r && n.filter.test(vars);
        }
        return r;
    }

    private boolean testSelf(Function<String, Object> vars) {
        if (expression != null) {
            if (node == null) {
                node = Expr.parse(expression, params, null);
            }
            return Expr.truth(node.eval(vars));
        }
        if (joinFilter != null) {
            return joinHint != ORMHint.JoinHint.INNER || joinFilter.test(vars);
        }
        Object left = property != null && property.matches("-?\\d+(\\.\\d+)?") ? property : vars.apply(property);
        Object right = expressValue ? vars.apply(String.valueOf(value)) : value instanceof QFilter ? null : value;
        switch (cp) {
            case "is null":
                return left == null || "".equals(left);
            case "is not null":
                return left != null && !"".equals(left);
            case "in":
            case "not in": {
                boolean found = false;
                if (left != null) {
                    for (Object o : kd.bos.algo.Expr.flatten(right)) {
                        if (o != null && Expr.compare(left, o) == 0) {
                            found = true;
                            break;
                        }
                    }
                }
                return found == "in".equals(cp);
            }
            case "like":
            case "not like":
                return left != null && right != null
                        && left.toString().matches("(?s)" + right.toString().replace("%", ".*").replace("_", ".")) == "like".equals(cp);
            case "ftlike":
                return left != null && right != null && left.toString().contains(right.toString());
            default:
                break;
        }
        if (right instanceof QEmptyValue) {
            right = null;
        }
        if (left == null || right == null) {
            boolean leftEmpty = left == null || "".equals(left) || left instanceof Number && ((Number) left).doubleValue() == 0;
            boolean rightEmpty = right == null || "".equals(right) || right instanceof Number && ((Number) right).doubleValue() == 0;
            if ("=".equals(cp)) {
                return leftEmpty && rightEmpty;
            }
            if ("!=".equals(cp) || "<>".equals(cp)) {
                return leftEmpty != rightEmpty;
            }
            return false;
        }
        if (left instanceof Date && right instanceof String || right instanceof Date && left instanceof String) {
            return false;
        }
        int c = Expr.compare(left, right);
        switch (cp) {
            case "=": return c == 0;
            case "!=":
            case "<>": return c != 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            default: throw new IllegalArgumentException("Unknown compare type " + cp);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(expression != null ? expression : property + " " + cp + " " + value);
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.op).append(" (").append(n.filter).append(')');
        }
        return sb.toString();
    }

    /** A nested filter and how it joins its parent. */
    public static class QFilterNest implements Serializable {
        private final QFilter owner;
        private final String op;
        private final QFilter filter;

        QFilterNest(QFilter owner, String op, QFilter filter) {
            this.owner = owner;
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() { return filter; }
        public String getOp() { return op; }

        public void remove() {
            owner.nests.remove(this);
        }
    }
}

/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The small expression language of data set strings and QFilter.of: field names (dotted paths),
 * literals (0L, 'A', numbers, null, true/false, ? parameters), = == != <> < > <= >=, is [not] null,
 * [not] in (...), [not] like, and or not, + - * /, cast(x as type), abs, case when.
 */
public final class Expr {
    public interface Node {
        Object eval(Function<String, Object> vars);
    }

    private final String s;
    private final Object[] params;
    private int pos;
    private int paramIndex;
    /** Every field name the expression reads. */
    private final List<String> names = new ArrayList<>();

    private Expr(String s, Object[] params) {
        this.s = s;
        this.params = params == null ? new Object[0] : params;
    }

    public static Node parse(String text) {
        return parse(text, null, null);
    }

    /** Parses text; ? takes the next of params; the field names read go into names when given. */
    public static Node parse(String text, Object[] params, List<String> names) {
        Expr p = new Expr(text, params);
        Node n = p.or();
        p.ws();
        if (p.pos < p.s.length()) {
            throw new IllegalArgumentException("Unexpected '" + p.s.substring(p.pos) + "' in: " + text);
        }
        if (names != null) {
            names.addAll(p.names);
        }
        return n;
    }

    public static Object eval(String text, Function<String, Object> vars) {
        return parse(text).eval(vars);
    }

    // ---- parser ----

    private void ws() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
            pos++;
        }
    }

    private boolean sym(String t) {
        ws();
        if (s.startsWith(t, pos)) {
            pos += t.length();
            return true;
        }
        return false;
    }

    private boolean word(String w) {
        ws();
        int end = pos + w.length();
        if (s.regionMatches(true, pos, w, 0, w.length()) && (end >= s.length() || !isIdent(s.charAt(end)))) {
            pos = end;
            return true;
        }
        return false;
    }

    private static boolean isIdent(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$';
    }

    private Node or() {
        Node l = and();
        while (word("or")) {
            Node a = l;
            Node b = and();
            l = v -> truth(a.eval(v)) || truth(b.eval(v));
        }
        return l;
    }

    private Node and() {
        Node l = not();
        while (word("and")) {
            Node a = l;
            Node b = not();
            l = v -> truth(a.eval(v)) && truth(b.eval(v));
        }
        return l;
    }

    private Node not() {
        if (word("not")) {
            Node a = not();
            return v -> !truth(a.eval(v));
        }
        return cmp();
    }

    private Node cmp() {
        Node l = add();
        int save = pos;
        if (word("is")) {
            boolean neg = word("not");
            if (!word("null")) {
                throw new IllegalArgumentException("null expected in: " + s);
            }
            return v -> (l.eval(v) == null) != neg;
        }
        boolean neg = word("not");
        if (word("in")) {
            if (!sym("(")) {
                throw new IllegalArgumentException("( expected in: " + s);
            }
            List<Node> items = new ArrayList<>();
            if (!sym(")")) {
                do {
                    items.add(add());
                } while (sym(","));
                sym(")");
            }
            return v -> {
                Object x = l.eval(v);
                if (x == null) {
                    return false;
                }
                for (Node n : items) {
                    for (Object o : flatten(n.eval(v))) {
                        if (compare(x, o) == 0) {
                            return !neg;
                        }
                    }
                }
                return neg;
            };
        }
        if (word("like")) {
            Node r = add();
            return v -> {
                Object x = l.eval(v);
                Object p = r.eval(v);
                return x != null && p != null && like(x.toString(), p.toString()) != neg;
            };
        }
        if (neg) {
            pos = save;
            return l;
        }
        String[] ops = {"==", "!=", "<>", "<=", ">=", "=", "<", ">"};
        ws();
        for (String op : ops) {
            if (s.startsWith(op, pos)) {
                pos += op.length();
                Node r = add();
                return v -> {
                    Object a = l.eval(v);
                    Object b = r.eval(v);
                    boolean eq = op.equals("=") || op.equals("==");
                    boolean ne = op.equals("!=") || op.equals("<>");
                    if (a == null || b == null) {
                        return eq ? a == b : ne && a != b;
                    }
                    int c = compare(a, b);
                    switch (op) {
                        case "<": return c < 0;
                        case ">": return c > 0;
                        case "<=": return c <= 0;
                        case ">=": return c >= 0;
                        default: return eq == (c == 0);
                    }
                };
            }
        }
        return l;
    }

    private Node add() {
        Node l = mul();
        while (true) {
            ws();
            if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                char op = s.charAt(pos++);
                Node a = l;
                Node b = mul();
                l = v -> arith(op, a.eval(v), b.eval(v));
            } else {
                return l;
            }
        }
    }

    private Node mul() {
        Node l = unary();
        while (true) {
            ws();
            if (pos < s.length() && (s.charAt(pos) == '*' || s.charAt(pos) == '/' || s.charAt(pos) == '%')) {
                char op = s.charAt(pos++);
                Node a = l;
                Node b = unary();
                l = v -> arith(op, a.eval(v), b.eval(v));
            } else {
                return l;
            }
        }
    }

    private Node unary() {
        if (sym("-")) {
            Node a = unary();
            return v -> arith('-', 0L, a.eval(v));
        }
        return primary();
    }

    private Node primary() {
        ws();
        if (pos >= s.length()) {
            throw new IllegalArgumentException("Unexpected end of: " + s);
        }
        char c = s.charAt(pos);
        if (c == '(') {
            pos++;
            Node n = or();
            if (!sym(")")) {
                throw new IllegalArgumentException(") expected in: " + s);
            }
            return n;
        }
        if (c == '\'' || c == '"') {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < s.length()) {
                char ch = s.charAt(pos++);
                if (ch == c) {
                    if (pos < s.length() && s.charAt(pos) == c) {
                        sb.append(c);
                        pos++;
                        continue;
                    }
                    break;
                }
                sb.append(ch);
            }
            String str = sb.toString();
            return v -> str;
        }
        if (c == '?') {
            pos++;
            Object p = params[paramIndex++];
            return v -> p;
        }
        if (Character.isDigit(c) || c == '.' && pos + 1 < s.length() && Character.isDigit(s.charAt(pos + 1))) {
            int start = pos;
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                pos++;
            }
            String num = s.substring(start, pos);
            Object val;
            if (pos < s.length() && (s.charAt(pos) == 'L' || s.charAt(pos) == 'l')) {
                pos++;
                val = Long.valueOf(num);
            } else if (num.contains(".")) {
                val = new BigDecimal(num);
            } else {
                long l = Long.parseLong(num);
                val = l == (int) l ? (Object) (int) l : (Object) l;
            }
            return v -> val;
        }
        if (word("null")) {
            return v -> null;
        }
        if (word("true")) {
            return v -> Boolean.TRUE;
        }
        if (word("false")) {
            return v -> Boolean.FALSE;
        }
        if (word("case")) {
            List<Node[]> whens = new ArrayList<>();
            Node subject = null;
            ws();
            if (!s.regionMatches(true, pos, "when", 0, 4)) {
                subject = add();
            }
            while (word("when")) {
                Node w = or();
                if (!word("then")) {
                    throw new IllegalArgumentException("then expected in: " + s);
                }
                whens.add(new Node[] {w, or()});
            }
            Node other = word("else") ? or() : v -> null;
            word("end");
            Node subj = subject;
            return v -> {
                Object sv = subj == null ? null : subj.eval(v);
                for (Node[] w : whens) {
                    Object t = w[0].eval(v);
                    if (subj == null ? truth(t) : sv != null && t != null && compare(sv, t) == 0) {
                        return w[1].eval(v);
                    }
                }
                return other.eval(v);
            };
        }
        int start = pos;
        while (pos < s.length() && isIdent(s.charAt(pos))) {
            pos++;
        }
        if (start == pos) {
            throw new IllegalArgumentException("Unexpected '" + s.substring(pos) + "' in: " + s);
        }
        String name = s.substring(start, pos);
        if (sym("(")) {
            return function(name.toLowerCase(Locale.ROOT));
        }
        names.add(name);
        return v -> v.apply(name);
    }

    private Node function(String fn) {
        if (fn.equals("cast") || fn.equals("convert")) {
            Node a = or();
            String type = "decimal";
            if (word("as") || sym(",")) {
                ws();
                int start = pos;
                while (pos < s.length() && s.charAt(pos) != ')') {
                    pos++;
                }
                type = s.substring(start, pos).trim().toLowerCase(Locale.ROOT);
            }
            sym(")");
            String t = type;
            return v -> cast(a.eval(v), t);
        }
        List<Node> args = new ArrayList<>();
        if (!sym(")")) {
            do {
                args.add(or());
            } while (sym(","));
            sym(")");
        }
        switch (fn) {
            case "abs":
                return v -> {
                    Object x = args.get(0).eval(v);
                    return x == null ? null : x instanceof BigDecimal ? ((BigDecimal) x).abs()
                            : x instanceof Number ? (Object) Math.abs(((Number) x).longValue()) : toDecimal(x).abs();
                };
            case "isnull":
            case "ifnull":
            case "coalesce":
            case "nvl":
                return v -> {
                    for (Node n : args) {
                        Object x = n.eval(v);
                        if (x != null) {
                            return x;
                        }
                    }
                    return null;
                };
            case "concat":
                return v -> {
                    StringBuilder sb = new StringBuilder();
                    for (Node n : args) {
                        Object x = n.eval(v);
                        sb.append(x == null ? "" : x);
                    }
                    return sb.toString();
                };
            case "round":
                return v -> {
                    Object x = args.get(0).eval(v);
                    int scale = args.size() > 1 ? ((Number) args.get(1).eval(v)).intValue() : 0;
                    return x == null ? null : toDecimal(x).setScale(scale, RoundingMode.HALF_UP);
                };
            default:
                throw new IllegalArgumentException("Unknown function " + fn + " in: " + s);
        }
    }

    // ---- values ----

    public static boolean truth(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        return o != null && ("1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString()));
    }

    /** The values of a collection, array or single value, nested ones flattened (for "in"). */
    public static List<Object> flatten(Object o) {
        List<Object> out = new ArrayList<>();
        if (o instanceof Iterable) {
            for (Object x : (Iterable<?>) o) {
                out.addAll(flatten(x));
            }
        } else if (o instanceof Object[]) {
            out.addAll(flatten(Arrays.asList((Object[]) o)));
        } else if (o instanceof long[]) {
            for (long x : (long[]) o) {
                out.add(x);
            }
        } else if (o instanceof int[]) {
            for (int x : (int[]) o) {
                out.add(x);
            }
        } else {
            out.add(o);
        }
        return out;
    }

    private static BigDecimal toDecimal(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (o instanceof DynamicObject) {
            return toDecimal(((DynamicObject) o).getPkValue());
        }
        String t = o.toString().trim();
        return t.isEmpty() ? BigDecimal.ZERO : new BigDecimal(t);
    }

    private static boolean integral(Object o) {
        return o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte;
    }

    private static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return a.toString() + b;
        }
        if (integral(a) && integral(b) && op != '/') {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            return op == '+' ? x + y : op == '-' ? x - y : op == '*' ? x * y : x % y;
        }
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(b);
        switch (op) {
            case '+': return x.add(y);
            case '-': return x.subtract(y);
            case '*': return x.multiply(y);
            case '%': return x.remainder(y);
            default:
                if (y.signum() == 0) {
                    return null;
                }
                return x.divide(y, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
    }

    static Object cast(Object x, String type) {
        if (x == null) {
            return null;
        }
        if (type.startsWith("decimal") || type.startsWith("numeric") || type.startsWith("double")) {
            return toDecimal(x);
        }
        if (type.startsWith("long") || type.startsWith("bigint")) {
            return toDecimal(x).longValue();
        }
        if (type.startsWith("int")) {
            return toDecimal(x).intValue();
        }
        if (type.startsWith("string") || type.startsWith("varchar") || type.startsWith("char")) {
            return x.toString();
        }
        if (type.startsWith("bool")) {
            return truth(x);
        }
        return x;
    }

    /** Compares two values the way a query does: numbers by value, text with numbers by value, objects by id. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Number || b instanceof Number) {
            if (a instanceof Number && b instanceof Number || isNum(a) && isNum(b)) {
                return toDecimal(a).compareTo(toDecimal(b));
            }
            return a.toString().compareTo(b.toString());
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean isNum(Object o) {
        if (o instanceof Number) {
            return true;
        }
        String t = o.toString().trim();
        return !t.isEmpty() && t.matches("-?\\d+(\\.\\d+)?");
    }

    static boolean like(String text, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(java.util.regex.Pattern.quote(String.valueOf(ch)));
            }
        }
        return text.matches("(?s)" + re);
    }
}

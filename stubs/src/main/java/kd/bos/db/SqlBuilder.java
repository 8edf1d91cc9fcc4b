/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** SQL text with its parameters, built piece by piece. */
public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /** Pieces are joined with a space (none is added where one already is). */
    private void space(String part) {
        if (sql.length() > 0 && !Character.isWhitespace(sql.charAt(sql.length() - 1)) && part != null
                && !part.isEmpty() && !Character.isWhitespace(part.charAt(0))) {
            sql.append(' ');
        }
    }

    public SqlBuilder append(String part, Object... partParams) {
        space(part);
        sql.append(part);
        if (partParams != null) {
            params.addAll(Arrays.asList(partParams));
        }
        return this;
    }

    /** Appends "text IN (?, ...)" with one parameter per value. */
    public SqlBuilder appendIn(String text, Object[] values) {
        space(text);
        sql.append(text).append(" IN (");
        if (values == null || values.length == 0) {
            sql.append("NULL");
        } else {
            for (int i = 0; i < values.length; i++) {
                sql.append(i == 0 ? "?" : ",?");
                params.add(values[i]);
            }
        }
        sql.append(')');
        return this;
    }

    public SqlBuilder appendIn(String text, Collection<?> values) {
        return appendIn(text, values == null ? null : values.toArray());
    }

    public SqlBuilder appendIn(String text, long[] values) {
        return appendIn(text, Arrays.stream(values).boxed().toArray());
    }

    public String getSQL() { return sql.toString(); }
    public Object[] getParams() { return params.toArray(); }
    public boolean isEmpty() { return sql.length() == 0; }

    @Override
    public String toString() {
        return sql.toString();
    }
}

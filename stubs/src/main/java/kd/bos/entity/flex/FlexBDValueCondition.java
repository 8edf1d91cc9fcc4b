/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.flex;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;

/** A filter on base data values, kept as JSON. */
public class FlexBDValueCondition {
    private FilterCondition filterCondition = new FilterCondition();

    public FilterCondition getFilterCondition() { return filterCondition; }
    public void setFilterCondition(FilterCondition filterCondition) { this.filterCondition = filterCondition; }

    /** The condition as one expression, e.g. "number = 'A01' and enable in ('1','2')"; empty when none. */
    public String buildFullFormula(MainEntityType entityType) {
        StringBuilder sb = new StringBuilder();
        for (FilterCondition.SimpleFilterRow row : filterCondition.getFilterRow()) {
            if (sb.length() > 0) {
                sb.append(" and ");
            }
            String cp = row.getCompareType();
            boolean multi = "in".equalsIgnoreCase(cp) || "not in".equalsIgnoreCase(cp);
            sb.append(row.getFieldName()).append(' ').append(cp).append(' ');
            if (multi) {
                sb.append('(');
                for (int i = 0; i < row.getValue().size(); i++) {
                    sb.append(i == 0 ? "" : ",").append(literal(row.getValue().get(i)));
                }
                sb.append(')');
            } else {
                sb.append(row.getValue().isEmpty() ? "null" : literal(row.getValue().get(0)));
            }
        }
        return sb.toString();
    }

    private static String literal(Object v) {
        return v instanceof Number ? v.toString() : "'" + String.valueOf(v).replace("'", "''") + "'";
    }
}

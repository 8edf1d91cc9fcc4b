/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** Turns a FilterCondition into a QFilter. */
public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreUnknownField) {
        qFilter = null;
        for (FilterCondition.SimpleFilterRow row : condition.getFilterRow()) {
            String cp = row.getCompareType();
            boolean multi = "in".equalsIgnoreCase(cp) || "not in".equalsIgnoreCase(cp);
            Object value = multi ? row.getValue() : (row.getValue().isEmpty() ? null : row.getValue().get(0));
            QFilter f = new QFilter(row.getFieldName(), cp, value);
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    public QFilter getQFilter() { return qFilter; }
    public MainEntityType getEntityType() { return entityType; }
}

/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** The filter of a report query: the values of the filter fields and common filters per entity. */
public class FilterInfo {
    private final Map<String, FilterItemInfo> items = new LinkedHashMap<>();
    private final Map<String, List<QFilter>> commFilters = new HashMap<>();

    public void addFilterItem(String propName, Object value) {
        items.put(propName.toLowerCase(), new FilterItemInfo(propName, value));
    }

    public List<FilterItemInfo> getFilterItems() {
        return new ArrayList<>(items.values());
    }

    public FilterItemInfo getFilterItem(String propName) {
        FilterItemInfo item = items.get(propName.toLowerCase());
        return item == null ? new FilterItemInfo(propName, null) : item;
    }

    public Object getValue(String propName) {
        return getFilterItem(propName).getValue();
    }

    public DynamicObject getDynamicObject(String propName) {
        Object v = getValue(propName);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        Object v = getValue(propName);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public long getLong(String propName) {
        Object v = getValue(propName);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v instanceof Number ? ((Number) v).longValue() : v == null || "".equals(v) ? 0L : Long.parseLong(v.toString());
    }

    public boolean getBoolean(String propName) {
        Object v = getValue(propName);
        return v instanceof Boolean ? (Boolean) v : v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public String getString(String propName) {
        Object v = getValue(propName);
        return v == null ? null : v.toString();
    }

    public boolean containProp(String propName) {
        return items.containsKey(propName.toLowerCase());
    }

    /** Replaces the common filters: one filter per entity. */
    public void setCommFilter(Map<String, QFilter> filters) {
        commFilters.clear();
        filters.forEach(this::addCommFilter);
    }

    public Map<String, List<QFilter>> getCommFilters() {
        return commFilters;
    }

    /** The common filters per entity, joined by "and". */
    public Map<String, QFilter> getCommFilter() {
        Map<String, QFilter> m = new HashMap<>();
        for (String entity : commFilters.keySet()) {
            QFilter f = getCommFilter(entity);
            if (f != null) {
                m.put(entity, f);
            }
        }
        return m;
    }

    public QFilter getCommFilter(String entity) {
        QFilter joined = null;
        for (QFilter f : commFilters.getOrDefault(entity, new ArrayList<>())) {
            joined = joined == null ? f : joined.and(f);
        }
        return joined;
    }

    public void addCommFilter(String entity, QFilter filter) {
        commFilters.computeIfAbsent(entity, k -> new ArrayList<>()).add(filter);
    }
}

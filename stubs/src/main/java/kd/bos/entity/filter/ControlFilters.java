/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The filters set in a filter control, by field. */
public class ControlFilters {
    private final Map<String, List<ControlFilter>> filtersListMap = new LinkedHashMap<>();

    public void addFilter(String fieldName, List<Object> values) {
        filtersListMap.computeIfAbsent(fieldName, k -> new ArrayList<>()).add(new ControlFilter(fieldName, values));
    }

    public Map<String, List<ControlFilter>> getFiltersListMap() { return filtersListMap; }

    /** The first filter of each field. */
    public Map<String, ControlFilter> getFilters() {
        Map<String, ControlFilter> map = new LinkedHashMap<>();
        filtersListMap.forEach((k, v) -> {
            if (!v.isEmpty()) {
                map.put(k, v.get(0));
            }
        });
        return map;
    }
}

/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;

/** The search of a filter container: the values entered and the filter built from them. */
public class SearchClickEvent extends EventObject {
    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private final Map<String, List<Object>> currentCommonFilter;
    private final FilterParameter filterParameter;

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues,
            Map<String, List<Object>> currentCommonFilter, FilterParameter filterParameter) {
        super(source);
        this.filterValues = filterValues == null ? new HashMap<>() : filterValues;
        this.currentCommonFilter = currentCommonFilter == null ? new HashMap<>() : currentCommonFilter;
        this.filterParameter = filterParameter;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }
}

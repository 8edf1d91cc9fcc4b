/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs extends EventObject {
    private final SearchClickEvent searchClickEvent;
    private final String entryEntity;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent, String entryEntity) {
        super(searchClickEvent.getSource());
        this.searchClickEvent = searchClickEvent;
        this.entryEntity = entryEntity;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return searchClickEvent.getFilterValues();
    }

    /** The values of the common filter item currently set: "FieldName" and "Value". */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        return searchClickEvent.getCurrentCommonFilter();
    }
}

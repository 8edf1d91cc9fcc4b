/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

/** A filter panel: its columns (items), listeners and the filters currently set. */
public class FilterContainer extends Control {
    private final List<Control> items = new ArrayList<>();
    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();
    private final Context context = new Context();
    private String entityId;
    private String billFormId;

    public List<Control> getItems() { return items; }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public Context getContext() { return context; }
    public void addSearchClickListener(SearchClickListener l) { searchClickListeners.add(l); }
    public List<SearchClickListener> getSearchClickListeners() { return searchClickListeners; }
    public void addFilterContainerInitListener(FilterContainerInitListener l) { initListeners.add(l); }
    public List<FilterContainerInitListener> getFilterContainerInitListeners() { return initListeners; }
    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener l) { f7Listeners.add(l); }
    public List<BeforeFilterF7SelectListener> getBeforeF7SelectListeners() { return f7Listeners; }

    public static class Context {
        private ControlFilters controlFilters = new ControlFilters();

        public ControlFilters getControlFilters() { return controlFilters; }
        public void setControlFilters(ControlFilters controlFilters) { this.controlFilters = controlFilters; }
    }

}

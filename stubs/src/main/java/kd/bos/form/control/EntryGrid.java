/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;

/** The grid of an entry; its key is the entry's name. */
public class EntryGrid extends AbstractGrid {
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final Map<Integer, List<String>> hiddenOperateItems = new HashMap<>();
    private List<CellStyle> cellStyles = new ArrayList<>();
    private int pageRow = 50;
    private final Map<String, Map<String, Object>> columnProperties = new HashMap<>();

    public EntryGrid(String key) {
        super(key);
    }

    public String getEntryKey() {
        return key;
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public List<EntryGridBindDataListener> getDataBindListeners() {
        return dataBindListeners;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public void setCellStyle(List<CellStyle> cellStyles) {
        this.cellStyles = cellStyles;
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    /** Hides the given row operation items of one row of the entry. */
    public void hideOperateItems(String entryKey, int row, List<String> items) {
        hiddenOperateItems.put(row, items);
    }

    public Map<Integer, List<String>> getHiddenOperateItems() {
        return hiddenOperateItems;
    }

    /** Sets a property (such as "header") of one column. */
    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.computeIfAbsent(fieldKey, k -> new HashMap<>()).put(property, value);
    }

    public Map<String, Object> getColumnProperties(String fieldKey) {
        return columnProperties.getOrDefault(fieldKey, new HashMap<>());
    }
}

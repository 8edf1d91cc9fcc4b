/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** All the bills of one import before they are read: one source map a bill. */
public class InitImportDataEventArgs extends EventObject {
    private final List<Map<String, Object>> sourceDataList;
    private final Map<Integer, List<String>> cancelMessages = new LinkedHashMap<>();

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList) {
        super(source);
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    public Map<Integer, List<String>> getCancelMessages() {
        return cancelMessages;
    }

    /** Rejects the bill at dataIndex of the source list. */
    public void addCancelMessage(int dataIndex, int rowIndex, int entryRowIndex, String message) {
        cancelMessages.computeIfAbsent(dataIndex, k -> new ArrayList<>()).add(message);
    }
}

/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.CancelEventArgs;

/** One imported bill: its source values (field name to value) and the messages that reject it. */
public class ImportDataEventArgs extends CancelEventArgs {
    private final Map<String, Object> sourceData;
    private final Map<String, Object> option;
    private final Map<Integer, List<String>> cancelMessages = new LinkedHashMap<>();

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option) {
        super(source);
        this.sourceData = sourceData;
        this.option = option == null ? new HashMap<>() : option;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public Map<Integer, List<String>> getCancelMessages() {
        return cancelMessages;
    }

    public void addCancelMessage(Integer rowIndex, int entryRowIndex, String message) {
        cancelMessages.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
    }

    public void setCancelMessages(int rowIndex, int entryRowIndex, List<String> messages) {
        cancelMessages.put(rowIndex, messages);
    }
}

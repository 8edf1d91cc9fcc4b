/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TransferContainer extends Control {
    private Map<String, Object> sourceData;
    private Map<String, Object> selectedSource;
    private List<Object> selectedData = new ArrayList<>();

    public TransferContainer(String key) {
        super(key);
    }

    public void setTransferListData(Map<String, Object> sourceData, Map<String, Object> selectedSource) {
        this.sourceData = sourceData;
        this.selectedSource = selectedSource;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public Map<String, Object> getSelectedSource() {
        return selectedSource;
    }

    public List<Object> getSelectedData() {
        return selectedData;
    }

    public void setSelectedData(List<Object> selectedData) {
        this.selectedData = selectedData;
    }
}

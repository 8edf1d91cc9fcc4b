/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.plugin;

import java.util.List;

/** The fields an operation loads: plug-ins add the keys they read. */
public class PreparePropertysEventArgs {
    private List<String> fieldKeys;

    public PreparePropertysEventArgs(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public List<String> getFieldKeys() { return fieldKeys; }
    public void setFieldKeys(List<String> fieldKeys) { this.fieldKeys = fieldKeys; }
}

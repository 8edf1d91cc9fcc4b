/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

/** Designer metadata of a form: its controls. */
public class FormMetadata {
    private String id;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public List<ControlAp<?>> getItems() { return items; }
}

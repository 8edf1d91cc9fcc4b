/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class AttachmentPanelMapPolicy {
    private final List<Object> items = new ArrayList<>();

    public List<Object> getItems() { return items; }
}

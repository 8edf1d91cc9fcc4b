/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/** A tip shown on a control. */
public class Tips {
    private String type;
    private String link;
    private LocaleString content;
    private boolean showTitle;
    private List<Object> items;

    public Tips(String type, String link, LocaleString content, boolean showTitle, List<Object> items) {
        this.type = type;
        this.link = link;
        this.content = content;
        this.showTitle = showTitle;
        this.items = items;
    }

    public String getType() { return type; }
    public String getLink() { return link; }
    public LocaleString getContent() { return content; }
    public boolean isShowTitle() { return showTitle; }
    public List<Object> getItems() { return items; }
}

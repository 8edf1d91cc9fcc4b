/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.metadata.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/** Designer metadata of a control; createControl gives what the client gets. */
public class ControlAp<T> {
    private String key;
    private LocaleString name;
    private String foreColor;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getForeColor() { return foreColor; }
    public void setForeColor(String foreColor) { this.foreColor = foreColor; }

    public Map<String, Object> createControl() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", key);
        if (name != null) {
            map.put("name", name.getLocaleValue());
        }
        if (foreColor != null) {
            map.put("fc", foreColor);
        }
        return map;
    }
}

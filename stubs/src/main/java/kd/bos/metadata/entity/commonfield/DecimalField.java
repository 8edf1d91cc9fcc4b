/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class DecimalField extends Field {
    private int scale;
    private String dataScope;

    public int getScale() { return scale; }
    public void setScale(int scale) { this.scale = scale; }
    public String getDataScope() { return dataScope; }
    public void setDataScope(String dataScope) { this.dataScope = dataScope; }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> map = super.createEditor();
        map.put("sc", scale);
        map.put("dataScope", dataScope);
        return map;
    }
}

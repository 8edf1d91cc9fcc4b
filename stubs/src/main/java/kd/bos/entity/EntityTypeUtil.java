/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Filter columns of an entity: one per field, with its name and caption. */
public class EntityTypeUtil {
    public List<Map<String, Object>> getFilterColumns(MainEntityType type, boolean includeEntries) {
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, IDataEntityProperty> fields = includeEntries ? type.getAllFields() : type.getFields();
        for (IDataEntityProperty p : fields.values()) {
            Map<String, Object> col = new HashMap<>();
            col.put("fieldName", p.getName());
            col.put("caption", p.getDisplayName().getLocaleValue());
            out.add(col);
        }
        return out;
    }
}

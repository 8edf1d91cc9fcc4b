/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Extended data entities by entity key. */
public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> map = new LinkedHashMap<>();

    public Map<String, List<ExtendedDataEntity>> getExtDataEntityMap() {
        return map;
    }

    public void AddExtendedDataEntities(String entityKey, List<ExtendedDataEntity> entities) {
        map.computeIfAbsent(entityKey, k -> new ArrayList<>()).addAll(entities);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return map.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}

/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metadata.form.FormMetadata;

/** Designer metadata in memory: a form's metadata id is its number; a run may register form metadata. */
public class MetadataDao {
    private static final Map<String, Object> METAS = new ConcurrentHashMap<>();

    public static void register(String id, Object meta) {
        METAS.put(id, meta);
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** The registered metadata; a form with none registered has no controls. */
    public static Object readMeta(String id, MetaCategory category) {
        return METAS.computeIfAbsent(id, k -> {
            FormMetadata f = new FormMetadata();
            f.setId(k);
            return f;
        });
    }
}

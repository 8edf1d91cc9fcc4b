/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Attachments of objects, by entity and object id. */
public class AttachmentServiceHelper {
    private static final Map<String, List<Object>> ATTACHMENTS = new ConcurrentHashMap<>();

    public static void batchRemove(String entity, List<?> pks) {
        for (Object pk : pks) {
            ATTACHMENTS.remove(entity + "/" + pk);
        }
    }

    /** The attachments of one object in one attachment panel, as maps of their fields. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> result = new java.util.ArrayList<>();
        for (Object a : ATTACHMENTS.getOrDefault(formId + "/" + pkId, List.of())) {
            if (attachKey.equals(((Map<String, Object>) a).get("attachKey"))) {
                result.add((Map<String, Object>) a);
            }
        }
        return result;
    }

    /** Adds attachments to one object's attachment panel. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<Object> list = ATTACHMENTS.computeIfAbsent(formId + "/" + pkId, k -> new java.util.concurrent.CopyOnWriteArrayList<>());
        for (Map<String, Object> a : attachments) {
            Map<String, Object> copy = new java.util.HashMap<>(a);
            copy.put("attachKey", attachKey);
            list.add(copy);
        }
    }
}

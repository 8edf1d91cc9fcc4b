/*
 * Copies the attachments of each source bill's attachment panel to the panel with the same key on
 * every target bill mapped to that source.
 */
package kd.fi.fa.business.utils;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 附件复制
 */
public class AttachmentUtils {

    /**
     * 把来源单据附件面板 attachKey 上的附件复制到每张目标单据的同名附件面板
     *
     * @param sourceId2TargetIds 来源单据 id → 目标单据 id
     */
    public static void copyAttachments(String sourceEntity, String targetEntity, String attachKey,
                                       Map<Object, List<Object>> sourceId2TargetIds) {
        // Attachments are read once per source, and that one list is uploaded to every target id;
        // a source with no attachments is skipped, so its targets get no upload call.
        for (Map.Entry<Object, List<Object>> entry : sourceId2TargetIds.entrySet()) {
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(sourceEntity, entry.getKey(), attachKey);
            if (attachments.isEmpty()) {
                continue;
            }
            for (Object targetId : entry.getValue()) {
                AttachmentServiceHelper.upload(targetEntity, targetId, attachKey, attachments);
            }
        }
    }
}

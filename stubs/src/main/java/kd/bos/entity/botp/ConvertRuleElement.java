/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.botp;

/** A conversion rule from one entity to another. */
public class ConvertRuleElement {
    private String id;
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private final AttachmentPanelMapPolicy attachmentPanelMapPolicy = new AttachmentPanelMapPolicy();

    public ConvertRuleElement() {
    }

    public ConvertRuleElement(String id, String sourceEntityNumber, String targetEntityNumber) {
        this.id = id;
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getId() { return id; }
    public String getSourceEntityNumber() { return sourceEntityNumber; }
    public String getTargetEntityNumber() { return targetEntityNumber; }
    public AttachmentPanelMapPolicy getAttachmentPanelMapPolicy() { return attachmentPanelMapPolicy; }
}

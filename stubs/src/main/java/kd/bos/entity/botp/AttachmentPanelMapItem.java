/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.botp;

public class AttachmentPanelMapItem {
    private String sourceAttachmentPanel;
    private String targetAttachmentPanel;

    public String getSourceAttachmentPanel() { return sourceAttachmentPanel; }
    public void setSourceAttachmentPanel(String s) { this.sourceAttachmentPanel = s; }
    public String getTargetAttachmentPanel() { return targetAttachmentPanel; }
    public void setTargetAttachmentPanel(String s) { this.targetAttachmentPanel = s; }
}

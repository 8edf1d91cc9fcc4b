/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.print.api;

public class PrintTask {
    private String formId;
    private String pageId;
    private String printType;
    private String tplId;

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
    public String getPrintType() { return printType; }
    public void setPrintType(String printType) { this.printType = printType; }
    public String getTplId() { return tplId; }
    public void setTplId(String tplId) { this.tplId = tplId; }
}

/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper.print;

/** A print preview is addressed by page, form and template. */
public class NotePrintService {
    public String createPdfUrl(String pageId, String formId, String templateId, Object pkIds, Object params) {
        return "/print/" + pageId + "/" + formId + "/" + templateId + ".pdf";
    }
}

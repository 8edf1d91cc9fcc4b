/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.report.ReportView;

/** Opens a report form. */
public class ReportShowParameter extends FormShowParameter {
    private FormConfig formConfig;
    private ReportQueryParam queryParam;
    private boolean initializing;

    public void beginInit() {
        initializing = true;
        if (getPageId() == null) {
            setPageId("rpt-" + System.nanoTime());
        }
    }

    public void endInit() {
        initializing = false;
    }

    public boolean isInitializing() {
        return initializing;
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    /** A report view, not yet initialized. */
    public ReportView createView() {
        return new ReportView();
    }
}

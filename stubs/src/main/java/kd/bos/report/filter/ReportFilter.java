/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.report.filter;

import kd.bos.form.control.Control;
import kd.bos.mvc.report.ReportView;

/** The filter panel of a report: search runs the query with the filter fields' values. */
public class ReportFilter extends Control {
    public ReportFilter(String key) {
        super(key);
    }

    public void search() {
        ((ReportView) view).search();
    }
}

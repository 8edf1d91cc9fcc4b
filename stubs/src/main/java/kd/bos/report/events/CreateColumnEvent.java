/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.report.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;

public class CreateColumnEvent extends EventObject {
    private final List<AbstractReportColumn> columns;
    private final ReportQueryParam queryParam;

    public CreateColumnEvent(Object source, List<AbstractReportColumn> columns, ReportQueryParam queryParam) {
        super(source);
        this.columns = columns;
        this.queryParam = queryParam;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }
}

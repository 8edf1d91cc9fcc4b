/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.AbstractGrid;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;

/** The grid of a report: its columns and the rows of the last query. */
public class ReportList extends AbstractGrid {
    private final ReportListModel reportModel = new ReportListModel();
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private boolean asynQuery;
    private boolean asyncTotal;
    private boolean showCount = true;

    public ReportList(String key) {
        super(key);
    }

    public IReportListModel getReportModel() {
        return reportModel;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<AbstractReportColumn> columns) {
        this.columns = columns;
    }

    public int getTotalRecords() {
        return reportModel.getRowCount();
    }

    public EntryState getEntryState() {
        return new EntryState(getSelectRows());
    }

    public void setAsynQuery(boolean asynQuery) {
        this.asynQuery = asynQuery;
    }

    public void setAsyncTotal(boolean asyncTotal) {
        this.asyncTotal = asyncTotal;
    }

    public void setShowCount(boolean showCount) {
        this.showCount = showCount;
    }

    public boolean isShowCount() {
        return showCount;
    }

    /** Runs the report's query for the parameter (in place, also when asked to run asynchronously). */
    public void submitTask(ReportQueryParam queryParam, String traceId) {
        ((ReportView) view).runQuery(queryParam);
    }

    /** The selected rows of the grid. */
    public static class EntryState {
        private final int[] selectedRows;

        public EntryState(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }
}

/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.mvc.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;

/** The rows of a report list from its last query. */
public class ReportListModel implements IReportListModel {
    private ReportQueryParam queryParam = new ReportQueryParam();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private String pageId;

    @Override
    public ReportQueryParam getReportQueryParam() {
        return queryParam;
    }

    public void setReportQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public DynamicObject getRowData(int rowIndex) {
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }
}

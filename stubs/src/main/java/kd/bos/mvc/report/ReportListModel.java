/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.mvc.report;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;

/** The rows of a report list from its last query, numbered as the list shows them: a total row first. */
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

    /** Row 0 is the list's total row (the sums of its amounts), the data rows follow from 1. */
    @Override
    public DynamicObject getRowData(int rowIndex) {
        if (rowIndex == 0) {
            DynamicObject total = new DynamicObject(rows.getDynamicObjectType());
            for (DynamicObject row : rows) {
                row.getValues().forEach((k, v) -> {
                    if (v instanceof BigDecimal) {
                        total.set(k, total.getBigDecimal(k).add((BigDecimal) v));
                    }
                });
            }
            return total;
        }
        return rowIndex > 0 && rowIndex <= rows.size() ? rows.get(rowIndex - 1) : null;
    }
}

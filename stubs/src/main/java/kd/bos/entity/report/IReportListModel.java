/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

/** The rows a report list shows. */
public interface IReportListModel {
    ReportQueryParam getReportQueryParam();

    int getRowCount();

    DynamicObject getRowData(int rowIndex);
}

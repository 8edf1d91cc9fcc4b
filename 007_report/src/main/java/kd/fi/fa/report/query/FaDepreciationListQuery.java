/*
 * Supplies the depreciation report in batches through DepreciationRptQueryServiceImpl:
 * queryBatchBy asks the service for the batch split, and query builds a new service per call for
 * the current batch's data. The fromQingAnaly flag is passed to every service created, so its
 * setter takes effect only on later calls. getFieldsByDataSet lists a data set's field aliases.
 */
package kd.fi.fa.report.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.fa.business.service.DepreciationRptQueryServiceImpl;
import kd.sdk.annotation.SdkDeprecated;

public class FaDepreciationListQuery extends AbstractReportListDataPlugin {

    private static final String algoKey = "kd.fi.fa.report.query.FaDepreciationListQuery";
    private boolean fromQingAnaly = false;

    @SdkDeprecated
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        DepreciationRptQueryServiceImpl service = new DepreciationRptQueryServiceImpl(algoKey, queryParam, true, null);
        service.setFromQingAnaly(fromQingAnaly);
        return service.getQueryBatchBy();
    }

    @SdkDeprecated
    @Override
    public DataSet query(ReportQueryParam queryParam, Object select) throws Throwable {
        return _query(queryParam, select);
    }

    private DataSet _query(ReportQueryParam queryParam, Object select) {
        ReportBatchQueryInfo batchQueryInfo = queryParam.byBatchInfo();
        // The last batch is the one whose index equals the count minus 1, e.g. index 2 of 3
        // batches.
        boolean totalLastBatch = batchQueryInfo.getBatchCount() - 1 == batchQueryInfo.getCurrentBatchIndex();// 是否最后一批
        DepreciationRptQueryServiceImpl service = new DepreciationRptQueryServiceImpl(algoKey, queryParam, true, select);
        service.setFromQingAnaly(fromQingAnaly);
        DataSet dataSet = null;
        // When the batch info is not marked as large data, no query runs and null is returned.
        if (batchQueryInfo.isLargeData()) {
            List<Row> currentBatchRows = batchQueryInfo.getCurrentBatchRows();
            for (Row row : currentBatchRows) {
                // Each row of the current batch is queried in turn, and the data set of the last
                // row is the one returned.
                dataSet = service.queryBatchData(row, totalLastBatch);
            }
        }
        return dataSet;
    }

    public static List<String> getFieldsByDataSet(DataSet dataSet) {
        List<String> selFields = new ArrayList<>(12);
        // A null data set gives an empty list rather than an error.
        if (dataSet == null) {
            return selFields;
        }
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            selFields.add(field.getAlias());
        }
        return selFields;
    }

    public void setFromQingAnaly(boolean fromQingAnaly) {
        this.fromQingAnaly = fromQingAnaly;
    }
}

/*
 * Supplies the depreciation forecast report from the asset card query helper under one fixed algo
 * key; query and export make the same call and differ only in the boolean flag, true for query and
 * false for export.
 */
package kd.fi.fa.report.query;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.fa.business.card.AssetCardQueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class FaDepreForecastListQuery extends AbstractReportListDataPlugin {

    private static final String ALGO = "kd.fi.fa.report.query.FaDepreForecastListQuery";

    @SdkDeprecated
    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        DataSet dataSet = AssetCardQueryServiceHelper.queryFinDataSet4DepreForecast(ALGO, queryParam, true);
        return dataSet;
    }

    public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
        DataSet dataSet = AssetCardQueryServiceHelper.queryFinDataSet4DepreForecast(ALGO, queryParam, false);
        return dataSet;
    }
}

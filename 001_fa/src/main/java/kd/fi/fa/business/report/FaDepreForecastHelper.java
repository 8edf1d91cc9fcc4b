/*
 * Builds the forecast columns of the depreciation forecast report, keyed by card number.
 * queryDataSet copies rows from the forecast service's data set, and queryDataSet4ZeroPredictDepre
 * builds rows from current financial cards. Both use the layout from forecastMeta: number first,
 * then the FORECAST_FIELDS columns in array order. setDyObjFieldsFromDataSet copies those columns
 * onto a report row under lower-case names, and sumDepreForecast totals the same columns and may
 * store the totals in the page cache. FORECAST_FIELDS and CARD_FIELDS are matched by index, so the
 * two arrays must change together.
 */
package kd.fi.fa.business.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.card.AssetCardQueryServiceHelper;

/**
 * 折旧预测报表（fa_rpt_depre_forecast）的预测取数：按卡片编号给出结束期间的预测值，
 * 预测折旧额为开始期间至结束期间各期折旧之和；无预测结果的卡片可取最新卡片数据（预测折旧为0）。
 */
public class FaDepreForecastHelper {

    private static final String ALGO = "kd.fi.fa.business.report.FaDepreForecastHelper";

    /**
     * sumDepreForecast appends org, depreciation use, start period and end period to this prefix
     * to form the page cache key.
     */
    private static final String CACHE_KEY_PREFIX = "fa_rpt_depre_forecast_sumdata_";

    /** 预测结果字段（数据集字段名）与报表列（小写） */
    private static final String[] FORECAST_FIELDS = {"predictDepre", "monthdepre", "predictOriginalval",
            "predictAccumDepre", "predictNetWorth", "predictdecval", "predictNetAmount", "preaddupyeardepre",
            "preusingamount", "predepredamount", "preresidualval", "preremainderamount", "prehisadddepreamt"};

    /** 最新卡片中与预测字段对应的财务卡片字段，顺序与 FORECAST_FIELDS 一致（预测折旧与本期折旧为0） */
    private static final String[] CARD_FIELDS = {null, null, "originalval", "accumdepre", "networth", "decval",
            "netamount", "addupyeardepre", "preusingamount", "depredamount", "preresidualval", null, "hisadddepreamt"};

    /**
     * 指定卡片的预测结果。
     */
    public DataSet queryDataSet(ReportQueryParam queryParam, Set<String> cardNumbers) {
        // The service is given an empty card list, and matching against cardNumbers happens row by
        // row below. A number missing from the set is dropped, and a number the service returns
        // twice is appended twice.
        DataSet forecast = AssetCardQueryServiceHelper.queryDepreForecastDataSet(ALGO, queryParam,
                Collections.emptyList(), true);
        DataSetBuilder builder = Algo.create(ALGO).createDataSetBuilder(forecastMeta());
        for (Row row : forecast) {
            String number = row.getString("number");
            if (cardNumbers.contains(number)) {
                // Slot 0 holds the number, so forecast column i lands at i + 1, which is the
                // position forecastMeta gives it.
                Object[] values = new Object[FORECAST_FIELDS.length + 1];
                values[0] = number;
                for (int i = 0; i < FORECAST_FIELDS.length; i++) {
                    values[i + 1] = row.getBigDecimal(FORECAST_FIELDS[i]);
                }
                builder.append(values);
            }
        }
        // Closed only after the loop has read every row; the builder already holds the copied
        // values.
        forecast.close();
        return builder.build();
    }

    /**
     * 无预测结果的卡片：取组织、折旧用途下的最新财务卡片，预测折旧额与本期折旧为0，
     * 剩余使用量为预计使用量减已使用量。
     */
    public DataSet queryDataSet4ZeroPredictDepre(ReportQueryParam queryParam, Set<String> cardNumbers) {
        FilterInfo filterInfo = queryParam.getFilter();
        // Reads the cards of the filtered organization and depreciation use, limited to the
        // requested numbers, to the fixed endperiod value and to non-original data. A requested
        // number with no such card produces no row.
        DynamicObjectCollection cards = QueryServiceHelper.query("fa_card_fin",
                "number,originalval,accumdepre,networth,decval,netamount,addupyeardepre,preusingamount,depredamount,"
                        + "preresidualval,hisadddepreamt",
                new QFilter[]{new QFilter("org", "=", filterInfo.getLong("q_org")),
                        new QFilter("depreuse", "=", filterInfo.getLong("depreuse")),
                        new QFilter("number", "in", cardNumbers),
                        new QFilter("endperiod", "=", 99999999999L),
                        new QFilter("originaldata", "=", Boolean.FALSE)});
        DataSetBuilder builder = Algo.create(ALGO).createDataSetBuilder(forecastMeta());
        for (DynamicObject card : cards) {
            Object[] values = new Object[FORECAST_FIELDS.length + 1];
            values[0] = card.getString("number");
            for (int i = 0; i < CARD_FIELDS.length; i++) {
                // A null CARD_FIELDS entry gives zero, and amount turns a missing card amount into
                // zero, so every amount column is non-null.
                values[i + 1] = CARD_FIELDS[i] == null ? BigDecimal.ZERO : amount(card, CARD_FIELDS[i]);
            }
            // Index 12 holds preremainderamount (FORECAST_FIELDS index 11). Its CARD_FIELDS entry
            // is null, so the loop set it to zero, and here it is replaced by the usage left:
            // preusingamount 120 and depredamount 30 give 90.
            values[12] = amount(card, "preusingamount").subtract(amount(card, "depredamount"));
            builder.append(values);
        }
        return builder.build();
    }

    /**
     * 把预测结果写到报表行上（报表列为字段名的小写）。
     */
    public void setDyObjFieldsFromDataSet(DynamicObject rowObj, Row row) {
        // Reads each column by its mixed-case data set name and writes the lower-cased report
        // column, e.g. predictNetWorth goes to predictnetworth. The row must carry every
        // FORECAST_FIELDS column.
        for (String field : FORECAST_FIELDS) {
            rowObj.set(field.toLowerCase(), row.getBigDecimal(field));
        }
    }

    /**
     * 全部预测卡片各预测列的合计；没有卡片过滤时按组织、折旧用途、期间缓存到页面缓存。
     */
    public Map<String, BigDecimal> sumDepreForecast(ReportQueryParam queryParam, IPageCache pageCache) {
        // Keys are the lower-cased column names. A column whose values are all null gets no key at
        // all rather than a zero.
        Map<String, BigDecimal> sumMap = new HashMap<>(FORECAST_FIELDS.length);
        DataSet forecast = AssetCardQueryServiceHelper.queryDepreForecastDataSet(ALGO, queryParam,
                new ArrayList<>(0), true);
        for (Row row : forecast) {
            for (String field : FORECAST_FIELDS) {
                BigDecimal value = row.getBigDecimal(field);
                if (value != null) {
                    sumMap.merge(field.toLowerCase(), value, BigDecimal::add);
                }
            }
        }
        forecast.close();
        FilterInfo filterInfo = queryParam.getFilter();
        // Totals are cached only when there is no real-card common filter, because the key records
        // just org, depreciation use, start period and end period. For example, values 1, 2, 3 and
        // 4 give the prefix followed by 1_2_3_4.
        if (filterInfo.getCommFilter("fa_card_real") == null) {
            String cacheKey = CACHE_KEY_PREFIX + filterInfo.getLong("q_org") + "_" + filterInfo.getLong("depreuse")
                    + "_" + filterInfo.getLong("q_startperiod") + "_" + filterInfo.getLong("q_period");
            pageCache.put(cacheKey, SerializationUtils.toJsonString(sumMap));
        }
        return sumMap;
    }

    /**
     * A null card amount counts as zero.
     */
    private static BigDecimal amount(DynamicObject card, String field) {
        BigDecimal value = card.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Column 0 is the string number; the 13 columns after it are BigDecimal and named as in
     * FORECAST_FIELDS.
     */
    private RowMeta forecastMeta() {
        Field[] fields = new Field[FORECAST_FIELDS.length + 1];
        fields[0] = new Field("number", DataType.StringType);
        for (int i = 0; i < FORECAST_FIELDS.length; i++) {
            fields[i + 1] = new Field(FORECAST_FIELDS[i], DataType.BigDecimalType);
        }
        return new RowMeta(fields);
    }
}

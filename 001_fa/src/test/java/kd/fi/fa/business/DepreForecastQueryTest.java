/*
 * Tests the depreciation forecast data set built from a report filter of org, depreciation use and
 * a start and end period. It asserts one row per period with the predicted depreciation and net
 * worth. It also checks that a filter matching no card is refused with a business exception.
 */
package kd.fi.fa.business;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.card.AssetCardQueryServiceHelper;
import kd.fi.fa.test.FaSeed001;

/** Per-period depreciation forecast rows for the forecast report. */
public class DepreForecastQueryTest extends FaSeed001 {

    /**
     * Period filters are passed as loaded period objects, while org and use are passed as ids.
     */
    ReportQueryParam param(long startPeriod, long endPeriod) {
        FilterInfo f = new FilterInfo();
        f.addFilterItem("q_org", 100L);
        f.addFilterItem("depreuse", 1L);
        f.addFilterItem("q_startperiod", load("bd_period", startPeriod));
        f.addFilterItem("q_period", load("bd_period", endPeriod));
        ReportQueryParam p = new ReportQueryParam();
        p.setFilter(f);
        p.setCustomParam(new HashMap<>());
        return p;
    }

    @Test
    void forecastRowsPerPeriodAndNoCardRefusal() {
        depreBook();
        DynamicObject real = load("fa_card_real", 61L);
        // Moves the real card's start date to the beginning of period 202401, ahead of the
        // forecast range.
        real.set("realaccountdate", load("bd_period", 202401L).getDate("begindate"));
        kd.bos.orm.ORM.create().save(new DynamicObject[] {real});
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the DataSet once the rows are read.
        try (DataSet ds = AssetCardQueryServiceHelper.queryDepreForecastDataSet("t", param(202403L, 202404L),
                Collections.emptyList(), false)) {
            for (Row r : ds) {
                // stripTrailingZeros makes the text comparison independent of scale, so 100.00
                // prints as 100.
                rows.add(r.getString("periodnumber") + ":" + r.getBigDecimal("predictDepre").stripTrailingZeros().toPlainString()
                        + ":" + r.getBigDecimal("predictNetWorth").stripTrailingZeros().toPlainString());
            }
        }
        assertEquals(2, rows.size(), rows.toString());
        // Periods 202403 and 202404 give predicted depreciation 100 then 200, while net worth
        // falls from 1100 to 1000.
        assertTrue(rows.get(0).endsWith(":100:1100"), rows.toString());
        assertTrue(rows.get(1).endsWith(":200:1000"), rows.toString());

        ReportQueryParam none = param(202403L, 202404L);
        // A real card number of X matches no card, so no card can be forecast.
        none.getFilter().addCommFilter("fa_card_real", new QFilter("number", "=", "X"));
        assertEquals("没有符合预测条件的卡片。", assertThrows(KDBizException.class,
                () -> AssetCardQueryServiceHelper.queryDepreForecastDataSet("t", none, Collections.emptyList(), false)).getMessage());
    }
}

/*
 * Checks the asset change analysis service, called through DispatchServiceHelper, for org 100, use
 * 7 and periods 202401 to 202402. One depreciating card and two report-mediate rows are seeded,
 * one inside and one outside the range. The test then checks the returned rows' labels, amounts
 * and width.
 */
package kd.fi.fa.mservice.rptmediate;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.fa.test.FaSeed006;
import org.junit.jupiter.api.Test;

/** Asset change analysis (depreciation rows joined with report-mediate bill changes). */
class FaRptMediateQueryServiceTest extends FaSeed006 {
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> dataMap() {
        // orgIds is a primitive long array; the period ids are the yyyymm values that period
        // stores.
        Map<String, Object> p = new HashMap<>(Map.of("orgIds", new long[] {100L}, "depreUseId", 7L, "startPeriodId", 202401L, "endPeriodId", 202402L));
        return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", "fa", "FaRptMediateQueryServiceImpl", "getDataMap", p);
    }

    @Test
    void changeAnalysisJoinsDepreciationAndBillChanges() {
        DynamicObject use = save("fa_depreuse", "id", 7L, "name", "Book use");
        book(100L, use, period(202401L), "curperiod", period(202402L));
        DynamicObject cat = save("fa_assetcategory", "number", "CAT1", "name", "Cars");
        DynamicObject real = save("fa_card_real", "number", "A1", "assetname", "Car", "assetcat", cat, "sourceflag", "PURCHASE");
        // An open-ended card from 202401 with month depreciation 10, which the depreciation row
        // reports as addupdepre 10.
        save("fa_card_fin", "org", 100L, "depreuse", 7L, "basecurrency", 1L, "number", "C1", "realcard", real, "bizperiod", 202401L,
                "endperiod", 99999999999L, "clearperiod", 0L, "originaldata", false, "monthdepre", BigDecimal.TEN);
        // Inside the range. Its source id, category number and use name are carried into the first
        // row.
        save("fa_rpt_mediate", "org", load("bos_org", 100L), "period", 202402L, "realcard", real, "assetnumber", "A1", "assetcat", cat,
                "sourcetype", "fa_clearbill", "sourceflag", "ADD", "changetype", "2", "originalvalchg", new BigDecimal(50), "addupdepre", BigDecimal.ZERO,
                "decvalchg", BigDecimal.ZERO, "depreuse", use, "currency", 1L, "sourceid", 999L);
        // Dated 202312, before the start period, so it adds no row.
        save("fa_rpt_mediate", "org", 100L, "period", 202312L, "sourcetype", "fa_clearbill", "changetype", "1");
        List<Map<String, Object>> rows = dataMap();
        // Expected: the bill change, the 202401 depreciation row and a 202402 row with no
        // accumulated depreciation.
        assertEquals(3, rows.size(), rows.toString());
        Map<String, Object> r = rows.get(0);
        // periodyear 2024 and periodnumber 202402 are derived from the mediate row's period, and
        // the source flag and type appear as labels.
        assertEquals("增加/50/新增/资产清理单/202402/2024/999/CAT1/Book use", r.get("changetype") + "/" + ((BigDecimal) r.get("originalvalchg")).intValue()
                + "/" + r.get("sourceflag") + "/" + r.get("sourcetype") + "/" + r.get("periodnumber") + "/" + r.get("periodyear") + "/"
                + r.get("sourceid") + "/" + r.get("assetcatnumber") + "/" + r.get("depreusename"));
        r = rows.get(1);
        assertEquals("增加/10/采购/折旧/202401/A1/Car/7", r.get("changetype") + "/" + ((BigDecimal) r.get("addupdepre")).intValue() + "/"
                + r.get("sourceflag") + "/" + r.get("sourcetype") + "/" + r.get("periodnumber") + "/" + r.get("assetnumber") + "/"
                + r.get("assetname") + "/" + r.get("depreuse"));
        assertEquals("减少/0/202402", rows.get(2).get("changetype") + "/" + ((BigDecimal) rows.get(2).get("addupdepre")).intValue() + "/"
                + rows.get(2).get("periodnumber"));
        // The row width is fixed at 30 keys, so adding or dropping an output field breaks this
        // check.
        assertEquals(30, rows.get(0).size());
    }
}

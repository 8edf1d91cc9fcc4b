/*
 * Calls the depreciation-book query through the biz service dispatcher and checks its rows and its
 * parameter validation. seedCard stores a book and two fin-card versions of one card: the first is
 * valid for 202401 and the second from 202402 on. The first test reads per-period movement and a
 * total row from them. The second test passes six bad or missing parameters together and expects
 * every problem in one KDBizException.
 */
package kd.fi.fa.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.fa.test.FaSeed006;
import org.junit.jupiter.api.Test;

/** Depreciation book query API. */
class FaDepreciationRptQueryServiceTest extends FaSeed006 {
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> query(Map<String, Object> p) {
        return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", "fa", "FaDepreciationRptQueryService", "query", p);
    }

    /**
     * Amount columns come back as BigDecimal, and the cast fails on any other type.
     */
    static int n(Object v) {
        return ((BigDecimal) v).intValue();
    }

    /** Book of org 100 on use 7 from 202401 to 202402; one card depreciating 10 a month, changed in 202402. */
    static void seedCard() {
        book(100L, save("fa_depreuse", "id", 7L), period(202401L), "curperiod", period(202402L), "basecurrency", 1L);
        Object real = save("fa_card_real", "assetname", "Car").getPkValue();
        // Each triple is bizperiod, endperiod and accumulated depreciation: 20 up to 202401 and 30
        // from 202402. With monthdepre 10, net worth is 80 and then 70.
        for (long[] v : new long[][] {{202401L, 202402L, 20}, {202402L, 99999999999L, 30}}) {
            save("fa_card_fin", "org", 100L, "depreuse", 7L, "basecurrency", 1L, "number", "C1", "realcard", real, "bizperiod", v[0],
                    "endperiod", v[1], "clearperiod", 0L, "originaldata", false, "originalval", new BigDecimal(100),
                    "accumdepre", new BigDecimal(v[2]), "monthdepre", BigDecimal.TEN, "addupyeardepre", new BigDecimal(v[2]),
                    "networth", new BigDecimal(100 - v[2]), "finaccountdate", java.sql.Date.valueOf("2023-12-01"));
        }
    }

    @Test
    void queryGivesOneRowPerCardAndPeriodPlusTotal() {
        seedCard();
        Map<String, Object> p = new HashMap<>(Map.of("orgIds", List.of(100L), "depreUseId", 7L, "startPeriodId", 202401L,
                "endPeriodId", 202402L, "showExceptZero", false, "totalLine", true, "otherFinFields", new String[] {"finaccountdate"}));
        List<Map<String, Object>> rows = query(p);
        // There are two period rows and one total row. 202401 begins at 10 accumulated (20 less
        // that month's 10). 202402 depreciates 10 and ends at 30 with net 70. The total sums 10 +
        // 10 = 20 in base currency 1.
        assertEquals(3, rows.size());
        assertEquals(202401L, rows.get(0).get("period"));
        assertEquals(10, n(rows.get(0).get("accumulated_depre_begin")));
        assertEquals(10, n(rows.get(1).get("actual_depreciation")));
        assertEquals(30, n(rows.get(1).get("accumulated_depre_end")));
        assertEquals(70, n(rows.get(1).get("net_value_end")));
        // Requested extra fin fields come back in a nested otherFinFieldsMap keyed by field name.
        assertEquals(java.sql.Date.valueOf("2023-12-01").getTime(),
                ((java.util.Date) ((Map<?, ?>) rows.get(1).get("otherFinFieldsMap")).get("finaccountdate")).getTime());
        assertEquals(20, n(rows.get(2).get("actual_depreciation")));
        assertEquals(1L, rows.get(2).get("basecurrency"));
        // A non-Boolean totalLine raises no error here and drops the total row, leaving the two
        // period rows.
        p.put("totalLine", "yes");
        assertEquals(2, query(p).size());
    }

    @Test
    void queryReportsEveryParameterErrorAtOnce() {
        save("bos_org", "id", 100L);
        // orgIds as a primitive long array passes the type check, and only org 999 is reported
        // missing. The string depreUseId, the missing startPeriodId, the unknown end period, the
        // non-Boolean showExceptZero and the string otherFinFields each add one line.
        Map<String, Object> p = new HashMap<>(Map.of("orgIds", new long[] {100L, 999L}, "depreUseId", "7", "endPeriodId", 1L,
                "showExceptZero", "x", "otherFinFields", "a"));
        KDBizException e = assertThrows(KDBizException.class, () -> query(p));
        // The lines follow the order orgIds, depreUseId, startPeriodId, endPeriodId,
        // showExceptZero, otherFinFields and are joined by CRLF.
        assertEquals(String.join("\r\n", "id为[999]的组织不存在，请检查数据。", "参数类型错误，请传入类型为Long的参数[depreUseId]。",
                "请传入参数[startPeriodId]，类型为Long。", "id为[1]的会计期间不存在，请检查数据。",
                "参数类型错误，请传入类型为Boolean的参数[showExceptZero]。", "参数类型错误，请传入类型为String[]的参数[otherFinFields]。"), e.getMessage());
    }
}

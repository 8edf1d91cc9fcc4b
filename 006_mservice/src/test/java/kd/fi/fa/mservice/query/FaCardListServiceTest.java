/*
 * Exercises the asset card query and depreciation forecast services, looked up through
 * ServiceFactory, against data that the FaSeed006 builders store in each test. The card query test
 * seeds one book and cards that each differ from C1 in a single attribute, then checks which cards
 * the default and the widened filters return. The other tests check the validation messages in
 * turn and trace one card's forecast over three periods.
 */
package kd.fi.fa.mservice.query;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.fa.service.FaCardListService;
import kd.fi.fa.servicehelper.ServiceFactory;
import kd.fi.fa.test.FaSeed006;
import org.junit.jupiter.api.Test;

/** Asset card list and depreciation forecast APIs. */
class FaCardListServiceTest extends FaSeed006 {
    private static FaCardListService service() {
        return (FaCardListService) ServiceFactory.getService("FaCardListService");
    }

    /**
     * Stores a financial card on depreciation use 7 with a month depreciation of 5 and a year
     * total of 10. Only status, business, end and clear period and org vary between cards.
     */
    static DynamicObject fin(String number, String status, long biz, long end, long clear, long org) {
        return save("fa_card_fin", "number", number, "org", org, "depreuse", 7L, "billstatus", status, "bizperiod", biz, "endperiod", end,
                "clearperiod", clear, "monthdepre", new BigDecimal(5), "addupyeardepre", BigDecimal.TEN);
    }

    /** Org 100 (O100) with a book on use 7 (DU) in currency CNY; periods 202401..202403. */
    static void seedBook() {
        // The curperiod pair overrides the current period that book sets from the start, so the
        // book starts in 202401 but stands in 202402.
        book(100L, save("fa_depreuse", "id", 7L, "number", "DU"), period(202401L), "curperiod", period(202402L),
                "basecurrency", save("bd_currency", "id", 1L, "number", "CNY", "name", "Yuan"));
        // Stored so that 202403 exists as a period after the book's current one.
        period(202403L);
    }

    /**
     * The TreeMap keeps the card numbers sorted whatever order the service returns; a duplicate
     * number keeps the first row's value.
     */
    private static Map<String, String> numbers(List<Map<String, Object>> rows, String field) {
        return rows.stream().collect(Collectors.toMap(r -> (String) r.get("number"), r -> String.valueOf(r.get(field)), (a, b) -> a, TreeMap::new));
    }

    @Test
    void queryAssetCardReturnsTheCardsItsFiltersSelect() {
        seedBook();
        // An end period later than every seeded one, so cards given it have not ended.
        long e = 99999999999L;
        // C1 is an audited org 100 card starting in the query period. C2 to C8 each change one
        // thing: earlier start, status A, cleared with a clear bill, ending in 202402, org 200,
        // starting after 202402, cleared without a bill.
        fin("C1", "C", 202402L, e, 0L, 100L);
        fin("C2", "C", 202401L, e, 0L, 100L);
        fin("C3", "A", 202401L, e, 0L, 100L);
        DynamicObject c4 = fin("C4", "C", 202402L, e, 202402L, 100L);
        fin("C5", "C", 202401L, 202402L, 0L, 100L);
        fin("C6", "C", 202401L, e, 0L, 200L);
        fin("C7", "C", 202403L, e, 0L, 100L);
        fin("C8", "C", 202402L, e, 202402L, 100L);
        // The entry row is added before store, so the detail linking the bill to C4 is saved with
        // it.
        DynamicObject clear = make("fa_clearbill", "org", 100L, "clearperiod", 202402L, "changemode", 21L);
        row(clear, "detail_entry", "fincard", c4);
        store(clear);
        Map<String, Object> p = new HashMap<>(Map.of("orgNumber", "O100", "depreUseNumber", "DU", "periodNumber", "202402",
                "fields", List.of("monthdepre", "addupyeardepre")));
        List<Map<String, Object>> rows = service().queryAssetCard(p);
        // Only C1 and C2 pass the default filters. Values are compared as integers so BigDecimal
        // scale is ignored, and C2, with its earlier start, is expected with 0.
        assertEquals(Map.of("C1", "5", "C2", "0"), numbers(rows, "monthdepre").entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, x -> String.valueOf(new BigDecimal(x.getValue()).intValue()))));
        assertEquals("1/Yuan/CNY/10", rows.get(0).get("currency") + "/" + rows.get(0).get("currencyName") + "/"
                + rows.get(0).get("currencyNumber") + "/" + ((BigDecimal) rows.get(0).get("addupyeardepre")).intValue());
        // Ids replace numbers here, and includeUnAudit is accepted as the string TRUE. C3 and C8
        // join, while C4 stays out because of its clear bill, and C5, C6 and C7 fail the end, org
        // and start checks.
        Map<String, Object> all = new HashMap<>(Map.of("orgId", 100L, "depreUseId", 7L, "periodId", 202402L, "includeClearCard", true, "includeUnAudit", "TRUE"));
        assertEquals(List.of("C1", "C2", "C3", "C8"), List.copyOf(numbers(service().queryAssetCard(all), "number").keySet()));
        all.put("otherFilters", "number = 'C3'");
        assertEquals(List.of("C3"), List.copyOf(numbers(service().queryAssetCard(all), "number").keySet()));
    }

    @Test
    void queryAssetCardRejectsBadParameters() {
        seedBook();
        // Org 300 has no asset book, so it draws the book message rather than an org one.
        save("bos_org", "id", 300L, "number", "O300");
        assertEquals("查询参数不正确：queryParam is null!", assertThrows(KDBizException.class, () -> service().queryAssetCard(null)).getMessage());
        // Each pair is a parameter map and the message after the common prefix. A missing period
        // is only reported once org and book resolve.
        for (Object[] c : new Object[][] {{Map.of(), "org is null!"}, {Map.of("orgNumber", "X"), "org is not exists!"},
                {Map.of("orgNumber", "O300"), "该组织的“资产账簿”不存在或未启用。"}, {Map.of("orgId", 100L, "depreUseId", 7L), "period is null!"},
                {Map.of("orgId", 100L, "depreUseId", 7L, "periodNumber", "209901"), "period is not exists!"},
                {Map.of("orgId", 100L, "depreUseId", 7L, "periodId", 209901L), "period is not exists!"},
                {Map.of("orgId", 100L, "depreUseId", 7L, "periodId", 202402L, "ignoreUseStatus", "Y"), "the param ignoreUseStatus must be Boolean type!"}}) {
            assertEquals("查询参数不正确：" + c[1], assertThrows(KDBizException.class,
                    () -> service().queryAssetCard(new HashMap<>((Map<String, Object>) c[0]))).getMessage());
        }
    }

    @Test
    void depreForecastGivesEachCardsPredictedDepreciationPerPeriod() {
        // Card C-61 holds 1200 over 12 periods, so each forecast period depreciates 1200 / 12 =
        // 100.
        depreBook();
        Map<String, Object> p = new HashMap<>(Map.of("orgNumber", "O100", "depreUseId", 1L, "startPeriodNumber", "202403",
                "endPeriodId", 202405L, "containsDetail", true, "extBaseField", List.of("originalval")));
        List<Map<String, Object>> rows = service().queryCardDepreForecast(p);
        // predictdepre accumulates only over the forecast range: 100, 200, 300 for 202403 to
        // 202405.
        assertEquals("202403:100/100,202404:100/200,202405:100/300", rows.stream().map(r -> r.get("periodnumber") + ":"
                + ((BigDecimal) r.get("monthdepre")).intValue() + "/" + ((BigDecimal) r.get("predictdepre")).intValue()).collect(Collectors.joining(",")));
        assertEquals("C-61/Lathe/CNY/Cat/{originalval=1200}", rows.get(0).get("number") + "/" + rows.get(0).get("assetname") + "/"
                + rows.get(0).get("currencynumber") + "/" + rows.get(0).get("assetcatname") + "/" + rows.get(0).get("extBaseFieldMap"));
        p.put("containsDetail", false);
        p.remove("extBaseField");
        rows = service().queryCardDepreForecast(p);
        // Without detail the first row is the end period with the 300 total and no
        // extBaseFieldMap.
        assertEquals("202405/300/null", rows.get(0).get("periodnumber") + "/" + ((BigDecimal) rows.get(0).get("predictdepre")).intValue()
                + "/" + rows.get(0).get("extBaseFieldMap"));
        p.put("endPeriodId", 202402L);
        assertEquals("查询参数不正确：结束期间应晚于开始期间。", assertThrows(KDBizException.class, () -> service().queryCardDepreForecast(p)).getMessage());
        p.put("endPeriodId", 209912L);
        assertEquals("查询参数不正确：end period is not exists!", assertThrows(KDBizException.class, () -> service().queryCardDepreForecast(p)).getMessage());
    }
}

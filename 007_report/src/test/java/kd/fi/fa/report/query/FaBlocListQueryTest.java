package kd.fi.fa.report.query;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.fi.fa.test.FaSeed007;
import org.junit.jupiter.api.Test;

/** The group (bloc) asset report fa_bloc, current period against the same period last year. */
class FaBlocListQueryTest extends FaSeed007 {
    /** A period of type 1 whose id is year*10000+number, as the last-year lookup expects. */
    static DynamicObject yp(int year, int no) {
        long id = year * 10000L + no;
        DynamicObject p = load("bd_period", id);
        return p != null ? p : save("bd_period", "id", id, "number", String.valueOf(id), "periodyear", year, "periodnumber", no,
                "periodtype", periodType(), "isadjustperiod", false);
    }

    static String list(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.get("rowtype") + ":" + r.get("org") + ":" + r.get("assetcatId") + ":" + num(r, "originalval") + "/"
                + num(r, "lastoriginalval") + "/" + num(r, "originalvalrate") + "/" + num(r, "valuerate")).collect(Collectors.joining("|"));
    }

    static String num(DynamicObject r, String f) {
        BigDecimal v = (BigDecimal) r.get(f);
        return v == null ? "null" : v.setScale(1, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    static DynamicObject real(DynamicObject book) {
        return save("fa_card_real", "org", book.get("org"), "assetcat", save("fa_assetcategory", "name", "Cars"));
    }

    Object[] filter(boolean showasset, DynamicObject... orgs) {
        return new Object[] {"showasset", showasset, "q_period", yp(2024, 2), "depreuse", depreuse(), "q_org_multiple", many(orgs)};
    }

    @Test
    void blocReportComparesThePeriodWithTheSamePeriodLastYear() {
        for (int no = 1; no <= 3; no++) {
            yp(2023, no);
            yp(2024, no);
        }
        DynamicObject book = book(100L, depreuse(), 20230001L, 20240003L);
        DynamicObject r1 = real(book);
        card(book, "A", "C", 20230001L, 100, "realcard", r1);
        card(book, "B", "C", 20240001L, 50, "realcard", r1);
        card(book, "C", "C", 20240003L, 70, "realcard", r1);
        card(book, "D", "A", 20230001L, 30, "realcard", r1);
        // by category: now 150 (A, B), last year 100 (A); accumdepre 20 against 10
        assertEquals("1:null:Cars:150/100/50/44.4|3:null:null:150/100/0/0", list(report("fa_bloc", filter(false, org(100L)))));
        // org 200's book is at 20240001: its card of 20240002 does not count yet
        DynamicObject book2 = book(200L, depreuse(), 20230001L, 20240001L);
        card(book2, "E", "C", 20240001L, 40, "realcard", real(book2));
        card(book2, "F", "C", 20240002L, 60, "realcard", real(book2));
        // one subtotal per category and one grand total over both orgs
        DynamicObjectCollection rows = report("fa_bloc", filter(true, org(100L), org(200L)));
        assertEquals("2:null:Cars:190/100/null/null|4:O100:Cars:150/100/50/44.4|4:O200:Cars:40/null/100/100|3:null:null:190/100/0/0", list(rows));
        assertEquals(1L, rows.get(0).getLong("currency"));
        // without the org column the orgs merge per category, the rates taken from the merged amounts
        assertEquals("1:null:Cars:190/100/90/77.8|3:null:null:190/100/0/0", list(report("fa_bloc", filter(false, org(100L), org(200L)))));
        // org 200's last-year side is a year before its own period 20240001: its card of 20230002 does not count there
        card(book2, "G", "C", 20230002L, 20, "realcard", real(book2));
        assertEquals("1:null:Cars:210/100/110/88.9|3:null:null:210/100/0/0", list(report("fa_bloc", filter(false, org(100L), org(200L)))));
        // no book of the depreciation use: an empty data set
        assertEquals(0, report("fa_bloc", filter(false, org(300L))).size());
        book2.set("basecurrency", save("bd_currency", "id", 2L, "number", "USD"));
        store(book2);
        assertEquals("查询的组织币别不一致。", assertThrows(KDBizException.class, () -> report("fa_bloc", filter(false, org(100L), org(200L)))).getMessage());
    }
}

/*
 * Tests FutureBizChecker, which reports business on real cards dated after a given date before a
 * bill is saved or audited. The test builds org 100 with a main book whose current period is March
 * 2024, card 61, and a clear bill dated in April. It checks the single-message form, the map form
 * keyed by card number, that the bill named by the first argument is left out, and that a date
 * outside every period is refused.
 */
package kd.fi.fa.business.periodclose;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.test.FaSeed001;

/** Later business on real cards before a bill is saved / audited. */
public class FutureBizCheckerTest extends FaSeed001 {

    @Test
    void laterClearBillIsReportedPerBillAndPerCard() {
        // Periods 203 and 204 belong to period type 9, the same type the book uses, so the checker
        // can place March and April dates in them.
        DynamicObject org = obj("bos_org", "id", 100L, "name", "Org A");
        DynamicObject use = obj("fa_depreuse", "id", 1L, "default", true, "taxdepre", false);
        DynamicObject p3 = period(203L, 9L, 2024, 3);
        DynamicObject p4 = period(204L, 9L, 2024, 4);
        obj("fa_assetbook", "org", org, "depreuse", use, "ismainbook", true, "status", "C",
                "periodtype", obj("bd_periodtype", "id", 9L), "curperiod", p3);
        DynamicObject real = obj("fa_card_real", "id", 61L, "masterid", 61L, "number", "C-61");
        // The clear bill is dated on the first day of April, after the March date that is checked.
        DynamicObject clear = make("fa_clearbill", "billno", "CL-1", "org", org,
                "cleardate", p4.getDate("begindate"));
        DynamicObject row = clear.getDynamicObjectCollection("detail_entry").addNew();
        row.set("realcard", real);
        row.set("depreuse", use);
        kd.bos.orm.ORM.create().save(new DynamicObject[] {clear});

        java.util.Date march = p3.getDate("begindate");
        // The first argument is the id of the bill being checked, and 0 matches no bill here. The
        // result is an Optional holding the bill-type label and the number CL-1.
        assertEquals("清理单：CL-1", new FutureBizChecker(0L, 100L, Collections.singleton(61L), march,
                BusyTypeDetailEnum.REAL_CHG).check().get());
        // This constructor takes a map of card id to card number, and checkMap returns its
        // messages keyed by the card number, C-61.
        Map<String, String> byCard = new FutureBizChecker(0L, 100L, march, BusyTypeDetailEnum.REAL_CHG,
                Collections.singletonMap(61L, "C-61")).checkMap();
        assertTrue(byCard.get("C-61").contains("CL-1"), byCard.toString());
        // the bill itself is not reported, and a date outside every period is refused
        assertFalse(new FutureBizChecker(clear.getPkValue(), 100L, Collections.singleton(61L), march,
                BusyTypeDetailEnum.REAL_CHG).check().isPresent());
        // Date 0 falls in no seeded period, so the check throws instead of returning an empty
        // result.
        assertThrows(KDBizException.class, () -> new FutureBizChecker(0L, 100L, Collections.singleton(61L),
                new java.util.Date(0L), BusyTypeDetailEnum.REAL_CHG).check());
    }
}

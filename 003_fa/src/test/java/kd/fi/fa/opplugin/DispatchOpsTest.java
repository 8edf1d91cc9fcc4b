/*
 * Exercises the dispatch bill's save, submit, audit, unaudit and confirm for one card moved from
 * org to inOrg. seed() builds books for both organisations in a shared CNY currency and a
 * financial card with set impairment and residual values; bill() adds one dispatch row for that
 * card. Tests reload the stored bill, card or business change record after each operation; the
 * submit test also changes the depreciation method, policy timing and an adjustment bill before
 * submitting, and the confirm test sets an app parameter and compares three bills in one batch.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** Save, submit, audit, unaudit and confirm of a dispatch (transfer-out) bill (fa_dispatch). */
public class DispatchOpsTest extends FaSeed003 {

    /**
     * Shared seed objects, reassigned by seed() in each test; bill() reads org, real and cny from
     * them.
     */
    DynamicObject org, inOrg, use, p3, book, real, fin, cny;

    void seed() {
        org = org(1);
        inOrg = org(2);
        use = depreUse(11, "main");
        p3 = period(2024, 3);
        // cny is both the bills' currency and the in-org book's base currency; the confirm test
        // relies on the two matching.
        cny = save("bd_currency", "number", "CNY", "amtprecision", 2);
        book = book(org, use, p3, true);
        DynamicObject inBook = book(inOrg, use, p3, true);
        inBook.set("basecurrency", cny);
        save(inBook);
        real = realCard(org, "C1", 1, "READY");
        fin = finCard(real, use, p3, 1000, 200);
        // Impairment 30 and residual 40 come back unchanged into the dispatch entry on submit.
        fin.set("decval", dec(30));
        fin.set("preresidualval", dec(40));
        depreSetup(book, real, fin);
    }

    /**
     * Builds a draft with one dispatch row for the seeded card; in may be null, which the confirm
     * test uses for a bill with no receiving organisation.
     */
    DynamicObject bill(String no, DynamicObject in) {
        DynamicObject b = obj("fa_dispatch", "billno", no, "org", org, "inorg", in, "dispatchdate", d("2024-03-20"),
                "billstatus", "A", "currency", cny);
        row(b, "dispatchentry", "realcard", real);
        return b;
    }

    @Test
    void saveDispatchBillMarksCardsDispatching() {
        seed();
        // empty has no dispatch row, so saving it gives the "entries cannot be empty" message
        // while good is saved.
        DynamicObject good = bill("DB1", inOrg), empty = obj("fa_dispatch", "billno", "DB2", "org", org, "inorg", inOrg,
                "dispatchdate", d("2024-03-20"));
        OperationResult r = op("save", "fa_dispatch", good, empty);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("分录不能为空。"), msgs(r));
        // Saving the dispatch bill moves the real card from READY to DISPATCH.
        assertEquals("DISPATCH", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
    }

    @Test
    void submitDispatchBillFillsCardValues() {
        seed();
        // an average method clearing in this period would depreciate the card once more (73), but an audited
        // adjustment of this period gives the accumulated depreciation of the card as it is
        fin.set("preusingamount", dec(10));
        fin.getDynamicObject("depremethod").set("type", "2");
        book.getDynamicObject("depresystem").getDynamicObjectCollection("assetpolicy_entry").get(0).set("depretime", "CLEAR");
        // The method, the depreciation system and the card are saved again so that submit reads
        // the changed type, timing and used periods.
        save(fin.getDynamicObject("depremethod"), book.getDynamicObject("depresystem"), fin);
        // The adjustment bill is audited (billstatus C) and covers this org, use, period and card.
        DynamicObject adjust = obj("fa_depreadjustbill", "org", org, "depreuse", use, "period", p3, "billstatus", "C");
        row(adjust, "entryentity", "realcard", real);
        save(adjust);
        DynamicObject b = bill("DB1", inOrg);
        OperationResult r = op("submit", "fa_dispatch", b);
        assertTrue(r.isSuccess(), msgs(r));
        DynamicObject e = load("fa_dispatch", b.getPkValue()).getDynamicObjectCollection("dispatchentry").get(0);
        assertEquals(0, dec(1000).compareTo(e.getBigDecimal("originalval")));
        assertEquals(0, dec(30).compareTo(e.getBigDecimal("decval")));
        assertEquals(0, dec(40).compareTo(e.getBigDecimal("preresidualval")));
        // The actual totaldepre is the failure message, so a wrong depreciation shows its value.
        assertEquals(0, dec(200).compareTo(e.getBigDecimal("totaldepre")), e.getBigDecimal("totaldepre").toString());
        // networth is originalval less totaldepre, 1000 − 200 = 800; netamount also takes off
        // decval, 800 − 30 = 770.
        assertEquals(0, dec(800).compareTo(e.getBigDecimal("networth")));
        assertEquals(0, dec(770).compareTo(e.getBigDecimal("netamount")));
    }

    @Test
    void auditAndUnauditDispatchBillKeepChangeRecord() {
        seed();
        DynamicObject b = bill("DB1", inOrg);
        assertTrue(op("submit", "fa_dispatch", b).isSuccess());
        assertTrue(op("audit", "fa_dispatch", load("fa_dispatch", b.getPkValue())).isSuccess());
        // The change record is found by the dispatch bill's pk in billid.
        QFilter[] byBill = {new QFilter("billid", "=", b.getPkValue())};
        DynamicObject rec = QueryServiceHelper.queryOne("fa_busy_chg_record", "billauditdate,period,isdelete", byBill);
        // Audit stamps the record with the bill's own audit date and stores the period as a
        // year-month long.
        assertEquals(load("fa_dispatch", b.getPkValue()).getDate("auditdate"), rec.getDate("billauditdate"));
        assertNotNull(rec.getDate("billauditdate"));
        assertEquals(202403L, rec.getLong("period"));
        assertTrue(op("unaudit", "fa_dispatch", load("fa_dispatch", b.getPkValue())).isSuccess());
        rec = QueryServiceHelper.queryOne("fa_busy_chg_record", "billauditdate,isdelete", byBill);
        // Unaudit clears billauditdate but keeps the row, with isdelete still the string "0".
        assertNull(rec.getDate("billauditdate"));
        assertEquals("0", rec.getString("isdelete"));
    }

    @Test
    void confirmDispatchNeedsInOrgBookInSameCurrency() {
        seed();
        // With this originvalue setting, confirm refuses a bill whose currency differs from the
        // in-org book's base currency, as the third bill shows.
        SystemParamServiceHelper.setAppParameter("83bfebc800001aac", 2L, "originvalue", "A");
        // Three bills: good, one without a receiving organisation and one whose currency is
        // switched to USD.
        DynamicObject good = bill("DB1", inOrg), noIn = bill("DB2", null), other = bill("DB3", inOrg);
        other.set("currency", save("bd_currency", "number", "USD"));
        // The confirm runs on fa_dispatch_in with the dispatch bills; only good succeeds, the
        // first and only pk in the success list.
        OperationResult r = op("faconfirm", "fa_dispatch_in", good, noIn, other);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertEquals(good.getPkValue(), r.getSuccessPkIds().get(0));
        assertTrue(msgs(r).contains("调入组织为空"), msgs(r));
        assertTrue(msgs(r).contains("调入方没有与当前相同的本位币，不允许做原值调拨。"), msgs(r));
    }
}

/*
 * Tests restart bills (fa_restartrealbill), which return units that a clear bill removed from a
 * card. The seed opens periods February to April 2024, with the main book's current period in
 * March. Card R1 keeps 3 units, backed by a March fin card with an original value of 900 and
 * accumulated depreciation of 90. An audited February clear row takes one unit with a value of 300
 * and depreciation of 30. bill() builds a one-row bill restarting that unit on the main use, and
 * each test runs one operation path over it.
 */
package kd.fi.fa.opplugin.restartrealbill;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** Save, submit, audit, unaudit and delete of a restart bill; its rows on abandoned or tax books. */
class RestartBillOpsTest extends FaSeed003 {

    static final String RB = "fa_restartrealbill";

    DynamicObject org, use, p2, p3, book, card, fin, detail, clear;

    @BeforeEach
    void seed() {
        org = org(1);
        use = depreUse(11, "main");
        p2 = period(2024, 2);
        p3 = period(2024, 3);
        period(2024, 4);
        book = book(org, use, p3, true);
        // 1 of 4 cleared in February: the card keeps 3
        card = realCard(org, "R1", 3, "READY");
        fin = finCard(card, use, p3, 900, 90);
        depreSetup(book, card, fin);
        detail = detail(card, "2024-02-10");
        clear = detail.getDynamicObject("clearbill");
    }

    /** The clear detail of the card on an audited clear bill of February, as the view of its row gives it. */
    DynamicObject detail(DynamicObject c, String date) {
        // The clear bill is audited in February. Its single row is returned reloaded through the
        // fa_clear_basedata view under the row's id, which is the form restart rows reference.
        DynamicObject b = obj("fa_clearbill", "billno", "QL" + date, "org", org, "clearperiod", p2, "billstatus", "C");
        DynamicObject e = row(b, "detail_entry", "bizdate", d(date), "assetvalue", 300, "addupdepre", 30, "realcard", c,
                "realcardmasterid", c.getPkValue());
        save(b);
        return load("fa_clear_basedata", e.getPkValue());
    }

    /**
     * Builds a bill dated 2024-03-20 restarting one unit with a value of 300, restored
     * depreciation of 30 and 6 of added depreciation. The restart type comes from the caller.
     */
    DynamicObject bill(String type, DynamicObject c, DynamicObject det) {
        DynamicObject b = obj(RB, "billno", "CQ1", "org", org, "restartdate", d("2024-03-20"), "billstatus", "A");
        row(b, "restartentity", "realcard", c, "entitydepreuse", use, "restarttype", type, "restclearqty", 1, "clearbilldetailid", det, "clearbillid", clear,
                "restassetvalue", 300, "restaddupdepre", 30, "addeddepre", 6);
        return b;
    }

    String status(DynamicObject c) {
        return load("fa_card_real", c.getPkValue()).getString("bizstatus");
    }

    DynamicObject curFin() {
        // Loads the open fin card, identified by an endperiod of 99999999999.
        return BusinessDataServiceHelper.loadSingle("fa_card_fin", "originalval,accumdepre,networth,monthdepre,monthdeprerate,isneeddepre",
                new QFilter[]{new QFilter("realcard", "=", card.getPkValue()), new QFilter("endperiod", "=", 99999999999L)});
    }

    @Test
    void saveMarksCardsRestartingInTheMainBookPeriod() {
        DynamicObject b = bill("2", card, detail);
        OperationResult r = op("save", RB, b);
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals("RESTARTING", status(card));
        // Save sets the restart period to the main book's current period, March.
        assertEquals(p3.getPkValue(), load(RB, b.getPkValue()).getLong("restartperiod"));
        DynamicObject empty = obj(RB, "org", org, "restartdate", d("2024-04-02"));
        // An empty bill dated 2024-04-02 fails twice: its entry is empty, and the date falls
        // outside the main book's current period of March.
        assertEquals("重启单分录不能为空。\n记账日期不在账簿“main”当前期间。", msgs(op("save", RB, empty)));
    }

    @Test
    void submitRejectsCardClearedInTheRestartPeriod() {
        DynamicObject b = bill("2", card, detail);
        OperationResult r = op("submit", RB, b);
        assertTrue(r.isSuccess(), msgs(r));
        // Adds a March clear of the same card dated 03-05, later than the February one. Submitting
        // the restart then fails both the order check and the same-period check.
        DynamicObject clear = obj("fa_clearbill", "org", org, "clearperiod", p3, "billstatus", "C");
        row(clear, "detail_entry", "realcard", card, "realcardmasterid", card.getPkValue(), "bizdate", d("2024-03-05"));
        save(clear);
        // the later clear must be restarted first
        assertEquals("资产编码“R1”，只能按清理单记账日期倒序依次重启。\n资产编码“R1”当期做过清理，不允许重启。",
                msgs(op("submit", RB, load(RB, b.getPkValue()))));
    }

    @Test
    void auditRestoresQuantityAndValuesUnauditTakesThemBack() {
        // the card came from a data asset, deleted when the card was cleared
        DynamicObject asset = save("fa_dataasset_card", "bizstatus", "DELETE");
        card.set("sourceflag", "DATAASSET");
        card.set("srcbillid", asset.getPkValue());
        save(card);
        DynamicObject b = bill("2", card, detail);
        OperationResult r = op("submit", RB, b);
        assertTrue(r.isSuccess(), msgs(r));
        r = op("audit", RB, load(RB, b.getPkValue()));
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals("READY", status(card));
        assertEquals(0, dec(4).compareTo(load("fa_card_real", card.getPkValue()).getBigDecimal("assetamount")));
        // Worked values on the open fin card: original value 900 + 300 = 1200, accumulated
        // depreciation 90 + 30 + 6 = 126, net worth 1200 - 126 = 1074, and quantity 3 + 1 = 4.
        DynamicObject f = curFin();
        assertEquals(0, dec(1200).compareTo(f.getBigDecimal("originalval")));
        assertEquals(0, dec(126).compareTo(f.getBigDecimal("accumdepre")));
        assertEquals(0, dec(1074).compareTo(f.getBigDecimal("networth")));
        assertEquals(0, dec("0.0050").compareTo(f.getBigDecimal("monthdeprerate")));
        // Audit records the restored card on the row and returns the deleted data-asset card to
        // READY.
        assertNotEquals(0L, load(RB, b.getPkValue()).getDynamicObjectCollection("restartentity").get(0).getLong("backrealcard"));
        assertEquals("READY", load("fa_dataasset_card", asset.getPkValue()).getString("bizstatus"));

        // Unaudit puts the card back to RESTARTING with 3 units, 900 and 90, and returns the data
        // asset to DELETE.
        r = op("unaudit", RB, load(RB, b.getPkValue()));
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals("RESTARTING", status(card));
        assertEquals(0, dec(3).compareTo(load("fa_card_real", card.getPkValue()).getBigDecimal("assetamount")));
        assertEquals(0, dec(900).compareTo(curFin().getBigDecimal("originalval")));
        assertEquals(0, dec(90).compareTo(curFin().getBigDecimal("accumdepre")));
        assertEquals("DELETE", load("fa_dataasset_card", asset.getPkValue()).getString("bizstatus"));
    }

    @Test
    void auditPassesWhenTheExitRowIsOnASecondBookOnly() {
        // The only row sits on a second, non-main book with use 12; submit and audit still pass,
        // and the bill reaches status C.
        DynamicObject use2 = depreUse(12, "second");
        depreSetup(book(org, use2, p3, false), card, finCard(card, use2, p3, 900, 90));
        DynamicObject b = obj(RB, "billno", "CQ2", "org", org, "restartdate", d("2024-03-20"), "billstatus", "A");
        row(b, "restartentity", "realcard", card, "entitydepreuse", use2, "restarttype", "2", "restclearqty", 1, "clearbilldetailid", detail,
                "clearbillid", clear, "restassetvalue", 300, "restaddupdepre", 30, "addeddepre", 6);
        OperationResult r = op("submit", RB, b);
        assertTrue(r.isSuccess(), msgs(r));
        r = op("audit", RB, load(RB, b.getPkValue()));
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals("C", load(RB, b.getPkValue()).getString("billstatus"));
    }

    @Test
    void deleteGivesFullyClearedCardsBackTheirDeleteStatus() {
        // Card R2 had its only unit cleared and is in status DELETE. Save marks it RESTARTING, and
        // deleting the bill gives it back DELETE.
        DynamicObject gone = realCard(org, "R2", 1, "DELETE");
        DynamicObject det = detail(gone, "2024-02-11");
        DynamicObject b = bill("1", gone, det);
        OperationResult r = op("save", RB, b);
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals("RESTARTING", status(gone));
        r = op("delete", RB, load(RB, b.getPkValue()));
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals("DELETE", status(gone));
        assertNull(load(RB, b.getPkValue()));
    }

    @Test
    void rowsOnTaxBooksFailUnlessTheParamDropsThem() {
        // Depreciation use TAX is flagged as tax depreciation and gets a book. Adding a second row
        // on it makes save fail.
        DynamicObject tax = save("fa_depreuse", "number", "TAX", "name", "tax", "taxdepre", true);
        book(org, tax, p3, false);
        DynamicObject b = bill("2", card, detail);
        row(b, "restartentity", "realcard", card, "entitydepreuse", tax, "restarttype", "2", "clearbilldetailid", detail, "clearbillid", clear);
        assertEquals("存在废弃状态账簿或税务折旧账簿分录，不允许提交。", msgs(op("save", RB, b)));
        // With this bill parameter set for the org, save drops the tax-book row instead of
        // failing, so only 1 row is stored.
        save("fa_billparam", "param", "Delete_Abd&DeprTax_Rec", "org", org, "value", true);
        OperationResult r = op("save", RB, b);
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals(1, load(RB, b.getPkValue()).getDynamicObjectCollection("restartentity").size());
    }
}

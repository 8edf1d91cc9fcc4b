/*
 * Pushes bills through BOTP conversion with a small helper and checks the targets. An inventory
 * loss becomes a clear bill with one detail row for each fin card of the lost real card. A
 * purchase bill built by quantity splits into one real card per unit, while one built by bill
 * stays whole. A rate limit refuses a push that would make too many cards. A last test checks that
 * the ctbotp operation writes false into the option's contract-link check variable.
 */
package kd.fi.fa.opplugin.botp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** Conversion plug-ins (inventory loss to clear bill, purchase bill to real cards within the rate limit) and the contract-link switch. */
class ConvertPluginsTest extends FaSeed003 {

    /**
     * Selects each given bill by its key as a source row and returns the converted target objects.
     */
    static List<DynamicObject> push(String src, String tgt, DynamicObject... bills) {
        PushArgs a = new PushArgs();
        a.setSourceEntityNumber(src);
        a.setTargetEntityNumber(tgt);
        for (DynamicObject b : bills) {
            a.getSelectedRows().add(new ListSelectedRow(b.getPkValue()));
        }
        return ConvertServiceHelper.push(a).getTargets();
    }

    @Test
    void inventoryLossBecomesClearBillPerFinCard() {
        DynamicObject org = org(1), main = depreUse(11, "main"), other = depreUse(12, "other"), p3 = period(2024, 3);
        book(org, main, p3, true);
        DynamicObject cny = save("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject real = realCard(org, "R1", 4, "READY"), bare = realCard(org, "R2", 1, "READY");
        // Two fin cards, one for each depreciation use, each with original value 1000 and
        // depreciation 200, give the two detail rows.
        for (DynamicObject use : new DynamicObject[]{main, other}) {
            DynamicObject f = finCard(real, use, p3, 1000, 200);
            f.set("currency", cny);
            save(f);
        }
        DynamicObject loss = obj("fa_invdiffer", "org", org, "auditdate", d("2024-04-10"));
        // Losing 1 of the card's 4 units gives a clear rate of 1/4 = 0.25, so each row carries
        // 1000 × 0.25 = 250.00 asset value and 200 × 0.25 = 50.00 depreciation, at the currency's
        // 2 decimals.
        row(loss, "fa_invdiffererentry", "realcard", real, "differquantity", -1, "unit", save("bd_measureunits", "precision", 0));
        save(loss);

        DynamicObject bill = push("fa_invdiffer", "fa_clearbill", loss).get(0);

        // The April audit date lies after the book's March period, and the clear date is expected
        // at the end of March.
        assertEquals(d("2024-03-31"), bill.getDate("cleardate"));
        assertEquals(202403L, bill.getLong("clearperiod_id"));
        assertEquals(2, bill.getDynamicObjectCollection("detail_entry").size());
        for (DynamicObject r : bill.getDynamicObjectCollection("detail_entry")) {
            assertEquals(0, dec("0.25").compareTo(r.getBigDecimal("clearrate")));
            assertEquals("2", r.getString("isclearall"));
            assertEquals(dec("250.00"), r.getBigDecimal("assetvalue"));
            assertEquals(dec("50.00"), r.getBigDecimal("addupdepre"));
            assertEquals(d("2024-03-31"), r.getDate("bizdate"));
        }
        // Pointing the entry at bare, which has no fin card, makes the push fail with the
        // no-fin-card-for-period message.
        loss.getDynamicObjectCollection("fa_invdiffererentry").get(0).set("realcard", bare);
        save(loss);
        KDBizException ex = assertThrows(KDBizException.class, () -> push("fa_invdiffer", "fa_clearbill", loss));
        assertEquals("根据盘亏的实物卡片无法找到对应期间财务卡片，请确认是否为未来期间卡片。", ex.getMessage());
    }

    DynamicObject purchase(String no, String buildWay, int qty, boolean mainLine) {
        DynamicObject p = obj("fa_purchasebill", "billno", no, "srcbillnumber", no, "buildway", buildWay, "assetamount", qty, "assetqtyleft", qty);
        row(p, "assetsentry", "ismainline", mainLine);
        save(p);
        return p;
    }

    @Test
    void purchaseByQuantityMakesOneCardPerUnit() {
        // byQty is built by quantity with 3 units, byBill by bill with 5, and sideLine has no main
        // line; 3 + 1 = 4 targets are expected, so sideLine makes none.
        DynamicObject byQty = purchase("P1", "2", 3, true), byBill = purchase("P2", "1", 5, true), sideLine = purchase("P3", "2", 2, false);
        List<DynamicObject> cards = push("fa_purchasebill", "fa_card_real", byQty, byBill, sideLine);
        assertEquals(4, cards.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(1, cards.get(i).getInt("assetamount"));
            // Split sequence numbers run from 1 to 3, and each split card has its own key.
            assertEquals(i + 1, cards.get(i).getInt("sourceentrysplitseq"));
            assertNotNull(cards.get(i).getPkValue());
        }
        assertNotEquals(cards.get(0).getPkValue(), cards.get(1).getPkValue());
        assertEquals(5, cards.get(3).getInt("assetamount"));
        DynamicObject lost = purchase("P4", "2", 1, true);
        // A source bill number that differs from the bill number is expected to break the entry
        // mapping, and the push fails.
        lost.set("srcbillnumber", "elsewhere");
        save(lost);
        KDBizException ex = assertThrows(KDBizException.class, () -> push("fa_purchasebill", "fa_card_real", lost));
        assertEquals("下推失败，请检查BOTP规则是否配置[来源分录]的字段映射。", ex.getMessage());
        // With a limit of 3, pushing byQty and byBill would make 4 cards and is refused with the
        // message formatted from 4 and 3, while byQty alone makes exactly 3.
        kd.fi.bd.util.BDUtil.setRateLimit4Bill("fa_purchasebill", "push", "id", 3);
        ex = assertThrows(KDBizException.class, () -> push("fa_purchasebill", "fa_card_real", byQty, byBill));
        assertEquals(String.format(kd.fi.bd.util.BDUtil.getRateLimitMsg(), 4, 3), ex.getMessage());
        assertEquals(3, push("fa_purchasebill", "fa_card_real", byQty).size());
    }

    @Test
    void ctBotpOperationSwitchesOffContractLinkCheck() {
        OperateOption opt = OperateOption.create();
        assertTrue(op("ctbotp", "fa_card_real", opt, realCard(org(1), "R1", 1, "READY")).isSuccess());
        assertEquals("false", opt.getVariableValue("ischeckctbotplk"));
    }
}

/*
 * Tests the asset split bill, which splits card S1 into itself and one new card. The card has 2
 * units, an original value of 1000, accumulated depreciation of 100 and an original amount of 999;
 * the split gives 600 to S1 and 400 to the new card. The seed opens the main book with March
 * current, and a fin card starting in February with method PJ (type 1) and CNY at a precision of
 * 2. The tests cover the after-split values and hold computed on save, the staleness and quantity
 * checks, the voucher flag, refusals for open change applies and daily methods, submit's dry run,
 * and the audit and unaudit changes to the cards.
 */
package kd.fi.fa.opplugin.split;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** Save, submit, delete and voucher flag of an asset split bill; its change-apply and daily-method checks. */
class SplitBillOpsTest extends FaSeed003 {

    static final String SB = "fa_assetsplitbill";

    DynamicObject org, use, p2, p3, card, fin;

    @BeforeEach
    void seed() {
        org = org(1);
        use = depreUse(11, "main");
        p2 = period(2024, 2);
        p3 = period(2024, 3);
        DynamicObject bk = book(org, use, p3, true);
        card = realCard(org, "S1", 2, "READY");
        card.set("assetcat", save("fa_assetcategory", "number", "01"));
        save(card);
        card.getValues().forEach(obj("fa_asset_card")::set); // an asset card has every field of the real card
        // The fin card starts in February while the book is current in March, so a bill for period
        // p2 is stale.
        fin = finCard(card, use, p2, 1000, 100);
        fin.set("originalamount", dec(999));
        fin.set("assetbook", bk);
        fin.set("depremethod", save("fa_depremethod", "number", "PJ", "type", "1"));
        fin.set("currency", save("bd_currency", "number", "CNY", "amtprecision", 2));
        save(fin);
    }

    /** Card S1 split into itself (600) and a new card (400), by quantity. */
    DynamicObject bill(Object period) {
        // splitqty 2 matches the two after-split rows, and the voucher flag starts at B.
        DynamicObject b = obj(SB, "billno", "CF1", "org", org, "splitdate", d("2024-03-15"), "splitperiod", period, "split_realcard", card,
                "biztype", "A", "splittype", "A", "splitqty", 2, "ismanualcode", false, "billstatus", "A", "voucherflag", "B");
        DynamicObject bef = row(b, "assetsplitentry", "realcard", card, "bef_fincard", fin, "bef_depreuse", use, "bef_assetamount", 2,
                "bef_originalval", 1000, "bef_accumdepre", 100, "bef_decval", 0, "bef_preresidualval", 0, "bef_originalamount", 999);
        // The source card's row keeps 1 unit with 600 and 60; the next row has no aft_realcard and
        // stands for the new card with 400 and 40.
        row(bef, "subassetsplitentry", "issourcecard", true, "aft_realcard", card, "aft_fincard", fin, "aft_depreuse", use, "aft_assetamount", 1, "aft_originalval", 600, "aft_accumdepre", 60, "aft_decval", 0);
        row(bef, "subassetsplitentry", "issourcecard", false, "aft_depreuse", use, "aft_assetamount", 1, "aft_originalval", 400, "aft_accumdepre", 40, "aft_decval", 0);
        return b;
    }

    static DynamicObject cur(DynamicObject real) {
        // Returns the open fin card of a card, identified by an endperiod of 99999999999.
        return kd.bos.servicehelper.QueryServiceHelper.queryOne("fa_card_fin", "originalval,accumdepre", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("realcard", "=", real.getPkValue()), new kd.bos.orm.query.QFilter("endperiod", "=", 99999999999L)});
    }

    String status() {
        return load("fa_card_real", card.getPkValue()).getString("bizstatus");
    }

    @Test
    void saveHoldsCardAndComputesRowsAfterSplit() {
        DynamicObject b = bill(p3);
        OperationResult r = op("save", SB, b);
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals("SPLIT", status());
        DynamicObjectCollection aft = load(SB, b.getPkValue()).getDynamicObjectCollection("assetsplitentry").get(0)
                .getDynamicObjectCollection("subassetsplitentry");
        // Worked values: net worth 600 - 60 = 540. The source card changes by -400 in value and
        // -40 in depreciation, and the new card by +400. The original amount 999 is split by
        // value: 999 × 600/1000 = 599.40 and 999 × 400/1000 = 399.60.
        assertEquals(0, dec(540).compareTo(aft.get(0).getBigDecimal("aft_networth")));
        assertEquals(0, dec(-400).compareTo(aft.get(0).getBigDecimal("aft_monthorigvalchg")));
        assertEquals(0, dec(-40).compareTo(aft.get(0).getBigDecimal("aft_monthaccumdeprechg")));
        assertEquals(0, dec(400).compareTo(aft.get(1).getBigDecimal("aft_monthorigvalchg")));
        assertEquals(0, dec("599.40").compareTo(aft.get(0).getBigDecimal("aft_originalamount")));
        assertEquals(0, dec("399.60").compareTo(aft.get(1).getBigDecimal("aft_originalamount")));

        // The stale bill has period February while the book is in March, and a before-quantity of
        // 3 while the card holds 2, which gives the two messages in that order.
        DynamicObject stale = bill(p2);
        stale.getDynamicObjectCollection("assetsplitentry").get(0).set("bef_assetamount", dec(3));
        assertEquals("账簿当前期间与拆分单期间发生变化，请重新制单。\n实物卡片资产数量发生变化，请重新制单。", msgs(op("save", SB, stale)));
    }

    @Test
    void saveWithManualCodesLeavesTheBarcodeOptional() {
        DynamicObject b = bill(p3);
        // With manual codes, the bill numbers and card numbers are typed in and no barcode is set,
        // and save still passes.
        b.set("ismanualcode", true);
        DynamicObjectCollection aft = b.getDynamicObjectCollection("assetsplitentry").get(0).getDynamicObjectCollection("subassetsplitentry");
        aft.get(0).set("aft_cardbillno", "S1");
        aft.get(0).set("aft_cardnumber", "S1");
        aft.get(1).set("aft_cardbillno", "S2");
        aft.get(1).set("aft_cardnumber", "S2");
        OperationResult r = op("save", SB, b);
        assertTrue(r.isSuccess(), msgs(r));
    }

    @Test
    void submitChecksRowsAgainstSplitQuantity() {
        DynamicObject b = bill(p3);
        // A split quantity of 3 does not match the two after-split rows.
        b.set("splitqty", 3);
        String m = msgs(op("submit", SB, b));
        assertTrue(m.contains("卡片“S1”拆分后卡片数量和拆分卡片数量不一致"), m);
    }

    @Test
    void deleteFreesCardAndVoucherFlagFollowsTheOperation() {
        DynamicObject b = bill(p3);
        assertTrue(op("save", SB, b).isSuccess());
        // nogenvoucher sets the flag to A and backnogenvoucher sets it back to B; deleting the
        // bill then frees the card to READY.
        assertTrue(op("nogenvoucher", SB, load(SB, b.getPkValue())).isSuccess());
        assertEquals("A", load(SB, b.getPkValue()).getString("voucherflag"));
        assertTrue(op("backnogenvoucher", SB, load(SB, b.getPkValue())).isSuccess());
        assertEquals("B", load(SB, b.getPkValue()).getString("voucherflag"));
        OperationResult r = op("delete", SB, load(SB, b.getPkValue()));
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals("READY", status());
    }

    @Test
    void saveRefusesCardOnOpenChangeApplyOrDailyMethod() {
        // An apply in bizstatus A blocks the split, while B does not. After that, a depreciation
        // method of type 51 is refused as a daily method.
        DynamicObject apply = obj("fa_change_apply", "billno", "BG1", "org", org, "bizstatus", "A");
        row(apply, "main_changebillentry", "realcard", card);
        save(apply);
        assertEquals("资产“S1”存在未生成变更单的变更申请单。", msgs(op("save", SB, bill(p3))));
        apply.set("bizstatus", "B");
        save(apply);
        fin.set("depremethod", save("fa_depremethod", "number", "RI", "type", "51"));
        save(fin);
        assertEquals("暂不支持按日折旧方法卡片处理该业务，按日折旧卡片资产编码为[S1]。", msgs(op("save", SB, bill(p3))));
    }

    @Test
    void submitDryRunsCardGenerationAuditCreatesTheNewCard() {
        // Registers a ZC code rule for asset cards, so the new card's number comes from it.
        codeRule("fa_asset_card", "ZC");
        DynamicObject b = bill(p3);
        OperationResult r = op("submit", SB, b);
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals("B", load(SB, b.getPkValue()).getString("billstatus"));
        assertEquals(1, kd.bos.servicehelper.BusinessDataServiceHelper.load("fa_card_real", "id", new kd.bos.orm.query.QFilter[0]).length); // the dry run keeps no card
        r = op("audit", SB, load(SB, b.getPkValue()));
        assertTrue(r.isSuccess(), msgs(r));
        // After audit the source card keeps 1 unit with 600 and 60, and the new card is READY with
        // 400; the voucher flag ends at A.
        assertEquals(0, dec(1).compareTo(load("fa_card_real", card.getPkValue()).getBigDecimal("assetamount")));
        assertEquals(0, dec(600).compareTo(cur(card).getBigDecimal("originalval")));
        assertEquals(0, dec(60).compareTo(cur(card).getBigDecimal("accumdepre")));
        long newId = load(SB, b.getPkValue()).getDynamicObjectCollection("assetsplitentry").get(0)
                .getDynamicObjectCollection("subassetsplitentry").get(1).getLong("aft_realcard.id");
        assertEquals("READY", load("fa_card_real", newId).getString("bizstatus"));
        assertEquals("ZC0002", load("fa_card_real", newId).getString("billno")); // the code rule numbers it (the dry run drew ZC0001)
        assertEquals(0, dec(400).compareTo(cur(load("fa_card_real", newId)).getBigDecimal("originalval")));
        assertEquals("A", load(SB, b.getPkValue()).getString("voucherflag"));
    }

    @Test
    void unauditRemovesTheNewCardAndRestoresTheSource() {
        DynamicObject b = bill(p3);
        assertTrue(op("submit", SB, b).isSuccess());
        assertTrue(op("audit", SB, load(SB, b.getPkValue())).isSuccess());
        long newId = load(SB, b.getPkValue()).getDynamicObjectCollection("assetsplitentry").get(0)
                .getDynamicObjectCollection("subassetsplitentry").get(1).getLong("aft_realcard.id");
        DynamicObject nc = load("fa_card_real", newId);
        // A new card left in CHG blocks unaudit, and once back at READY unaudit passes.
        nc.set("bizstatus", "CHG");
        save(nc);
        assertTrue(msgs(op("unaudit", SB, load(SB, b.getPkValue()))).contains("存在未完成业务，不允许反审核"));
        nc.set("bizstatus", "READY");
        save(nc);
        OperationResult r = op("unaudit", SB, load(SB, b.getPkValue()));
        assertTrue(r.isSuccess(), msgs(r));
        // Unaudit returns the bill to A, deletes the new card, and leaves the source SPLIT with 2
        // units and 1000, as it was after save.
        assertEquals("A", load(SB, b.getPkValue()).getString("billstatus"));
        assertNull(load("fa_card_real", newId));
        assertEquals("SPLIT", status());
        assertEquals(0, dec(2).compareTo(load("fa_card_real", card.getPkValue()).getBigDecimal("assetamount")));
        assertEquals(0, dec(1000).compareTo(cur(card).getBigDecimal("originalval")));
    }
}

/*
 * Tests pushing rows of an inventory difference bill with the inventory push button. loss() seeds
 * an org, a use, a currency and a main book in period 3, then adds a two-unit card C1 valued 1000
 * and a one-unit card C2. It ends with a bill holding a loss row for C1 and a gain row for C2,
 * both pending. pushRows() opens the bill, selects rows and clicks the button. A push needs code
 * rules registered for its target entities. Success marks rows handled and sets the bill to D when
 * both rows are pushed or E when one remains. Wrong status, an empty selection and a mismatched
 * loss amount are rejected.
 */
package kd.fi.fa.opplugin.botp;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.test.FaSeed002;

/** The inventory difference bill, opened with all its form plug-ins, pushes losses to clear bills through the "inventory push" button. */
class InvdifferPushTest extends FaSeed002 {

    /**
     * amount becomes the loss row's difference amount; 500 matches 1000 ÷ 2 units × 1 lost, while
     * 400 does not.
     */
    DynamicObject loss(String status, int amount) {
        DynamicObject org = obj("bos_org", "number", "ORG1", "name", "org1"), use = obj("fa_depreuse", "number", "DU11", "name", "main", "taxdepre", false);
        DynamicObject p2 = period(2024, 2), p3 = period(2024, 3), cny = obj("bd_currency", "number", "CNY", "amtprecision", 2);
        // The book's current period is p3, which is why the clear bill lands in 202403.
        book(org, use, p3, "enddate", p3.getDate("enddate"), "number", "B11", "name", "main");
        DynamicObject real = obj("fa_card_real", "number", "C1", "name", "C1", "org", org, "assetunit", org, "assetamount", new BigDecimal(2),
                "bizstatus", "READY", "billstatus", "C", "isbak", false, "sourceflag", "ADD", "realaccountdate", date("2023-01-01"));
        // The master id is the card's own primary key, known only after the first save, so the
        // card is saved a second time.
        real.set("masterid", real.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {real});
        obj("fa_card_fin", "number", "C1", "org", org, "realcard", real, "realcardmasterid", real.getPkValue(), "depreuse", use, "bizperiod", p2,
                "period", p2, "endperiod", 99999999999L, "clearperiod", 0L, "originaldata", false, "billstatus", "C", "originalval", new BigDecimal(1000),
                "accumdepre", new BigDecimal(200), "networth", new BigDecimal(800), "netamount", new BigDecimal(800), "finaccountdate", date("2023-01-01"),
                "currency", cny);
        DynamicObject unit = obj("bd_measureunits", "number", "PCS", "precision", 0);
        DynamicObject gained = obj("fa_card_real", "number", "C2", "assetamount", BigDecimal.ONE, "billstatus", "C");
        DynamicObject b = build("fa_invdiffer", "billno", "PD1", "org", org, "currency", cny, "billstatus", status, "auditdate", date("2024-03-20"));
        // row 1 a loss of one of the card's two units, row 2 a gain of one on a card of one
        for (Object[] kv : new Object[][] {{"realcard", real, "inventorydiffer", "B", "bookquantity", new BigDecimal(2), "differamount", new BigDecimal(amount)},
                {"realcard", gained, "inventorydiffer", "A", "bookquantity", BigDecimal.ONE}}) {
            DynamicObject row = b.getDynamicObjectCollection("fa_invdiffererentry").addNew();
            // Row numbers are 1-based because the size is read after addNew.
            row.set("number", String.valueOf(b.getDynamicObjectCollection("fa_invdiffererentry").size()));
            row.set("handlestatus", "A");
            // Each row starts pending with a difference of one unit; the pairs below then override
            // or add fields.
            row.set("differquantity", BigDecimal.ONE);
            row.set("unit", unit);
            for (int i = 0; i < kv.length; i += 2) {
                row.set((String) kv[i], kv[i + 1]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {b});
        return b;
    }

    FormView pushRows(DynamicObject bill, int... rows) {
        FormView view = FormView.open("fa_invdiffer", bill.getPkValue());
        ((EntryGrid) view.getControl("fa_invdiffererentry")).selectRows(rows);
        view.itemClick("inventorypush", "inventorypush");
        return view;
    }

    @Test
    void inventoryGainAndLossArePushedToRealCardAndClearBill() {
        DynamicObject b = loss("C", 500);
        for (String entity : new String[] {"fa_clearbill", "fa_card_real"}) {
            CodeRuleInfo rule = new CodeRuleInfo();
            rule.setBizObjectId(entity);
            // Without a rule for fa_clearbill the push throws, as the next test shows.
            CodeRuleCache.register(rule);
        }
        FormView view = pushRows(b, 0, 1);
        assertTrue(view.notifications.contains("下推保存成功。"), view.notifications.toString());
        DynamicObject done = BusinessDataServiceHelper.loadSingle(b.getPkValue(), "fa_invdiffer");
        assertEquals("D", done.getString("billstatus"));
        assertEquals("C", done.getDynamicObjectCollection("fa_invdiffererentry").get(0).getString("handlestatus"));
        // No filter is given, so exactly one clear bill is expected.
        DynamicObject clear = QueryServiceHelper.queryOne("fa_clearbill", "clearperiod, detail_entry.realcard.number as card, detail_entry.clearqty as qty", null);
        assertEquals(202403L, clear.getLong("clearperiod"));
        assertEquals("C1", clear.getString("card"));
        // Only one of C1's two units is cleared.
        assertEquals(0, BigDecimal.ONE.compareTo(clear.getBigDecimal("qty")));
        // The gain creates a new card in status A with one unit, taking its org and asset unit
        // from the bill's org.
        DynamicObject card = QueryServiceHelper.queryOne("fa_card_real", "assetamount, org.number as org, assetunit.number as unit",
                new QFilter[] {new QFilter("billstatus", "=", "A")});
        assertEquals(0, BigDecimal.ONE.compareTo(card.getBigDecimal("assetamount")));
        assertEquals("ORG1", card.getString("org"));
        assertEquals("ORG1", card.getString("unit"));
    }

    @Test
    void entryStaysOpenWhenThePushFailsSoItCanBePushedAgain() {
        DynamicObject b = loss("C", 500);
        FormView view = FormView.open("fa_invdiffer", b.getPkValue());
        ((EntryGrid) view.getControl("fa_invdiffererentry")).selectRows(0);
        // The same view is pushed again after the rule is registered, so row 0 must still be
        // pending after the first, failed push.
        KDBizException ex = assertThrows(KDBizException.class, () -> view.itemClick("inventorypush", "inventorypush"));
        assertTrue(ex.getMessage().contains("没有维护编码规则"), ex.getMessage());
        CodeRuleInfo rule = new CodeRuleInfo();
        rule.setBizObjectId("fa_clearbill");
        CodeRuleCache.register(rule);

        view.itemClick("inventorypush", "inventorypush");

        assertTrue(view.notifications.contains("下推保存成功。"), view.notifications.toString());
        DynamicObject done = BusinessDataServiceHelper.loadSingle(b.getPkValue(), "fa_invdiffer");
        // Row 1 was never pushed, so the bill is only partly handled, E, not D.
        assertEquals("E", done.getString("billstatus"));
        assertEquals("C", done.getDynamicObjectCollection("fa_invdiffererentry").get(0).getString("handlestatus"));
    }

    @Test
    void inventoryPushRejectsWrongBills() {
        DynamicObject b = loss("A", 400);
        KDBizException ex = assertThrows(KDBizException.class, () -> pushRows(b, 0));
        // Status A is refused before the selection is looked at.
        assertEquals("单据状态为已审核或部分处理才能盘盈盘亏。", ex.getMessage());
        b.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[] {b});
        // No rows are passed, so the selection check fails.
        ex = assertThrows(KDBizException.class, () -> pushRows(b));
        assertEquals("请选择要盘盈盘亏处理的盘点记录。", ex.getMessage());
        ex = assertThrows(KDBizException.class, () -> pushRows(b, 0));
        // 1000 ÷ 2 × 1 gives 500.00 against the row's 400.00; the row number in the message is
        // 1-based.
        assertEquals("分录第1行，资产原值对应的盘亏金额“500.00”与盘点差异中的盘亏金额“400.00” 不一致，无法生成下游单据，请确认该资产是否已调整完毕。", ex.getMessage());
        // the undo keeps the selected rows for the operation
        FormView view = FormView.open("fa_invdiffer", b.getPkValue());
        ((EntryGrid) view.getControl("fa_invdiffererentry")).selectRows(0);
        view.invokeOperation("deletetarget");
        // Undoing an unprocessed bill reports a validation error through the operation result
        // instead of throwing.
        assertTrue(view.operationResults.get(0).getAllErrorOrValidateInfo().get(0).getMessage().contains("单据状态必须为处理完成或部分处理才能取消处理。"));
    }
}

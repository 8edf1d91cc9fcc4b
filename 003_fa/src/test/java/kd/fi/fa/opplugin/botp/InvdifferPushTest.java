package kd.fi.fa.opplugin.botp;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** D18: the inventory difference bill pushes losses to clear bills through the "inventory push" button. */
class InvdifferPushTest extends FaSeed003 {

    DynamicObject loss(String status, Object amount) {
        DynamicObject org = org(1), use = depreUse(11, "main"), p3 = period(2024, 3), cny = save("bd_currency", "number", "CNY", "amtprecision", 2);
        book(org, use, p3, true);
        DynamicObject real = realCard(org, "C1", 2, "READY"), fin = finCard(real, use, period(2024, 2), 1000, 200);
        fin.set("currency", cny);
        save(fin);
        DynamicObject unit = save("bd_measureunits", "number", "PCS", "precision", 0);
        DynamicObject b = obj("fa_invdiffer", "billno", "PD1", "org", org, "currency", cny, "billstatus", status, "cleardate", d("2024-03-20"));
        row(b, "fa_invdiffererentry", "number", "1", "realcard", real, "inventorydiffer", "B", "handlestatus", "A",
                "differquantity", 1, "bookquantity", 2, "differamount", amount);
        // the push rule maps the loss row into the clear bill's detail row
        row(b, "detail_entry", "realcard", real, "clearqty", 1, "measureunit", unit, "bizdate", d("2024-03-20"));
        save(b);
        return b;
    }

    FormView pushRows(DynamicObject bill, int... rows) {
        FormView view = FormView.open("fa_invdiffer", bill.getPkValue());
        ((EntryGrid) view.getControl("fa_invdiffererentry")).selectRows(rows);
        view.itemClick("inventorypush", "inventorypush");
        return view;
    }

    @Test
    void inventoryLossIsPushedToClearBill() {
        DynamicObject b = loss("C", 500);
        CodeRuleInfo rule = new CodeRuleInfo();
        rule.setBizObjectId("fa_clearbill");
        CodeRuleCache.register(rule);
        FormView view = pushRows(b, 0);
        assertTrue(view.notifications.contains("下推保存成功。"), view.notifications.toString());
        DynamicObject done = load("fa_invdiffer", b.getPkValue());
        assertEquals("D", done.getString("billstatus"));
        assertEquals("C", done.getDynamicObjectCollection("fa_invdiffererentry").get(0).getString("handlestatus"));
        DynamicObject clear = QueryServiceHelper.queryOne("fa_clearbill", "id,clearperiod", null);
        assertEquals(202403L, clear.getLong("clearperiod"));
    }

    @Test
    void inventoryPushRejectsWrongBills() {
        DynamicObject b = loss("A", 400);
        KDBizException ex = assertThrows(KDBizException.class, () -> pushRows(b, 0));
        assertEquals("单据状态为已审核或部分处理才能盘盈盘亏。", ex.getMessage());
        b.set("billstatus", "C");
        save(b);
        ex = assertThrows(KDBizException.class, () -> pushRows(b));
        assertEquals("请选择要盘盈盘亏处理的盘点记录。", ex.getMessage());
        ex = assertThrows(KDBizException.class, () -> pushRows(b, 0));
        assertEquals("分录第1行，资产原值对应的盘亏金额“500.00”与盘点差异中的盘亏金额“400.00” 不一致，无法生成下游单据，请确认该资产是否已调整完毕。", ex.getMessage());
        // the undo keeps the selected rows for the operation
        FormView view = FormView.open("fa_invdiffer", b.getPkValue());
        ((EntryGrid) view.getControl("fa_invdiffererentry")).selectRows(0);
        view.invokeOperation("deletetarget");
        assertTrue(view.operationResults.get(0).getAllErrorOrValidateInfo().get(0).getMessage().contains("单据状态必须为处理完成或部分处理才能取消处理。"));
    }
}

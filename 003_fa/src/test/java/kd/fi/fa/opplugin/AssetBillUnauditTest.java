/*
 * Unaudit tests for asset applications, requisitions, transfers and drawbacks. They cover refusal
 * when a downstream bill exists, cleanup of the requisition's change bills, card status changes,
 * and a failure passed up from a change bill that cannot be undone.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** Unauditing asset applications, requisitions, transfers and drawbacks. */
class AssetBillUnauditTest extends FaSeed003 {

    /**
     * Saves a stored, non-backup card with number C1. It then sets masterid to the card's own id
     * and saves it again.
     */
    private static DynamicObject card(String bizstatus) {
        DynamicObject c = save("fa_card_real", "number", "C1", "bizstatus", bizstatus, "isbak", false, "isstoraged", true);
        c.set("masterid", c.getPkValue());
        save(c);
        return c;
    }

    @Test
    void unauditApplyOnlyWhenNotPushed() {
        DynamicObject pushed = save("fa_asset_apply", "billstatus", "C"), free = save("fa_asset_apply", "billstatus", "C");
        // pushed on to a requisition (the list's push), which is saved
        PushArgs push = new PushArgs();
        push.setSourceEntityNumber("fa_asset_apply");
        push.setTargetEntityNumber("fa_asset_requisition");
        push.getSelectedRows().add(new ListSelectedRow(pushed.getPkValue()));
        assertTrue(op("save", "fa_asset_requisition", ConvertServiceHelper.push(push).getTargets().toArray(new DynamicObject[0])).isSuccess());

        // Both applications go in one unaudit, so the result shows per-bill handling.
        OperationResult r = op("unaudit", "fa_asset_apply", pushed, free);

        // Only the pushed bill is refused. The free one drops to A while the pushed one stays at
        // C.
        assertEquals("已生成下游单据，不允许反审核。", msgs(r));
        assertEquals("A", load("fa_asset_apply", free.getPkValue()).getString("billstatus"));
        assertEquals("C", load("fa_asset_apply", pushed.getPkValue()).getString("billstatus"));
    }

    @Test
    void unauditRequisitionDeletesItsChangeBillsAndMarksCardsCollecting() {
        DynamicObject card = card("READY");
        DynamicObject bill = obj("fa_asset_requisition", "billstatus", "C");
        row(bill, "entryentity", "real_card", card);
        save(bill);
        // A draft change bill whose sourceid points at the requisition.
        DynamicObject change = save("fa_change_dept", "sourceid", bill.getPkValue(), "billstatus", "A", "sourcetype", "2");

        OperationResult r = op("unaudit", "fa_asset_requisition", bill);

        assertTrue(r.isSuccess(), msgs(r));
        // Unauditing the requisition deletes its change bill and moves the card to COLLECTING.
        assertNull(load("fa_change_dept", change.getPkValue()));
        assertEquals("COLLECTING", load("fa_card_real", card.getPkValue()).getString("bizstatus"));
    }

    @Test
    void unauditTransferAndDrawbackMarkCardsInProcess() {
        DynamicObject tCard = card("READY"), dCard = card("READY");
        DynamicObject transfer = obj("fa_asset_transfer", "billstatus", "C");
        row(transfer, "assettransferentry", "realcard", tCard);
        DynamicObject drawback = obj("fa_asset_drawback", "billstatus", "C");
        row(drawback, "assetdrawbackentry", "realcard", dCard);
        // The transfer and drawback are saved together and then unaudited separately.
        save(transfer, drawback);

        assertTrue(op("unaudit", "fa_asset_transfer", transfer).isSuccess());
        assertTrue(op("unaudit", "fa_asset_drawback", drawback).isSuccess());

        assertEquals("TRANSFERING", load("fa_card_real", tCard.getPkValue()).getString("bizstatus"));
        DynamicObject d = load("fa_card_real", dCard.getPkValue());
        assertEquals("DRAWBACKING", d.getString("bizstatus"));
        // Drawback unaudit also clears the stored flag and returns the drawback to A.
        assertFalse(d.getBoolean("isstoraged"));
        assertEquals("A", load("fa_asset_drawback", drawback.getPkValue()).getString("billstatus"));
    }

    @Test
    void unauditRequisitionFailsWhenItsChangeBillCannotBeUndone() {
        DynamicObject bill = save("fa_asset_requisition", "billstatus", "C");
        // The book is closed at January 2024, and the audited change bill is dated inside that
        // closed period.
        DynamicObject p = period(2024, 1), book = book(org(1L), depreUse(11L, "use"), p, true);
        book.set("mxcloseperiod", p);
        save(book);
        save("fa_change_dept", "sourceid", bill.getPkValue(), "billstatus", "C", "org", org(1L), "changedate", d("2024-01-15"));

        OperationResult r = op("unaudit", "fa_asset_requisition", bill);

        // The failure from the change bill stops the whole unaudit. The requisition stays at C,
        // the message carries the closed-period text, and the change bill is still stored.
        assertFalse(r.isSuccess());
        assertEquals("C", load("fa_asset_requisition", bill.getPkValue()).getString("billstatus"));
        assertTrue(msgs(r).contains("账簿当前期间已关账，不允许反审核。"), msgs(r));
        assertEquals(1, QueryServiceHelper.query("fa_change_dept", "id", null).size());
    }
}

/*
 * Runs the abandon operation on asset bills and checks bill and card states afterwards. card
 * stores a real card whose masterid is its own id, and abandon runs the operation on one bill by
 * primary key. A draft requisition moves to status D and its COLLECTING card goes back to READY. A
 * bill in status B is refused and left unchanged. Abandoning a draft repair bill deletes the
 * card's business-control row but leaves the card's status as it was.
 */
package kd.fi.fa.mservice.operation;

import static org.junit.jupiter.api.Assertions.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.test.FaSeed006;
import org.junit.jupiter.api.Test;

/** Abandon draft asset bills and release their cards. */
class FaAbandonAssetOpServiceTest extends FaSeed006 {
    private DynamicObject card(String status) {
        DynamicObject c = save("fa_card_real", "number", "C" + status, "bizstatus", status, "isbak", false);
        // The masterid is set after the first save because the primary key exists only then.
        return store(set(c, "masterid", c.getPkValue()));
    }

    private OperationResult abandon(String entity, DynamicObject bill) {
        return OperationServiceHelper.executeOperate("abandon", entity, new Object[] {bill.getPkValue()}, null);
    }

    @Test
    void abandonDraftRequisitionReleasesItsCard() {
        DynamicObject card = card("COLLECTING");
        DynamicObject bill = make("fa_asset_requisition", "billstatus", "A");
        row(bill, "entryentity", "real_card", card);
        store(bill);
        OperationResult r = abandon("fa_asset_requisition", bill);
        assertTrue(r.isSuccess(), messages(r));
        assertEquals("D", load("fa_asset_requisition", bill.getPkValue()).getString("billstatus"));
        assertEquals("READY", load("fa_card_real", card.getPkValue()).getString("bizstatus"));
    }

    @Test
    void abandonRejectsNonDraftAndEndsRepairControl() {
        DynamicObject card = card("TRANSFERING");
        DynamicObject transfer = make("fa_asset_transfer_admin", "billstatus", "B");
        row(transfer, "assettransferentry", "realcard", card);
        OperationResult r = abandon("fa_asset_transfer_admin", store(transfer));
        assertFalse(r.isSuccess());
        // The refusal message says that only draft bills may be abandoned, and the bill keeps
        // status B.
        assertEquals("只有暂存状态的单据才允许废弃。", messages(r));
        assertEquals("B", load("fa_asset_transfer_admin", transfer.getPkValue()).getString("billstatus"));

        DynamicObject repair = store(make("fa_apply_repair_admin", "billstatus", "A"));
        row(repair, "entryentity", "realcard", card);
        // The control row ties the card master to the repair bill through sourceid and
        // sourceentityname fa_apply_repair.
        save("fa_card_bizctr", "realcardmasterid", card.getPkValue(), "sourceid", store(repair).getPkValue(), "sourceentityname", "fa_apply_repair");
        assertTrue(abandon("fa_apply_repair_admin", repair).isSuccess());
        assertEquals("D", load("fa_apply_repair_admin", repair.getPkValue()).getString("billstatus"));
        assertEquals(0, ORM.create().query("fa_card_bizctr", null).size());
        // The card keeps TRANSFERING after the repair bill is abandoned.
        assertEquals("TRANSFERING", load("fa_card_real", card.getPkValue()).getString("bizstatus"));
    }
}

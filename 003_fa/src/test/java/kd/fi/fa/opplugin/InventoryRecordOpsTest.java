/*
 * Covers inventory records and the bills built on them: import-style save, the backlog operations
 * confirm, nofound and restart, and save of an inventory-difference bill. record(...) stores a
 * record for a new real card numbered A1 and named desk, with reason "old". The tests read back
 * the stored record after each operation to check quantities, the difference and the state fields.
 * The difference always equals counted quantity minus book quantity in the traced cases. Each
 * operation call mixes accepted and refused inputs and checks the joined messages.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** Inventory records (import save, confirm, not found, restart) and inventory-difference bills. */
class InventoryRecordOpsTest extends FaSeed003 {

    /**
     * book is the book quantity and counted the counted quantity, so record("A", 4, 0) starts with
     * a difference of -4 worth of gap.
     */
    private static DynamicObject record(String billstate, int book, int counted) {
        return save("fa_inventory_record", "realcard", save("fa_card_real", "number", "A1"), "number", "A1", "name", "desk",
                "bookquantity", book, "inventoryquantity", counted, "billstate", billstate, "reason", "old");
    }

    @Test
    void importRecordTakesAssetFieldsFromStoredRecordAndStampsFirstCount() {
        DynamicObject scope = save("fa_inventory_sope", "inventschemeentry", 777L);
        DynamicObject task = save("fa_inventory_task", "inventsscopeid", scope);
        DynamicObject rec = record("A", 4, 0), audited = record("C", 1, 1);
        // Carries the stored record's id, so the save updates rec; the number X, book quantity 9
        // and billstate B sent here do not survive, as the stored record keeps A1 and A.
        DynamicObject imported = obj("fa_inventory_record", "id", rec.getPkValue(), "inventoryquantity", 5, "inventorytask", task,
                "number", "X", "bookquantity", 9, "billstate", "B");

        // The second object targets an audited record and the third has a negative count; both are
        // refused with their own messages.
        OperationResult r = op("save", "fa_inventory_record", imported,
                obj("fa_inventory_record", "id", audited.getPkValue(), "inventoryquantity", 1, "inventorytask", task),
                obj("fa_inventory_record", "inventoryquantity", -1, "inventorytask", task));

        assertEquals("已审核的盘点记录不允许导入。\n盘点数量小于零不允许导入。", msgs(r));
        DynamicObject s = load("fa_inventory_record", rec.getPkValue());
        assertEquals("A1", s.getString("number"));
        // Difference 1 = imported count 5 minus the stored book quantity 4, not the 9 sent in.
        assertEquals(0, dec(1).compareTo(s.getBigDecimal("difference")));
        assertEquals("A", s.getString("inventorystate"));
        assertEquals("A", s.getString("billstate"));
        // The scheme entry 777 reaches the record through the task's scope.
        assertEquals(777L, s.getLong("inventschemeentry_id"));
        assertEquals(RequestContext.get().getCurrUserId(), s.getLong("inventoryuser_id"));
        assertNotNull(s.getDate("inventorytime"));
    }

    @Test
    void importOfARecordNotYetStoredIsSaved() {
        DynamicObject scope = save("fa_inventory_sope", "inventschemeentry", 777L);
        DynamicObject task = save("fa_inventory_task", "inventsscopeid", scope);
        // No id, so this is a new record, and the values sent are kept: difference 1 = 3 counted
        // minus 2 on the books.
        DynamicObject imported = obj("fa_inventory_record", "inventoryquantity", 3, "inventorytask", task, "number", "N1",
                "name", "chair", "bookquantity", 2);

        OperationResult r = op("save", "fa_inventory_record", imported);

        assertTrue(r.isSuccess(), msgs(r));
        DynamicObject s = load("fa_inventory_record", imported.getPkValue());
        assertEquals("N1", s.getString("number"));
        assertEquals(0, dec(1).compareTo(s.getBigDecimal("difference")));
        assertEquals(RequestContext.get().getCurrUserId(), s.getLong("inventoryuser_id"));
    }

    /**
     * Builds an unsaved backlog with one entry row per record, all sharing the same reason; with
     * no records it has no rows.
     */
    private static DynamicObject backlog(String reason, DynamicObject... recs) {
        DynamicObject b = obj("fa_inventory_backlog");
        for (DynamicObject rec : recs) {
            row(b, "entryentity", "inventoryrecord", rec, "reason", reason);
        }
        return b;
    }

    @Test
    void confirmNotFoundAndRestartRewriteTheRecords() {
        DynamicObject rec = record("A", 3, 1);

        // Confirm sets the count to the book quantity 3, so the difference is 0, sets way D and
        // clears the old reason.
        assertTrue(op("confirm", "fa_inventory_backlog", backlog(null, rec)).isSuccess());
        DynamicObject s = load("fa_inventory_record", rec.getPkValue());
        assertEquals(0, dec(3).compareTo(s.getBigDecimal("inventoryquantity")));
        assertEquals("A", s.getString("inventorystate"));
        assertEquals("D", s.getString("inventoryway"));
        assertEquals(0, s.getBigDecimal("difference").signum());
        assertNull(s.get("reason"));

        // Not found sets the count to 0, so the difference becomes 0 - 3 = -3, and stores the
        // given reason.
        assertTrue(op("nofound", "fa_inventory_backlog", backlog("lost", rec)).isSuccess());
        s = load("fa_inventory_record", rec.getPkValue());
        assertEquals(0, s.getBigDecimal("inventoryquantity").signum());
        assertEquals(0, dec(-3).compareTo(s.getBigDecimal("difference")));
        assertEquals("lost", s.getString("reason"));

        // Restart returns the record to state B and clears the way and the counting user.
        assertTrue(op("restart", "fa_inventory_backlog", backlog(null, rec)).isSuccess());
        s = load("fa_inventory_record", rec.getPkValue());
        assertEquals("B", s.getString("inventorystate"));
        assertNull(s.get("inventoryway"));
        assertNull(s.get("inventoryuser"));
    }

    @Test
    void backlogOpsRefuseEmptyListsAndMissingReasons() {
        // An empty reason is refused for nofound, and the message names the record by its name,
        // desk.
        OperationResult r = op("nofound", "fa_inventory_backlog", backlog("", record("A", 1, 1)));
        assertEquals("“[desk]”未找到，请填写原因。", msgs(r));
        // A backlog without rows is refused by confirm and restart alike.
        assertEquals("没有符合条件的盘点资产。", msgs(op("confirm", "fa_inventory_backlog", backlog(null))));
        assertEquals("没有符合条件的盘点资产。", msgs(op("restart", "fa_inventory_backlog", backlog(null))));
    }

    @Test
    void saveDifferBillMarksRecordsAndRejectsReusedOrUnauditedRecords() {
        // rec is audited (C) and may be used; open is still A, so the bill using it is refused.
        DynamicObject rec = record("C", 1, 0), open = record("A", 1, 0);
        DynamicObject leaf = save("fa_changemode", "number", "M1", "isleaf", true), node = save("fa_changemode", "number", "M", "isleaf", false);
        DynamicObject bill = obj("fa_invdiffer");
        row(bill, "fa_invdiffererentry", "inventoryrecord", rec, "changemode", leaf);
        DynamicObject bad = obj("fa_invdiffer");
        row(bad, "fa_invdiffererentry", "inventoryrecord", open, "changemode", node);

        // The last bill has no rows; the three refusals come out in bill order, one message each.
        OperationResult r = op("save", "fa_invdiffer", bill, bad, obj("fa_invdiffer"));

        assertEquals("存在资产编码为[A1]的盘点记录未审核。\n盘点差异分录行增减方式不能选择非叶子节点。\n盘点差异分录行不能为空。", msgs(r));
        // assetqty is 1 for the single row, and the used record's inventory state becomes C.
        assertEquals(0, dec(1).compareTo(load("fa_invdiffer", bill.getPkValue()).getBigDecimal("assetqty")));
        assertEquals("C", load("fa_inventory_record", rec.getPkValue()).getString("inventorystate"));

        DynamicObject again = obj("fa_invdiffer");
        row(again, "fa_invdiffererentry", "inventoryrecord", rec, "changemode", leaf);
        // A second difference bill on the same record is refused.
        assertEquals("盘点记录已生成过盘点差异。", msgs(op("save", "fa_invdiffer", again)));
    }
}

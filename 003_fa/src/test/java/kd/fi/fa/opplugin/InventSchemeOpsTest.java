/*
 * Exercises the save, close and open operations of the inventory scheme fa_inventscheme_new. The
 * save test sends three schemes in one call. The first is valid, with one row using a charge
 * person and one using a split rule and its own task. The other two are refused: one row has
 * neither a rule nor a charge person, and one scheme is already closed. The close/open test moves
 * billstate between A and C and checks that a scheme in the wrong state is refused.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** Saving, closing and opening an inventory scheme. */
class InventSchemeOpsTest extends FaSeed003 {

    @Test
    void saveSchemeOpensItAndBuildsTaskRows() {
        DynamicObject person = save("bos_user", "number", "U1", "name", "tom");
        // Saved from billstate B; afterwards status is C and billstate A.
        DynamicObject scheme = obj("fa_inventscheme_new", "billstate", "B");
        // A row with a charge person but no split rule; taskstatus Z is overwritten with A on
        // save.
        row(scheme, "entryentity", "assetunit", org(1L), "chargeperson", person, "taskstatus", "Z");
        // A row with split rule R keeps its own taskstatus B and its hand-entered task numbered
        // T9.
        DynamicObject ruled = row(scheme, "entryentity", "assetunit", org(2L), "taskrule", "R", "taskstatus", "B");
        row(ruled, "splitdetailentity", "inventperson", person, "number", "T9");
        DynamicObject bad = obj("fa_inventscheme_new", "billstate", "A");
        row(bad, "entryentity", "assetunit", org(1L));

        // The third scheme is already closed (C) and is refused with the closed-scheme message.
        OperationResult r = op("save", "fa_inventscheme_new", scheme, bad, obj("fa_inventscheme_new", "billstate", "C"));

        assertEquals("任务拆分规则和组织负责人不能同时为空。\n方案已关闭，不能修改。", msgs(r));
        DynamicObject s = load("fa_inventscheme_new", scheme.getPkValue());
        assertEquals("C", s.getString("status"));
        assertEquals("A", s.getString("billstate"));
        DynamicObject first = s.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("A", first.getString("taskstatus"));
        // The save generated a task for the charge person, in status A, carrying the scheme id and
        // a number of at least 15 digits.
        DynamicObject task = first.getDynamicObjectCollection("splitdetailentity").get(0);
        assertEquals(person.getPkValue(), task.getDynamicObject("inventperson").getPkValue());
        assertEquals("A", task.getString("entrystatus"));
        assertEquals(scheme.getLong("id"), task.getLong("inventschemeid"));
        assertTrue(task.getString("number").matches("\\d{15,}"), task.getString("number"));
        // The hand-entered task is stored as fa_inventory_task and keeps its number T9.
        assertEquals("T9", load("fa_inventory_task", ruled.getDynamicObjectCollection("splitdetailentity").get(0).getPkValue()).getString("number"));
        assertEquals("B", s.getDynamicObjectCollection("entryentity").get(1).getString("taskstatus"));
    }

    @Test
    void closeAndOpenSchemeSwitchBillState() {
        DynamicObject open = save("fa_inventscheme_new", "billstate", "A"), closed = save("fa_inventscheme_new", "billstate", "C");

        // The open scheme (A) becomes C; the already closed one is refused.
        OperationResult r = op("close", "fa_inventscheme_new", open, closed);
        assertEquals("未关闭的任务才能关闭。", msgs(r));
        assertEquals("C", load("fa_inventscheme_new", open.getPkValue()).getString("billstate"));

        // Reopening turns C back to A; a scheme in B is refused because it is not closed.
        r = op("open", "fa_inventscheme_new", load("fa_inventscheme_new", open.getPkValue()), save("fa_inventscheme_new", "billstate", "B"));
        assertEquals("关闭的任务才能打开。", msgs(r));
        assertEquals("A", load("fa_inventscheme_new", open.getPkValue()).getString("billstate"));
    }
}

/*
 * Tests two mobile pages, the task list and a task's inventory page, both opened through open()
 * with a "taskid" parameter. Each test starts with one scheme entry in state A. record() adds a
 * record in that entry and task for a card used by person 1. The list shows done/total progress
 * per task and a label that changes once a task is done, and a row click opens the task page. The
 * page counts own and entrusted records and labels the direction of entrustment. The form a row
 * opens depends on the record's state and difference, and the page reloads when a child form
 * closes.
 */
package kd.fi.fa.inventory.mobile;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ClientMethod;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.test.FaSeed002;

/** The mobile inventory task list and the inventory page of a task. */
class FaInventoryMobileTest extends FaSeed002 {
    /**
     * Recreated before every test, so the state change in one test does not leak into others.
     */
    DynamicObject entry;

    @BeforeEach
    void seed() {
        entry = obj("fa_inventscheme_entry", "billstate", "A");
    }

    /** A record of a card the current user (1) uses, in the task. */
    DynamicObject record(DynamicObject task, String state, int difference) {
        // The asset name and card number carry the state as a suffix, so rows can be told apart by
        // state, for example deskC; every record has the reason "lost".
        DynamicObject card = obj("fa_card_real", "headuseperson", 1L, "number", "N" + state, "assetname", "desk" + state);
        return obj("fa_inventory_record", "realcard", card, "inventschemeentry", entry, "inventorytask", task,
                "inventorystate", state, "difference", BigDecimal.valueOf(difference), "reason", "lost");
    }

    static FormView open(String formId, Long taskId) {
        MobileFormShowParameter p = new MobileFormShowParameter();
        p.setFormId(formId);
        // The task list is opened with a null task id.
        p.setCustomParam("taskid", taskId);
        return FormView.open(p);
    }

    @Test
    void taskListCountsProgressAndOpensTheTaskPage() {
        DynamicObject scheme = build("fa_inventscheme_new", "name", "S1");
        scheme.getDynamicObjectCollection("entryentity").addNew().set("chargeperson", user(1L, null));
        // The scheme goes through the save operation because the next line reads a split detail
        // row that only that operation creates.
        kd.bos.servicehelper.operation.SaveServiceHelper.saveOperate("fa_inventscheme_new", new DynamicObject[] {scheme}, kd.bos.dataentity.OperateOption.create());
        DynamicObject t1 = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(
                scheme.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("splitdetailentity").get(0).getPkValue(), "fa_inventory_task");
        DynamicObject t2 = obj("fa_inventory_task", "number", "12");
        record(t1, "A", 0);
        record(t1, "C", -1);
        // State B counts as not yet done, so A, C and B give 2/3 for t1.
        record(t1, "B", 0);
        record(t2, "A", 0);

        FormView list = open("fa_mobile_invettask", null);
        assertEquals(2, list.getModel().getEntryRowCount("entryentity"));
        assertEquals("S1", list.getModel().getValue("taskname", 0));
        assertEquals(t1.getLong("number"), list.getModel().getValue("tasknumber", 0));
        assertEquals("2/3", list.getModel().getValue("progress", 0));
        assertEquals("盘点任务总体进度", list.getModel().getValue("progresslab", 0));
        // t2 has a single A record, so it shows 1/1 with the completed label instead of the
        // progress label.
        assertEquals("1/1", list.getModel().getValue("progress", 1));
        assertEquals("盘点完成", list.getModel().getValue("progresslab", 1));

        list.entryRowClick("entryentity", 0);
        FormShowParameter p = list.shownForms.get(0);
        assertEquals("fa_mobile_inventpage", p.getFormId());
        // The page receives t1's primary key, not its task number.
        assertEquals(t1.getPkValue(), p.getCustomParam("taskid"));
    }

    @Test
    void taskListWithoutTasksTellsTheUser() {
        entry.set("billstate", "C");
        record(obj("fa_inventory_task", "number", "11"), "A", 0);
        // With the scheme entry's state changed to C no task qualifies, and opening throws instead
        // of showing an empty list.
        KDBizException e = assertThrows(KDBizException.class, () -> open("fa_mobile_invettask", null));
        assertTrue(e.getMessage().startsWith("未查询到对应盘点任务"));
    }

    @Test
    void inventoryPageListsOwnAndEntrustedRecordsAndOpensThem() {
        DynamicObject task = obj("fa_inventory_task", "number", "11");
        // Four records in this task: done in state A, waiting in state B, out in state B and
        // entrusted to user 3, and in in state C and entrusted to user 1 by user 2.
        DynamicObject done = record(task, "A", 0), waiting = record(task, "B", 0), out = record(task, "B", 0), in = record(task, "C", 0);
        DynamicObject other = obj("fa_inventory_task", "number", "12");
        // This record belongs to another task and must not appear on the page.
        record(other, "B", 0);
        out.set("inventoryentrust", obj("fa_inventory_entrust", "consignee", user(3L, null), "inventschemeentry", entry));
        in.set("inventoryentrust", obj("fa_inventory_entrust", "consignee", user(1L, null), "consignor", user(2L, null), "inventschemeentry", entry));
        // Card user 2 means the in row reaches user 1 only through the entrustment.
        in.getDynamicObject("realcard").set("headuseperson", 2L);
        // The entrust and card fields are set after obj() saved them, so they are saved again
        // here.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {out, in, in.getDynamicObject("realcard")});

        FormView page = open("fa_mobile_inventpage", (Long) task.getPkValue());
        assertEquals(4, page.getModel().getEntryRowCount("entryentity"));
        // Two of the four records are not in state B, giving 2/4.
        assertEquals("2/4", ((Label) page.getControl("inventoryrate")).getText());
        assertEquals("我的进度", ((Label) page.getControl("allstate")).getText());
        assertEquals(false, page.visible.get("complete"));
        assertEquals(true, page.visible.get("fastcheck"));
        // Row 2 names whom it was entrusted to, and row 3 names who entrusted it.
        assertEquals("已委托：U3", page.getModel().getValue("consignor", 2));
        assertEquals("委托自：U2", page.getModel().getValue("consignee", 3));
        assertEquals("deskC", page.getModel().getValue("assetname", 3));
        assertEquals("A", page.getModel().getValue("stateidentify", 3));

        page.entryRowClick("entryentity", 0);
        assertEquals("fa_mobile_inventsuccess", page.shownForms.get(0).getFormId());
        // The record id is passed as a string, while the detail form below gets the card's primary
        // key unconverted.
        assertEquals(done.getPkValue().toString(), page.shownForms.get(0).getCustomParam("recordid"));
        page.entryRowClick("entryentity", 1);
        FormShowParameter detail = page.shownForms.get(1);
        assertEquals("fa_mobile_inventdetail", detail.getFormId());
        assertEquals(waiting.getDynamicObject("realcard").getPkValue(), detail.getCustomParam("realCardId"));

        // the record is counted meanwhile: closing the detail page reloads the rows
        waiting.set("inventorystate", "A");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {waiting});
        // Closing the detail form with the page as its parent reloads the rows, so the rate moves
        // from 2/4 to 3/4.
        FormView.open(detail, page).close();
        assertEquals(4, page.getModel().getEntryRowCount("entryentity"));
        assertEquals("3/4", ((Label) page.getControl("inventoryrate")).getText());

        page.click("fastcheck");
        // The first element of the last client action is the client method invoked.
        assertEquals(ClientMethod.ScanQRCode.getValue(), page.clientActions.get(page.clientActions.size() - 1)[0]);
        page.click("inventory_entrust");
        assertEquals(true, page.shownForms.get(2).getCustomParam("entrust"));
        page.click("toinventorytask");
        assertEquals("fa_mobile_invettask", page.shownForms.get(3).getFormId());
    }

    @Test
    void countedLossRowOpensTheLossForm() {
        DynamicObject task = obj("fa_inventory_task", "number", "11");
        DynamicObject lost = record(task, "A", -1);
        record(task, "C", 1);
        FormView page = open("fa_mobile_inventpage", (Long) task.getPkValue());
        // A counted record with difference −1 makes the task complete but reports one unfinished
        // item.
        assertEquals("盘点任务完成，其中1项未完成盘点。", ((Label) page.getControl("allstate")).getText());
        page.entryRowClick("entryentity", 0);
        // A counted row with a negative difference opens the loss form, while the row with
        // difference 1 opens the success form.
        assertEquals("fa_mobile_inventloss", page.shownForms.get(0).getFormId());
        assertEquals(lost.getPkValue().toString(), page.shownForms.get(0).getCustomParam("recordid"));
        page.entryRowClick("entryentity", 1);
        assertEquals("fa_mobile_inventsuccess", page.shownForms.get(1).getFormId());
    }

    @Test
    void checkerSeesTheRecordsOfTheTaskHeChecks() {
        long task = inventTask(1L, "status", "C");
        // The card's user is 2, not 1, so the row appears through the task made for user 1 rather
        // than through card use.
        obj("fa_inventory_record", "realcard", obj("fa_card_real", "headuseperson", 2L, "assetname", "chair"), "inventorytask", task,
                "inventorystate", "B");
        FormView page = open("fa_mobile_inventpage", task);
        assertEquals(1, page.getModel().getEntryRowCount("entryentity"));
        assertEquals("chair", page.getModel().getValue("assetname", 0));
    }

    @Test
    void inventoryPageOfACountedTaskOffersCompleteOnly() {
        DynamicObject task = obj("fa_inventory_task", "number", "11");
        record(task, "A", 0);
        FormView page = open("fa_mobile_inventpage", (Long) task.getPkValue());
        assertEquals("盘点完成", ((Label) page.getControl("allstate")).getText());
        assertEquals(true, page.visible.get("complete"));
        // With every record counted, only complete is offered and entrusting is hidden.
        assertEquals(false, page.visible.get("inventory_entrust"));
        page.click("complete");
        assertEquals("fa_my_asset_template", page.shownForms.get(0).getFormId());

        FormView empty = open("fa_mobile_inventpage", 99L);
        // Task 99 has no records, so the page opens empty and still hides entrusting.
        assertEquals(0, empty.getModel().getEntryRowCount("entryentity"));
        assertEquals(false, empty.visible.get("inventory_entrust"));
    }
}

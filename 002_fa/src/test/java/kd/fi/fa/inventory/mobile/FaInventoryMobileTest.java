package kd.fi.fa.inventory.mobile;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.test.FaSeed002;

/** Rows B96-B97: the mobile inventory task list and the inventory page of a task. */
class FaInventoryMobileTest extends FaSeed002 {
    DynamicObject entry = obj("fa_inventscheme_entry", "billstate", "A");

    /** A record of a card the current user (1) uses, in the task. */
    DynamicObject record(DynamicObject task, String state, int difference) {
        DynamicObject card = obj("fa_card_real", "headuseperson", 1L, "number", "N" + state, "assetname", "desk" + state);
        return obj("fa_inventory_record", "realcard", card, "inventschemeentry", entry, "inventorytask", task,
                "inventorystate", state, "difference", BigDecimal.valueOf(difference), "reason", "lost");
    }

    static FormView open(String formId, Long taskId) {
        MobileFormShowParameter p = new MobileFormShowParameter();
        p.setFormId(formId);
        p.setCustomParam("taskid", taskId);
        return FormView.open(p);
    }

    @Test
    void taskListCountsProgressAndOpensTheTaskPage() {
        DynamicObject t1 = obj("fa_inventory_task", "number", "11", "inventschemeid", obj("fa_inventscheme", "name", "S1"));
        DynamicObject t2 = obj("fa_inventory_task", "number", "12");
        record(t1, "A", 0);
        record(t1, "C", -1);
        record(t1, "B", 0);
        record(t2, "A", 0);

        FormView list = open("fa_mobile_invettask", null);
        assertEquals(2, list.getModel().getEntryRowCount("entryentity"));
        assertEquals("S1", list.getModel().getValue("taskname", 0));
        assertEquals(11L, list.getModel().getValue("tasknumber", 0));
        assertEquals("2/3", list.getModel().getValue("progress", 0));
        assertEquals("盘点任务总体进度", list.getModel().getValue("progresslab", 0));
        assertEquals("1/1", list.getModel().getValue("progress", 1));
        assertEquals("盘点完成", list.getModel().getValue("progresslab", 1));

        list.entryRowClick("entryentity", 0);
        FormShowParameter p = list.shownForms.get(0);
        assertEquals("fa_mobile_inventpage", p.getFormId());
        assertEquals(t1.getPkValue(), p.getCustomParam("taskid"));
    }

    @Test
    void taskListWithoutTasksTellsTheUser() {
        entry.set("billstate", "C");
        record(obj("fa_inventory_task", "number", "11"), "A", 0);
        KDBizException e = assertThrows(KDBizException.class, () -> open("fa_mobile_invettask", null));
        assertTrue(e.getMessage().startsWith("未查询到对应盘点任务"));
    }
}

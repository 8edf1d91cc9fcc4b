/*
 * Covers the initial-data sync list and the sync dialog it opens. The seed builds monthly periods
 * p1 and p2, a default use 01, an org whose main book is currently at p2, and two init cards: A001
 * in p1 and B002 in p2, both sharing one end period. The list test filters on target use 02 and p2
 * and runs the syncdata operation. The dialog test follows its ok button from empty input, through
 * a missing target book, to a dispatched and completed task.
 */
package kd.fi.fa.formplugin.booksync;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.booksync.BookSyncTypeEnum;
import kd.fi.fa.test.FaSeed002;

/** Rows 54-55: initial-data sync list (live cards of a period, sync dialog) and the sync task dialog. */
class BookSyncInitTest extends FaSeed002 {
    /**
     * Records shared by both tests; each test calls seed before anything else.
     */
    DynamicObject type, p1, p2, main, org, book;

    /**
     * p1 and p2 get fixed ids, and the two init cards share the period end as their end period.
     */
    void seed() {
        type = obj("bd_period_type", "number", "M");
        p1 = obj("bd_period", "id", 20240001L, "number", "2024-01", "periodtype", type);
        p2 = obj("bd_period", "id", 20240002L, "number", "2024-02", "periodtype", type);
        main = obj("fa_depreuse", "number", "01", "default", true);
        obj("fa_depreuse", "number", "02", "default", false);
        org = obj("bos_org", "number", "O1", "name", "Org1");
        book = obj("fa_assetbook", "org", org, "depreuse", main, "periodtype", type, "curperiod", p2, "ismainbook", true,
                "status", "C");
        DynamicObject end = obj("bd_period", "id", 99999999999L);
        obj("fa_synccard_init", "number", "A001", "originaldata", false, "depreuse", main, "assetbook", book, "bizperiod", p1, "endperiod", end);
        obj("fa_synccard_init", "number", "B002", "originaldata", false, "depreuse", main, "assetbook", book, "bizperiod", p2, "endperiod", end);
    }

    @Test
    void initListShowsLiveCardsAndOpensSyncDialog() {
        seed();
        ListShowParameter p = new ListShowParameter();
        p.setFormId("fa_synccard_init_list");
        p.setBillFormId("fa_synccard_init");
        p.getListFilterParameter().getQFilters().addAll(List.of(new QFilter("filterdepreuse.number", "=", "02"),
                new QFilter("period.number", "=", "2024-02")));
        ListView list = (ListView) FormView.open(p);
        List<DynamicObject> rows = list.queryListData();
        // For 2024-02 only A001, whose bizperiod is p1, is listed; B002, whose bizperiod is p2
        // itself, is not.
        assertEquals(1, rows.size());
        assertEquals("A001", rows.get(0).getString("number"));

        // syncdata opens the fa_booksync dialog, passing the list's period id as a string and the
        // INIT sync type.
        list.invokeOperation("syncdata");
        FormShowParameter dialog = list.shownForms.get(0);
        assertEquals("fa_booksync", dialog.getFormId());
        assertEquals(String.valueOf(p2.getPkValue()), dialog.getCustomParam("periodId"));
        assertEquals(BookSyncTypeEnum.INIT, dialog.getCustomParam("syncType"));
    }

    @Test
    void syncDialogChecksInputsAndBooks() {
        seed();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fa_booksync");
        p.setCustomParam("syncType", BookSyncTypeEnum.INIT);
        FormView view = FormView.open(p);
        // With no orgs passed in, ok starts disabled, and a click reports the empty accounting org
        // before anything else.
        assertEquals(false, view.enabled.get("btnok"));
        view.click("btnok");
        assertEquals("核算组织不能为空。", view.notifications.get(0));

        // opened from the list with its orgs and use: the org's book gives the period type and period
        p.setCustomParam("orgIds", SerializationUtils.serializeToBase64(new ArrayList<>(List.of(org.getPkValue()))));
        p.setCustomParam("depreUseId", main.getPkValue());
        FormView filled = FormView.open(p);
        IDataModel m = filled.getModel();
        assertEquals(org.getPkValue(), ((DynamicObjectCollection) m.getValue("org")).get(0).getDynamicObject("fbasedataid").getPkValue());
        assertEquals(type.getPkValue(), ((DynamicObject) m.getValue("periodtype")).getPkValue());
        assertEquals(p2.getPkValue(), ((DynamicObject) m.getValue("period")).getPkValue());
        // Clearing the target use makes the ok check stop at the empty target use message.
        m.setValue("destdepreuse", null);
        filled.click("btnok");
        assertEquals("目标账簿折旧用途不能为空。", filled.notifications.get(0));
        DynamicObject use = obj("fa_depreuse", "number", "03");
        m.setValue("destdepreuse", use);
        // Use 03 has no book in Org1, so ok throws with a message naming the org and the dialog
        // stays open.
        KDBizException noTarget = assertThrows(KDBizException.class, () -> filled.click("btnok"));
        assertTrue(noTarget.getMessage().contains("组织Org1不存在目标账簿"), noTarget.getMessage());
        assertFalse(filled.closed);

        // a main book in p2 since p1 and a target book starting in p2: the sync of the org is dispatched and run
        book.set("startperiod", p1);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {book});
        obj("fa_assetbook", "org", org, "depreuse", use, "periodtype", type, "ismainbook", false, "status", "A", "startperiod", p2, "curperiod", p2);
        filled.click("btnok");
        assertTrue(filled.closed);
        DynamicObject task = kd.bos.servicehelper.QueryServiceHelper.queryOne("fa_booksync_task", "org,status", new QFilter[0]);
        assertEquals(org.getPkValue(), task.get("org"));
        assertEquals("C", task.getString("status"));
    }
}

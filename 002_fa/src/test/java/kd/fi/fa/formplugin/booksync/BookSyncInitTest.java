package kd.fi.fa.formplugin.booksync;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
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
    DynamicObject type, p1, p2, main, org, book;

    void seed() {
        type = obj("bd_periodtype", "number", "M");
        p1 = obj("bd_period", "id", 20240001L, "number", "2024-01", "periodtype", type);
        p2 = obj("bd_period", "id", 20240002L, "number", "2024-02", "periodtype", type);
        main = obj("fa_depreuse", "number", "01", "default", true);
        obj("fa_depreuse", "number", "02", "default", false);
        org = obj("bos_org", "number", "O1", "name", "Org1");
        book = obj("fa_assetbook", "org", org, "depreuse", main, "periodtype", type, "ismainbook", true, "status", "C");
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
        assertEquals(1, rows.size());
        assertEquals("A001", rows.get(0).getString("number"));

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
        assertEquals(false, view.enabled.get("btnok"));
        view.click("btnok");
        assertEquals("核算组织不能为空。", view.notifications.get(0));

        MulBasedataDynamicObjectCollection orgs = new MulBasedataDynamicObjectCollection();
        orgs.addNew().set("fbasedataid", org);
        view.getModel().setValue("org", orgs);
        view.click("btnok");
        assertEquals("目标账簿折旧用途不能为空。", view.notifications.get(1));
        DynamicObject use = obj("fa_depreuse", "number", "03");
        view.getModel().setValue("destdepreuse", use);
        view.getModel().setValue("period", p2);
        KDBizException noTarget = assertThrows(KDBizException.class, () -> view.click("btnok"));
        assertTrue(noTarget.getMessage().contains("组织Org1不存在目标账簿"), noTarget.getMessage());
        assertFalse(view.closed);

        // a main book in p2 since p1 and a target book starting in p2: the sync of the org is dispatched and run
        book.set("startperiod", p1);
        book.set("curperiod", p2);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {book});
        obj("fa_assetbook", "org", org, "depreuse", use, "periodtype", type, "ismainbook", false, "status", "A", "startperiod", p2, "curperiod", p2);
        meta("fa_booksync_task", "org", build("bos_org"));
        view.click("btnok");
        assertTrue(view.closed);
        DynamicObject task = kd.bos.servicehelper.QueryServiceHelper.queryOne("fa_booksync_task", "org,status", new QFilter[0]);
        assertEquals(org.getPkValue(), task.get("org"));
        assertEquals("C", task.getString("status"));
    }
}

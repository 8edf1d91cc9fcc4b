/*
 * Drives the fa_depresplitsetup form through FormView against seeded data. seed builds one org
 * with an asset book, a cost-center dimension type and a saved setup. That setup has a single
 * split row of 100% on cost center 1, and its stored msg reads "old". The tests cover editing rows
 * and the saved summary, the hidden repair button that rewrites fmsg in the database, and import
 * checks on org and card number.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.test.FaSeed002;

/** Depreciation split setup form, its hidden repair and its import. */
class DepreSplitSetUpTest extends FaSeed002 {
    DynamicObject org, use, duty, cc1, setup;

    /** A saved setup with one cost-center dimension and one row of 100% on cost center 1. */
    void seed() {
        org = obj("bos_org", "number", "O1", "name", "Org1", "status", "C");
        use = obj("fa_depreuse", "number", "U1", "name", "Use1");
        duty = obj("bos_org_duty", "number", "D1", "name", "Dept");
        cc1 = obj("bos_costcenter", "number", "CC1", "name", "Cost1", "orgduty", duty);
        // Value type 1 with value source bos_costcenter means generateFields gives this first
        // dimension the key basedata0.
        DynamicObject at = obj("bd_asstacttype", "number", "AT1", "valuetype", "1",
                "valuesource", obj("bos_entityobject", "number", "bos_costcenter", "name", "成本中心"));
        DynamicObject pt = obj("bd_periodtype", "number", "PT");
        // The book's current period 202401 is the lower bound the beginperiod F7 check expects at
        // the end.
        obj("fa_assetbook", "org", org, "depreuse", use, "status", "C", "periodtype", pt, "curperiod", obj("bd_period", "number", "202401"));
        // msg "old" lets the repair test tell the stored column apart from the form model.
        setup = build("fa_depresplitsetup", "org", org, "createorg", org, "depreuse", use, "beginperiod", null, "msg", "old", "status", "A",
                "realcard", obj("fa_card_real", "number", "A1", "assetunit", org));
        // asstypes is a multi-select base data field, so it needs a
        // MulBasedataDynamicObjectCollection before rows are added.
        setup.set("asstypes", new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection());
        setup.getDynamicObjectCollection("asstypes").addNew().set("fbasedataid", at);
        DynamicObject row = setup.getDynamicObjectCollection("assentry").addNew();
        row.set("orgduty", duty);
        row.set("percent", new BigDecimal("100"));
        // Each split row keeps its dimension values in a subentry that pairs an entity number with
        // an id.
        DynamicObject sub = row.getDynamicObjectCollection("asssubentry").addNew();
        sub.set("asstype", "bos_costcenter");
        sub.set("assid", cc1.getPkValue());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {setup});
    }

    /**
     * Opens in edit status. A null pk opens an unsaved form, which the repair and import tests
     * rely on.
     */
    static FormView openSetup(Object pk) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("fa_depresplitsetup");
        p.setPkId(pk);
        p.setStatus(OperationStatus.EDIT);
        return FormView.open(p);
    }

    @Test
    void editSplitSetupRebuildsColumnsRowsAndSummary() {
        seed();
        FormView view = openSetup(setup.getPkValue());
        // On open, the stored subentry is unpacked into the basedata0 column and the grid columns
        // are created on the client.
        assertEquals(cc1.getPkValue(), ((DynamicObject) view.getModel().getValue("basedata0", 0)).getPkValue());
        assertTrue(view.clientActions.stream().anyMatch(a -> "createGridColumns".equals(a[1])));
        // Lowering row 0 to 60 is expected to add a second row with the remaining 40, so the total
        // stays 100.
        view.getModel().setValue("percent", new BigDecimal("60"), 0);
        assertEquals(2, view.getModel().getEntryRowCount("assentry"));
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) view.getModel().getValue("percent", 1)));
        DynamicObject duty2 = obj("bos_org_duty", "number", "D2", "name", "Dept2");
        DynamicObject cc2 = obj("bos_costcenter", "number", "CC2", "name", "Cost2", "orgduty", duty2);
        // Picking cost center 2 on row 1 is expected to copy its org duty onto the row and write
        // its id into the row's subentry.
        view.getModel().setValue("basedata0", cc2, 1);
        DynamicObject row1 = view.getModel().getEntryRowEntity("assentry", 1);
        assertEquals(duty2, row1.getDynamicObject("orgduty"));
        assertEquals(cc2.getPkValue(), row1.getDynamicObjectCollection("asssubentry").get(0).get("assid"));
        // The message supplier prints the first operation's errors only when the save fails.
        assertTrue(view.invokeOperation("save").isSuccess(), () -> view.operationResults.get(0).getAllErrorOrValidateInfo().toString());
        DynamicObject saved = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(setup.getPkValue(), "fa_depresplitsetup");
        // The summary format per row is duty name, percent to four decimals, dimension name, a
        // hyphen and value name, with rows joined by "; ".
        assertEquals("Dept 60.0000% 成本中心-Cost1; Dept2 40.0000% 成本中心-Cost2", saved.getString("msg"));
        DynamicObject r1 = saved.getDynamicObjectCollection("assentry").get(1);
        // assinfo joins entity number and id with |, while assinfoimport joins dimension type
        // number and value number with :.
        assertEquals("bos_costcenter|" + cc2.getPkValue(), r1.getString("assinfo"));
        assertEquals("AT1:CC2", r1.getString("assinfoimport"));
        // beginperiod F7: only periods of the book's type from its current period on
        ListShowParameter lp = (ListShowParameter) view.beforeF7Select("beginperiod", -1).getFormShowParameter();
        List<QFilter> fs = lp.getListFilterParameter().getQFilters();
        assertEquals(">=", fs.get(1).getCP());
        assertEquals("202401", fs.get(1).getValue());
    }

    @Test
    void hiddenRepairRewritesStoredSummary() {
        seed();
        FormView view = openSetup(setup.getPkValue());
        // The repair button starts hidden, and the shortcut payload [16,77] makes it visible.
        assertFalse(view.visible.get("tblrepair"));
        view.customEvent("", "shortCuts", "[16,77]");
        assertTrue(view.visible.get("tblrepair"));
        view.itemClick("tblrepair");
        assertEquals("分摊设置信息修复成功。", view.notifications.get(0));
        // fmsg is read straight from the table to show that repair wrote to the database while the
        // open model still says "old".
        String fmsg = DB.query(DBRoute.of("fa"), "select fmsg from t_fa_depresplitsetup where fid = ?", new Object[] {setup.getPkValue()},
                rs -> rs.next() ? rs.getString(1) : null);
        assertEquals("Dept 100.0000% 成本中心-Cost1", fmsg);
        assertEquals("old", view.getModel().getValue("msg"));
        // A form with no pk has nothing stored, so repair only posts a notice.
        FormView fresh = openSetup(null);
        fresh.itemClick("tblrepair");
        assertEquals("分摊设置尚未保存无须修复。", fresh.notifications.get(0));
    }

    @Test
    void importChecksOrgAndResolvesCardNumbers() {
        seed();
        DynamicObject card = obj("fa_card_real", "number", "C1");
        // The card's masterid is set to its own pk before saving; initImport is then expected to
        // resolve the number C1 to that pk inside the row map.
        card.set("masterid", card.getPkValue());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {card});
        FormView view = openSetup(null);
        Map<String, Object> bill = new HashMap<>(Map.of("realcard", new HashMap<>(Map.of("number", "C1"))));
        view.initImport(List.of(bill));
        assertEquals(card.getPkValue(), ((Map<?, ?>) bill.get("realcard")).get("id"));
        // The import checks run in this order: missing createorg, unknown org number, then
        // permission. O1 exists but lacks permission here, so the import is cancelled at the third
        // check.
        assertEquals("核算组织不能为空，请检查。", view.importBill(bill, null).getCancelMessage());
        bill.put("createorg", Map.of("number", "NONE"));
        assertEquals("核算组织不存在。", view.importBill(bill, null).getCancelMessage());
        bill.put("createorg", Map.of("number", "O1"));
        BeforeImportDataEventArgs e = view.importBill(bill, null);
        assertTrue(e.isCancel());
        assertEquals("核算组织无权限。", e.getCancelMessage());
    }
}

/*
 * Covers the fa_assetbook edit and import behaviour and the fa_depreuse edit form. seed creates
 * org O1 with no book, org O2 with main book O201, a default depreciation use 01, period 202401
 * and depreciation system DS. The tests check values taken from a lease initialisation and a
 * per-org edit mutex kept in the page cache. They also check that key fields lock once cards or
 * books exist, and how import validates org, period and depreciation policy.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.test.FaSeed002;

/** Asset book edit and import, depreciation use edit. */
class FaAssetBookTest extends FaSeed002 {
    DynamicObject org, use, pt, p1, ds, book2;

    void seed() {
        org = obj("bos_org", "number", "O1", "name", "Org1", "status", "C");
        use = obj("fa_depreuse", "number", "01", "name", "Main", "default", true);
        pt = obj("bd_period_type", "number", "PT");
        p1 = obj("bd_period", "number", "202401", "periodtype", pt, "isadjustperiod", false);
        DynamicObject cur = obj("bd_currency", "number", "CNY");
        DynamicObject et = obj("bd_exratetable", "number", "ET");
        ds = obj("fa_depresystem", "number", "DS", "basecurrency", cur, "exchangetable", et, "periodtype", pt);
        DynamicObject org2 = obj("bos_org", "number", "O2", "name", "Org2", "status", "C");
        // book2 gives use 01 an existing book on a second org, O2, which the policy visibility
        // check reuses.
        book2 = obj("fa_assetbook", "org", org2, "depreuse", use, "depresystem", ds, "basecurrency", cur, "exchangetable", et,
                "periodtype", pt, "startperiod", p1, "curperiod", p1, "ismainbook", true, "name", "Org2Main", "number", "O201", "status", "C");
    }

    @Test
    void newBookFromInitGuideTakesLeaseInitFieldsAndName() {
        seed();
        // The new book is expected to copy its system, currency, rate table, period type and
        // current period from this lease initialisation record.
        obj("fa_lease_init", "org", org, "depresystem", ds, "basecurrency", ds.get("basecurrency"),
                "exchangetable", ds.get("exchangetable"), "periodtype", pt, "curperiod", p1);
        BillShowParameter p = new BillShowParameter();
        p.setFormId("fa_assetbook");
        p.setStatus(OperationStatus.ADDNEW);
        // initGuide.orgId tells the edit form which org the guide is creating a book for.
        p.setCustomParam("initGuide.orgId", org.getPkValue());
        FormView view = FormView.open(p);
        DynamicObject book = view.getModel().getDataEntity();
        assertEquals("B", book.getString("status"));
        assertEquals(org.getPkValue(), book.getDynamicObject("org").getPkValue());
        assertEquals(ds.getPkValue(), book.getDynamicObject("depresystem").getPkValue());
        assertEquals(p1.getPkValue(), book.getDynamicObject("startperiod").getPkValue());
        assertEquals(p1.getPkValue(), book.getDynamicObject("curperiod").getPkValue());
        // The expected name and number extend the org's own: Org1 becomes Org1Main and O1 becomes
        // O101.
        assertEquals("Org1Main", book.getString("name"));
        assertEquals("O101", book.getString("number"));
        assertTrue(book.getBoolean("ismainbook"));
        // The system taken from the lease initialisation is locked, while the start period stays
        // editable.
        assertFalse(view.enabled.get("depresystem"));
        assertTrue(view.enabled.get("startperiod"));
        // The page cache entry under the plugin class name holds the org id, marking this page as
        // the mutex holder.
        assertEquals(org.getPkValue().toString(), view.getPageCache().get(FaAssetBookEditPlugin.class.getName()));
        // a second page on the same org cannot take the lease mutex
        p.setPageId(null);
        FormView other = FormView.open(p);
        assertEquals("当前组织正在编辑租赁初始化，暂时不能编辑该组织的主账簿信息。", other.messages.get(0));
        // choosing another depreciation system clears the periods and takes its currency
        DynamicObject cur2 = obj("bd_currency", "number", "USD");
        // Setting a new system clears the start period and replaces the currency with the system's
        // own.
        view.getModel().setValue("depresystem", obj("fa_depresystem", "number", "DS2", "basecurrency", cur2, "periodtype", pt));
        assertNull(book.get("startperiod"));
        assertEquals(cur2.getPkValue(), book.getDynamicObject("basecurrency").getPkValue());
        // closing the first page releases the mutex: a third page takes it
        view.close();
        p.setPageId(null);
        FormView third = FormView.open(p);
        assertTrue(third.messages.isEmpty());
        assertEquals(org.getPkValue().toString(), third.getPageCache().get(FaAssetBookEditPlugin.class.getName()));
    }

    @Test
    void bookWithCardsLocksKeyFieldsAndUseLocksTaxFlag() {
        seed();
        FormView view = FormView.open("fa_assetbook", book2.getPkValue());
        // Without cards the org field's enabled state is not touched, so the map has no entry and
        // returns null.
        assertNull(view.enabled.get("org"));
        // A financial card on book2's org and use is enough to lock org and depreciation system
        // when the book is reopened.
        obj("fa_card_fin", "org", book2.get("org"), "depreuse", use, "endperiod", 99999999999L);
        view = FormView.open("fa_assetbook", book2.getPkValue());
        assertFalse(view.enabled.get("org"));
        assertFalse(view.enabled.get("depresystem"));
        // Use 01 already has book2, so its taxdepre flag is locked. Use 02 stays open until a book
        // references it.
        assertFalse(FormView.open("fa_depreuse", use.getPkValue()).enabled.get("taxdepre"));
        DynamicObject tax = obj("fa_depreuse", "number", "02", "default", false);
        assertNull(FormView.open("fa_depreuse", tax.getPkValue()).enabled.get("taxdepre"));
        obj("fa_assetbook", "org", org, "depreuse", tax);
        assertFalse(FormView.open("fa_depreuse", tax.getPkValue()).enabled.get("taxdepre"));
    }

    static Map<String, Object> num(String n) {
        return new HashMap<>(Map.of("number", n));
    }

    @Test
    void importBooksChecksOrgPeriodAndPolicy() {
        seed();
        // Places O1 as a business unit in the default view of tree type 10 before import runs.
        obj("bos_org_structure", "org", org, "number", "O1", "isbizunit", true,
                "view", obj("bos_org_viewschema", "treetype", "10", "isdefault", true));
        FormView view = FormView.open("fa_assetbook");
        Map<String, Object> good = new HashMap<>(Map.of("org", num("O1"), "periodtype", num("PT"), "depreuse", num("01"),
                "startperiod", num("202401"), "depresystem", num("DS")));
        Map<String, Object> badPeriod = new HashMap<>(good);
        badPeriod.put("startperiod", num("209912"));
        Map<String, Object> badOrg = new HashMap<>(good);
        badOrg.put("org", num("O9"));
        badOrg.put("startperiod", num("202401"));
        // Cancel messages are looked up by row index: row 0 has none, row 1 fails on its period
        // and row 2 on its org.
        InitImportDataEventArgs init = view.initImport(List.of(good, badPeriod, badOrg));
        assertNull(init.getCancelMessages().get(0));
        // A valid period number is resolved in place, with the period pk written as a string into
        // the row's startperiod map.
        assertEquals(p1.getPkValue().toString(), ((Map<?, ?>) good.get("startperiod")).get("id"));
        assertEquals(List.of("不存在该会计期间，请确认录入是否正确。"), init.getCancelMessages().get(1));
        // The bad-org row gets two messages: a general import failure line, then the specific
        // missing-org text.
        assertTrue(init.getCancelMessages().get(2).get(0).contains("导入失败"));
        assertEquals("不存在编码为O9的组织。", init.getCancelMessages().get(2).get(1));
        // the policy of another org is not visible for the org
        ds.set("createorg", book2.get("org"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {ds});
        assertTrue(view.importBill(good, null).isCancel());
        ds.set("createorg", org);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {ds});
        // importBill receives the row and a book built from it. On success, the row gets the
        // system id, and the book takes curperiod from startperiod, the derived name and the
        // main-book flag.
        DynamicObject bound = build("fa_assetbook", "org", org, "depreuse", use, "startperiod", p1);
        assertFalse(view.importBill(good, bound).isCancel());
        assertEquals(ds.getPkValue(), ((Map<?, ?>) good.get("depresystem")).get("id"));
        assertEquals(p1, bound.get("curperiod"));
        assertEquals("Org1Main", bound.getString("name"));
        assertTrue(bound.getBoolean("ismainbook"));
    }
}

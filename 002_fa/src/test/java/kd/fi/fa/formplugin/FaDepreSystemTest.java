/*
 * Tests the asset-policy entry of the fa_depresystem form. It checks how the chosen depreciation
 * method drives the other columns of a row, how a category used by a real card is locked against
 * change and row deletion, and how imported policy rows are adjusted. seed() saves a system DS of
 * org O1 with one row for category C1 and method M1 of type 1, and every test starts from it.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.test.FaSeed002;

/** Depreciation system asset-policy rows: edit rules, delete guard, import. */
class FaDepreSystemTest extends FaSeed002 {
    /**
     * Set by seed(): cat1 is the category on the saved row and ds is the saved system.
     */
    DynamicObject org, cat1, ds;

    void seed() {
        org = obj("bos_org", "number", "O1");
        cat1 = obj("fa_assetcategory", "number", "C1");
        DynamicObject m1 = obj("fa_depremethod", "number", "M1", "type", "1");
        // The system and its policy row are stored together by the single save at the end of
        // seed().
        ds = build("fa_depresystem", "number", "DS", "createorg", org, "useorg", org, "referenced", false);
        DynamicObject row = ds.getDynamicObjectCollection("assetpolicy_entry").addNew();
        row.set("assetcat", cat1);
        row.set("depremethod", m1);
        row.set("nodepre", false);
        // The optional columns are written empty and the life columns zero, so the row starts with
        // no workload unit or timing settings.
        row.set("workloadunit", null);
        row.set("depretime", null);
        row.set("depreeffect", null);
        row.set("expectuse", BigDecimal.ZERO);
        row.set("useyear", BigDecimal.ZERO);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {ds});
    }

    @Test
    void editPolicyRowsFollowTheMethod() {
        seed();
        // C2 belongs to O1 and C3 to O2. With C1 already on a row, only C2 is expected to pass the
        // category filter checked at the end.
        DynamicObject mine = obj("fa_assetcategory", "number", "C2", "createorg", org);
        obj("fa_assetcategory", "number", "C3", "createorg", obj("bos_org", "number", "O2"));
        BillShowParameter p = new BillShowParameter();
        p.setFormId("fa_depresystem");
        p.setStatus(OperationStatus.ADDNEW);
        FormView view = FormView.open(p);
        IDataModel m = view.getModel();
        m.createNewEntryRow("assetpolicy_entry");
        // Method type 51 fills both timing columns with NEW_AND_CLEAR and locks timing and
        // workload unit on row 0. Enabled keys take the form field#row.
        m.setValue("depremethod", obj("fa_depremethod", "type", "51"), 0);
        assertEquals("NEW_AND_CLEAR", m.getValue("depretime", 0));
        assertEquals("NEW_AND_CLEAR", m.getValue("depreeffect", 0));
        assertFalse(view.enabled.get("depretime#0"));
        assertFalse(view.enabled.get("workloadunit#0"));
        // Switching to type 5 clears the timing and unlocks the workload unit.
        m.setValue("depremethod", obj("fa_depremethod", "type", "5"), 0);
        assertNull(m.getValue("depretime", 0));
        assertTrue(view.enabled.get("workloadunit#0"));
        // Under type 5, an expected use of 5.7 gives a useyear of 5, with the fraction dropped.
        m.setValue("expectuse", new BigDecimal("5.7"), 0);
        assertEquals(new BigDecimal("5"), m.getValue("useyear", 0));
        m.setValue("depremethod", obj("fa_depremethod", "type", "1"), 0);
        // Under type 1 the expected use itself is cut to a whole number, so 6.9 becomes 6.
        m.setValue("expectuse", new BigDecimal("6.9"), 0);
        assertEquals(new BigDecimal("6"), m.getValue("expectuse", 0));
        // Marking the row as not depreciated clears its method.
        m.setValue("nodepre", true, 0);
        assertNull(m.getValue("depremethod", 0));
        // category F7 hides categories already on rows and shows those of the create org set after opening
        m.setValue("createorg", org);
        m.setValue("assetcat", cat1, 0);
        List<QFilter> filters = ((kd.bos.list.ListShowParameter) view.beforeF7Select("assetcat", 0).getFormShowParameter())
                .getListFilterParameter().getQFilters();
        // The first filter is a not-in over the categories already on rows. Running all the
        // filters returns only C2, because C1 is on a row and C3 belongs to O2.
        assertEquals("not in", filters.get(0).getCP());
        assertEquals(List.of(mine.getPkValue()), QueryServiceHelper.query("fa_assetcategory", "id",
                filters.toArray(new QFilter[0])).stream().map(r -> r.get("id")).collect(Collectors.toList()));
    }

    /**
     * A book of O1 uses DS. While no card uses C1, the row's category can be changed freely and
     * back again.
     */
    @Test
    void categoryUsedByCardsCannotChangeNorBeDeleted() {
        seed();
        obj("fa_assetbook", "org", org, "depresystem", ds);
        FormView view = FormView.open("fa_depresystem", ds.getPkValue());
        IDataModel m = view.getModel();
        DynamicObject cat2 = obj("fa_assetcategory", "number", "C2");
        m.setValue("assetcat", cat2, 0);
        assertEquals(cat2, m.getValue("assetcat", 0));
        m.setValue("assetcat", cat1, 0);
        // Once a real card of O1 uses C1, a change of category is reverted to C1 with a
        // notification. Deleting the row is refused too, which leaves one row.
        obj("fa_card_real", "org", org, "assetcat", cat1);
        m.setValue("assetcat", cat2, 0);
        assertEquals(cat1.getPkValue(), ((DynamicObject) m.getValue("assetcat", 0)).getPkValue());
        assertEquals("该资产类别已被卡片引用，不可修改资产政策。", view.notifications.get(0));
        m.deleteEntryRow("assetpolicy_entry", 0);
        assertEquals(1, m.getEntryRowCount("assetpolicy_entry"));
        assertEquals("选中行存在已被卡片引用的资产类别，不可删除。", view.notifications.get(1));
    }

    @Test
    void importPolicyRowsMirrorsLifeAndClearsNoDepreFields() {
        seed();
        FormView view = FormView.open("fa_depresystem");
        JSONArray rows = new JSONArray();
        // Row 0 has nodepre set, a method and an expected use of 5.8. Row 1 has only a useyear of
        // 7.
        rows.add(new JSONObject(new HashMap<>(Map.of("nodepre", true, "depremethod", Map.of("number", "M1"), "expectuse", new BigDecimal("5.8")))));
        rows.add(new JSONObject(new HashMap<>(Map.of("useyear", new BigDecimal("7")))));
        Map<String, Object> bill = new HashMap<>(Map.of("assetpolicy_entry", rows));
        // initImport edits the JSON rows in place, so the asserts read the same objects.
        view.initImport(List.of(bill));
        JSONObject r0 = rows.getJSONObject(0);
        // For the nodepre row the method is removed and a workloadunit key is added. The 5.8 is
        // cut to 5 and mirrored into useyear.
        assertNull(r0.get("depremethod"));
        assertTrue(r0.containsKey("workloadunit"));
        assertEquals(new BigDecimal("5"), r0.get("useyear"));
        assertEquals(new BigDecimal("5"), r0.get("expectuse"));
        // Row 1 gets its expected use mirrored from useyear.
        assertEquals(new BigDecimal("7"), rows.getJSONObject(1).get("expectuse"));
    }
}

/*
 * Checks the defaults and department handling of the asset apply form for user 1, whose department
 * sits under a company. That company has org functions 01 and 09 and a business-unit entry in a
 * default structure view of tree type 09. It fills department, org and assetorg and is the only
 * choice in the assetorg F7. Picking another department through the changedept list callback moves
 * org to that department's company and clears assetorg. Clearing the department keeps org, and a
 * department without a parent company closes the form with a message.
 */
package kd.fi.fa.formplugin.myasset;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.test.FaSeed002;

/** Row 70: an asset apply bill defaults the user's department, company and asset unit. */
class ApplyInfoFormPluginTest extends FaSeed002 {
    /**
     * Returns 0 for null so a missing value fails the assertion instead of throwing; otherwise
     * returns the referenced object's primary key.
     */
    static long id(Object o) {
        return o == null ? 0L : (Long) ((DynamicObject) o).getPkValue();
    }

    @Test
    void applyDefaultsAndDepartmentChange() {
        DynamicObject o = build("bos_org");
        DynamicObject company = obj("bos_org", "name", "Co", "orgfunctions", "01,09");
        obj("bos_org_structure", "org", company, "view", obj("bos_org_view", "treetype", "09", "isdefault", true), "isbizunit", true);
        DynamicObject dept = obj("bos_org", "name", "D", "parent", company);
        DynamicObject company2 = obj("bos_org", "name", "Co2", "orgfunctions", "01");
        DynamicObject dept2 = obj("bos_org", "name", "D2", "parent", company2);
        user(1L, dept);

        FormView view = FormView.open("fa_asset_apply");
        assertEquals(dept.getPkValue(), id(view.getModel().getValue("department")));
        assertEquals(company.getPkValue(), id(view.getModel().getValue("org")));
        assertEquals(company.getPkValue(), id(view.getModel().getValue("assetorg")));
        // The string form shows the exact filter the plugin sets, restricted to the company's id.
        assertEquals("[id in [" + company.getPkValue() + "]]", view.beforeF7Select("assetorg", -1).getCustomQFilters().toString());

        view.click("changedept");
        ListShowParameter p = (ListShowParameter) view.shownForms.get(0);
        assertEquals("bos_adminorg", p.getBillFormId());
        // The department picker is limited to the user's current department id.
        assertEquals("[id in [" + dept.getPkValue() + "]]", p.getListFilterParameter().getQFilters().toString());
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(dept2.getPkValue()));
        view.closedCallBack(p.getCloseCallBack(), picked);
        // Unlike the first company, company2 has no 09 function or structure entry, and assetorg
        // ends up empty.
        assertEquals(company2.getPkValue(), id(view.getModel().getValue("org")));
        assertNull(view.getModel().getValue("assetorg"));
        assertFalse(view.closed);

        view.getModel().setValue("department", null);
        assertNull(view.getModel().getValue("department"));
        assertEquals(company2.getPkValue(), id(view.getModel().getValue("org")));
        assertFalse(view.closed);

        // This org has no parent set, so no company can be found for it.
        view.getModel().setValue("department", obj("bos_org", "name", "Loose").getPkValue());
        assertEquals("该用户没有公司，无法进行资产申请。", view.messages.get(0));
        assertTrue(view.closed);
    }
}

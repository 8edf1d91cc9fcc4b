/*
 * Tests the fa_engineeringbill form. Each row of the add entry totals its contract and equipment
 * amounts and takes its unit from the chosen category. Every change of businesstype asks first:
 * Yes applies the switch and drops the add rows, while Cancel restores the old type.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.test.FaSeed002;

/** Engineering project bill: row totals, unit from category, business type switch. */
class FaEngineerBillTest extends FaSeed002 {
    @Test
    void rowTotalsUnitAndBusinessTypeSwitch() {
        DynamicObject unit = obj("bd_measureunits", "number", "pcs");
        DynamicObject earlier = build("fa_engineeringbill", "billno", "E0");
        earlier.getDynamicObjectCollection("assetsentryadd").addNew().set("new_unit", unit);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {earlier});
        BillShowParameter p = new BillShowParameter();
        p.setFormId("fa_engineeringbill");
        p.setStatus(OperationStatus.ADDNEW);
        FormView view = FormView.open(p);
        IDataModel m = view.getModel();
        // Even the first choice of type asks, and Yes keeps it.
        m.setValue("businesstype", "0");
        view.confirm(MessageBoxResult.Yes);
        m.createNewEntryRow("assetsentryadd");
        // 100 + 20.5 gives a totalamount of 120.5. compareTo is used so that scale does not
        // matter.
        m.setValue("constractamount", new BigDecimal("100"), 0);
        m.setValue("equipmentamount", new BigDecimal("20.5"), 0);
        assertEquals(0, new BigDecimal("120.5").compareTo(new BigDecimal(m.getValue("totalamount", 0).toString())));
        // Picking a category that has a unit copies that unit into new_unit.
        m.setValue("new_assetcat", obj("fa_assetcategory", "number", "C1", "unit", unit), 0);
        assertEquals(unit.getPkValue(), ((DynamicObject) m.getValue("new_unit", 0)).getPkValue());
        // switching the business type asks first; OK drops the rows of the add entry
        m.setValue("businesstype", "1");
        assertEquals(2, view.confirms.size());
        view.confirm(MessageBoxResult.Yes);
        assertEquals(0, m.getEntryRowCount("assetsentryadd"));
        assertTrue(view.visible.get("assetsinfo_detailchange"));
        // Cancel puts the type back without asking again
        m.setValue("businesstype", "0");
        // Cancel restores type 1 and raises no further question, so the count stays at 3.
        view.confirm(MessageBoxResult.Cancel);
        assertEquals("1", m.getValue("businesstype"));
        assertEquals(3, view.confirms.size());
        // a later switch asks again, and OK then shows the add entry again
        m.setValue("businesstype", "0");
        assertEquals(4, view.confirms.size());
        view.confirm(MessageBoxResult.Yes);
        assertTrue(view.visible.get("assetsinfo_detailadd"));
    }
}

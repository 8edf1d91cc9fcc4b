/*
 * Checks that exporting the change bill list turns stored references into readable values, and
 * that the export fails once a referenced record is gone. A bill with two field-change rows is
 * saved and the list form is opened over it. The export is read back and compared with expected
 * text. Then one department is deleted, and a second export on the same list view must raise a
 * business exception.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.test.FaSeed002;

/** Change bills exported with names instead of stored ids and field paths. */
class FaChangeBillExportTest extends FaSeed002 {
    @Test
    void exportTurnsIdsIntoNamesAndStopsOnMissingRecord() {
        DynamicObject d1 = obj("bos_adminorg", "number", "D1", "name", "Dept1"), d2 = obj("bos_adminorg", "number", "D2", "name", "Dept2");
        DynamicObject card = obj("fa_card_real", "number", "A1", "headusedept", d1);
        obj("fa_card_fin", "originalval", BigDecimal.ONE);
        DynamicObject bill = build("fa_change_dept", "billno", "CB1", "org", obj("bos_org", "number", "O1"));
        DynamicObject r = bill.getDynamicObjectCollection("fieldentry").addNew();
        r.set("field", "fa_card_real.headusedept");
        // The before and after values are stored as the departments' primary keys in text form,
        // and export must turn them into the names Dept1 and Dept2.
        r.set("beforevalue", d1.getPkValue().toString());
        r.set("aftervalue", d2.getPkValue().toString());
        r.set("realcard1", card);
        r = bill.getDynamicObjectCollection("fieldentry").addNew();
        r.set("field", "fa_card_fin.originalval");
        // A plain numeric row: its values pass through export as stored, as the assertion on "120"
        // shows.
        r.set("beforevalue", "100");
        r.set("aftervalue", "120");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        ListShowParameter p = new ListShowParameter();
        p.setFormId("fa_change_dept_list");
        p.setBillFormId("fa_change_dept");
        ListView list = (ListView) FormView.open(p);
        // Export takes a comma-separated list of field paths, and entry fields are prefixed with
        // their entry name.
        DynamicObject[] out = list.export("billno,fieldentry.field,fieldentry.beforevalue,fieldentry.aftervalue");
        DynamicObject row = out[0].getDynamicObjectCollection("fieldentry").get(0);
        // The stored path fa_card_real.headusedept comes back as only the field key after the dot.
        assertEquals("headusedept", row.getString("field"));
        assertEquals("Dept1", row.getString("beforevalue"));
        assertEquals("Dept2", row.getString("aftervalue"));
        assertEquals("120", out[0].getDynamicObjectCollection("fieldentry").get(1).getString("aftervalue"));
        // a department deleted meanwhile stops the export
        DeleteServiceHelper.delete("bos_adminorg", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("id", "=", d2.getPkValue())});
        // The deleted department's key is still the first row's after value, so exporting that
        // column can no longer resolve it.
        KDBizException e = assertThrows(KDBizException.class, () -> list.export("billno,fieldentry.aftervalue"));
        // The message begins with the unresolved key, so only its prefix is matched; the full
        // message is passed as the failure text.
        assertTrue(e.getMessage().startsWith("找不到编码为" + d2.getPkValue() + "的"), e.getMessage());
    }
}

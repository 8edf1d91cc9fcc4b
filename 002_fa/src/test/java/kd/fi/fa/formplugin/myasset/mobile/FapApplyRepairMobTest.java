/*
 * Tests the mobile repair form, opened with an asset unit key and card keys. The form takes its
 * currency from the unit's main book and adds one entry row per card, carrying that card's measure
 * unit and amount. It also fills the applier's department and company. Submit fails with no rows
 * and succeeds, closing with Close, once a row is added back. A unit without a main book gives an
 * empty form with no applier.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.business.model.ReturnDataBean;
import kd.fi.fa.test.FaSeed002;

/** Row 88: a mobile repair application for picked cards of an asset unit with a main book. */
class FapApplyRepairMobTest extends FaSeed002 {
    /**
     * The unit and the cards travel as the assetunit and ids custom parameters.
     */
    static FormView open(Object unitId, Object... cards) {
        DynamicObject o = build("bos_org");
        MobileFormShowParameter p = new MobileFormShowParameter();
        p.setFormId("fa_apply_repair_mob");
        p.setCustomParam("assetunit", unitId);
        p.setCustomParam("ids", List.of(cards));
        return FormView.open(p);
    }

    /**
     * Reads the key of a reference field at the given row; the tests pass -1 for header fields
     * such as currency and applierdept.
     */
    static Object id(IDataModel m, String field, int row) {
        return ((DynamicObject) m.getValue(field, row)).getPkValue();
    }

    @Test
    void repairRowsFromCardsAndSubmitCloses() {
        DynamicObject company = obj("bos_org", "name", "Co", "orgfunctions", "01");
        DynamicObject dept = obj("bos_org", "name", "D", "parent", company);
        DynamicObject unit = obj("bos_org", "name", "U", "orgfunctions", "09,10");
        DynamicObject cny = obj("bd_currency", "number", "CNY");
        // currency is expected from this book's basecurrency, and the book is flagged as the
        // unit's main book.
        obj("fa_assetbook", "org", unit, "ismainbook", true, "basecurrency", cny);
        user(1L, dept);
        DynamicObject pc = obj("bd_measureunits", "name", "pc");
        DynamicObject a = obj("fa_card_real", "headusedept", dept, "unit", pc, "assetamount", new BigDecimal("2"));
        DynamicObject b = obj("fa_card_real", "headusedept", dept, "unit", pc, "assetamount", BigDecimal.ONE);

        FormView view = open(unit.getPkValue(), a.getPkValue(), b.getPkValue());
        IDataModel m = view.getModel();
        assertEquals(cny.getPkValue(), id(m, "currency", -1));
        assertEquals(2, m.getEntryRowCount("entryentity"));
        assertEquals(b.getPkValue(), id(m, "realcard", 1));
        assertEquals(pc.getPkValue(), id(m, "unit", 1));
        assertEquals(new BigDecimal("2"), m.getValue("assetamount", 0));
        assertEquals(dept.getPkValue(), id(m, "applierdept", -1));
        assertEquals(company.getPkValue(), id(m, "applierorg", -1));
        assertEquals("U1", ((Label) view.getControl("name")).getText());

        // Rows are deleted from the end first, so index 0 still names a row when the second delete
        // runs.
        m.deleteEntryRow("entryentity", 1);
        m.deleteEntryRow("entryentity", 0);
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertFalse(view.closed);
        // A new row holding card a lets the next submit through and close the view.
        m.setValue("realcard", a, m.createNewEntryRow("entryentity"));
        view.invokeOperation("submit");
        assertTrue(view.closed);
        assertEquals(ReturnDataBean.ActionCode.Close, ((ReturnDataBean) view.returnData).getActionCode());

        // A second unit with the same orgfunctions but no main book: the form loads no rows and
        // leaves applier empty.
        FormView noBook = open(obj("bos_org", "name", "U2", "orgfunctions", "09,10").getPkValue(), a.getPkValue());
        assertEquals(0, noBook.getModel().getEntryRowCount("entryentity"));
        assertNull(noBook.getModel().getValue("applier"));
    }
}

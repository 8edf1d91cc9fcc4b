/*
 * Tests a new fa_disposal bill of app dhc, which hides generatevoucher and fills its detail from
 * clear details picked through fa_cleardetail_listf7. detail() saves a one-card clear bill of the
 * org and returns its detail row, whose parent is the bill. The picker offers only the audited
 * hand-made row, a merge-sourced row is refused on callback, and the clear bill number links back
 * to its bill.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.test.FaSeed002;

/** A disposal bill picks ready clear details of audited clear bills of its org. */
class FaDisposalTest extends FaSeed002 {
    /**
     * Set at the start of the test, before detail() reads both.
     */
    DynamicObject org, use;

    /** A saved clear bill of one card: its detail row. */
    DynamicObject detail(String billNo, String source, String billStatus) {
        // The card is named after the bill number, and the business date falls in the seeded 2024
        // period.
        DynamicObject bill = build("fa_clearbill", "billno", billNo, "org", org, "billstatus", billStatus, "clearsource", source);
        DynamicObject row = bill.getDynamicObjectCollection("detail_entry").addNew();
        row.set("bizdate", date("2024-01-10"));
        row.set("depreuse", use);
        row.set("realcard", obj("fa_card_real", "number", billNo));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return row;
    }

    @Test
    void pickerOffersReadyDetailsAndRefusesMergeSourcedClearBills() {
        org = obj("bos_org", "number", "O1");
        use = obj("fa_depreuse", "number", "U1");
        book(org, use, period(2024, 1));
        // CB1 is audited and hand-made, CB2 is audited but comes from a merge, and CB3 is still in
        // status A.
        DynamicObject ready = detail("CB1", "HAND", "C"), merged = detail("CB2", "MERGE", "C");
        detail("CB3", "HAND", "A");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("fa_disposal");
        p.setStatus(OperationStatus.ADDNEW);
        p.setAppId("dhc");
        FormView view = FormView.open(p);
        assertFalse(view.visible.get("generatevoucher"));
        IDataModel m = view.getModel();
        m.setValue("org", org);
        m.setValue("bizdate", date("2024-01-20"));
        view.itemClick("addrow");
        ListShowParameter lp = (ListShowParameter) view.shownForms.get(0);
        assertEquals("fa_cleardetail_listf7", lp.getFormId());
        // The first filter's value is exactly CB1's detail key. CB3 is not audited, and CB2 is
        // left out as well.
        assertEquals(Set.of(ready.getPkValue()), lp.getListFilterParameter().getQFilters().get(0).getValue());
        CloseCallBack cb = new CloseCallBack(FaDisposalPlugin.class.getName(), "callbackclear");
        // The picked rows come back as the callback result, and row 0's clearbill then holds the
        // picked detail's key.
        view.closedCallBack(cb, FaDispatchBillTest.picked(ready));
        assertEquals(ready.getPkValue(), ((DynamicObject) m.getValue("clearbill", 0)).getPkValue());
        // The number link opens fa_clearbill for the detail's parent bill.
        view.hyperLinkClick("detail", "clearbillno", 0);
        BillShowParameter bp = (BillShowParameter) view.shownForms.get(1);
        assertEquals("fa_clearbill", bp.getFormId());
        assertEquals(((DynamicObject) ready.getParent()).getPkValue(), bp.getPkId());
        // Pushing CB2 through the callback anyway is refused with an error that names the bill.
        KDBizException e = assertThrows(KDBizException.class, () -> view.closedCallBack(cb, FaDispatchBillTest.picked(merged)));
        assertEquals("清理单[CB2]由合并单产生，不允许做资产处置。", e.getMessage());
    }
}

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
import kd.fi.fa.test.FaSeed002;

/** Row B46: a disposal bill picks ready clear details of audited clear bills of its org. */
class FaDisposalTest extends FaSeed002 {
    DynamicObject org, use;

    DynamicObject detail(String billNo, String source, String bizStatus, long entrySid) {
        DynamicObject bill = obj("fa_clearbill", "billno", billNo, "org", org, "billstatus", "C", "clearsource", source);
        return obj("fa_cleardetail_base", "clearbill", bill, "bizdate", date("2024-01-10"), "depreuse", use, "entrysid", entrySid,
                "bizstatus", bizStatus, "realcard", obj("fa_card_real", "number", billNo));
    }

    @Test
    void pickerOffersReadyDetailsAndRefusesMergeSourcedClearBills() {
        org = obj("bos_org", "number", "O1");
        use = obj("fa_depreuse", "number", "U1");
        book(org, use, period(2024, 1));
        DynamicObject ready = detail("CB1", "HAND", "READY", 501L), merged = detail("CB2", "MERGE", "READY", 502L);
        detail("CB3", "HAND", "DISPOSAL", 503L);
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
        assertEquals(Set.of(501L), lp.getListFilterParameter().getQFilters().get(0).getValue());
        CloseCallBack cb = new CloseCallBack(FaDisposalPlugin.class.getName(), "callbackclear");
        view.closedCallBack(cb, FaDispatchBillTest.picked(ready));
        assertEquals(ready.getPkValue(), ((DynamicObject) m.getValue("clearbill", 0)).getPkValue());
        view.hyperLinkClick("detail", "clearbillno", 0);
        BillShowParameter bp = (BillShowParameter) view.shownForms.get(1);
        assertEquals("fa_clearbill", bp.getFormId());
        assertEquals(ready.getDynamicObject("clearbill").getPkValue(), bp.getPkId());
        KDBizException e = assertThrows(KDBizException.class, () -> view.closedCallBack(cb, FaDispatchBillTest.picked(merged)));
        assertEquals("清理单[CB2]由合并单产生，不允许做资产处置。", e.getMessage());
    }
}

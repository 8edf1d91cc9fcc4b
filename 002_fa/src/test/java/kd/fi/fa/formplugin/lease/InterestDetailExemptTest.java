/*
 * Tests the rent modification path from an interest detail. openDetail seeds a period, a lease
 * contract with the given exempt flag, an optional term record, and a saved detail with two entry
 * rows, then opens that detail in a form view. One test clicks the modify-rent button and opens
 * the modification form it shows. It then changes the first row's rent and reads the stored value
 * back, and expects a save on the second row to be rejected. The other test checks that the button
 * is hidden for a non-exempt contract and that clicking it with no term record throws.
 */
package kd.fi.fa.formplugin.lease;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.test.FaSeed002;

/** Rows 63-64: an exempt contract's interest detail opens the rent modification form, whose save updates the rent. */
class InterestDetailExemptTest extends FaSeed002 {
    /**
     * Set by openDetail so the tests can compare primary keys with the parameters the detail form
     * passes on.
     */
    DynamicObject contract, period;

    FormView openDetail(boolean exempt, boolean withTermRecord) {
        period = obj("bd_period", "name", "2024-03");
        contract = obj("fa_lease_contract", "isexempt", exempt, "bizstatus", "B");
        // Without this record, the button click in the second test is expected to throw
        // KDBizException.
        if (withTermRecord) {
            obj("fa_lease_term_records", "leasecontract", contract, "undotermination", false, "amortizationperiod", period);
        }
        DynamicObject detail = build("fa_interest_detail", "leasecontract", contract, "currency", obj("bd_currency", "number", "CNY"));
        // Both rows share the period and a rent of 100, but only the first is flagged latestdata.
        // That flag is why the later edit of the second modification row fails its save.
        for (int i = 1; i <= 2; i++) {
            DynamicObject r = detail.getDynamicObjectCollection("detailentry").addNew();
            r.set("seq", i);
            r.set("leaseliabpay", new BigDecimal("100"));
            r.set("amortizationperiod", period);
            r.set("sourcetype", "A");
            r.set("latestdata", i == 1);
        }
        SaveServiceHelper.save(new DynamicObject[] {detail});
        return FormView.open("fa_interest_detail", detail.getPkValue());
    }

    @Test
    void modifyExemptRentAndSave() {
        FormView detail = openDetail(true, true);
        assertEquals(true, detail.visible.get("bar_modify_rent"));
        detail.itemClick("bar_modify_rent");
        BillShowParameter p = (BillShowParameter) detail.shownForms.get(0);
        assertEquals("fa_leaseliabpay_mdy", p.getFormId());
        assertEquals(contract.getPkValue(), p.getCustomParam("leaseContractId"));

        FormView mdy = FormView.open(p, detail);
        assertEquals(2, mdy.getModel().getEntryRowCount("entryentity"));
        // The entry id is read before saving so the database check can find the detail row that
        // the first modification row points at.
        long entryId = (Long) mdy.getModel().getValue("interestdetaileid", 0);
        mdy.getModel().setValue("leaseliabpayafter", new BigDecimal("80"), 0);
        OperationResult saved = mdy.invokeOperation("save");
        assertTrue(saved.isSuccess(), () -> saved.getAllErrorOrValidateInfo().toString());
        // Reads the table directly rather than the form model, confirming that the save wrote 80
        // over the original 100.
        BigDecimal rent = DB.query(DBRoute.of("fi"), "select fleaseliabpay from t_fa_interest_detail_e where fentryid = ?",
                new Object[] {entryId}, rs -> rs.next() ? rs.getBigDecimal(1) : null);
        // compareTo ignores scale, so a stored 80.00 still matches 80.
        assertEquals(0, new BigDecimal("80").compareTo(rent));

        mdy.getModel().setValue("leaseliabpayafter", new BigDecimal("70"), 1);
        OperationResult notLatest = mdy.invokeOperation("save");
        assertTrue(notLatest.getAllErrorOrValidateInfo().get(0).getMessage().contains("不是最新数据"));
    }

    @Test
    void buttonHiddenForNonExemptAndNoTermRecordRejected() {
        assertEquals(false, openDetail(false, true).visible.get("bar_modify_rent"));
        // Clears ORM state before the second seed so it starts without the first contract's
        // objects.
        ORM.clear();
        FormView detail = openDetail(true, false);
        assertThrows(KDBizException.class, () -> detail.itemClick("bar_modify_rent"));
    }
}

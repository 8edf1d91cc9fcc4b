/*
 * Opens the batch workload form with the org and the depreciation use passed as custom params. The
 * org has a main book and a second, non-main book whose depreciation system covers the category,
 * plus two posted fin cards in the second use. The test checks that the form takes the use, period
 * and date from the second book, and that a row's card picker leaves out cards already chosen. It
 * also checks that the batch save stores only the filled row and that an org without books is
 * refused.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.test.FaSeed002;

/** Batch workload entry for the chosen book's workload cards. */
class FaWorkLoadBatchTest extends FaSeed002 {
    /**
     * Both ids are passed as strings; a null depreUseId stays null rather than becoming the text
     * "null" that String.valueOf would give.
     */
    static FormView open(Object orgId, Object depreUseId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("fa_workload_batch");
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("orgId", String.valueOf(orgId));
        p.setCustomParam("depreUseId", depreUseId == null ? null : String.valueOf(depreUseId));
        return FormView.open(p);
    }

    @Test
    void batchWorkloadTakesBookFromParamsAndOffersUnchosenWorkloadCards() {
        DynamicObject org = obj("bos_org", "number", "O1"), main = obj("fa_depreuse", "number", "U1", "taxdepre", false),
                second = obj("fa_depreuse", "number", "U2", "taxdepre", false);
        DynamicObject p1 = period(2024, 1), method = obj("fa_depremethod", "type", "5");
        DynamicObject cat = obj("fa_assetcategory", "number", "01", "longnumber", "01");
        DynamicObject r1 = obj("fa_card_real", "number", "R1", "assetcat", cat), r2 = obj("fa_card_real", "number", "R2", "assetcat", cat);
        DynamicObject ds = build("fa_depresystem", "number", "DS");
        ds.getDynamicObjectCollection("assetpolicy_entry").addNew().set("assetcat", cat);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {ds});
        book(org, main, p1);
        book(org, second, p1, "ismainbook", false, "depresystem", ds);
        for (DynamicObject r : List.of(r1, r2)) {
            // Both fin cards belong to use second, so they are the workload cards offered for the
            // second book.
            obj("fa_card_fin", "org", org, "depreuse", second, "realcard", r, "billstatus", "C", "endperiod", 99999999999L, "bizperiod", p1,
                    "period", p1, "depremethod", method, "assetcat", cat, "preusingamount", new java.math.BigDecimal("100"), "depredamount", java.math.BigDecimal.ZERO,
                    "addidepreamount", java.math.BigDecimal.ZERO, "realcardmasterid", r.getPkValue());
        }
        FormView view = open(org.getPkValue(), second.getPkValue());
        IDataModel m = view.getModel();
        // The use comes from the params, the period from the book's current period p1, and bizdate
        // from p1's end date.
        assertEquals(second.getPkValue(), ((DynamicObject) m.getValue("depreuse")).getPkValue());
        assertEquals(p1.getPkValue(), ((DynamicObject) m.getValue("period")).getPkValue());
        assertEquals(p1.getDate("enddate"), m.getValue("bizdate"));
        m.createNewEntryRow("workloadentry");
        m.setValue("realcard", r1, 0);
        m.createNewEntryRow("workloadentry");
        // The filter for row 1's picker excludes r1, already chosen in row 0, so its value holds
        // only r2's pk.
        QFilter f = ((ListShowParameter) view.beforeF7Select("realcard", 1).getFormShowParameter()).getListFilterParameter().getQFilters().get(0);
        assertEquals(java.util.Set.of(r2.getPkValue()), f.getValue());
        m.setValue("workload", new java.math.BigDecimal("5"), 0);
        // The empty row 1 is deleted first, so the save stores a single record: r1 with workload
        // 5.
        m.deleteEntryRow("workloadentry", 1);
        view.invokeOperation("batchsave");
        DynamicObject saved = kd.bos.servicehelper.QueryServiceHelper.queryOne("fa_workload", "realcard,workload", null);
        assertEquals(r1.getPkValue(), saved.getLong("realcard"));
        assertEquals(0, new java.math.BigDecimal("5").compareTo(saved.getBigDecimal("workload")));
        // A successful batch save returns true to the caller and closes the form.
        assertEquals(true, view.returnData);
        assertTrue(view.closed);
        // an org without books
        KDBizException e = assertThrows(KDBizException.class, () -> open(obj("bos_org", "number", "O2").getPkValue(), null));
        // With a null use and no books for O2, opening throws and asks for the main book's
        // depreciation use.
        assertEquals("请先设置主账簿折旧用途。", e.getMessage());
    }
}

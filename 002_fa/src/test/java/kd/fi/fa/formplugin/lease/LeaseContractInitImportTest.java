/*
 * Drives the before-import event of the initial lease contract form. importRow builds a bound
 * contract for an org with a start date, a fixed end date and a discount rate, initialises the
 * import with the raw source map, and imports it into the shared view. The test seeds a lease init
 * record in status B for one org and in status C for another, and leaves a third org with none. It
 * checks the derived fields on success and the cancel messages for each rejected case.
 */
package kd.fi.fa.formplugin.lease;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.test.FaSeed002;

/** Row 61: importing initial lease contracts fills the computed terms or rejects the row. */
class LeaseContractInitImportTest extends FaSeed002 {
    /**
     * Opened once per test and reused by every importRow call.
     */
    FormView view;

    /**
     * The rate stays a string in the source map and is parsed to a BigDecimal for the bound
     * object. A null rate leaves both null, which the last case uses to trip the discount-rate
     * check.
     */
    BeforeImportDataEventArgs importRow(DynamicObject org, String start, String rate) {
        Map<String, Object> src = new HashMap<>();
        src.put("discountrate", rate);
        DynamicObject bound = build("fa_lease_contract_init", "org", org, "leasestartdate", date(start),
                "leaseenddate", date("2025-12-31"), "discountrate", rate == null ? null : new BigDecimal(rate));
        view.initImport(List.of(src));
        return view.importBill(src, bound);
    }

    @Test
    void importFillsTermsAndChecksLeaseInit() {
        DynamicObject cny = obj("bd_currency", "number", "CNY");
        DynamicObject org = obj("bos_org", "number", "O1"), noInit = obj("bos_org", "number", "O2");
        DynamicObject done = obj("bos_org", "number", "O3");
        obj("fa_lease_init", "org", org, "basecurrency", cny, "systemswitchday", date("2024-01-01"), "status", "B");
        obj("fa_lease_init", "org", done, "basecurrency", cny, "systemswitchday", date("2024-01-01"), "status", "C");
        view = FormView.openImport("fa_lease_contract_init");

        BeforeImportDataEventArgs ok = importRow(org, "2023-01-01", "4.5");
        assertFalse(ok.isCancel(), () -> ok.getCancelMessages().toString());
        IDataModel m = view.getModel();
        assertEquals(cny.getPkValue(), ((DynamicObject) m.getValue("currency")).getPkValue());
        assertEquals(date("2024-01-01"), m.getValue("sysswitchdate"));
        // 36 is the number of whole months from the start date to the fixed end date, three full
        // years.
        assertEquals(36, m.getValue("leasemonths"));
        assertEquals(date("2023-01-01"), m.getValue("initconfirmdate"));
        assertEquals(date("2023-01-01"), m.getValue("accountdate"));
        assertEquals(false, m.getValue("isexempt"));
        assertEquals("A", m.getValue("transitionplan"));
        assertEquals(new BigDecimal("4.5"), m.getValue("discountrate"));
        // The expected daily rate matches (1.045^(1/365) − 1) × 100 rounded to six places, about
        // 0.0120601.
        assertEquals(new BigDecimal("0.012060"), m.getValue("dailydiscountrate"));

        // getCancelMessages().get(0) is itself a list of messages for the row, hence the
        // comparison with List.of.
        assertEquals(List.of("租赁初始化未设置，不允许新增合同。"), importRow(noInit, "2023-01-01", "4.5").getCancelMessages().get(0));
        assertEquals(List.of("租赁初始化已启用，不能新增初始化租赁合同。"), importRow(done, "2023-01-01", "4.5").getCancelMessages().get(0));
        // A start after the switch day and a null rate fail two checks, reported together for one
        // row in this order.
        BeforeImportDataEventArgs late = importRow(org, "2024-03-01", null);
        assertTrue(late.isCancel());
        assertEquals(List.of("初始化租赁合同的租赁期开始日须早于系统切换日。", "非豁免合同的折现率须大于0。"), late.getCancelMessages().get(0));
    }
}

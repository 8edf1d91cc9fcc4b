/*
 * Checks that the lease debit balance list sorts by org, then contract number, then amortization
 * period with the latest first. Four rows tagged a to d are inserted out of order, so joining the
 * tags in list order gives abcd only when all three keys are applied.
 */
package kd.fi.fa.formplugin.lease;

import static org.junit.jupiter.api.Assertions.*;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.fi.fa.test.FaSeed002;

/** Row 65: the lease debit balance list is ordered by org, contract number and latest period first. */
class FaLeaseDebitBalanceListPluginTest extends FaSeed002 {
    @Test
    void listOrderedByOrgContractAndPeriodDesc() {
        DynamicObject o1 = obj("bos_org", "id", 1L), o2 = obj("bos_org", "id", 2L);
        DynamicObject c1 = obj("fa_lease_contract", "number", "C1"), c2 = obj("fa_lease_contract", "number", "C2");
        // Expected order is o1 C1 202402 (a), o1 C1 202401 (b), o1 C2 (c), then the o2 row (d).
        obj("fa_lease_debit_balance", "tag", "d", "org", o2, "leasecontract", c1, "amortizationperiod", 202401L);
        obj("fa_lease_debit_balance", "tag", "c", "org", o1, "leasecontract", c2, "amortizationperiod", 202401L);
        obj("fa_lease_debit_balance", "tag", "a", "org", o1, "leasecontract", c1, "amortizationperiod", 202402L);
        obj("fa_lease_debit_balance", "tag", "b", "org", o1, "leasecontract", c1, "amortizationperiod", 202401L);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("fa_lease_debit_balance_list");
        p.setBillFormId("fa_lease_debit_balance");
        ListView list = (ListView) FormView.open(p);
        assertEquals("abcd", list.queryListData().stream().map(r -> r.getString("tag")).collect(Collectors.joining()));
    }
}

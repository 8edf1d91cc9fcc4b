/*
 * Terminates a non-exempt lease contract whose card came from the contract. The test checks that
 * termination creates an audited clear bill with lease-termination source, links it to the
 * contract, and moves the card to DELETE.
 */
package kd.fi.fa.business.lease;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.model.LeaseTerminationParam;
import kd.fi.fa.test.FaSeed003;

/** The termination of a non-exempt contract clears the card the contract made (the clear bill's operations run). */
class LeaseTerminationClearTest extends FaSeed003 {
    @Test
    void terminationClearsTheContractsCard() {
        DynamicObject org = org(1), use = depreUse(11, "main"), p3 = period(2024, 3);
        book(org, use, p3, true);
        // The clear bill needs a coding rule so that the handler can number the bill it creates.
        codeRule("fa_clearbill", "QL");
        // The lease module's current period is March, the same period as the termination date.
        save("fa_lease_init", "org", org, "curperiod", p3, "periodtype", periodType());
        DynamicObject contract = obj("fa_lease_contract", "number", "ZL-1", "name", "ZL-1", "org", org, "isexempt", false,
                "leasestartdate", d("2024-01-01"), "leaseenddate", d("2024-12-31"), "bizstatus", "A", "status", "C");
        // The contract is made its own master before it is saved again.
        contract.set("masterid", contract.getPkValue());
        save(contract);
        DynamicObject real = realCard(org, "ZL-1", 1, "READY");
        // sourceflag and srcbillid tie the card to this contract, which is how termination finds
        // it.
        real.set("sourceflag", "LEASECONTRACT");
        real.set("srcbillid", contract.getPkValue());
        save(real);
        finCard(real, use, p3, 1000, 200);
        // Terminates on 2024-03-15, inside the current March period.
        new LeaseTerminationHandler(List.of(new LeaseTerminationParam(contract.getLong("id"), d("2024-03-15"), 0L, null))).handle();
        // The clear bill is reached through the contract's clearbill reference, so this also
        // checks that the link was written back.
        DynamicObject clear = load("fa_clearbill", load("fa_lease_contract", contract.getPkValue()).getLong("clearbill.id"));
        // Status and source are joined so that a single assertion checks both.
        assertEquals("C LEASE_TERMINATION", clear.getString("billstatus") + " " + clear.getString("clearsource"));
        assertEquals("DELETE", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
    }
}

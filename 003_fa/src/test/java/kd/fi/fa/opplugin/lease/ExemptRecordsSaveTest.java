/*
 * Saves exempt-record rent edits (fa_leaseliabpay_mdy) with the options that the form would pass.
 * It checks that a changed rent reaches both the interest detail entry and the rent-settle row.
 * The option() helper builds the contract id, termination period, rents as they were loaded, and
 * the set of latest interest-detail entry ids. records() builds two rows, and only the first one
 * differs from those cached rents. The second test changes one input at a time to reach each
 * refusal message.
 */
package kd.fi.fa.opplugin.lease;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.fa.test.FaSeed003;

/** Rent edits on the exempt records of a terminated exempt lease contract. */
class ExemptRecordsSaveTest extends FaSeed003 {
    /**
     * Instance fields, so both periods are created again for each test instance.
     */
    DynamicObject p3 = period(2024, 3), p4 = period(2024, 4);

    /** The options the form passes: contract, termination period 2024-03, rents as loaded (seq 1: 100, 2: 50), latest rows. */
    OperateOption option(DynamicObject contract, long latestId) {
        OperateOption o = OperateOption.create();
        o.setVariableValue("leaseContractId", contract.getPkValue().toString());
        // 202403 is p3's id as a string, so p3 is the termination period here.
        o.setVariableValue("amortizationPeriodId", "202403");
        Map<Integer, Object> cache = new HashMap<>();
        cache.put(1, dec(100));
        cache.put(2, dec(50));
        // Rents as loaded, keyed by row sequence: 100 for row 1 and 50 for row 2. These are
        // serialized to Base64, like the latest-id set below.
        o.setVariableValue("leaseLiabPayAfterCache", SerializationUtils.serializeToBase64(cache));
        o.setVariableValue("latestDataInterestDetailEntryIds", SerializationUtils.serializeToBase64(new HashSet<>(Set.of(latestId))));
        return o;
    }

    /** Row 1 edited 100 -> 130 in the period; row 2 unchanged. */
    DynamicObject records(DynamicObject period) {
        DynamicObject b = obj("fa_leaseliabpay_mdy");
        // Row 1 is 130 against a cached 100, so it counts as edited. Its interest detail id 501
        // must also be in the latest-id set for the save to go through.
        row(b, "entryentity", "amortizationperiod", period, "leaseliabpayafter", 130, "interestdetaileid", 501L, "sourcetype", "A");
        row(b, "entryentity", "amortizationperiod", p3, "leaseliabpayafter", 50, "interestdetaileid", 502L, "sourcetype", "A");
        return b;
    }

    @Test
    void editedRentUpdatesInterestDetailAndRentSettle() {
        // Status B with isexempt set is the terminated exempt contract that the edit requires.
        DynamicObject c = save("fa_lease_contract", "bizstatus", "B", "isexempt", true);
        DynamicObject rs = save("fa_lease_rent_settle", "leasecontract", c, "amortizationperiod", p3, "sourcetype", "A", "rent", 100);
        DynamicObject detail = obj("fa_interest_detail", "leasecontract", c);
        row(detail, "detailentry", "id", 501L, "leaseliabpay", 100);
        save(detail);
        DynamicObject b = records(p3);
        var r = op("save", "fa_leaseliabpay_mdy", option(c, 501L), b);
        assertTrue(r.isSuccess(), msgs(r));
        DynamicObject rent = load("fa_interest_detail", detail.getPkValue()).getDynamicObjectCollection("detailentry").get(0);
        assertEquals(0, dec(130).compareTo(rent.getBigDecimal("leaseliabpay")));
        // The rent-settle rent is read back by SQL, and it also became 130.
        assertEquals(0, dec(130).compareTo(dec(sql1("select frent from t_fa_lease_rent_settle where fid = ?", rs.getPkValue()))));
        // The operation writes modifytime onto the bill passed in, but only on the changed row.
        // Row 2, 50 against a cached 50, stays null.
        assertNotNull(b.getDynamicObjectCollection("entryentity").get(0).get("modifytime"));
        assertNull(b.getDynamicObjectCollection("entryentity").get(1).get("modifytime"));
    }

    @Test
    void rejectsNonExemptContractAndRowsOutsideTerminationPeriod() {
        DynamicObject open = save("fa_lease_contract", "bizstatus", "A", "isexempt", true);
        assertEquals("合同不是终止的豁免合同，请通过租赁变更功能修改租金。",
                msgs(op("save", "fa_leaseliabpay_mdy", option(open, 501L), records(p3))));
        DynamicObject c = save("fa_lease_contract", "bizstatus", "B", "isexempt", true);
        // Row 1 is placed in p4, not the termination period 202403, so it is refused.
        assertEquals("非终止当期的数据不支持修改。", msgs(op("save", "fa_leaseliabpay_mdy", option(c, 501L), records(p4))));
        // 999 is not row 1's interest detail id 501, so the edited row is not among the latest
        // rows.
        assertEquals("来源类型不是新增或终止冲销或者不是最新数据，不可修改。",
                msgs(op("save", "fa_leaseliabpay_mdy", option(c, 999L), records(p3))));
        // Without the contract id and period options, the save fails before any row is checked.
        assertEquals("ContractId or periodId is empty !", msgs(op("save", "fa_leaseliabpay_mdy", OperateOption.create(), records(p3))));
    }
}

/*
 * Runs LeaseTerminationHandler over two contracts for org 100, using the data that depreBook()
 * seeds plus a lease init in period 202403. The first contract is made non-exempt, linked to real
 * card 61 and given one interest row on the termination date. It is expected to end in status B
 * with its termination date, a clear bill carrying its lease amounts and a termination record. The
 * second contract reaches its end date and gets a renewal end date, so it is expected to gain a
 * linked renewal contract. The contract lock must be gone afterwards.
 */
package kd.fi.fa.business.lease;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.model.LeaseTerminationParam;
import kd.fi.fa.test.FaSeed001;

/** Terminate lease contracts (one not exempt gets a clear bill with its lease amounts); an expired one is renewed. */
public class LeaseTerminationTest extends FaSeed001 {

    static Date day(String ymd) {
        return java.sql.Date.valueOf(ymd);
    }

    /**
     * Creates an exempt contract in status C, business status A, running from 2024-01-01 to the
     * given end date.
     */
    DynamicObject contract(String number, String end) {
        return obj("fa_lease_contract", "number", number, "name", number, "org", load("bos_org", 100L), "isexempt", true,
                "leasestartdate", day("2024-01-01"), "leaseenddate", day(end), "bizstatus", "A", "status", "C",
                "currency", obj("bd_currency", "number", "CNY"));
    }

    @Test
    void terminateEarlyAndRenewExpired() {
        depreBook();
        // A code rule carrying only a business object id is registered for fa_clearbill before
        // handle runs.
        kd.bos.coderule.api.CodeRuleInfo rule = new kd.bos.coderule.api.CodeRuleInfo();
        rule.setBizObjectId("fa_clearbill");
        kd.bos.coderule.service.cache.CodeRuleCache.register(rule);
        obj("fa_lease_init", "org", load("bos_org", 100L), "curperiod", load("bd_period", 202403L));
        DynamicObject early = contract("L-1", "2024-06-30"), expired = contract("L-2", "2024-03-31");
        // Each contract's masterid is set to its own id, and only the early one is made
        // non-exempt.
        early.set("masterid", early.getPkValue());
        early.set("isexempt", false);
        expired.set("masterid", expired.getPkValue());
        DynamicObject card = load("fa_card_real", 61L), interest = make("fa_interest_detail", "leasecontract", early);
        card.set("sourceflag", "LEASECONTRACT");
        card.set("srcbillid", early.getPkValue());
        // The interest row on 2024-03-15 has an opening balance of 1000 and interest of 50, and is
        // marked latest.
        DynamicObject day = interest.getDynamicObjectCollection("detailentry").addNew();
        day.set("date", day("2024-03-15"));
        day.set("beginbalance", new java.math.BigDecimal("1000"));
        day.set("leaseliabint", new java.math.BigDecimal("50"));
        day.set("latestdata", true);
        kd.bos.orm.ORM.create().save(new DynamicObject[] {early, expired, card, interest});

        // The first parameter has no renewal end date. The second gives 2025-03-31 as its renewal
        // end date.
        new LeaseTerminationHandler(Arrays.asList(new LeaseTerminationParam(early.getLong("id"), day("2024-03-15"), 7L, null),
                new LeaseTerminationParam(expired.getLong("id"), day("2024-03-31"), 7L, day("2025-03-31")))).handle();

        DynamicObject e = load("fa_lease_contract", early.getPkValue());
        assertEquals("B", e.getString("bizstatus"));
        assertEquals(day("2024-03-15"), e.getDate("leaseterminationdate"));
        DynamicObject clear = load("fa_clearbill", e.getLong("clearbill.id")), row = clear.getDynamicObjectCollection("detail_entry").get(0);
        // intValue truncates the amounts: the original debt 1000 + 50 = 1050, the present debt
        // 1000, and the unconfirmed finance cost 50.
        assertEquals("1050/1000/50", row.getBigDecimal("leasedebtorigin").intValue() + "/" + row.getBigDecimal("leasedebtpresent").intValue()
                + "/" + row.getBigDecimal("noconfirmfincost").intValue());
        // The renewal is found through the expired contract's renewalcontractid.
        DynamicObject renewal = load("fa_lease_contract", load("fa_lease_contract", expired.getPkValue()).getLong("renewalcontractid"));
        // It starts the day after the 2024-03-31 end and runs 12 months to 2025-03-31. It stays
        // exempt, has status A, business status A and version 0, and links back to the expired
        // contract.
        assertEquals(day("2024-04-01"), renewal.getDate("leasestartdate"));
        assertEquals(12, renewal.getInt("leasemonths"));
        assertTrue(renewal.getBoolean("isexempt"));
        assertEquals("A/A/0", renewal.getString("status") + "/" + renewal.getString("bizstatus") + "/" + renewal.getString("version"));
        assertEquals(expired.getPkValue(), renewal.getDynamicObjectCollection("billhead_lk").get(0).get("billhead_lk_sbillid"));
        // The termination record for the early contract carries the termination date as its
        // amortization date.
        DynamicObject rec = QueryServiceHelper.queryOne("fa_lease_term_records", "amortizationdate,changemode",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("leasecontract", "=", early.getPkValue())});
        assertEquals(day("2024-03-15"), rec.getDate("amortizationdate"));
        assertFalse(QueryServiceHelper.exists("fa_pc_lock_n", null), "the contract lock is released");
    }
}

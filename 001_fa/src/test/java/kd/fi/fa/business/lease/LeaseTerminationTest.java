package kd.fi.fa.business.lease;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.model.LeaseTerminationParam;
import kd.fi.fa.test.FaSeed001;

/** Rows A14-A15: terminate exempt lease contracts; an expired one is renewed by a generated contract. */
public class LeaseTerminationTest extends FaSeed001 {

    static Date day(String ymd) {
        return java.sql.Date.valueOf(ymd);
    }

    DynamicObject contract(String number, String end) {
        return obj("fa_lease_contract", "number", number, "name", number, "org", load("bos_org", 100L), "isexempt", true,
                "leasestartdate", day("2024-01-01"), "leaseenddate", day(end), "bizstatus", "A", "status", "C",
                "currency", obj("bd_currency", "number", "CNY"));
    }

    @Test
    void terminateEarlyAndRenewExpired() {
        obj("bos_org", "id", 100L, "name", "Org A");
        obj("fa_lease_init", "org", load("bos_org", 100L), "curperiod", period(202403L, 9L, 2024, 3));
        DynamicObject early = contract("L-1", "2024-06-30"), expired = contract("L-2", "2024-03-31");
        early.set("masterid", early.getPkValue());
        expired.set("masterid", expired.getPkValue());
        kd.bos.orm.ORM.create().save(new DynamicObject[] {early, expired});

        new LeaseTerminationHandler(Arrays.asList(new LeaseTerminationParam(early.getLong("id"), day("2024-03-15"), 7L, null),
                new LeaseTerminationParam(expired.getLong("id"), day("2024-03-31"), 7L, day("2025-03-31")))).handle();

        DynamicObject e = load("fa_lease_contract", early.getPkValue());
        assertEquals("B", e.getString("bizstatus"));
        assertEquals(day("2024-03-15"), e.getDate("leaseterminationdate"));
        DynamicObject renewal = load("fa_lease_contract", load("fa_lease_contract", expired.getPkValue()).getLong("renewalcontractid"));
        assertEquals(day("2024-04-01"), renewal.getDate("leasestartdate"));
        assertEquals(12, renewal.getInt("leasemonths"));
        assertTrue(renewal.getBoolean("isexempt"));
        assertEquals("A/A/0", renewal.getString("status") + "/" + renewal.getString("bizstatus") + "/" + renewal.getString("version"));
        assertEquals(expired.getPkValue(), renewal.getDynamicObjectCollection("billhead_lk").get(0).get("billhead_lk_sbillid"));
        DynamicObject rec = QueryServiceHelper.queryOne("fa_lease_term_records", "amortizationdate,changemode",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("leasecontract", "=", early.getPkValue())});
        assertEquals(day("2024-03-15"), rec.getDate("amortizationdate"));
        assertFalse(QueryServiceHelper.exists("fa_pc_lock_n", null), "the contract lock is released");
    }
}

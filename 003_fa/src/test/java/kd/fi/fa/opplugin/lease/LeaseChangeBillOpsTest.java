/*
 * Tests the lifecycle of a lease change bill against one audited 2024 contract: save, submit,
 * audit, unaudit and delete. Save creates a backup snapshot contract (changebakcontract). Submit
 * rebuilds the snapshot's pay plan after its rent has been raised to 450. Audit writes the
 * snapshot back onto the contract, keeps the old state as befcontract, and re-settles rent from
 * the lease-init period. Unaudit restores the contract, and delete removes the snapshot.
 * submitted() and audited() build on each other, so their order matters. Only audit needs the
 * fa_lease_init row.
 */
package kd.fi.fa.opplugin.lease;

import static org.junit.jupiter.api.Assertions.*;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** Save, submit, audit, unaudit and delete of a lease change bill. */
class LeaseChangeBillOpsTest extends FaSeed003 {
    static final String BILL = "fa_lease_change_bill", LC = "fa_lease_contract";
    DynamicObject org, p2, contract;

    @BeforeEach
    void seed() {
        org = org(1L);
        // January is created even though it is unused here, because the audit test loads bd_period
        // 202401.
        period(2024, 1);
        p2 = period(2024, 2);
        contract = contract();
    }

    /** An audited 2024 contract, quarterly rent of 300 paid at the start. */
    DynamicObject contract() {
        // Four quarterly payments of 300 make the 1200 of leaseassets that the later checks expect
        // to stay on the original contract.
        DynamicObject c = obj(LC, "number", "LC1", "org", org, "status", "C", "bizstatus", "A", "isbak", false,
                "isexempt", false, "sourcetype", "A", "initconfirmdate", d("2024-01-01"), "leasetermstartdate", d("2024-01-01"),
                "leaseenddate", d("2024-12-31"), "dailydiscountrate", dec("0.01"), "leaseassets", 1200, "depremonths", 12);
        row(c, "payruleentryentity", "rule_startdate", d("2024-01-01"), "rule_enddate", d("2024-12-31"), "payfrequency", "C",
                "paypoint", "A", "amount", 300);
        save(c);
        return c;
    }

    DynamicObject bill(String item, String effective) {
        DynamicObject b = obj(BILL, "billno", "CHG1", "org", org, "leasecontract", contract, "effectivedate", d(effective),
                "pushstatus", "A", "billstatus", "A");
        // The change item's number names the contract field being changed, for example
        // payruleentryentity or leaseenddate.
        row(b, "changeitems", "fbasedataid", save("fa_lease_chg_item", "number", item));
        return b;
    }

    /** A pay-rule change saved, the snapshot's rent raised to 450, submitted. */
    DynamicObject submitted() {
        DynamicObject b = bill("payruleentryentity", "2024-02-10");
        ok(op("save", BILL, b));
        // Save sets changebakcontract on the bill passed in. Only that snapshot's rent is raised,
        // so submit rebuilds the plan from 450 while the contract keeps 300.
        DynamicObject bak = load(LC, b.getDynamicObject("changebakcontract").getPkValue());
        bak.getDynamicObjectCollection("payruleentryentity").get(0).set("amount", dec(450));
        save(bak);
        OperationResult r = op("submit", BILL, b);
        assertTrue(r.isSuccess(), msgs(r));
        return b;
    }

    DynamicObject audited() {
        // Without this lease-init row the audit is refused, as auditWritesSnapshotBackToContract
        // shows.
        save("fa_lease_init", "org", org, "curperiod", p2, "periodtype", periodType());
        DynamicObject b = submitted();
        OperationResult r = op("audit", BILL, b);
        assertTrue(r.isSuccess(), msgs(r));
        return b;
    }

    static void ok(OperationResult r) {
        assertTrue(r.isSuccess(), msgs(r));
    }

    @Test
    void saveCreatesSnapshotContract() {
        DynamicObject b = bill("leaseenddate", "2024-02-10");
        ok(op("save", BILL, b));
        DynamicObject bak = load(LC, b.getDynamicObject("changebakcontract").getPkValue());
        assertTrue(bak.getBoolean("isbak"));
        assertEquals(contract.getPkValue(), bak.get("masterid"));
        assertEquals("LC1", bak.getString("number"));
        contract.set("status", "B");
        save(contract);
        // Once the contract's status is no longer C, a new change bill cannot be saved.
        assertEquals("租赁合同未审核或已终止，不能变更。", msgs(op("save", BILL, bill("leaseenddate", "2024-02-10"))));
    }

    @Test
    void saveAgainUnderTheContractLockItHolds() {
        contract.set("masterid", contract.getPkValue());
        save(contract);
        // the change lock config: a save takes the contract from A to C
        DynamicObject config = obj("fa_pc_lock_config_n", "billno", "FA_LEASE_CHANGE_DEFAULT_CONFIG", "billstatus", "C",
                "usepurpose", "leasechange", "lockedentitycode", obj("bos_entityobject", "id", LC));
        DynamicObject parent = row(config, "parententryentity", "parentbillentitycode", obj("bos_entityobject", "id", BILL),
                "prelbasetype", "HEAD", "pheadbasecode", "leasecontract");
        // The lock config moves the contract's bizstatus from A to C on save.
        row(parent, "statusentryentity", "operations", "save", "frombizstatus", "A", "tobizstatus", "C");
        save(config);
        DynamicObject b = bill("leaseenddate", "2024-02-10");
        ok(op("save", BILL, b));
        assertEquals("C", load(LC, contract.getPkValue()).getString("bizstatus"));
        b.set("effectivedate", d("2024-02-20"));
        // A second save of the same bill succeeds while the contract is already in C, and the
        // status stays C.
        ok(op("save", BILL, b));
        assertEquals("C", load(LC, contract.getPkValue()).getString("bizstatus"));
    }

    @Test
    void submitRegeneratesPayPlanOfSnapshot() {
        DynamicObject b = submitted();
        DynamicObject bak = load(LC, b.getDynamicObject("changebakcontract").getPkValue());
        // Four payments of 450 give the undiscounted 1800. The discounted liability is below 1800,
        // and the right-of-use asset is set equal to it.
        assertEquals(4, bak.getDynamicObjectCollection("payplanentryentity").size());
        assertEquals(0, dec(1800).compareTo(bak.getBigDecimal("leaseliabori")));
        assertTrue(bak.getBigDecimal("leaseliab").compareTo(dec(1800)) < 0);
        assertEquals(0, bak.getBigDecimal("leaseliab").compareTo(bak.getBigDecimal("leaseassets")));
        assertEquals(0, load(LC, contract.getPkValue()).getBigDecimal("leaseassets").compareTo(dec(1200)));
        DynamicObject early = bill("payruleentryentity", "2023-12-01");
        // The save result is not checked; the submit is what refuses an effective date before
        // lease start.
        op("save", BILL, early);
        assertEquals("变更生效日期不能早于租赁开始日。", msgs(op("submit", BILL, early)));
    }

    @Test
    void auditWritesSnapshotBackToContract() {
        DynamicObject b = submitted();
        assertEquals("合同[LC1]对应的核算组织尚未进行租赁初始化，请先初始化。", msgs(op("audit", BILL, b)));
        save("fa_lease_init", "org", org, "curperiod", p2, "periodtype", periodType());
        save("fa_lease_rent_settle", "leasecontract", contract, "amortizationperiod", p2, "rent", 300);
        b.set("effectivedate", d("2024-01-20"));
        // a January row the new plan does not hold: the re-settled rent no longer adds up, the audit rolls back
        DynamicObject jan = save("fa_lease_rent_settle", "leasecontract", contract, "amortizationperiod", load("bd_period", 202401L), "rent", 300);
        // The January row adds 300 to the 1800 of unpaid rent, which gives 2100. The audit fails
        // and is rolled back, so both settle rows and the contract's rent of 300 are unchanged.
        assertEquals("合同“LC1”变更后，摊销与计息的累计租金“2100”不等于未付租金之和“1800”。", msgs(op("audit", BILL, b)));
        assertEquals("300/0/0,300/0/0", settled());
        assertEquals(0, dec(300).compareTo(load(LC, contract.getPkValue()).getDynamicObjectCollection("payruleentryentity").get(0).getBigDecimal("amount")));
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("fa_lease_rent_settle", new QFilter("id", "=", jan.getPkValue()).toArray());
        OperationResult r = op("audit", BILL, b);
        assertTrue(r.isSuccess(), msgs(r));
        // re-settled from February on the new plan: the rent paid on the start date joins the April row
        assertEquals("900/12.12/887.76,450/8.12/445.88,450/4.12/0", settled());
        // The amortization starts on 2024-02-01 in period 202402, the lease-init period, not in
        // January where the change takes effect.
        assertEquals(d("2024-02-01"), b.getDate("amortizationdate"));
        assertEquals(202402L, b.getLong("amortizationperiod.id"));
        DynamicObject c = load(LC, contract.getPkValue());
        assertEquals(0, dec(450).compareTo(c.getDynamicObjectCollection("payruleentryentity").get(0).getBigDecimal("amount")));
        assertFalse(c.getBoolean("isbak"));
        DynamicObject bef = load(LC, b.getDynamicObject("befcontract").getPkValue());
        assertTrue(bef.getBoolean("isbak"));
        // The before-change copy is a backup that keeps the old asset value of 1200.
        assertEquals(0, dec(1200).compareTo(bef.getBigDecimal("leaseassets")));
        assertEquals("A", b.getString("pushstatus"));
    }

    /** The contract's rent-settle rows by settle date: rent/interest/end liability. */
    String settled() {
        // Rows are ordered by settle date. stripTrailingZeros makes a value such as 300.00 print
        // as 300.
        return QueryServiceHelper.query("fa_lease_rent_settle", "rent,interest,endleaseliab",
                new QFilter[]{new QFilter("leasecontract", "=", contract.getPkValue())}, "settledate").stream()
                .map(v -> Stream.of("rent", "interest", "endleaseliab").map(f -> v.getBigDecimal(f).stripTrailingZeros()
                        .toPlainString()).collect(Collectors.joining("/"))).collect(Collectors.joining(","));
    }

    @Test
    void unauditRestoresContract() {
        DynamicObject b = audited();
        Object befId = b.getDynamicObject("befcontract").getPkValue();
        b.set("pushstatus", "C");
        // pushstatus C means an asset change bill exists, and that blocks the unaudit.
        assertEquals("变更单已生成资产变更单，请先删除资产变更单。", msgs(op("unaudit", BILL, b)));
        b.set("pushstatus", "A");
        OperationResult r = op("unaudit", BILL, b);
        assertTrue(r.isSuccess(), msgs(r));
        // Unaudit clears befcontract and the amortization period on the bill passed in, and
        // deletes the before-change copy.
        assertNull(b.get("befcontract"));
        assertNull(b.get("amortizationperiod"));
        assertNull(load(LC, befId));
        DynamicObject c = load(LC, contract.getPkValue());
        assertEquals(0, dec(300).compareTo(c.getDynamicObjectCollection("payruleentryentity").get(0).getBigDecimal("amount")));
        assertEquals(0, dec(1200).compareTo(c.getBigDecimal("leaseassets")));
    }

    @Test
    void deleteRemovesSnapshot() {
        DynamicObject b = bill("leaseenddate", "2024-02-10");
        op("save", BILL, b);
        Object bakId = b.getDynamicObject("changebakcontract").getPkValue();
        assertTrue(op("delete", BILL, b).isSuccess());
        assertNull(load(LC, bakId));
        assertNull(load(BILL, b.getPkValue()));
        // Deleting the bill removes its snapshot but leaves the original contract in place.
        assertNotNull(load(LC, contract.getPkValue()));
    }
}

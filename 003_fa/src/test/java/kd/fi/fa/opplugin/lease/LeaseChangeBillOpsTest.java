package kd.fi.fa.opplugin.lease;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** E2-E6: save, submit, audit, unaudit and delete of a lease change bill. */
class LeaseChangeBillOpsTest extends FaSeed003 {
    static final String BILL = "fa_lease_change_bill", LC = "fa_lease_contract";
    DynamicObject org, p2, contract;

    @BeforeEach
    void seed() {
        org = org(1L);
        period(2024, 1);
        p2 = period(2024, 2);
        contract = contract();
    }

    /** An audited 2024 contract, quarterly rent of 300 paid at the start. */
    DynamicObject contract() {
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
        row(b, "changeitems", "fbasedataid", save("fa_lease_chg_item", "number", item));
        return b;
    }

    /** A pay-rule change saved, the snapshot's rent raised to 450, submitted. */
    DynamicObject submitted() {
        DynamicObject b = bill("payruleentryentity", "2024-02-10");
        ok(op("save", BILL, b));
        DynamicObject bak = load(LC, b.getDynamicObject("changebakcontract").getPkValue());
        bak.getDynamicObjectCollection("payruleentryentity").get(0).set("amount", dec(450));
        save(bak);
        OperationResult r = op("submit", BILL, b);
        assertTrue(r.isSuccess(), msgs(r));
        return b;
    }

    DynamicObject audited() {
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
        assertEquals("租赁合同未审核或已终止，不能变更。", msgs(op("save", BILL, bill("leaseenddate", "2024-02-10"))));
    }

    @Test
    void submitRegeneratesPayPlanOfSnapshot() {
        DynamicObject b = submitted();
        DynamicObject bak = load(LC, b.getDynamicObject("changebakcontract").getPkValue());
        assertEquals(4, bak.getDynamicObjectCollection("payplanentryentity").size());
        assertEquals(0, dec(1800).compareTo(bak.getBigDecimal("leaseliabori")));
        assertTrue(bak.getBigDecimal("leaseliab").compareTo(dec(1800)) < 0);
        assertEquals(0, bak.getBigDecimal("leaseliab").compareTo(bak.getBigDecimal("leaseassets")));
        assertEquals(0, load(LC, contract.getPkValue()).getBigDecimal("leaseassets").compareTo(dec(1200)));
        DynamicObject early = bill("payruleentryentity", "2023-12-01");
        op("save", BILL, early);
        assertEquals("变更生效日期不能早于租赁开始日。", msgs(op("submit", BILL, early)));
    }

    @Test
    void auditWritesSnapshotBackToContract() {
        DynamicObject b = submitted();
        assertEquals("合同[LC1]对应的核算组织尚未进行租赁初始化，请先初始化。", msgs(op("audit", BILL, b)));
        save("fa_lease_init", "org", org, "curperiod", p2, "periodtype", periodType());
        // the resettle of a settled contract fails after the handler: the audit's work is rolled back
        DynamicObject rs = save("fa_lease_rent_settle", "leasecontract", contract, "amortizationperiod", p2, "rent", 300);
        assertEquals("租金、利息费用、本金、期末租赁负债存在负数情况，请检查。", msgs(op("audit", BILL, b)));
        assertNotNull(load("fa_lease_rent_settle", rs.getPkValue()));
        assertEquals(0, dec(300).compareTo(load(LC, contract.getPkValue()).getDynamicObjectCollection("payruleentryentity").get(0).getBigDecimal("amount")));
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("fa_lease_rent_settle", new Object[]{rs.getPkValue()});
        b.set("effectivedate", d("2024-01-20"));
        OperationResult r = op("audit", BILL, b);
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals(d("2024-02-01"), b.getDate("amortizationdate"));
        assertEquals(202402L, b.getLong("amortizationperiod.id"));
        DynamicObject c = load(LC, contract.getPkValue());
        assertEquals(0, dec(450).compareTo(c.getDynamicObjectCollection("payruleentryentity").get(0).getBigDecimal("amount")));
        assertFalse(c.getBoolean("isbak"));
        DynamicObject bef = load(LC, b.getDynamicObject("befcontract").getPkValue());
        assertTrue(bef.getBoolean("isbak"));
        assertEquals(0, dec(1200).compareTo(bef.getBigDecimal("leaseassets")));
        assertEquals("A", b.getString("pushstatus"));
    }

    @Test
    void unauditRestoresContract() {
        DynamicObject b = audited();
        Object befId = b.getDynamicObject("befcontract").getPkValue();
        b.set("pushstatus", "C");
        assertEquals("变更单已生成资产变更单，请先删除资产变更单。", msgs(op("unaudit", BILL, b)));
        b.set("pushstatus", "A");
        OperationResult r = op("unaudit", BILL, b);
        assertTrue(r.isSuccess(), msgs(r));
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
        assertNotNull(load(LC, contract.getPkValue()));
    }
}

/*
 * Checks delete, submit and unaudit of lease contracts, and audit, push and unaudit of initial
 * lease contracts. The org field is rebuilt before each test by seed(). Each test saves contracts
 * and links through FaSeed003 helpers, runs one operation, and compares the messages joined by
 * newlines or the reloaded fields.
 */
package kd.fi.fa.opplugin.lease;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** Delete, submit and unaudit of lease contracts; audit, push and unaudit checks of initial contracts. */
class LeaseContractOpsTest extends FaSeed003 {
    static final String LC = "fa_lease_contract", INIT = "fa_lease_contract_init";
    DynamicObject org;

    @BeforeEach
    void seed() {
        org = org(1L);
    }

    @Test
    void deleteRejectsRenewalContractUnlessUndoingTermination() {
        // A contract with a srccontract set counts as one made by renewal.
        DynamicObject renewal = save(LC, "number", "R1", "srccontract", save(LC, "number", "S1"));
        assertEquals("续租产生的合同不能手工删除。", msgs(op("delete", LC, renewal)));
        // The option value deleteFromUndoTermination "true" lets the renewal contract be deleted.
        // The same option then carries the ignorerefentityids list the delete writes back.
        OperateOption o = OperateOption.create();
        o.setVariableValue("deleteFromUndoTermination", "true");
        assertTrue(op("delete", LC, o, renewal).isSuccess());
        assertNull(load(LC, renewal.getPkValue()));
        assertEquals("fa_lease_pay_plan,fa_lease_term_records", o.getVariableValue("ignorerefentityids"));
    }

    @Test
    void submitComputesAmountsAndAccountDate() {
        DynamicObject p2 = period(2024, 2);
        // Lease initialization for org 1 sits in period 2024/2. Its first day, 2024-02-01, becomes
        // the account date, since the confirm date 2024-01-15 is earlier.
        save("fa_lease_init", "org", org, "curperiod", p2, "periodtype", periodType());
        DynamicObject c = obj(LC, "number", "LC1", "org", org, "sourcetype", "A", "isexempt", false, "status", "A",
                "initconfirmdate", d("2024-01-15"), "dailydiscountrate", dec("0.01"), "initdirectcost", 20);
        // The 100 due on 2024-01-01 falls before the 2024-01-15 confirm date. So leaseliabori
        // counts only 300 + 300 = 600.
        row(c, "payplanentryentity", "planpaydate", d("2024-01-01"), "rent", 100, "unpaidrent", 100);
        row(c, "payplanentryentity", "planpaydate", d("2024-02-15"), "rent", 300, "unpaidrent", 300);
        row(c, "payplanentryentity", "planpaydate", d("2024-03-15"), "rent", 300, "unpaidrent", 300);
        // an exempt contract of an org without lease initialization
        DynamicObject exempt = obj(LC, "number", "LC2", "org", org(2L), "sourcetype", "A", "isexempt", true, "status", "A",
                "initconfirmdate", d("2024-01-15"));
        row(exempt, "payplanentryentity", "planpaydate", d("2024-02-15"), "rent", 300, "unpaidrent", 300);
        OperationResult r = op("submit", LC, c, exempt);
        assertTrue(r.isSuccess(), msgs(r));
        c = load(LC, c.getPkValue());
        assertEquals(0, dec(600).compareTo(c.getBigDecimal("leaseliabori")));
        // The liability is discounted at a daily rate of 0.01, so it is below the undiscounted
        // 600.
        assertTrue(c.getBigDecimal("leaseliab").compareTo(dec(600)) < 0);
        // The asset is the liability plus 120: the 100 due before the start plus the initial
        // direct cost of 20.
        assertEquals(0, c.getBigDecimal("leaseliab").add(dec(120)).compareTo(c.getBigDecimal("leaseassets")));
        assertEquals(d("2024-02-01"), c.getDate("accountdate"));
        exempt = load(LC, exempt.getPkValue());
        assertEquals(d("2024-01-15"), exempt.getDate("accountdate"));
        assertEquals(0, exempt.getBigDecimal("leaseassets").signum());
        assertEquals(0, exempt.getBigDecimal("leaseliabori").signum());
    }

    @Test
    void submitCountsRentPaidBeforeTheStartInTheAsset() {
        save("fa_lease_init", "org", org, "curperiod", period(2024, 2), "periodtype", periodType());
        DynamicObject c = obj(LC, "number", "LC3", "org", org, "sourcetype", "A", "isexempt", false, "status", "A",
                "initconfirmdate", d("2024-01-15"), "dailydiscountrate", dec("0.01"));
        // The rent before the start is already paid (unpaidrent 0), yet its 100 still enters the
        // asset, because there is no direct cost: asset = liability + 100.
        row(c, "payplanentryentity", "planpaydate", d("2024-01-01"), "rent", 100, "unpaidrent", 0);
        row(c, "payplanentryentity", "planpaydate", d("2024-02-15"), "rent", 300, "unpaidrent", 300);
        OperationResult r = op("submit", LC, c);
        assertTrue(r.isSuccess(), msgs(r));
        c = load(LC, c.getPkValue());
        assertEquals(0, c.getBigDecimal("leaseliab").add(dec(100)).compareTo(c.getBigDecimal("leaseassets")));
    }

    @Test
    void unauditRejectsContractsWithDownstreamData() {
        // Settle status C means amortization already exists. Together with the card link and the
        // payable link on the plan row, it yields all three messages in that order.
        DynamicObject c = obj(LC, "number", "LC1", "org", org, "status", "C", "rentsettlestatus", "C");
        DynamicObject plan = row(c, "payplanentryentity", "planpaydate", d("2024-02-15"));
        save(c);
        link(LC, c.getPkValue(), "fa_card_real", 9L);
        link("fa_lease_pay_plan", plan.getPkValue(), "ap_finapbill", 8L);
        assertEquals("存在后续实物卡片，反审核失败。\n存在后续摊销与计息，反审核失败。\n付款计划存在下游单据，反审核失败。",
                msgs(op("unaudit", LC, c)));
        // With settle status A and no links, unaudit passes and sets the status back to A.
        DynamicObject free = save(LC, "number", "LC2", "org", org, "status", "C", "rentsettlestatus", "A");
        assertTrue(op("unaudit", LC, free).isSuccess());
        assertEquals("A", load(LC, free.getPkValue()).getString("status"));
    }

    @Test
    void initAuditChecksSwitchDateAndLiability() {
        DynamicObject c = obj(INIT, "number", "I1", "org", org, "status", "B", "isexempt", false, "leaseliab", 900, "leaseliabori", 1000);
        row(c, "payplanentryentity", "planpaydate", d("2024-02-15"), "unpaidrent", 1000);
        // An empty system switch date is checked first.
        assertEquals("系统切换日不能为空。", msgs(op("audit", INIT, c)));
        c.set("sysswitchdate", d("2024-01-01"));
        // A liability of 1100 exceeds the original 1000 and is rejected. 900 passes, and audit
        // sets the status to C.
        c.set("leaseliab", dec(1100));
        assertEquals("租赁负债须大于0且不大于租赁负债原值。", msgs(op("audit", INIT, c)));
        c.set("leaseliab", dec(900));
        assertTrue(op("audit", INIT, c).isSuccess());
        assertEquals("C", load(INIT, c.getPkValue()).getString("status"));
    }

    @Test
    void initPushChecksMainBookPeriods() {
        DynamicObject p1 = period(2024, 1), p3 = period(2024, 3);
        DynamicObject c = save(INIT, "number", "I1", "org", org, "isexempt", false, "sysswitchdate", d("2024-03-10"));
        c.set("masterid", c.getPkValue());
        // A push with no main book for the org fails first.
        assertEquals("请先创建核算组织的主账簿。", msgs(op("push", INIT, c)));
        // The main book's current period is 2024/3 and its start period is 2024/1. A switch date
        // of 2024-03-10 in the current period passes.
        DynamicObject book = book(org, depreUse(11L, "main"), p3, true);
        book.set("startperiod", p1);
        save(book);
        assertTrue(op("push", INIT, c).isSuccess());
        // 2023-12-10 lies before the start period 2024/1.
        c.set("sysswitchdate", d("2023-12-10"));
        assertEquals("系统切换日不能早于对应核算组织资产主账簿的启用期间。", msgs(op("push", INIT, c)));
        // 2024-01-10 is in the start period, but the book is already in 2024/3. Both that message
        // and the exempt message are reported together.
        c.set("sysswitchdate", d("2024-01-10"));
        c.set("isexempt", true);
        assertEquals("系统切换日为账簿启用期间，但对应账簿已结束初始化，不能下推。\n合同号：I1 是豁免合同，无须下推。",
                msgs(op("push", INIT, c)));
        c.set("sysswitchdate", d("2024-03-10"));
        c.set("isexempt", false);
        // A linked real card plus a book closed at 2024/3 give two messages, the closed-book one
        // first.
        link(INIT, c.getPkValue(), "fa_card_real", 9L);
        book.set("mxcloseperiod", p3);
        save(book);
        assertEquals("核算组织当前期间资产账簿已关账，不能下推卡片，请反关账后操作。\n合同号：I1 存在后续实物卡片，下推失败。",
                msgs(op("push", INIT, c)));
    }

    @Test
    void initUnauditNeedsOpenLeaseInit() {
        DynamicObject c = save(INIT, "number", "I1", "org", org, "status", "C");
        // Unaudit needs a lease initialization for the org. The message names the org as org1.
        assertEquals("核算组织“org1”不存在租赁初始化，请检查数据。", msgs(op("unaudit", INIT, c)));
        DynamicObject init = save("fa_lease_init", "org", org, "status", "B");
        assertTrue(op("unaudit", INIT, c).isSuccess());
        // Once the initialization has status C, it counts as started and blocks unaudit, next to
        // the message for the linked initial card.
        init.set("status", "C");
        save(init);
        link(INIT, c.getPkValue(), "fa_card_real", 9L);
        assertEquals("存在后续初始化实物卡片，反审核失败。\n租赁初始化已启用，反审核失败。", msgs(op("unaudit", INIT, c)));
    }
}

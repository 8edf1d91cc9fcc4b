/*
 * Runs three month-close lease check plugins directly against a CheckContext for org 1 and period
 * 2024-03, ending 2024-03-31, and reads their CheckResult messages, success flag and online view.
 * Seed gives one org, the main depreciation use 11 and period 2024-03; each test adds a main book,
 * contracts, cards or lease change bills as it needs. The sub-app id given to check selects the
 * book: 11 matches the seeded main use, and 12 gets the not-main-book answer.
 */
package kd.fi.fa.opplugin.monthclose;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.fi.fa.opplugin.MonthClose.LeaseChangeBillPushAssetChangeCheck;
import kd.fi.fa.opplugin.MonthClose.LeaseContractPushCardCheck;
import kd.fi.fa.opplugin.MonthClose.LeaseContractRentSettleCheck;
import kd.fi.fa.test.FaSeed003;

/** The lease checks of the month-close centre. */
class LeaseCloseChecksTest extends FaSeed003 {

    DynamicObject org, use, p3;

    @BeforeEach
    void seed() {
        org = org(1);
        use = depreUse(11, "main");
        p3 = period(2024, 3);
    }

    /**
     * Period id 202403 is the id of period(2024, 3), matching the ids the other tests assert. Any
     * throwable from execute is passed on to the test.
     */
    CheckResult check(IClosePeriodCheckPlugin plugin, String app) throws Throwable {
        CheckContext c = new CheckContext();
        c.setOrgId(1L);
        c.setPeriodId(202403L);
        c.setPeriodEndDate(d("2024-03-31"));
        c.setSubBizAppId(app);
        return plugin.execute(c);
    }

    /**
     * Saves a contract in org 1 with its account date and lease start inside 2024-03; only status
     * and assetqtycreate differ between calls.
     */
    DynamicObject contract(String status, int qtyCreate) {
        return save("fa_lease_contract", "org", org, "isexempt", false, "bizstatus", "A", "isbak", false, "sourcetype", "A",
                "accountdate", d("2024-03-02"), "status", status, "assetqtycreate", qtyCreate, "rentsettlestatus", "A",
                "leasetermstartdate", d("2024-03-01"));
    }

    @Test
    void contractsWithoutAuditedCardFailPushCheck() throws Throwable {
        // Before any main book exists, the push check stops with the missing-main-book message.
        assertEquals("查询不到主账簿。", check(new LeaseContractPushCardCheck(), "11").getMessages().get(0));
        book(org, use, p3, true);
        DynamicObject carded = contract("C", 0);
        contract("B", 0);
        contract("C", 1);
        contract("C", 0);
        // Of the four contracts, only carded gets an audited, unmerged real card pointing at it.
        // The expected count is 3, so the status-B contract and the assetqtycreate-1 contract are
        // counted together with the last C contract.
        save("fa_card_real", "srcbillid", carded.getPkValue(), "mergedcard", false, "billstatus", "C");
        CheckResult r = check(new LeaseContractPushCardCheck(), "11");
        assertFalse(r.getIsSuccess());
        assertEquals("存在3张合同还未生成审核财务卡片。", r.getMessages().get(0));
        assertEquals("fa_lease_contract", r.getOnlineViewId());
        // The online query parameters drill into the failing contracts and leave out the carded
        // one.
        assertFalse(r.getOnlineQueryParams().contains(carded.getPkValue().toString()));
        assertEquals("非主账簿结账，无需校验。", check(new LeaseContractPushCardCheck(), "12").getMessages().get(0));
        // A lease init starting in 2024-04, after the checked period, makes the push check pass.
        save("fa_lease_init", "org", org, "startperiod", period(2024, 4));
        assertTrue(check(new LeaseContractPushCardCheck(), "11").getIsSuccess());
    }

    @Test
    void unpushedLeaseChangeFailsChangeCheck() throws Throwable {
        book(org, use, p3, true);
        CheckResult r = check(new LeaseChangeBillPushAssetChangeCheck(), "11");
        assertEquals("租赁变更单全部下推完成。", r.getMessages().get(0));
        // A change bill amortized in 2024-03 with push status A is reported by the change check as
        // not pushed.
        save("fa_lease_change_bill", "org", org, "amortizationperiod", p3, "pushstatus", "A");
        r = check(new LeaseChangeBillPushAssetChangeCheck(), "11");
        assertFalse(r.getIsSuccess());
        assertEquals("存在未下推资产变成单的租赁变更单。", r.getMessages().get(0));
    }

    @Test
    void unsettledContractsFailRentCheck() throws Throwable {
        // With no contracts, the rent check reports that none are unsettled; the sub-app id is
        // null here.
        assertEquals("不存在未计息的合同。", check(new LeaseContractRentSettleCheck(), null).getMessages().get(0));
        contract("C", 0);
        contract("C", 0).set("bizstatus", "B");
        save("fa_lease_contract", "org", org, "rentsettlestatus", "A", "bizstatus", "B", "leasetermstartdate", d("2024-03-01"));
        // Three contracts are stored, two by contract() and one saved directly with bizstatus B,
        // and the check is expected to count 2 of them as unsettled.
        CheckResult r = check(new LeaseContractRentSettleCheck(), null);
        assertFalse(r.getIsSuccess());
        assertEquals("存在2张未计息的合同。", r.getMessages().get(0));
        assertEquals("fa_lease_contract", r.getOnlineViewId());
    }
}

/*
 * Checks how a lease change bill pushes asset change bills of type fa_change_dept and how it
 * deletes them again, using the operations pushassetchangebill and deleteassetchangebill. Two
 * builders supply the input. bill(...) makes a bare change bill whose two contracts differ only in
 * depreciation months. pushable() builds a full chain of book, real card, fin card, contract link
 * and change maps. pushable() also stores the fin card in the shared field fin, so a test must
 * call it before it reads or changes fin. Each test compares either the joined validation messages
 * or the reloaded bills and cards.
 */
package kd.fi.fa.opplugin.lease;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** Push a lease change bill to asset change bills, and delete them again. */
class LeaseChangePushTest extends FaSeed003 {
    /**
     * Entity id of the lease change bill; every operation runs on it and every reload reads it
     * back.
     */
    static final String BILL = "fa_lease_change_bill";

    /** A change bill of the item "leaseenddate" whose depreciation months go from 12 to aftMonths. */
    DynamicObject bill(String billStatus, String pushStatus, int aftMonths) {
        // The before contract always has 12 depreciation months, so an aftMonths of 12 gives a
        // bill whose values did not change.
        DynamicObject bef = save("fa_lease_contract", "depremonths", 12, "isbak", true);
        DynamicObject aft = save("fa_lease_contract", "depremonths", aftMonths, "isbak", false);
        DynamicObject b = obj(BILL, "billno", "CHG1", "billstatus", billStatus, "pushstatus", pushStatus,
                "befcontract", bef, "aftcontract", aft, "leasecontract", aft);
        // The only change item is leaseenddate, and no fa_change_map row is saved for it here, so
        // no asset change item can be found for it.
        row(b, "changeitems", "fbasedataid", save("fa_change_item", "number", "leaseenddate"));
        save(b);
        return b;
    }

    @Test
    void pushChecksStatusAndChangedValues() {
        // Two status checks. Bill status B fails as not audited. Bill status C with push status B
        // fails as already in effect. Both fail before any value is compared.
        assertEquals("租赁变更单“CHG1”未审核，不能下推资产变更单。", msgs(op("pushassetchangebill", BILL, bill("B", "A", 24))));
        assertEquals("租赁变更单“CHG1”已生效，无需生成资产变更单。", msgs(op("pushassetchangebill", BILL, bill("C", "B", 24))));
        // With 12 months after the change, both contracts match. The result must also report
        // failure, not only carry the message.
        OperationResult r = op("pushassetchangebill", BILL, bill("C", "A", 12));
        assertFalse(r.isSuccess());
        assertEquals("租赁变更单编号“CHG1”变更前后的值未发生变化，不能下推资产变更单。", msgs(r));
        // With 24 months the values differ, so the check moves on to the missing change map for
        // leaseenddate.
        assertEquals("租赁变更单编号“CHG1”租赁变更项对应的资产变更项不存在，不能下推资产变更单。",
                msgs(op("pushassetchangebill", BILL, bill("C", "A", 24))));
    }

    /**
     * Fin card made by pushable(); null until that runs, and tests reload or resave it after the
     * push.
     */
    DynamicObject fin;

    /**
     * An audited change bill of the pay rule (right-of-use assets 1000 -> 1200) whose contract made a real card with
     * a fin card; the pay rule maps to the fin card's original value (system type 0002) and lease debt (type CT2).
     */
    DynamicObject pushable() {
        DynamicObject org = org(1L), use = depreUse(11L, "main"), p = period(2024, 3), book = book(org, use, p, true);
        period(2024, 4);
        DynamicObject real = realCard(org, "C1", 1, "READY");
        // The fin card starts with an original value of 1000, the same as the before contract's
        // leaseassets.
        fin = finCard(real, use, p, 1000, 0);
        fin.set("assetbook", book);
        fin.set("currency", save("bd_currency", "number", "CNY"));
        fin.set("basecurrency", fin.get("currency"));
        // The lease debt starts at 950, which differs from the 900 expected after the push.
        fin.set("leasedebtorigin", dec(950));
        depreSetup(book, real, fin);
        DynamicObject lc = save("fa_lease_contract", "number", "L1", "org", org);
        // This link from contract to real card is how the push reaches the fin card. Without an
        // audited fin card it reports that no linked card exists.
        link("fa_lease_contract", lc.getPkValue(), "fa_card_real", real.getPkValue());
        DynamicObject bef = save("fa_lease_contract", "leaseassets", 1000, "isbak", true);
        // The after values that reach the card are leaseassets 1200 and leaseliabori 900.
        // leaseliab 800 is not the value written to leasedebtorigin.
        DynamicObject aft = save("fa_lease_contract", "org", org, "leaseassets", 1200, "leaseliabori", 900, "leaseliab", 800,
                "initconfirmdate", d("2024-01-01"), "leasetermstartdate", d("2024-01-01"), "isbak", true);
        DynamicObject payRule = save("fa_change_item", "number", "payruleentryentity", "topic", "fa_lease_contract");
        DynamicObject orig = save("fa_change_item", "number", "originalval", "topic", "fa_card_fin", "name", "原值");
        DynamicObject debt = save("fa_change_item", "number", "leasedebtorigin", "topic", "fa_card_fin", "name", "租赁负债原值");
        // One pass per card item saves a map from the pay rule to that item, plus a change type
        // listing it. The original value gets system type 0002 and the lease debt gets non-system
        // type CT2.
        for (DynamicObject item : new DynamicObject[]{orig, debt}) {
            save("fa_change_map", "leasechgitem", payRule, "cardchgitem", item);
            DynamicObject type = obj("fa_change_type", "number", item == orig ? "0002" : "CT2", "issystem", item == orig);
            row(type, "changetypeentry", "changeitem", item);
            save(type);
        }
        // The effective date 2024-03-10 lies in period 2024/3, the book's current period. It is
        // the change date expected on both pushed bills.
        DynamicObject b = obj(BILL, "billno", "CHG1", "billstatus", "C", "pushstatus", "A", "befcontract", bef, "aftcontract", aft,
                "leasecontract", lc, "effectivedate", d("2024-03-10"), "amortizationdate", d("2024-03-10"), "remark", "rent up");
        row(b, "changeitems", "fbasedataid", payRule);
        save(b);
        return b;
    }

    @Test
    void pushGeneratesAuditedChangeBillsPerDepreciationGroup() {
        DynamicObject b = pushable();
        OperationResult r = op("pushassetchangebill", BILL, b);
        assertTrue(r.isSuccess(), msgs(r));
        // Push status C marks a successful push.
        assertEquals("C", load(BILL, b.getPkValue()).getString("pushstatus"));
        // one audited bill per group: not adjusting depreciation (lease debt), then adjusting (original value, 1 s later)
        DynamicObject[] bills = BusinessDataServiceHelper.load("fa_change_dept", "id", new QFilter[]{new QFilter("sourceid", "=", b.getPkValue())});
        // Each entry reads field=after value/adjust flag, then bill status, source type and change
        // date. For example, the lease debt gets 900 with flag 0, and the original value gets 1200
        // with flag 1.
        assertEquals("[fa_card_fin.leasedebtorigin=900/0 C 4 2024-03-10, fa_card_fin.originalval=1200/1 C 4 2024-03-10]",
                Arrays.stream(bills).map(c -> {
                    DynamicObject f = c.getDynamicObjectCollection("fieldentry").get(0);
                    return f.getString("field") + "=" + f.getString("aftervalue") + "/" + f.getString("isadjustdepre1") + " "
                            + c.getString("billstatus") + " " + c.getString("sourcetype") + " " + new java.sql.Date(c.getDate("changedate").getTime());
                }).toList().toString());
        // The adjusting bill links back to the source through its billhead_lk row.
        assertEquals(b.getPkValue(), bills[1].getDynamicObjectCollection("billhead_lk").get(0).get("billhead_lk_sbillid"));
        assertTrue(bills[1].getDate("auditdate").getTime() - bills[0].getDate("auditdate").getTime() >= 1000);
        DynamicObject card = load("fa_card_fin", fin.getPkValue());
        // The card now carries the after values: 1200 from leaseassets and 900 from leaseliabori.
        assertEquals("1200/900", card.getBigDecimal("originalval").intValue() + "/" + card.getBigDecimal("leasedebtorigin").intValue());
    }

    @Test
    void pushKeepsTheBillsUnchangedItems() {
        DynamicObject b = pushable();
        // the end date moves within the same depreciation months, so only the pay rule is pushed
        DynamicObject bef = b.getDynamicObject("befcontract"), aft = b.getDynamicObject("aftcontract");
        // Equal months on both contracts mean the added leaseenddate item has no month change to
        // push.
        bef.set("depremonths", 24);
        aft.set("depremonths", 24);
        save(bef, aft);
        row(b, "changeitems", "fbasedataid", save("fa_change_item", "number", "leaseenddate"));
        save(b);
        // The bill is reloaded so the operation sees the added changeitems row as stored.
        OperationResult r = op("pushassetchangebill", BILL, load(BILL, b.getPkValue()));
        assertTrue(r.isSuccess(), msgs(r));
        // After the push both items are still on the bill, in their original order, so the push
        // does not drop the unpushed item.
        assertEquals("[payruleentryentity, leaseenddate]", load(BILL, b.getPkValue()).getDynamicObjectCollection("changeitems").stream()
                .map(v -> v.getDynamicObject("fbasedataid").getString("number")).toList().toString());
    }

    @Test
    void pushNeedsAuditedFinCardAndSkipsAdjustOnConfirmDate() {
        DynamicObject b = pushable();
        // An unaudited fin card (status A) counts as no linked audited card.
        fin.set("billstatus", "A");
        save(fin);
        assertEquals("租赁变更单编号：CHG1 对应的合同不存在关联卡片或关联卡片未审核，不需要下推资产变更单", msgs(op("pushassetchangebill", BILL, b)));
        // A rejected push leaves the push status at A.
        assertEquals("A", load(BILL, b.getPkValue()).getString("pushstatus"));

        fin.set("billstatus", "C");
        save(fin);
        b = load(BILL, b.getPkValue());
        // This effective date equals the after contract's initconfirmdate, 2024-01-01, which is
        // the case where neither bill adjusts depreciation.
        b.set("effectivedate", d("2024-01-01"));
        period(2023, 1); // the card's start period, read when the change does not adjust depreciation
        OperationResult r = op("pushassetchangebill", BILL, b);
        assertTrue(r.isSuccess(), msgs(r));
        // The unfiltered load is valid because the rejected first attempt left no change bill.
        // Exactly the two bills from this push are found, both with flag 0.
        assertEquals("[0, 0]", Arrays.stream(BusinessDataServiceHelper.load("fa_change_dept", "id", new QFilter[0]))
                .map(c -> c.getDynamicObjectCollection("fieldentry").get(0).getString("isadjustdepre1")).toList().toString());
    }

    @Test
    void deleteAssetChangeBillsResetsPushStatus() {
        // The real card starts in business status CHG. Deleting the change bill must set it back
        // to READY.
        DynamicObject card = realCard(org(1L), "C1", 1, "CHG");
        DynamicObject b = bill("C", "C", 24);
        // This unaudited change bill points at the lease bill through sourcetype 4 and sourceid,
        // which is how the delete finds it.
        DynamicObject chg = obj("fa_change_dept", "billno", "BG1", "org", org(1L), "billstatus", "A", "sourcetype", "4",
                "sourceid", b.getPkValue());
        row(chg, "realentry", "realcard", card);
        save(chg);
        OperationResult r = op("deleteassetchangebill", BILL, b);
        assertTrue(r.isSuccess(), msgs(r));
        assertNull(load("fa_change_dept", chg.getPkValue()));
        // Deleting resets the push status from C back to A.
        assertEquals("A", load(BILL, b.getPkValue()).getString("pushstatus"));
        assertEquals("READY", load("fa_card_real", card.getPkValue()).getString("bizstatus"));
        // A second delete finds no linked bill, so it fails and no key is reported as a success.
        r = op("deleteassetchangebill", BILL, b);
        assertFalse(r.isSuccess());
        assertTrue(r.getSuccessPkIds().isEmpty());
        assertEquals("租赁变更单编号“CHG1”不存在关联单据，不能删除资产变更单。", msgs(r));
    }
}

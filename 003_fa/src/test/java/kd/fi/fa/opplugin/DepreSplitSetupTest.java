/*
 * Tests the save, audit and unaudit checks of depreciation-split setups (fa_depresplitsetup), and
 * the save of the batch add-new form that builds setups from card rows. seed runs before each
 * test. It builds a book in period 2024-02, a real card, an org duty, a customer and an
 * assist-dimension type whose values are customers. setup and addNew build unsaved bills whose
 * allocation rows carry the given whole-number percentages.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** Depreciation-split setups (save, audit, unaudit check, batch add-new). */
class DepreSplitSetupTest extends FaSeed003 {
    /**
     * Rebuilt by seed before each test.
     */
    private DynamicObject org, use, p, card, duty, cust, dim;

    @BeforeEach
    void seed() {
        org = org(1L);
        use = depreUse(11L, "use");
        p = period(2024, 2);
        book(org, use, p, true);
        card = save("fa_card_real", "number", "C1", "billno", "C1", "assetname", "car", "org", org, "assetunit", org);
        duty = save("bos_org_duty", "number", "D1", "name", "duty");
        cust = save("bd_customer", "number", "K1", "name", "cust");
        // An assist dimension whose values come from the bd_customer entity.
        dim = save("bd_asstacttype", "number", "T1", "name", "dim", "valuetype", "1",
                "valuesource", save("bos_entityobject", "number", "bd_customer", "name", "customer"));
    }

    /**
     * Each percent adds an allocation row with one assist sub-row pointing at the customer. The
     * percents are whole numbers, so 60 and 40 make a full 100.
     */
    private DynamicObject setup(DynamicObject period, int... percents) {
        DynamicObject s = obj("fa_depresplitsetup", "createorg", org, "org", org, "depreuse", use, "realcard", card,
                "beginperiod", period, "status", "A");
        row(s, "asstypes", "fbasedataid", dim);
        for (int pc : percents) {
            DynamicObject a = row(s, "assentry", "percent", pc, "orgduty", duty, "assinfo", "bd_customer|" + pc);
            row(a, "asssubentry", "asstype", "bd_customer", "assid", cust.getPkValue());
        }
        return s;
    }

    @Test
    void saveSetupOpensItsEndPeriodAndChecksPercentages() {
        // good splits 60 + 40 = 100. bad splits 60 + 30 = 90, which the save refuses.
        DynamicObject good = setup(p, 60, 40), bad = setup(p, 60, 30);
        DynamicObject stored = setup(p, 100);
        // stored is saved as audited (C), so saving it again in the operation below is refused.
        stored.set("status", "C");
        save(stored);
        DynamicObject noBook = setup(p, 100);
        // seed sets up no book for create org 2, so this save fails.
        noBook.set("createorg", org(2L));

        OperationResult r = op("save", "fa_depresplitsetup", good, bad, load("fa_depresplitsetup", stored.getPkValue()), noBook);

        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        // The saved setup gets the open end period 99999999999.
        assertEquals(99999999999L, load("fa_depresplitsetup", good.getPkValue()).getLong("endperiod_id"));
        assertTrue(msgs(r).contains("\u5206\u644a\u6bd4\u4f8b\u4e4b\u548c\u4e0d\u7b49\u4e8e1\u3002"), msgs(r));
        assertTrue(msgs(r).contains("\u6682\u5b58\u72b6\u6001\u4e0b\u7684\u5355\u636e\u624d\u5141\u8bb8\u4fee\u6539\u3002"), msgs(r));
        assertTrue(msgs(r).contains("\u8d44\u4ea7\u8d26\u7c3f\u521d\u59cb\u5316\u672a\u7ed3\u675f"), msgs(r));
    }

    @Test
    void auditSetupEndsEarlierSetupAndOnlyInCurrentPeriod() {
        // An earlier audited setup on the same card, open-ended from 2023-12.
        save("fa_depresplitsetup", "id", 1L, "depreuse", use, "realcard", card, "status", "C", "endperiod_id", 99999999999L,
                "beginperiod", period(2023, 12));
        DynamicObject cur = setup(p, 100), old = setup(period(2024, 1), 100);
        save(cur, old);

        // cur is in the book's period 2024-02 and old is in 2024-01.
        OperationResult r = op("audit", "fa_depresplitsetup", cur, old);

        // Both of old's refusals arrive in one text, separated by a line break.
        assertEquals("\u53ea\u80fd\u5ba1\u6838\u5f53\u671f\u5206\u644a\u8bbe\u7f6e\n\u5b58\u5728\u540e\u7eed\u671f\u95f4"
                + "\u7684\u6298\u65e7\u5206\u644a\u8bbe\u7f6e\uff0c\u4e0d\u53ef\u4ee5\u5ba1\u6838\u3002", msgs(r));
        assertEquals("C", load("fa_depresplitsetup", cur.getPkValue()).getString("status"));
        // Auditing cur closes the earlier setup at period 202402.
        assertEquals(202402L, load("fa_depresplitsetup", 1L).getLong("endperiod_id"));
    }

    @Test
    void unauditSetupRejectsOldPeriodAndLaterAuditedSetup() {
        DynamicObject cur = setup(p, 100), old = setup(period(2024, 1), 100);
        cur.set("status", "C");
        old.set("status", "C");
        save(cur, old);

        // old is refused because it is before the current period and the later setup cur is
        // audited.
        OperationResult r = op("unaudit", "fa_depresplitsetup", load("fa_depresplitsetup", old.getPkValue()));
        assertEquals("\u53ea\u80fd\u53cd\u5ba1\u6838\u5f53\u671f\u5206\u644a\u8bbe\u7f6e\n"
                + "\u540e\u671f\u5b58\u5728\u5df2\u5ba1\u6838\u5206\u644a\u8bbe\u7f6e\uff0c\u8bf7\u5148\u53cd\u5ba1\u6838\u540e\u671f\u8bbe\u7f6e", msgs(r));

        // cur is in the current period with no later setup, so it goes back to A.
        r = op("unaudit", "fa_depresplitsetup", load("fa_depresplitsetup", cur.getPkValue()));
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals("A", load("fa_depresplitsetup", cur.getPkValue()).getString("status"));
    }

    private DynamicObject addNew(int... percents) {
        DynamicObject b = obj("fa_depresplitsetup_addnew", "org", org, "depreuse", use, "beginperiod", p);
        row(b, "asstype", "fbasedataid", dim);
        // fieldmapentry ties the card row's customer field to the bd_customer dimension.
        row(b, "fieldmapentry", "entityid", "bd_customer", "fieldkey", "customer");
        for (int pc : percents) {
            row(b, "entryentity", "realcard", card, "percent", pc, "orgduty", duty, "customer", cust);
        }
        return b;
    }

    @Test
    void addNewBuildsOneSetupPerCardAndRejectsDuplicates() {
        OperationResult r = op("save", "fa_depresplitsetup_addnew", addNew(100));

        assertTrue(r.isSuccess(), msgs(r));
        // The single setup created takes its number and name from the card. Its msg combines the
        // duty, the percentage and the customer.
        DynamicObject s = QueryServiceHelper.queryOne("fa_depresplitsetup", "number,name,status,msg,ctrlstrategy", null);
        assertEquals("C1", s.getString("number"));
        assertEquals("car", s.getString("name"));
        assertEquals("A", s.getString("status"));
        assertEquals("duty 100% customer-cust", s.getString("msg"));

        // A second add-new for the same card and period is refused because a setup already exists.
        r = op("save", "fa_depresplitsetup_addnew", addNew(100));
        assertEquals("卡片“C1”已存在当期分摊配置。", msgs(r));
    }
}

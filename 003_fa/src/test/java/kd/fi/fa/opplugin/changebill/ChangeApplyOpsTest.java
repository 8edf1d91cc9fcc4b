/*
 * Covers change applications. Save fills in defaults, and submit drops after-values that equal
 * their before-values. Submit also refuses rows with nothing changed or with a department outside
 * the org. An org parameter turns emptying a required item into an error. Unaudit is refused once
 * a change bill points at the application. Deleting such a change bill resets its card and the
 * application's business status.
 */
package kd.fi.fa.opplugin.changebill;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** Change applications (save, submit, unaudit) and deleting the change bill made from one. */
class ChangeApplyOpsTest extends FaSeed003 {

    /**
     * Builds an unsaved application with one row on a new ready real card, sets the given name and
     * value pairs on that row, and adds one change item named item. The bill number is AP followed
     * by the argument count, so applications with different argument counts get different numbers.
     */
    DynamicObject apply(DynamicObject org, String item, Object... kv) {
        DynamicObject a = obj("fa_change_apply", "billno", "AP" + kv.length, "org", org, "billstatus", "A");
        DynamicObject r = row(a, "main_changebillentry", "realcard", realCard(org, "R1", 1, "READY"));
        // kv is read in name and value pairs, so every name must be followed by its value.
        for (int i = 0; i < kv.length; i += 2) {
            r.set((String) kv[i], kv[i + 1]);
        }
        row(a, "changeitem", "fbasedataid", save("fa_change_item", "number", item, "name", new kd.bos.dataentity.entity.LocaleString(item)));
        return a;
    }

    @Test
    void saveAndSubmitApplyDefaultAndDropUnchangedValues() {
        DynamicObject org = org(1), sp1 = save("fa_storeplace", "number", "S1"), sp2 = save("fa_storeplace", "number", "S2");
        DynamicObject u = save("fa_usestatus", "number", "U1");
        // An after amount of 0 is expected to be replaced by the before amount of 100 on save, and
        // the use status is the same before and after.
        DynamicObject a = apply(org, "storeplace", "bef_assetamount", dec(100), "aft_assetamount", dec(0),
                "bef_storeplace", sp1, "aft_storeplace", sp2, "bef_usestatus", u, "aft_usestatus", u);
        assertTrue(op("save", "fa_change_apply", a).isSuccess());
        DynamicObject row = load("fa_change_apply", a.getPkValue()).getDynamicObjectCollection("main_changebillentry").get(0);
        assertEquals(0, dec(100).compareTo(row.getBigDecimal("aft_assetamount")));

        // same changes nothing, and farDept sets its department to an unrelated bos_org; only a is
        // expected to pass submit.
        DynamicObject same = apply(org, "storeplace", "bef_storeplace", sp1, "aft_storeplace", sp1);
        DynamicObject farDept = apply(org, "storeplace", "bef_storeplace", sp1, "aft_storeplace", sp2,
                "aft_headusedept", save("bos_org", "number", "far"));
        OperationResult r = op("submit", "fa_change_apply", load("fa_change_apply", a.getPkValue()), same, farDept);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("未发生变更，所在行号：1。"), msgs(r));
        assertTrue(msgs(r).contains("第1行，使用部门不在当前组织可选范围内。"), msgs(r));
        DynamicObject done = load("fa_change_apply", a.getPkValue());
        assertEquals("B", done.getString("billstatus"));
        row = done.getDynamicObjectCollection("main_changebillentry").get(0);
        // The unchanged use status is cleared from the after side, while the changed store place
        // stays.
        assertNull(row.get("aft_usestatus"));
        assertEquals(sp2.getPkValue(), row.getDynamicObject("aft_storeplace").getPkValue());
    }

    @Test
    void submitApplyRejectsEmptiedRequiredItemWhenOrgAsks() {
        DynamicObject org = org(901);
        SystemParamServiceHelper.setAppParameter("83bfebc800001aac", 901L, "change_nothing", true);
        save("fa_card_fin", "originalval", dec(1));
        // Emptying originalval, which has a before value of 100, is refused as a required item for
        // org 901.
        DynamicObject a = apply(org, "originalval", "bef_originalval", dec(100), "aft_originalval", null);
        OperationResult r = op("submit", "fa_change_apply", a);
        assertTrue(msgs(r).contains("“originalval”为必录，不允许变更为空，所在行号：1。"), msgs(r));
    }

    @Test
    void unauditApplyOnlyWithoutChangeBill() {
        DynamicObject org = org(1);
        DynamicObject used = save("fa_change_apply", "billno", "AP1", "org", org, "billstatus", "C");
        DynamicObject free = save("fa_change_apply", "billno", "AP2", "org", org, "billstatus", "C");
        // A change bill with source type 6 and a source id of used ties it to that application, so
        // only free is unaudited back to A.
        save("fa_change_dept", "sourceid", used.getPkValue(), "sourcetype", "6");
        OperationResult r = op("unaudit", "fa_change_apply", used, free);
        assertEquals(1, r.getSuccessPkIds().size());
        assertTrue(msgs(r).contains("单据：AP1 已生成变更单。"), msgs(r));
        assertEquals("A", load("fa_change_apply", free.getPkValue()).getString("billstatus"));
    }

    @Test
    void deleteChangeBillFreesCardsAndApply() {
        // The card starts in CHG and the application in business status B; deleting the bill must
        // return them to READY and A.
        DynamicObject org = org(1), real = realCard(org, "R1", 1, "CHG");
        DynamicObject apply = save("fa_change_apply", "billno", "AP1", "org", org, "bizstatus", "B");
        DynamicObject bill = obj("fa_change_dept", "org", org, "sourcetype", "6", "sourceid", apply.getPkValue(), "billstatus", "A");
        row(bill, "realentry", "realcard", real);
        save(bill);
        OperationResult r = op("delete", "fa_change_dept", load("fa_change_dept", bill.getPkValue()));
        assertTrue(r.isSuccess(), msgs(r));
        assertNull(load("fa_change_dept", bill.getPkValue()));
        assertEquals("READY", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
        assertEquals("A", load("fa_change_apply", apply.getPkValue()).getString("bizstatus"));
    }
}

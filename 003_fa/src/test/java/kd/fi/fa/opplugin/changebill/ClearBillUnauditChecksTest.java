/*
 * Audits five clear bills the same way and then changes each one so that a different unaudit rule
 * applies. It unaudits all five in one operation and checks that only the untouched bill goes back
 * to status A, while each of the others reports its own message. The helper always audits with
 * source ADDNEW and only rewrites clearsource afterwards, so the source rules are met only at
 * unaudit. The test then unaudits the merge bill again with an option. Last, it checks a bill
 * whose book for a second depreciation use is stored with status D.
 */
package kd.fi.fa.opplugin.changebill;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** The checks of unauditing a clear bill (source, disposal, card status, abandoned book). */
class ClearBillUnauditChecksTest extends FaSeed003 {

    /**
     * Shared with audited(), which reads them, so the test must assign all three before its first
     * call.
     */
    DynamicObject org, use, p3;

    DynamicObject audited(String no, String source, DynamicObject entryUse) {
        // The bill number is also used as the card's asset code, which is why the
        // unfinished-business message names asset code B1.
        DynamicObject real = realCard(org, no, 1, "READY"), fin = finCard(real, use, p3, 1000, 200);
        DynamicObject b = obj("fa_clearbill", "billno", no, "org", org, "cleardate", d("2024-03-10"), "clearperiod", p3,
                "billstatus", "B", "clearsource", "ADDNEW", "auditdate", d("2024-03-10"));
        row(b, "detail_entry", "realcard", real, "fincard", fin, "depreuse", entryUse, "assetqty", 1, "isclearall", "1",
                "realcardmasterid", real.getPkValue(), "bizdate", d("2024-03-10"));
        save(b);
        OperationResult r = op("audit", "fa_clearbill", b);
        assertTrue(r.isSuccess(), msgs(r));
        // Reload the audited bill before changing its source, so the save works on the stored
        // post-audit state and not on the object built before the audit.
        b = load("fa_clearbill", b.getPkValue());
        b.set("clearsource", source);
        save(b);
        return b;
    }

    @Test
    void unauditRejectsGeneratedOrUsedClearBills() {
        org = org(1);
        use = depreUse(11, "main");
        p3 = period(2024, 3);
        book(org, use, p3, true);
        DynamicObject good = audited("G1", "ADDNEW", use), merge = audited("M1", "MERGE", use), dispatch = audited("T1", "DISPATCH", use);
        DynamicObject disposed = audited("D1", "ADDNEW", use), busy = audited("B1", "ADDNEW", use);
        DynamicObject disposal = obj("fa_disposal", "billno", "CZ1");
        // Linking the disposal row to D1's detail entry, loaded as fa_cleardetail_base, is what
        // makes D1 count as having a disposal bill.
        row(disposal, "detail", "clearbill", load("fa_cleardetail_base", disposed.getDynamicObjectCollection("detail_entry").get(0).getPkValue()));
        save(disposal);
        DynamicObject busyCard = busy.getDynamicObjectCollection("detail_entry").get(0).getDynamicObject("realcard");
        // Giving B1's real card a business status of CHG stands for unfinished business on that
        // card.
        busyCard.set("bizstatus", "CHG");
        save(busyCard);

        // Each bill is checked on its own, so one operation gives one success and four separate
        // messages.
        OperationResult r = op("unaudit", "fa_clearbill", load("fa_clearbill", good.getPkValue()), load("fa_clearbill", merge.getPkValue()),
                load("fa_clearbill", dispatch.getPkValue()), load("fa_clearbill", disposed.getPkValue()), load("fa_clearbill", busy.getPkValue()));

        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertEquals("A", load("fa_clearbill", good.getPkValue()).getString("billstatus"));
        String m = msgs(r);
        assertTrue(m.contains("资产合并产生的清理单不允许反审核。"), m);
        assertTrue(m.contains("该清理单是由调拨产生，不能反审核。"), m);
        assertTrue(m.contains("单据已生成处置单，不能反审核。"), m);
        assertTrue(m.contains("卡片（资产编码：B1）存在未完成业务，不允许反审核，请执行完未完成业务后再试。"), m);
        OperateOption opt = OperateOption.create();
        // With unAuditFromMerge set, the merge rule no longer blocks M1.
        opt.setVariableValue("unAuditFromMerge", "true");
        assertTrue(op("unaudit", "fa_clearbill", opt, load("fa_clearbill", merge.getPkValue())).isSuccess());
        // a bill of an abandoned book
        DynamicObject gone = depreUse(12, "gone");
        DynamicObject abandoned = audited("A1", "ADDNEW", gone);
        // The book is marked D only after audited() has returned, so only the unaudit meets the
        // abandoned book.
        save("fa_assetbook", "org", org, "depreuse", gone, "status", "D");
        r = op("unaudit", "fa_clearbill", load("fa_clearbill", abandoned.getPkValue()));
        assertTrue(msgs(r).contains("账簿已经废弃，不允许操作。"), msgs(r));
    }
}

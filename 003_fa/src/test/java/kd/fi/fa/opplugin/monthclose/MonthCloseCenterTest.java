/*
 * Runs the monthclosecenter operation on two books of org 1 that both stand in 2024-03. The main
 * book has autoclose set, so it closes and moves on; the tax book is blocked by an unaudited fin
 * card. Results are checked in the books, in one PERIODCLOSE log per book with SUCCESS or FAILED,
 * in a single close/open book record and in the lease init, whose current period follows the close
 * to 2024-04.
 */
package kd.fi.fa.opplugin.monthclose;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** The month-close centre closes the selected books, auto-closes them and syncs the lease init. */
class MonthCloseCenterTest extends FaSeed003 {

    @Test
    void closeCentreClosesBooksAndLogsEach() {
        DynamicObject org = org(1), main = depreUse(11, "main"), tax = depreUse(12, "tax"), p3 = period(2024, 3);
        period(2024, 4);
        DynamicObject ok = book(org, main, p3, true), busy = book(org, tax, p3, false);
        ok.set("autoclose", true);
        save(ok);
        // An unaudited fin card on the tax use, dated inside 2024-03, blocks the tax book only.
        save("fa_card_fin", "org", org, "depreuse", tax, "finaccountdate", d("2024-03-05"), "billstatus", "A");
        DynamicObject leaseInit = save("fa_lease_init", "org", org, "curperiod", p3);

        OperationResult r = op("monthclosecenter", "fa_assetbook", obj("fa_assetbook", "id", ok.getPkValue(), "org", org),
                obj("fa_assetbook", "id", busy.getPkValue(), "org", org));

        assertTrue(msgs(r).contains("当前所选账簿下还有“财务卡片”未审核的卡片，操作失败。"), msgs(r));
        DynamicObject closed = load("fa_assetbook", ok.getPkValue());
        assertEquals(202404L, closed.getLong("curperiod.id"));
        // After closing, mxcloseperiod holds the period just closed (202403) and curperiod holds
        // the next one (202404).
        assertEquals(202403L, closed.getLong("mxcloseperiod.id"));
        assertEquals(202403L, load("fa_assetbook", busy.getPkValue()).getLong("curperiod.id"));
        DynamicObjectCollection logs = QueryServiceHelper.query("fa_operation_log", "status,assetbook,detail",
                new QFilter[]{new QFilter("optype", "=", "PERIODCLOSE")});
        assertTrue(logs.stream().anyMatch(l -> "SUCCESS".equals(l.getString("status")) && "main".equals(l.getString("assetbook"))));
        // The failed log's detail text names the fin card as the blocker.
        assertTrue(logs.stream().anyMatch(l -> "FAILED".equals(l.getString("status")) && "tax".equals(l.getString("assetbook"))
                && l.getString("detail").contains("财务卡片")));
        assertEquals(1, QueryServiceHelper.query("fa_closeopenbookrecord", "id", null).size());
        assertEquals(202404L, load("fa_lease_init", leaseInit.getPkValue()).getLong("curperiod.id"));
    }
}

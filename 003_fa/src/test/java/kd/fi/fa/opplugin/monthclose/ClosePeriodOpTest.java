/*
 * Checks the closeperiod operation on the period-close bill entity, where each selected row
 * carries only a book id. The main book has nothing blocking it and moves from 2024-03 to 2024-04,
 * while the tax book with an unaudited fin card stays in 2024-03. The refusal appears in the
 * messages and is also written as a FAILED PERIODCLOSE entry in the operation log, naming the tax
 * book.
 */
package kd.fi.fa.opplugin.monthclose;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** Intelligent month-end close of the books behind the selected rows. */
class ClosePeriodOpTest extends FaSeed003 {

    @Test
    void closePeriodMovesBooksOnAndLogs() {
        DynamicObject org = org(1), main = depreUse(11, "main"), tax = depreUse(12, "tax"), p3 = period(2024, 3);
        // Period 2024-04 must exist for the passing book to move into it.
        period(2024, 4);
        DynamicObject ok = book(org, main, p3, true), bad = book(org, tax, p3, false);
        // An unaudited (status A) fin card dated inside 2024-03 on the tax use blocks the tax book
        // only.
        save("fa_card_fin", "org", org, "depreuse", tax, "finaccountdate", d("2024-03-05"), "billstatus", "A");

        OperationResult r = op("closeperiod", "fa_periodclosebill", obj("fa_periodclosebill", "id", ok.getPkValue()),
                obj("fa_periodclosebill", "id", bad.getPkValue()));

        assertEquals(202404L, load("fa_assetbook", ok.getPkValue()).getLong("curperiod.id"), msgs(r));
        assertEquals(202403L, load("fa_assetbook", bad.getPkValue()).getLong("curperiod.id"));
        assertTrue(msgs(r).contains("当前所选账簿下还有“财务卡片”未审核的卡片，操作失败。"), msgs(r));
        DynamicObject log = QueryServiceHelper.queryOne("fa_operation_log", "status,optype,source,assetbook", null);
        assertEquals("FAILED", log.getString("status"));
        assertEquals("PERIODCLOSE", log.getString("optype"));
        assertEquals("fa_periodclosebill", log.getString("source"));
        assertEquals("tax", log.getString("assetbook"));
    }
}

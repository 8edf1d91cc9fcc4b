package kd.fi.fa.opplugin.monthclose;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** D3: month-close centre anti-close (反结账) back to a chosen period, with automatic reopen. */
class MonthCloseCenterBackTest extends FaSeed003 {

    @Test
    void antiCloseBooksBackToChosenPeriod() {
        DynamicObject use = depreUse(11, "main"), p1 = period(2024, 1), p2 = period(2024, 2), p4 = period(2024, 4);
        period(2024, 3);
        DynamicObject org = org(1), young = org(2);
        DynamicObject book = book(org, use, p4, true), fresh = book(young, use, p4, true);
        book.set("startperiod", p1);
        book.set("autoopen", true);
        book.set("mxcloseperiod", p4);
        fresh.set("startperiod", p2);
        save(book, fresh);

        OperationResult r = op("monthclosecenterback", "fa_assetbook", obj("fa_assetbook", "org", org, "depreuse", use, "curperiod", p2),
                obj("fa_assetbook", "org", young, "depreuse", use, "curperiod", p1));

        assertTrue(msgs(r).contains("选择期间小于启用期间，请重新选择"), msgs(r));
        DynamicObject back = load("fa_assetbook", book.getPkValue());
        assertEquals(202402L, back.getLong("curperiod.id"));
        assertEquals(202401L, back.getLong("mxcloseperiod.id"));
        assertEquals(202404L, load("fa_assetbook", fresh.getPkValue()).getLong("curperiod.id"));
        assertEquals(1, QueryServiceHelper.query("fa_closeopenbookrecord", "id", null).size());
        r = op("monthclosecenterback", "fa_assetbook", obj("fa_assetbook", "org", org, "depreuse", use, "curperiod", p4));
        assertTrue(msgs(r).contains("选择期间大于当前期间，请重新选择"), msgs(r));
    }
}

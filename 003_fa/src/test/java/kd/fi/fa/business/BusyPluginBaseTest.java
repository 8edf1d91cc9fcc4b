package kd.fi.fa.business;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** Rows A5-A6: the 001_fa op plug-in bases as the 003_fa plug-ins run them. */
public class BusyPluginBaseTest extends FaSeed003 {

    @Test
    void finCardBatchMustAgreeOnTaxBook() {
        DynamicObject org = org(100L), p = period(2024, 3);
        DynamicObject main = depreUse(1L, "main"), tax = save("fa_depreuse", "id", 2L, "name", "tax", "taxdepre", true);
        DynamicObject a = finCard(realCard(org, "A1", 1, "READY"), main, p, 100, 0);
        DynamicObject b = finCard(realCard(org, "A2", 1, "READY"), tax, p, 100, 0);
        OperationResult r = op("delete", "fa_card_fin", a, b);
        assertFalse(r.isSuccess());
        assertEquals("同一批数据折旧用途的税务账簿字段值必须相同。", msgs(r));
        assertNotNull(load("fa_card_fin", a.getPkValue()));
    }

    @Test
    void changeBillDeleteMarksChangeRecordsDeletedAndFreesCards() {
        DynamicObject org = org(100L);
        DynamicObject real = realCard(org, "A1", 1, "CHG");
        DynamicObject bill = obj("fa_change_dept", "billno", "CH-1", "org", org, "billstatus", "A", "sourcetype", "1");
        row(bill, "realentry", "realcard", real);
        row(bill, "fieldentry", "realcard1", real);
        save(bill);
        DynamicObject rec = save("fa_busy_chg_record", "billentityname", "fa_change_dept", "billid", bill.getPkValue(),
                "org", org.getPkValue(), "depreuse", 1L, "isdelete", "0");
        OperationResult r = op("delete", "fa_change_dept", load("fa_change_dept", bill.getPkValue()));
        assertTrue(r.isSuccess(), msgs(r));
        assertNull(load("fa_change_dept", bill.getPkValue()));
        assertEquals("1", load("fa_busy_chg_record", rec.getPkValue()).getString("isdelete"));
        assertEquals("READY", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
    }
}

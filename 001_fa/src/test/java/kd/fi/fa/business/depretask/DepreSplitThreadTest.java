/*
 * Runs DepreSplitTask for org 100, use 1 and period 202403 over real card 61, using the data that
 * depreBook() seeds. The first test gives the card a use department and a monthly depreciation of
 * 100. It expects one split detail row for that department, linked to card 71 and a depreciation
 * summary in status C, and a refusal for a use with no book. The second test adds a split setup
 * whose dimension row has no dimension type. It expects the run to throw, a NullPointerException
 * to be kept in the task result, a FAILED RESPLIT log and no detail row.
 */
package kd.fi.fa.business.depretask;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.SplitMode;
import kd.fi.fa.test.FaSeed001;

/** A depreciation-split batch run on a worker thread writes the detail of each depreciated card. */
public class DepreSplitThreadTest extends FaSeed001 {

    @Test
    void splitBatchWritesDetailToUseDept() {
        depreBook();
        DynamicObject dept = obj("bos_org", "id", 300L, "name", "Dept");
        DynamicObject real = load("fa_card_real", 61L);
        // Department 300 becomes the split department of the detail because the card has no split
        // setup of its own.
        real.set("headusedept", dept);
        DynamicObject fin = load("fa_card_fin", 71L);
        // The finance card is moved into the task's period, 202403, with 100 to split, and saved
        // together with the real card.
        fin.set("bizperiod", load("bd_period", 202403L));
        fin.set("monthdepre", new BigDecimal("100"));
        ORM.create().save(new DynamicObject[] {real, fin});

        // In DETAILREPLACE mode the batch must finish with no recorded exception.
        DepreSplitResult result = new DepreSplitTask(100L, 1L, 202403L).execute(Collections.singleton(61L), SplitMode.DETAILREPLACE);
        assertFalse(result.hasException());
        DynamicObject detail = QueryServiceHelper.queryOne("fa_depresplitdetail", "monthdepre,splitdept,fincard,depresum", null);
        assertEquals(0, new BigDecimal("100").compareTo(detail.getBigDecimal("monthdepre")));
        assertEquals(300L, detail.getLong("splitdept"));
        assertEquals(71L, detail.getLong("fincard"));
        assertEquals("C", load("fa_depre_sum", detail.getLong("depresum")).getString("status"));
        // Use 2 has no asset book, so the constructor itself throws.
        assertEquals("资产账簿不存在。", assertThrows(KDBizException.class, () -> new DepreSplitTask(100L, 2L, 202403L)).getMessage());
    }

    @Test
    void splitBatchFailureIsRecordedAndLogged() {
        DynamicObject book = depreBook();
        DynamicObject fin = load("fa_card_fin", 71L);
        fin.set("bizperiod", load("bd_period", 202403L));
        fin.set("monthdepre", new BigDecimal("100"));
        // the card's split setup has a dimension line without dimension type
        DynamicObject setup = make("fa_depresplitsetup", "org", book.get("org"), "depreuse", book.get("depreuse"), "realcard",
                load("fa_card_real", 61L), "status", "C", "beginperiod", load("bd_period", 202401L), "endperiod", 99999999999L);
        // The single 100% dimension row has a sub-entry with an assid of 5 but no dimension type
        // set, which is what makes the run fail.
        DynamicObject row = setup.getDynamicObjectCollection("assentry").addNew();
        row.set("percent", new BigDecimal("100"));
        row.getDynamicObjectCollection("asssubentry").addNew().set("assid", 5L);
        ORM.create().save(new DynamicObject[] {fin, setup});

        // The task is kept in a variable so its depreSplitResult can still be read after execute
        // throws.
        DepreSplitTask task = new DepreSplitTask(100L, 1L, 202403L);
        assertThrows(KDBizException.class, () -> task.execute(Collections.singleton(61L), SplitMode.DETAILREPLACE));
        assertInstanceOf(NullPointerException.class, task.depreSplitResult.getExceptions().get(0));
        // The log links to asset book 11, and its params end with the org, use and period of the
        // task.
        DynamicObject log = QueryServiceHelper.queryOne("fa_operation_log", "optype,status,params,detail,assetbook", null);
        assertEquals("RESPLIT", log.getString("optype"));
        assertEquals("FAILED", log.getString("status"));
        assertEquals(11L, log.getLong("assetbook"));
        assertTrue(log.getString("params").endsWith("组织：100，折旧用途：1，期间：202403"));
        // The detail text starts with the worker's name and the exception class, and no detail row
        // is left behind.
        assertTrue(log.getString("detail").startsWith("DepreSplitThread:java.lang.NullPointerException"));
        assertNull(QueryServiceHelper.queryOne("fa_depresplitdetail", "id", null));
    }
}

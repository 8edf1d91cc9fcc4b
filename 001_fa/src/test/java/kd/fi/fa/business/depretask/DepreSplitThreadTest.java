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

/** Row A12: a depreciation-split batch run on a worker thread writes the detail of each depreciated card. */
public class DepreSplitThreadTest extends FaSeed001 {

    @Test
    void splitBatchWritesDetailToUseDept() {
        depreBook();
        DynamicObject dept = obj("bos_org", "id", 300L, "name", "Dept");
        DynamicObject real = load("fa_card_real", 61L);
        real.set("headusedept", dept);
        DynamicObject fin = load("fa_card_fin", 71L);
        fin.set("bizperiod", load("bd_period", 202403L));
        fin.set("monthdepre", new BigDecimal("100"));
        ORM.create().save(new DynamicObject[] {real, fin});

        DepreSplitResult result = new DepreSplitTask(100L, 1L, 202403L).execute(Collections.singleton(61L), SplitMode.DETAILREPLACE);
        assertFalse(result.hasException());
        DynamicObject detail = QueryServiceHelper.queryOne("fa_depresplitdetail", "monthdepre,splitdept,fincard,depresum", null);
        assertEquals(0, new BigDecimal("100").compareTo(detail.getBigDecimal("monthdepre")));
        assertEquals(300L, detail.getLong("splitdept"));
        assertEquals(71L, detail.getLong("fincard"));
        assertEquals("C", load("fa_depre_sum", detail.getLong("depresum")).getString("status"));
        assertEquals("资产账簿不存在。", assertThrows(KDBizException.class, () -> new DepreSplitTask(100L, 2L, 202403L)).getMessage());
    }
}

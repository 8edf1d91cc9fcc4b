/*
 * Checks filling the change mode on report mediate rows of type fa_rpt_mediate. updatechangemode
 * rejects a row that already has a mode and accepts one without. updatechangemodeconfirm then
 * writes the mode of the passed object to every row whose id is in the option "ids", a
 * Base64-serialized set.
 */
package kd.fi.fa.opplugin.mediate;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.fa.test.FaSeed003;

/** Fill the missing change mode of report mediate rows. */
class UpdateChangeModeTest extends FaSeed003 {

    @Test
    void confirmWritesChangeModeToSelectedRows() {
        DynamicObject mode = save("fa_changemode", "number", "M1");
        assertEquals("不能修改原有增减方式。", msgs(op("updatechangemode", "fa_rpt_mediate", save("fa_rpt_mediate", "changemode", mode))));
        assertTrue(op("updatechangemode", "fa_rpt_mediate", save("fa_rpt_mediate")).isSuccess());
        // Three raw rows are inserted with change mode id 0, meaning no mode.
        sql("insert into t_fa_rpt_mediate (fid, fchangemodeid) values (1, 0), (2, 0), (3, 0)");
        OperateOption o = OperateOption.create();
        // Only ids 1 and 2 are passed, so row 3 must keep 0.
        o.setVariableValue("ids", SerializationUtils.serializeToBase64(new HashSet<>(Set.of(1L, 2L))));
        assertTrue(op("updatechangemodeconfirm", "fa_rpt_mediate", o, obj("fa_rpt_mediate", "changemode", mode)).isSuccess());
        assertEquals(mode.getPkValue(), sql1("select fchangemodeid from t_fa_rpt_mediate where fid = 2"));
        assertEquals(0L, sql1("select fchangemodeid from t_fa_rpt_mediate where fid = 3"));
    }
}

package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** C67: cancelling the processing of inventory-difference rows deletes the draft bills made from them. */
class InvdifferCancelTest extends FaSeed003 {

    /** The target made from row i of the source: a tracker row and the target's link row, as the push writes them. */
    private static void link(DynamicObject src, int i, String target, DynamicObject t) {
        DB.execute(DBRoute.of("fi"), "insert into t_botp_billtracker (fid, fstableid, fsbillid, fttableid, ftbillid) values (?, ?, ?, ?, ?)",
                new Object[]{DB.genGlobalLongId(), TableDefine.of("fa_invdiffer", "fa_invdiffer").getTableId(), src.getPkValue(),
                        TableDefine.of(target, target).getTableId(), t.getPkValue()});
        row(t, "billhead_lk", "billhead_lk_stableid", TableDefine.of("fa_invdiffer", "fa_invdiffererentry").getTableId(),
                "billhead_lk_sbillid", src.getPkValue(), "billhead_lk_sid", src.getDynamicObjectCollection("fa_invdiffererentry").get(i).getPkValue());
        save(t);
    }

    private static DynamicObject differ(String status) {
        DynamicObject leaf = save("fa_changemode", "number", "M1", "isleaf", true);
        DynamicObject b = obj("fa_invdiffer", "billstatus", status);
        for (int i = 0; i < 2; i++) {
            row(b, "fa_invdiffererentry", "handlestatus", "C", "changemode", leaf,
                    "inventoryrecord", save("fa_inventory_record", "number", "A" + i, "billstate", "C"));
        }
        save(b);
        return load("fa_invdiffer", b.getPkValue());
    }

    private static OperateOption rows(int... rows) {
        OperateOption o = OperateOption.create();
        o.setVariableValue("selectRows", SerializationUtils.serializeToBase64(rows));
        return o;
    }

    @Test
    void cancelSelectedRowDeletesDraftTargetsAndMarksBillPartlyHandled() {
        DynamicObject bill = differ("D");
        DynamicObject card = save("fa_card_real", "billno", "R1", "billstatus", "A", "masterid", 0L);
        DynamicObject clear = save("fa_clearbill", "billno", "CB1", "billstatus", "A", "clearsource", "INVDIFFER", "org", org(1L));
        link(bill, 0, "fa_card_real", card);
        link(bill, 1, "fa_clearbill", clear);

        OperationResult r = op("deletetarget", "fa_invdiffer", rows(0), bill, differ("A"));

        assertEquals("单据状态必须为处理完成或部分处理才能取消处理。", msgs(r));
        DynamicObject s = load("fa_invdiffer", bill.getPkValue());
        assertEquals("E", s.getString("billstatus"));
        assertEquals("A", s.getDynamicObjectCollection("fa_invdiffererentry").get(0).getString("handlestatus"));
        assertNull(load("fa_card_real", card.getPkValue()));
        assertNotNull(load("fa_clearbill", clear.getPkValue())); // made from the row not selected
    }

    @Test
    void cancelRefusesSubmittedTargetsAndBillsWithoutTargets() {
        DynamicObject bill = differ("E");
        link(bill, 1, "fa_clearbill", save("fa_clearbill", "billno", "CB1", "billstatus", "B"));
        assertEquals("下游清理单“[CB1]”不是暂存状态，不允许删除。", msgs(op("deletetarget", "fa_invdiffer", rows(1), bill)));

        assertEquals("不存在下游数据，请先做盘盈盘亏处理。", msgs(op("deletetarget", "fa_invdiffer", rows(0), differ("D"))));
    }
}

/*
 * Tests data-asset cards through the save, submit, unaudit, disabledetail and push operations.
 * Cards are built by card(), which adds one entry row for each disabled flag. Organisations count
 * as leaf asset units only when leaf() gives them an org structure row. Two tests hold the
 * dataasset_mdf/detailmodify mutex on a card through FaMutexRequireUtil. This shows that unaudit
 * and push both refuse a card being edited, and the mutex is released after each operation. The
 * row counts on the card (scaleqty and initqty) are checked after save and after disabling a row.
 */
package kd.fi.fa.opplugin.dataasset;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.fa.business.utils.FaMutexRequireUtil;
import kd.fi.fa.test.FaSeed003;

/** Data-asset cards: save, submit, unaudit, disabling details, push to asset cards. */
class DataAssetOpsTest extends FaSeed003 {

    /** A leaf asset unit of the default view "09". */
    DynamicObject leaf(long id) {
        DynamicObject org = org(id);
        // The org structure row in a default view of tree type 09, marked as a business unit, is
        // what lets save accept this org. org(2) has no such row and is rejected.
        save("bos_org_structure", "org", org, "isbizunit", true, "view", save("bos_org_view", "treetype", "09", "isdefault", true));
        return org;
    }

    DynamicObject card(DynamicObject org, String billNo, boolean... disabled) {
        DynamicObject c = obj("fa_dataasset_card", "billno", billNo, "org", org, "billstatus", "A");
        // Adds one entry row for each flag, so calling card() with no flags gives a card with no
        // rows.
        for (boolean d : disabled) {
            row(c, "entryentity", "disabled", d);
        }
        return c;
    }

    @Test
    void saveAndSubmitDataAssetCard() {
        DynamicObject org = leaf(1), group = org(2);
        DynamicObject c = card(org, "DA1", false, false, true), bad = card(group, "DA2", false);
        // Saved together, each card is checked on its own: c is stored, and bad is refused as a
        // non-leaf org.
        OperationResult r = op("save", "fa_dataasset_card", c, bad);
        assertEquals(1, r.getSuccessPkIds().size());
        assertTrue(msgs(r).contains("当前资产组织非叶子节点，不能新增数据资产卡片。"), msgs(r));
        DynamicObject stored = load("fa_dataasset_card", c.getPkValue());
        // Three rows with one disabled: scaleqty counts only the two enabled rows, and initqty is
        // also 2 at first save.
        assertEquals(2, stored.getInt("scaleqty"));
        assertEquals(2, stored.getInt("initqty"));
        assertNotNull(stored.getDate("lastmodifytime"));

        // The new card reuses number DA1, so only the stored card passes submit and moves to
        // status B.
        r = op("submit", "fa_dataasset_card", stored, card(org, "DA1", false));
        assertEquals(1, r.getSuccessPkIds().size());
        assertTrue(msgs(r).contains("登记编号“DA1”已存在，请输入其他值。"), msgs(r));
        assertEquals("B", load("fa_dataasset_card", c.getPkValue()).getString("billstatus"));
    }

    @Test
    void unauditBlockedByEditorOrDownstreamCard() {
        DynamicObject org = leaf(1);
        DynamicObject free = card(org, "DA1"), pushed = card(org, "DA2"), busy = card(org, "DA3");
        save(free, pushed, busy);
        // An asset card whose srcbillid is DA2's id counts as a downstream bill of DA2.
        save("fa_asset_card", "srcbillid", pushed.getPkValue());
        // Holding DA3's edit mutex around the unaudit makes that card look as if it is being
        // edited.
        Set<Long> held = FaMutexRequireUtil.requireMutexBatch("fa_dataasset_card", Set.of((Long) busy.getPkValue()), "dataasset_mdf", "detailmodify");
        OperationResult r = op("unaudit", "fa_dataasset_card", free, pushed, busy);
        FaMutexRequireUtil.batchRelease("fa_dataasset_card", held, "dataasset_mdf", "detailmodify");
        assertEquals(List.of(free.getPkValue()), r.getSuccessPkIds(), msgs(r));
        assertTrue(msgs(r).contains("已存在下游单据。"), msgs(r));
        assertTrue(msgs(r).contains("当前数据资产正在修改或失效，请稍后再试。"), msgs(r));
        // The mutex on free can be taken again, so unaudit does not leave its own lock on the
        // card.
        Set<Long> again = FaMutexRequireUtil.requireMutexBatch("fa_dataasset_card", Set.of((Long) free.getPkValue()), "dataasset_mdf", "detailmodify");
        assertTrue(again.contains(free.getPkValue()));
        FaMutexRequireUtil.batchRelease("fa_dataasset_card", again, "dataasset_mdf", "detailmodify");
    }

    @Test
    void disableDetailsRecountsCard() {
        DynamicObject c = card(leaf(1), "DA1", false, false, false);
        assertTrue(op("save", "fa_dataasset_card", c).isSuccess());
        DynamicObject stored = load("fa_dataasset_card", c.getPkValue());
        DynamicObject row = stored.getDynamicObjectCollection("entryentity").get(0);
        OperateOption opt = OperateOption.create();
        opt.setVariableValue("dataAssetId", c.getPkValue().toString());
        // disabledetail needs the card id and its last modify time, formatted to the second from
        // the stored value; without them it fails, as shown below.
        opt.setVariableValue("lastModifyTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(stored.getDate("lastmodifytime")));
        assertTrue(op("disabledetail", "fa_dataasset_card", opt, row).isSuccess());
        stored = load("fa_dataasset_card", c.getPkValue());
        // Disabling the first of three enabled rows takes scaleqty from 3 to 2, while initqty
        // stays at 3.
        assertEquals(2, stored.getInt("scaleqty"));
        assertEquals(3, stored.getInt("initqty"));
        assertTrue(stored.getDynamicObjectCollection("entryentity").get(0).getBoolean("disabled"));
        OperationResult r = op("disabledetail", "fa_dataasset_card", row);
        assertTrue(msgs(r).contains("Parameter lost ! dataAssetId or lastModifyTime is empty !"), msgs(r));
    }

    @Test
    void pushSkipsCardsBeingEdited() {
        DynamicObject org = org(1);
        DynamicObject a = card(org, "DA1"), b = card(org, "DA2");
        a.set("srcbillid", a.getPkValue());
        b.set("srcbillid", b.getPkValue());
        save(a, b);
        // Only DA2's edit mutex is held, so the push below skips that card.
        Set<Long> held = FaMutexRequireUtil.requireMutexBatch("fa_dataasset_card", Set.of((Long) b.getPkValue()), "dataasset_mdf", "detailmodify");
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("fa_dataasset_card");
        args.setTargetEntityNumber("fa_asset_card");
        args.getSelectedRows().add(new ListSelectedRow(a.getPkValue()));
        args.getSelectedRows().add(new ListSelectedRow(b.getPkValue()));
        List<DynamicObject> cards = ConvertServiceHelper.push(args).getTargets();
        // Two cards are selected but only one target is produced: DA2 is left out without an error
        // because another card was pushable.
        assertEquals(1, cards.size());
        assertEquals(a.getPkValue(), cards.get(0).getLong("srcbillid"));
        assertEquals(0, dec(1).compareTo(cards.get(0).getBigDecimal("assetamount")));
        assertTrue(cards.get(0).getBoolean("isstoraged"));
        // With only DA2 selected, the push throws instead of returning no targets.
        args.getSelectedRows().remove(0);
        KDBizException ex = assertThrows(KDBizException.class, () -> ConvertServiceHelper.push(args));
        assertEquals("下推失败，登记编号为DA2的数据资产卡片正在修改。", ex.getMessage());
        FaMutexRequireUtil.batchRelease("fa_dataasset_card", held, "dataasset_mdf", "detailmodify");
    }
}

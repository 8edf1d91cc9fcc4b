/*
 * Checks that saving a requisition marks its card COLLECTING and copies the card's store place
 * into the entry, and that saving a transfer marks its card TRANSFERING. Also checks that saving
 * the warn setting refuses an asset category repeated across its entry rows.
 */
package kd.fi.fa.opplugin.myasset;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** Save of a requisition and a transfer bill; save of the asset warning setting. */
class AssetBizBillSaveTest extends FaSeed003 {

    @Test
    void requisitionAndTransferSaveLockCards() {
        DynamicObject place = save("fa_storeplace", "number", "S1");
        DynamicObject card = realCard(org(1L), "A1", 1, "READY");
        card.set("storeplace", place);
        save(card);
        DynamicObject req = obj("fa_asset_requisition", "billno", "LY1", "billstatus", "A");
        row(req, "entryentity", "real_card", card);
        OperationResult r = op("save", "fa_asset_requisition", req);
        assertTrue(r.isSuccess(), msgs(r));
        // store_place is read from the in-memory bill, so save writes the copied place back into
        // the object passed in.
        assertEquals(place.getPkValue(), req.getDynamicObjectCollection("entryentity").get(0).getLong("store_place.id"));
        assertEquals("COLLECTING", load("fa_card_real", card.getPkValue()).getString("bizstatus"));
        DynamicObject card2 = realCard(org(1L), "A2", 1, "READY");
        DynamicObject tr = obj("fa_asset_transfer", "billno", "YJ1", "billstatus", "A");
        row(tr, "assettransferentry", "realcard", card2);
        assertTrue(op("save", "fa_asset_transfer", tr).isSuccess());
        assertEquals("TRANSFERING", load("fa_card_real", card2.getPkValue()).getString("bizstatus"));
    }

    @Test
    void warnSettingRejectsRepeatedCategory() {
        DynamicObject cat = save("fa_assetcategory", "number", "C1", "name", "machines");
        DynamicObject s = obj("fap_warn_setting");
        row(s, "entryentity", "assetcategory", cat);
        assertTrue(op("save", "fap_warn_setting", s).isSuccess());
        // The second row repeats cat; the duplicate message names it by its name, machines.
        row(s, "entryentity", "assetcategory", cat);
        assertEquals("“资产类别” 值 “machines” 已存在，请输入其他值。", msgs(op("save", "fap_warn_setting", s)));
    }
}

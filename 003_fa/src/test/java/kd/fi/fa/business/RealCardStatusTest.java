/*
 * Saves two transfer bills in one batch. The bill for a data-asset card is refused with a message,
 * while the other bill is saved and moves its card to TRANSFERING.
 */
package kd.fi.fa.business;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** A transfer bill saved by its op plug-in refuses data-asset cards and moves the others' status. */
public class RealCardStatusTest extends FaSeed003 {

    /**
     * Builds an unsaved transfer bill with one entry row for the card. Its billno is derived from
     * the card number, and the org is copied from the card.
     */
    DynamicObject transfer(DynamicObject card) {
        DynamicObject bill = obj("fa_asset_transfer", "billno", "TR-" + card.getString("number"), "org", card.get("org"),
                "billstatus", "A");
        row(bill, "assettransferentry", "realcard", card);
        return bill;
    }

    @Test
    void transferSaveRefusesDataAssetCardAndMarksOthersTransfering() {
        DynamicObject org = org(100L);
        DynamicObject data = realCard(org, "D1", 1, "READY"), plain = realCard(org, "P1", 1, "READY");
        // Marking the card's source as DATAASSET is what makes the transfer refuse it.
        data.set("sourceflag", "DATAASSET");
        save(data);
        DynamicObject bad = transfer(data), good = transfer(plain);
        // Both bills go in one save, so the result shows per-bill rejection.
        OperationResult r = op("save", "fa_asset_transfer", bad, good);
        assertEquals("资产编码“D1”，建卡方式“数据卡片”，不支持做该业务。", msgs(r));
        // Only the bad bill is missing afterwards, so one refused bill does not stop the rest of
        // the batch.
        assertNull(load("fa_asset_transfer", bad.getPkValue()));
        assertNotNull(load("fa_asset_transfer", good.getPkValue()));
        // The refused card keeps READY, and only the card on the saved bill changes status.
        assertEquals("READY", load("fa_card_real", data.getPkValue()).getString("bizstatus"));
        assertEquals("TRANSFERING", load("fa_card_real", plain.getPkValue()).getString("bizstatus"));
    }
}

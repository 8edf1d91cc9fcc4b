/*
 * Tests the mobile inventory helpers getLatestSchemeId and updateRecord on data stored straight
 * through ORM. record stores a real card with a barcode and head user. It also stores an inventory
 * record in state B, with difference -1 and book quantity 1, pointing at an unsaved scheme entry
 * with the given id, name and creation time. The tests expect the user's newest scheme to be
 * picked and a scan to mark a pending record as counted. Each refused case returns its own
 * message.
 */
package kd.fi.fa.api.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.fa.api.bean.Scheme;
import kd.fi.fa.test.FaSeed004;
import org.junit.jupiter.api.Test;

/** Mobile inventory scheme lookup and barcode scan. */
class FaInventoryUtilsTest extends FaSeed004 {
    /**
     * created is epoch milliseconds, so a larger value means a newer scheme; the scheme entry is
     * made but not saved.
     */
    private DynamicObject record(String barcode, long user, long schemeId, long created, String state) {
        DynamicObject card = save("fa_card_real", "barcode", barcode, "headuseperson", make("bos_user", "id", user));
        DynamicObject scheme = make("fa_inventscheme_entry", "id", schemeId, "name", "S" + schemeId, "createtime", new Date(created));
        DynamicObject rec = save("fa_inventory_record", "realcard", card, "inventschemeentry", scheme, "inventorystate", state, "difference", -1,
                "inventoryuser", user, "bookquantity", 1);
        return rec;
    }

    @Test
    void latestSchemeThenScanCountsTheAsset() {
        record("B0", 1L, 40L, 1000L, "B");
        DynamicObject rec = record("B1", 1L, 50L, 2000L, "B");
        // Scheme 50, created at 2000, is newer than scheme 40 at 1000, so it is returned with its
        // name S50.
        Scheme s = FaInventoryUtils.getLatestSchemeId("1");
        assertEquals(50L, s.getId());
        assertEquals("S50", s.getName());
        assertEquals("盘点成功", FaInventoryUtils.updateRecord("B1", 50L, "S50"));
        // Reads raw columns back on the fa route to confirm the scan wrote state A, way A,
        // quantity 1, difference 0 and a time.
        Map<String, Object> row = DB.query(DBRoute.of("fa"), "select * from t_fa_inventory_record where fid = ?",
                new Object[] {rec.getPkValue()}, rs -> { rs.next(); return Map.of("state", rs.getString("finventorystate"),
                        "way", rs.getString("finventoryway"), "qty", rs.getInt("finventoryquantity"), "diff", rs.getInt("fdifference"),
                        "time", rs.getObject("finventorytime") != null); });
        assertEquals(Map.of("state", "A", "way", "A", "qty", 1, "diff", 0, "time", true), row);
        // A second scan of B1 is refused because the record is now in state A.
        assertEquals("该资产已扫码盘点，请扫描待盘资产的条码。", FaInventoryUtils.updateRecord("B1", 50L, "S50"));
    }

    @Test
    void scanRejectsUnknownForeignUncountedAndCountedAssets() {
        record("B1", 1L, 50L, 2000L, "B");
        record("B2", 2L, 50L, 2000L, "B");
        // B3 has a card but no inventory record.
        save("fa_card_real", "barcode", "B3", "headuseperson", make("bos_user", "id", 1L));
        // B5's record is already in state A under scheme 50.
        save("fa_inventory_record", "realcard", save("fa_card_real", "barcode", "B5", "headuseperson", make("bos_user", "id", 1L)),
                "inventschemeentry", make("fa_inventscheme_entry", "id", 50L, "createtime", new Date()), "inventorystate", "A", "difference", 0);
        // User 3 has no records, so no scheme is found.
        assertNull(FaInventoryUtils.getLatestSchemeId(3L));
        assertEquals("该资产编码不存在对应实物卡片。", FaInventoryUtils.updateRecord("X", 50L, "S"));
        assertEquals("该资产本次无需盘点，请扫描待盘资产的条码。", FaInventoryUtils.updateRecord("B3", 50L, "S"));
        // B2's head user and inventory user are 2, unlike the other records, and the scan is
        // refused as not in the user's name.
        assertEquals("该资产不在你名下，请和资产管理员联系。", FaInventoryUtils.updateRecord("B2", 50L, "S"));
        // B1 is pending, but with a null scheme id the no-inventory-needed message is returned.
        assertEquals("该资产本次无需盘点，请扫描待盘资产的条码。", FaInventoryUtils.updateRecord("B1", null, "S"));
        // B5 under scheme 99 still gets the already-counted message, so the scheme id does not
        // affect this check.
        assertEquals("该资产已扫码盘点，请扫描待盘资产的条码。", FaInventoryUtils.updateRecord("B5", 99L, "S"));
    }
}

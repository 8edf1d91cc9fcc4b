/*
 * Tests manager role resolution and manager-home counts against one unit, 5100. A storekeeper role
 * names user 91 as org manager and user 92 as a clerk for the PC category. Four cards are created.
 * The test then checks role types, managed orgs, each user's managed card ids, and the transfer,
 * withdraw and inventory counts.
 */
package kd.fi.fa.business.utils.fap;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.fi.fa.test.FaSeed002;

/** A manager's role, the cards managed, and the counts on the manager home (fa_storekeeper is basedata, 002_fa registry). */
public class ManagerHomeTest extends FaSeed002 {
    DynamicObject unit;

    /**
     * Every card is audited (C), not stored, and belongs to the current unit field, so unit must
     * be set before the first call.
     */
    DynamicObject card(String number, String bizStatus, boolean bak, DynamicObject cat) {
        return obj("fa_card_real", "number", number, "assetunit", unit, "isbak", bak, "billstatus", "C",
                "isstoraged", false, "bizstatus", bizStatus, "assetcat", cat);
    }

    @Test
    void orgManagerManagesCurrentCardsOfUnitAndSeesCounts() {
        unit = obj("bos_org", "id", 5100L, "name", "Unit");
        DynamicObject boss = obj("bos_user", "id", 91L), clerk = obj("bos_user", "id", 92L);
        DynamicObject pc = obj("fa_assetcategory", "number", "PC", "level", 1), car = obj("fa_assetcategory", "number", "CAR", "level", 1);
        // manage_dimension names assetcat, matching the assetcat column filled on the clerk row
        // below.
        DynamicObject role = build("fa_storekeeper", "org", 5100L, "role", "2", "enable", "1", "manage_dimension", ",assetcat,");
        role.getDynamicObjectCollection("orgmanager").addNew().set("fbasedataid", boss);
        DynamicObject clerkRow = role.getDynamicObjectCollection("manager_entry").addNew();
        clerkRow.set("manage_manager", clerk);
        clerkRow.set("assetcat", pc);
        ORM.create().save(new DynamicObject[] {role});
        // A and B are the current cards. The backup copy A-bak and the DELETE card D are expected
        // to be left out of every managed list below.
        DynamicObject a = card("A", "READY", false, pc), b = card("B", "TRANSFERING", false, car);
        card("A-bak", "READY", true, pc);
        card("D", "DELETE", false, pc);

        // Expected role types are 1 for the org manager, 2 for the listed clerk and 0 for a user
        // absent from the role.
        assertEquals(1, FaManageAssetsUtils.getRoleType(5100L, 91L));
        assertEquals(2, FaManageAssetsUtils.getRoleType(5100L, 92L));
        assertEquals(0, FaManageAssetsUtils.getRoleType(5100L, 93L));
        assertEquals(List.of(5100L), FaManageAssetsUtils.getManagedOrgIds(92L));
        List<Object> managed = FaManageAssetsUtils.getLatestManageAssetIds(5100L, 91L);
        // The org manager sees both current cards regardless of category; the comparison uses sets
        // because order is not asserted.
        assertEquals(new HashSet<>(java.util.Arrays.asList(a.getPkValue(), b.getPkValue())), new HashSet<>(managed));
        assertEquals(List.of(a.getPkValue()), FaManageAssetsUtils.getLatestManageAssetIds(5100L, 92L), "the clerk manages the PC cards");

        // One transfer bill in status B holds card B, and two inventory records both point at card
        // A.
        DynamicObject transfer = build("fa_asset_transfer", "billstatus", "B", "assetorg", 5100L);
        transfer.getDynamicObjectCollection("assettransferentry").addNew().set("realcard", b);
        obj("fa_inventory_record", "inventorystate", "B", "realcard", a);
        obj("fa_inventory_record", "inventorystate", "B", "realcard", a);
        ORM.create().save(new DynamicObject[] {transfer});
        // The expected counts are one card in transfer, none withdrawn, and one inventoried card
        // even though A has two records, so counting is per card.
        assertEquals("1", FapManagerHomeUtil.getTransAssetsCnt(new HashSet<>(managed), 5100L));
        assertEquals("0", FapManagerHomeUtil.getTWithdrawAssetsCnt(new HashSet<>(managed), 5100L));
        assertEquals("1", FapManagerHomeUtil.getInventAssetsCnt(new HashSet<>(managed)));
    }
}

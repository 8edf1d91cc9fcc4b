package kd.fi.fa.business.utils.fap;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.fi.fa.test.FaSeed001;

/** Row A41: a manager's role, the cards managed, and the counts on the manager home. */
public class ManagerHomeTest extends FaSeed001 {

    DynamicObject card(String number, String bizStatus, boolean bak) {
        return obj("fa_card_real", "number", number, "assetunit", load("bos_org", 5100L), "isbak", bak, "billstatus", "C",
                "isstoraged", false, "bizstatus", bizStatus);
    }

    @Test
    void orgManagerManagesCurrentCardsOfUnitAndSeesCounts() {
        obj("bos_org", "id", 5100L, "name", "Unit");
        DynamicObject boss = obj("bos_user", "id", 91L), clerk = obj("bos_user", "id", 92L);
        DynamicObject role = make("fa_storekeeper", "org", 5100L, "role", "2", "enable", "1");
        role.getDynamicObjectCollection("orgmanager").addNew().set("fbasedataid", boss);
        role.getDynamicObjectCollection("manager_entry").addNew().set("manage_manager", clerk);
        ORM.create().save(new DynamicObject[] {role});
        DynamicObject a = card("A", "READY", false), b = card("B", "TRANSFERING", false);
        card("A-bak", "READY", true);
        card("D", "DELETE", false);

        assertEquals(1, FaManageAssetsUtils.getRoleType(5100L, 91L));
        assertEquals(2, FaManageAssetsUtils.getRoleType(5100L, 92L));
        assertEquals(0, FaManageAssetsUtils.getRoleType(5100L, 93L));
        List<Object> managed = FaManageAssetsUtils.getLatestManageAssetIds(5100L, 91L);
        assertEquals(new HashSet<>(java.util.Arrays.asList(a.getPkValue(), b.getPkValue())), new HashSet<>(managed));
        assertTrue(FaManageAssetsUtils.getLatestManageAssetIds(5100L, 92L).isEmpty(), "no dimension set for the clerk");

        DynamicObject transfer = make("fa_asset_transfer", "billstatus", "B", "assetorg", 5100L);
        transfer.getDynamicObjectCollection("assettransferentry").addNew().set("realcard", b);
        obj("fa_inventory_record", "inventorystate", "B", "realcard", a);
        obj("fa_inventory_record", "inventorystate", "B", "realcard", a);
        ORM.create().save(new DynamicObject[] {transfer});
        assertEquals("1", FapManagerHomeUtil.getTransAssetsCnt(new HashSet<>(managed), 5100L));
        assertEquals("0", FapManagerHomeUtil.getTWithdrawAssetsCnt(new HashSet<>(managed), 5100L));
        assertEquals("1", FapManagerHomeUtil.getInventAssetsCnt(new HashSet<>(managed)));
    }
}

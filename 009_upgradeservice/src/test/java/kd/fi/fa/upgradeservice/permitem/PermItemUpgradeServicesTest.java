/*
 * Runs each permission-item upgrade by name and checks the grants that it appends to the grant
 * list of PermissionUpgradeServiceImpl. The helper returns only the entries added by one run, so
 * the checks do not depend on which upgrades or tests ran before. The first test pins the exact
 * output of one upgrade and only counts or pattern-checks the others. The second pins the
 * import/export upgrade's count and two of its entries. It also checks that PermUpgradeHandler
 * turns a thrown business exception into a failed result.
 */
package kd.fi.fa.upgradeservice.permitem;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.test.FaSeed009;
import org.junit.jupiter.api.Test;

/** Permission item upgrades (grants are kept by the host stand-in across tests). */
class PermItemUpgradeServicesTest extends FaSeed009 {
    /** The grants the named upgrade adds, each as source item/form/app/form/app/new item. */
    private static List<String> grants(String name) {
        // The list only grows, so taking its size first lets the sublist below hold exactly what
        // this upgrade added.
        int before = PermissionUpgradeServiceImpl.getGrants().size();
        UpgradeResult r = upgrade(name, true);
        assertTrue(r.isSuccess(), r.getErrorInfo());
        List<String[]> all = PermissionUpgradeServiceImpl.getGrants();
        // Parts are joined with "/" for easy comparison; item ids can hold "/" themselves (see the
        // fa_asset_card entry), so the text cannot be split back reliably.
        return all.subList(before, all.size()).stream().map(g -> String.join("/", g)).collect(Collectors.toList());
    }

    @Test
    void permissionUpgradesGrantTheNewItemsToViewHolders() {
        // These six grants must come in this order. Each one grants a new item on the same form
        // and app to source item 47150e89000000ac, and fa_amortised_cost_report gets two of them.
        assertEquals(List.of("47150e89000000ac/fa_apply_repair_admin/83bfebc800001aac/fa_apply_repair_admin/83bfebc800001aac/4730fc9e000000ac",
                "47150e89000000ac/fa_asset_card/83bfebc800001aac/fa_asset_card/83bfebc800001aac/0K6+MBJ9Z/Y2",
                "47150e89000000ac/fa_asset_apply_admin/83bfebc800001aac/fa_asset_apply_admin/83bfebc800001aac/0K6+MBJ9Z+KL",
                "47150e89000000ac/fa_amortised_cost_report/83bfebc800001aac/fa_amortised_cost_report/83bfebc800001aac/4730fc9e000000ac",
                "47150e89000000ac/fa_amortised_cost_report/83bfebc800001aac/fa_amortised_cost_report/83bfebc800001aac/4730fc9f000004ae",
                "47150e89000000ac/fa_asset_devalue/83bfebc800001aac/fa_asset_devalue/83bfebc800001aac//KT4ZAX6VRY0"), grants("PermItemUpgradeService1"));
        // Services 2 to 8 are only required to add at least one grant each.
        for (int i = 2; i <= 8; i++) {
            assertFalse(grants("PermItemUpgradeService" + i).isEmpty());
        }
        // This searches the whole list, so the fa_rpt_card_tree grant may come from any upgrade
        // run so far, in this test or an earlier one.
        assertTrue(PermissionUpgradeServiceImpl.getGrants().stream().anyMatch(g -> g[3].equals("fa_rpt_card_tree")));
        for (int i = 1; i <= 7; i++) {
            List<String> g = grants("AttachPermUpgradeService" + i);
            // Attach upgrades add ATTACH_PERM's items in whole sets, so the count must be a
            // multiple of its size; zero also passes.
            assertEquals(0, g.size() % AbstractPerItemUpgradeService.ATTACH_PERM.size());
            assertTrue(g.stream().allMatch(s -> s.startsWith("47150e89000000ac/") && s.contains("/83bfebc800001aac/")), g.toString());
        }
        List<String> dhc = grants("DhcAttachPermUpgradeService2");
        // Unlike the other upgrades, the grants here use app 0HAJN6NF6DOV, as the fa_dispatch_in
        // entry shows.
        assertEquals(28, dhc.size());
        assertTrue(dhc.contains("47150e89000000ac/fa_dispatch_in/0HAJN6NF6DOV/fa_dispatch_in/0HAJN6NF6DOV/2NJ6+I0X0CJ8"), dhc.toString());
        // allMatch is true on an empty list, so this passes even when the upgrade adds nothing.
        assertTrue(grants("DhcPermItemUpgradeService1").stream().allMatch(s -> s.contains("/0HAJN6NF6DOV/")));
        assertEquals(35, grants("DhcAttachPermUpgradeService1").size());
    }

    @Test
    void importExportItemsComeFromSelectAndNew() {
        List<String> g = grants("FaUpImportExportPermItemUpgradeServiceImpl");
        // Of the 29 grants, index 22 is on fa_rpt_card. The last one, index 28, is on
        // fa_payment_item and has a different source item, 47156aff000000ac.
        assertEquals(29, g.size());
        assertEquals("47150e89000000ac/fa_rpt_card/83bfebc800001aac/fa_rpt_card/83bfebc800001aac/4730fc9f000004ae", g.get(22));
        assertEquals("47156aff000000ac/fa_payment_item/83bfebc800001aac/fa_payment_item/83bfebc800001aac/4730fc9f000003ae", g.get(28));
        // The exception thrown by the action must come back as a failed result whose error info
        // starts with UPGRADE_PERMISSION_ERROR; if it escaped, the test would fail here.
        UpgradeResult failed = PermUpgradeHandler.upgrade(() -> {
            throw new KDBizException("no permission service");
        }, LogFactory.getLog(getClass()));
        assertFalse(failed.isSuccess());
        assertTrue(failed.getErrorInfo().startsWith("UPGRADE_PERMISSION_ERROR"), failed.getErrorInfo());
    }
}

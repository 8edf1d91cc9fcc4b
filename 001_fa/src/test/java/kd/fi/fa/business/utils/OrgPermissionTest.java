/*
 * Tests FaPermissionUtils, FaAssetUnitAndUseDeptUnits, FaUserUtils and FaAssertOrgUtil. Two
 * business units are set up in a default view schema with main books in statuses "C" and "A". The
 * test checks which of those orgs are returned as enabled or as having any book, whether a
 * department may be used under an asset unit, with and without department sharing, a user's admin
 * org, and store-keeper lookup by org.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.fa.test.FaSeed001;

/** Permitted orgs with enabled books, use departments of an asset unit, a user's org, store keeper. */
public class OrgPermissionTest extends FaSeed001 {

    @Test
    void permittedBookOrgsDeptChecksAndUserOrg() {
        DynamicObject view = obj("bos_org_viewschema", "treetype", "10", "isdefault", true);
        DynamicObject org = obj("bos_org", "id", 4100L, "name", "Unit A"), other = obj("bos_org", "id", 4200L, "name", "Unit B");
        obj("bos_org_structure", "org", org, "view", view, "isbizunit", true);
        obj("bos_org_structure", "org", other, "view", view, "isbizunit", true);
        // Org 4100 gets a book in status "C" and org 4200 one in status "A", which is what
        // separates the two lists below.
        obj("fa_assetbook", "org", org, "status", "C", "startperiod", period(202401L, 9L, 2024, 1), "ismainbook", true);
        obj("fa_assetbook", "org", other, "status", "A", "startperiod", load("bd_period", 202401L), "ismainbook", true);
        // Only 4100 counts as having an enabled book, while both orgs have a book.
        assertEquals(Arrays.asList(4100L), FaPermissionUtils.getAllEnableBookAndPermissionOrgs("fa_card_real"));
        assertEquals(Arrays.asList(4100L, 4200L), FaPermissionUtils.getAllBookAndPermissionOrgs("fa_card_real"));

        DynamicObject dept = obj("bos_org", "id", 4101L, "name", "Dept", "parent", org);
        // Department 4101 is a child of 4100 and is accepted; 4201 is refused.
        assertTrue(FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org, org, dept.getLong("id")));
        assertFalse(FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org, org, 4201L));
        // With depart_sharing set to true for org 4200, the call that passes 4200 first accepts
        // 4201.
        SystemParamServiceHelper.setAppParameter(SystemParamHelper.FA_APP_ID, 4200L, "depart_sharing", Boolean.TRUE);
        assertTrue(FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(other, org, 4201L));

        DynamicObject user = make("bos_user", "id", 9L);
        DynamicObject part = user.getDynamicObjectCollection("entryentity").addNew();
        part.set("dpt", other);
        part.set("ispartjob", true);
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", dept);
        // The part-time entry for 4200 is passed over, so the admin org is department 4101 from
        // the other entry.
        assertEquals(4101L, FaUserUtils.getAdminOrgByUser(user).getLong("id"));
        obj("fa_storekeeper", "org", 4100L, "enable", "1", "role", "1", "dimension", "D1");
        assertNotNull(FaAssertOrgUtil.getStoreKeeper(4100L));
        // Only org 4100 has an enabled store keeper, so 4200 gives null.
        assertNull(FaAssertOrgUtil.getStoreKeeper(4200L));
    }
}

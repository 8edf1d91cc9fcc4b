/*
 * Runs the save, enable and delete operations of fa_storekeeper through the host's operation
 * service, on orgs, users and bills seeded by the FaSeed003 builders. A setting is keyed by org
 * and role. The tests expect a second setting for the same org and role to be refused at save and
 * at enable, and duplicate entry rows to be refused. They also expect delete to be blocked while
 * the setting's user signs a drawback bill. msgs joins all messages, so assertions compare exact
 * text.
 */
package kd.fi.fa.opplugin.storekeeper;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** Save, enable and delete of storekeeper / asset-manager settings. */
class StoreKeeperOpsTest extends FaSeed003 {

    static final String SK = "fa_storekeeper";

    /**
     * Builds an unsaved setting numbered K + org + role, so org 1 and role "1" give "K11"; each
     * call stores a new bos_user named Li, so no two settings share a user record.
     */
    DynamicObject keeper(long org, String role, String enable) {
        return obj(SK, "number", "K" + org + role, "org", org(org), "role", role, "enable", enable, "storekeeper", save("bos_user", "name", "Li"));
    }

    @Test
    void saveRejectsSecondSettingOfOrgRoleAndOverlappingRows() {
        DynamicObject sp1 = save("fa_storeplace", "number", "SP1"), sp2 = save("fa_storeplace", "number", "SP2");
        DynamicObject k = keeper(1, "1", "1");
        k.set("dimension", ",storeplace");
        row(k, "storekeeperentry", "storeplace", sp1);
        row(k, "storekeeperentry", "storeplace", sp2);
        OperationResult r = op("save", SK, k);
        assertTrue(r.isSuccess(), msgs(r));
        // row sets seq to the collection size, so this third row repeats row 1's store place and
        // the expected message names rows 1 and 3.
        row(k, "storekeeperentry", "storeplace", sp1);
        assertEquals("第1行、第3行存在重复的库房管理维度组合，请删除重复数据。", msgs(op("save", SK, k)));
        // Refused even though disabled, because k with org 1 and role "1" is already stored; role
        // "2" on the next line is a new combination and passes.
        assertEquals("资产组织“org1”已存在对应的资产角色设置，请直接修改。", msgs(op("save", SK, keeper(1, "1", "0"))));
        assertTrue(op("save", SK, keeper(1, "2", "0")).isSuccess());
    }

    @Test
    void enableKeepsOneSettingPerOrgAndRole() {
        save(keeper(1, "1", "1"));
        DynamicObject again = keeper(1, "1", "0"), manager = keeper(1, "2", "0");
        // again clashes with the stored enabled setting while manager has role 2, so only manager
        // succeeds and one pk id is returned.
        OperationResult r = op("enable", SK, again, manager);
        assertEquals("资产组织\"org1\"已设置库管员，请直接修改。", msgs(r));
        assertEquals(1, r.getSuccessPkIds().size());
        // Two new role-2 settings of org 2 in one call clash with each other though neither is
        // stored.
        r = op("enable", SK, keeper(2, "2", "0"), keeper(2, "2", "0"));
        assertFalse(r.isSuccess());
        assertEquals("资产组织\"org2\"只能同时启用一个资产管理员设置。", msgs(r));
    }

    @Test
    void deleteRefusesStorekeeperSigningDrawbacks() {
        DynamicObject k = keeper(1, "1", "1");
        save(k);
        // The drawback's signer is the very user object the setting points to.
        save("fa_asset_drawback", "signer", k.getDynamicObject("storekeeper"), "assetorg", org(1));
        assertEquals("库管员“Li”正在被退库单引用。", msgs(op("delete", SK, k)));
        // free has its own new user and no drawback, so delete succeeds and load then returns
        // null.
        DynamicObject free = keeper(2, "1", "1");
        save(free);
        assertTrue(op("delete", SK, free).isSuccess());
        assertNull(load(SK, free.getPkValue()));
    }
}

/*
 * Tests the save checks of four kinds of base data and the delete check of a store-place group.
 * Each test runs one operation over a batch that mixes valid and invalid objects through the
 * FaSeed003 helpers. It then checks the combined messages and what was stored. In every test the
 * valid objects of a batch are still saved or deleted when others in the same call fail.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** Saving asset categories, use statuses, store places and store-place groups; deleting a group. */
class BaseDataSaveTest extends FaSeed003 {

    @Test
    void saveCategoryRejectsKnownNumberAndNewChildOfReferencedLeaf() {
        DynamicObject org = org(1L);
        // A is a non-leaf parent and A01 is its leaf child. Real card C1, saved next, refers to
        // A01, which makes A01 a referenced leaf.
        DynamicObject a = save("fa_assetcategory", "number", "A", "createorg", org, "isleaf", false);
        DynamicObject a01 = save("fa_assetcategory", "number", "A01", "parent", a, "createorg", org, "isleaf", true, "ctrlstrategy", "1");
        save("fa_card_real", "number", "C1", "assetcat", a01, "assetunit", org);
        DynamicObject b = obj("fa_assetcategory", "number", "B", "createorg", org);

        // Three categories go into one save: B is new and valid, a second A repeats a stored
        // number, and A02 would become a new child of the referenced A01. Only B should pass.
        OperationResult r = op("save", "fa_assetcategory", b, obj("fa_assetcategory", "number", "A", "createorg", org),
                obj("fa_assetcategory", "number", "A02", "parent", a01, "createorg", org));

        // The expected text has one message for each failing object, separated by a line break, in
        // the order the objects were passed.
        assertEquals("编码已存在。\n资产类别: A02 的上级正在被引用，所以当前基础资料无法新增。实物卡片: C1。", msgs(r));
        assertNotNull(load("fa_assetcategory", b.getPkValue()));
    }

    @Test
    void saveUseStatusNeedsNumberNameAndKeepsReferencedOnes() {
        DynamicObject used = save("fa_usestatus", "number", "U1", "name", "in use", "isdepre", true);
        save("fa_card_real", "number", "C1", "usestatus", used);
        // Reloaded so that the rename below changes the stored status that card C1 refers to.
        used = load("fa_usestatus", used.getPkValue());
        used.set("name", "renamed");
        DynamicObject fresh = obj("fa_usestatus", "number", "U2", "name", "idle");

        // The status with a blank number and the renamed referenced status both fail, so only U2
        // is saved.
        OperationResult r = op("save", "fa_usestatus", fresh, obj("fa_usestatus", "number", " "), used);

        assertEquals("请填写编码。使用状态不能为空\n\n数据已被引用，无法修改编码、名称、计提折旧。", msgs(r));
        assertEquals("idle", load("fa_usestatus", fresh.getPkValue()).getString("name"));
        // The referenced status keeps its stored name because its save was refused.
        assertEquals("in use", load("fa_usestatus", used.getPkValue()).getString("name"));
    }

    @Test
    void saveStorePlaceAndGroupNeedNumberAndName() {
        DynamicObject place = obj("fa_storeplace", "number", "S1", "name", "hall");
        OperationResult r = op("save", "fa_storeplace", place, obj("fa_storeplace", "number", "S2"));
        assertEquals("存放地点不能为空。", msgs(r));
        assertNotNull(load("fa_storeplace", place.getPkValue()));

        DynamicObject group = obj("fa_storeplacegroup", "number", "G1", "name", "floor");
        // The second group has a name but no number.
        r = op("save", "fa_storeplacegroup", group, obj("fa_storeplacegroup", "name", "x"));
        assertEquals("请填写编码。", msgs(r));
        DynamicObject g = load("fa_storeplacegroup", group.getPkValue());
        // The saved group is stored with enable 1 and status C, although the test object set
        // neither.
        assertEquals("1", g.getString("enable"));
        assertEquals("C", g.getString("status"));
    }

    @Test
    void deleteStorePlaceGroupOnlyWhenNotReferenced() {
        // Store place S1 refers to G1, while nothing refers to G2.
        DynamicObject used = save("fa_storeplacegroup", "number", "G1"), free = save("fa_storeplacegroup", "number", "G2");
        save("fa_storeplace", "number", "S1", "group", used);

        OperationResult r = op("delete", "fa_storeplacegroup", used, free);

        assertEquals("当前基础资料“G1”正在被引用，无法被删除。", msgs(r));
        // The unreferenced group is deleted in the same call that refuses G1.
        assertNull(load("fa_storeplacegroup", free.getPkValue()));
        assertNotNull(load("fa_storeplacegroup", used.getPkValue()));
    }
}

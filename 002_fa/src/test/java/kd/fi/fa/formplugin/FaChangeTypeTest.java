/*
 * Tests the change type form and list: saving from the transfer box of change items, and enabling
 * types. seed creates three change items and saves an enabled type t1 holding i1 and i2 with scope
 * ",A,". Tests then try item sets against t1, since both save and enable refuse a type whose item
 * set repeats an existing one. type builds and saves a type with the given enable and system
 * flags, and pick turns an item into the id map the transfer box takes as a selection.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TransferContainer;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.test.FaSeed002;

/** Save a change type from its transfer box, enable change types from the list. */
class FaChangeTypeTest extends FaSeed002 {
    /**
     * The two items picked in tests and the enabled type that later selections are compared with.
     */
    DynamicObject i1, i2, t1;

    void seed() {
        i1 = obj("fa_change_item", "number", "name", "name", "名称", "topic", "fa_card_real", "status", "C");
        i2 = obj("fa_change_item", "number", "originalval", "name", "原值", "topic", "fa_card_fin", "status", "C");
        // A third item; the transfer box below still lists only two entries.
        obj("fa_change_item", "number", "depredamount", "name", "已提折旧月份", "topic", "fa_card_fin", "status", "C");
        t1 = type(true, false, i1, i2);
    }

    static DynamicObject type(boolean enable, boolean system, DynamicObject... items) {
        // The scope is stored as a comma-wrapped code list such as ",A,".
        DynamicObject t = build("fa_change_type", "enable", enable, "issystem", system, "eft_scope", ",A,");
        for (DynamicObject item : items) {
            t.getDynamicObjectCollection("changetypeentry").addNew().set("changeitem", item);
        }
        SaveServiceHelper.save(new DynamicObject[] {t});
        return t;
    }

    static Map<String, Object> pick(DynamicObject item) {
        // The selection map carries the item id as a string.
        return Map.of("id", item.getPkValue().toString());
    }

    @Test
    void saveChangeTypeChecksSelectionAndRebuildsItems() {
        seed();
        BillShowParameter p = new BillShowParameter();
        p.setFormId("fa_change_type");
        p.setStatus(OperationStatus.ADDNEW);
        FormView view = FormView.open(p);
        TransferContainer box = (TransferContainer) view.getControl("transfercontainerap");
        // The box's source data keeps its offered entries under the key "data", each with display
        // text.
        List<?> data = (List<?>) box.getSourceData().get("data");
        assertEquals(2, data.size());
        // The offered text puts the topic card's caption before the item name.
        assertEquals("财务卡片-原值（影响折旧）", ((Map<?, ?>) data.get(1)).get("text"));

        view.getModel().setValue("eft_scope", ",A,");
        // Saving with nothing selected fails with the empty-selection message.
        KDBizException e = assertThrows(KDBizException.class, () -> view.click("buttonsave"));
        assertEquals("已选择项目不能为空。", e.getMessage());
        box.setSelectedData(new ArrayList<>(List.of(pick(i1), pick(i2))));
        e = assertThrows(KDBizException.class, () -> view.click("buttonsave"));
        // i1 plus i2 with scope ",A," repeats t1's item set, so save is refused.
        assertEquals("已存在相同可变更项目组合的变更类型。", e.getMessage());
        // Scope ",A,B," combines two scopes that the save check does not allow together.
        view.getModel().setValue("eft_scope", ",A,B,");
        e = assertThrows(KDBizException.class, () -> view.click("buttonsave"));
        assertEquals("费用化资产不可以和非费用化资产或租赁合同同时勾选。", e.getMessage());

        view.getModel().setValue("eft_scope", ",A,");
        // Only i1, a set no existing type has, with the scope back to A, so this save succeeds.
        box.setSelectedData(new ArrayList<>(List.of(pick(i1))));
        view.click("buttonsave");
        // Save rebuilds changetypeentry from the box selection: one row holding i1.
        assertEquals(1, view.getModel().getEntryRowCount("changetypeentry"));
        assertEquals(i1.getPkValue(), ((DynamicObject) view.getModel().getValue("changeitem", 0)).getPkValue());

        DynamicObject sys = type(true, true, i2);
        // A system type opened by id shows its save button disabled.
        assertFalse((Boolean) FormView.open("fa_change_type", sys.getPkValue()).enabled.get("buttonsave"));
    }

    @Test
    void enableRejectsDisabledTypeWithSameItems() {
        seed();
        // i2 and i1 in reverse order still form t1's set, so item order plays no part in the
        // check.
        DynamicObject same = type(false, false, i2, i1);
        DynamicObject other = type(false, false, i1);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("fa_change_type_list");
        p.setBillFormId("fa_change_type");
        ListView list = (ListView) FormView.open(p);
        list.selectRows(other.getPkValue());
        // other holds only i1, which no enabled type matches, so enable succeeds and stores enable
        // true.
        assertTrue(list.invokeOperation("enable").isSuccess());
        assertTrue(kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(other.getPkValue(), "fa_change_type").getBoolean("enable"));
        list.selectRows(same.getPkValue());
        // Enabling same throws, since its set equals t1's.
        KDBizException e = assertThrows(KDBizException.class, () -> list.invokeOperation("enable"));
        assertEquals("已存在相同可变更项目组合的变更类型。", e.getMessage());
    }
}

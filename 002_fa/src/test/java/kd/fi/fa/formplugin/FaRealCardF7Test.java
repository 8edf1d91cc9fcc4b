/*
 * Opens the real-card picker as a child of a split bill and of a change bill, with values first
 * set on the parent's model, and checks what confirming a selection does. card() saves a real card
 * plus a base record with the same id and number, and returns the id the picker selects by. On the
 * split bill, R1's data-asset source flag is reported, R2 (which has no fin card) is reported, and
 * R3 passes. The change bill refuses any confirmation while its change type is empty.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.fi.fa.test.FaSeed002;

/** The real-card picker checks the picked cards against the bill that opened it. */
class FaRealCardF7Test extends FaSeed002 {
    /**
     * Assigned at the start of the test, before card() reads it.
     */
    DynamicObject org;

    long card(String number, String sourceFlag) {
        DynamicObject c = obj("fa_card_real", "number", number, "org", org, "bizstatus", "READY", "sourceflag", sourceFlag);
        // The base record reuses the real card's pk, so rows selected in the picker match real
        // card ids.
        obj("fa_card_real_base", "id", c.getPkValue(), "number", number);
        return (Long) c.getPkValue();
    }

    /**
     * kv is read as name/value pairs set on the parent's model before the picker opens under it,
     * so the checks see the parent's org and date.
     */
    ListView picker(String parentForm, Object... kv) {
        FormView parent = FormView.open(parentForm);
        for (int i = 0; i < kv.length; i += 2) {
            parent.getModel().setValue((String) kv[i], kv[i + 1]);
        }
        ListShowParameter p = new ListShowParameter();
        p.setFormId("fa_realcard_listf7");
        p.setBillFormId("fa_card_real_base");
        return (ListView) FormView.open(p, parent);
    }

    @Test
    void pickedCardsAreCheckedForTheCallingBill() {
        org = obj("bos_org", "number", "O1");
        book(org, obj("fa_depreuse", "number", "U1"), period(2024, 1));
        long data = card("R1", "DATAASSET"), later = card("R2", "ADD"), ok = card("R3", "ADD");
        // Only R3 gets a fin card, recorded on 2024-01-01, before the split date 2024-01-20.
        obj("fa_card_fin", "number", "R3", "org", org, "realcard", ok, "endperiod", 99999999999L, "finaccountdate", date("2024-01-01"));
        ListView f7 = picker("fa_assetsplitbill", "org", org, "splitdate", date("2024-01-20"));
        f7.selectRows(data);
        f7.click("btnok");
        assertEquals("卡片编码：R1 建卡方式为【数据卡片】，不支持做拆分业务。", f7.notifications.get(0));
        // With R2 and R3 selected together, only R2 is reported, as the second notification.
        f7.selectRows(later, ok);
        f7.click("btnok");
        assertEquals("资产编码：R2 存在后续业务或者是未来期间入账的卡片，不可做当前业务。", f7.notifications.get(1));
        f7.selectRows(ok);
        f7.click("btnok");
        // Confirming R3 alone adds no notification, so the count stays at 2.
        assertEquals(2, f7.notifications.size());
        // a change bill must have its change type first
        obj("fa_change_item", "number", "realaccountdate", "topic", "fa_card_real", "status", "C");
        ListView change = picker("fa_change_dept", "org", org, "changedate", date("2024-01-20"));
        change.selectRows(ok);
        // The change item exists, but the change bill's change type was never set, so confirming
        // throws.
        assertEquals("请先选择变更类型", assertThrows(KDBizException.class, () -> change.click("btnok")).getMessage());
    }
}

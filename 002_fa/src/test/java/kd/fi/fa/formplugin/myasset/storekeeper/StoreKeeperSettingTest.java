/*
 * Drives the storekeeper settings form from its list. The list's role filter travels into the new
 * bill as a custom parameter and then into the model. The dimension value controls whether its
 * field is visible and is checked against a limit of five. When a setting already exists for the
 * current org, a second opening asks whether to edit it and, on Yes, shows that bill. Data comes
 * from the FaSeed002 helpers and from the org id set on RequestContext.
 */
package kd.fi.fa.formplugin.myasset.storekeeper;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.fi.fa.test.FaSeed002;

/** Rows 80-81: storekeeper settings opened from their list, dimensions chosen, a duplicate offered for edit. */
class StoreKeeperSettingTest extends FaSeed002 {
    @Test
    void newSettingFromListWithDimensions() {
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("fa_storekeeper_list");
        lp.setBillFormId("fa_storekeeper");
        ListView list = (ListView) FormView.open(lp);
        // The list passes this filter value on to the bill it shows, which is why the custom
        // parameter holds "1" afterwards.
        list.getControlFilters().addFilter("role", List.of("1"));
        BillShowParameter p = list.showBill(null);
        assertEquals("1", p.getCustomParam("role"));

        FormView view = FormView.open(p, list);
        assertEquals("1", view.getModel().getValue("role"));
        assertEquals(1, ((ComboEdit) view.getControl("dimension")).getComboItems().size());
        // The notification is raised while the form opens, before any value is changed, so it sits
        // at index 0 and the limit message that follows lands at index 1.
        assertEquals("storeplace字段的标识和类型与实物卡片完全一致，请修改标识。", view.notifications.get(0));
        assertEquals(false, view.visible.get("dimstoreplace"));
        // Dimension values are comma-delimited keys with a leading and a trailing comma; picking
        // dimstoreplace makes its field visible.
        view.getModel().setValue("dimension", ",dimstoreplace,");
        assertEquals(true, view.visible.get("dimstoreplace"));
        // Six keys, a to f, are one over the limit of five, so the whole value is reset to empty
        // rather than trimmed.
        view.getModel().setValue("dimension", ",a,b,c,d,e,f,");
        assertEquals("一个资产组织最多可选择5个库房管理维度。", view.notifications.get(1));
        assertEquals("", view.getModel().getValue("dimension"));

        DynamicObject unit = obj("bos_org", "name", "U");
        DynamicObject old = obj("fa_storekeeper", "org", unit, "enable", "1", "role", "1", "dimension", ",dimstoreplace,");
        // The reopened form looks for an existing setting in the current org, so the org id is
        // switched to the org of the setting saved above.
        kd.bos.context.RequestContext.get().setOrgId((Long) unit.getPkValue());
        FormView again = FormView.open(p, list);
        assertEquals("当前资产组织已有资产角色设置，是否直接修改？", again.messages.get(0));
        again.confirm(MessageBoxResult.Yes);
        // On Yes the form shows the existing bill by its primary key instead of continuing with a
        // new one.
        assertEquals(old.getPkValue(), ((BillShowParameter) again.shownForms.get(0)).getPkId());

        // The list renders the stored key string as its display text, not the raw
        // ",dimstoreplace," value.
        assertEquals("存放地点", list.queryListData().get(0).getString("dimension"));
    }
}

package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.fi.fa.test.FaSeed002;

/** Rows B16-B17: change bill import (change type items by SQL, unknown org) and the list's date filter, columns and voucher guard. */
class FaChangeBillImportListTest extends FaSeed002 {

    @Test
    void importReadsChangeTypeItemsAndRejectsUnknownOrg() {
        obj("fa_card_fin", "originalval", BigDecimal.ONE);
        DB.execute(DBRoute.of("fa"), "insert into t_fa_changetype (fid, fnumber) values (1, 'CT1')", (Object[]) null);
        DB.execute(DBRoute.of("fa"), "insert into t_fa_changetype_entry (fid, fchangeitemid) values (1, 11)", (Object[]) null);
        DB.execute(DBRoute.of("fa"), "insert into t_fa_change_item (fid, ftopic, fnumber) values (11, 'fa_card_fin', 'originalval')", (Object[]) null);
        obj("fa_change_item", "number", "realaccountdate", "topic", "fa_card_real", "status", "C");
        FormView view = FormView.open("fa_change_dept");
        Map<String, Object> row = new HashMap<>(Map.of("org", Map.of("number", "NONE"), "changetype", Map.of("number", "CT1")));
        view.initImport(List.of(row));
        Map<?, ?> fields = (Map<?, ?>) row.get("changeTypeNum2Fields");
        assertEquals(1, ((List<?>) fields.get("CT1")).size());
        KDBizException e = assertThrows(KDBizException.class, () -> view.importBill(row, null));
        assertEquals("根据编码[NONE]找不到组织。", e.getMessage());
    }

    @Test
    void listVoucherOpsSkipBillsNeedingNoBookkeeping() {
        DynamicObject none = build("fa_change_dept", "billno", "BN01", "voucherflag", "A", "changedate", date("2024-05-20"));
        DynamicObject row = none.getDynamicObjectCollection("other_changebillentry").addNew();
        for (String f : new String[] {"o_bef_originalval", "o_aft_originalval", "o_bef_assetcat", "o_aft_assetcat", "o_changemode", "o_deletemode"}) {
            row.set(f, "1");
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {none});
        DynamicObject some = obj("fa_change_dept", "billno", "BN02", "voucherflag", "B", "changedate", date("2024-05-20"));
        obj("fa_change_dept", "billno", "BN03", "voucherflag", "B", "changedate", date("2024-05-21"));
        DB.execute(DBRoute.of("fa"), "insert into t_fa_changetype_entry (fid, fchangeitemid) values (1, 11)", (Object[]) null);
        DB.execute(DBRoute.of("fa"), "insert into t_fa_change_item (fid, fnumber) values (11, 'originalval')", (Object[]) null);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("fa_change_dept_list");
        p.setBillFormId("fa_change_dept");
        p.setCustomParam("filter", new kd.bos.orm.query.QFilter("changedate", "=", date("2024-05-20")).toSerializedString());
        ListView list = (ListView) FormView.open(p);
        assertEquals("fieldentry", p.getSelectedEntity());
        // the passed filter's change date is the date filter's default and lists its bills; a chosen change type hides the other items' columns
        assertEquals("changedate", list.filterColumns.get(1).getFieldName());
        assertEquals(List.of("2024-05-20"), list.filterColumns.get(1).getDefaultValues());
        ((kd.bos.filter.FilterContainer) list.getControl("filtercontainerap")).getContext().getControlFilters().addFilter("changetype.id", List.of(1L));
        assertEquals(List.of("BN01", "BN02"), list.queryListData().stream().map(r -> r.getString("billno")).distinct().toList());
        assertEquals(List.of("o_bef_originalval", "o_aft_originalval", "o_changemode"), list.listColumns.stream()
                .map(kd.bos.list.IListColumn::getListFieldKey).filter(k -> k.startsWith("o_")).toList());
        list.selectRows(none.getPkValue(), some.getPkValue());
        assertNull(list.invokeOperation("generatevoucher"));
        assertEquals("当前变更单BN01无需记账。", list.notifications.get(0));
        list.selectRows(some.getPkValue());
        assertNotNull(list.invokeOperation("previewvoucher"));
    }
}

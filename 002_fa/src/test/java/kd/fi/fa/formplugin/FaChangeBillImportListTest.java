/*
 * Covers two paths of the department change bill: spreadsheet import and the list form. The import
 * test seeds an org, a depreciation use, a period and a book. It also seeds change items, a change
 * type and one real card with its fin card, then uploads a two-bill sheet and reads back the
 * import log and the saved field entries. The list test saves three bills with different voucher
 * flags and dates and opens the list with a serialized change-date filter. It then checks the
 * filter default, the filtered rows, the visible columns and how the voucher operations treat each
 * selected bill.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.formplugin.lease.LeaseChangeImportTest;
import kd.fi.fa.test.FaSeed002;

/** Change bill import (the saved change type's items, unknown org) and the list's date filter, columns and voucher guard. */
class FaChangeBillImportListTest extends FaSeed002 {

    @Test
    void importChecksRowsAgainstTheSavedChangeType() throws Exception {
        DynamicObject org = obj("bos_org", "number", "O1"), use = obj("fa_depreuse", "number", "U1", "taxdepre", false);
        DynamicObject p = period(2024, 3), book = book(org, use, p);
        obj("fa_change_item", "number", "realaccountdate", "topic", "fa_card_real", "status", "C");
        obj("fa_change_type", "number", "0001"); // the preset workload change type
        DynamicObject type = build("fa_change_type", "number", "CT1");
        // Each change type entry points to a change item whose topic names the card entity its
        // field belongs to: here one fin card field and one real card field.
        type.getDynamicObjectCollection("changetypeentry").addNew().set("changeitem", obj("fa_change_item", "number", "originalval", "topic", "fa_card_fin"));
        type.getDynamicObjectCollection("changetypeentry").addNew().set("changeitem", obj("fa_change_item", "number", "assetname", "topic", "fa_card_real"));
        SaveServiceHelper.save(new DynamicObject[] {type});
        DynamicObject real = obj("fa_card_real", "number", "A1", "assetname", "Press", "org", org, "billstatus", "C", "bizstatus", "READY");
        // The real card's master id is set to its own key and saved again; the fin card below
        // links back through realcardmasterid with that same value.
        real.set("masterid", real.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {real});
        // The fin card's original value 8000 is what the import later records as the before value
        // of the original value change.
        obj("fa_card_fin", "number", "A1", "org", org, "realcard", real, "realcardmasterid", real.getPkValue(), "depreuse", use, "assetbook", book,
                "originalval", new BigDecimal("8000"), "period", p, "bizperiod", p, "endperiod", 99999999999L, "billstatus", "C", "finaccountdate", p.getDate("begindate"));
        // A code rule bound to the change bill form is registered in the cache before the import
        // runs.
        CodeRuleInfo rule = new CodeRuleInfo();
        rule.setBizObjectId("fa_change_dept");
        CodeRuleCache.register(rule);
        // Sheet layout: the first row names the form, the second is empty, the third holds field
        // paths and the fourth their captions, then one bill per row. The last row uses org O9,
        // which no seeded record matches.
        LeaseChangeImportTest.upload("cb.xls", new String[][] {{"变更单 # fa_change_dept"}, {}, {"org.number", "changetype.number", "changedate",
                "main_changebillentry.m_realcard.number", "main_changebillentry.m_depreuse.number", "main_changebillentry.m_aft_originalval",
                "main_changebillentry.m_aft_assetname"}, {"组织", "变更类型", "变更日期", "卡片", "折旧用途", "变更后原值", "变更后名称"},
                {"O1", "CT1", "2024-03-15", "A1", "U1", "9100", "Press-X"}, {"O9", "CT1", "2024-03-15", "A1", "U1", "9100", "Press-X"}});
        // Imports the uploaded file into the change bill form and returns a context whose per-file
        // logger collects row errors.
        ImportContext ctx = BatchImportPlugin.importFiles("fa_change_dept", List.of("cb.xls"), null);
        // the change type allows the original value and the name: the first bill is saved with both changes of its card
        assertEquals(List.of("5: 根据编码[O9]找不到组织。"), ctx.getLogger("cb.xls").getLogs());
        // Each changed field becomes one field entry row holding the topic-prefixed path, the
        // before value and the after value. Only the O1 bill's two rows appear, since the O9 row,
        // at index 5 counting the form-name row as 0, was logged and rejected.
        assertEquals(List.of("fa_card_fin.originalval 8000 9100", "fa_card_real.assetname Press Press-X"), QueryServiceHelper.query("fa_change_dept",
                "fieldentry.field f,fieldentry.beforevalue b,fieldentry.aftervalue a", null).stream()
                .map(f -> f.getString("f") + " " + f.getString("b") + " " + f.getString("a")).toList());
    }

    @Test
    void listVoucherOpsSkipBillsNeedingNoBookkeeping() {
        // Voucher flag A is the value the voucher operations refuse as needing no bookkeeping;
        // BN02 and BN03 carry B.
        DynamicObject none = build("fa_change_dept", "billno", "BN01", "voucherflag", "A", "changedate", date("2024-05-20"));
        DynamicObject row = none.getDynamicObjectCollection("other_changebillentry").addNew();
        // Fills six columns of the other_changebillentry row. Three of them, the asset category
        // pair and o_deletemode, are expected to be hidden once a change type holding only the
        // original value item is chosen.
        for (String f : new String[] {"o_bef_originalval", "o_aft_originalval", "o_bef_assetcat", "o_aft_assetcat", "o_changemode", "o_deletemode"}) {
            row.set(f, "1");
        }
        SaveServiceHelper.save(new DynamicObject[] {none});
        DynamicObject some = obj("fa_change_dept", "billno", "BN02", "voucherflag", "B", "changedate", date("2024-05-20"));
        // BN03's change date is a day later than the filter's date, so it must not be listed.
        obj("fa_change_dept", "billno", "BN03", "voucherflag", "B", "changedate", date("2024-05-21"));
        DynamicObject type = build("fa_change_type", "number", "CT1");
        // This type holds only the original value item, and it is the type chosen in the filter
        // below.
        type.getDynamicObjectCollection("changetypeentry").addNew().set("changeitem", obj("fa_change_item", "number", "originalval"));
        SaveServiceHelper.save(new DynamicObject[] {type});
        ListShowParameter p = new ListShowParameter();
        p.setFormId("fa_change_dept_list");
        p.setBillFormId("fa_change_dept");
        // The initial filter reaches the list as a serialized QFilter string in the custom
        // parameter "filter".
        p.setCustomParam("filter", new kd.bos.orm.query.QFilter("changedate", "=", date("2024-05-20")).toSerializedString());
        ListView list = (ListView) FormView.open(p);
        // Opening this list sets its selected entity to fieldentry.
        assertEquals("fieldentry", p.getSelectedEntity());
        // the passed filter's change date is the date filter's default and lists its bills; a chosen change type hides the other items' columns
        assertEquals("changedate", list.filterColumns.get(1).getFieldName());
        // Filter column 1 is the change date, and its default is taken from the passed filter's
        // date in yyyy-MM-dd form.
        assertEquals(List.of("2024-05-20"), list.filterColumns.get(1).getDefaultValues());
        ((kd.bos.filter.FilterContainer) list.getControl("filtercontainerap")).getContext().getControlFilters().addFilter("changetype.id", List.of(type.getPkValue()));
        // Because the selected entity is an entry, a bill can come back once per entry row;
        // distinct collapses them, and BN03 is excluded by date.
        assertEquals(List.of("BN01", "BN02"), list.queryListData().stream().map(r -> r.getString("billno")).distinct().toList());
        // Of the o_ columns matching the pattern, only the original value pair and o_changemode
        // remain visible.
        assertEquals(List.of("o_bef_originalval", "o_aft_originalval", "o_changemode"), list.listColumns.stream()
                .map(kd.bos.list.IListColumn::getListFieldKey).filter(k -> k.matches("o_(bef_|aft_|\\w*mode).*")).toList());
        list.selectRows(none.getPkValue(), some.getPkValue());
        // With BN01 among the selected rows, the whole operation is refused: it returns null and
        // the notice names BN01.
        assertNull(list.invokeOperation("generatevoucher"));
        assertEquals("当前变更单BN01无需记账。", list.notifications.get(0));
        // With only BN02 (flag B) selected, preview voucher goes ahead and returns a result.
        list.selectRows(some.getPkValue());
        assertNotNull(list.invokeOperation("previewvoucher"));
    }
}

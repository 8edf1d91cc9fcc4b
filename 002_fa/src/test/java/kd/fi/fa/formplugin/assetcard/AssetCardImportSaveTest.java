/*
 * Seeds a depreciation system whose policy gives category C1 a net residual rate of 5, and a book
 * for O1 in use U1 with currency precision 2. It then uploads a workbook with one card row that
 * omits the residual value and imports it through the batch import plugin. The saved fin card must
 * carry 1000 × 5% = 50.00.
 */
package kd.fi.fa.formplugin.assetcard;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.formplugin.lease.LeaseChangeImportTest;
import kd.fi.fa.test.FaSeed002;

/** Through the import: an imported asset card without a residual value is saved with its category's 5% of the original value. */
class AssetCardImportSaveTest extends FaSeed002 {

    @Test
    void importedCardGetsResidualValueFromCategoryRate() throws Exception {
        DynamicObject org = obj("bos_org", "number", "O1"), use = obj("fa_depreuse", "number", "U1", "taxdepre", false);
        DynamicObject cat = obj("fa_assetcategory", "number", "C1", "longnumber", "C1");
        DynamicObject sys = build("fa_depresystem", "number", "S1");
        DynamicObject policy = sys.getDynamicObjectCollection("assetpolicy_entry").addNew();
        policy.set("assetcat", cat);
        policy.set("netresidualvalrate", new BigDecimal("5"));
        SaveServiceHelper.save(new DynamicObject[] {sys});
        book(org, use, period(2024, 1), "basecurrency", obj("bd_currency", "amtprecision", 2), "depresystem", sys);
        // Rows are laid out as a title holding the form id, a blank row, field keys, captions and
        // then one data row; the data row has no residual value column.
        String[][] rows = {{"资产卡片 # fa_asset_card"}, {}, {"number", "org.number", "assetcat.number", "finentry.fin_depreuse.number",
                "finentry.fin_originalval"}, {"编码", "组织", "类别", "折旧用途", "原值"}, {"A1", "O1", "C1", "U1", "1000"}};
        LeaseChangeImportTest.upload("cards.xls", rows);
        ImportContext ctx = BatchImportPlugin.importFiles("fa_asset_card", List.of("cards.xls"), null);
        // An empty log list means that the row imported without errors.
        assertEquals(List.of(), ctx.getLogger("cards.xls").getLogs());
        DynamicObject fin = BusinessDataServiceHelper.load("fa_card_fin", "", new QFilter[] {new QFilter("number", "=", "A1")})[0];
        // BigDecimal.equals compares scale, so 50.00 checks both the amount and the two decimals
        // taken from the currency precision.
        assertEquals(new BigDecimal("50.00"), fin.getBigDecimal("preresidualval"));
    }
}

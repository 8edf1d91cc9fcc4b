/*
 * Tests the light-analysis page for the card list. qingPage opens a page with the query parameter
 * and columns serialized into its custom parameters, and columns makes text columns captioned with
 * the upper-cased key. The test stores one card whose category sits under a top-level category. It
 * then checks the metadata fields, the hidden flags, the category level values, the apply type
 * name, and that a second start returns no rows.
 */
package kd.fi.fa.report.qing;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.report.util.FaReportUtils;
import kd.fi.fa.report.util.Rpt;
import kd.fi.fa.test.FaSeed007;
import org.junit.jupiter.api.Test;

/** Light analysis of the card list (page fa_qing_asset_list). */
class FaQingAssetListDataProviderTest extends FaSeed007 {
    /** Opens the Qing page with the report's query parameter and columns, as the report's Qing button does. */
    static FormView qingPage(String formId, Object queryParam, List<AbstractReportColumn> columns) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        // Both values are serialized because they travel to the page as custom parameters.
        p.setCustomParam("queryparam", FaReportUtils.toSerializedString(queryParam));
        p.setCustomParam("columns", FaReportUtils.toSerializedString(columns));
        return FormView.open(p);
    }

    static List<AbstractReportColumn> columns(String... keys) {
        List<AbstractReportColumn> list = new ArrayList<>();
        // Each column's caption is its key in upper case, with type "text".
        Arrays.stream(keys).forEach(k -> list.add(Rpt.createColumn(new LocaleString(k.toUpperCase()), k, "text")));
        return list;
    }

    @Test
    void qingCardListGivesCategoryLevelsAndApplyTypeNames() {
        DynamicObject book = book(100L, depreuse(), 202401L, 202402L);
        // Top is level 1 and Sub (level 2) hangs under it, so the card gets two level fields.
        DynamicObject top = save("fa_assetcategory", "id", 2L, "name", "Top", "level", 1, "applytype", "1");
        DynamicObject real = save("fa_card_real", "assetname", "Lathe", "org", book.get("org"),
                "assetcat", save("fa_assetcategory", "id", 1L, "number", "CAT", "name", "Sub", "level", 2, "parent", top, "applytype", "1"));
        card(book, "C1", "C", 202401L, 100, "realcard", real);
        FormView page = qingPage("fa_qing_asset_list", param("q_org", many(book.getDynamicObject("org")), "depreuse", depreuse(),
                "q_period", period(202402L), "periodtype", periodType()), columns("number", "originalval", "realcard", "assetcat", "currency"));
        QingMeta meta = page.qingMeta();
        // The realcard and assetcat columns are hidden (marked *) while their parts appear as
        // separate fields, alongside one field per category level.
        assertEquals("assetcat*,assetcatlevel1,assetcatlevel2,number,originalval,realcard*,realcard.assetcat.applytype,realcard.assetcat.name,realcard.assetname",
                meta.getColumns().stream().map(f -> f.getKey() + (f.isHide() ? "*" : "")).sorted().collect(Collectors.joining(",")));
        QingData data = page.qingData(1, 10);
        Object[] row = data.getRows().get(0);
        // Apply type "1" shows as its display name, and the levels resolve to Top then Sub.
        assertEquals("C1/Lathe/固定资产/Top/Sub", row[data.getDataindex().get("number")] + "/" + row[data.getDataindex().get("realcard.assetname")] + "/"
                + row[data.getDataindex().get("realcard.assetcat.applytype")] + "/" + row[data.getDataindex().get("assetcatlevel1")] + "/"
                + row[data.getDataindex().get("assetcatlevel2")]);
        // There is only one card, so starting at 2 returns nothing.
        assertEquals(0, page.qingData(2, 10).getRows().size());
    }
}

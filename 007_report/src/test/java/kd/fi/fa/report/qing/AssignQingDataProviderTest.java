/*
 * Tests the light-analysis page for depreciation allocation. The test stores base data, a card,
 * and two split details, one of org 100 with two split rows and one of org 300. It then opens the
 * page with a query for org 100 and six columns. It checks the field names in the page metadata,
 * the first page of rows with dimension values shown as number and name, and what a later start
 * returns.
 */
package kd.fi.fa.report.qing;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.fi.fa.test.FaSeed007;
import org.junit.jupiter.api.Test;

/** Light analysis of the depreciation allocation (page fa_qing_assgin, opened by the allocation report). */
class AssignQingDataProviderTest extends FaSeed007 {
    @Test
    void qingAllocationGivesSplitRowsWithDimensionAndBaseDataNames() {
        save("bos_entityobject", "id", "bos_costcenter", "name", "Cost centre");
        save("bos_costcenter", "id", 501L, "number", "CC1", "name", "Sales");
        save("bos_costcenter", "id", 502L, "number", "CC2", "name", "Plant");
        save("bos_assistantdata_detail", "id", 901L, "number", "P1", "name", "Alpha", "group", save("bos_assistantdatagroup", "id", 900L, "name", "Project"));
        // Both split details point at the same card; only their org differs.
        DynamicObject cat = save("fa_assetcategory", "id", 1L, "name", "Cars", "level", 1), duty = save("bos_org_duty", "id", 5L, "name", "Duty");
        DynamicObject fin = save("fa_card_fin", "id", 21L, "number", "A1", "originalval", new java.math.BigDecimal(100));
        DynamicObject real = save("fa_card_real", "id", 11L, "billno", "B1", "number", "A1", "assetname", "Lathe");
        // the split of org 100 (two rows with their dimensions) and one of org 300
        DynamicObject split = make("fa_depresplitdetail", "realcard", real, "period", period(202401L), "org", org(100L), "depreuse", depreuse(),
                "assetcat", cat, "fincard", fin), other = make("fa_depresplitdetail", "realcard", real, "period", period(202401L), "org", org(300L),
                "depreuse", depreuse(), "assetcat", cat, "fincard", fin);
        // The first split row has both a cost centre and a project; the second has only a cost
        // centre, so its project field comes out null.
        DynamicObject first = row(split, "assentry", "orgduty", duty, "splitamount", 60);
        row(first, "asssubentry", "asstype", "bos_costcenter", "assid", 501L);
        row(first, "asssubentry", "asstype", "900", "assid", 901L);
        row(row(split, "assentry", "orgduty", duty, "splitamount", 40), "asssubentry", "asstype", "bos_costcenter", "assid", 502L);
        row(row(other, "assentry", "orgduty", duty, "splitamount", 9), "asssubentry", "asstype", "bos_costcenter", "assid", 502L);
        store(split);
        store(other);
        // The columns are reused from the card-list test, with captions in upper case.
        List<AbstractReportColumn> columns = FaQingAssetListDataProviderTest.columns("realnumber", "realcardname", "assetcat", "assperiod", "orgduty");
        ReportColumn orig = (ReportColumn) FaQingAssetListDataProviderTest.columns("finorig").get(0);
        // finorig reads originalval from the fin card through fid, which is why 100 appears in
        // each row.
        orig.setRefBasedataProp("fid");
        orig.setDisplayProp("originalval");
        columns.add(orig);
        kd.bos.mvc.form.FormView page = FaQingAssetListDataProviderTest.qingPage("fa_qing_assgin", param("q_org", org(100L), "depreuse", depreuse(),
                "period_start", period(202401L), "period_end", period(202401L), "asstshowtype", "2"), columns);
        QingMeta meta = page.qingMeta();
        // Besides the given columns, the page adds one field per dimension type, the amount field,
        // and a field for the level-1 category.
        assertEquals("1级资产类别,ASSETCAT,ASSPERIOD,Cost centre,FINORIG,ORGDUTY,Project,REALCARDNAME,REALNUMBER,本期分摊金额", meta.getColumns().stream()
                .map(f -> f.getName().toString()).sorted().collect(Collectors.joining(",")));
        QingData data = page.qingData(1, 10);
        // Rows are sorted, so 40 comes before 60; org 300's amount of 9 is absent.
        assertEquals("A1/Lathe/Cars/202401/Duty/100/40/CC2,Plant/null/Cars|A1/Lathe/Cars/202401/Duty/100/60/CC1,Sales/P1,Alpha/Cars", data.getRows().stream()
                .map(r -> Arrays.stream(new String[] {"realnumber", "realcardname", "assetcat", "assperiod", "orgduty", "finorig", "monthdepre", "tp__bos_costcenter",
                        "tp__900", "assetcatlevel1"}).map(k -> r[data.getDataindex().get(k)] instanceof java.math.BigDecimal
                        ? String.valueOf(((java.math.BigDecimal) r[data.getDataindex().get(k)]).intValue()) : String.valueOf(r[data.getDataindex().get(k)]))
                        .collect(Collectors.joining("/"))).sorted().collect(Collectors.joining("|")));
        // Starting from 2 instead of 1 leaves one of the two rows, so the first argument acts as a
        // 1-based start row.
        assertEquals(1, page.qingData(2, 10).getRows().size());
    }
}

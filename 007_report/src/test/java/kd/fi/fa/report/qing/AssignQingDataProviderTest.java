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

/** Row F24: light analysis of the depreciation allocation (page fa_qing_assgin, opened by the allocation report). */
class AssignQingDataProviderTest extends FaSeed007 {
    @Test
    void qingAllocationGivesSplitRowsWithDimensionAndBaseDataNames() {
        save("bos_entityobject", "id", "bos_costcenter", "name", "Cost centre");
        save("bos_costcenter", "id", 501L, "number", "CC1", "name", "Sales");
        save("bos_costcenter", "id", 502L, "number", "CC2", "name", "Plant");
        save("bos_assistantdata_detail", "id", 901L, "number", "P1", "name", "Alpha", "group", save("bos_assistantdatagroup", "id", 900L, "name", "Project"));
        save("fa_assetcategory", "id", 1L, "name", "Cars", "level", 1);
        save("bos_org_duty", "id", 5L, "name", "Duty");
        save("fa_card_fin", "id", 21L, "number", "A1", "originalval", new java.math.BigDecimal(100));
        period(202401L);
        sql("insert into t_fa_depresplitdetail (fid, frealcardid, fperiodid, fdetailsid, forgid, fdepreuseid, fsplitdeptid, fassetcatid, ffincardid) "
                + "values (1, 11, 202401, 100, 100, 7, 0, 1, 21), (2, 11, 202401, 200, 300, 7, 0, 1, 21)");
        sql("insert into t_fa_depredetailentry (fentryid, fdetailsid, forgdutyid, fsplitamount) values (1001, 100, 5, 60), (1002, 100, 5, 40), (1003, 200, 5, 9)");
        sql("insert into t_fa_depredetailsubentry (fentryid, fasstype, fassid) values (1001, 'bos_costcenter', 501), (1001, '900', 901), "
                + "(1002, 'bos_costcenter', 502), (1003, 'bos_costcenter', 502)");
        sql("insert into t_fa_card_real (fid, fbillno, fnumber, fassetname) values (11, 'B1', 'A1', 'Lathe')");
        List<AbstractReportColumn> columns = FaQingAssetListDataProviderTest.columns("realnumber", "realcardname", "assetcat", "assperiod", "orgduty");
        ReportColumn orig = (ReportColumn) FaQingAssetListDataProviderTest.columns("finorig").get(0);
        orig.setRefBasedataProp("fid");
        orig.setDisplayProp("originalval");
        columns.add(orig);
        kd.bos.mvc.form.FormView page = FaQingAssetListDataProviderTest.qingPage("fa_qing_assgin", param("q_org", org(100L), "depreuse", depreuse(),
                "period_start", period(202401L), "period_end", period(202401L), "asstshowtype", "2"), columns);
        QingMeta meta = page.qingMeta();
        assertEquals("1级资产类别,ASSETCAT,ASSPERIOD,Cost centre,FINORIG,ORGDUTY,Project,REALCARDNAME,REALNUMBER,本期分摊金额", meta.getColumns().stream()
                .map(f -> f.getName().toString()).sorted().collect(Collectors.joining(",")));
        QingData data = page.qingData(1, 10);
        assertEquals("A1/Lathe/Cars/202401/Duty/100/40/CC2,Plant/null/Cars|A1/Lathe/Cars/202401/Duty/100/60/CC1,Sales/P1,Alpha/Cars", data.getRows().stream()
                .map(r -> Arrays.stream(new String[] {"realnumber", "realcardname", "assetcat", "assperiod", "orgduty", "finorig", "monthdepre", "tp__bos_costcenter",
                        "tp__900", "assetcatlevel1"}).map(k -> r[data.getDataindex().get(k)] instanceof java.math.BigDecimal
                        ? String.valueOf(((java.math.BigDecimal) r[data.getDataindex().get(k)]).intValue()) : String.valueOf(r[data.getDataindex().get(k)]))
                        .collect(Collectors.joining("/"))).sorted().collect(Collectors.joining("|")));
        assertEquals(1, page.qingData(2, 10).getRows().size());
    }
}

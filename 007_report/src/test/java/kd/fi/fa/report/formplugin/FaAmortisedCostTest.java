package kd.fi.fa.report.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.fi.fa.test.FaSeed007;
import org.junit.jupiter.api.Test;

/** The amortised cost (lease liability) report fa_amortised_cost_report and its aging ranges. */
class FaAmortisedCostTest extends FaSeed007 {
    static final String F = "fa_amortised_cost_report";

    /** Org 100's asset book and lease initialisation (202401..202403). */
    static ReportView open() {
        period(202402L);
        book(100L, depreuse(), 202401L, 202403L);
        save("fa_lease_init", "org", org(100L), "startperiod", period(202401L), "curperiod", period(202403L), "periodtype", periodType(),
                "systemswitchday", java.sql.Date.valueOf("2024-01-01"));
        kd.bos.context.RequestContext.get().setOrgId(100L);
        return view(F);
    }

    static String aging(ReportView view) {
        return view.getModel().getEntryEntity("agingentity").stream().map(r -> r.getString("overdueage")).collect(Collectors.joining("|"));
    }

    @Test
    void agingRangesFollowTheYearsTyped() {
        ReportView view = open();
        assertEquals("0 - 1|1 - 不设置", aging(view));
        assertEquals("202403/false", ((DynamicObject) view.getModel().getValue("q_period_select")).getPkValue() + "/" + view.visible.get("periodtype"));
        // editing the last row closes it and appends an open-ended row
        view.entryRowClick("agingentity", 1);
        view.getModel().setValue("bar_year", 3, 1);
        assertEquals("0 - 1|1 - 3|3 - 不设置", aging(view));
        // a year not between its neighbours, a negative one or one not above the previous row's is refused and restored
        view.entryRowClick("agingentity", 1);
        view.getModel().setValue("bar_year", 1, 1);
        view.getModel().setValue("bar_year", -2, 1);
        view.entryRowClick("agingentity", 2);
        view.getModel().setValue("bar_year", 2, 2);
        assertEquals("3/0/0 - 1|1 - 3|3 - 不设置", view.getModel().getValue("bar_year", 1) + "/" + view.getModel().getValue("bar_year", 2) + "/" + aging(view));
        assertEquals("[填入年数必须大于上一行年数且小于下一行年数，请重新设置。, 年数不能为负数，请重新设置。, 本行设置的年数应大于上一行设置的年数。]",
                view.notifications.toString());
        // a year above the previous row's is taken when the next row is the open-ended last one
        view.entryRowClick("agingentity", 1);
        view.getModel().setValue("bar_year", 2, 1);
        assertEquals("0 - 1|1 - 2|2 - 不设置", aging(view));
        view.entryRowClick("agingentity", 2);
        view.getModel().setValue("bar_year", 5, 2);
        view.entryRowClick("agingentity", 1);
        view.getModel().setValue("bar_year", 4, 1);
        assertEquals("0 - 1|1 - 4|4 - 5|5 - 不设置", aging(view));
        // a deleted row's follower is relabelled from the row above; row 0 cannot be deleted
        view.getModel().deleteEntryRow("agingentity", 1);
        assertEquals("0 - 1|1 - 5|5 - 不设置", aging(view));
        view.entryRowClick("agingentity", 0);
        assertEquals("不能删除第一行预置账龄数据", assertThrows(KDBizException.class, () -> view.invokeOperation("deleteentry")).getMessage());
        view.entryRowClick("agingentity", 2);
        view.getModel().setValue("bar_year", 0, 2);
        assertEquals("0 - 1|1 - 5|", aging(view));
        // the emptied row is refused by the search also when another row has focus
        contract("LC1");
        view.entryRowClick("agingentity", 0);
        assertFalse(view.search());
        assertEquals("到期租赁负债有空值，请删除空行或填写对应年数后查询。", view.notifications.get(view.notifications.size() - 1));
    }

    /** A current audited new lease contract of org 100 (account date in January), settled in 202402 and 202403. */
    static DynamicObject contract(String number, Object... kv) {
        DynamicObject c = save("fa_lease_contract", "number", number, "org", org(100L), "isexempt", false, "status", "C", "sourcetype", "A",
                "accountdate", java.sql.Date.valueOf("2024-01-15"), "isbak", false, "version", "20240115", "leaseenddate", java.sql.Date.valueOf("2030-12-31"),
                "settlesharesrcid", 0L, "currency", 1L);
        store(set(c, "masterid", c.getPkValue()));
        store(set(c, kv));
        sql("insert into t_fa_lease_rent_settle (fleasecontractid, forgid, famortizationperiodid, frent, finterest, fendleaseliab, fsourcetype, finterestdays) "
                + "values (?, 100, 202402, 10, 4, 900, 'A', 29), (?, 100, 202403, 10, 3, 893, 'A', 31)", c.getPkValue(), c.getPkValue());
        return c;
    }

    @Test
    void amortisedCostReportGivesEachContractsLiabilityMovement() {
        ReportView view = open();
        for (String k : new String[] {"startleaseliab", "leaseamountchg", "istermination"}) {
            kd.bos.entity.report.ReportColumn c = new kd.bos.entity.report.ReportColumn();
            c.setFieldKey(k);
            view.getReportList().getColumns().add(c);
        }
        DynamicObject lc1 = contract("LC1");
        contract("LC2", "leaseenddate", java.sql.Date.valueOf("2024-03-10"));
        // LC1 changed in February: its row shows the contract version after the change
        DynamicObject changed = save("fa_lease_contract", "number", "LC1", "masterid", lc1.getPkValue(), "isbak", true, "version", "1");
        save("fa_lease_change_bill", "org", org(100L), "leasecontract", lc1, "aftcontract", changed, "billstatus", "C",
                "effectivedate", java.sql.Date.valueOf("2024-02-01"), "amortizationdate", java.sql.Date.valueOf("2024-02-01"));
        assertTrue(view.search());
        DynamicObjectCollection rows = ((ReportListModel) view.getReportList().getReportModel()).getRows();
        assertEquals(changed.getPkValue(), rows.get(0).getDynamicObject("leasecontract").getPkValue());
        assertEquals("LC1:900/893/10/3/0", rows.stream().map(r -> r.getDynamicObject("leasecontract").getString("number") + ":"
                + Arrays.stream(new String[] {"startleaseliab", "endleaseliab", "rent", "interest", "leaseamountchg"}).map(k -> String.valueOf(r.getBigDecimal(k).intValue()))
                .collect(Collectors.joining("/"))).collect(Collectors.joining("|")));
        // with the open-ended aging row deleted the last range ends in a year that has no periods yet
        view.getModel().deleteEntryRow("agingentity", 1);
        assertTrue(view.search());
        assertEquals(893, ((ReportListModel) view.getReportList().getReportModel()).getRows().get(0).getBigDecimal("0 - 1").intValue());
        // an org whose lease initialisation has no switch day is passed over
        save("fa_lease_init", "org", org(200L), "startperiod", period(202401L), "curperiod", period(202403L), "periodtype", periodType());
        view.getModel().setValue("q_org", new Long[] {100L, 200L});
        assertTrue(view.search());
        assertEquals(893, ((ReportListModel) view.getReportList().getReportModel()).getRows().get(0).getBigDecimal("endleaseliab").intValue());
        // a terminated contract needs its clear bill; no org is refused
        contract("LC3", "leaseterminationdate", java.sql.Date.valueOf("2024-02-10"));
        view.getModel().setValue("q_includetermination", true);
        assertTrue(assertThrows(KDBizException.class, view::search).getMessage().contains("有租赁终止日但是无对应清理单"));
        view.getModel().setValue("q_org", new Long[0]);
        assertFalse(view.search());
        assertEquals("请先选择核算组织。", view.notifications.get(view.notifications.size() - 1));
    }

    /** An org that switched to the system in an earlier year: the year totals are the settled ones, with no initial values. */
    @Test
    void anOrgSwitchedInAnEarlierYearKeepsItsSettledYearTotals() {
        ReportView view = open();
        DynamicObject init = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("fa_lease_init", "org,systemswitchday",
                new kd.bos.orm.query.QFilter("org", "=", 100L).toArray());
        store(set(init, "systemswitchday", java.sql.Date.valueOf("2023-12-01")));
        contract("LC1", "addupyearrent", java.math.BigDecimal.ONE, "addupyearinterest", java.math.BigDecimal.ONE);
        assertTrue(view.search());
        DynamicObject row = ((ReportListModel) view.getReportList().getReportModel()).getRows().get(0);
        assertEquals("20/7", row.getBigDecimal("rptaddupyearrent").intValue() + "/" + row.getBigDecimal("rptaddupyearinterest").intValue());
    }

    /** Light analysis of the report (page fa_qing_amortised_cost), opened with the report's query and columns. */
    @Test
    void qingAmortisedCostGivesTheFormsFiguresPerContract() {
        open();
        contract("LC1");
        java.util.List<kd.bos.entity.report.AbstractReportColumn> columns = new java.util.ArrayList<>();
        for (String k : new String[] {"leasecontract", "endleaseliab", "rent", "startleaseliab", "leaseamountchg", "contractno"}) {
            kd.bos.entity.report.ReportColumn c = new kd.bos.entity.report.ReportColumn();
            c.setFieldKey(k);
            c.setCaption(new kd.bos.dataentity.entity.LocaleString(k.toUpperCase()));
            if (k.equals("contractno")) {
                c.setRefBasedataProp("leasecontract");
                c.setDisplayProp("number");
            }
            columns.add(c);
        }
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("fa_qing_amortised_cost");
        p.setCustomParam("queryparam", kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(param("q_org", many(org(100L)),
                "q_period_select", period(202403L), "OVERDUERANGE", java.util.List.of("0 - 1", "1 - 不设置"))));
        p.setCustomParam("columns", kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(columns));
        kd.bos.mvc.form.FormView page = kd.bos.mvc.form.FormView.open(p);
        assertEquals("0 - 1,1 - 不设置,endleaseliab,leaseamountchg,leasecontract*,number,rent,startleaseliab", page.qingMeta().getColumns().stream()
                .map(c -> c.getKey() + (c.isHide() ? "*" : "")).sorted().collect(Collectors.joining(",")));
        kd.bos.entity.qing.QingData data = page.qingData(1, 10);
        Object[] row = data.getRows().get(0);
        assertEquals("LC1:900/893/10/0", row[data.getDataindex().get("number")] + ":" + Arrays.stream(new String[] {"startleaseliab", "endleaseliab", "rent",
                "leaseamountchg"}).map(k -> String.valueOf(((java.math.BigDecimal) row[data.getDataindex().get(k)]).intValue())).collect(Collectors.joining("/")));
        assertEquals(0, page.qingData(2, 10).getRows().size());
    }
}

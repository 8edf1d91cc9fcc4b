/*
 * Covers three lease calculations. FaLeaseDebitBalanceGenerator builds debit balances from
 * interest-detail rows at and after a cutoff period. InterestDetailGenerator4LeaseChange builds a
 * day-by-day interest schedule from a change date. CardGenerateHelper.generateFinCard builds a
 * finance card for a real card sourced from an initial lease contract. The day and dec helpers
 * turn text into dates and decimals for the seeded rows. Each expected figure is tied to its
 * inputs below.
 */
package kd.fi.fa.business.lease;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.cardgenerate.CardGenerateHelper;
import kd.fi.fa.test.FaSeed001;

/** Lease debit balances, interest detail from a lease change, fin cards of initial lease contracts. */
public class LeaseCalcTest extends FaSeed001 {

    /**
     * Takes text in the form yyyy-mm-dd; java.sql.Date.valueOf throws IllegalArgumentException for
     * any other format.
     */
    static java.util.Date day(String ymd) {
        return java.sql.Date.valueOf(ymd);
    }

    static BigDecimal dec(String v) {
        return new BigDecimal(v);
    }

    @Test
    void debitBalancesSumLaterPeriodsUpToCutoff() {
        DynamicObject detail = make("fa_interest_detail", "org", make("bos_org", "id", 100L), "currency",
                make("bd_currency", "id", 1L), "leasecontract", make("fa_lease_contract", "id", 5L, "masterid", 5L));
        // Each row gives a period id, date, interest, and a latest flag. The second row for period
        // 2 (99 on 2024-02-10) is not latest.
        Object[][] rows = {{1L, "2024-01-31", "10", true}, {2L, "2024-02-29", "20", true}, {2L, "2024-02-10", "99", false},
                {3L, "2024-03-31", "30", true}};
        for (Object[] r : rows) {
            DynamicObject row = detail.getDynamicObjectCollection("detailentry").addNew();
            row.set("amortizationperiod", make("bd_period", "id", r[0]));
            row.set("date", day((String) r[1]));
            row.set("leaseliabint", dec((String) r[2]));
            row.set("leaseliabpay", dec("100"));
            row.set("sourcetype", "A");
            row.set("latestdata", r[3]);
        }
        // With cutoff 2, the list comes back in descending order. Period 3 has nothing after it,
        // so its balance is 0. Period 2 sums the later period's 30 interest and 100 payment.
        Map<String, Object> res = new FaLeaseDebitBalanceGenerator(detail, 2L).genLeaseDebitBalance();
        assertEquals(2L, res.get("minAmortizationperiodId"));
        List<DynamicObject> list = (List<DynamicObject>) res.get("leaseDebitBalanceList");
        assertEquals(2, list.size());
        assertEquals(3L, list.get(0).getLong("amortizationperiod"));
        assertEquals(0, BigDecimal.ZERO.compareTo(list.get(0).getBigDecimal("interestbalance")));
        assertEquals(0, dec("30").compareTo(list.get(1).getBigDecimal("interestbalance")));
        assertEquals(0, dec("100").compareTo(list.get(1).getBigDecimal("leaseliaboribalbance")));
        // The deadline is the date of the latest row of period 2, 2024-02-29, not 2024-02-10.
        assertEquals(day("2024-02-29"), list.get(1).getDate("deadlinedate"));
    }

    @Test
    void interestDetailFromChangeEffectiveDate() {
        // A daily discount rate of 0.01 is expected to become a daily rate of 0.0001, i.e. 0.01 /
        // 100, with amounts kept at 2 decimals.
        DynamicObject contract = make("fa_lease_contract", "number", "L-1", "org", obj("bos_org", "id", 100L),
                "currency", make("bd_currency", "amtprecision", 2), "isexempt", false, "dailydiscountrate", dec("0.01"),
                "leaseenddate", day("2024-03-05"));
        Object[][] plan = {{"2024-03-01", "50", "50"}, {"2024-03-05", "990", "1000"}};
        for (Object[] p : plan) {
            DynamicObject row = contract.getDynamicObjectCollection("payplanentryentity").addNew();
            row.set("planpaydate", day((String) p[0]));
            row.set("presentvalue", dec((String) p[1]));
            row.set("unpaidrent", dec((String) p[2]));
        }
        // The change date, 2024-03-03, is after the 2024-03-01 payment. So the opening balance is
        // 990, the present value of the 2024-03-05 payment, and there are three daily rows up to
        // the lease end.
        InterestDetailGenerator4LeaseChange gen = new InterestDetailGenerator4LeaseChange(contract, day("2024-03-03"),
                make("fa_interest_detail"));
        DynamicObject detail = gen.generate4LeaseChange();
        assertEquals(0, dec("0.0001").compareTo(detail.getBigDecimal("dailyrate")));
        DynamicObjectCollection rows = detail.getDynamicObjectCollection("detailentry");
        assertEquals(3, rows.size());
        assertEquals(0, dec("990").compareTo(rows.get(0).getBigDecimal("beginbalance")));
        // 990 × 0.0001 = 0.099, which rounds to 0.10 at 2 decimals.
        assertEquals(0, dec("0.10").compareTo(rows.get(0).getBigDecimal("leaseliabint")));
        // The last row takes 9.80 of interest and closes at 0 against the 1000 unpaid rent.
        assertEquals(0, dec("9.80").compareTo(rows.get(2).getBigDecimal("leaseliabint")));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(2).getBigDecimal("endbalance")));
        // The change generator refuses plain generate with a KDBizException.
        assertEquals("用于租赁变更的计息明细生成器不支持正常生成计息明细。",
                assertThrows(KDBizException.class, gen::generate).getMessage());
    }

    @Test
    void finCardOfInitialLeaseContract() {
        depreBook();
        DynamicObject sys = load("fa_depresystem", 51L);
        // A 5% residual rate on the seeded depreciation system gives 1200 × 5% = 60 of expected
        // residual value.
        sys.getDynamicObjectCollection("assetpolicy_entry").get(0).set("netresidualvalrate", dec("5"));
        ORM.create().save(new DynamicObject[] {sys});
        // The generated card is expected to use this method.
        DynamicObject dayMethod = obj("fa_depremethod", "type", "51");
        DynamicObject contract = obj("fa_lease_contract", "leaseassets", dec("1200"), "depremonths", 24L,
                "accountdate", day("2024-01-15"), "sysswitchdate", day("2024-03-01"), "assetsaccumdepre", dec("100"),
                "hasdepremonths", 2L, "assetsaddupyeardepre", dec("100"), "depretype", "B", "leaseliabori", dec("1300"),
                "leaseliab", dec("1200"));
        // The real card points back to the contract through the source entity name and source bill
        // id, with source flag INITLEASECONTRACT.
        DynamicObject real = obj("fa_card_real", "number", "L-61", "org", load("bos_org", 100L), "assetcat",
                load("fa_assetcategory", 31L), "sourceflag", "INITLEASECONTRACT", "srcbillentityname", "fa_lease_contract",
                "srcbillid", contract.getPkValue());
        CardGenerateHelper.generateFinCard(Collections.singletonList(real));

        DynamicObject fin = QueryServiceHelper.queryOne("fa_card_fin", "originalval,preusingamount,finaccountdate,"
                + "preresidualval,networth,netamount,noconfirmfincost,depremethod", new QFilter[] {new QFilter("number", "=", "L-61")});
        // The original value comes from leaseassets, 1200. The account date is the switch date,
        // 2024-03-01, not the 2024-01-15 account date. The net worth is 1200 − 100 accumulated =
        // 1100. The unconfirmed finance cost is 1300 − 1200 = 100.
        assertEquals(0, dec("1200").compareTo(fin.getBigDecimal("originalval")));
        assertEquals(24, fin.getInt("preusingamount"));
        assertEquals(day("2024-03-01"), fin.getDate("finaccountdate"));
        assertEquals(0, dec("60").compareTo(fin.getBigDecimal("preresidualval")));
        assertEquals(0, dec("1100").compareTo(fin.getBigDecimal("networth")));
        assertEquals(0, dec("1100").compareTo(fin.getBigDecimal("netamount")));
        assertEquals(0, dec("100").compareTo(fin.getBigDecimal("noconfirmfincost")));
        assertEquals(dayMethod.getPkValue(), fin.get("depremethod"));
    }
}

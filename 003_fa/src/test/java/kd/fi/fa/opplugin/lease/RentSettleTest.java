/*
 * Checks rent settlement of lease contracts. The generaterentsettle operation validates contract
 * state under a per-contract mutex, and FaRentSettle writes amortization rows to
 * fa_lease_rent_settle. contract() saves and submits a contract so that submit fills in the
 * liability before the settlement runs. Expected rows are compared as
 * rent/interest/principal/begin/end/period strings in settle date order.
 */
package kd.fi.fa.opplugin.lease;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaMutexRequireUtil;
import kd.fi.fa.test.FaSeed003;

/** The pre-check of generating amortization and interest, and the rent settlement itself. */
class RentSettleTest extends FaSeed003 {
    static final String LC = "fa_lease_contract";

    @Test
    void generateRentSettleChecksContractState() {
        // The passing state is audited (C), business status A and no settlement yet (A).
        DynamicObject c = save(LC, "number", "LC1", "status", "C", "bizstatus", "A", "rentsettlestatus", "A");
        assertTrue(op("generaterentsettle", LC, c).isSuccess());
        // the first run still holds the contract's mutex
        assertEquals("当前合同正在计息，请稍后再试。", msgs(op("generaterentsettle", LC, c)));
        // Release uses the same entity, ids and two keys as the operation. With different keys,
        // the contract would stay locked.
        FaMutexRequireUtil.batchRelease(LC, Set.of((Long) c.getPkValue()), "leaseContractRentSettle", "generateRentSettle");
        // This contract breaks all three rules, so all three messages come back in order.
        DynamicObject bad = save(LC, "number", "LC2", "status", "A", "bizstatus", "B", "rentsettlestatus", "C");
        assertEquals("合同审核状态为未审核，操作失败。\n已终止的合同不能计息。\n合同已生成摊销与计息数据，不能重复生成。",
                msgs(op("generaterentsettle", LC, bad)));
        // a rejected contract's mutex is released again
        assertEquals(1, FaMutexRequireUtil.requireMutexBatch(LC, Set.of((Long) bad.getPkValue()), "leaseContractRentSettle",
                "generateRentSettle").size());
    }

    /** Paid in advance from 2024-01-01 (submit gives the liability), plus one payment before the start. */
    DynamicObject contract() {
        // The confirm date is 2024-01-01 and the daily rate 0.01. Of the four 300 payments, only
        // the one on 2023-12-20 falls before the start.
        DynamicObject c = obj(LC, "number", "LC1", "org", org(1L), "sourcetype", "A", "dailydiscountrate", dec("0.01"),
                "initconfirmdate", d("2024-01-01"));
        for (String day : new String[]{"2023-12-20", "2024-01-01", "2024-01-31", "2024-03-01"}) {
            row(c, "payplanentryentity", "planpaydate", d(day), "unpaidrent", 300);
        }
        save(c);
        assertTrue(op("submit", LC, c).isSuccess());
        return load(LC, c.getPkValue());
    }

    @Test
    void rentSettleSavesAmortizationRows() {
        // Lease initialization with no current period. Periods exist only for 2024/1 and 2024/3.
        save("fa_lease_init", "org", org(1L), "periodtype", periodType());
        period(2024, 1);
        period(2024, 3);
        DynamicObject c = contract();
        // Submit discounts the three payments from 2024-01-01 on, 900 in total, to 897.31.
        assertEquals(0, dec("897.31").compareTo(c.getBigDecimal("leaseliab")));
        new FaRentSettle(null, c).rentSettle();
        // In 202401 the two January payments give rent 600. Interest is 1.79 and principal 600 -
        // 1.79 = 598.21, which leaves 897.31 - 598.21 = 299.1. In 202403, 300 - 0.9 = 299.1 clears
        // the liability to 0.
        assertEquals(List.of("600/1.79/598.21/897.31/299.1/202401", "300/0.9/299.1/299.1/0/202403"),
                QueryServiceHelper.query("fa_lease_rent_settle", "rent,interest,principal,beginleaseliab,endleaseliab,amortizationperiod",
                        new QFilter[]{new QFilter("leasecontract", "=", c.getPkValue())}, "settledate").stream()
                        .map(r -> Stream.of("rent", "interest", "principal", "beginleaseliab", "endleaseliab")
                                .map(f -> r.getBigDecimal(f).stripTrailingZeros().toPlainString()).collect(Collectors.joining("/"))
                                + "/" + r.getLong("amortizationperiod")).collect(Collectors.toList()));
        // a liability of 0 gives a row without interest
        DynamicObject zero = contract();
        // With the liability forced to 0, rentSettle throws the negative-amount message instead of
        // saving rows.
        zero.set("leaseliab", 0);
        assertEquals("租金、利息费用、本金、期末租赁负债存在负数情况，请检查。",
                assertThrows(RuntimeException.class, () -> new FaRentSettle(null, zero).rentSettle()).getMessage());
        // A null contract throws before any computation.
        assertEquals("合同数据为空，不能继续做结算，请检查。",
                assertThrows(RuntimeException.class, () -> new FaRentSettle(null, null).rentSettle()).getMessage());
    }
}

package kd.fi.fa.opplugin.lease;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.utils.FaMutexRequireUtil;
import kd.fi.fa.test.FaSeed003;

/** E19-E20: the pre-check of generating amortization and interest, and the rent settlement itself. */
class RentSettleTest extends FaSeed003 {
    static final String LC = "fa_lease_contract";

    @Test
    void generateRentSettleChecksContractState() {
        DynamicObject c = save(LC, "number", "LC1", "status", "C", "bizstatus", "A", "rentsettlestatus", "A");
        assertTrue(op("generaterentsettle", LC, c).isSuccess());
        // the first run still holds the contract's mutex
        assertEquals("当前合同正在计息，请稍后再试。", msgs(op("generaterentsettle", LC, c)));
        FaMutexRequireUtil.batchRelease(LC, Set.of((Long) c.getPkValue()), "leaseContractRentSettle", "generateRentSettle");
        DynamicObject bad = save(LC, "number", "LC2", "status", "A", "bizstatus", "B", "rentsettlestatus", "C");
        assertEquals("合同审核状态为未审核，操作失败。\n已终止的合同不能计息。\n合同已生成摊销与计息数据，不能重复生成。",
                msgs(op("generaterentsettle", LC, bad)));
        // a rejected contract's mutex is released again
        assertEquals(1, FaMutexRequireUtil.requireMutexBatch(LC, Set.of((Long) bad.getPkValue()), "leaseContractRentSettle",
                "generateRentSettle").size());
    }

    DynamicObject contract(Object leaseLiab) {
        DynamicObject c = obj(LC, "number", "LC1", "org", org(1L), "leaseliab", leaseLiab, "dailydiscountrate", dec("0.01"),
                "leasetermstartdate", d("2024-01-01"));
        row(c, "payplanentryentity", "planpaydate", d("2024-01-31"), "unpaidrent", 300);
        row(c, "payplanentryentity", "planpaydate", d("2024-03-01"), "unpaidrent", 300);
        save(c);
        return c;
    }

    @Test
    void rentSettleSavesAmortizationRows() {
        save("fa_lease_init", "org", org(1L), "periodtype", periodType());
        period(2024, 3);
        DynamicObject c = contract(1000);
        new FaRentSettle("202402", c).rentSettle();
        DynamicObject[] rows = BusinessDataServiceHelper.load("fa_lease_rent_settle",
                "rent,interest,principal,beginleaseliab,endleaseliab,amortizationperiod", new QFilter[]{new QFilter("leasecontract", "=", c.getPkValue())});
        assertEquals(1, rows.length);
        assertEquals(0, dec(703).compareTo(rows[0].getBigDecimal("beginleaseliab")));
        assertEquals(0, dec("2.11").compareTo(rows[0].getBigDecimal("interest")));
        assertEquals(0, dec("297.89").compareTo(rows[0].getBigDecimal("principal")));
        assertEquals(0, dec("405.11").compareTo(rows[0].getBigDecimal("endleaseliab")));
        assertEquals(202403L, rows[0].getLong("amortizationperiod.id"));
        // a liability of 0 gives negative amounts
        assertEquals("租金、利息费用、本金、期末租赁负债存在负数情况，请检查。",
                assertThrows(RuntimeException.class, () -> new FaRentSettle(null, contract(0)).rentSettle()).getMessage());
        assertEquals("合同数据为空，不能继续做结算，请检查。",
                assertThrows(RuntimeException.class, () -> new FaRentSettle(null, null).rentSettle()).getMessage());
    }
}

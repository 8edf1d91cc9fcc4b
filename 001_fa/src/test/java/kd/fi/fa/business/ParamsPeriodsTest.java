/*
 * Checks bill-parameter and app-parameter lookups with their fallbacks, then checks
 * accounting-period helpers against periods seeded through FaSeed001. The first test stores two
 * bill-parameter rows and one app parameter, then reads each back with and without a match. The
 * second seeds three periods sharing one type and one period of another type. It then checks the
 * previous period, an inclusive id range, the first period of the year, lookup by date, and the
 * refusal of a null period type.
 */
package kd.fi.fa.business;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaFindPeriodHelper;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.test.FaSeed001;

/** Bill / app parameters and accounting-period lookups. */
public class ParamsPeriodsTest extends FaSeed001 {

    @Test
    void billAndAppParametersWithDefaults() {
        // The row for org 100 has a blank entity and the text "500". getIntegerValue for org 100
        // must parse it to 500, while queryOne for org 101 finds no row and returns the supplied
        // default "7".
        obj("fa_billparam", "org", 100L, "depreuse", 0L, "entity", " ", "param", "depre.forecast.query.max", "value", "500",
                "enable", true);
        // This row is stored under org 0 with entity fa_change_dept. The test expects it to be
        // found by that entity with a null org, and expects false when no entity is passed.
        obj("fa_billparam", "org", 0L, "depreuse", 0L, "entity", "fa_change_dept", "param", "flag", "value", "true",
                "enable", true);
        assertEquals(500, FaBillParamUtils.getIntegerValue(100L, null, null, "depre.forecast.query.max"));
        assertEquals("7", FaBillParamUtils.queryOne(101L, null, null, "depre.forecast.query.max", "7"));
        assertTrue(FaBillParamUtils.getBooleanValue(null, null, "fa_change_dept", "flag"));
        assertFalse(FaBillParamUtils.getBooleanValue(null, null, null, "flag"));

        // The app parameter is set for 7301 only, so reading 7302 must fall back to the default
        // "1".
        SystemParamServiceHelper.setAppParameter(SystemParamHelper.FA_APP_ID, 7301L, "futurechangesystemparameter", "2");
        assertEquals("2", SystemParamHelper.getStringParam("futurechangesystemparameter", 7301L, "1"));
        assertEquals("1", SystemParamHelper.getStringParam("futurechangesystemparameter", 7302L, "1"));
    }

    @Test
    void periodNeighboursRangesAndDateSearch() {
        // The second argument, 9, is the value later given to FaFindPeriodHelper. 202304 uses 8,
        // so it must not count as a neighbour of the type-9 periods.
        DynamicObject jan = period(202401L, 9L, 2024, 1);
        period(202402L, 9L, 2024, 2);
        DynamicObject mar = period(202403L, 9L, 2024, 3);
        period(202304L, 8L, 2023, 4);
        assertEquals(202402L, FaPeriodUtils.getPreviousPeriodId(202403L, 9L));
        // 202401 is the earliest type-9 period, so there is no predecessor and the expected result
        // is -1.
        assertEquals(-1L, FaPeriodUtils.getPreviousPeriodId(202401L, 9L));
        // The range includes both ends: 202401 to 202403 yields three ids.
        assertEquals(Arrays.asList(202401L, 202402L, 202403L), FaPeriodUtils.getPeriodIdByRange(202401L, 202403L));
        assertEquals(jan.getPkValue(), FaPeriodUtils.getFirstYearPeriod(202403L).getPkValue());
        FaFindPeriodHelper finder = new FaFindPeriodHelper(9L);
        assertEquals(202403L, finder.findPeriodIdByDate(mar.getDate("begindate")));
        // A null period type id is rejected in the constructor, before any lookup, with a
        // RuntimeException carrying the shown message.
        assertEquals("期间类型id不能为null。", assertThrows(RuntimeException.class, () -> new FaFindPeriodHelper(null)).getMessage());
    }
}

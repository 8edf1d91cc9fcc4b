/*
 * Checks the save operations of depreciation policies, depreciation methods and depreciation uses,
 * several objects per call. policy(...) adds one row per asset category with the same method, and
 * method(...) builds year and period rate rows from int arrays. Each test sends one valid object
 * with invalid ones and asserts that exactly the valid one is stored, and that the messages appear
 * joined by newlines in input order.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** Saving depreciation policies, depreciation methods and depreciation uses. */
class PolicyMethodUseSaveTest extends FaSeed003 {

    /**
     * One policy row per category, all with the same method and current-month timing; passing a
     * category twice yields duplicate rows.
     */
    private static DynamicObject policy(DynamicObject org, DynamicObject method, DynamicObject... cats) {
        DynamicObject p = obj("fa_depresystem", "createorg", org, "number", "P");
        for (DynamicObject c : cats) {
            row(p, "assetpolicy_entry", "assetcat", c, "depremethod", method, "nodepre", false,
                    "depretime", "CUR_MONTH", "depreeffect", "CUR_MONTH");
        }
        return p;
    }

    @Test
    void savePolicyNeedsEveryCategoryOnceAndFittingMethodSettings() {
        DynamicObject org = org(1L), method = save("fa_depremethod", "number", "M1", "type", "1");
        DynamicObject a = save("fa_assetcategory", "number", "A", "enable", true, "createorg", org);
        DynamicObject a01 = save("fa_assetcategory", "number", "A01", "parent", a, "enable", true, "createorg", org);
        DynamicObject b = save("fa_assetcategory", "number", "B", "enable", true, "createorg", org);
        // good lists A01 and B and is accepted although the parent A is not listed.
        DynamicObject good = policy(org, method, a01, b);
        // partial lists only A, so B is reported as missing; the workload unit set on its row is
        // refused because method type 1 is not the workload method.
        DynamicObject partial = policy(org, method, a);
        partial.getDynamicObjectCollection("assetpolicy_entry").get(0).set("workloadunit", save("bd_measureunits", "number", "H"));
        // twice lists B twice and is refused with the duplicate-category message naming B.
        DynamicObject twice = policy(org, method, a, a01, b, b);

        OperationResult r = op("save", "fa_depresystem", good, partial, twice);

        assertEquals(1, r.getSuccessPkIds().size());
        assertNotNull(load("fa_depresystem", good.getPkValue()));
        assertEquals("请选择资产类别“B”。\n资产类别编码“A”，存在以下错误：非工作量法卡片，不允许录入工作量单位。\n存在重复的资产类别编码：[B]。", msgs(r));
    }

    /**
     * Each array is {year number, year rate, period rates...}; years goes into yeardepreamount,
     * and 0 there gives the enter-years message.
     */
    private static DynamicObject method(String type, int years, int[]... yearRates) {
        DynamicObject m = obj("fa_depremethod", "id", 0L, "type", type, "yeardepreamount", years);
        for (int[] y : yearRates) {
            DynamicObject yr = row(m, "entry_year", "yearnumber", y[0], "yeardeprerate", y[1]);
            for (int i = 2; i < y.length; i++) {
                row(yr, "entry_period", "perioddeprerate", y[i]);
            }
        }
        return m;
    }

    @Test
    void saveDepreMethodChecksYearAndPeriodRates() {
        // Valid: year 1 is 60 = 30 + 30, year 2 is 40 = 40, and the year rates sum to exactly 100.
        DynamicObject good = method("1", 2, new int[]{1, 60, 30, 30}, new int[]{2, 40, 40});
        OperationResult r = op("save", "fa_depremethod", good, method("1", 0),
                method("1", 2, new int[]{1, 70, 70}, new int[]{2, 40, 20, 10}), method("51", 0));

        assertEquals(1, r.getSuccessPkIds().size());
        assertEquals("请输入折旧年限\n第2年的期折旧率相加不等于该年的折旧率，请修改\n年折旧率合计值不能大于100%，请修改。\n"
                + "不允许新增类型为“按日”的折旧方法。", msgs(r));
    }

    @Test
    void saveDepreUseGuardsPresetAndTaxFlagOfUsedUse() {
        DynamicObject used = depreUse(11L, "used"), free = depreUse(12L, "free");
        // Referencing use 11 from a book is what locks its tax-depreciation flag; use 12 stays
        // free.
        save("fa_assetbook", "org", org(1L), "depreuse", used);
        used = load("fa_depreuse", 11L);
        used.set("taxdepre", true);
        free = load("fa_depreuse", 12L);
        free.set("taxdepre", true);

        OperationResult r = op("save", "fa_depreuse", used, free);

        // Only the referenced use is refused; the free use is stored with the flag on, and use 11
        // keeps it off.
        assertEquals("已被资产账簿引用，不允许开启/关闭“税务折旧”。", msgs(r));
        assertTrue(load("fa_depreuse", 12L).getBoolean("taxdepre"));
        assertFalse(load("fa_depreuse", 11L).getBoolean("taxdepre"));

        // A new use marked default is refused, since the default use is preset and unique; the
        // call is not a full success and yields this single message.
        r = op("save", "fa_depreuse", obj("fa_depreuse", "default", true), obj("fa_depreuse", "name", "x"));
        assertFalse(r.isSuccess());
        assertEquals("默认折旧用途由系统预置，全局唯一。", msgs(r));
    }
}

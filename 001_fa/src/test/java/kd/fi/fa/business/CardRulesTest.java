/*
 * Tests shared card and bill rules: policy lookup by asset category and card value calculations,
 * preset-life checks by depreciation method, change-item combinations, and discount-rate entry
 * order. Each test builds its own base data and calls the static helpers directly.
 */
package kd.fi.fa.business;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.CheckFaFinCardDataUtil;
import kd.fi.fa.business.validator.changeitem.ChangeItemSelectValidator;
import kd.fi.fa.business.validator.lease.DiscountRateValidator;
import kd.fi.fa.test.FaSeed001;

/** Card and bill rules other plug-ins call. */
public class CardRulesTest extends FaSeed001 {

    /**
     * Makes a category whose number and long number are equal, so the prefix lookups below work on
     * these strings.
     */
    DynamicObject cat(String number) {
        return obj("fa_assetcategory", "number", number, "longnumber", number);
    }

    @Test
    void policyRowByLongestCategoryPrefixAndCardValues() {
        // 01.01.07 matches both 01 and 01.01. The category 011 starts with the same characters as
        // 01 but is not under it.
        DynamicObject c01 = cat("01"), c0101 = cat("01.01"), c02 = cat("02"), leaf = cat("01.01.07"), c011 = cat("011");
        DynamicObject sys = make("fa_depresystem", "name", "Sys");
        DynamicObjectCollection pol = sys.getDynamicObjectCollection("assetpolicy_entry");
        pol.addNew().set("assetcat", c01);
        pol.get(0).set("netresidualvalrate", new BigDecimal("3"));
        pol.addNew().set("assetcat", c0101);
        pol.get(1).set("netresidualvalrate", new BigDecimal("5"));
        kd.bos.orm.ORM.create().save(new DynamicObject[] {sys});
        DynamicObject cur = obj("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject book = obj("fa_assetbook", "depresystem", sys, "basecurrency", cur);

        // The longest matching prefix wins: 01.01, rate 5, is used rather than 01, rate 3.
        assertEquals(0, new BigDecimal("5").compareTo(
                AssetPolicyUtil.getByBookAndCat(book.getPkValue(), leaf.getPkValue()).getBigDecimal("netresidualvalrate")));
        assertEquals("根据资产类别“02”在“Sys”下找不到折旧政策。", assertThrows(KDBizException.class,
                () -> AssetPolicyUtil.getByBookAndCat(book.getPkValue(), c02.getPkValue())).getMessage());
        // 011 finds no row, so a prefix match must end on a segment boundary.
        assertEquals("根据资产类别“011”在“Sys”下找不到折旧政策。", assertThrows(KDBizException.class,
                () -> AssetPolicyUtil.getByBookAndCat(book.getPkValue(), c011.getPkValue())).getMessage());

        DynamicObject card = make("fa_card_fin", "assetbook", book, "assetcat", leaf, "currency", cur,
                "originalval", new BigDecimal("1234.56"), "accumdepre", new BigDecimal("234.56"),
                "decval", new BigDecimal("100"), "netresidualvalrate", BigDecimal.ZERO);
        DynamicObjectWrapper w = new DynamicObjectWrapper(card);
        assertTrue(FinCardCalc.setCurrencyRate(w));
        // Card currency and book base currency are the same object here, so the rate is 1.
        assertEquals("1", card.getString("currencyrate"));
        // 1234.56 × 5% = 61.728, rounded to the currency's 2 places as 61.73.
        assertEquals(0, new BigDecimal("61.73").compareTo(FinCardCalc.setPreResidualVal(w, true, cur)));
        FinCardCalc.setNetWorth(w);
        // Net worth is original value minus accumulated depreciation: 1234.56 − 234.56 = 1000.
        assertEquals(0, new BigDecimal("1000").compareTo(card.getBigDecimal("networth")));
        // Net amount is net worth minus the impairment value decval: 1000 − 100 = 900.
        assertEquals(0, new BigDecimal("900").compareTo(FinCardCalc.setNetAmount(w)));
    }

    @Test
    void finCardLifeChecksByMethod() {
        // Type 5 is the method that needs a workload unit; type 1 must have none.
        DynamicObject workload = make("fa_depremethod", "type", "5"), average = make("fa_depremethod", "type", "1");
        DynamicObject unit = make("bd_measureunits", "precision", 1);
        // 10.5 has one decimal place, within the unit precision of 1, so no message is returned.
        assertTrue(CheckFaFinCardDataUtil.checkPreUsingAmountAndDepredAmount(workload, unit, new BigDecimal("10.5"),
                new BigDecimal("2"), "C1").isEmpty());
        Set<String> bad = CheckFaFinCardDataUtil.checkPreUsingAmountAndDepredAmount(workload, null,
                new BigDecimal("-1.25"), null, "C1");
        assertTrue(bad.containsAll(Arrays.asList("“C1”工作量法卡片需填写工作量单位。", "“C1”录入的预计寿命必需大于等于0。",
                "“C1”预计寿命精度2不允许超出单位精度0。")), bad.toString());
        assertTrue(CheckFaFinCardDataUtil.checkPreUsingAmountAndDepredAmount(average, unit, new BigDecimal("12"),
                new BigDecimal("1"), "C2").contains("资产编码为“C2”的卡片折旧方法为非工作量法，工作量单位应该为空，请检查。"));
        // A null asset number still yields messages rather than failing.
        assertFalse(CheckFaFinCardDataUtil.checkPreUsingAmountAndDepredAmount(average, null, new BigDecimal("12.5"),
                null, null).isEmpty());
    }

    @Test
    void changeItemAndDiscountRateRules() {
        DynamicObject topicReal = obj("fa_change_item", "number", "realaccountdate", "topic", "fa_card_real");
        DynamicObject use = obj("fa_change_item", "number", "usestatus", "topic", "fa_card_real");
        DynamicObject orig = obj("fa_change_item", "number", "originalval", "topic", "fa_card_fin");
        assertThrows(KDBizException.class, () -> ChangeItemSelectValidator.validate(
                new HashSet<>(Arrays.asList(topicReal.getPkValue(), use.getPkValue()))), "启用日期不能与使用状态组合变更。");
        // A realaccountdate change combined with an originalval change is allowed and must not
        // throw.
        ChangeItemSelectValidator.validate(new HashSet<>(Arrays.asList(topicReal.getPkValue(), orig.getPkValue())));
        DynamicObject bill = make("fa_change_dept");
        bill.getDynamicObjectCollection("changeitem").addNew().set("fbasedataid", orig);
        assertTrue(ChangeItemSelectValidator.hasOriginalChange(bill.getDynamicObjectCollection("changeitem")));
        assertFalse(ChangeItemSelectValidator.hasPreUsingAmountChange(bill.getDynamicObjectCollection("changeitem")));

        DynamicObject rate = make("fa_discountrate", "currency", make("bd_currency", "enable", false));
        DynamicObjectCollection rows = rate.getDynamicObjectCollection("entryentity");
        int seq = 1;
        // Terms 12, 24, 24, 6: row 3 repeats 24, and row 4 drops to 6.
        for (int term : new int[] {12, 24, 24, 6}) {
            DynamicObject r = rows.addNew();
            r.set("term", term);
            r.set("seq", seq++);
        }
        List<String> errors = DiscountRateValidator.validateForSave(rate);
        // The exact list has no entry for row 4, although 6 is below 24; the disabled currency
        // comes first.
        assertEquals(Arrays.asList("币种为禁用状态，不可使用。", "分录第3行：“期限（月）”必须大于上一行。"), errors);
    }
}

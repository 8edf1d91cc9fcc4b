/*
 * Three separate tests, each on its own seeded data. The first checks numbering by a registered
 * code rule, including that reading a number does not use it up. The second checks the asset-book,
 * real-card and currency-provider factories and their queries and updates. The third checks
 * BillFieldMappingConvertHelper copying fields from a source card to a target card, where a
 * mapping row is either an entity-field copy or a fixed value, and rows can be switched off.
 */
package kd.fi.fa.business.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.billmapping.BillFieldMappingConvertHelper;
import kd.fi.fa.business.coderule.CodeRuleService;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.dao.factory.FaListDataCurrencyProviderFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.test.FaSeed001;

/** Bill numbers, DAO factories and book DAO, field-mapping copy. */
public class DaoNumberMappingTest extends FaSeed001 {

    @Test
    void numberBillByCodeRule() {
        // The rule is registered for fa_change_dept with prefix BG and a serial length of 4. No
        // rule is registered for fa_clearbill, which is why the check for it reports false.
        CodeRuleInfo rule = new CodeRuleInfo();
        rule.setId("fa_change_dept");
        rule.setBizObjectId("fa_change_dept");
        rule.setPrefix("BG");
        rule.setSerialLength(4);
        CodeRuleCache.register(rule);
        CodeRuleService svc = CodeRuleService.getInstance(make("fa_change_dept"), "100");
        assertTrue(svc.isExistRule());
        // readNumber runs first here, so equality means it returns the number that getNumber then
        // hands out.
        assertEquals(svc.readNumber(), svc.getNumber());
        String first = svc.readNumber();
        svc.getNumber();
        // readNumber alone does not advance the number, but after the getNumber call on the
        // previous line it returns a different one.
        assertNotEquals(first, svc.readNumber());
        assertFalse(CodeRuleService.getInstance(make("fa_clearbill"), "100").isExistRule());
    }

    @Test
    void daoFactoriesAndAssetBookQueries() {
        DynamicObject org = obj("bos_org", "id", 100L);
        DynamicObject p = period(203L, 9L, 2024, 3);
        // Two books exist for org 100: the main one in status C and a non-main one in status D.
        DynamicObject main = obj("fa_assetbook", "org", org, "ismainbook", true, "status", "C", "curperiod", p,
                "depreuse", obj("fa_depreuse", "taxdepre", false));
        obj("fa_assetbook", "org", org, "ismainbook", false, "status", "D", "curperiod", p,
                "depreuse", obj("fa_depreuse", "taxdepre", false));
        IFaAssetBookDao books = FaAssetBookDaoFactory.getInstance();
        assertEquals(main.getPkValue(), books.queryMainBookByOrg(100L).getPkValue());
        // Only one of the two books is expected back from queryAllBookByOrg.
        assertEquals(1, books.queryAllBookByOrg(100L).length);
        // Org 999 has no main book, so the query throws and asks for a main book to be set, rather
        // than returning null.
        assertEquals("组织数据异常，请重新设置主账簿", assertThrows(KDBizException.class,
                () -> books.queryMainBookByOrg(999L)).getMessage());
        // The update is read back through getPeriodFromBook, which must return the new period id
        // 204.
        books.updateCurrentPeriod(main.getPkValue(), 204L);
        assertEquals(204L, books.getPeriodFromBook(main.getPkValue()));

        DynamicObject real = obj("fa_card_real", "bizstatus", "READY");
        FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(new Object[] {real.getPkValue()}, BizStatusEnum.CHG);
        assertEquals("CHG", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
        // Key "0" gives no provider (null), while key "2" gives one.
        assertNull(FaListDataCurrencyProviderFactory.getInstance("0"));
        assertNotNull(FaListDataCurrencyProviderFactory.getInstance("2"));
    }

    @Test
    void copyFieldsByMappingRule() {
        DynamicObject rule = make("fa_billfieldmapping", "targetobj", make("bos_entityobject", "number", "fa_card_fin"));
        // Each row holds the source column, target column, select type, fixed value and enabled
        // flag. The last row is disabled, so name is never copied.
        Object[][] cols = {{"fa_card_fin.usestatus", "usestatus", "ENTITYFIELD", null, true},
                {null, "remark", "FIXEDVAL", "synced", true}, {null, "isdynamic", "FIXEDVAL", "true", true},
                {"fa_card_fin.name", "name", "ENTITYFIELD", null, false}};
        for (Object[] c : cols) {
            DynamicObject r = rule.getDynamicObjectCollection("colsmap").addNew();
            r.set("sourcebillcol", c[0]);
            r.set("targetobjcol", c[1]);
            r.set("selecttype", c[2]);
            r.set("fixedvalue", c[3]);
            r.set("isenablee", c[4]);
        }
        DynamicObject src = make("fa_card_fin", "usestatus", "U1", "name", "Src");
        DynamicObject dest = make("fa_card_fin", "usestatus", "U0", "name", "Dest", "remark", "", "isdynamic", false);
        BillFieldMappingConvertHelper helper = new BillFieldMappingConvertHelper(rule);
        // On the first call with these flags, the entity-field row leaves usestatus at U0. Both
        // fixed values are still written, and the text "true" lands in the boolean field as true.
        helper.convert(src, dest, false, false, Collections.emptySet());
        assertEquals("U0", dest.getString("usestatus"));
        assertEquals("synced", dest.getString("remark"));
        assertTrue(dest.getBoolean("isdynamic"));
        // With the fourth argument true, the entity-field row copies usestatus U1 from the source.
        // The disabled name row still leaves "Dest" in place.
        helper.convert(src, dest, false, true, Collections.singleton("remark"));
        assertEquals("U1", dest.getString("usestatus"));
        assertEquals("Dest", dest.getString("name"));
    }
}

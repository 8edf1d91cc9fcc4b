package kd.fi.fa.formplugin.assetcard;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.formplugin.lease.LeaseChangeImportTest;
import kd.fi.fa.test.FaSeed002;

/** Row B36: importing asset cards generates their financial cards from the imported fin_ values. */
class FaAssetCardImportTest extends FaSeed002 {

    @Test
    void importGeneratesFinCardWithImportedValuesInItsPeriod() throws Exception {
        DynamicObject org = obj("bos_org", "number", "O1"), use = obj("fa_depreuse", "number", "U1", "taxdepre", false);
        DynamicObject p1 = period(2024, 1);
        book(org, use, p1, "basecurrency", obj("bd_currency", "amtprecision", 2));
        obj("fa_depreuse", "number", "U2");
        obj("fa_assetcategory", "number", "C1");
        LeaseChangeImportTest.upload("cards.xls", new String[][] {{"资产卡片 # fa_asset_card"}, {}, {"number", "org.number", "assetcat.number",
                "finentry.fin_depreuse.number", "finentry.fin_originalval", "finentry.fin_accumdepre", "finentry.fin_preresidualval"},
                {"编码", "组织", "类别", "折旧用途", "原值", "累计折旧", "预计净残值"}, {"A1", "O1", "C1", "U1", "1000", "100"},
                {"A2", "O1", "C1", "U2", "1000", "100"}, {"A3", "O1", "C1", "U1", "1000", "100", "-1"}});
        ImportContext ctx = BatchImportPlugin.importFiles("fa_asset_card", List.of("cards.xls"), null);
        // A2's use has no book of the org, A3's residual value is negative
        assertEquals(List.of("5: {0=[当前核算组织的所有资产账簿中不存在录入的折旧用途。]}", "6: 预计净残值须大于等于0。"), ctx.getLogger("cards.xls").getLogs());
        DynamicObject card = QueryServiceHelper.queryOne("fa_card_fin", "originalval,networth,period,realcard.isimport", new QFilter[] {new QFilter("number", "=", "A1")});
        assertEquals(0, new BigDecimal("1000").compareTo(card.getBigDecimal("originalval")));
        assertEquals(0, new BigDecimal("900").compareTo(card.getBigDecimal("networth")));
        assertEquals(p1.getPkValue(), card.get("period"));
        assertTrue(card.getBoolean("realcard.isimport"));
    }
}

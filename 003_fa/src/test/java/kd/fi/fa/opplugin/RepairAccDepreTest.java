/*
 * Tests the year-to-date depreciation repair: queryrepair on fa_fetchdepredata builds repair rows
 * (fa_rs_yaccudepre), and audit and unaudit of those rows rewrite the year depreciation of fin
 * card versions. fin(...) saves a fin card version for one period with a given year-to-date and
 * monthly depreciation. sqlYearDepre reads the stored column with plain SQL, alongside the entity
 * loads. The first test traces which card version gets a row and with what amounts, and the second
 * how audit moves versions of the same year and unaudit restores them.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** Finding cards whose year-to-date depreciation needs a repair, auditing and unauditing the repair rows. */
class RepairAccDepreTest extends FaSeed003 {

    /**
     * All versions share number A1, so versions in different periods belong to one card.
     */
    private static DynamicObject fin(DynamicObject org, DynamicObject use, DynamicObject bizperiod, int yearDepre, int monthDepre) {
        DynamicObject f = save("fa_card_fin", "org", org, "depreuse", use, "number", "A1", "billno", "A1", "bizperiod", bizperiod,
                "period", bizperiod, "originaldata", false, "addupyeardepre", yearDepre, "monthdepre", monthDepre);
        return f;
    }

    private static BigDecimal sqlYearDepre(DynamicObject fin) {
        // Reads faddupyeardepre of the given fin id from t_fa_card_fin, or null when no row
        // matches.
        return DB.query(DBRoute.of("fa"), "select faddupyeardepre from t_fa_card_fin where fid = ?", new Object[]{fin.getPkValue()},
                rs -> rs.next() ? rs.getBigDecimal(1) : null);
    }

    @Test
    void queryRepairBuildsRowForEarliestVersionOfCardsWithBusinessInTheYear() {
        DynamicObject org = org(1L), use = depreUse(11L, "use"), dec = period(2023, 12);
        period(2024, 1);
        period(2024, 2);
        DynamicObject mar = period(2024, 3);
        period(2024, 12);
        // The book starts in 2023-12, so the 2024 periods fall after its start.
        DynamicObject book = save("fa_assetbook", "org", org, "depreuse", use, "startperiod", dec, "periodtype", periodType());
        // A department change dated 2024-03-10 on card A1 gives that card business in 2024.
        DynamicObject change = obj("fa_change_dept", "org", org, "changedate", d("2024-03-10"));
        row(change, "realentry", "realcard", save("fa_card_real", "number", "A1"));
        save(change);
        // The 2023-12 version belongs to the prior year and gets no row.
        fin(org, use, dec, 900, 100);
        DynamicObject target = fin(org, use, mar, 500, 100);
        // An earlier repair row for the target with 300, which the query replaces: one row
        // remains, carrying 500.
        save("fa_rs_yaccudepre", "finid", target.getPkValue(), "bfyeardepre", 300);
        DynamicObject form = obj("fa_fetchdepredata", "integerfield", 2024);
        row(form, "mulbasedatafield", "fbasedataid", book);

        // 1990 has no periods under any period type and is refused; 2024 is accepted.
        OperationResult r = op("queryrepair", "fa_fetchdepredata", form, obj("fa_fetchdepredata", "integerfield", 1990));

        assertEquals("填写的修复年份在所有会计期间类型下不存在。", msgs(r));
        DynamicObject rs = QueryServiceHelper.queryOne("fa_rs_yaccudepre", "finid,bfyeardepre,yeardepreadjust,billstatus", null);
        assertEquals(target.getLong("id"), rs.getLong("finid"));
        assertEquals(0, dec(500).compareTo(rs.getBigDecimal("bfyeardepre")));
        // The adjustment 400 equals the target's year total 500 less its monthly 100.
        assertEquals(0, dec(400).compareTo(rs.getBigDecimal("yeardepreadjust")));
        assertEquals("A", rs.getString("billstatus"));
        assertEquals(1, QueryServiceHelper.query("fa_rs_yaccudepre", "id", null).size());
    }

    private static DynamicObject repair(DynamicObject org, DynamicObject use, DynamicObject p, DynamicObject fin, int bf, int adjust) {
        return save("fa_rs_yaccudepre", "org_id", org.getPkValue(), "depreuse_id", use.getPkValue(), "bizperiod_id", p.getPkValue(), "number", fin.getString("number"),
                "finid", fin.getPkValue(), "bfyeardepre", bf, "yeardepreadjust", adjust, "billstatus", "A");
    }

    @Test
    void auditAndUnauditRepairMoveYearDepreOfSameYearVersions() {
        DynamicObject org = org(1L), use = depreUse(11L, "use"), jan = period(2024, 1), feb = period(2024, 2);
        // Three versions of A1 with 1200 each: one in 2023-12 and two in 2024.
        DynamicObject old = fin(org, use, period(2023, 12), 1200, 100), a = fin(org, use, jan, 1200, 100), b = fin(org, use, feb, 1200, 100);
        DynamicObject other = save("fa_card_fin", "org", org, "depreuse", use, "number", "A2", "addupyeardepre", 50);
        // Repair of the January version: 1200 before, 200 adjustment.
        DynamicObject row = repair(org, use, jan, a, 1200, 200);

        // The second row states 60 while card A2 now holds 50, so it is refused as changed.
        OperationResult r = op("audit", "fa_rs_yaccudepre", row, repair(org, use, jan, other, 60, 10));

        assertEquals("折旧用途为：use，资产编码为：A2的卡片本年累计折旧发生变化。", msgs(r));
        // Both 2024 versions drop from 1200 to 1000 = 1200 - 200; the 2023 version stays 1200.
        assertEquals(0, dec(1000).compareTo(sqlYearDepre(a)));
        assertEquals(0, dec(1000).compareTo(sqlYearDepre(b)));
        assertEquals(0, dec(1200).compareTo(sqlYearDepre(old)));

        assertEquals(0, dec(1000).compareTo(load("fa_card_fin", a.getPkValue()).getBigDecimal("addupyeardepre")));
        // Unaudit puts the February version back to 1200.
        r = op("unaudit", "fa_rs_yaccudepre", load("fa_rs_yaccudepre", row.getPkValue()));
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals(0, dec(1200).compareTo(sqlYearDepre(b)));
    }
}

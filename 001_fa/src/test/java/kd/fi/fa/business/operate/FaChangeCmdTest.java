package kd.fi.fa.business.operate;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.test.FaSeed001;

/** Row A10: audit / unaudit of an asset change bill raising the original value of a card. */
public class FaChangeCmdTest extends FaSeed001 {

    @Test
    void auditRaisesValueAndRedepreciatesUnauditRestores() {
        DynamicObject book = depreBook();
        DynamicObject bill = make("fa_change_dept", "billno", "BG-1", "org", book.get("org"), "billstatus", "B",
                "chtypedetail", "1", "changedate", load("bd_period", 202403L).getDate("begindate"));
        DynamicObject f = bill.getDynamicObjectCollection("fieldentry").addNew();
        f.set("realcard1", load("fa_card_real", 61L));
        f.set("fincard1", load("fa_card_fin", 71L));
        f.set("depreuse1", book.get("depreuse"));
        f.set("field", "fa_card_fin.originalval");
        f.set("beforevalue", "1200");
        f.set("aftervalue", "2400");
        DynamicObject r = bill.getDynamicObjectCollection("realentry").addNew();
        r.set("realcard", load("fa_card_real", 61L));
        DynamicObject fe = r.getDynamicObjectCollection("finentry").addNew();
        fe.set("fincard", load("fa_card_fin", 71L));
        fe.set("depreuse", book.get("depreuse"));
        DynamicObject real = load("fa_card_real", 61L);
        real.set("bizstatus", "CHG");
        ORM.create().save(new DynamicObject[] {bill, real});

        new FaChangeCmd(bill.getPkValue()).doAudit();
        DynamicObject audited = load("fa_change_dept", bill.getPkValue());
        assertEquals("C", audited.getString("billstatus"));
        assertNotNull(audited.getDate("auditdate"));
        assertEquals("READY", load("fa_card_real", 61L).getString("bizstatus"));
        DynamicObject fin = load("fa_card_fin", 71L);
        assertEquals(0, new BigDecimal("2400").compareTo(fin.getBigDecimal("originalval")));
        assertEquals(202403L, fin.getLong("bizperiod_id"));
        DynamicObject row = audited.getDynamicObjectCollection("realentry").get(0).getDynamicObjectCollection("finentry").get(0);
        assertEquals(0, new BigDecimal("1200").compareTo(row.getDynamicObject("bf_fin_info").getBigDecimal("originalval")));
        assertEquals(0, new BigDecimal("2400").compareTo(row.getDynamicObject("af_fin_info").getBigDecimal("originalval")));
        DynamicObject rel = QueryServiceHelper.queryOne("fa_future_chg_fin_rel", "isgenfin,chgdateperiod,number", null);
        assertEquals("1/202403/C-61", rel.getString("isgenfin") + "/" + rel.getLong("chgdateperiod") + "/" + rel.getString("number"));
        Map<String, Object> sqlRow = rows("select fisneeddepre, fmonthdepre from t_fa_card_fin where fid = 71").get(0);
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) sqlRow.get("fmonthdepre")), sqlRow.toString());

        new FaChangeCmd(bill.getPkValue()).doUnaudit();
        assertEquals("A", load("fa_change_dept", bill.getPkValue()).getString("billstatus"));
        assertEquals(0, new BigDecimal("1200").compareTo(load("fa_card_fin", 71L).getBigDecimal("originalval")));
        assertEquals("CHG", load("fa_card_real", 61L).getString("bizstatus"));
        rel = QueryServiceHelper.queryOne("fa_future_chg_fin_rel", "isgenfin,isdeleted", null);
        assertEquals("0/1", rel.getString("isgenfin") + "/" + rel.getString("isdeleted"));
    }
}

package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.test.FaSeed003;

/** Rows C33-C37: save, submit, audit, unaudit and delete of a financial card (fa_card_fin). */
public class FinCardOpsTest extends FaSeed003 {

    DynamicObject org, use, p3, book, method, cat;

    void seed() {
        org = org(1);
        use = depreUse(11, "main");
        p3 = period(2024, 3);
        book = book(org, use, p3, true);
        method = save("fa_depremethod", "number", "PJ", "name", "PJ", "type", "1");
        cat = save("fa_assetcategory", "number", "01", "longnumber", "01", "name", "cat");
        DynamicObject ds = obj("fa_depresystem", "number", "DS", "name", "DS");
        row(ds, "assetpolicy_entry", "assetcat", cat, "depretime", "NEW", "depremethod", method);
        save(ds);
        book.set("depresystem", ds);
        save(book);
    }

    /** A draft fin card of a new real card of the number (status ADD). */
    DynamicObject card(String no, String status) {
        DynamicObject real = realCard(org, no, 1, "ADD");
        real.set("srcbillentityname", ""); // a text field the host gives as empty
        save(real);
        return obj("fa_card_fin", "number", no, "org", org, "realcard", real, "depreuse", use, "assetbook", book,
                "depremethod", method, "billstatus", status, "originalval", 1000, "accumdepre", 100, "decval", 0, "networth", 0, "netamount", 0, "preresidualval", 50, "assetcat", cat,
                "finaccountdate", d("2024-03-05"), "endperiod", 99999999999L, "period", p3, "bizperiod", p3);
    }

    Object finEntry(DynamicObject fin) {
        return sql1("select ffincardid from t_fa_asset_finentry where fid = ?", fin.getLong("realcard.id"));
    }

    @Test
    void saveFinCardComputesNetAndKeepsAssetCardEntry() {
        seed();
        DynamicObject good = card("C1", "A"), noReal = card("C2", "A"), tooHigh = card("C3", "A");
        noReal.set("realcard", null);
        tooHigh.set("preresidualval", dec(2000));
        OperationResult r = op("save", "fa_card_fin", good, noReal, tooHigh);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("未找到对应的实物卡片。"), msgs(r));
        assertTrue(msgs(r).contains("预计净残值不能大于资产原值。"), msgs(r));
        DynamicObject s = load("fa_card_fin", good.getPkValue());
        assertEquals(0, dec(900).compareTo(s.getBigDecimal("networth")));
        assertEquals(0, dec(900).compareTo(s.getBigDecimal("netamount")));
        assertEquals(good.getLong("realcard.id"), s.getLong("realcardmasterid"));
        assertEquals(good.getPkValue(), finEntry(good));
        // an abandoned book refuses every card
        book.set("status", "D");
        save(book);
        r = op("save", "fa_card_fin", card("C4", "A"));
        assertTrue(msgs(r).contains("账簿已经废弃，不允许操作。"), msgs(r));
    }

    @Test
    void submitFinCardSetsPeriodAndChanges() {
        seed();
        DynamicObject good = card("C1", "A"), noMethod = card("C2", "A"), early = card("C3", "A");
        good.set("bizperiod", null);
        noMethod.set("depremethod", null);
        early.set("finaccountdate", d("2022-12-31"));
        OperationResult r = op("submit", "fa_card_fin", good, noMethod, early);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("请录入折旧方法。"), msgs(r));
        assertTrue(msgs(r).contains("财务入账日期不能早于实物卡片的入账日期。"), msgs(r));
        DynamicObject s = load("fa_card_fin", good.getPkValue());
        assertEquals("B", s.getString("billstatus"));
        assertEquals(0, dec(1000).compareTo(s.getBigDecimal("monthorigvalchg")));
        assertEquals(0, dec(1000).compareTo(s.getBigDecimal("yearorigvalchg")));
        assertEquals(0, dec(900).compareTo(s.getBigDecimal("networth")));
        assertEquals(202403L, s.getLong("bizperiod.id"));
    }

    @Test
    void auditAndUnauditFinCardMoveRealCard() {
        seed();
        DynamicObject good = card("C1", "B"), future = card("C2", "B");
        future.set("bizperiod", period(2024, 4));
        save(good, future);
        OperationResult r = op("audit", "fa_card_fin", good, future);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("卡片所在期间晚于账簿当前期间，不能审核。"), msgs(r));
        assertEquals("C", load("fa_card_fin", good.getPkValue()).getString("billstatus"));
        assertEquals("READY", load("fa_card_real", good.getLong("realcard.id")).getString("bizstatus"));
        // an old version cannot be unaudited; the current one goes back to draft and its real card to ADD
        DynamicObject old = card("C3", "C");
        old.set("endperiod", 202402L);
        save(old);
        r = op("unaudit", "fa_card_fin", load("fa_card_fin", good.getPkValue()), old);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("卡片不是最新版本，不能反审核。"), msgs(r));
        assertEquals("A", load("fa_card_fin", good.getPkValue()).getString("billstatus"));
        assertEquals("ADD", load("fa_card_real", good.getLong("realcard.id")).getString("bizstatus"));
    }

    @Test
    void deleteFinCardRemovesAssetCardEntry() {
        seed();
        DynamicObject a = card("C1", "A"), b = card("C2", "A");
        assertTrue(op("save", "fa_card_fin", a, b).isSuccess());
        assertTrue(op("delete", "fa_card_fin", load("fa_card_fin", a.getPkValue())).isSuccess());
        assertNull(load("fa_card_fin", a.getPkValue()));
        assertNull(finEntry(a));
        OperateOption keep = OperateOption.create();
        keep.setVariableValue("fromOriFinCard", "true");
        assertTrue(op("delete", "fa_card_fin", keep, load("fa_card_fin", b.getPkValue())).isSuccess());
        assertEquals(b.getPkValue(), finEntry(b));
    }
}

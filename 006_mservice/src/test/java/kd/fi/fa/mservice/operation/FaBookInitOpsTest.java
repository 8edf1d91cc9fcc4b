/*
 * Tests the facloseinit and faanticloseinit operations on fa_assetbook. initCard stores an initial
 * real card plus its fin card in a given bill status, and run executes one operation over several
 * books at once. Closing initialization sets the book to status C and enable 1. It also writes an
 * fa_initAutoSwitch dynamic row dated at the start of the book's period and one system-status row.
 * Failures come back per book, prefixed with the book's name. Reversing initialization returns the
 * book to B and 0. It removes the switch rows, the zero depreciation sum and the system status,
 * and keeps other dynamic rows and non-zero sums. In the last test each failing book reports
 * exactly one message.
 */
package kd.fi.fa.mservice.operation;

import static org.junit.jupiter.api.Assertions.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.test.FaSeed006;
import org.junit.jupiter.api.Test;

/** End and reverse initialization of asset books. */
class FaBookInitOpsTest extends FaSeed006 {
    /** An initial real card of the org with its fin card in the book (given status). */
    static long initCard(DynamicObject book, String finStatus) {
        // The number is R plus the fin status, so status A gives RA, the name listed in the
        // close-init failure.
        DynamicObject real = save("fa_card_real", "org", book.get("org"), "initialcard", true, "isbak", false, "number", "R" + finStatus);
        store(set(real, "masterid", real.getPkValue()));
        // The fin card points back through realcardmasterid to the real card's id, which equals
        // the masterid stored above.
        save("fa_card_fin", "assetbook", book, "realcardmasterid", real.getPkValue(), "billstatus", finStatus, "realcard", real,
                "org", book.get("org"), "depreuse", book.get("depreuse"), "decval", 5);
        return (Long) real.getPkValue();
    }

    static OperationResult run(String op, DynamicObject... books) {
        Object[] ids = new Object[books.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = books[i].getPkValue();
        }
        return OperationServiceHelper.executeOperate(op, "fa_assetbook", ids, null);
    }

    @Test
    void closeInitEnablesBookAndSwitchesInitCards() {
        DynamicObject book = book(100L, save("fa_depreuse", "taxdepre", false), period(202401L));
        long real = initCard(book, "C");
        OperationResult r = run("facloseinit", book);
        assertTrue(r.isSuccess(), messages(r));
        DynamicObject saved = load("fa_assetbook", book.getPkValue());
        assertEquals("C", saved.getString("status"));
        assertEquals("1", saved.getString("enable"));
        DynamicObject dyn = ORM.create().query("fa_card_dynamic", "realcard,changebillid,entityname,date", null).get(0);
        assertEquals(real, dyn.getLong("realcard"));
        assertEquals(book.getPkValue(), dyn.get("changebillid"));
        assertEquals("fa_initAutoSwitch", dyn.getString("entityname"));
        // The switch row is dated 2024-01-01, the first day of the book's period 202401.
        assertEquals(java.sql.Date.valueOf("2024-01-01").getTime(), dyn.getDate("date").getTime());
        assertEquals(1, ORM.create().query("bd_systemstatus", "bookid", null).size());
    }

    @Test
    void closeInitCollectsEachBooksFailure() {
        DynamicObject du = save("fa_depreuse", "taxdepre", false);
        DynamicObject p = period(202401L);
        DynamicObject done = book(200L, du, p, "status", "C");
        DynamicObject dropped = book(300L, du, p, "status", "D");
        DynamicObject unaudited = book(400L, du, p);
        // Only book 400 gets a card, and its fin card is in draft status A, which is the failure
        // expected for that book.
        initCard(unaudited, "A");
        OperationResult r = run("facloseinit", done, dropped, unaudited);
        assertFalse(r.isSuccess());
        String msg = messages(r);
        assertTrue(msg.contains("Book200：已结束初始化。"), msg);
        assertTrue(msg.contains("Book300：资产账簿已废弃。"), msg);
        assertTrue(msg.contains("Book400：以下初始化实物卡片未生成初始化财务卡片或者初始化财务卡片为暂存状态：RA。"), msg);
        // A book that fails keeps its status A.
        assertEquals("A", load("fa_assetbook", unaudited.getPkValue()).getString("status"));
    }

    @Test
    void antiCloseInitReopensBookAndDropsItsSwitchData() {
        DynamicObject book = book(100L, save("fa_depreuse", "taxdepre", false), period(202401L), "status", "C", "enable", "1");
        save("fa_card_dynamic", "changebillid", book.getPkValue(), "entityname", "fa_initAutoSwitch");
        save("fa_card_dynamic", "changebillid", book.getPkValue(), "entityname", "fa_dyndepre");
        save("fa_depre_sum", "assetbook", book, "totaldepreamount", java.math.BigDecimal.ZERO);
        save("fa_depre_sum", "assetbook", book, "totaldepreamount", java.math.BigDecimal.TEN);
        save("bd_systemstatus", "appnumber", "fa", "org", book.get("org"), "bookid", book.getPkValue());
        OperationResult r = run("faanticloseinit", book);
        assertTrue(r.isSuccess(), messages(r));
        DynamicObject saved = load("fa_assetbook", book.getPkValue());
        assertEquals("B", saved.getString("status"));
        assertEquals("0", saved.getString("enable"));
        // Of the two dynamic rows, only the fa_initAutoSwitch one is removed.
        assertEquals("fa_dyndepre", ORM.create().query("fa_card_dynamic", "entityname", null).get(0).getString("entityname"));
        assertEquals(1, ORM.create().query("fa_card_dynamic", "id", null).size());
        // The zero sum is deleted and the sum of 10 remains.
        assertEquals(0, ORM.create().query("fa_depre_sum", "totaldepreamount", null).get(0).getBigDecimal("totaldepreamount").compareTo(java.math.BigDecimal.TEN));
        assertEquals(1, ORM.create().query("fa_depre_sum", "id", null).size());
        assertEquals(0, ORM.create().query("bd_systemstatus", "id", null).size());
    }

    @Test
    void antiCloseInitStopsAtFirstFailedCheck() {
        DynamicObject du = save("fa_depreuse", "taxdepre", false);
        DynamicObject p1 = period(202401L);
        DynamicObject p2 = period(202402L);
        OperationResult r = run("faanticloseinit", book(200L, du, p1, "status", "B"), book(300L, du, p1, "status", "C", "curperiod", p2),
                book(400L, du, p1, "status", "C", "mxcloseperiod", p1));
        assertFalse(r.isSuccess());
        // There is one line per book, joined by newlines: org 200 not enabled, org 300's current
        // period differing from its start period, and org 400's current period closed.
        assertEquals("Book200：核算组织未启用。\nBook300：核算组织的当前期间不等于启用期间。\nBook400：账簿当前期间已关账，请先反关账后再反初始化。", messages(r));
        // The third stored book keeps status C after its failed check.
        assertEquals("C", load("fa_assetbook", ORM.create().query("fa_assetbook", "id", null).get(2).get("id")).getString("status"));
    }
}

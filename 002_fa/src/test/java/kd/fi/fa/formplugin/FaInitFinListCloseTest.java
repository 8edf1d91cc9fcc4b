/*
 * Exercises the initial fin card list for one org whose book is in status B. list() seeds the org
 * and the book, opens the list filtered to that org and stores both in fields, so each test calls
 * it first. The first test walks through ending initialization. It is refused until the real
 * card's masterid and the fin card's realcardmasterid are filled. Closing then sets the book to C,
 * reversing sets it back to B, and a second reversal fails. The second test checks reconciliation
 * with no cards and the hidden cleanup of BOTP link rows.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.test.FaSeed002;

/** Initial fin card list ends and reverses initialization, reconciles, drops BOTP links. */
class FaInitFinListCloseTest extends FaSeed002 {
    /**
     * Both fields are assigned by list() and stay null until it runs.
     */
    DynamicObject org, book;

    ListView list() {
        org = obj("bos_org", "number", "O1", "name", "Org1");
        book = book(org, obj("fa_depreuse", "number", "U1", "taxdepre", false), period(2024, 1), "status", "B", "name", "Book1");
        ListShowParameter p = new ListShowParameter();
        p.setFormId("fa_initcard_fin_list");
        p.setBillFormId("fa_initcard_fin");
        ListView list = (ListView) FormView.open(p);
        // This restricts the list to the seeded org before queryListData loads the rows.
        list.setMainOrgQFilter(new QFilter("org.id", "in", List.of(org.getPkValue())));
        list.queryListData();
        return list;
    }

    @Test
    void closeAndReverseInitializationOfTheListedBook() {
        ListView list = list();
        DynamicObject real = obj("fa_card_real", "org", org, "initialcard", true, "isbak", false, "number", "R1");
        // A realcardmasterid of 0 is the state that the first closeinit rejects with the upgrade
        // message.
        DynamicObject fin = obj("fa_card_fin", "org", org, "assetbook", book, "realcardmasterid", 0L, "billstatus", "C", "realcard", real,
                "depreuse", book.get("depreuse"), "period", 0L);
        KDBizException e = assertThrows(KDBizException.class, () -> list.invokeOperation("closeinit"));
        assertEquals("财务卡片的“卡片主数据ID”字段未成功升级，请先升级。", e.getMessage());
        // Pointing masterid at the real card's own pk and copying it into realcardmasterid clears
        // that check; both records must be saved before the retry.
        real.set("masterid", real.getPkValue());
        fin.set("realcardmasterid", real.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {real, fin});
        list.invokeOperation("closeinit");
        // Notifications accumulate in order, so index 0 comes from closing and index 1 from the
        // reversal.
        assertEquals("结束初始化成功。", list.notifications.get(0));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(book.getPkValue(), "fa_assetbook").getString("status"));
        list.invokeOperation("anticloseinit");
        assertEquals("反初始化成功。", list.notifications.get(1));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(book.getPkValue(), "fa_assetbook").getString("status"));
        // a second reversal is refused by the operation
        e = assertThrows(KDBizException.class, () -> list.invokeOperation("anticloseinit"));
        // Only the fixed prefix is checked, because the failure reason follows it; the whole
        // message is shown if the assertion fails.
        assertTrue(e.getMessage().startsWith("反初始化失败，失败原因："), e.getMessage());
    }

    @Test
    void reconciliationAndHiddenBotpCleanup() {
        ListView list = list();
        // With no cards in the list, reconciliation only reports that there is nothing to
        // reconcile.
        list.itemClick("reconciliation");
        assertEquals("无需对账。", list.notifications.get(0));
        DynamicObject fin = obj("fa_initcard_fin", "org", org, "bizperiod", 0L, "number", "I1");
        // The table id ties both inserted link rows, one on the fa route and one on the sys route,
        // to the fa_initcard_fin table.
        long table = kd.bos.entity.EntityMetadataCache.loadTableDefine("fa_initcard_fin", "fa_initcard_fin").getTableId();
        DB.execute(DBRoute.of("fa"), "insert into t_fa_card_fin_tc (ftid, fttableid) values (?, ?)", new Object[] {fin.getPkValue(), table});
        DB.execute(DBRoute.of("sys"), "insert into t_botp_billtracker (ftbillid, fttableid) values (?, ?)", new Object[] {fin.getPkValue(), table});
        // The cleanup button stays hidden until the shortcut event arrives.
        assertFalse(list.visible.get("btn_delsysbotp"));
        list.customEvent("", "shortCuts", "[16,77]");
        assertTrue(list.visible.get("btn_delsysbotp"));
        // The cleanup acts on the selected row; afterwards both tables must count 0, and -1 would
        // mean the count query returned no row.
        list.selectRows(fin.getPkValue());
        list.itemClick("btn_delsysbotp");
        assertEquals(0, (int) DB.query(DBRoute.of("fa"), "select count(*) from t_fa_card_fin_tc", null, rs -> rs.next() ? rs.getInt(1) : -1));
        assertEquals(0, (int) DB.query(DBRoute.of("sys"), "select count(*) from t_botp_billtracker", null, rs -> rs.next() ? rs.getInt(1) : -1));
    }
}

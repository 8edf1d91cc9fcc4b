/*
 * Closes a book with a failing closing check and reads the close record with its check rows. It
 * then marks the book closed at its start period, reopens it, and checks the reopen record and the
 * cleared max close period. Last, it checks how buildLogInfo reads its status argument.
 */
package kd.fi.fa.business.closebook;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** Close-book check rows, reopen at the start period, the close/open log record. */
public class CloseBookRecordTest extends FaSeed003 {

    /**
     * Loads the close/open record of a book by operation status. This test uses "0" for a close
     * and "2" for a reopen.
     */
    DynamicObject record(DynamicObject book, Object optStatus) {
        return BusinessDataServiceHelper.loadSingle("fa_closeopenbookrecord", "id", new QFilter[] {
                new QFilter("assetbook_id", "=", book.getPkValue()), new QFilter("optstatus", "=", optStatus)});
    }

    @Test
    void closeWritesCheckRowsAndReopenAtStartPeriodClearsMaxClosePeriod() {
        DynamicObject org = org(1L);
        DynamicObject use = depreUse(11L, "main");
        DynamicObject march = period(2024, 3);
        // A system-preset check item bound to the fa_card_fin entity.
        DynamicObject item = save("fa_closingcheckitem", "number", "FIN", "issyspreset", '1',
                "bizobject", obj("bos_entityobject", "id", "fa_card_fin"));
        DynamicObject book = book(org, use, march, true);
        // an unaudited card of the period: the check item fails
        save("fa_card_fin", "org", org, "depreuse", use, "finaccountdate", d("2024-03-05"), "billstatus", "A");
        // The operation result is not asserted. The outcome is read from the record it writes
        // instead.
        op("faclosebook", "fa_closeopenbooks", load("fa_assetbook", book.getPkValue()));
        DynamicObject closed = record(book, "0");
        // The close failed (F) because of the unaudited card. Its check row points at the item
        // with checkstatus 0 and keeps the filter JSON.
        assertEquals("F", closed.getString("closingstatus"));
        DynamicObject row = closed.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(item.getPkValue(), row.get("checkitem"));
        assertEquals(0, row.getInt("checkstatus"));
        assertNotNull(row.getString("bizfilterjson"));

        DynamicObject stored = load("fa_assetbook", book.getPkValue());
        // Setting the max close period to March, the start period, makes the book look closed
        // there before reopening.
        stored.set("mxcloseperiod", march);
        save(stored);
        assertEquals("反关账执行完成。", op("faopenbook", "fa_closeopenbooks", load("fa_assetbook", book.getPkValue())).getMessage());
        // Reopening at the start period leaves no earlier closed period, so the reference is
        // cleared to 0.
        assertEquals(0L, load("fa_assetbook", book.getPkValue()).getLong("mxcloseperiod"));
        DynamicObject reopened = record(book, "2");
        assertEquals("F", reopened.getString("closingstatus"));
        assertEquals(org.getPkValue(), reopened.get("org_id"));
        // The reopen record names the book's org and March, whose id here is 202403.
        assertEquals(202403L, reopened.get("closedperiod_id"));

        // The last argument's type matters: the string "1" gives S while the integer 1 gives F.
        assertEquals("S", CloseBookHelper.buildLogInfo(1L, 2L, 3L, 4L, "1").getString("closingstatus"));
        assertEquals("F", CloseBookHelper.buildLogInfo(1L, 2L, 3L, 4L, 1).getString("closingstatus"));
    }
}

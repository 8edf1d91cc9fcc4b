/*
 * Checks the book-card sync list over fin cards of the default depreciation use. The list filters
 * by a target use and a single period, shows each card's sync status toward that use, and opens
 * the task list and the card itself. The open helper presets the given filters, and each
 * queryListData call runs the list with them. The last steps cover filter sets that match two
 * periods or name an unknown use, and a list opened with no filters at all.
 */
package kd.fi.fa.formplugin.booksync;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.test.FaSeed002;

/** Row 53: the book-card sync list shows the main-use cards of a period with their sync status. */
class BookCardSyncBaseListTest extends FaSeed002 {
    /**
     * Opens the list form with the given filters preset as list filters; called with none, the
     * list has neither a use nor a period filter.
     */
    static ListView open(QFilter... filters) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("fa_synccard_tpl_list");
        p.setBillFormId("fa_card_fin");
        p.getListFilterParameter().getQFilters().addAll(List.of(filters));
        return (ListView) FormView.open(p);
    }

    @Test
    void listShowsUnsyncedCardsOfPeriodAndOpensTasks() {
        // Two monthly periods are created so that a like filter on 2024% later matches both of
        // them.
        DynamicObject type = obj("bd_periodtype", "number", "M");
        DynamicObject period = obj("bd_period", "number", "2024-01", "periodtype", type);
        obj("bd_period", "number", "2024-02", "periodtype", type);
        // Use 01 is the default use and is the book's use; 02 and 03 only appear as sync targets.
        DynamicObject main = obj("fa_depreuse", "number", "01", "default", true);
        DynamicObject tax = obj("fa_depreuse", "number", "02", "default", false), other = obj("fa_depreuse", "number", "03");
        DynamicObject book = obj("fa_assetbook", "depreuse", main, "periodtype", type);
        DynamicObject fin = obj("fa_card_fin", "number", "A001", "depreuse", main, "assetbook", book,
                "realcard", obj("fa_card_real", "number", "A001", "masterid", 7L));
        // A002 is built first, given two target entries and then saved: the entry for 02 has
        // status C and a destination card, and the entry for 03 has neither.
        DynamicObject synced = build("fa_card_fin", "number", "A002", "depreuse", main, "assetbook", book, "realcard",
                obj("fa_card_real", "number", "A002", "masterid", 8L)); // synced into 02 and 03
        DynamicObject to02 = synced.getDynamicObjectCollection("destcardentry").addNew();
        to02.set("destdepreuse", tax);
        to02.set("syncstatus", "C");
        to02.set("destcard", obj("fa_card_fin", "number", "A002", "depreuse", tax));
        synced.getDynamicObjectCollection("destcardentry").addNew().set("destdepreuse", other);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {synced});

        // Target use 02 in the first period lists both cards: A001 has no entry toward 02 and is
        // shown as A, and A002 shows its C entry with a destination card in use 02.
        ListView list = open(new QFilter("filterdepreuse.number", "=", "02"), new QFilter("period.id", "=", period.getPkValue()));
        List<DynamicObject> rows = list.queryListData();
        assertEquals(2, rows.size());
        assertEquals("A", rows.get(0).getString("destcardentry.syncstatus"));
        assertEquals("C", rows.get(1).getString("destcardentry.syncstatus"));
        assertEquals(tax.getPkValue(), rows.get(1).getDynamicObject("destcardentry.destcard").get("depreuse_id"));
        // The list caches the chosen period's id as a string under filter_period.
        assertEquals(String.valueOf(period.getPkValue()), list.getPageCache().get("filter_period"));

        // The task button opens a list whose bill form is the sync task.
        list.itemClick("barsynctask");
        assertEquals("fa_booksync_task", ((ListShowParameter) list.shownForms.get(0)).getBillFormId());
        // The number link on row 0 opens that fin card as a bill, and its pk shows that row 0 is
        // A001.
        list.billListHyperLinkClick("number", 0);
        FormShowParameter card = list.shownForms.get(1);
        assertEquals("fa_card_fin", card.getFormId());
        assertEquals(fin.getPkValue(), ((kd.bos.bill.BillShowParameter) card).getPkId());

        // The query throws when the period filter matches more than one period, here both months
        // through like.
        KDBizException twoPeriods = assertThrows(KDBizException.class, () -> open(new QFilter("filterdepreuse.number", "=", "02"),
                new QFilter("period.number", "like", "2024%")).queryListData());
        assertTrue(twoPeriods.getMessage().contains("存在多个期间"));
        // An unknown target use number also makes the query throw, while an unfiltered list
        // returns no rows.
        assertThrows(KDBizException.class, () -> open(new QFilter("filterdepreuse.number", "=", "09")).queryListData());
        assertTrue(open().queryListData().isEmpty());
    }
}

/*
 * Tests the batch depreciation page opened as fa_new_depre. Each test seeds an org and a 2024
 * period through seed(), then adds books through book(), which can also write a manual run log for
 * the book in that period. The page is driven through FormView: row() finds a book's entry row by
 * id, selecting a row and clicking a toolbar item starts a run, and polling the progressbarap
 * control refreshes the status and amount columns. search() replays a filter-panel search so that
 * a test can change the listed rows while a run is being polled. Failed runs are produced by
 * holding the book's distributed lock around the click.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.test.FaSeed002;

/** The batch depreciation page lists books with their latest run, offers their orgs to filter, runs, drills down, hides tools. */
class FaDepreEditTest extends FaSeed002 {
    /**
     * Shared by book() and the tests, so seed() has to run before book() because book() reads org
     * and p1.
     */
    DynamicObject org, use, p1;

    /**
     * A book of the org (stored, with an id as large as the host's) in the status; its latest manual
     * run has the given status (none when null).
     */
    DynamicObject book(String number, String bookStatus, String runStatus) {
        // The id adds the number's hash to 10^12, so distinct numbers give distinct ids here. "U1"
        // hashes to 85*31+49 = 2684, giving 1000000002684, and U2 and U3 follow at 2685 and 2686.
        // Each call also creates its own fa_depreuse record named after the number.
        DynamicObject b = book(org, obj("fa_depreuse", "number", number, "name", number), p1, "status", bookStatus, "name", number,
                "id", 1_000_000_000_000L + number.hashCode());
        if (runStatus != null) {
            // The log is tied to the same period p1 and is marked manual and coming from
            // fa_new_depre, the page under test. Its status is what the page shows in the
            // deprestatus column for that book.
            obj("fa_disdepre_log", "assetbook", b, "period", p1, "status", runStatus, "result_tag", "{}", "createtime", new Date(),
                    "creator", 1L, "ismanual", true, "fromentityname", "fa_new_depre", "isnew", true);
        }
        return b;
    }

    /** Org and period. */
    void seed() {
        org = obj("bos_org", "number", "O1", "name", "Org1");
        p1 = period(2024, 1);
    }

    /**
     * Scans every row of entryentity and returns the first row whose assetbookid equals the book's
     * key as text. It returns -1 when the book is not listed, so callers should only ask for
     * listed books.
     */
    static int row(IDataModel m, DynamicObject book) {
        for (int i = 0; i < m.getEntryRowCount("entryentity"); i++) {
            // The key is turned into a string with toString before comparing, so this only matches
            // if the column holds the id as text.
            if (book.getPkValue().toString().equals(m.getValue("assetbookid", i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * U3 has book status B and no run, so only U1 and U2 are counted and listed. U1's run finished
     * with status C and U2's run is in status F.
     */
    @Test
    void pageListsEnabledBooksWithLatestRunAndDrillsDown() {
        seed();
        DynamicObject done = book("U1", "C", "C"), open = book("U2", "C", "F");
        book("U3", "B", null);
        FormView view = FormView.open("fa_new_depre");
        IDataModel m = view.getModel();
        // the filter panel offers the orgs of the permitted books, none chosen
        kd.bos.filter.CommonFilterColumn orgs = view.getControl("orgfilterap");
        // Each combo item is rendered as value:caption, so the expected text is one item for O1
        // followed by an empty list of default values.
        assertEquals("[" + org.getPkValue() + ":Org1]/[]", orgs.getComboItems().stream().map(c -> c.getValue() + ":" + c.getCaption()).toList()
                + "/" + orgs.getDefaultValues());
        assertEquals(2, m.getValue("depreusecount"));
        // Rows are looked up by book, so the test does not depend on the order of the rows.
        int a = row(m, done), b = row(m, open);
        assertEquals("C", m.getValue("deprestatus", a));
        // The finished run offers the drill-down caption in the amount column, while the run in
        // status F shows the unfinished-business text instead.
        assertEquals("联查折旧", m.getValue("depreamount", a));
        assertEquals("存在未完成的业务", m.getValue("depreamount", b));
        // Clicking the finished row's link opens the depreciation report, with the book's org
        // passed as q_org.
        view.hyperLinkClick("entryentity", "depreamount", a);
        assertEquals("fa_rpt_depreciation", view.shownForms.get(0).getFormId());
        assertEquals(org.getPkValue(), view.shownForms.get(0).getCustomParam("q_org"));
        // the unfinished-business check needs the check data of the run
        KDBizException e = assertThrows(KDBizException.class, () -> view.hyperLinkClick("entryentity", "depreamount", b));
        // The F run's log was seeded with result_tag {}, and the click fails with the
        // empty-parameter message.
        assertEquals("计提查看跳转传递参数为空。", e.getMessage());
    }

    /**
     * Both maintenance items start hidden and are revealed by shortCuts custom events whose
     * payload is a key list. The first combination reveals btn_showid and the second reveals
     * billparam.
     */
    @Test
    void hiddenMaintenanceToolsShowOnShortcuts() {
        seed();
        DynamicObject b = book("U1", "C", null);
        FormView view = FormView.open("fa_new_depre");
        assertFalse(view.visible.get("btn_showid"));
        view.customEvent("", "shortCuts", "[16,77]");
        assertTrue(view.visible.get("btn_showid"));
        view.customEvent("", "shortCuts", "[16,80]");
        assertTrue(view.visible.get("billparam"));
        // billparam opens the fa_billparam list with a fixed bizcloud parameter.
        view.itemClick("billparam");
        ListShowParameter lp = (ListShowParameter) view.shownForms.get(0);
        assertEquals("fa_billparam", lp.getBillFormId());
        assertEquals("83bfebc8000002ac", lp.getCustomParam("bizcloud"));
        ((EntryGrid) view.getControl("entryentity")).selectRows(0);
        // With row 0 selected, btn_showid puts the selected book's id into a message in the form
        // assetBookId:<id>;.
        view.itemClick("btn_showid");
        assertTrue(view.messages.get(0).contains("assetBookId:" + b.getPkValue() + ";"), view.messages.get(0));
        // btn_repair opens fa_fetchdepredata as the second shown form.
        view.itemClick("btn_repair");
        assertEquals("fa_fetchdepredata", view.shownForms.get(1).getFormId());
        // viewlog is hidden by hand first, so the assert proves that clicking a row's org cell
        // shows it again.
        view.setVisible(false, "viewlog");
        view.cellClick("entryentity", "org", 0, true);
        assertTrue(view.visible.get("viewlog"));
    }

    /**
     * The card below uses a method of type 5. With no workload kept for the period, the run asks
     * for confirmation before it depreciates.
     */
    @Test
    void runAsksForMissingWorkloadThenDepreciatesAndPollsTheRun() {
        seed();
        DynamicObject b = book("U1", "C", null);
        DynamicObject method = obj("fa_depremethod", "number", "WL", "type", "5");
        // Writes the financial card straight into t_fa_card_fin on the fa route, bound to the
        // workload method, the org and the book's depreciation use.
        DB.execute(DBRoute.of("fa"), "insert into t_fa_card_fin (fid, frealcardid, fnumber, fdepremethodid, fbillstatus, forg, fdepreuseid, fendperiodid,"
                + " fbizperiodid, fisneeddepre, fclearperiodid) values (1, 2, 'W1', ?, 'C', ?, ?, 99999999999, 0, '0', 0)",
                new Object[] {method.getPkValue(), org.getPkValue(), b.getDynamicObject("depreuse").getPkValue()});
        FormView view = FormView.open("fa_new_depre");
        ((EntryGrid) view.getControl("entryentity")).selectRows(0);
        view.itemClick("tbldepre");
        assertEquals("核算组织“Org1”，本期存在没有维护工作量的卡片，请确定是否继续计提。", view.messages.get(0));
        // Confirming starts the run. The row turns to B at once, and only the poll moves it on.
        view.confirm(kd.bos.form.MessageBoxResult.Yes);
        assertEquals("B", view.getModel().getValue("deprestatus", 0));
        ((kd.bos.form.control.ProgressBar) view.getControl("progressbarap")).poll();
        // After one poll the run has ended in C with the note that no card needed depreciation
        // this period. The one stored run log is in status C as well.
        assertEquals("C", view.getModel().getValue("deprestatus", 0));
        assertEquals("本期不存在需要计提折旧的卡片。", view.getModel().getValue("depreamount", 0));
        assertEquals("C", kd.bos.servicehelper.QueryServiceHelper.queryOne("fa_disdepre_log", "status", null).getString("status"));
    }

    /**
     * The book already has a finished run in status C, yet after the failing new run the poll
     * shows D.
     */
    @Test
    void failedRunShowsStatusDWithCachedMessage() {
        seed();
        DynamicObject b = book("U1", "C", "C");
        FormView view = FormView.open("fa_new_depre");
        ((EntryGrid) view.getControl("entryentity")).selectRows(0);
        // another function holds the book's lock, so the run fails
        try (kd.bos.dlock.DLock lock = kd.bos.dlock.DLock.create(kd.fi.fa.business.utils.FunctionMutexHelperV2Utils.getBookLockKey(b.getPkValue()))) {
            assertTrue(lock.tryLock());
            view.itemClick("tbldepre");
        }
        assertEquals("B", view.getModel().getValue("deprestatus", 0));
        String msg = "账簿“U1”正在执行其他功能，请稍后再试。,";
        // The error is cached in the fa AppCache under the book id followed by
        // DailyDepreImpl_cacheKey, as the errMsg entry of a map. The trailing comma is part of the
        // stored text.
        assertEquals(msg, ((java.util.Map<?, ?>) kd.bos.entity.cache.AppCache.get("fa").get(b.getPkValue() + "DailyDepreImpl_cacheKey", java.util.Map.class)).get("errMsg"));
        ((kd.bos.form.control.ProgressBar) view.getControl("progressbarap")).poll();
        // The poll reads that cached entry: the status becomes D and the message is copied into
        // the amount column.
        assertEquals("D", view.getModel().getValue("deprestatus", 0));
        assertEquals(msg, view.getModel().getValue("depreamount", 0));
    }

    /**
     * Even with no log at all, the poll ends in D with the cached message, and a second poll finds
     * the bar stopped.
     */
    @Test
    void failedRunWithoutLogShowsStatusDAndStopsPolling() {
        seed();
        DynamicObject b = book("U1", "C", null);
        FormView view = FormView.open("fa_new_depre");
        ((EntryGrid) view.getControl("entryentity")).selectRows(0);
        // the book is locked, so the run fails before it writes any depreciation log
        try (kd.bos.dlock.DLock lock = kd.bos.dlock.DLock.create(kd.fi.fa.business.utils.FunctionMutexHelperV2Utils.getBookLockKey(b.getPkValue()))) {
            assertTrue(lock.tryLock());
            view.itemClick("tbldepre");
        }
        ProgressBar bar = view.getControl("progressbarap");
        bar.poll();
        assertEquals("D", view.getModel().getValue("deprestatus", 0));
        assertEquals("账簿“U1”正在执行其他功能，请稍后再试。,", view.getModel().getValue("depreamount", 0));
        bar.poll();
        assertFalse(bar.isStarted());
    }

    /** The search panel's search with the given orgs chosen in its org filter. */
    static void search(FormView view, Object... orgIds) {
        // Builds the customfilter shape that the listener reads: one entry whose FieldName is
        // org.id and whose Value holds the chosen ids. With no ids the value list is empty.
        Map<String, List<Object>> orgFilter = Map.of("FieldName", List.of("org.id"), "Value", List.of(orgIds));
        // The event goes straight to every search-click listener of filtercontainerap, without any
        // UI.
        SearchClickEvent e = new SearchClickEvent(view, Map.of("customfilter", List.of(orgFilter)), null, null);
        ((FilterContainer) view.getControl("filtercontainerap")).getSearchClickListeners().forEach(l -> l.click(e));
    }

    /**
     * Two orgs with one book each. The run targets b1 while searches change which rows are listed.
     * The asserts check that the poll updates b1's row wherever it now sits and leaves b2
     * untouched.
     */
    @Test
    void pollAfterASearchUpdatesOnlyTheRowOfTheRunningBook() {
        seed();
        DynamicObject org1 = org, b1 = book("U1", "C", null);
        // org is reassigned so that book() builds U2 under O2, while org1 keeps the first org.
        org = obj("bos_org", "number", "O2", "name", "Org2");
        DynamicObject b2 = book("U2", "C", null);
        FormView view = FormView.open("fa_new_depre");
        IDataModel m = view.getModel();
        ProgressBar bar = view.getControl("progressbarap");
        EntryGrid grid = view.getControl("entryentity");
        // Only O1 is listed, so b1's row is selected from a one-row list.
        search(view, org1.getPkValue().toString());
        grid.selectRows(row(m, b1));
        view.itemClick("tbldepre");
        // while the run is polled the user searches both orgs: the book's row moves
        search(view, org1.getPkValue().toString(), org.getPkValue().toString());
        bar.poll();
        assertEquals("本期不存在需要计提折旧的卡片。", m.getValue("depreamount", row(m, b1)));
        // b2 never ran, so its row keeps status A and an empty amount.
        assertEquals("A", m.getValue("deprestatus", row(m, b2)));
        assertEquals("", m.getValue("depreamount", row(m, b2)));
        // runs again, then searches the other org only
        grid.selectRows(row(m, b1));
        view.itemClick("tbldepre");
        // This time b1 is no longer listed when the poll comes. b2 stays untouched and the bar
        // stops.
        search(view, org.getPkValue().toString());
        bar.poll();
        assertEquals("A", m.getValue("deprestatus", row(m, b2)));
        assertEquals("", m.getValue("depreamount", row(m, b2)));
        assertFalse(bar.isStarted());
    }
}

/*
 * Runs the card tree report through its page and checks each row as rowid, parent id, group flag
 * and summed original value. It then checks the filter grid: which fields it offers, and how its
 * pickers are narrowed to the chosen orgs.
 */
package kd.fi.fa.report.query;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.fi.bd.util.BDUtil;
import kd.fi.fa.test.FaSeed007;
import org.junit.jupiter.api.Test;

/** The card detail tree report fa_rpt_card_tree and its form plug-in. */
class FaCardListTreeQueryTest extends FaSeed007 {
    @Test
    void treeReportSumsEachOrgsCardsLevelByLevel() {
        // The tree is 1 → 2 → 3, with 4 also under 1 but holding no cards.
        DynamicObject root = org(1L);
        save("bos_org", "id", 2L, "name", "O2", "parent", root);
        save("bos_org", "id", 3L, "name", "O3", "parent", load("bos_org", 2L));
        save("bos_org", "id", 4L, "name", "O4", "parent", root);
        DynamicObject use = depreuse();
        card(book(2L, use, 202401L, 202402L), "A", "C", 202401L, 100);
        card(book(3L, use, 202401L, 202401L), "B", "C", 202401L, 50);
        // Card X is on use 8 while the filter asks for use 7, so its 9 never reaches a sum.
        card(book(3L, use, 202401L, 202401L, "depreuse", save("fa_depreuse", "id", 8L)), "X", "C", 202401L, 9);
        Object[] filter = {"q_org", many(root), "depreuse", use, "q_period", period(202402L), "periodtype", periodType()};
        // Org 4 gives no row. Row 3 holds org 3's 50, row 2 adds org 2's 100 for 150, and the root
        // repeats 150.
        assertEquals("1<0 true 150|2<1 true 150|3<2 false 50", report("fa_rpt_card_tree", filter).stream()
                .map(r -> r.get("rowid") + "<" + r.get("pid") + " " + r.get("isgroupnode") + " " + r.getBigDecimal("originalval").intValue())
                .collect(Collectors.joining("|")));
        // With a limit of 3 on q_org, the same query is refused; clearing in finally keeps the
        // limit out of other tests.
        BDUtil.setRateLimit4Rpt("fa_rpt_card_tree", "q_org", 3);
        try {
            assertThrows(KDBizException.class, () -> report("fa_rpt_card_tree", filter));
        } finally {
            BDUtil.clear();
        }
    }

    @Test
    void filterGridOffersTheReportsFieldsAndLimitsPickers() {
        FilterGrid tree = FormView.open("fa_rpt_card_tree").getControl("filtergridap");
        assertEquals(5, tree.getFilterFieldKeys().size());
        assertEquals("fa_card_fin", tree.getEntityNumber());
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fa_rpt_card");
        // The keys come with a space after the comma, yet both are found below.
        p.setCustomParam("myfiltergridap", "realcard.barcode, realcard.model");
        FormView view = FormView.open(p);
        FilterGrid grid = view.getControl("filtergridap");
        assertTrue(grid.getFilterFieldKeys().containsAll(List.of("realcard.barcode", "realcard.model", "depremethod.name")));
        view.getModel().getDataEntity().getDynamicObjectCollection("q_org").addNew().set("fbasedataid_id", 100L);
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(grid, "realcard.assetname");
        grid.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(e));
        // The asset-name picker is limited to org 100, the org picked in q_org.
        assertEquals("org in [100]", e.getQfilters().get(0).toString());
    }
}

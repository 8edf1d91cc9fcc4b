/*
 * Opens a posted financial card and checks how the form reacts, step by step. The card was
 * recorded in p1, while its book's current period is already p2. On opening, the form embeds the
 * real-card info form, and it refuses unaudit with a message naming asset code A1. The
 * depreciation-help button appears only after a shortcut event, and clicking it opens the help
 * form with the book id and the real card's master id.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.test.FaSeed002;

/** Financial card embedded real-card info, hidden depreciation help and unaudit/delete guard. */
class FaFinCardTest extends FaSeed002 {
    @Test
    void finCardOfEarlierPeriodCannotBeUnauditedAndHelpOpensHidden() {
        DynamicObject p1 = obj("bd_period", "number", "202401"), p2 = obj("bd_period", "number", "202402");
        // The book's current period p2 is later than the card's period p1, and that gap is the
        // case in which unaudit is refused.
        DynamicObject book = obj("fa_assetbook", "curperiod", p2, "startperiod", p1);
        DynamicObject real = obj("fa_card_real", "number", "A1", "masterid", 77L);
        DynamicObject fin = obj("fa_card_fin", "number", "A1", "assetbook", book, "realcard", real,
                "period", p1, "bizperiod", p2, "billstatus", "C");
        FormView view = FormView.open("fa_card_fin", fin.getPkValue());
        assertEquals("fa_card_fin_realmsg", view.shownForms.get(0).getFormId());
        // A null result means the operation did not run; the refusal reason is collected in
        // messages instead.
        assertNull(view.invokeOperation("unaudit"));
        assertEquals("资产编码“A1”非本期新增，不能做反审核、删除类型操作。", view.messages.get(0));
        // The fetchdepreinfo button stays hidden until this shortcut custom event reaches the
        // form.
        view.customEvent("", "shortCuts", "[16,77]");
        assertTrue(view.visible.get("fetchdepreinfo"));
        view.itemClick("fetchdepreinfo");
        Map<?, ?> data = view.shownForms.get(1).getCustomParam("data");
        assertEquals("fa_deprehelp", view.shownForms.get(1).getFormId());
        assertEquals(book.getPkValue(), data.get("assetBookId"));
        // The set holds the real card's masterid 77, not its primary key.
        assertEquals(Set.of(77L), data.get("masterids"));
    }
}

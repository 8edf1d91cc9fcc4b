/*
 * Tests FaUtils queries: current real cards of an org at a date, a finance card by number, org and
 * use, the main book, the card business-status and data-asset checks, voucher ids, and the print
 * template. A second test opens a finance-card form, registers the hidden depreciation-fetch
 * button, and checks that it shows only after six clicks on a depreciation cell.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.fi.fa.test.FaSeed001;

/** General card queries and the card status / voucher / print-template helpers. */
public class CardQueriesTest extends FaSeed001 {

    @Test
    void currentCardsStatusMessagesVoucherAndTemplate() {
        DynamicObject book = depreBook();
        java.util.Date march = load("bd_period", 202403L).getDate("begindate");
        assertEquals(Arrays.asList(61L), FaUtils.getCurRealCard(march, 100L));
        // Date 0 lies in no period, so the lookup throws, and only the start of the message is
        // compared.
        assertTrue(assertThrows(KDBizException.class, () -> FaUtils.getCurRealCard(new java.util.Date(0L), 100L)).getMessage()
                .startsWith("获取业务日期“"));
        // For org 999, which has no book, the result is null, not an empty list.
        assertNull(FaUtils.getCurRealCard(march, 999L));
        assertEquals(71L, FaUtils.getFinCardByNumberOrgAndDepreuse("C-61", 100L, 1L).getLong("id"));
        assertEquals(book.getPkValue(), FaUtils.getMainBookByOrg(100L).get("id"));

        // An empty string means no card in the set is busy.
        assertEquals("", FaUtils.checkRealCardBizStatus(Collections.singleton(61L)));
        DynamicObject real = load("fa_card_real", 61L);
        real.set("bizstatus", "CHG");
        DynamicObject data = obj("fa_card_real", "number", "D-1", "sourceflag", "DATAASSET", "bizstatus", "READY");
        ORM.create().save(new DynamicObject[] {real});
        // The thread cache is cleared so the next check reads the card's saved "CHG" status.
        kd.bos.cache.ThreadCache.clear();
        assertTrue(FaUtils.checkRealCardBizStatus(Collections.singleton(61L)).startsWith("资产编码“C-61”正在处理“"));
        // Of the two ids, only the card with source flag DATAASSET is reported, by its number D-1.
        assertEquals("D-1", FaUtils.checkDataAssetRealCard(new HashSet<>(Arrays.asList(61L, (Long) data.getPkValue()))));

        obj("ai_daptracker", "sourcebillid", 500L, "voucherid", "900");
        // The voucher is looked up by source bill id as a string, and an unknown id gives "", not
        // null.
        assertEquals("900", FaUtils.getVouncherId("500"));
        assertEquals("", FaUtils.getVouncherId("501"));
        // The template number is compared exactly as stored.
        assertEquals("ROW3+Q90=V6", FaUtils.getRealCardPrint("fa_card_real_print"));
    }

    @Test
    void sixQuickCellClicksRevealHiddenDepreFetch() {
        kd.bos.mvc.form.FormView view = kd.bos.mvc.form.FormView.open("fa_card_fin");
        kd.bos.form.plugin.AbstractFormPlugin card = new kd.bos.form.plugin.AbstractFormPlugin() {};
        card.setView(view);
        FaUtils.showDepreAnalyzeButton(card, "depre_entry");
        for (int i = 1; i <= 6; i++) {
            // Before each of the first six clicks the button has no visibility set.
            assertNull(view.visible.get("fetchdepreinfo"));
            view.cellClick("depre_entry", "monthdepre", 0, false);
        }
        assertTrue(view.visible.get("fetchdepreinfo"));
        // After the button is revealed, the click state kept in the page cache under the entry
        // name has been removed.
        assertNull(view.getPageCache().get("depre_entry"));
    }
}

/*
 * Runs DepreBook on the book that depreBook() seeds, which holds finance card 71 for real card 61.
 * The first test asks for depreciation with every flag false and checks that it is computed in
 * memory while the stored row is unchanged. It then runs depreFinCardsAndRecordLog and checks the
 * stored amounts, the move of the sync row to a backup card, the real card's status and the
 * operation log. The second test removes the card's method and expects a refusal before anything
 * is written.
 */
package kd.fi.fa.business.depreciation;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.test.FaSeed001;

/** Depreciate (or forecast) finance cards of a book's current period. */
public class DepreBookTest extends FaSeed001 {

    @Test
    void forecastThenDepreciateWritesCardRow() {
        DynamicObject book = depreBook();
        // With all three flags false, the returned algorithm objects carry a monthly depreciation
        // of 100 on their finance card. The table row still reads 0, so this call does not
        // persist.
        List<DepreAlgoInter> forecast = new DepreBook(book).depreFinCards(Collections.singleton(71L), false, false, false);
        BigDecimal month = forecast.get(0).getFinCard().getBigDecimal("monthdepre");
        assertEquals(0, new BigDecimal("100").compareTo(month), month.toPlainString());
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) rows("select fmonthdepre from t_fa_card_fin where fid = 71").get(0).get("fmonthdepre")));

        DynamicObject fin = load("fa_card_fin", 71L); // synced into another book: its sync row goes to the backup of the period
        fin.getDynamicObjectCollection("destcardentry").addNew().set("syncstatus", "C");
        ORM.create().save(new DynamicObject[] {fin});
        // The run writes 100 of monthly depreciation and a net worth of 1100, both to the table
        // and to the loaded card. It also leaves a second finance card carrying the C sync row,
        // while card 71's own entry list ends up empty.
        new DepreBook(book).depreFinCardsAndRecordLog("fa_depre", Collections.singleton(71L), true, true, false);
        // The backup is found as the one finance card whose id is not 71.
        DynamicObject backup = QueryServiceHelper.queryOne("fa_card_fin", "id", new QFilter("id", "!=", 71L).toArray());
        assertEquals("C", load("fa_card_fin", backup.getLong("id")).getDynamicObjectCollection("destcardentry").get(0).getString("syncstatus"));
        assertTrue(load("fa_card_fin", 71L).getDynamicObjectCollection("destcardentry").isEmpty());
        Map<String, Object> row = rows("select * from t_fa_card_fin where fid = 71").get(0);
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) row.get("fmonthdepre")), row.toString());
        assertEquals(0, new BigDecimal("1100").compareTo((BigDecimal) row.get("fnetworth")));
        assertEquals(0, new BigDecimal("1100").compareTo(load("fa_card_fin", 71L).getBigDecimal("networth")));
        // The real card's business status must still be READY after the run.
        assertEquals("READY", load("fa_card_real", 61L).getString("bizstatus"));
        // The query has no filter, so it relies on the run having written exactly one operation
        // log.
        DynamicObject log = kd.bos.servicehelper.QueryServiceHelper.queryOne("fa_operation_log", "optype,status,source", null);
        assertEquals("IMMEDIATELY/SUCCESS/fa_depre", log.getString("optype") + "/" + log.getString("status") + "/"
                + log.getString("source"));
    }

    @Test
    void cardWithoutMethodIsRefusedBeforeAnyWrite() {
        DynamicObject book = depreBook();
        DynamicObject fin = load("fa_card_fin", 71L);
        // With the method cleared, the run must fail and name asset code C-61 in its message.
        fin.set("depremethod", null);
        kd.bos.orm.ORM.create().save(new DynamicObject[] {fin});
        KDBizException ex = assertThrows(KDBizException.class,
                () -> new DepreBook(book).depreFinCards(Collections.singleton(71L), true, false, false));
        assertTrue(ex.getMessage().contains("资产编码“C-61”没有折旧方法。"), ex.getMessage());
        // The stored monthly depreciation is still 0, showing the refusal came before any write.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) rows("select fmonthdepre from t_fa_card_fin where fid = 71").get(0).get("fmonthdepre")));
    }
}

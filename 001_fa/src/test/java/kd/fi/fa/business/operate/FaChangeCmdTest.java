/*
 * Tests how FaChangeCmd audits and unaudits an asset change bill against the seeded depreciation
 * book, real card 61 and its finance card 71. The static bill helper saves a submitted bill
 * together with the card marked as under change. Each test audits that bill, then reads the bill,
 * the cards, the relation rows and the raw table rows back to check what the command wrote. The
 * cases are raising and restoring the original value, a second change in the same month, a change
 * dated in a later period that re-points earlier split details, and filling a real-card field that
 * was empty.
 */
package kd.fi.fa.business.operate;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.test.FaSeed001;

/** Audit / unaudit of an asset change bill raising the original value of a card, and a future change of a real card. */
public class FaChangeCmdTest extends FaSeed001 {

    /** A submitted change bill of card 61 (fin card 71) changing the field from one value to the other on the date. */
    static DynamicObject bill(DynamicObject book, String field, String before, String after, long period) {
        // Status "B" and a change date on the first day of the given period are what audit starts
        // from; the period id, such as 202403, has to exist as a bd_period row.
        DynamicObject bill = make("fa_change_dept", "billno", "BG-1", "org", book.get("org"), "billstatus", "B",
                "chtypedetail", "1", "changedate", load("bd_period", period).getDate("begindate"));
        // The field row carries the change itself, with its before and after values kept as
        // strings, and the realentry and finentry rows below name the card and use whose
        // bf_fin_info and af_fin_info snapshots audit fills in.
        DynamicObject f = bill.getDynamicObjectCollection("fieldentry").addNew();
        f.set("realcard1", load("fa_card_real", 61L));
        f.set("fincard1", load("fa_card_fin", 71L));
        f.set("depreuse1", book.get("depreuse"));
        f.set("field", field);
        f.set("beforevalue", before);
        f.set("aftervalue", after);
        DynamicObject r = bill.getDynamicObjectCollection("realentry").addNew();
        r.set("realcard", load("fa_card_real", 61L));
        DynamicObject fe = r.getDynamicObjectCollection("finentry").addNew();
        fe.set("fincard", load("fa_card_fin", 71L));
        fe.set("depreuse", book.get("depreuse"));
        // The card is loaded and saved separately as "CHG", which is the state audit moves back to
        // "READY" and unaudit restores.
        DynamicObject real = load("fa_card_real", 61L);
        real.set("bizstatus", "CHG");
        // Bill and card go in one save, so audit never sees the bill without the card marked.
        ORM.create().save(new DynamicObject[] {bill, real});
        return bill;
    }

    @Test
    void auditRaisesValueAndRedepreciatesUnauditRestores() {
        DynamicObject book = depreBook();
        DynamicObject bill = bill(book, "fa_card_fin.originalval", "1200", "2400", 202403L);

        // Audit reads the bill by its primary key, so the bill has to be saved before the command
        // is built.
        new FaChangeCmd(bill.getPkValue()).doAudit();
        DynamicObject audited = load("fa_change_dept", bill.getPkValue());
        assertEquals("C", audited.getString("billstatus"));
        assertNotNull(audited.getDate("auditdate"));
        // A successful audit releases the card from "CHG" to "READY".
        assertEquals("READY", load("fa_card_real", 61L).getString("bizstatus"));
        DynamicObject fin = load("fa_card_fin", 71L);
        assertEquals(0, new BigDecimal("2400").compareTo(fin.getBigDecimal("originalval")));
        // The finance card's business period becomes the change period, 202403.
        assertEquals(202403L, fin.getLong("bizperiod_id"));
        DynamicObject row = audited.getDynamicObjectCollection("realentry").get(0).getDynamicObjectCollection("finentry").get(0);
        // The before snapshot keeps 1200 and the after snapshot holds 2400, so both values stay
        // readable on the bill after the card has changed.
        assertEquals(0, new BigDecimal("1200").compareTo(row.getDynamicObject("bf_fin_info").getBigDecimal("originalval")));
        assertEquals(0, new BigDecimal("2400").compareTo(row.getDynamicObject("af_fin_info").getBigDecimal("originalval")));
        // Audit writes a future-change relation row: generated flag 1, period 202403, and the card
        // number C-61.
        DynamicObject rel = QueryServiceHelper.queryOne("fa_future_chg_fin_rel", "isgenfin,chgdateperiod,number", null);
        assertEquals("1/202403/C-61", rel.getString("isgenfin") + "/" + rel.getLong("chgdateperiod") + "/" + rel.getString("number"));
        Map<String, Object> sqlRow = rows("select fisneeddepre, fmonthdepre from t_fa_card_fin where fid = 71").get(0);
        // The raw row is checked for the recomputed monthly depreciation of 200 on the raised
        // value, and the row is passed as the failure message so its columns appear if the test
        // fails.
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) sqlRow.get("fmonthdepre")), sqlRow.toString());

        // Unaudit sends the bill back to "A", not to the submitted "B", puts the original value
        // back to 1200 and sets the card to "CHG" again.
        new FaChangeCmd(bill.getPkValue()).doUnaudit();
        assertEquals("A", load("fa_change_dept", bill.getPkValue()).getString("billstatus"));
        assertEquals(0, new BigDecimal("1200").compareTo(load("fa_card_fin", 71L).getBigDecimal("originalval")));
        assertEquals("CHG", load("fa_card_real", 61L).getString("bizstatus"));
        // Unaudit keeps the relation row but clears its generated flag and marks it deleted,
        // giving "0/1".
        rel = QueryServiceHelper.queryOne("fa_future_chg_fin_rel", "isgenfin,isdeleted", null);
        assertEquals("0/1", rel.getString("isgenfin") + "/" + rel.getString("isdeleted"));
    }

    /** A second change in March: its before-snapshot holds the accumulated depreciation without March's. */
    @Test
    void secondChangeInTheMonthSnapshotsAccumDepreWithoutThisMonthsDepreciation() {
        DynamicObject book = depreBook();
        DynamicObject first = bill(book, "fa_card_fin.originalval", "1200", "2400", 202403L);
        new FaChangeCmd(first.getPkValue()).doAudit();
        DynamicObject fin = load("fa_card_fin", 71L);
        // After the first audit, accumdepre already includes March's monthdepre, so subtracting it
        // gives the value the second bill's before-snapshot must show.
        BigDecimal before = fin.getBigDecimal("accumdepre").subtract(fin.getBigDecimal("monthdepre"));

        // The second bill's before value of 2400 matches what the first audit wrote to the card.
        DynamicObject second = bill(book, "fa_card_fin.originalval", "2400", "3600", 202403L);
        new FaChangeCmd(second.getPkValue()).doAudit();
        DynamicObject row = load("fa_change_dept", second.getPkValue()).getDynamicObjectCollection("realentry").get(0)
                .getDynamicObjectCollection("finentry").get(0);
        assertEquals(0, before.compareTo(row.getDynamicObject("bf_fin_info").getBigDecimal("accumdepre")));
    }

    @Test
    void futureChangeOfTheRealCardMovesEarlierSplitDetailsToTheOldVersion() {
        DynamicObject book = depreBook();
        DynamicObject real = load("fa_card_real", 61L);
        // The asset name is set to "Press" so the bill's before value matches the card.
        real.set("assetname", "Press");
        DynamicObject[] details = new DynamicObject[2];
        for (int i = 0; i < 2; i++) { // split in February, and one of the change's month that stays
            // The loop gives i = 0 to 202402 and i = 1 to 202402 + 2 = 202404, which is the
            // change's own period.
            DynamicObject period = load("bd_period", 202402L + 2 * i);
            details[i] = make("fa_depresplitdetail", "realcard", real, "period", period);
            DynamicObject split = details[i].getDynamicObjectCollection("assentry").addNew();
            split.set("copyrealcard", real);
            split.set("copyperiod", period);
        }
        ORM.create().save(new DynamicObject[] {details[0], details[1], real});
        // The change is dated 202404, so only the February split detail lies before it.
        DynamicObject bill = bill(book, "fa_card_real.assetname", "Press", "Press-X", 202404L);

        new FaChangeCmd(bill.getPkValue()).doAudit();
        // The February detail now points at a card id other than 61, and its copied card id
        // follows it; the April detail stays on 61.
        DynamicObject moved = load("fa_depresplitdetail", details[0].getPkValue());
        long old = moved.getLong("realcard_id");
        assertNotEquals(61L, old);
        assertEquals(old, moved.getDynamicObjectCollection("assentry").get(0).getLong("copyrealcard_id"));
        assertEquals(61L, load("fa_depresplitdetail", details[1].getPkValue()).getDynamicObjectCollection("assentry").get(0).getLong("copyrealcard_id"));
    }

    /** Giving a store place to a card that had none: the change is audited and the card takes the place. */
    @Test
    void auditOfRealCardFieldThatWasEmptySetsIt() {
        DynamicObject book = depreBook();
        // Store place 81 has to exist so the after value "81" can resolve to it.
        obj("fa_storeplace", "id", 81L, "name", "Hall");
        // A null before value stands for a field the card did not have set.
        DynamicObject bill = bill(book, "fa_card_real.storeplace", null, "81", 202403L);

        new FaChangeCmd(bill.getPkValue()).doAudit();
        assertEquals("C", load("fa_change_dept", bill.getPkValue()).getString("billstatus"));
        // The string "81" from the bill ends up as the store place reference id 81 on the card.
        assertEquals(81L, load("fa_card_real", 61L).getLong("storeplace.id"));
    }
}

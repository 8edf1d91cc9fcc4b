/*
 * Tests two upgrade services that rewrite existing data. The change-bill field upgrade turns the
 * generic field rows of an older bill into main-book and other-book entry rows, marks the bill as
 * upgraded, and does not add rows on a second run. The asset finance entry repair refuses to run
 * until the master-id upgrade of finance cards is logged as successful. It then points the real
 * card's entry row at the original finance card and adds a row for the backup card.
 */
package kd.fi.fa.business.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.fi.fa.business.utils.FaInitAssetFinEntryDataUpService;
import kd.fi.fa.test.FaSeed001;

/** Upgrade services repairing change-bill entry rows and asset-card finance entry rows. */
public class UpgradeServicesTest extends FaSeed001 {

    /** A field row of the bill: card 61 on the use and its fin card, the field changed from one value to the other. */
    static void fieldRow(DynamicObject bill, long use, long fin, String field, String before, String after) {
        // Adds one generic field row, like the rows older bills stored, for card 61 on the given
        // use and finance card.
        DynamicObject f = bill.getDynamicObjectCollection("fieldentry").addNew();
        f.set("realcard1", load("fa_card_real", 61L));
        f.set("depreuse1", obj("fa_depreuse", "id", use));
        f.set("fincard1", load("fa_card_fin", fin));
        f.set("field", field);
        f.set("beforevalue", before);
        f.set("aftervalue", after);
    }

    @Test
    void changeBillFieldRowsMoveToMainBookEntryOnce() {
        // Book 11 is the main book of org 100 for use 1, so rows on use 1 go to the main entry and
        // rows on any other use go to the other entry.
        sql("insert into t_fa_assetbook (fid, forgid, fdepreuse, fismainbook) values (11, 100, 1, '1')");
        sql("insert into t_fa_card_real (fid, fmasterid, fassetname, frealaccountdate) values (61, 61, 'New', '2024-01-05')");
        // Finance card 71 is on use 1 and 72 on use 2, matching the two field rows below.
        sql("insert into t_fa_card_fin (fid, frealcardid, frealcardmasterid, fdepreuseid) values (71, 61, 61, 1), (72, 61, 61, 2)");
        // a bill saved before the main / other book entries: its field rows, and a change item it left unchanged
        DynamicObject bill = make("fa_change_dept", "id", 500L, "org", obj("bos_org", "id", 100L));
        // The change item lists realaccountdate for fa_card_real but has no field row, so the
        // upgrade has to read its before value from the card itself.
        bill.getDynamicObjectCollection("changeitem").addNew().set("fbasedataid", obj("fa_change_item", "number", "realaccountdate", "topic", "fa_card_real"));
        fieldRow(bill, 1L, 71L, "fa_card_real.assetname", "Old", "New");
        fieldRow(bill, 2L, 72L, "fa_card_fin.originalval", "100", "150"); // on the other book's use 2
        ORM.create().save(new DynamicObject[] {bill});
        // Running the service twice and then finding one main row shows that an already upgraded
        // bill is not upgraded again.
        new FaChangeBillEntryFieldUpgradeServiceImpl(true, null).executeUpgradeService();
        new FaChangeBillEntryFieldUpgradeServiceImpl(true, null).executeUpgradeService();
        DynamicObjectCollection main = load("fa_change_dept", 500L).getDynamicObjectCollection("main_changebillentry");
        assertEquals(1, main.size());
        // The main row holds card 61 and use 1, the asset name Old to New, and the account date
        // 2024-01-05 read from the card for the item that had no field row.
        assertEquals("61/1/Old/New/2024-01-05", main.get(0).getLong("m_realcard_id") + "/" + main.get(0).getLong("m_depreuse_id") + "/"
                + main.get(0).getString("m_bef_assetname") + "/" + main.get(0).getString("m_aft_assetname") + "/"
                + new java.text.SimpleDateFormat("yyyy-MM-dd").format(main.get(0).getDate("m_bef_realaccountdate")));
        DynamicObject other = load("fa_change_dept", 500L).getDynamicObjectCollection("other_changebillentry").get(0);
        // The other row carries use 2, before 100, after 150 and a change of 150 - 100 = 50.
        assertEquals("2/100/150/50", other.getLong("o_depreuse_id") + "/" + other.getBigDecimal("o_bef_originalval").intValue() + "/"
                + other.getBigDecimal("o_aft_originalval").intValue() + "/" + other.getBigDecimal("o_originalval_chg").intValue());
        // The bill id 500 is recorded in t_fa_upgraded_data under the purpose shown, which is what
        // the second run finds.
        assertEquals("changebillStandardFields", rows("select fpurpose from t_fa_upgraded_data where fupgradedid = 500").get(0).get("fpurpose"));
    }

    @Test
    void assetFinEntryRepairWaitsForMasterIdUpgradeThenFixesRows() {
        FaInitAssetFinEntryDataUpService svc = new FaInitAssetFinEntryDataUpService();
        // Without a log row showing that frealcardmasterid was upgraded, the service returns this
        // message and changes nothing.
        assertEquals("请先升级财务卡片“frealcardmasterid”字段后再试。", svc.executeUpgradeService());
        sql("insert into t_fa_masterid_upgrade_log (fbilltype, fbizstatus) values ('fa_card_fin', 'SUCCESS')");
        // fin card 71 is the original opening card, 72 its later version of the same master and use
        sql("insert into t_fa_card_fin (fid, frealcardmasterid, fdepreuseid, fperiodid, fbizperiodid, fendperiodid)"
                + " values (71, 61, 1, 0, 0, 202402), (72, 61, 1, 0, 202402, 99999999999)");
        // Real card 61 is current; 62 is a backup flagged as original data, and both are initial
        // cards.
        sql("insert into t_fa_card_real (fid, fmasterid, fisbak, foriginaldata, fisinitialcard) values (61, 61, '0', '0', '1'),"
                + " (62, 61, '1', '1', '1')");
        // The only entry row points at the later card 72 and has no original finance card (0).
        sql("insert into t_fa_asset_finentry (fid, fentryid, fseq, ffincardid, foriginalfincardid) values (61, 1, 1, 72, 0)");
        // A null return means the repair ran.
        assertNull(svc.executeUpgradeService());
        List<Map<String, Object>> rows = rows("select fid, ffincardid, foriginalfincardid from t_fa_asset_finentry order by fid");
        // Ordered by fid, row 61 now has original finance card 71, and a new row for backup card
        // 62 has been added, also with 71.
        assertEquals(2, rows.size(), rows.toString());
        assertEquals(71L, ((Number) rows.get(0).get("foriginalfincardid")).longValue());
        assertEquals(62L, ((Number) rows.get(1).get("fid")).longValue());
        assertEquals(71L, ((Number) rows.get(1).get("foriginalfincardid")).longValue());
    }
}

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

/** Rows A31-A32: upgrade services repairing change-bill entry rows and asset-card finance entry rows. */
public class UpgradeServicesTest extends FaSeed001 {

    @Test
    void changeBillFieldRowsMoveToMainBookEntryOnce() {
        sql("insert into t_fa_assetbook (fid, forgid, fdepreuse, fismainbook) values (11, 100, 1, '1')");
        sql("insert into t_fa_card_real (fid, fmasterid, fassetname) values (61, 61, 'New')");
        sql("insert into t_fa_card_fin (fid, frealcardid, frealcardmasterid, fdepreuseid) values (71, 61, 61, 1)");
        // a bill saved before the main / other book entries: only its field rows
        DynamicObject bill = make("fa_change_dept", "id", 500L, "org", obj("bos_org", "id", 100L));
        DynamicObject f = bill.getDynamicObjectCollection("fieldentry").addNew();
        f.set("realcard1", load("fa_card_real", 61L));
        f.set("depreuse1", obj("fa_depreuse", "id", 1L));
        f.set("fincard1", load("fa_card_fin", 71L));
        f.set("field", "fa_card_real.assetname");
        f.set("beforevalue", "Old");
        f.set("aftervalue", "New");
        ORM.create().save(new DynamicObject[] {bill});
        new FaChangeBillEntryFieldUpgradeServiceImpl(true, null).executeUpgradeService();
        new FaChangeBillEntryFieldUpgradeServiceImpl(true, null).executeUpgradeService();
        DynamicObjectCollection main = load("fa_change_dept", 500L).getDynamicObjectCollection("main_changebillentry");
        assertEquals(1, main.size());
        assertEquals("61/1/Old/New", main.get(0).getLong("m_realcard_id") + "/" + main.get(0).getLong("m_depreuse_id") + "/"
                + main.get(0).getString("m_bef_assetname") + "/" + main.get(0).getString("m_aft_assetname"));
        assertEquals("changebillStandardFields", rows("select fpurpose from t_fa_upgraded_data where fupgradedid = 500").get(0).get("fpurpose"));
    }

    @Test
    void assetFinEntryRepairWaitsForMasterIdUpgradeThenFixesRows() {
        FaInitAssetFinEntryDataUpService svc = new FaInitAssetFinEntryDataUpService();
        assertEquals("请先升级财务卡片“frealcardmasterid”字段后再试。", svc.executeUpgradeService());
        sql("insert into t_fa_masterid_upgrade_log (fbilltype, fbizstatus) values ('fa_card_fin', 'SUCCESS')");
        // fin card 71 is the original opening card, 72 its later version of the same master and use
        sql("insert into t_fa_card_fin (fid, frealcardmasterid, fdepreuseid, fperiodid, fbizperiodid, fendperiodid)"
                + " values (71, 61, 1, 0, 0, 202402), (72, 61, 1, 0, 202402, 99999999999)");
        sql("insert into t_fa_card_real (fid, fmasterid, fisbak, foriginaldata, fisinitialcard) values (61, 61, '0', '0', '1'),"
                + " (62, 61, '1', '1', '1')");
        sql("insert into t_fa_asset_finentry (fid, fentryid, fseq, ffincardid, foriginalfincardid) values (61, 1, 1, 72, 0)");
        assertNull(svc.executeUpgradeService());
        List<Map<String, Object>> rows = rows("select fid, ffincardid, foriginalfincardid from t_fa_asset_finentry order by fid");
        assertEquals(2, rows.size(), rows.toString());
        assertEquals(71L, ((Number) rows.get(0).get("foriginalfincardid")).longValue());
        assertEquals(62L, ((Number) rows.get(1).get("fid")).longValue());
        assertEquals(71L, ((Number) rows.get(1).get("foriginalfincardid")).longValue());
    }
}

/*
 * Tests FaCardBotpUtil's handling of the BOTP link rows between real and finance cards. The repair
 * adds the missing link from finance card 71 to real card 61 and adds nothing more when run again.
 * Deleting the links for an initial finance card removes its target rows and its tracker row in
 * the system database, and leaves the other card's rows in place.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.fa.test.FaSeed001;

/** BOTP link rows between real and finance cards. */
public class CardBotpTest extends FaSeed001 {

    @Test
    void repairAddsMissingLinkOnceAndInitCardLinksAreDeleted() {
        depreBook();
        // The second call adds no second link, so the repair can be run more than once.
        FaCardBotpUtil.repairBotp(new Object[] {71L});
        FaCardBotpUtil.repairBotp(new Object[] {71L});
        DynamicObjectCollection links = load("fa_card_fin", 71L).getDynamicObjectCollection("billhead_lk");
        assertEquals(1, links.size());
        // The link names real card 61 as its source bill and uses the table id of fa_card_real
        // taken from the metadata cache.
        assertEquals(61L, links.get(0).getLong("billhead_lk_sbillid"));
        assertEquals(EntityMetadataCache.loadTableDefine("fa_card_real", "fa_card_real").getTableId(),
                links.get(0).getLong("billhead_lk_stableid"));

        long initTable = EntityMetadataCache.loadTableDefine("fa_initcard_fin", "fa_initcard_fin").getTableId();
        // Target rows 81 and 82 both sit in the table of fa_initcard_fin, and only 81 is deleted
        // below.
        sql("insert into t_fa_card_fin_tc (fid, ftid, fttableid) values (1, 81, ?), (2, 82, ?)", initTable, initTable);
        // The tracker table lives on the "sys" route, so it is written and read through DB with
        // that route rather than through the test's sql helper.
        DB.update(DBRoute.of("sys"), "insert into t_botp_billtracker (fid, ftbillid, fttableid) values (1, 81, ?)", new Object[] {initTable});
        FaCardBotpUtil.deleteBotp4InitFinCard(new Object[] {81L});
        assertEquals(82L, ((Number) rows("select ftid from t_fa_card_fin_tc").get(0).get("ftid")).longValue());
        assertEquals(1, rows("select ftid from t_fa_card_fin_tc").size());
        // The query returns whether any tracker row is left for bill 81, and none is expected.
        Boolean trackerLeft = DB.query(DBRoute.of("sys"), "select fid from t_botp_billtracker where ftbillid = 81", new Object[0], rs -> rs.next());
        assertFalse(trackerLeft);
    }
}

/*
 * Tests FaChangeBillUtil and related helpers on an unsaved change bill that moves card 61's head
 * user from person 7 to 8. It writes the change onto inventory records on audit and reverses it on
 * unaudit. It decides the change type from which cards the field rows touch and parses a text
 * value by the property's type. It also covers FaChangeTypeUtils' system-type check and
 * FaChangeModeConfUtil's default change mode for a source and target bill pair.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.test.FaSeed001;

/** Change-bill helpers: value parsing, change detail, default change mode, inventory user write-back. */
public class ChangeBillHelpersTest extends FaSeed001 {

    @Test
    void inventoryUserFollowsAuditAndUnauditAndChangeHelpers() {
        DynamicObject real = obj("fa_card_real", "id", 61L, "number", "C-61");
        DynamicObject bill = make("fa_change_dept", "billno", "BG-1");
        DynamicObject row = bill.getDynamicObjectCollection("fieldentry").addNew();
        row.set("realcard1", real);
        row.set("field", "fa_card_real.headuseperson");
        row.set("beforevalue", "7");
        row.set("aftervalue", "8");
        // Both inventory records belong to card 61 and person 7, but record 1 is in state "B" and
        // record 2 in state "A".
        sql("insert into t_fa_inventory_record (fid, frealcardid, finventorystate, fheadusepersonid) values (1, 61, 'B', 7),"
                + " (2, 61, 'A', 7)");
        FaChangeBillUtil.updateInventoryRecord(new DynamicObject[] {bill});
        // Only record 1 takes the new person, giving "8,7" in fid order.
        assertEquals("8,7", rows("select fheadusepersonid from t_fa_inventory_record order by fid").stream()
                .map(r -> r.get("fheadusepersonid").toString()).reduce((a, b) -> a + "," + b).get());
        // Unaudit puts person 7 back on record 1.
        FaChangeBillUtil.updateInventoryRecordUnaudit(new DynamicObject[] {bill});
        assertEquals(7L, ((Number) rows("select fheadusepersonid from t_fa_inventory_record where fid = 1").get(0)
                .get("fheadusepersonid")).longValue());

        // Rows that change only real-card fields give REAL_CHG, and adding one finance-card field
        // makes the type REAL_FIN_CHG.
        assertEquals(BusyTypeDetailEnum.REAL_CHG, FaChangeBillUtil.getChangeTypeDetail(bill.getDynamicObjectCollection("fieldentry")));
        bill.getDynamicObjectCollection("fieldentry").addNew().set("field", "fa_card_fin.originalval");
        assertEquals(BusyTypeDetailEnum.REAL_FIN_CHG, FaChangeBillUtil.getChangeTypeDetail(bill.getDynamicObjectCollection("fieldentry")));
        DynamicObject fin = make("fa_card_fin", "originalval", BigDecimal.ZERO);
        // The text "12.5" is parsed by the type of originalval into the BigDecimal 12.5.
        assertEquals(new BigDecimal("12.5"), FaChangeBillUtil.parseValue(fin.getDynamicObjectType(), "originalval", "12.5"));

        DynamicObject chgType = make("fa_change_type", "number", "0001", "issystem", true);
        // Type number "0001" is reported only while issystem is true.
        assertTrue(FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(chgType));
        chgType.set("issystem", false);
        assertFalse(FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(chgType));

        obj("bos_org", "id", 100L);
        obj("fa_changemode_conf", "createorg", load("bos_org", 100L), "srcbill", make("bos_entityobject", "number", "fa_asset_transfer"),
                "targetbill", make("bos_entityobject", "number", "fa_change_dept"), "enable", "1", "changemode", 33L);
        // An enabled rule for org 100 from fa_asset_transfer to fa_change_dept gives change mode
        // 33, and a pair with no rule gives 0.
        assertEquals(33L, FaChangeModeConfUtil.getChangeModeDefaultValue(100L, "fa_asset_transfer", "fa_change_dept"));
        assertEquals(0L, FaChangeModeConfUtil.getChangeModeDefaultValue(100L, "fa_asset_drawback", "fa_change_dept"));
    }
}

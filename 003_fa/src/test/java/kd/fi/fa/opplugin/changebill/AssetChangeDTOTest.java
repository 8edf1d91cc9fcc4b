/*
 * Builds a change bill in code from a DTO holding one real card and its fin card, with the
 * department moving from d1 to d2. It checks the header, the single changed-field row and the fin
 * link. The same DTO is then reused to show that an early date moves to the period start, that
 * unchanged values keep every field row, and that an entry without a card raises a business
 * exception.
 */
package kd.fi.fa.opplugin.changebill;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.fi.fa.test.FaSeed003;

/** The code-built dept/person/storage-place change bill. */
class AssetChangeDTOTest extends FaSeed003 {

    @Test
    void dtoBuildsDeptChangeBillInCurrentPeriod() {
        DynamicObject org = org(1), use = depreUse(11, "main"), p3 = period(2024, 3);
        book(org, use, p3, true);
        // The change type is saved under this fixed id, which the built bill is expected to carry
        // as its change type.
        save("fa_change_type", "id", 733953285719123968L, "number", "CT");
        DynamicObject d1 = save("bos_adminorg", "number", "D1"), d2 = save("bos_adminorg", "number", "D2");
        DynamicObject real = realCard(org, "R1", 1, "READY");
        real.set("headusedept", d1);
        save(real);
        DynamicObject fin = finCard(real, use, p3, 100, 0);
        fin.set("currency", save("bd_currency", "number", "CNY"));

        AssetChangeDTO dto = new AssetChangeDTO();
        dto.setOrg(org);
        dto.setDept(d2);
        dto.setStoreplaceMap(new java.util.HashMap<>());
        // The alias and the source number together form the bill number 来自领用单【LY1】.
        dto.setAlias("领用单");
        dto.setSrcNumber("LY1");
        dto.setSourcetype("2");
        dto.addRealEntry(real);
        dto.addFinEntry(real, fin);
        dto.addEntry(real, fin);
        DynamicObject bill = dto.toChangeBill(d("2024-03-15"));

        assertEquals(d("2024-03-15"), bill.getDate("changedate"));
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("A", bill.getString("voucherflag"));
        assertEquals(733953285719123968L, bill.getLong("changetype.id"));
        assertEquals("来自领用单【LY1】", bill.getString("billno"));
        DynamicObjectCollection fields = bill.getDynamicObjectCollection("fieldentry");
        assertEquals(1, fields.size());
        assertEquals("fa_card_real.headusedept", fields.get(0).getString("field"));
        // The before and after values hold the department keys and are compared here as one joined
        // string.
        assertEquals(d1.getPkValue() + " " + d2.getPkValue(), fields.get(0).get("beforevalue") + " " + fields.get(0).get("aftervalue"));
        assertEquals(d("2024-03-15"), fields.get(0).getDate("bizdate1"));
        DynamicObject realRow = bill.getDynamicObjectCollection("realentry").get(0);
        // The real row's fin entry must point at the same fin card that was added for the card.
        assertEquals(fin.getPkValue(), realRow.getDynamicObjectCollection("finentry").get(0).getDynamicObject("fincard").getPkValue());
        // an earlier date moves to the period start; nothing changed keeps all three rows
        dto.setDept(d1);
        bill = dto.toChangeBill(d("2024-01-15"));
        assertEquals(d("2024-03-01"), bill.getDate("changedate"));
        assertEquals(3, bill.getDynamicObjectCollection("fieldentry").size());
        // the first day of the current period is inside it
        assertEquals(d("2024-03-01"), dto.toChangeBill(d("2024-03-01")).getDate("changedate"));
        // an entry without a card is refused
        dto.addEntry(null, fin);
        assertThrows(KDBizException.class, () -> dto.toChangeBill(d("2024-03-15")));
    }
}

/*
 * Calls printCardListRpt through the dispatcher and checks the set of file paths it returns for
 * the card-list report. org may be a string id, a list or a Long array. Templates of type A and B
 * each give one path ending in the template id plus .pdf. An unknown template gives an empty set,
 * and an unknown period raises a KDBizException naming its id.
 */
package kd.fi.fa.mservice.print;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.fa.test.FaSeed006;
import org.junit.jupiter.api.Test;

/** Batch print of the asset card list report through the print service. */
class AssetListPrintServiceTest extends FaSeed006 {
    @SuppressWarnings("unchecked")
    private static Set<String> print(Map<String, Object> p) {
        return (Set<String>) DispatchServiceHelper.invokeBizService("fi", "fa", "AssetListPrintService", "printCardListRpt", p);
    }

    @Test
    void printsTheCardListReportOfTheOrgsAsPdfOrAttachments() {
        DynamicObject book = book(100L, save("fa_depreuse", "id", 7L, "name", "DU"), period(202401L),
                "basecurrency", save("bd_currency", "id", 1L, "number", "CNY"));
        save("fa_card_fin", "number", "C1", "org", book.get("org"), "assetbook", book, "depreuse", book.get("depreuse"), "billstatus", "C",
                "bizperiod", 202401L, "endperiod", 99999999999L, "originalval", BigDecimal.TEN, "basecurrency", book.get("basecurrency"));
        save("bos_manageprinttpl", "printtplid", "TA", "type", "A");
        save("bos_manageprinttpl", "printtplid", "TB", "type", "B");
        Map<String, Object> p = new HashMap<>(Map.of("org", "100", "depreuseId", 7L, "periodTypeId", 1L, "periodId", 202401L, "templateId", "TA"));
        Set<String> pdf = print(p);
        // The single path has the form /print/<segment>/fa_rpt_card/TA.pdf.
        assertTrue(pdf.size() == 1 && pdf.iterator().next().matches("/print/.+/fa_rpt_card/TA\\.pdf"), pdf.toString());
        p.put("templateId", "TB");
        p.put("org", List.of(100L));
        assertTrue(print(p).iterator().next().endsWith("/fa_rpt_card/TB.pdf"));
        p.put("templateId", "TX");
        assertEquals(Set.of(), print(p));
        p.put("templateId", "TA");
        p.put("periodId", 202402L);
        // Period 202402 is not stored yet, so the call fails with that id in the message.
        assertEquals("会计期间不存在，ID=202402", assertThrows(KDBizException.class, () -> print(p)).getMessage());
        period(202402L);
        p.put("includeUnAudit", false);
        save("bos_org", "id", 200L, "number", "O200");
        p.put("org", new Long[] {200L});
        // Org 200 has no book or cards, and both it and an empty org string give an empty set.
        assertEquals(Set.of(), print(p));
        p.put("org", "");
        assertEquals(Set.of(), print(p));
    }
}

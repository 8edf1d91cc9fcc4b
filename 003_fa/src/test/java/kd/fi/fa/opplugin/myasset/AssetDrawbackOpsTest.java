/*
 * Tests save, submit and sign of the asset drawback bill, plus delete of an asset apply. Seed
 * builds an org with functions 09,10 and a book whose current period is today's month. It also
 * builds a READY card A1 with store place S1 and head user and department U0 and D0, its base
 * record and fin card, change types and a change item, and the signer U1 whose non-part-time
 * department is dept1. Sign marks the bill audited, returns the card to READY and creates an
 * audited department change bill sourced from the drawback.
 */
package kd.fi.fa.opplugin.myasset;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** Delete an asset apply; save, submit and sign an asset drawback bill. */
class AssetDrawbackOpsTest extends FaSeed003 {
    /**
     * Entity number of the drawback bill.
     */
    static final String DB_ = "fa_asset_drawback";
    DynamicObject org, card, place, dept, signer;

    @BeforeEach
    void seed() {
        org = org(1L);
        org.set("orgfunctions", "09,10");
        save(org);
        LocalDate n = LocalDate.now();
        DynamicObject p = period(n.getYear(), n.getMonthValue()), use = depreUse(11L, "main");
        DynamicObject book = book(org, use, p, true);
        place = save("fa_storeplace", "number", "S1");
        card = realCard(org, "A1", 1, "READY");
        DynamicObject d0 = save("bos_adminorg", "number", "D0"), u0 = save("bos_user", "number", "U0");
        card.set("storeplace", place);
        card.set("headusedept", d0);
        card.set("headuseperson", u0);
        save(card);
        // The base record repeats A1's values under the same id and masterid, so reads through the
        // base entity see the same card.
        save("fa_card_real_base", "id", card.getPkValue(), "number", "A1", "masterid", card.getPkValue(), "org", org,
                "bizstatus", "READY", "sourceflag", "ADD", "realaccountdate", d("2023-01-01"), "storeplace", place,
                "headusedept", d0, "headuseperson", u0);
        DynamicObject fin = finCard(card, use, p, 1000, 100);
        fin.set("assetbook", book);
        fin.set("currency", save("bd_currency", "number", "CNY"));
        save("fa_change_type", "id", 733953285719123968L, "number", "CT");
        save("fa_change_item", "number", "headusedept", "topic", "fa_card_real");
        save("fa_change_type", "number", "0001");
        save(fin);
        dept = save("bos_adminorg", "number", "D1", "name", "dept1");
        // The signer's entry row gives dept1 as a non-part-time department; save copies it into
        // each drawback entry's usedept.
        signer = obj("bos_user", "number", "U1", "name", "keeper");
        row(signer, "entryentity", "dpt", dept, "ispartjob", false);
        save(signer);
    }

    DynamicObject bill() {
        // Signer and applier are the same user, and bill status A is draft.
        DynamicObject b = obj(DB_, "billno", "TK1", "assetorg", org, "signer", signer, "applier", signer, "billstatus", "A");
        row(b, "assetdrawbackentry", "realcard", card);
        return b;
    }

    @Test
    void deleteApplyWithoutWorkflow() {
        // An apply saved with only a billno deletes directly and is gone afterwards.
        DynamicObject apply = save("fa_asset_apply", "billno", "SQ1");
        assertTrue(op("delete", "fa_asset_apply", apply).isSuccess());
        assertNull(load("fa_asset_apply", apply.getPkValue()));
    }

    @Test
    void saveFillsStorePlaceAndUseDept() {
        DynamicObject b = bill();
        OperationResult r = op("save", DB_, b);
        assertTrue(r.isSuccess(), msgs(r));
        DynamicObject row = b.getDynamicObjectCollection("assetdrawbackentry").get(0);
        assertEquals(place.getPkValue(), row.getLong("store_place.id"));
        // usedept comes from the signer's department dept1, not from the card's D0.
        assertEquals(dept, row.getDynamicObject("usedept"));
        assertEquals("DRAWBACKING", load("fa_card_real", card.getPkValue()).getString("bizstatus"));
    }

    @Test
    void submitNeedsOrgStorekeeper() {
        DynamicObject b = bill();
        // Submit first fails because the org has no storekeeper. After one is saved with enable 1
        // and role 1, the same bill submits.
        assertEquals("组织库管员为空，请联系管理员设置。", msgs(op("submit", DB_, b)));
        save("fa_storekeeper", "org", org, "enable", "1", "role", "1");
        OperationResult r = op("submit", DB_, b);
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals("DRAWBACKING", load("fa_card_real", card.getPkValue()).getString("bizstatus"));
    }

    @Test
    void signGeneratesAuditedChangeBill() {
        DynamicObject b = bill();
        op("save", DB_, b);
        OperationResult r = op("sign", DB_, b);
        assertTrue(r.isSuccess(), msgs(r));
        DynamicObject stored = load(DB_, b.getPkValue());
        // Sign sets bill status C and a signing date and releases the card to READY.
        assertEquals("C", stored.getString("billstatus"));
        assertNotNull(stored.getDate("signingdate"));
        assertEquals("READY", load("fa_card_real", card.getPkValue()).getString("bizstatus"));
        DynamicObject chg = BusinessDataServiceHelper.loadSingle("fa_change_dept", "billstatus",
                new QFilter[]{new QFilter("sourceid", "=", b.getPkValue())});
        assertEquals("C", chg.getString("billstatus"));
        // the user and department change; the store place the save filled in stays
        assertEquals("[fa_card_real.headusedept, fa_card_real.headuseperson]", load("fa_change_dept", chg.getPkValue())
                .getDynamicObjectCollection("fieldentry").stream().map(f -> f.getString("field")).toList().toString());
        // With assetorg cleared, sign stops with the empty-asset-org message.
        b.set("assetorg", null);
        assertEquals("退库单资产组织不能为空。", msgs(op("sign", DB_, b)));
    }
}

/*
 * Checks that a repair-reimbursement apply bill holds its cards through business-control rows in
 * fa_card_bizctr. holder() reads the sourceid of the row kept for a card. The test first registers
 * the bill with its use purpose and a mapping telling the plugin that entryentity.realcard holds
 * the cards. Save and submit take the hold, audit releases it, unaudit takes it back, and delete
 * releases it again, after which another bill can use the card.
 */
package kd.fi.fa.opplugin.repair;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** Save/submit/audit/unaudit/delete of a repair-reimbursement apply bill holding its cards. */
class RepairApplyOpsTest extends FaSeed003 {

    static final String AR = "fa_apply_repair";

    /**
     * Builds a bill in status A for org 1 with one entry row per card; with no cards the entry is
     * empty and save refuses it.
     */
    DynamicObject bill(DynamicObject... cards) {
        DynamicObject b = obj(AR, "billno", "WX", "org", org(1), "billstatus", "A");
        for (DynamicObject c : cards) {
            row(b, "entryentity", "realcard", c);
        }
        return b;
    }

    /**
     * Returns the id of the bill holding the card, or 0 when no control row exists.
     */
    long holder(DynamicObject card) {
        DynamicObject r = QueryServiceHelper.queryOne("fa_card_bizctr", "sourceid", new QFilter[]{new QFilter("realcardmasterid", "=", card.getPkValue())});
        return r == null ? 0L : r.getLong("sourceid");
    }

    @Test
    void repairApplyHoldsItsCardsUntilAudit() {
        save("fa_card_bizctr_billset", "billentityname", AR, "usepurpose", "CLEARAPPLY_EXCLUSIVE");
        save("fa_meta_bill_realcard_r", "billentityname", AR, "realentity", "entryentity", "realfield", "realcard");
        DynamicObject card = realCard(org(1), "A1", 1, "READY");
        DynamicObject first = bill(card);
        // The empty second bill fails while the first is saved and holds the card.
        OperationResult r = op("save", AR, first, bill());
        assertEquals("维修报账申请单的分录为空。", msgs(r));
        assertEquals(first.getPkValue(), holder(card));
        assertTrue(op("submit", AR, first).isSuccess());
        // While the first bill holds the card, a new bill on the same card is refused.
        assertEquals("资产卡片“A1”正被单据“fa_apply_repair”业务管控，不允许操作。", msgs(op("save", AR, bill(card))));
        assertTrue(op("audit", AR, load(AR, first.getPkValue())).isSuccess());
        assertEquals(0L, holder(card));
        assertTrue(op("unaudit", AR, load(AR, first.getPkValue())).isSuccess());
        assertEquals(first.getPkValue(), holder(card));
        assertTrue(op("delete", AR, load(AR, first.getPkValue())).isSuccess());
        assertEquals(0L, holder(card));
        assertTrue(op("save", AR, bill(card)).isSuccess());
    }
}

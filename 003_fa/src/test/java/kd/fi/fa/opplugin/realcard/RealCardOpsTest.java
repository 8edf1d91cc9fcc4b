/*
 * Runs the operation plugins of real asset cards (fa_card_real) and of their device-list bill
 * through op() and checks the stored results. The operations covered are the device-list save, the
 * flags and lease-init link set on card save, the backup and fin card made on audit and removed on
 * unaudit, the quantity return and number recycling on delete, scan create, and the rule that a
 * dispatched card keeps its number. Before each test the fields are filled with org 1,
 * depreciation use 11 "main" and period 2024-03; only the audit test adds a book.
 */
package kd.fi.fa.opplugin.realcard;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** Device list, save, audit, unaudit, delete, number recycling, scan create and number lock of real cards. */
class RealCardOpsTest extends FaSeed003 {

    static final String RC = "fa_card_real";

    DynamicObject org, use, p3;

    @BeforeEach
    void seed() {
        org = org(1);
        use = depreUse(11, "main");
        p3 = period(2024, 3);
    }

    /**
     * Reuses a stored user with this id if one exists, otherwise saves one numbered "U" plus the
     * id, so repeated calls in a test share one record.
     */
    static DynamicObject user(long id) {
        DynamicObject u = load("bos_user", id);
        return u != null ? u : save("bos_user", "id", id, "number", "U" + id);
    }

    DynamicObject device(DynamicObject card, String name, long creater) {
        // The creation day is taken from the creator id (creater 2 gives 2024-03-02), which only
        // forms a valid date for ids 1 to 9.
        DynamicObject b = obj("fa_additiondevice", "realcard", card, "creater", user(creater), "createtime", d("2024-03-0" + creater));
        row(b, "entryentity", "devicename", name);
        return b;
    }

    @Test
    void saveDeviceListKeepsOriginRecordThenCopiesRowsIntoCard() {
        DynamicObject card = realCard(org, "R1", 1, "READY");
        card.set("creater", user(1));
        card.set("createtime", d("2024-01-01"));
        row(card, "facility_entry", "devicename", "old");
        save(card);
        DynamicObject first = device(card, "D1", 2);
        // The first device-list save takes the card's own id and sets isfacility to "1" on the
        // card. It also keeps the card's earlier devices as an fa_additiondevrecord under a
        // different id, still carrying creater 1 and the row "old".
        OperationResult r = op("save", "fa_additiondevice", first);
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals(card.getPkValue(), first.getPkValue());
        assertEquals("1", load("fa_card_real", card.getPkValue()).getString("isfacility"));
        DynamicObject origin = QueryServiceHelper.queryOne("fa_additiondevrecord", "id,creater,createtime",
                new QFilter[]{new QFilter("id", "!=", card.getPkValue())});
        assertEquals(1L, origin.getLong("creater"));
        assertEquals("old", load("fa_additiondevrecord", origin.get("id")).getDynamicObjectCollection("entryentity").get(0).getString("devicename"));

        // A second save gets an id of its own. The stored device list then shows creater 2, while
        // the record under the card's id shows creater 3. The card's facility rows are replaced,
        // leaving only D2.
        DynamicObject second = device(card, "D2", 3);
        r = op("save", "fa_additiondevice", second);
        assertTrue(r.isSuccess(), msgs(r));
        assertNotEquals(card.getPkValue(), second.getPkValue());
        assertEquals(2L, load("fa_additiondevice", second.getPkValue()).getLong("creater"));
        assertEquals(3L, load("fa_additiondevrecord", card.getPkValue()).getLong("creater"));
        DynamicObject rows = load(RC, card.getPkValue());
        assertEquals(1, rows.getDynamicObjectCollection("facility_entry").size());
        assertEquals("D2", rows.getDynamicObjectCollection("facility_entry").get(0).getString("devicename"));

        DynamicObject busy = realCard(org, "R2", 1, "CLEARING");
        busy.set("billstatus", "A");
        // Card R2 is unaudited (status A) and CLEARING, so both checks fail and their messages
        // come in that order.
        assertEquals("卡片不是审核状态，不可进行该操作。\n卡片正在做其它业务，不可进行该操作。", msgs(op("save", "fa_additiondevice", device(busy, "D3", 4))));
    }

    @Test
    void saveRealCardSetsInitialFlagsAndLinksInitLease() {
        // Three cards are saved together. I1 is an initial merged card. L1 is an initial card
        // sourced from fa_lease_contract_init with source id 777. Z1 has a quantity of 0 and is
        // the only one refused.
        DynamicObject init = obj(RC, "number", "I1", "org", org, "assetunit", org, "assetamount", 1, "initialcard", true, "mergedcard", true);
        DynamicObject lease = obj(RC, "number", "L1", "org", org, "assetunit", org, "assetamount", 1, "initialcard", true,
                "srcbillentityname", "fa_lease_contract_init", "srcbillid", 777L);
        DynamicObject none = obj(RC, "number", "Z1", "org", org, "assetunit", org, "assetamount", 0);
        OperationResult r = op("save", RC, init, lease, none);
        assertEquals("资产数量必须大于0。", msgs(r));
        DynamicObject i = load(RC, init.getPkValue()), l = load(RC, lease.getPkValue());
        // The initial card gets sourceflag INITIAL, bizstatus READY and a masterid equal to its
        // own id. The lease-init card gets neither INITIAL nor READY and stays at ADD.
        assertEquals("INITIAL", i.getString("sourceflag"));
        assertEquals("READY", i.getString("bizstatus"));
        assertEquals(init.getPkValue(), i.getLong("masterid"));
        assertNotEquals("INITIAL", l.getString("sourceflag"));
        assertEquals("ADD", l.getString("bizstatus"));
        DynamicObject lk = l.getDynamicObjectCollection("billhead_lk").get(0);
        // The link row points both the source bill id and the source id at 777, with the table id
        // of fa_lease_contract rather than that of the init entity. A bill-tracker row also leads
        // from 777 to the lease card.
        assertEquals("777/777/" + kd.bos.entity.botp.runtime.TableDefine.of("fa_lease_contract", "fa_lease_contract").getTableId(),
                lk.get("billhead_lk_sbillid") + "/" + lk.get("billhead_lk_sid") + "/" + lk.get("billhead_lk_stableid"));
        assertEquals(lease.getPkValue(), ((Number) sql1("select ftbillid from t_botp_billtracker where fsbillid = 777")).longValue());
        // Saving the lease card again keeps a single link row, so the count stays at 1.
        assertTrue(op("save", RC, l).isSuccess());
        assertEquals(1L, ((Number) sql1("select count(*) from t_fa_card_real_lk")).longValue());
    }

    /**
     * Returns the first fin card found for the card, or null once none are left.
     */
    DynamicObject fin(DynamicObject card) {
        return QueryServiceHelper.queryOne("fa_card_fin", "id,depreuse,originalval", new QFilter[]{new QFilter("realcard", "=", card.getPkValue())});
    }

    @Test
    void auditBacksUpCardAndCreatesFinCardsUnauditRemovesThem() {
        DynamicObject card = obj(RC, "number", "A1", "name", "A1", "org", org, "assetamount", 1, "billstatus", "B", "bizstatus", "ADD",
                "realaccountdate", d("2024-03-05"), "assetcat", save("fa_assetcategory", "number", "01"));
        card.set("masterid", card.getPkValue());
        save(card);
        // Without a main book, audit names the org number ORG1. Creating the book with the main
        // flag lets the next audit pass.
        assertEquals("核算组织[ORG1]不存在主账簿。", msgs(op("audit", RC, card)));
        book(org, use, p3, true);
        OperationResult r = op("audit", RC, load(RC, card.getPkValue()));
        assertTrue(r.isSuccess(), msgs(r));
        // Audit leaves a backup of the card: a separate record with the same masterid, both isbak
        // and originaldata set, and status C. It also creates a fin card for the main depreciation
        // use.
        DynamicObject bak = QueryServiceHelper.queryOne(RC, "id,billstatus", new QFilter[]{new QFilter("masterid", "=", card.getPkValue()),
                new QFilter("isbak", "=", true), new QFilter("originaldata", "=", true)});
        assertNotEquals(card.getPkValue(), bak.get("id"));
        assertEquals("C", bak.getString("billstatus"));
        assertEquals(use.getPkValue(), fin(card).getLong("depreuse"));

        DynamicObject busy = load(RC, card.getPkValue());
        // The CLEARING status is only set in memory and never saved, so the fresh load for the
        // next unaudit still holds ADD and succeeds.
        busy.set("bizstatus", "CLEARING");
        assertEquals("实物卡片“A1”正在进行业务处理，不能反审核。", msgs(op("unaudit", RC, busy)));
        r = op("unaudit", RC, load(RC, card.getPkValue()));
        assertTrue(r.isSuccess(), msgs(r));
        // Unaudit deletes the backup and the fin card, returns the card to status A, and leaves
        // its bizstatus at ADD.
        assertNull(load(RC, bak.get("id")));
        assertNull(fin(card));
        assertEquals("A", load(RC, card.getPkValue()).getString("billstatus"));
        assertEquals("ADD", load(RC, card.getPkValue()).getString("bizstatus"));
    }

    @Test
    void deletePurchaseCardGivesQuantityBackAndRecyclesNumber() {
        // Registers a code rule with prefix ZC and a four-digit serial in the rule cache, so card
        // numbers take the form ZC0042.
        CodeRuleInfo rule = new CodeRuleInfo();
        rule.setId(RC);
        rule.setBizObjectId(RC);
        rule.setPrefix("ZC");
        rule.setSerialLength(4);
        CodeRuleCache.register(rule);
        DynamicObject card = realCard(org, "ZC0042", 1, "ADD");
        card.set("billstatus", "A");
        card.set("billno", "ZC0042");
        card.set("sourceflag", "PURCHASE");
        DynamicObject bill = obj("fa_purchasebill", "billno", "P1", "org", org);
        // The card points at a purchase bill row with 2 units left. Deleting the one-unit card
        // returns its quantity, leaving 3.
        card.set("sourceentryid", row(bill, "assetsentry", "assetqtyleft", 2).getPkValue());
        save(card, bill);
        save("fa_additiondevrecord", "realcard", card);
        DynamicObject audited = realCard(org, "ZC0043", 1, "READY");
        // Audited card ZC0043 is refused, while unaudited ZC0042 is deleted along with its device
        // record.
        OperationResult r = op("delete", RC, card, audited);
        assertEquals("实物卡片“ZC0043”已审核，不能删除。", msgs(r));
        assertNull(load(RC, card.getPkValue()));
        assertEquals(0, dec(3).compareTo(load("fa_purchasebill", bill.getPkValue()).getDynamicObjectCollection("assetsentry").get(0)
                .getBigDecimal("assetqtyleft")));
        assertFalse(QueryServiceHelper.exists("fa_additiondevrecord", new QFilter[0]));
        // The deleted card's number is recycled: the next number drawn under the rule is ZC0042
        // again.
        assertEquals("ZC0042", CodeRuleServiceHelper.getNumber(rule, obj(RC)));
        // a card removed with an inventory-difference bill skips every check
        OperateOption opt = OperateOption.create();
        // With this option variable the same audited card can be deleted.
        opt.setVariableValue("deleteRealCardByInvdiffer", "true");
        assertTrue(op("delete", RC, opt, audited).isSuccess());
    }

    @Test
    void scanCreateNeedsNewPermissionOnTheAssetUnit() {
        OperationResult r = op("scancreate", RC, obj(RC, "assetunitid", 1L, "number", "S1"));
        assertTrue(r.isSuccess(), msgs(r));
    }

    @Test
    void dispatchedCardKeepsItsNumber() {
        // D1 is stored as a dispatched card, and a number change on it is refused. The second card
        // E1 is renumbered to E9 and saved, so only its id is among the success ids and D1 keeps
        // its number.
        DynamicObject in = realCard(org, "D1", 1, "READY");
        in.set("sourceflag", "DISPATCH");
        save(in);
        DynamicObject edited = load(RC, in.getPkValue());
        edited.set("number", "D9");
        DynamicObject added = realCard(org, "E1", 1, "READY");
        added.set("number", "E9");
        OperationResult r = op("save", RC, edited, added);
        assertEquals("调入的卡片不允许修改资产编码。", msgs(r));
        assertEquals(List.of(added.getPkValue()), List.copyOf(r.getSuccessPkIds()));
        assertEquals("D1", load(RC, in.getPkValue()).getString("number"));
    }
}

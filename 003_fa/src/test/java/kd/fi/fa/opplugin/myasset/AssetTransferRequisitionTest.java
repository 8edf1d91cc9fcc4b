/*
 * Tests requisition audit, transfer submit and transfer sign. Seed gives org 1 with functions
 * 09,10 and a book in today's month, plus card A1 with store place S1, head department org 1 and
 * user U0, its base copy and its fin card. It also adds change types and a change item, user1
 * whose non-part-time department dept1 sits under org 1, and a sender. Sign and audit return the
 * card to READY and create an audited change bill whose sourceid is the bill. fields(boolean)
 * builds the expected field=value list and fields(DynamicObject) the actual one, so the two are
 * compared as strings.
 */
package kd.fi.fa.opplugin.myasset;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** Requisition sign (audit), transfer submit and transfer sign. */
class AssetTransferRequisitionTest extends FaSeed003 {
    /**
     * place2 is the store place a transfer moves the card to; fin is kept so the last test can end
     * it.
     */
    DynamicObject org, card, fin, dept, user, sender, place2;

    @BeforeEach
    void seed() {
        org = org(1L);
        org.set("orgfunctions", "09,10");
        save(org);
        LocalDate n = LocalDate.now();
        DynamicObject p = period(n.getYear(), n.getMonthValue()), use = depreUse(11L, "main");
        DynamicObject book = book(org, use, p, true);
        DynamicObject place = save("fa_storeplace", "number", "S1");
        place2 = save("fa_storeplace", "number", "S2");
        card = realCard(org, "A1", 1, "READY");
        card.set("storeplace", place);
        card.set("headusedept", org);
        card.set("headuseperson", save("bos_user", "number", "U0"));
        save(card);
        // the same record seen through its base entity
        DynamicObject base = obj("fa_card_real_base");
        // Every value of the card object is copied onto the base object, so both entities hold the
        // same record.
        card.getValues().forEach(base::set);
        save(base);
        // Fin card with 100 original and no depreciation, attached to the book with currency CNY.
        fin = finCard(card, use, p, 100, 0);
        fin.set("assetbook", book);
        fin.set("currency", save("bd_currency", "number", "CNY"));
        save(fin);
        save("fa_change_type", "id", 733953285719123968L, "number", "CT");
        save("fa_change_type", "number", "0001");
        save("fa_change_item", "number", "headusedept", "topic", "fa_card_real");
        dept = save("bos_org", "number", "D1", "name", "dept1", "parent", org);
        user = obj("bos_user", "number", "U1", "name", "user1");
        row(user, "entryentity", "dpt", dept, "ispartjob", false);
        save(user);
        sender = save("bos_user", "number", "U2", "name", "sender");
    }

    DynamicObject transfer(DynamicObject receiver) {
        // receiver_dpt dept1 is user1's department. storeplace place2 differs from the card's S1,
        // so a signed transfer also records a store place change.
        DynamicObject b = obj("fa_asset_transfer", "billno", "YJ1", "assetorg", org, "receiver", receiver,
                "receiver_dpt", dept, "sender", sender, "storeplace", place2, "billstatus", "A");
        row(b, "assettransferentry", "realcard", card);
        return b;
    }

    /**
     * Asserts success and shows the operation's messages when it fails.
     */
    static void ok(kd.bos.entity.operate.result.OperationResult r) {
        assertTrue(r.isSuccess(), msgs(r));
    }

    DynamicObject changeBill(Object sourceId) {
        // Loads the change bill created from a source bill, matched by sourceid, with the head and
        // field-entry values the tests compare.
        return BusinessDataServiceHelper.loadSingle("fa_change_dept", "billstatus,creator,appliantid,fieldentry.field,fieldentry.aftervalue",
                new QFilter[]{new QFilter("sourceid", "=", sourceId)});
    }

    /** The changed card fields and their after values: dept and user, and the new store place when it moves. */
    String fields(boolean moved) {
        // For a transfer (moved true) the list has three entries ending with place2; for a
        // requisition it has two.
        return "[fa_card_real.headusedept=" + dept.getPkValue() + ", fa_card_real.headuseperson=" + user.getPkValue()
                + (moved ? ", fa_card_real.storeplace=" + place2.getPkValue() : "") + "]";
    }

    static String fields(DynamicObject changeBill) {
        // Each field entry becomes field=aftervalue in stored order, so the comparison with
        // fields(boolean) depends on that order.
        return changeBill.getDynamicObjectCollection("fieldentry").stream()
                .map(r -> r.getString("field") + "=" + r.getString("aftervalue")).toList().toString();
    }

    @Test
    void submitTransferChecksReceiverAndMarksCards() {
        // With the sender as receiver, both checks fail and their messages come joined by a
        // newline: same person, then no non-part-time department, since the sender has no
        // department row.
        assertEquals("移交人和接收人不能相同。\n接收人不存在非兼职部门，请检查人员信息", msgs(op("submit", "fa_asset_transfer", transfer(sender))));
        DynamicObject b = transfer(user);
        // A department saved without a parent, so not under org 1, is refused as the receiver's
        // department.
        b.set("receiver_dpt", save("bos_org", "number", "X", "name", "other"));
        assertEquals("接收人所在部门不在移交卡片的组织内，请检查是否需要开启部门共享。", msgs(op("submit", "fa_asset_transfer", b)));

        b = transfer(user);
        ok(op("submit", "fa_asset_transfer", b));
        // Submit sets the transfer's bizstatus to B and the card's to TRANSFERING.
        assertEquals("B", load("fa_asset_transfer", b.getPkValue()).getString("bizstatus"));
        assertEquals("TRANSFERING", load("fa_card_real", card.getPkValue()).getString("bizstatus"));
    }

    @Test
    void signTransferGeneratesChangeBill() {
        DynamicObject b = transfer(user);
        op("submit", "fa_asset_transfer", b);
        ok(op("sign", "fa_asset_transfer", b));
        DynamicObject s = load("fa_asset_transfer", b.getPkValue());
        assertEquals("C", s.getString("bizstatus"));
        assertEquals("C", s.getString("billstatus"));
        assertNotNull(s.getDate("applydate"));
        assertEquals("READY", load("fa_card_real", card.getPkValue()).getString("bizstatus"));
        DynamicObject c = changeBill(b.getPkValue());
        assertEquals("C", c.getString("billstatus"));
        // The change bill's creator is the sender and its applicant is the receiver user1.
        assertEquals(sender.getPkValue(), c.getDynamicObject("creator").getPkValue());
        assertEquals(user.getPkValue(), c.getDynamicObject("appliantid").getPkValue());
        // The transfer moves the card to place2, so dept, user and store place all change.
        assertEquals(fields(true), fields(c));

        b = transfer(user);
        b.set("assetorg", null);
        assertEquals("移交人资产组织不能为空。", msgs(op("sign", "fa_asset_transfer", b)));
    }

    @Test
    void signRequisitionGeneratesChangeBill() {
        // The current user is set to the sender, who is then recorded as sign_user when the
        // requisition is audited.
        RequestContext.get().setUserId(sender.getPkValue().toString());
        DynamicObject b = obj("fa_asset_requisition", "billno", "LY1", "assetorg", org, "req_user", user,
                "req_department", dept, "billstatus", "A");
        row(b, "entryentity", "real_card", card);
        ok(op("submit", "fa_asset_requisition", b));
        DynamicObject c = load("fa_card_real", card.getPkValue());
        assertEquals("COLLECTING", c.getString("bizstatus"));
        // isstoraged is set on the stored card before audit, so the test can see audit clear it.
        c.set("isstoraged", true);
        save(c);
        ok(op("audit", "fa_asset_requisition", b));
        DynamicObject s = load("fa_asset_requisition", b.getPkValue());
        assertEquals("C", s.getString("billstatus"));
        assertEquals(sender.getPkValue(), s.get("sign_user"));
        assertNotNull(s.getDate("sign_date"));
        c = load("fa_card_real", card.getPkValue());
        assertEquals("READY", c.getString("bizstatus"));
        assertFalse(c.getBoolean("isstoraged"));
        DynamicObject ch = changeBill(b.getPkValue());
        assertEquals("C", ch.getString("billstatus"));
        // Here the creator is the requisitioning user, not the current user.
        assertEquals(user.getPkValue(), ch.getDynamicObject("creator").getPkValue());
        // The requisition head has no store place, and only dept and user appear as changed
        // fields.
        assertEquals(fields(false), fields(ch));

        // Ending the fin card at period 202001 leaves the card without a current fin card, so the
        // second requisition's audit fails with the missing-fin-card message.
        fin.set("endperiod", 202001L);
        save(fin);
        b = obj("fa_asset_requisition", "billno", "LY2", "assetorg", org, "req_user", user, "billstatus", "A");
        row(b, "entryentity", "real_card", card);
        op("submit", "fa_asset_requisition", b);
        assertEquals("实物卡片没有找到对应的财务卡片，请检查是否做了未来业务或联系管理员。", msgs(op("audit", "fa_asset_requisition", b)));
    }
}

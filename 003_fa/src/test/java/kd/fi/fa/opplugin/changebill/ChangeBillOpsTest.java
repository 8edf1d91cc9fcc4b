/*
 * Runs the asset change bill through its life cycle on one real card with a 1000/200 fin card in
 * March. The fixture also holds an April period, two store places, a store-place change item and a
 * change type built from it. bill builds a store-place change whose field row, real entry, fin
 * entry and change item all point at that card. The tests vary it to reach the save, submit, audit
 * and unaudit checks, the voucher snapshot step and the conversion from an application. State
 * passes between steps through stored bills and cards, which each test reloads before its next
 * operation.
 */
package kd.fi.fa.opplugin.changebill;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** Asset change bill (fa_change_dept) converted from an application, saved, submitted, audited, unaudited, voucher snapshots. */
class ChangeBillOpsTest extends FaSeed003 {

    /**
     * Fixture rebuilt before each test: workload is a change type numbered 0001, and type lists
     * only the store-place item.
     */
    DynamicObject org, use, p3, book, real, fin, sp1, sp2, item, type, workload;

    @BeforeEach
    void seed() {
        org = org(1);
        use = depreUse(11, "main");
        p3 = period(2024, 3);
        // The April period exists so later dates, summaries and future changes have a period to
        // fall into.
        period(2024, 4);
        book = book(org, use, p3, true);
        real = realCard(org, "C1", 1, "READY");
        fin = finCard(real, use, p3, 1000, 200);
        fin.set("assetbook", book);
        depreSetup(book, real, fin);
        sp1 = save("fa_storeplace", "number", "S1");
        sp2 = save("fa_storeplace", "number", "S2");
        real.set("storeplace", sp1);
        save(real);
        item = save("fa_change_item", "number", "storeplace", "name", "存放地点", "ischange", true, "topic", "fa_card_real");
        workload = save("fa_change_type", "number", "0001", "name", "preset workload change");
        type = obj("fa_change_type", "number", "CT1");
        row(type, "changetypeentry", "changeitem", item);
        save(type);
    }

    /**
     * Each call makes a new unsaved bill in status A, dated March 15, for the shared card. before
     * and after go into the field row, so equal values give a no-change bill, and reversed values
     * give one that disagrees with the card's stored place.
     */
    DynamicObject bill(String no, Object before, Object after) {
        DynamicObject b = obj("fa_change_dept", "billno", no, "org", org, "changedate", d("2024-03-15"), "changetype", type,
                "sourcetype", "2", "billstatus", "A");
        row(b, "fieldentry", "realcard1", real, "fincard1", fin, "depreuse1", use, "field", "fa_card_real.storeplace",
                "beforevalue", before, "aftervalue", after, "bizdate1", d("2024-03-15"), "isadjustdepre1", false);
        DynamicObject r = row(b, "realentry", "realcard", real);
        row(r, "finentry", "fincard", fin, "depreuse", use);
        row(b, "changeitem", "fbasedataid", item);
        return b;
    }

    @Test
    void changeBillSaveSubmitAuditUnaudit() {
        // A change from sp1 to sp1 changes nothing and is refused at submit.
        OperationResult r = op("submit", "fa_change_dept", bill("BG0", sp1.getPkValue(), sp1.getPkValue()));
        assertTrue(msgs(r).contains("变更前后的值没有变化"), msgs(r));
        // stale claims the card is at sp2 while it is stored at sp1, so only good saves.
        DynamicObject good = bill("BG1", sp1.getPkValue(), sp2.getPkValue()), stale = bill("BG2", sp2.getPkValue(), sp1.getPkValue());
        r = op("save", "fa_change_dept", good, stale);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("卡片（编号：C1）信息已经发生变化，请重新制单。"), msgs(r));
        // Saving good puts the card into business status CHG.
        assertEquals("CHG", load("fa_card_real", real.getPkValue()).getString("bizstatus"));
        DynamicObject saved = load("fa_change_dept", good.getPkValue());
        DynamicObject main = saved.getDynamicObjectCollection("main_changebillentry").get(0);
        assertEquals(sp2.getPkValue(), main.getLong("m_aft_storeplace_id"));
        // the main entry's table keeps the references FaChangeBillUtil set by their id, in their columns
        assertEquals(sp1.getPkValue(), ((Number) sql1("select fbefstoreplaceid from t_fa_changebillmainentry where fid = ?", good.getPkValue())).longValue());
        assertEquals(sp2.getPkValue(), ((Number) sql1("select faftstoreplaceid from t_fa_changebillmainentry where fid = ?", good.getPkValue())).longValue());
        // The main entry also takes the fin card's 1000 original value and 200 depreciation.
        assertEquals(0, dec(1000).compareTo(main.getBigDecimal("m_originalval_tp")));
        assertEquals(0, dec(200).compareTo(main.getBigDecimal("m_accumdepre_tp")));

        r = op("submit", "fa_change_dept", saved);
        assertTrue(r.isSuccess(), msgs(r));
        // After submit, the voucher flag is expected to stay at A.
        assertEquals("A", load("fa_change_dept", good.getPkValue()).getString("voucherflag"));
        r = op("audit", "fa_change_dept", load("fa_change_dept", good.getPkValue()));
        assertTrue(r.isSuccess(), msgs(r));
        // Audit writes sp2 onto the card; the later unaudit must write sp1 back.
        assertEquals(sp2.getPkValue(), load("fa_card_real", real.getPkValue()).getDynamicObject("storeplace").getPkValue());

        DynamicObject fromLease = load("fa_change_dept", good.getPkValue());
        // Only this in-memory copy has source type 4 and is refused as lease-made; the reloaded
        // bill, still of source type 2, unaudits.
        fromLease.set("sourcetype", "4");
        r = op("unaudit", "fa_change_dept", fromLease);
        assertTrue(msgs(r).contains("租赁变更生成的变更单不允许直接反审核，请通过租赁变更单删除。"), msgs(r));
        r = op("unaudit", "fa_change_dept", load("fa_change_dept", good.getPkValue()));
        assertTrue(r.isSuccess(), msgs(r));
        assertEquals("A", load("fa_change_dept", good.getPkValue()).getString("billstatus"));
        assertEquals(sp1.getPkValue(), load("fa_card_real", real.getPkValue()).getDynamicObject("storeplace").getPkValue());
    }

    @Test
    void unauditRefusedWhenTheCardWasChangedSinceTheAudit() {
        DynamicObject good = bill("BG1", sp1.getPkValue(), sp2.getPkValue());
        assertTrue(op("save", "fa_change_dept", good).isSuccess());
        assertTrue(op("submit", "fa_change_dept", load("fa_change_dept", good.getPkValue())).isSuccess());
        assertTrue(op("audit", "fa_change_dept", load("fa_change_dept", good.getPkValue())).isSuccess());
        // another business moves the card on to a third store place
        DynamicObject card = load("fa_card_real", real.getPkValue());
        card.set("storeplace", save("fa_storeplace", "number", "S3"));
        save(card);
        OperationResult r = op("unaudit", "fa_change_dept", load("fa_change_dept", good.getPkValue()));
        // The card's place S3 differs from the bill's after value sp2, so unaudit is refused and
        // the bill stays at C.
        assertFalse(r.isSuccess());
        assertTrue(msgs(r).contains("不一致，请核对是否做了其他业务。"), msgs(r));
        assertEquals("C", load("fa_change_dept", good.getPkValue()).getString("billstatus"));
    }

    @Test
    void submitRefusesRetroChangeOfCardMergedOrPartlyClearedInItsAddPeriod() {
        // The field row is turned into an original-value change that adjusts depreciation from
        // 1000 to 1200.
        DynamicObject b = bill("BG1", "1000", "1200"), f = b.getDynamicObjectCollection("fieldentry").get(0);
        f.set("field", "fa_card_fin.originalval");
        f.set("isadjustdepre1", true);
        DynamicObject clear = obj("fa_clearbill", "org", org, "clearperiod", p3), merge = obj("fa_mergebill", "org", org, "mergeperiod", p3);
        // A partial clear bill (isclearall 2) and a merge bill in March each add their own message
        // for row 1.
        row(clear, "detail_entry", "realcard", real, "isclearall", "2");
        row(merge, "inentryentity", "inrealcard", real);
        save(clear, merge);
        String m = msgs(op("submit", "fa_change_dept", b));
        assertTrue(m.contains("主账簿分录第1行：卡片新增当期已做合并，不允许做影响折旧的变更。"), m);
        assertTrue(m.contains("主账簿分录第1行：卡片新增当期已做部分清理，不允许做影响折旧的变更。"), m);
    }

    @Test
    void saveRefusesABizDateBeforeTheMonthOfAnEarlierWorkloadChange() {
        // The earlier audited bill uses the workload change type and is dated March 5; the new fin
        // entry date of February 20 lies before March 1 and must give exactly this one message.
        DynamicObject earlier = obj("fa_change_dept", "billno", "BG0", "org", org, "changedate", d("2024-03-05"), "changetype", workload, "billstatus", "C");
        row(row(earlier, "realentry", "realcard", real), "finentry", "fincard", fin, "depreuse", use);
        save(earlier);
        DynamicObject b = bill("BG1", sp1.getPkValue(), sp2.getPkValue());
        b.getDynamicObjectCollection("realentry").get(0).getDynamicObjectCollection("finentry").get(0).set("bizdate", d("2024-02-20"));
        assertEquals("存在折旧方法变更为工作量法的变更单，业务日期不可以早于该变更单的记账期间的第一天。不满足要求卡片资产编码“C1”。",
                msgs(op("save", "fa_change_dept", b)));
    }

    @Test
    void submitOfWorkloadChangeReportsCardLifeFinerThanTheNewUnit() {
        DynamicObject preset = save("fa_change_type", "number", "0001", "name", "preset workload change", "issystem", true);
        DynamicObject gzl = save("fa_depremethod", "number", "GZL", "name", "GZL", "type", "5");
        DynamicObject unit = save("bd_measureunits", "number", "pcs", "precision", 0);
        // A depreciated amount of 10.5 has a fraction while the unit's precision is 0, so submit
        // reports the life precision; 10.0 has none and passes.
        fin.set("depredamount", dec("10.5"));
        fin.set("preusingamount", dec(60));
        // The fin card's period and business period both move to February.
        fin.set("period", period(2024, 2));
        fin.set("bizperiod", fin.get("period"));
        save(fin);
        DynamicObject b = obj("fa_change_dept", "billno", "BG1", "org", org, "changedate", d("2024-03-15"), "changetype", preset,
                "sourcetype", "2", "billstatus", "A");
        // beforevalue carries the card's current method id and aftervalue the GZL method of type
        // 5; the second row moves the workload unit from empty to pcs.
        row(b, "fieldentry", "realcard1", real, "fincard1", fin, "depreuse1", use, "field", "fa_card_fin.depremethod",
                "beforevalue", "" + fin.getLong("depremethod.id"), "aftervalue", "" + gzl.getPkValue(), "bizdate1", d("2024-03-15"), "isadjustdepre1", true);
        row(b, "fieldentry", "realcard1", real, "fincard1", fin, "depreuse1", use, "field", "fa_card_fin.workloadunit",
                "beforevalue", "", "aftervalue", "" + unit.getPkValue(), "bizdate1", d("2024-03-15"), "isadjustdepre1", true);
        row(row(b, "realentry", "realcard", real), "finentry", "fincard", fin, "depreuse", use, "bizdate", d("2024-03-15"), "isadjustdepre", true);
        assertEquals("变更后已折旧寿命、预计寿命精度不符合要求。不满足要求卡片资产编码“C1”。", msgs(op("submit", "fa_change_dept", b)));
        // a whole life kept from the card fits the unit
        fin.set("depredamount", dec("10.0"));
        save(fin);
        OperationResult r = op("submit", "fa_change_dept", b);
        assertTrue(r.isSuccess(), msgs(r));
    }

    @Test
    void auditRejectsDispatchDatesAndSummaryVouchers() {
        // The card is made by dispatch and its fin account date is April 5, so the bill's March
        // date is earlier than its account period.
        real.set("sourceflag", "DISPATCH");
        fin.set("finaccountdate", d("2024-04-05"));
        save(real, fin);
        DynamicObject b = bill("BG1", sp1.getPkValue(), sp2.getPkValue());
        b.set("billstatus", "B");
        save(b);
        String m = msgs(op("audit", "fa_change_dept", b));
        assertTrue(m.contains("调拨生成的卡片做未来适用变更时，业务日期对应期间不得早于财务入账日期对应期间。"), m);
        real.set("sourceflag", "ADD");
        save(real);
        // An April summary with a tracker row should raise only the later-period voucher message,
        // not the current-period one.
        DynamicObject sum = save("fa_depre_sum", "org", org, "depreuse", use, "period", load("bd_period", 202404L));
        save("ai_daptracker", "sourcebillid", sum.getPkValue());
        m = msgs(op("audit", "fa_change_dept", b));
        assertTrue(m.contains("后续期间折旧汇总已生成凭证，操作失败。"), m);
        assertFalse(m.contains("当期折旧汇总"), m);
        // Moving the summary to March and adding an original-value item to the type should raise
        // only the current-period message.
        sum.set("period", p3);
        row(type, "changetypeentry", "changeitem", save("fa_change_item", "number", "originalval", "topic", "fa_card_fin"));
        save(sum, type);
        m = msgs(op("audit", "fa_change_dept", b));
        assertTrue(m.contains("审核的变更单存在当期折旧汇总已生成凭证，不允许做影响折旧以及分摊维度的变更。"), m);
        assertFalse(m.contains("后续期间") || m.contains("调拨"), m);
        // None of the three audits moves the bill out of status B.
        assertEquals("B", load("fa_change_dept", b.getPkValue()).getString("billstatus"));
    }

    @Test
    void genVoucherFillsFinSnapshots() {
        // later is dated April 2 and has a future-change relation row with isgenfin false; it must
        // fail with the no-fin-card-for-period message while b succeeds.
        DynamicObject b = bill("BG1", sp1.getPkValue(), sp2.getPkValue()), later = bill("BG2", sp1.getPkValue(), sp2.getPkValue());
        later.set("changedate", d("2024-04-02"));
        save(b, later);
        save("fa_future_chg_fin_rel", "changebillid", later.getPkValue(), "isgenfin", false, "isdeleted", false, "depreuse", use);
        OperationResult r = op("generatevoucher", "fa_change_dept", b, later);
        assertEquals(1, r.getSuccessPkIds().size(), msgs(r));
        assertTrue(msgs(r).contains("实物卡片不存在记账日期对应期间的财务卡片，请先结账到对应期间。"), msgs(r));
        DynamicObject row = load("fa_change_dept", b.getPkValue()).getDynamicObjectCollection("realentry").get(0)
                .getDynamicObjectCollection("finentry").get(0);
        DynamicObject snapshot = row.getDynamicObject("bf_fin_info");
        // The before snapshot keeps 1000 and 200, and the after snapshot is expected to be the
        // same object.
        assertEquals("1000/200", snapshot.getBigDecimal("originalval").intValue() + "/" + snapshot.getBigDecimal("accumdepre").intValue());
        assertEquals(row.getDynamicObject("bf_fin_info").getPkValue(), row.getDynamicObject("af_fin_info").getPkValue());
        // The failed bill gets no snapshot.
        assertNull(load("fa_change_dept", later.getPkValue()).getDynamicObjectCollection("realentry").get(0)
                .getDynamicObjectCollection("finentry").get(0).get("bf_fin_info"));
    }

    @Test
    void changeApplyConvertsToChangeBill() {
        // The application's audit date of March 10 must become the change date.
        DynamicObject apply = obj("fa_change_apply", "billno", "AP1", "org", org, "changetype", type, "auditdate", d("2024-03-10"));
        // The main row gives the card and its before and after store places; the conversion must
        // fill in the fin card and the depreciation use for the field row on its own.
        row(apply, "main_changebillentry", "m_realcard", real, "m_bef_storeplace", sp1, "m_aft_storeplace", sp2);
        save(apply);
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("fa_change_apply");
        args.setTargetEntityNumber("fa_change_dept");
        args.getSelectedRows().add(new ListSelectedRow(apply.getPkValue()));

        DynamicObject bill = ConvertServiceHelper.push(args).getTargets().get(0);

        assertEquals(d("2024-03-10"), bill.getDate("changedate"));
        DynamicObject field = bill.getDynamicObjectCollection("fieldentry").get(0);
        assertEquals("fa_card_real.storeplace", field.getString("field"));
        assertEquals(sp1.getPkValue(), field.getLong("beforevalue"));
        assertEquals(sp2.getPkValue(), field.getLong("aftervalue"));
        assertEquals(fin.getPkValue(), field.getDynamicObject("fincard1").getPkValue());
        assertEquals(use.getPkValue(), field.getDynamicObject("depreuse1").getPkValue());
        DynamicObject realRow = bill.getDynamicObjectCollection("realentry").get(0);
        assertEquals(fin.getPkValue(), realRow.getDynamicObjectCollection("finentry").get(0).getDynamicObject("fincard").getPkValue());
        assertEquals(1, bill.getDynamicObjectCollection("changeitem").size());
    }
}

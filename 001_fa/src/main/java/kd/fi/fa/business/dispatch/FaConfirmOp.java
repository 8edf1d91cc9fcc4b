/*
 * Confirms dispatch bills that move assets from a sending org to a receiving org. For each
 * dispatch entry, confirm clones the source physical card into the receiving org and marks the
 * source deleted. For each of that card's financial cards, it adds a full-clear line to one clear
 * bill for the sending org and sets the card's clear period. It also clones the card into the
 * receiving org's book of the same depreciation use, when such a book exists. The changed objects,
 * the clear bill if it has lines, and the bill set to D are saved in one call.
 */
package kd.fi.fa.business.dispatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.common.util.Fa;

/**
 * 调拨单确认：调入组织按调出卡片生成实物卡片与各账簿的财务卡片（来源调拨单 fa_dispatch_in），
 * 调出组织生成来源为调拨的已审核清理单并清理原卡片，调拨单状态置为 D（已确认）。
 */
public class FaConfirmOp {

    private static final Long END_PERIOD = 99999999999L;

    public void execute(DynamicObject[] objs) {
        // An empty array returns at once; otherwise objs[0] supplies the entity type used to
        // reload every bill by id, so all bills must share that type.
        if (objs.length == 0) {
            return;
        }
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            ids[i] = objs[i].getPkValue();
        }
        for (DynamicObject bill : BusinessDataServiceHelper.load(ids, objs[0].getDynamicObjectType())) {
            confirm(bill);
        }
    }

    private void confirm(DynamicObject bill) {
        Object inOrgId = bill.get(Fa.id("inorg"));
        Object outOrgId = bill.get(Fa.id("org"));
        Date dispatchDate = bill.getDate("dispatchdate");
        // Both maps key books by depreciation use id, which is how each financial card finds its
        // sending book (for the clear period) and its receiving book (for the new card).
        Map<Object, DynamicObject> inBooks = booksByDepreUse(inOrgId);
        Map<Object, DynamicObject> outBooks = booksByDepreUse(outOrgId);
        // One clear bill per dispatch bill gathers lines from all entries; it is created with
        // billstatus C and takes the dispatch bill's number and date.
        DynamicObject clearBill = BusinessDataServiceHelper.newDynamicObject("fa_clearbill");
        clearBill.set("org", bill.get("org"));
        clearBill.set("billstatus", "C");
        clearBill.set("clearsource", "DISPATCH");
        clearBill.set("srcbill", bill.getPkValue());
        clearBill.set("cleardate", dispatchDate);
        clearBill.set("billno", bill.getString("billno"));
        DynamicObjectCollection clearEntries = clearBill.getDynamicObjectCollection("detail_entry");
        List<DynamicObject> toSave = new ArrayList<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection("dispatchentry")) {
            DynamicObject srcReal = BusinessDataServiceHelper.loadSingle(entry.get(Fa.id("realcard")), "fa_card_real");
            DynamicObject inReal = (DynamicObject) OrmUtils.clone(srcReal, false, true);
            // id is cleared so the save below stores the clone as a new card; org, unit,
            // department and cost centre then come from the bill's receiving fields.
            inReal.set("id", null);
            inReal.set("org", bill.get("inorg"));
            inReal.set("assetunit", bill.get("inassetunit"));
            inReal.set("headusedept", bill.get("inusedept"));
            inReal.set("costcentrer", bill.get("incostcentrer"));
            inReal.set("srcbillid", bill.getPkValue());
            inReal.set("srcbillentityname", "fa_dispatch_in");
            inReal.set("sourceflag", SourceFlagEnum.DISPATCH.name());
            inReal.set("bizstatus", BizStatusEnum.READY.name());
            inReal.set("realaccountdate", dispatchDate);
            // The card is saved once to obtain its key and saved again with masterid set to that
            // key, so each new physical card is its own master.
            SaveServiceHelper.save(new DynamicObject[]{inReal});
            inReal.set("masterid", inReal.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{inReal});
            srcReal.set("bizstatus", BizStatusEnum.DELETE.name());
            toSave.add(srcReal);

            // Only financial cards with endperiod END_PERIOD that are not original data are
            // cleared and copied.
            Object[] outFinIds = QueryServiceHelper.query("fa_card_fin", "id", new QFilter[]{
                    new QFilter("realcard", "=", srcReal.getPkValue()), new QFilter("endperiod", "=", END_PERIOD),
                    new QFilter("originaldata", "=", Boolean.FALSE)}).stream().map(v -> v.get("id")).toArray();
            DynamicObject[] outFinCards = BusinessDataServiceHelper.load(outFinIds,
                    EntityMetadataCache.getDataEntityType("fa_card_fin"));
            for (DynamicObject outFin : outFinCards) {
                Object depreUseId = outFin.get(Fa.id("depreuse"));
                DynamicObject outBook = outBooks.get(depreUseId);
                // The clear period is the sending book's current period; with no sending book for
                // that depreciation use, it falls back to the card's own bizperiod.
                Object clearPeriod = outBook == null ? outFin.get(Fa.id("bizperiod")) : outBook.get("curperiod");
                DynamicObject clearEntry = clearEntries.addNew();
                clearEntry.set("realcard", srcReal);
                clearEntry.set("fincard", outFin);
                clearEntry.set("depreuse", outFin.get("depreuse"));
                clearEntry.set("isclearall", "1");
                clearEntry.set("assetqty", srcReal.get("assetamount"));
                clearEntry.set("clearqty", srcReal.get("assetamount"));
                clearEntry.set("originalval", outFin.get("originalval"));
                clearEntry.set("addupdepre", outFin.get("accumdepre"));
                clearEntry.set("decval", outFin.get("decval"));
                clearEntry.set("netamount", outFin.get("netamount"));
                clearEntry.set("preresidualval", outFin.get("preresidualval"));
                // The header clearperiod is overwritten for each card, so when there are several
                // books it ends as the period of the last card processed.
                clearBill.set("clearperiod", clearPeriod);
                outFin.set("clearperiod", clearPeriod);
                outFin.set("dispatchbillid", bill.getPkValue());
                toSave.add(outFin);

                DynamicObject inBook = inBooks.get(depreUseId);
                // With no receiving book for this depreciation use, the card is still cleared on
                // the sending side, but no new financial card is created.
                if (inBook == null) {
                    continue;
                }
                // The copy starts in the receiving book's current period with clearperiod 0, and
                // both its month and year original value changes equal the transferred original
                // value.
                DynamicObject inFin = (DynamicObject) OrmUtils.clone(outFin, false, true);
                inFin.set("id", null);
                inFin.set("org", bill.get("inorg"));
                inFin.set("assetbook", inBook.getPkValue());
                inFin.set("realcard", inReal);
                inFin.set("realcardmasterid", inReal.getPkValue());
                inFin.set("period", inBook.get("curperiod"));
                inFin.set("bizperiod", inBook.get("curperiod"));
                inFin.set("endperiod", END_PERIOD);
                inFin.set("clearperiod", 0L);
                inFin.set("finaccountdate", dispatchDate);
                inFin.set("monthorigvalchg", outFin.get("originalval"));
                inFin.set("yearorigvalchg", outFin.get("originalval"));
                inFin.set("dispatchbillid", bill.getPkValue());
                toSave.add(inFin);
            }
        }
        // A clear bill with no lines, for example when no source card had a matching financial
        // card, is not saved.
        if (!clearEntries.isEmpty()) {
            toSave.add(clearBill);
        }
        bill.set("billstatus", "D");
        toSave.add(bill);
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
    }

    private Map<Object, DynamicObject> booksByDepreUse(Object orgId) {
        Map<Object, DynamicObject> books = new HashMap<>(4);
        // Only id, depreuse and curperiod are loaded; if an org had two books with the same
        // depreciation use, the one loaded later replaces the earlier one in the map.
        for (DynamicObject book : BusinessDataServiceHelper.load("fa_assetbook", "id,depreuse,curperiod",
                new QFilter[]{new QFilter("org", "=", orgId)})) {
            books.put(book.get(Fa.id("depreuse")), book);
        }
        return books;
    }
}

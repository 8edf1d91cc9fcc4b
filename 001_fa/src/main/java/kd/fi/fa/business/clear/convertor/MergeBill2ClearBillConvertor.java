/*
 * Reads a merge bill and clears every real card it transfers out, at the merge date and merge
 * period. Out-rows sit under in-rows, so both levels are walked. The cards are gathered once each,
 * and then build makes at most one clear bill.
 */
package kd.fi.fa.business.clear.convertor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.clear.data.ClearBillData;
import kd.fi.fa.business.constants.FaClearSourceEnum;

/**
 * 合并单 → 清理单：被合并（转出）的卡片在合并日期、合并期间全部清理
 */
public class MergeBill2ClearBillConvertor extends AbstractClearBillConvertor {

    @Override
    public List<ClearBillData> convert(Object billId, String entityName) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityName);
        // Keyed by primary key, so a card listed under several in-rows is cleared once, in the
        // order it was first seen.
        Map<Object, DynamicObject> outCards = new LinkedHashMap<>();
        // 转出分录是转入分录的子分录
        for (DynamicObject inRow : bill.getDynamicObjectCollection("inentryentity")) {
            for (DynamicObject row : inRow.getDynamicObjectCollection("outentryentity")) {
                DynamicObject card = row.getDynamicObject("outrealcard");
                if (card != null) {
                    outCards.put(card.getPkValue(), card);
                }
            }
        }
        // With no card transferred out there is nothing to clear, and build is not called.
        if (outCards.isEmpty()) {
            return Collections.emptyList();
        }
        String reason = String.format(ResManager.loadKDString("合并单“%s”合并转出", "MergeBill2ClearBillConvertor_0",
                "fi-fa-business"), bill.getString("billno"));
        ClearBillData data = build(bill, bill.getDate("mergedate"), bill.getLong("mergeperiod.id"), FaClearSourceEnum.MERGE,
                reason, outCards.values());
        List<ClearBillData> list = new ArrayList<>(1);
        // build returns null when none of the cards has a current audited financial card; the list
        // then stays empty.
        if (data != null) {
            list.add(data);
        }
        return list;
    }
}

/*
 * Reads a split bill and clears its one split real card at the split date and split period,
 * returning a list of zero or one clear bill.
 */
package kd.fi.fa.business.clear.convertor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.clear.data.ClearBillData;
import kd.fi.fa.business.constants.FaClearSourceEnum;

/**
 * 拆分单（业务类型B：拆分后原卡片清理）→ 清理单：被拆分的卡片在拆分日期、拆分期间全部清理
 */
public class SplitBill2ClearBillConvertor extends AbstractClearBillConvertor {

    @Override
    public List<ClearBillData> convert(Object billId, String entityName) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityName);
        DynamicObject card = bill.getDynamicObject("split_realcard");
        // A bill with no split card gives an empty list without calling build.
        if (card == null) {
            return Collections.emptyList();
        }
        String reason = String.format(ResManager.loadKDString("拆分单“%s”拆分清理", "SplitBill2ClearBillConvertor_0",
                "fi-fa-business"), bill.getString("billno"));
        // The card goes in as a one-element collection; build returns null when the card has no
        // current audited financial card.
        ClearBillData data = build(bill, bill.getDate("splitdate"), bill.getLong("splitperiod.id"), FaClearSourceEnum.SPLIT,
                reason, Collections.singletonList(card));
        List<ClearBillData> list = new ArrayList<>(1);
        if (data != null) {
            list.add(data);
        }
        return list;
    }
}

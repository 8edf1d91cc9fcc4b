/*
 * Collects the distinct real-card master ids referenced in one entry of a bill. It then passes
 * them to FaBizCtrUtils, which moves business control from any listed source to the target bill.
 */
package kd.fi.fa.business.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按单据分录上的卡片更新业务管控
 */
public class FaBizCtrServiceUtils {

    /**
     * 收集单据分录 entryName 中 realFieldName 卡片的 masterid，把管控从来源转给目标单据
     */
    public static void updateOneBillBizCtrForBill(DynamicObject bill, String entryName, String realFieldName,
                                                  List<FaBizCtrSource> fromSourceList, Long toSourceId, String toSourceEntityName) {
        Set<Long> rMasterIdSet = new HashSet<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(entryName)) {
            // Rows with an empty card field are skipped, and the set removes cards that repeat
            // across rows. An empty set makes the batch call return without doing anything.
            DynamicObject realCard = row.getDynamicObject(realFieldName);
            if (realCard != null) {
                rMasterIdSet.add(realCard.getLong("masterid"));
            }
        }
        FaBizCtrUtils.batchUpdateBizCtrForBill(rMasterIdSet, fromSourceList, toSourceId, toSourceEntityName);
    }
}

/*
 * Maintains fa_card_bizctr, which holds one row per real-card master id naming the bill that
 * controls the card. batchUpdateBizCtrForBill loads the existing rows for the given cards and
 * checks every card against the allowed sources. Only after all cards pass does it write: it
 * deletes their rows on release, or writes the target bill onto new or existing rows in one save.
 * A card without a row counts as controlled by source 0 with NOENTITYNAME, so callers list that
 * pseudo-source to allow taking free cards. getCardNumber only feeds the error message.
 */
package kd.fi.fa.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 卡片业务管控：fa_card_bizctr 中每张卡片（masterid）最多一行，记录正在管控它的单据
 */
public class FaBizCtrUtils {

    public static final String ENTITY = "fa_card_bizctr";
    /**
     * Entity name that, paired with id 0, stands for no controlling bill.
     */
    public static final String NOENTITYNAME = "NOENTITYNAME";

    /**
     * 把卡片的管控从 fromSourceList 中的某个来源转给目标单据（toSourceId 为 0 表示解除管控）。
     * 卡片当前的管控单据不在来源中时，卡片正被其他单据管控，操作失败。
     */
    public static void batchUpdateBizCtrForBill(Set<Long> rMasterIdSet, List<FaBizCtrSource> fromSourceList,
                                                Long toSourceId, String toSourceEntityName) {
        if (rMasterIdSet == null || rMasterIdSet.isEmpty() || fromSourceList == null || fromSourceList.isEmpty()) {
            return;
        }
        DynamicObject[] ctrRows = BusinessDataServiceHelper.load(ENTITY, "realcardmasterid,sourceid,sourceentityname",
                new QFilter[]{new QFilter("realcardmasterid", "in", rMasterIdSet)});
        Map<Long, DynamicObject> masterId2Row = new HashMap<>(ctrRows.length);
        for (DynamicObject row : ctrRows) {
            masterId2Row.put(row.getLong("realcardmasterid"), row);
        }
        // A null or 0 target means release; the rows are then deleted rather than saved with id 0.
        boolean release = toSourceId == null || toSourceId == 0L;
        long toId = release ? 0L : toSourceId;
        String toName = release ? NOENTITYNAME : toSourceEntityName;
        for (Long masterId : rMasterIdSet) {
            DynamicObject row = masterId2Row.get(masterId);
            long ctrSourceId = row == null ? 0L : row.getLong("sourceid");
            String ctrEntityName = row == null ? NOENTITYNAME : row.getString("sourceentityname");
            boolean fromMatched = fromSourceList.stream().anyMatch(v -> v.matches(ctrSourceId, ctrEntityName));
            // A card already controlled by the target passes, so repeating the same transfer does
            // not fail. Example: the target is 5001/fa_change_dept, the card's row already holds
            // 5001/fa_change_dept, and the from list lacks it; the card is still allowed.
            boolean alreadyTarget = ctrSourceId == toId && ctrEntityName.equals(toName);
            // The first card that fails aborts the whole batch before anything is deleted or
            // saved.
            if (!fromMatched && !alreadyTarget) {
                throw new KDBizException(String.format(ResManager.loadKDString("资产卡片“%1$s”正被单据“%2$s”业务管控，不允许操作。",
                        "FaBizCtrUtils_0", "fi-fa-business"), getCardNumber(masterId), ctrEntityName));
            }
        }
        if (release) {
            DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("realcardmasterid", "in", rMasterIdSet)});
            return;
        }
        DynamicObject[] saveRows = new DynamicObject[rMasterIdSet.size()];
        int i = 0;
        for (Long masterId : rMasterIdSet) {
            DynamicObject row = masterId2Row.get(masterId);
            // A card with no control row gets a new one keyed by master id; existing rows are
            // updated in place, so each card keeps at most one row.
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("realcardmasterid", masterId);
            }
            row.set("sourceid", toSourceId);
            row.set("sourceentityname", toSourceEntityName);
            saveRows[i++] = row;
        }
        SaveServiceHelper.save(saveRows);
    }

    private static String getCardNumber(Long masterId) {
        DynamicObject card = QueryServiceHelper.queryOne("fa_card_real", "number", new QFilter[]{new QFilter("id", "=", masterId)});
        return card == null ? String.valueOf(masterId) : card.getString("number");
    }
}

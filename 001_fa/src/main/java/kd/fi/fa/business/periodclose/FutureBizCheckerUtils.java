/*
 * Chooses how the future business check for an org runs and, when needed, backfills change records
 * so that the record-based route can be used. switchRoute reads the org's gather rows and the main
 * book's current period and returns two flags. collectBusyChgGather serves the toCollect case: it
 * generates records for every listed business entity, then saves an optimize gather row. Both
 * methods pick the main book the same way. An org without a main book is therefore never asked to
 * collect, and a collect call for it does nothing.
 */
package kd.fi.fa.business.periodclose;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.busyrecord.utils.BusyChgRecordUtils;
import kd.fi.fa.business.busyrecord.utils.PeriodBusyChgUtils;
import kd.fi.fa.business.enums.BusyGatherItemEnum;

/**
 * 未来业务检查的分路：组织已收集业务变动记录(fa_busy_chg_gather 优化项)且不晚于主账簿当前期间时查变动记录，否则直接查单据。
 */
public class FutureBizCheckerUtils {

    /**
     * @param busyChgGaBills 组织的收集记录(period, gatheritem)，期间倒序
     * @return oldRoute：直接查单据；toCollect：组织尚未收集，需要收集变动记录
     */
    public static Map<String, Boolean> switchRoute(Object orgId, DynamicObject[] assetBookObjs, DynamicObjectCollection busyChgGaBills) {
        // Without a main book the current period counts as 0, so a found optimize row allows
        // records only if its period is at most 0.
        DynamicObject mainBook = getMainBook(assetBookObjs);
        long curPeriodId = mainBook == null ? 0L : idOf(mainBook.get("curperiod"));
        boolean collected = false;
        boolean useRecord = false;
        // Only the first optimize row counts. With rows in descending period order, as the method
        // comment states, that is the latest one. Gather period 202 with current period 203 gives
        // useRecord true; gather period 204 with current 203 gives false.
        for (DynamicObject gather : busyChgGaBills) {
            if (BusyGatherItemEnum.OPTIMIZE.getValue().equals(gather.getString("gatheritem"))) {
                collected = true;
                useRecord = gather.getLong("period") <= curPeriodId;
                break;
            }
        }
        Map<String, Boolean> result = new HashMap<>(2);
        // oldRoute is true whenever records can't be used, including when no optimize row exists
        // at all.
        result.put("oldRoute", !useRecord);
        // Asks for a backfill only when no optimize row exists and a main book does. A row later
        // than the current period gives oldRoute true but toCollect false.
        result.put("toCollect", !collected && mainBook != null);
        return result;
    }

    /**
     * 收集：为组织已有的资产业务单据生成全部账簿的变动记录，并登记主账簿当前期间的优化项收集记录。
     */
    public static void collectBusyChgGather(DynamicObjectCollection busyChgGaBills, DynamicObject[] assetBookObjs) {
        DynamicObject mainBook = getMainBook(assetBookObjs);
        // Returns early without a main book or once an optimize row is present. The check reads
        // only the passed collection, not the database, so a stale collection can let a second run
        // generate again.
        if (mainBook == null || busyChgGaBills.stream().anyMatch(g -> BusyGatherItemEnum.OPTIMIZE.getValue().equals(g.getString("gatheritem")))) {
            return;
        }
        Object orgId = idOf(mainBook.get("org"));
        for (String entityName : AbstractBusyRecordServicePlugin.entity2Entry4BusyChgRecordMap.keySet()) {
            // Loads every primary key of the entity for the org; with no order, the bills are
            // processed in whatever order the query returns.
            Object[] ids = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter("org", "=", orgId).toArray(), null, -1).toArray();
            // Skips entities with no bills for the org, so load is never called with an empty id
            // array.
            if (ids.length == 0) {
                continue;
            }
            DynamicObject[] bills = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entityName));
            // Change records are generated for every loaded bill, but period change records only
            // for bills whose billstatus is C.
            BusyChgRecordUtils.busyChgRecord4SaveUpdate(entityName, bills);
            bills = Arrays.stream(bills).filter(v -> "C".equals(v.getString("billstatus"))).toArray(DynamicObject[]::new);
            PeriodBusyChgUtils.genPeriodBusyChgRecord(entityName, bills);
        }
        // The gather row is saved last and marks the org as collected at the main book's current
        // period. If an earlier call throws, no row is saved, so the next switchRoute reports
        // toCollect again.
        DynamicObject gather = BusinessDataServiceHelper.newDynamicObject("fa_busy_chg_gather");
        gather.set("org", orgId);
        gather.set("period", idOf(mainBook.get("curperiod")));
        gather.set("gatheritem", BusyGatherItemEnum.OPTIMIZE.getValue());
        SaveServiceHelper.save(new DynamicObject[] {gather});
    }

    /**
     * Takes the primary key of a DynamicObject, or the long value of a Number. Anything else,
     * including null or a non-numeric key, becomes 0.
     */
    private static long idOf(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    /**
     * Returns the first book flagged ismainbook, or null when the array is null, empty or has no
     * flagged book.
     */
    private static DynamicObject getMainBook(DynamicObject[] assetBookObjs) {
        if (assetBookObjs != null) {
            for (DynamicObject book : assetBookObjs) {
                if (book.getBoolean("ismainbook")) {
                    return book;
                }
            }
        }
        return null;
    }
}

/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.ORM;

/**
 * Links between bills, read from t_botp_billtracker (fstableid, fsbillid, fttableid, ftbillid); the
 * table id of an entity's bills is TableDefine.of(entity, entity).
 */
public class BFTrackerServiceHelper {
    private static final DBRoute ROUTE = DBRoute.of("fi");

    private static Long table(String entityNumber) {
        return TableDefine.of(entityNumber, entityNumber).getTableId();
    }

    /** Rows {stableid, sbillid, ttableid, tbillid} where the given side matches. */
    private static List<long[]> rows(boolean bySource, Long tableId, Long[] billIds) {
        if (billIds == null || billIds.length == 0) {
            return new ArrayList<>();
        }
        String side = bySource ? "fs" : "ft";
        String in = String.join(",", Collections.nCopies(billIds.length, "?"));
        Object[] params = new Object[billIds.length + 1];
        params[0] = tableId;
        System.arraycopy(billIds, 0, params, 1, billIds.length);
        return DB.query(ROUTE, "select fstableid, fsbillid, fttableid, ftbillid from t_botp_billtracker where " + side
                + "tableid = ? and " + side + "billid in (" + in + ") order by fid", params, rs -> {
                    List<long[]> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(new long[]{rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4)});
                    }
                    return list;
                });
    }

    private static String entityOf(long tableId) {
        TableDefine t = TableDefine.byId(tableId);
        return t == null ? String.valueOf(tableId) : t.getEntityNumber();
    }

    private static BFRow link(long[] r) {
        return new BFRow(new BFRowId(r[2], r[3], r[3]), new BFRowId(r[0], r[1], r[1]));
    }

    /**
     * The save operation of bills with link rows (billhead_lk: source table id, bill id, row id) writes a tracker row
     * from each source bill (its main table) to the saved bill, where there is none yet.
     */
    public static void saveTracker(String entityNumber, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            Object links = bill.getValues().get("billhead_lk");
            if (!(links instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject lk : (DynamicObjectCollection) links) {
                TableDefine source = TableDefine.byId(lk.getLong("billhead_lk_stableid"));
                Object[] params = {source == null ? null : table(source.getEntityNumber()), lk.getLong("billhead_lk_sbillid"),
                        table(entityNumber), bill.getPkValue()};
                if (source != null && !DB.query(ROUTE, "select fid from t_botp_billtracker where fstableid = ? and fsbillid = ?"
                        + " and fttableid = ? and ftbillid = ?", params, rs -> rs.next())) {
                    DB.update(ROUTE, "insert into t_botp_billtracker (fid, fstableid, fsbillid, fttableid, ftbillid) values (?, ?, ?, ?, ?)",
                            new Object[]{DB.genGlobalLongId(), params[0], params[1], params[2], params[3]});
                }
            }
        }
    }

    public static boolean isPush(String entityNumber, Long billId) {
        return !rows(true, table(entityNumber), new Long[]{billId}).isEmpty();
    }

    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> map = new HashMap<>();
        for (long[] r : rows(true, table(entityNumber), billIds)) {
            map.computeIfAbsent(entityOf(r[2]), k -> new HashSet<>()).add(r[3]);
        }
        return map;
    }

    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> map = new HashMap<>();
        for (long[] r : rows(false, table(entityNumber), billIds)) {
            map.computeIfAbsent(entityOf(r[0]), k -> new HashSet<>()).add(r[1]);
        }
        return map;
    }

    /** The bills made directly from each source bill, by source bill id. */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entityNumber, Long[] billIds) {
        Map<Long, List<BFRow>> map = new HashMap<>();
        for (long[] r : rows(true, table(entityNumber), billIds)) {
            map.computeIfAbsent(r[1], k -> new ArrayList<>()).add(link(r));
        }
        return map;
    }

    public static List<BFRow> loadBillLinkDown(String entityNumber, Long[] billIds, boolean onlyDirtTarget) {
        List<BFRow> list = new ArrayList<>();
        for (long[] r : rows(true, table(entityNumber), billIds)) {
            list.add(link(r));
        }
        return list;
    }

    /**
     * The target bills of the given source bills that were made from the given rows of the source entry: their
     * link rows (entries named "..._lk") name the entry's table and one of the rows (all targets when no rows are given).
     */
    public static List<BFRow> loadTargetRowIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds, String targetEntityNumber) {
        List<BFRow> list = new ArrayList<>();
        Set<Long> rowIds = entryIds == null ? new HashSet<>() : new HashSet<>(Arrays.asList(entryIds));
        Long entryTable = TableDefine.of(entityNumber, entryKey).getTableId();
        for (long[] r : rows(true, table(entityNumber), billIds)) {
            if ((targetEntityNumber == null || targetEntityNumber.equals(entityOf(r[2])))
                    && (rowIds.isEmpty() || linksRow(ORM.create().load(entityOf(r[2]), r[3]), entryTable, rowIds))) {
                list.add(link(r));
            }
        }
        return list;
    }

    /** Whether a link row of the bill (in its entries named "..._lk", at any depth) points at one of the rows. */
    private static boolean linksRow(DynamicObject bill, Long entryTable, Set<Long> rowIds) {
        if (bill == null) {
            return false;
        }
        for (Map.Entry<String, Object> e : bill.getValues().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                if (e.getKey().endsWith("_lk") ? entryTable.equals(row.get(e.getKey() + "_stableid"))
                        && rowIds.contains(row.getLong(e.getKey() + "_sid")) : linksRow(row, entryTable, rowIds)) {
                    return true;
                }
            }
        }
        return false;
    }
}

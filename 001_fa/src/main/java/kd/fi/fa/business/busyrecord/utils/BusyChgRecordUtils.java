/*
 * Keeps one change record per bill and asset book in fa_busy_chg_record, listing the real card
 * master ids the bill touches. genRecords is the shared core: for each bill it finds the org's
 * main or non-main books, deletes that bill's old records for each book's depreciation use and
 * writes a fresh one, so rerunning it replaces rather than duplicates. The two static maps tell
 * it, per bill entity, where the cards and the business date or period sit; entities missing from
 * CARD_FIELD are ignored. Delete and unaudit paths only flag records through markDelete instead of
 * removing them.
 */
package kd.fi.fa.business.busyrecord.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.utils.PeriodUtil;

/**
 * 业务变动记录 fa_busy_chg_record：资产业务单据按账簿记录业务日期、期间与涉及的实物卡片(masterid)，
 * 供未来业务检查使用。保存/提交时记录主账簿，审核时(PeriodBusyChgUtils)补充其他账簿。
 */
public class BusyChgRecordUtils {

    public static final String ENTITY = "fa_busy_chg_record";

    /** 单据的卡片字段：分录.字段，或表头字段 */
    private static final Map<String, String> CARD_FIELD = new HashMap<>(8);
    /** 单据的业务日期字段；以期间记账的单据为期间字段 */
    private static final Map<String, String> DATE_FIELD = new HashMap<>(8);

    static {
        // Values are either a header field or entry.field; cardMasterIds splits on the dot to tell
        // which.
        CARD_FIELD.put("fa_change_dept", "fieldentry.realcard1");
        CARD_FIELD.put("fa_clearbill", "detail_entry.realcard");
        CARD_FIELD.put("fa_asset_devalue", "changebillentry.realcard");
        CARD_FIELD.put("fa_assetsplitbill", "split_realcard");
        CARD_FIELD.put("fa_mergebill", "inentryentity.inrealcardmasterid");
        CARD_FIELD.put("fa_restartrealbill", "restartentity.realcard");
        CARD_FIELD.put("fa_depreadjustbill", "entryentity.realcard");
        CARD_FIELD.put("fa_dispatch", "dispatchentry.realcard");
        DATE_FIELD.put("fa_change_dept", "changedate");
        DATE_FIELD.put("fa_clearbill", "cleardate");
        DATE_FIELD.put("fa_asset_devalue", "devalueperiod");
        DATE_FIELD.put("fa_assetsplitbill", "splitdate");
        DATE_FIELD.put("fa_mergebill", "mergedate");
        DATE_FIELD.put("fa_restartrealbill", "restartdate");
        // fa_asset_devalue and fa_depreadjustbill point at a period reference rather than a date,
        // which genRecords detects because the value is not a Date.
        DATE_FIELD.put("fa_depreadjustbill", "period");
        DATE_FIELD.put("fa_dispatch", "dispatchdate");
    }

    /** 保存、提交：重建主账簿的变动记录 */
    public static void busyChgRecord4SaveUpdate(String entityName, DynamicObject[] bills) {
        genRecords(entityName, bills, true);
    }

    /** 审核、反审核：重建主账簿记录(审核日期)；反审核后的单据去掉其他账簿的记录 */
    public static void busyChgRecord4AuditOp(String entityName, DynamicObject[] bills) {
        // Main-book records are rebuilt for every bill first; bills whose status is no longer C
        // then have their non-main-book records flagged as deleted.
        genRecords(entityName, bills, true);
        List<Object> unAudited = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            if (!"C".equals(bill.getString("billstatus"))) {
                unAudited.add(bill.getPkValue());
            }
        }
        if (!unAudited.isEmpty()) {
            markDelete(entityName, unAudited, false);
        }
    }

    /** 删除：记录标记为删除 */
    public static void busyChgRecord4DeleteOp(String entityName, DynamicObject[] bills) {
        List<Object> billIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            billIds.add(bill.getPkValue());
        }
        markDelete(entityName, billIds, null);
    }

    /** 标记删除单据的记录：mainBook 为 null 时全部账簿，否则只限主账簿/其他账簿 */
    private static void markDelete(String entityName, List<Object> billIds, Boolean mainBook) {
        DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY, "isdelete,org,depreuse", new QFilter[] {
                new QFilter("billentityname", "=", entityName), new QFilter("billid", "in", billIds)});
        List<DynamicObject> saves = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            // With mainBook null every record is flagged; otherwise a record is flagged only when
            // whether its org and depreciation use form a main book matches mainBook, which costs
            // one book lookup per record.
            if (mainBook == null || mainBook == isMainDepreUse(record.get("org"), record.get("depreuse"))) {
                record.set("isdelete", "1");
                saves.add(record);
            }
        }
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
    }

    private static boolean isMainDepreUse(Object org, Object depreUse) {
        return QueryServiceHelper.exists("fa_assetbook", new QFilter[] {new QFilter("org", "=", idOf(org)),
                new QFilter("depreuse", "=", idOf(depreUse)), new QFilter("ismainbook", "=", Boolean.TRUE)});
    }

    /**
     * 为单据所属组织的主账簿(mainBook)或其他账簿重建变动记录：每个账簿一条，期间为业务日期在该账簿期间类型下的期间。
     * 以期间记账、带折旧用途的单据只记其折旧用途的账簿。
     */
    static void genRecords(String entityName, DynamicObject[] bills, boolean mainBook) {
        String cardField = CARD_FIELD.get(entityName);
        // Unmapped entities and a null array do nothing.
        if (cardField == null || bills == null) {
            return;
        }
        List<DynamicObject> saves = new ArrayList<>();
        List<Object> delIds = new ArrayList<>();
        for (DynamicObject bill : bills) {
            Object orgId = idOf(bill.get("org"));
            QFilter bookFilter = new QFilter("org", "=", orgId).and(new QFilter("ismainbook", "=", mainBook));
            // containsProperty guards entities without a depreuse field, and a null value means
            // all matching books of the org.
            if (bill.containsProperty("depreuse") && bill.get("depreuse") != null) {
                bookFilter.and(new QFilter("depreuse", "=", idOf(bill.get("depreuse"))));
            }
            Set<Long> masterIds = cardMasterIds(bill, cardField);
            for (DynamicObject book : QueryServiceHelper.query("fa_assetbook", "depreuse,periodtype", bookFilter.toArray())) {
                // Old records are matched by bill and depreciation use and collected for deletion
                // before the new one is built, so a bill whose cards were all removed ends with no
                // record for that book.
                for (DynamicObject old : QueryServiceHelper.query(ENTITY, "id", new QFilter[] {
                        new QFilter("billentityname", "=", entityName), new QFilter("billid", "=", bill.getPkValue()),
                        new QFilter("depreuse", "=", book.get("depreuse"))})) {
                    delIds.add(old.get("id"));
                }
                if (masterIds.isEmpty()) {
                    continue;
                }
                Object dateValue = bill.get(DATE_FIELD.get(entityName));
                Date busyDate;
                Object periodId;
                // A Date field gives the period in the book's own period type, 0 when none covers
                // the date; otherwise the value is taken as a period reference and its begin date
                // becomes the business date, null when the period is not found.
                if (dateValue instanceof Date) {
                    busyDate = (Date) dateValue;
                    DynamicObject period = PeriodUtil.getPeriodByDate(busyDate, "id", book.getLong("periodtype"));
                    periodId = period == null ? 0L : period.get("id");
                } else {
                    periodId = idOf(dateValue);
                    DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate", new QFilter("id", "=", periodId).toArray());
                    busyDate = period == null ? null : period.getDate("begindate");
                }
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                record.set("org", orgId);
                record.set("depreuse", book.get("depreuse"));
                record.set("period", periodId);
                record.set("busydate", busyDate);
                // The audit date is kept only for audited (status C) bills.
                record.set("billauditdate", "C".equals(bill.getString("billstatus")) ? bill.getDate("auditdate") : null);
                record.set("billid", bill.getPkValue());
                record.set("billno", bill.getString("billno"));
                record.set("billentityname", entityName);
                record.set("chtypedetail", "fa_change_dept".equals(entityName) ? bill.getString("chtypedetail") : null);
                record.set("isdelete", "0");
                // One entry row per distinct master id.
                for (Long masterId : masterIds) {
                    record.getDynamicObjectCollection("entryentity").addNew().set("realcardmasterid", masterId);
                }
                saves.add(record);
            }
        }
        // All old records are deleted in one call before the new ones are saved.
        if (!delIds.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY, new QFilter("id", "in", delIds).toArray());
        }
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
    }

    /** 单据涉及的实物卡片 masterid */
    private static Set<Long> cardMasterIds(DynamicObject bill, String cardField) {
        Set<Long> masterIds = new LinkedHashSet<>();
        // For example fieldentry.realcard1 reads realcard1 from every fieldentry row, while
        // split_realcard reads the header; the LinkedHashSet drops duplicates and keeps first-seen
        // order.
        String[] path = cardField.split("\\.");
        if (path.length == 1) {
            addMasterId(masterIds, bill.get(path[0]));
        } else {
            for (DynamicObject row : bill.getDynamicObjectCollection(path[0])) {
                addMasterId(masterIds, row.get(path[1]));
            }
        }
        return masterIds;
    }

    private static void addMasterId(Set<Long> masterIds, Object card) {
        // A card object contributes its masterid, or its own id when masterid is 0; a plain number
        // is taken as the master id itself; zero results are dropped.
        long masterId = card instanceof DynamicObject ? ((DynamicObject) card).getLong("masterid") : idOf(card);
        if (masterId == 0L && card instanceof DynamicObject) {
            masterId = idOf(card);
        }
        if (masterId != 0L) {
            masterIds.add(masterId);
        }
    }

    private static long idOf(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        // Any value that is neither an object with a numeric key nor a Number, null included,
        // yields 0.
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }
}

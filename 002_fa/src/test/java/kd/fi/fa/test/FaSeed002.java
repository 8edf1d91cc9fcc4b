package kd.fi.fa.test;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.cache.ThreadCache;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Shared seed and reset of 002_fa job tests: a fresh store, SQL database and context per test. */
public abstract class FaSeed002 {
    @BeforeEach
    void resetHost() {
        ORM.clear();
        kd.bos.entity.EntityMetadataCache.clear();
        DB.reset();
        ThreadCache.clear();
        CodeRuleCache.clear();
        RequestContext.set(new RequestContext());
    }

    /** A new object of the entity with the name/value pairs set (not stored). */
    public static DynamicObject build(String entity, Object... kv) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), kv);
    }

    /** The object (or entry row) with the name/value pairs set. */
    public static DynamicObject set(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /** A stored object of the entity with the name/value pairs set (an id is given). */
    public static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = build(entity, kv);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /** A month period of period type 1 (id yyyymm, stored), ending at 23:59:59 of its last day. */
    public static DynamicObject period(int year, int month) {
        java.time.LocalDate b = java.time.LocalDate.of(year, month, 1);
        DynamicObject pt = BusinessDataServiceHelper.loadSingle(1L, "bd_periodtype");
        return obj("bd_period", "id", (long) (year * 100 + month), "number", String.valueOf(year * 100 + month),
                "name", year + "-" + month, "periodyear", year, "periodnumber", month, "begindate", date(b.toString()),
                "enddate", new Date(date(b.plusMonths(1).toString()).getTime() - 1000L),
                "periodtype", pt != null ? pt : obj("bd_periodtype", "id", 1L, "number", "PT1"), "isadjustperiod", false);
    }

    /** A stored book of the org and use in status C, started and current at the period. */
    public static DynamicObject book(DynamicObject org, DynamicObject use, DynamicObject period, Object... kv) {
        DynamicObject b = build("fa_assetbook", "org", org, "depreuse", use, "curperiod", period, "startperiod", period,
                "periodtype", period.get("periodtype"), "status", "C", "enable", true, "ismainbook", true);
        set(b, kv);
        SaveServiceHelper.save(new DynamicObject[] {b});
        return b;
    }

    /** A stored user of the id whose main job is in the department. */
    public static DynamicObject user(long id, DynamicObject dept) {
        DynamicObject u = build("bos_user", "id", id, "name", "U" + id);
        DynamicObject job = u.getDynamicObjectCollection("entryentity").addNew();
        job.set("dpt", dept);
        job.set("ispartjob", false);
        SaveServiceHelper.save(new DynamicObject[] {u});
        return u;
    }

    /** A bill saved through the store: its fields kv and one row of the entry (its fields row). */
    public static DynamicObject bill(String entity, String entry, Object[] row, Object... kv) {
        DynamicObject b = build(entity, kv);
        set(b.getDynamicObjectCollection(entry).addNew(), row);
        SaveServiceHelper.save(new DynamicObject[] {b});
        return b;
    }

    /** An inventory scheme saved through its save operation, with one task (its fields kv) that the user checks; gives the task's id. */
    public static long inventTask(long checker, Object... kv) {
        DynamicObject scheme = build("fa_inventscheme_new");
        DynamicObject entry = scheme.getDynamicObjectCollection("entryentity").addNew();
        entry.set("taskrule", "R");
        DynamicObject task = set(entry.getDynamicObjectCollection("splitdetailentity").addNew(), kv);
        task.getDynamicObjectCollection("inventorychecker").addNew().set("fbasedataid", checker);
        SaveServiceHelper.saveOperate("fa_inventscheme_new", new DynamicObject[] {scheme}, kd.bos.dataentity.OperateOption.create());
        return task.getLong("id");
    }

    public static Date date(String yyyyMMdd) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(yyyyMMdd);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(yyyyMMdd, e);
        }
    }
}

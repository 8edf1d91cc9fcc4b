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
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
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

    /**
     * Declares the fields of a form's entity as its designer metadata would: head values, or for an
     * entry name followed by "entry.field" pairs; references given as objects of their entity.
     */
    public static void meta(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            String[] path = ((String) kv[i]).split("\\.");
            DynamicObject holder = path.length == 1 ? o
                    : o.getDynamicObjectCollection(path[0]).isEmpty() ? o.getDynamicObjectCollection(path[0]).addNew()
                    : o.getDynamicObjectCollection(path[0]).get(0);
            holder.set(path[path.length - 1], kv[i + 1]);
        }
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.merge(o.getDynamicObjectType());
        for (int i = 0; i < kv.length; i += 2) {
            String[] path = ((String) kv[i]).split("\\.");
            kd.bos.dataentity.metadata.IDataEntityProperty p = path.length == 1 ? type.getProperty(path[0])
                    : ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) type.getProperty(path[0])).getItemType().getProperty(path[1]);
            if (kv[i + 1] instanceof java.math.BigDecimal || kv[i + 1] instanceof String && !"".equals(kv[i + 1])) {
                // a declared amount or text is the field's default value
                ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).setDefValue(kv[i + 1]);
            }
        }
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
        for (int i = 0; i < kv.length; i += 2) {
            b.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {b});
        return b;
    }

    /** The designer's default value of a field ("field" or "entry.field") of the entity (declared before). */
    public static void defValue(String entity, String field, Object value) {
        String[] path = field.split("\\.");
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entity);
        if (path.length > 1) {
            type = ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) type.getProperty(path[0])).getItemType();
        }
        ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) type.getProperties().get(path[path.length - 1])).setDefValue(value);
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

    public static Date date(String yyyyMMdd) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(yyyyMMdd);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(yyyyMMdd, e);
        }
    }
}

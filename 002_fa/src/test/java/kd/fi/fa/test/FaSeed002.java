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

    public static Date date(String yyyyMMdd) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(yyyyMMdd);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(yyyyMMdd, e);
        }
    }
}

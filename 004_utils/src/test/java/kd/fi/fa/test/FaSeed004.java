package kd.fi.fa.test;

import kd.bos.cache.ThreadCache;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.BeforeEach;

/** Fresh store, database and context per test; tiny builders. */
public abstract class FaSeed004 {
    @BeforeEach
    void reset() {
        ORM.clear();
        kd.bos.entity.EntityMetadataCache.clear();
        DB.reset();
        ThreadCache.clear();
        CodeRuleCache.clear();
        RequestContext.set(new RequestContext());
    }

    /** A new object of the entity with the given name/value pairs (not stored). */
    public static DynamicObject make(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /** As make, then stored. */
    public static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = make(entity, kv);
        ORM.create().save(new DynamicObject[] {o});
        return o;
    }
}

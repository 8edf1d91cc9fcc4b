package kd.fi.fa.test;

import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.BeforeEach;

/** Fresh store, database and context per test; tiny builders. */
public abstract class FaSeed006 {
    @BeforeEach
    void reset() {
        ORM.clear();
        DB.reset();
        ThreadCache.clear();
        CodeRuleCache.clear();
        RequestContext.set(new RequestContext());
    }

    /** A new object of the entity with the given name/value pairs (not stored). */
    public static DynamicObject make(String entity, Object... kv) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), kv);
    }

    public static DynamicObject set(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /** As make, then stored. */
    public static DynamicObject save(String entity, Object... kv) {
        return store(make(entity, kv));
    }

    public static DynamicObject store(DynamicObject o) {
        ORM.create().save(new DynamicObject[] {o});
        return o;
    }

    /** Adds an entry row with the given values to the object. */
    public static DynamicObject row(DynamicObject o, String entry, Object... kv) {
        return set(o.getDynamicObjectCollection(entry).addNew(), kv);
    }

    /** A stored period of type 1 whose id is yyyymm, starting on the month's first day. */
    public static DynamicObject period(long id) {
        return save("bd_period", "id", id, "number", String.valueOf(id), "periodyear", (int) (id / 100), "periodnumber", (int) (id % 100),
                "begindate", java.sql.Date.valueOf(id / 100 + "-" + id % 100 + "-01"), "periodtype", 1L, "isadjustperiod", false);
    }

    /** A stored asset book of the org (id and name given) on a depreciation use, in its start period. */
    public static DynamicObject book(long orgId, DynamicObject depreuse, DynamicObject startPeriod, Object... kv) {
        DynamicObject org = ORM.create().load("bos_org", orgId);
        org = org != null ? org : save("bos_org", "id", orgId, "name", "O" + orgId, "number", "O" + orgId);
        return store(set(make("fa_assetbook", "name", "Book" + orgId, "org", org, "depreuse", depreuse, "startperiod", startPeriod,
                "curperiod", startPeriod, "periodtype", 1L, "status", "A", "ismainbook", true), kv));
    }

    public static DynamicObject load(String entity, Object id) {
        return ORM.create().load(entity, id);
    }

    /** Every validation message of an operation result, joined by "|". */
    public static String messages(OperationResult r) {
        return r.getAllErrorOrValidateInfo().stream().map(e -> e.getMessage()).collect(Collectors.joining("|"));
    }
}

package kd.fi.fa.test;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.servicehelper.ServiceFactory;
import org.junit.jupiter.api.BeforeEach;

/** Fresh store, database and context per test; SQL helpers and the upgrade call as the host makes it. */
public abstract class FaSeed009 {
    @BeforeEach
    void reset() {
        ORM.clear();
        kd.bos.entity.EntityMetadataCache.clear();
        DB.reset();
        ThreadCache.clear();
        CodeRuleCache.clear();
        RequestContext.set(new RequestContext());
    }

    /** A new object of the entity (or a new row of the holder's entry) with the name/value pairs; an int is a decimal. */
    public static DynamicObject make(String entity, Object... kv) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), kv);
    }

    public static DynamicObject row(DynamicObject holder, String entry, Object... kv) {
        return set(holder.getDynamicObjectCollection(entry).addNew(), kv);
    }

    private static DynamicObject set(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1] instanceof Integer ? new java.math.BigDecimal(kv[i + 1].toString()) : kv[i + 1]);
        }
        return o;
    }

    /** Saves the objects through the store, as a save of the program does. */
    public static void save(DynamicObject... objs) {
        SaveServiceHelper.save(objs);
    }

    public static void sql(String sql, Object... params) {
        DB.execute(DBRoute.of("fa"), sql, params);
    }

    /** The rows of a query, each as its column values in order. */
    public static List<List<Object>> rows(String sql, Object... params) {
        return DB.query(DBRoute.of("fa"), sql, params, rs -> {
            List<List<Object>> out = new ArrayList<>();
            while (rs.next()) {
                List<Object> r = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    r.add(v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString() : v);
                }
                out.add(r);
            }
            return out;
        });
    }

    /** Runs the upgrade service registered under the name, before (true) or after the SQL file. */
    public static UpgradeResult upgrade(String name, boolean before) {
        IUpgradeService s = (IUpgradeService) ServiceFactory.getService(name);
        return before ? s.beforeExecuteSqlWithResult("1.0", "1", "fa", "fa.sql") : s.afterExecuteSqlWithResult("1.0", "1", "fa", "fa.sql");
    }
}

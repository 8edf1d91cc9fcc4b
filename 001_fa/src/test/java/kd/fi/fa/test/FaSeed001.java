package kd.fi.fa.test;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.cache.ThreadCache;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;

/** Shared reset and tiny builders for the 001_fa job tests. */
public abstract class FaSeed001 {

    @BeforeEach
    public void resetHost() {
        ORM.clear();
        DB.reset();
        ThreadCache.clear();
        CodeRuleCache.clear();
        RequestContext.set(new RequestContext());
    }

    /** A new (unsaved) object of the entity with the given name/value pairs. */
    public static DynamicObject make(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /** A stored object of the entity with the given name/value pairs. */
    public static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = make(entity, kv);
        ORM.create().save(new DynamicObject[] {o});
        return o;
    }

    /** Declares, as designer metadata would, that entity.prop references refEntity. */
    public static void ref(String entity, String prop, String refEntity) {
        EntityMetadataCache.getDataEntityType(entity).registerProperty(prop, make(refEntity));
    }

    public static DynamicObject load(String entity, Object id) {
        return ORM.create().load(entity, id);
    }

    public static void sql(String sql, Object... params) {
        DB.execute(DBRoute.of("fa"), sql, params);
    }

    /** Rows of a SQL query, column names lower case. */
    public static List<Map<String, Object>> rows(String sql, Object... params) {
        return DB.query(DBRoute.of("fa"), sql, params, rs -> {
            List<Map<String, Object>> out = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> r = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    r.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                out.add(r);
            }
            return out;
        });
    }

    /** A period of a period type: id, number yyyymm-like, begin and end dates. */
    public static DynamicObject period(long id, long periodType, int year, int month) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        java.util.Date begin = c.getTime();
        c.add(java.util.Calendar.MONTH, 1);
        c.add(java.util.Calendar.MILLISECOND, -1);
        return obj("bd_period", "id", id, "periodtype", periodType, "periodyear", year, "periodnumber", month,
                "number", year + String.format("%02d", month), "name", year + "-" + month, "begindate", begin,
                "enddate", c.getTime(), "isadjustperiod", false);
    }
}

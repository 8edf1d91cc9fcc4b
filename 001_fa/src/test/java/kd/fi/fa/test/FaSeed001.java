/*
 * Gives the 001_fa job tests a per-test reset of the host's static stores, plus builders that
 * create, save, load and query data on the "fa" route. make turns alternating name/value arguments
 * into an unsaved object and obj saves what make built. period and depreBook build on obj and load
 * to seed a monthly calendar and a working depreciation book. resetHost runs before each test, so
 * each test starts from cleared ORM, metadata, DB, thread and code-rule caches and a new
 * RequestContext.
 */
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
        kd.bos.entity.EntityMetadataCache.clear();
        DB.reset();
        ThreadCache.clear();
        CodeRuleCache.clear();
        RequestContext.set(new RequestContext());
    }

    /** A new (unsaved) object of the entity with the given name/value pairs. */
    public static DynamicObject make(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        // kv is read in pairs: each even index is a field name cast to String and the next index
        // is its value, so make("bos_org", "id", 100L, "name", "Org A") sets id 100 and then name.
        // An odd-length kv throws ArrayIndexOutOfBoundsException at the last name, and a
        // non-String name throws ClassCastException.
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

    public static DynamicObject load(String entity, Object id) {
        return ORM.create().load(entity, id);
    }

    public static void sql(String sql, Object... params) {
        DB.execute(DBRoute.of("fa"), sql, params);
    }

    /** Rows of a SQL query, column names lower case. */
    public static List<Map<String, Object>> rows(String sql, Object... params) {
        // Each row becomes a LinkedHashMap, so columns keep query order, and keys are lower-cased
        // labels, so r.get("id") works whatever case the database reports.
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

    /** A period of a period type: id, number yyyymm, begin and end dates. */
    public static DynamicObject period(long id, long periodType, int year, int month) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        // c.clear() above zeroes the time fields and Calendar months start at 0, so year 2024,
        // month 3 calls set(2024, 2, 1): midnight on the first of March.
        c.set(year, month - 1, 1);
        java.util.Date begin = c.getTime();
        // Stepping one month forward and then back one millisecond gives the last instant of the
        // month. For month 12 the forward step rolls into the next year before stepping back.
        c.add(java.util.Calendar.MONTH, 1);
        c.add(java.util.Calendar.MILLISECOND, -1);
        // A stored period type is reused; otherwise a bare one holding only the id is saved.
        // depreBook saves type 9 first, so all twelve periods share it.
        DynamicObject type = load("bd_periodtype", periodType);
        // number pads the month to two digits and name does not: year 2024, month 3 gives number
        // "202403" and name "2024-3".
        return obj("bd_period", "id", id, "periodtype", type != null ? type : obj("bd_periodtype", "id", periodType), "periodyear", year, "periodnumber", month,
                "number", year + String.format("%02d", month), "name", year + "-" + month, "begindate", begin,
                "enddate", c.getTime(), "isadjustperiod", false);
    }
    /**
     * Org 100 with main use 1 and periods 2024-01..12 of type 9 (ids 2024mm); the main book (id 11) is in March.
     * Real card 61 with fin card 71 (original 1200, average method, 12 periods from January) in the store.
     * Returns the book.
     */
    public static DynamicObject depreBook() {
        DynamicObject org = obj("bos_org", "id", 100L, "name", "Org A", "number", "A");
        DynamicObject use = obj("fa_depreuse", "id", 1L, "name", "Main", "taxdepre", false);
        obj("bd_periodtype", "id", 9L);
        for (int m = 1; m <= 12; m++) {
            period(202400L + m, 9L, 2024, m);
        }
        DynamicObject cat = obj("fa_assetcategory", "id", 31L, "number", "01", "longnumber", "01");
        DynamicObject method = obj("fa_depremethod", "id", 41L, "type", "2");
        // The depreciation system is built unsaved so its policy row can be added first, and the
        // single save below stores both.
        DynamicObject sys = make("fa_depresystem", "id", 51L, "name", "Sys");
        DynamicObject pol = sys.getDynamicObjectCollection("assetpolicy_entry").addNew();
        pol.set("assetcat", cat);
        pol.set("depremethod", method);
        pol.set("depretime", "NEW");
        ORM.create().save(new DynamicObject[] {sys});
        DynamicObject book = obj("fa_assetbook", "id", 11L, "org", org, "depreuse", use, "ismainbook", true, "status", "C",
                "periodtype", load("bd_periodtype", 9L), "startperiod", load("bd_period", 202401L), "curperiod",
                load("bd_period", 202403L), "depresystem", sys, "basecurrency", obj("bd_currency", "id", 1L,
                "amtprecision", 2), "name", "Main book");
        DynamicObject real = obj("fa_card_real", "id", 61L, "masterid", 61L, "number", "C-61", "org", org,
                "assetcat", cat, "bizstatus", "READY", "isbak", false, "billstatus", "C", "sourceflag", "ADD");
        // endperiod 99999999999 is the open-version value that BusinessRecordSectionHandler's
        // forecast filters on. The card starts in 202401 with originalval 1200 over preusingamount
        // 12.
        obj("fa_card_fin", "id", 71L, "number", "C-61", "org", org, "realcard", real, "realcardmasterid", 61L,
                "depreuse", use, "assetbook", book, "bizperiod", load("bd_period", 202401L), "period",
                load("bd_period", 202401L), "endperiod", 99999999999L, "clearperiod", 0L, "originaldata", false,
                "billstatus", "C", "originalval", new java.math.BigDecimal("1200"), "preusingamount",
                new java.math.BigDecimal("12"), "depremethod", method, "finaccountdate", load("bd_period", 202401L)
                .getDate("begindate"), "networth", new java.math.BigDecimal("1200"), "netamount", new java.math.BigDecimal("1200"));
        return book;
    }
}

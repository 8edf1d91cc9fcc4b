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
        kd.bos.entity.EntityMetadataCache.clear();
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
                "begindate", java.sql.Date.valueOf(id / 100 + "-" + id % 100 + "-01"), "periodtype", periodType(), "isadjustperiod", false);
    }

    /** The stored period type 1. */
    public static DynamicObject periodType() {
        DynamicObject t = ORM.create().load("bd_period_type", 1L);
        return t != null ? t : save("bd_period_type", "id", 1L, "number", "PT1");
    }

    /** A stored asset book of the org (id and name given) on a depreciation use, in its start period. */
    public static DynamicObject book(long orgId, DynamicObject depreuse, DynamicObject startPeriod, Object... kv) {
        DynamicObject org = ORM.create().load("bos_org", orgId);
        org = org != null ? org : save("bos_org", "id", orgId, "name", "O" + orgId, "number", "O" + orgId);
        return store(set(make("fa_assetbook", "name", "Book" + orgId, "org", org, "depreuse", depreuse, "startperiod", startPeriod,
                "curperiod", startPeriod, "periodtype", periodType(), "status", "A", "ismainbook", true), kv));
    }

    /**
     * Org 100, use 1, periods 202401..202406, main book (in 202403, average method for category 31) and
     * card C-61 (original 1200 over 12 periods from 202401, fin id 71). Returns the book.
     */
    public static DynamicObject depreBook() {
        for (long p = 202401L; p <= 202406L; p++) {
            period(p);
        }
        DynamicObject use = save("fa_depreuse", "id", 1L, "name", "Main", "number", "U1", "taxdepre", false);
        DynamicObject cat = save("fa_assetcategory", "id", 31L, "number", "01", "name", "Cat", "longnumber", "01");
        DynamicObject method = save("fa_depremethod", "id", 41L, "type", "2");
        DynamicObject sys = make("fa_depresystem", "id", 51L, "name", "Sys");
        row(sys, "assetpolicy_entry", "assetcat", cat, "depremethod", method, "depretime", "NEW");
        DynamicObject book = book(100L, use, load("bd_period", 202401L), "curperiod", load("bd_period", 202403L), "status", "C",
                "depresystem", store(sys), "basecurrency", save("bd_currency", "id", 1L, "number", "CNY", "name", "Yuan", "amtprecision", 2));
        DynamicObject real = save("fa_card_real", "id", 61L, "masterid", 61L, "number", "C-61", "assetname", "Lathe", "org", book.get("org"),
                "assetcat", cat, "bizstatus", "READY", "isbak", false, "billstatus", "C", "sourceflag", "ADD");
        save("fa_card_fin", "id", 71L, "number", "C-61", "org", book.get("org"), "realcard", real, "realcardmasterid", 61L, "depreuse", use,
                "assetbook", book, "assetcat", cat, "bizperiod", load("bd_period", 202401L), "period", load("bd_period", 202401L),
                "endperiod", 99999999999L, "clearperiod", 0L, "billstatus", "C", "originalval", new java.math.BigDecimal("1200"),
                "preusingamount", new java.math.BigDecimal("12"), "depremethod", method, "basecurrency", book.get("basecurrency"),
                "finaccountdate", java.sql.Date.valueOf("2024-01-01"), "networth", new java.math.BigDecimal("1200"));
        return book;
    }

    public static DynamicObject load(String entity, Object id) {
        return ORM.create().load(entity, id);
    }

    /** Every validation message of an operation result, joined by "|". */
    public static String messages(OperationResult r) {
        return r.getAllErrorOrValidateInfo().stream().map(e -> e.getMessage()).collect(Collectors.joining("|"));
    }
}

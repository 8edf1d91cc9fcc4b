package kd.fi.fa.test;

import java.math.BigDecimal;

import kd.bos.cache.ThreadCache;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.BeforeEach;

/** Fresh store, database and context per test; tiny builders and the report query as the report page runs it. */
public abstract class FaSeed007 {
    @BeforeEach
    void reset() {
        ORM.clear();
        kd.bos.entity.EntityMetadataCache.clear();
        DB.reset();
        ThreadCache.clear();
        CodeRuleCache.clear();
        RequestContext.set(new RequestContext());
    }

    public static DynamicObject make(String entity, Object... kv) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), kv);
    }

    public static DynamicObject set(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    public static DynamicObject save(String entity, Object... kv) {
        return store(make(entity, kv));
    }

    public static DynamicObject store(DynamicObject o) {
        ORM.create().save(new DynamicObject[] {o});
        return o;
    }

    /** Runs SQL on the database (tables of every route share it). */
    public static void sql(String sql, Object... params) {
        DB.execute(kd.bos.db.DBRoute.of("fa"), sql, params);
    }

    public static DynamicObject load(String entity, Object id) {
        return ORM.create().load(entity, id);
    }

    public static DynamicObject row(DynamicObject o, String entry, Object... kv) {
        return set(o.getDynamicObjectCollection(entry).addNew(), kv);
    }

    /** A stored period of type 1 whose id is yyyymm. */
    public static DynamicObject period(long id) {
        DynamicObject p = load("bd_period", id);
        return p != null ? p : save("bd_period", "id", id, "number", String.valueOf(id), "name", String.valueOf(id), "periodyear", (int) (id / 100),
                "periodnumber", (int) (id % 100), "begindate", java.sql.Date.valueOf(id / 100 + "-" + id % 100 + "-01"),
                "enddate", java.sql.Date.valueOf(java.time.LocalDate.of((int) (id / 100), (int) (id % 100), 1).plusMonths(1).minusDays(1)),
                "periodtype", periodType(), "isadjustperiod", false);
    }

    public static DynamicObject periodType() {
        DynamicObject t = load("bd_period_type", 1L);
        return t != null ? t : save("bd_period_type", "id", 1L, "number", "PT1");
    }

    /** A stored org (id, "O"+id) if not yet stored. */
    public static DynamicObject org(long id) {
        DynamicObject org = load("bos_org", id);
        return org != null ? org : save("bos_org", "id", id, "name", "O" + id, "number", "O" + id);
    }

    /** A stored main asset book of the org on the depreciation use, from start to current period, in currency 1. */
    public static DynamicObject book(long orgId, DynamicObject depreuse, long start, long cur, Object... kv) {
        DynamicObject c = load("bd_currency", 1L);
        return save("fa_assetbook", concat(new Object[] {"name", "Book" + orgId, "org", org(orgId), "depreuse", depreuse, "startperiod", period(start),
                "curperiod", period(cur), "periodtype", periodType(), "status", "C", "ismainbook", true,
                "basecurrency", c != null ? c : save("bd_currency", "id", 1L, "number", "CNY", "name", "Yuan", "amtprecision", 2)}, kv));
    }

    private static Object[] concat(Object[] a, Object[] b) {
        Object[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** The depreciation use 7 (created once). */
    public static DynamicObject depreuse() {
        DynamicObject d = load("fa_depreuse", 7L);
        return d != null ? d : save("fa_depreuse", "id", 7L, "number", "DU", "name", "Use");
    }

    /** A card of org 100's book on use 7 in category 1 (created once). */
    public static DynamicObject card(DynamicObject book, String number, String status, long biz, int original, Object... kv) {
        DynamicObject cat = load("fa_assetcategory", 1L);
        cat = cat != null ? cat : save("fa_assetcategory", "id", 1L, "number", "CAT", "level", 1);
        DynamicObject c = make("fa_card_fin", "number", number, "org", book.get("org"), "assetbook", book, "depreuse", book.get("depreuse"),
                "assetcat", cat, "billstatus", status, "bizperiod", biz, "endperiod", 99999999999L, "clearperiod", 0L,
                "originalval", new BigDecimal(original), "accumdepre", BigDecimal.TEN, "monthdepre", new BigDecimal(5), "addupyeardepre", BigDecimal.TEN,
                "basecurrency", book.get("basecurrency"));
        return store(set(c, kv));
    }

    /** A collection of the objects, as a multi-select filter field gives it. */
    public static DynamicObjectCollection many(DynamicObject... objects) {
        DynamicObjectCollection c = new DynamicObjectCollection(objects[0].getDynamicObjectType(), null);
        c.addAll(java.util.List.of(objects));
        return c;
    }

    /** Opens the report page and runs its query plug-in with the filter values, as a search does; the rows returned. */
    public static DynamicObjectCollection report(String formId, Object... filter) {
        return ReportView.toRows(view(formId).queryDataSet(param(filter)));
    }

    public static ReportView view(String formId) {
        return (ReportView) FormView.open(formId);
    }

    public static ReportQueryParam param(Object... filter) {
        ReportQueryParam qp = new ReportQueryParam();
        for (int i = 0; i < filter.length; i += 2) {
            qp.getFilter().addFilterItem((String) filter[i], filter[i + 1]);
        }
        return qp;
    }
}

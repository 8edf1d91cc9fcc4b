package kd.fi.fa.test;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.cache.ThreadCache;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Fresh store, SQL and caches for each test of 003_fa, and tiny builders of the records jobs read. */
public abstract class FaSeed003 {

    @BeforeEach
    public void resetHost() {
        ORM.clear();
        kd.bos.entity.EntityMetadataCache.clear();
        DB.reset();
        ThreadCache.clear();
        CodeRuleCache.clear();
        kd.fi.bd.util.BDUtil.clear();
        RequestContext.set(new RequestContext());
    }

    /** A new object of the entity: a fresh id unless "id" is given, then the name/value pairs. */
    public static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", DB.genGlobalLongId());
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.set((String) kv[i], v instanceof Integer || v instanceof Double ? new BigDecimal(v.toString()) : v);
        }
        return o;
    }

    /** As obj, and stored. */
    public static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = obj(entity, kv);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /** Stores the objects as they are now. */
    public static void save(DynamicObject... objs) {
        SaveServiceHelper.save(objs);
    }

    /** A new entry row of the collection with the name/value pairs. */
    public static DynamicObject row(DynamicObject bill, String entry, Object... kv) {
        DynamicObject r = bill.getDynamicObjectCollection(entry).addNew();
        r.set("id", DB.genGlobalLongId());
        r.set("seq", bill.getDynamicObjectCollection(entry).size());
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            r.set((String) kv[i], v instanceof Integer || v instanceof Double ? new BigDecimal(v.toString()) : v);
        }
        return r;
    }

    public static Date d(String ymd) {
        return Date.from(LocalDate.parse(ymd).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static BigDecimal dec(Object v) {
        return new BigDecimal(v.toString());
    }

    /** The stored object, or null. */
    public static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** A month period of the period type 1, id yyyymm, stored. */
    public static DynamicObject period(int year, int month) {
        LocalDate b = LocalDate.of(year, month, 1);
        return save("bd_period", "id", (long) (year * 100 + month), "number", String.valueOf(year * 100 + month),
                "name", year + "-" + month, "periodyear", year, "periodnumber", month,
                "begindate", d(b.toString()), "enddate", d(b.plusMonths(1).minusDays(1).toString()),
                "periodtype", periodType(), "isadjustperiod", false);
    }

    public static DynamicObject periodType() {
        DynamicObject t = load("bd_periodtype", 1L);
        return t != null ? t : save("bd_periodtype", "id", 1L, "number", "PT1");
    }

    public static DynamicObject org(long id) {
        DynamicObject o = load("bos_org", id);
        return o != null ? o : save("bos_org", "id", id, "number", "ORG" + id, "name", "org" + id);
    }

    public static DynamicObject depreUse(long id, String name) {
        DynamicObject o = load("fa_depreuse", id);
        return o != null ? o : save("fa_depreuse", "id", id, "number", "DU" + id, "name", name, "taxdepre", false);
    }

    /** A stored book of the org and use in status C with the current period. */
    public static DynamicObject book(DynamicObject org, DynamicObject use, DynamicObject curPeriod, boolean main) {
        return save("fa_assetbook", "org", org, "depreuse", use, "curperiod", curPeriod, "startperiod", curPeriod,
                "periodtype", periodType(), "status", "C", "enable", true, "ismainbook", main,
                "enddate", curPeriod.getDate("enddate"), "number", "B" + use.getPkValue(), "name", use.getString("name"));
    }

    /** A stored real card of the org (masterid = id) with the quantity and business status. */
    public static DynamicObject realCard(DynamicObject org, String number, Object qty, String bizStatus) {
        DynamicObject c = obj("fa_card_real", "number", number, "name", number, "org", org, "assetunit", org,
                "assetamount", qty, "bizstatus", bizStatus, "billstatus", "C", "isbak", false, "sourceflag", "ADD",
                "realaccountdate", d("2023-01-01"));
        c.set("masterid", c.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{c});
        return c;
    }

    /** A stored current fin card of the real card and use, valid from the period on. */
    public static DynamicObject finCard(DynamicObject real, DynamicObject use, DynamicObject period, Object orig, Object accum) {
        BigDecimal net = dec(orig).subtract(dec(accum));
        return save("fa_card_fin", "number", real.getString("number"), "org", real.get("org"), "realcard", real,
                "realcardmasterid", real.getPkValue(), "depreuse", use, "bizperiod", period, "period", period,
                "endperiod", 99999999999L, "clearperiod", 0L, "originaldata", false, "billstatus", "C", "originalval", dec(orig),
                "accumdepre", dec(accum), "networth", net, "netamount", net, "finaccountdate", d("2023-01-01"));
    }

    /** A BOTP link source -> target in t_botp_billtracker (table id of each entity as the host gives it). */
    public static void link(String srcEntity, Object srcId, String tgtEntity, Object tgtId) {
        DB.update(DBRoute.of("fi"), "insert into t_botp_billtracker (fid, fstableid, fsbillid, fttableid, ftbillid) values (?, ?, ?, ?, ?)",
                new Object[]{DB.genGlobalLongId(), kd.bos.entity.botp.runtime.TableDefine.of(srcEntity, srcEntity).getTableId(), srcId,
                        kd.bos.entity.botp.runtime.TableDefine.of(tgtEntity, tgtEntity).getTableId(), tgtId});
    }

    /** A code rule of the entity: prefix and a 4-digit serial. */
    public static void codeRule(String entity, String prefix) {
        kd.bos.coderule.api.CodeRuleInfo info = new kd.bos.coderule.api.CodeRuleInfo();
        info.setId(entity);
        info.setBizObjectId(entity);
        info.setPrefix(prefix);
        info.setSerialLength(4);
        CodeRuleCache.register(info);
    }

    public static OperationResult op(String key, String entity, DynamicObject... bills) {
        return OperationServiceHelper.executeOperate(key, entity, bills, OperateOption.create());
    }

    public static OperationResult op(String key, String entity, OperateOption option, DynamicObject... bills) {
        return OperationServiceHelper.executeOperate(key, entity, bills, option);
    }

    /** Every message of the result (operation errors and validation messages), one a line. */
    public static String msgs(OperationResult r) {
        return r.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }

    /** Runs SQL on the fi route: the first column of the first row (null when none). */
    public static Object sql1(String sql, Object... params) {
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.of("fi"), sql, params, rs -> rs.next() ? rs.getObject(1) : null);
    }

    /** Runs an update/insert on the fi route. */
    public static void sql(String sql, Object... params) {
        kd.bos.db.DB.update(kd.bos.db.DBRoute.of("fi"), sql, params);
    }

    /** What the depreciation engine reads: the book's policy (category 01, average method, NEW), the card's category and method. */
    public static void depreSetup(DynamicObject book, DynamicObject real, DynamicObject fin) {
        DynamicObject cat = save("fa_assetcategory", "number", "01", "longnumber", "01", "name", "cat");
        DynamicObject method = save("fa_depremethod", "number", "PJ", "name", "PJ", "type", "1");
        DynamicObject ds = obj("fa_depresystem", "number", "DS", "name", "DS");
        row(ds, "assetpolicy_entry", "assetcat", cat, "depretime", "NEW", "depremethod", method);
        save(ds);
        book.set("depresystem", ds);
        real.set("assetcat", cat);
        fin.set("depremethod", method);
        save(book, real, fin);
    }

    /** Runs a validator the host's way on the bills of the entity and operation: its messages, one a line. */
    public static String check(kd.bos.entity.validate.AbstractValidator v, String entity, String opKey, DynamicObject... bills) {
        kd.bos.entity.ExtendedDataEntity[] ext = new kd.bos.entity.ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            ext[i] = new kd.bos.entity.ExtendedDataEntity(bills[i], i, 0);
        }
        v.setEntityKey(entity);
        v.setOperateKey(opKey);
        v.setOption(OperateOption.create());
        v.setDataEntities(ext);
        v.validate();
        return v.getValidateResult().getAllErrorInfo().stream().map(e -> e.getMessage()).collect(Collectors.joining("\n"));
    }
}

/*
 * Tests the fa_assetbook save, delete and depreciate operations, and the book mutex across two
 * class loaders standing in for server nodes. Each test seeds its orgs, periods and books through
 * the FaSeed003 helpers, runs the operation, and then checks messages, stored rows and side
 * tables.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FunctionMutexHelper;
import kd.fi.fa.business.utils.FunctionMutexHelperV2Utils;
import kd.fi.fa.test.FaSeed003;

/** Saving, deleting and depreciating asset books. */
class AssetBookOpsTest extends FaSeed003 {

    @Test
    void saveNewBookAddsSplitParamForItsOrg() {
        DynamicObject p = period(2024, 1);
        // An unsaved main book for org 1, starting in January 2024.
        DynamicObject book = obj("fa_assetbook", "org", org(1L), "depreuse", depreUse(11L, "main"), "ismainbook", true,
                "startperiod", p, "periodtype", periodType(), "status", "A", "number", "B1");

        OperationResult r = op("save", "fa_assetbook", book);

        assertTrue(r.isSuccess(), msgs(r));
        assertNotNull(load("fa_assetbook", book.getPkValue()));
        // Reads the split parameter for org 1 straight from its table and expects "false" after
        // the first book is saved.
        String v = DB.query(DBRoute.of("fa"), "select fvalue from t_fa_billparam where forgid = ? and fparam = 'split.currentperiod.enable'",
                new Object[]{1L}, rs -> rs.next() ? rs.getString(1) : null);
        assertEquals("false", v);
        // A second book for the same org also saves, but the count below stays at one, so the
        // parameter row is added only once per org.
        assertTrue(op("save", "fa_assetbook", obj("fa_assetbook", "org", org(1L), "depreuse", depreUse(12L, "tax"), "ismainbook", false,
                "startperiod", p, "periodtype", periodType(), "status", "A", "number", "B2")).isSuccess());
        assertEquals(1, QueryServiceHelper.query("fa_billparam", "id", new QFilter[]{new QFilter("org", "=", 1L)}).size());
    }

    @Test
    void saveBookRejectsEditsOfEnabledBookAndTaxBookWithoutMainBook() {
        DynamicObject p = period(2024, 1);
        // Both books are enabled. Changing the number is refused, while renaming the org 3 book is
        // allowed.
        DynamicObject enabled = load("fa_assetbook", book(org(1L), depreUse(11L, "main"), p, true).getPkValue());
        enabled.set("number", "NEW");
        DynamicObject renamed = load("fa_assetbook", book(org(3L), depreUse(11L, "main"), p, true).getPkValue());
        renamed.set("name", "renamed");
        DynamicObject tax = save("fa_depreuse", "number", "TAX", "name", "tax", "taxdepre", true);
        // A tax book for org 2, which has no main book.
        DynamicObject taxBook = obj("fa_assetbook", "org", org(2L), "depreuse", tax, "ismainbook", false, "periodtype", periodType());

        OperationResult r = op("save", "fa_assetbook", enabled, renamed, taxBook);

        // Two messages come back, one for the number change on ORG1 and one for the tax book
        // without a main book. The rename passes and is stored.
        assertEquals("当前组织“ORG1”账簿已经启用，不允许修改。\n账簿处理失败，请先设置主账簿。", msgs(r));
        assertEquals("renamed", load("fa_assetbook", renamed.getPkValue()).getString("name"));
        assertNotEquals("NEW", load("fa_assetbook", enabled.getPkValue()).getString("number"));
    }

    @Test
    void deleteBookChecksStatusTaxBooksAndFinCards() {
        DynamicObject p = period(2024, 1), use = depreUse(11L, "main");
        // This seeds five cases. The enabled book is refused. Org 2's main book has a tax book and
        // is refused. Org 3's book is referenced by a fin card and is refused. Org 4's free book
        // with its bill parameter and org 4's aux book can both be deleted.
        DynamicObject enabled = book(org(1L), use, p, true);
        DynamicObject withTax = save("fa_assetbook", "org", org(2L), "depreuse", use, "ismainbook", true, "status", "A");
        save("fa_assetbook", "org", org(2L), "depreuse", save("fa_depreuse", "taxdepre", true), "ismainbook", false, "status", "A");
        DynamicObject withInit = save("fa_assetbook", "org", org(3L), "depreuse", use, "ismainbook", true, "status", "A");
        save("fa_card_fin", "assetbook", withInit, "org", org(3L), "depreuse", use, "endperiod", 99999999999L);
        DynamicObject free = save("fa_assetbook", "org", org(4L), "depreuse", use, "ismainbook", true, "status", "A");
        save("fa_billparam", "org", org(4L), "param", "split.currentperiod.enable", "value", "true");
        DynamicObject aux = save("fa_assetbook", "org", org(4L), "depreuse", depreUse(12L, "aux"), "ismainbook", false, "status", "A");
        // A fin card with a completed sync row into org 4's aux book. Deleting the aux book should
        // remove that row.
        DynamicObject synced = obj("fa_card_fin", "org", org(4L), "depreuse", use); // synced into the aux book: its sync row goes with it
        row(synced, "destcardentry", "destorg", org(4L), "destdepreuse", depreUse(12L, "aux"), "syncstatus", "C");
        save(synced);

        // All five go in one delete, so each book is checked on its own.
        OperationResult r = op("delete", "fa_assetbook", enabled, withTax, withInit, free, aux);

        // The messages come in the order enabled, tax-linked, referenced. The free book is gone.
        assertEquals("已启用的账簿不允许删除，请先反初始化。\n主账簿存在关联税务账簿，请先删除税务账簿。\n"
                + "存在引用不能被删除：[财务卡片初始化]的字段[资产账簿]引用了此资料数据。", msgs(r));
        assertNull(load("fa_assetbook", free.getPkValue()));
        // The sync row pointing at the deleted aux book is removed from the card.
        assertTrue(load("fa_card_fin", synced.getPkValue()).getDynamicObjectCollection("destcardentry").isEmpty());
        // Org 4's parameter row goes with its books, leaving none.
        assertEquals(0, QueryServiceHelper.query("fa_billparam", "id", null).size());
    }

    @Test
    void depreciateBookRecordsManualRunAndReportsLockedBook() {
        DynamicObject p = period(2024, 1);
        DynamicObject book = book(org(1L), depreUse(11L, "main"), p, true);
        OperateOption manual = OperateOption.create();
        // This option variable marks the run as manual.
        manual.setVariableValue("fromFaDepreEditPlugin", "true");

        OperationResult r = op("fadepreciate", "fa_assetbook", manual, book);

        assertTrue(r.isSuccess(), msgs(r));
        // The run is logged with the manual flag and status C.
        DynamicObject log = QueryServiceHelper.queryOne("fa_disdepre_log", "ismanual,status,assetbook", null);
        assertTrue(log.getBoolean("ismanual"));
        assertEquals("C", log.getString("status"));

        // The depreciation lock on the book is taken here and released only in the finally block,
        // so the run in between finds the book busy.
        FunctionMutexHelper.lockWithBook("fa_new_depre", book, false, () -> { });
        try {
            r = op("fadepreciate", "fa_assetbook", book);
        } finally {
            FunctionMutexHelper.releaseLockWithBook("fa_new_depre", book);
        }
        assertEquals("账簿“main”正在执行其他功能，请稍后再试。", msgs(r));
    }

    @Test
    void billAuditOnOneNodeStopsDepreciationOnAnother() throws Exception {
        DynamicObject org = org(1L), use = depreUse(11L, "main"), book = book(org, use, period(2024, 1), true);
        DynamicObject bill = obj("fa_asset_devalue", "org", org, "depreuse", use);
        // a second server node: its own copy of the book mutex classes over the same host locks and caches
        URL classes = FunctionMutexHelper.class.getProtectionDomain().getCodeSource().getLocation();
        // Classes whose names start with FunctionMutexHelper are defined by this loader, and
        // everything else is delegated. The loader gets its own static state for the helper but
        // shares the platform classes. Locking on getClassLoadingLock and checking findLoadedClass
        // first keeps a class from being defined twice.
        try (URLClassLoader node2 = new URLClassLoader(new URL[] {classes}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : name.startsWith(FunctionMutexHelper.class.getName()) ? findClass(name) : super.loadClass(name, resolve);
                }
            }
        }) {
            // Reflection reaches the three-argument lockWithBook on the second loader's copy.
            Method depreciate = node2.loadClass(FunctionMutexHelper.class.getName()).getMethod("lockWithBook", String.class, DynamicObject.class, Runnable.class);
            // The one-element array lets the lambdas record a run.
            boolean[] ran = {false};
            // While node 1 holds the bill-audit child lock inside this callback, node 2's
            // depreciation fails. Reflection wraps the busy exception in
            // InvocationTargetException.
            FunctionMutexHelperV2Utils.doFaOpWithWithBookPcChildLock("audit", "fa_asset_devalue", new DynamicObject[] {bill}, null, (k, n, bills, p) -> {
                InvocationTargetException busy = assertThrows(InvocationTargetException.class,
                        () -> depreciate.invoke(null, "fa_new_depre", book, (Runnable) () -> ran[0] = true));
                assertEquals("账簿“main”有业务单据正在处理，请稍后再试。", busy.getCause().getMessage());
            });
            // The refused depreciation never ran its body.
            assertFalse(ran[0]);
            // After the audit callback returns, the same call on node 2 succeeds and runs.
            depreciate.invoke(null, "fa_new_depre", book, (Runnable) () -> ran[0] = true);
            assertTrue(ran[0]);
        }
    }
}

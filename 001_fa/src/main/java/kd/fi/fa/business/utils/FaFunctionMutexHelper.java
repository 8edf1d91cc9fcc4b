/*
 * Finds the asset book for an organization and depreciation use, then runs the work under
 * FunctionMutexHelper.lockWithKey with release true, so the lock is freed when the work ends.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按组织 + 折旧用途（即账簿）的功能互斥。
 */
public class FaFunctionMutexHelper {

    /** Runs the work holding the lock of the org's book for the depreciation use. */
    public static void lockWithBook(long orgId, long depreuseId, Runnable work) {
        DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "id,name", new QFilter[] {
                new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId)});
        // Without a book, the key is built from the org and use ids and the book id passed is
        // null, so lockWithKey skips its check for business sub locks. For example, org 100 and
        // use 2 give fi/fa/assetbook/100/2.
        if (book == null) {
            FunctionMutexHelper.lockWithKey("fi/fa/assetbook/" + orgId + "/" + depreuseId, null,
                    orgId + "/" + depreuseId, true, work);
        } else {
            FunctionMutexHelper.lockWithKey(FunctionMutexHelperV2Utils.getBookLockKey(book.get("id")), book.get("id"),
                    book.getString("name"), true, work);
        }
    }
}

/*
 * Keeps a whitelist of approved bills whose cards must join the next split run.
 * saveIntelliWhitelist writes one row per bill. popIntelliWhitelist, called from
 * DepreSplitTask.execute, reads the fa_card_fin rows, keeps those belonging to one book and
 * removes exactly those from the list.
 */
package kd.fi.fa.business.depretask;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 折旧分摊的智能白名单（fa_depresplit_whitelist）：审核后需要在下次分摊时一并重算的单据（如财务卡片）。
 */
public class DepreSplitSumUtils {

    private static final String WHITELIST = "fa_depresplit_whitelist";

    /** 记入白名单：每个单据一行（实体、单据 id） */
    public static void saveIntelliWhitelist(Long[] ids, String entityName) {
        // Null or empty input saves nothing.
        if (ids == null || ids.length == 0) {
            return;
        }
        DynamicObject[] rows = new DynamicObject[ids.length];
        // All rows of one call share one timestamp; duplicate ids give duplicate rows.
        Date now = new Date();
        for (int i = 0; i < ids.length; i++) {
            rows[i] = BusinessDataServiceHelper.newDynamicObject(WHITELIST);
            rows[i].set("entityname", entityName);
            rows[i].set("billid", ids[i]);
            rows[i].set("createtime", now);
        }
        SaveServiceHelper.save(rows);
    }

    /** 取出账簿白名单中财务卡片的实物卡片 masterid，并从白名单移除 */
    static Set<Long> popIntelliWhitelist(long orgId, long depreUseId) {
        Set<Long> billIds = new HashSet<>();
        // Every fin card whitelist row is read, not just this book's; the book filter is applied
        // in the next query.
        QueryServiceHelper.query(WHITELIST, "billid", new QFilter[]{new QFilter("entityname", "=", "fa_card_fin")})
                .forEach(v -> billIds.add(v.getLong("billid")));
        Set<Long> masterIds = new HashSet<>();
        if (billIds.isEmpty()) {
            return masterIds;
        }
        Set<Long> finIds = new HashSet<>();
        // Bills that no longer exist, or that belong to another book, drop out here and keep their
        // whitelist rows.
        QueryServiceHelper.query("fa_card_fin", "id,realcardmasterid", new QFilter[]{new QFilter("id", "in", billIds),
                new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)}).forEach(v -> {
                    finIds.add(v.getLong("id"));
                    masterIds.add(v.getLong("realcardmasterid"));
                });
        if (!finIds.isEmpty()) {
            // Only rows whose fin cards matched this book are deleted, so other books' rows stay
            // for their own runs.
            DeleteServiceHelper.delete(WHITELIST, new QFilter[]{new QFilter("entityname", "=", "fa_card_fin"), new QFilter("billid", "in", finIds)});
        }
        return masterIds;
    }
}

/*
 * Static helpers shared by fixed-asset reports: Base64 serialization of objects, choosing a
 * default accounting org, an asset category base-data filter, and building and removing report
 * cache keys in the "fa" application cache.
 */
package kd.fi.fa.report.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class FaReportUtils {

    public final static String ALGOKEY = "kd.fi.fa.utils.FaUtils";

    public final static String TABAP = "tabap";

    public final static String SOURCEBILLID = "sourcebillid";

    public final static String AI_DAPTRACKER = "ai_daptracker";

    public final static String VOUCHERID = "voucherid";

    public final static String BILLNO = "billno";

    public final static String ID = "id";

    public final static String GL_VOUCHER = "gl_voucher";

    public final static String FA_CLRBILL = "fa_clrbill";

    public static String toSerializedString(Object obj) {
        return SerializationUtils.serializeToBase64(obj);
    }

    public static Object fromSerializedString(String s) {
        return SerializationUtils.deSerializeFromBase64(s);
    }

    /**
     * Prefers the current login org when it is in the list, otherwise the first entry, and null
     * for an empty list; e.g. list [5, 7] with login org 7 gives 7, with login org 9 gives 5.
     */
    public static Long getDefaultAcctOrg(List<Long> orgPkList) {
        Long curLoginOrg = RequestContext.get().getOrgId();
        if (orgPkList.contains(curLoginOrg)) {
            return curLoginOrg;
        } else if (!orgPkList.isEmpty()) {
            return orgPkList.get(0);
        } else {
            return null;
        }
    }

    @SdkDeprecated
    public static QFilter getAssetCateFilter(List<Long> orgIds) {
        // The list is copied into a new ArrayList before being passed on.
        return BaseDataServiceHelper.getBaseDataFilter("fa_assetcategory", new ArrayList<>(orgIds), Boolean.TRUE);
    }

    /**
     * E.g. pageId "p1" gives "fi.fa.kd.fi.fa.report.util.FaReportUtils.p1".
     */
    public static String getRptCacheKey(String pageId) {
        return "fi.fa." + FaReportUtils.class.getName() + "." + pageId;
    }

    /**
     * Rebuilds the key through getRptCacheKey, so it only removes entries stored under that same
     * key format in the "fa" cache.
     */
    public static void cleanRptCacheKey(String pageId) {
        String cacheKey = getRptCacheKey(pageId);
        final IAppCache appCache = AppCache.get("fa");
        appCache.remove(cacheKey);
    }
}

/*
 * Memoizes, per thread, the lookups that fixed-asset card import needs: asset books by
 * organization and depreciation use, real cards by number, the accounting period that covers a
 * date, an organization's main-book base currency, whether an asset category is available to an
 * organization, and the source organizations of an org relation. Each method wraps a single query
 * or service call in ThreadCache.get. The string key is mostly built by FaThreadCacheKey, and the
 * lambda supplies the value when the key holds none. Repeated rows of one import on the same
 * thread can then reuse the first result.
 */
package kd.fi.fa.cache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.common.util.Fa;

public class FaImportCardThreadCacheUtil {

    /**
     * Loads only the listed asset-book fields (status, current and start period, base currency,
     * period type, depreciation system) for one org and depreciation use, cached under
     * "assetBook-<org>-<depreuse>".
     */
    public static DynamicObject getAssetBook(Object orgId, Object depreuseId) {
        return ThreadCache.get(FaThreadCacheKey.getAssetBookKey(orgId, depreuseId), () -> {
            return BusinessDataServiceHelper.loadSingle("fa_assetbook",
                    Fa.join(",", new String[] { "status", "curperiod", "startperiod", "basecurrency", "periodtype",
                            "depresystem" }),
                    new QFilter[] { new QFilter("org.id", "=", orgId), new QFilter("depreuse.id", "=", depreuseId) });
        });
    }

    public static DynamicObjectCollection getAssetBooks(Object orgId) {
        // The key is built inline as "assetBooks-<org>", apart from the single-book key, and the
        // query returns only the depreuse column of every book of the org.
        return ThreadCache.get("assetBooks-" + orgId, () -> {
            return QueryServiceHelper.query("fa_assetbook", "depreuse",
                    new QFilter[] { new QFilter("org", "=", orgId) });
        });
    }

    public static DynamicObject getAssetBookById(Object id) {
        // The key has no separator; for example, id 42 gives "getAssetBookById42". Only periodtype
        // is loaded.
        return ThreadCache.get("getAssetBookById" + id, () -> {
            return BusinessDataServiceHelper.loadSingle("fa_assetbook", "periodtype",
                    new QFilter[] { new QFilter("id", "=", id) });
        });
    }

    public static DynamicObject getRealCard(Object orgId, String realNumber) {
        // A real card is matched by org plus card number, so the same number under two orgs is
        // cached twice.
        return ThreadCache.get(FaThreadCacheKey.getRealCardKey(orgId, realNumber), () -> {
            return BusinessDataServiceHelper.loadSingle("fa_card_real",
                    String.join(",", "id", "headusedept", "assetcat", "billno", "sourceflag", "realaccountdate",
                            "billstatus"),
                    new QFilter[] { new QFilter("org", "=", orgId), new QFilter("number", "=", realNumber) });
        });
    }

    public static DynamicObject getBizPeriod(Object periodTypeId, Date finAccountDate) {
        // The period must contain the date at both ends (begindate <= date <= enddate). The key
        // embeds Date.toString, so it depends on the time of day as well as the calendar day.
        return ThreadCache.get(FaThreadCacheKey.getBizPeriodKey(periodTypeId, finAccountDate), () -> {
            return QueryServiceHelper.queryOne("bd_period", "id, periodnumber",
                    new QFilter[] { new QFilter("periodtype", "=", periodTypeId),
                            new QFilter("begindate", "<=", finAccountDate),
                            new QFilter("enddate", ">=", finAccountDate) });
        });
    }

    /**
     * A null org returns 0 without touching the cache. Otherwise the main book (ismainbook true)
     * supplies basecurrency, cached under "orgPk-<org>", and 0 also covers the case where the org
     * has no main book.
     */
    public static long getBaicCurrency(Object orgPk) {
        if (orgPk == null) {
            return 0L;
        }
        return ThreadCache.get(FaThreadCacheKey.getExistValidateOrgKey(orgPk), () -> {
            DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "basecurrency",
                    new QFilter[] { new QFilter("org", "=", orgPk), new QFilter("ismainbook", "=", Boolean.TRUE) });
            if (book != null) {
                long baseCurrencyId = book.getLong("basecurrency");
                return baseCurrencyId;
            }
            return 0L;
        });
    }

    public static boolean getAsetValidate(long assetCatePk, long orgPks) {
        // Fetches every category id the org may use through the base-data control filter, then
        // checks membership. The answer is cached per category-org pair; for example, category 7
        // with org 100 is stored under "assetCatePk-7-100".
        return ThreadCache.get(FaThreadCacheKey.getAsetValidateKey(assetCatePk, orgPks), () -> {
            // 组织可用的资产类别
            DynamicObjectCollection exists = QueryServiceHelper.query("fa_assetcategory", "id",
                    new QFilter[] { BaseDataServiceHelper.getBaseDataFilter("fa_assetcategory", orgPks) });
            List<Long> assetIds = new ArrayList<>();
            for (DynamicObject exit : exists) {
                assetIds.add(exit.getLong("id"));
            }

            // The long argument is boxed to Long, so contains compares by value.
            if (assetIds.contains(assetCatePk)) {
                return true;
            }
            return false;
        });
    }

    public static List<Long> getFromOrgs(String toOrgType, Long toOrgId, String fromOrgType, boolean isIncludeToOrgSelf) {
        // The key includes all four arguments, so results that include and exclude the target org
        // itself are cached separately.
        return ThreadCache.get(FaThreadCacheKey.getFromOrgsKey(toOrgType, toOrgId, fromOrgType, isIncludeToOrgSelf),
                () -> OrgUnitServiceHelper.getFromOrgs(toOrgType, toOrgId, fromOrgType, isIncludeToOrgSelf));
    }
}

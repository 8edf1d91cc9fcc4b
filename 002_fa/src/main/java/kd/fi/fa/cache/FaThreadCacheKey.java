/*
 * Builds the string keys under which FaImportCardThreadCacheUtil stores per-thread lookups. Each
 * key is a fixed prefix followed by its arguments joined with "-", which keeps different kinds of
 * lookup apart. Object arguments go through string concatenation, so a null argument appears as
 * "null" in the key.
 */
package kd.fi.fa.cache;

import java.util.Date;

public class FaThreadCacheKey {
    /**
     * The private constructor throws, which blocks instances of this holder of static methods,
     * even through reflection.
     */
    private FaThreadCacheKey() {
        throw new IllegalStateException("Utility class");
    }

    public static String getAssetBookKey(Object orgId, Object depreuseId) {
        return "assetBook-" + orgId + "-" + depreuseId;
    }

    public static String getRealCardKey(Object orgId, String realNumber) {
        return "realCard-" + orgId + "-" + realNumber;
    }

    public static String getBizPeriodKey(Object periodTypeId, Date finAccountDate) {
        return "bizPeriod-" + periodTypeId + "-" + finAccountDate;
    }

    public static String getMatirailAssetcatKey(long materialId) {
        return "matirailAssetcat-" + materialId;
    }

    public static String getExistValidateFinKey(Object assetBookPk, Object realCardPk) {
        return "existValidateFin-" + assetBookPk + "-" + realCardPk;
    }

    public static String getExistValidateOrgKey(Object orgPk) {
        return "orgPk-" + orgPk;
    }

    public static String getAsetValidateKey(long assetCatePk, long orgPk) {
        return "assetCatePk-" + assetCatePk + "-" + orgPk;
    }

    public static String getFromOrgsKey(String toOrgType, Long toOrgId, String fromOrgType,
                                        boolean isIncludeToOrgSelf) {
        // The boolean renders as true or false, so the two inclusion modes get distinct keys.
        return "fromOrgs-" + toOrgType + "-" + toOrgId + "-" + fromOrgType + "-" + isIncludeToOrgSelf;
    }
}

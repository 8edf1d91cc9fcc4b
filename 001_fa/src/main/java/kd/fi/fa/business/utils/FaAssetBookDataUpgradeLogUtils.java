/*
 * Reads the per-organisation current-period split switch from fa_billparam rows whose param is
 * SPLIT_CURRENTPERIOD_ENABLE. The single-org check wraps the collection check, which queries every
 * given org in one call and compares counts. allOrgEnableCurPeriodSplit instead scans every
 * registered row, whatever its org.
 */
package kd.fi.fa.business.utils;

import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaBillParamConstants;

/**
 * 当期拆分（新增当期支持做拆分）开关：账簿数据升级完成后按组织记在单据参数 split.currentperiod.enable 上，
 * 值为 "true" 时组织启用。
 */
public class FaAssetBookDataUpgradeLogUtils {

    private static final String BILL_PARAM = "fa_billparam";

    /**
     * 组织是否启用当期拆分。
     */
    public static boolean enableCurPeriodSplit(Long orgId) {
        return enableCurPeriodSplitByOrgId(Collections.singletonList(orgId));
    }

    /**
     * 所有组织都启用当期拆分时为 true；没有组织时为 false。
     */
    public static boolean enableCurPeriodSplitByOrgId(Collection<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return false;
        }
        DynamicObjectCollection params = QueryServiceHelper.query(BILL_PARAM, "org,value", new QFilter[]{
                new QFilter("org", "in", orgIds),
                new QFilter("param", "=", FaBillParamConstants.SPLIT_CURRENTPERIOD_ENABLE)});
        // Counts the distinct orgs whose value is exactly "true"; an org with no param row is not
        // counted, so it fails the check. Example: orgs [1, 2, 2] reduce to 2 distinct ids, so
        // both 1 and 2 need a "true" row.
        long enabled = params.stream().filter(p -> "true".equals(p.getString("value")))
                .map(p -> p.getLong("org")).distinct().count();
        return enabled == orgIds.stream().distinct().count();
    }

    /**
     * 已登记的组织全部启用当期拆分时为 true（没有登记时也为 true）。
     */
    public static boolean allOrgEnableCurPeriodSplit() {
        DynamicObjectCollection params = QueryServiceHelper.query(BILL_PARAM, "value", new QFilter[]{
                new QFilter("param", "=", FaBillParamConstants.SPLIT_CURRENTPERIOD_ENABLE)});
        for (DynamicObject param : params) {
            if (!"true".equals(param.getString("value"))) {
                // Any value other than exactly "true", including null or "TRUE", fails the whole
                // check.
                return false;
            }
        }
        return true;
    }
}

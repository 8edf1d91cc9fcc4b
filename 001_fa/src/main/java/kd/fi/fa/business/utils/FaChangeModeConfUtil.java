/*
 * Looks up the default change mode for an asset unit from the enabled rows of fa_changemode_conf.
 * It returns the first matching row's changemode id, or 0L when no row matches. Both overloads
 * build the same four filters and differ only in how the source bill is matched.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.sdk.annotation.SdkDeprecated;

public class FaChangeModeConfUtil {

    /**
     * 根据来源单据以及目标单据获取卡片变动方式的默认值
     *
     * @param assetUnitId
     * @param srcBillNumber
     * @param targetBillNumber
     * @return
     */
    public static Long getChangeModeDefaultValue(Long assetUnitId, String srcBillNumber,
                                                 String targetBillNumber) {
        // Limits rows to the configuration data that the given asset unit may use, as the base
        // data service decides.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("fa_changemode_conf", assetUnitId);
        QFilter srcBillFilter = new QFilter(Fa.dot("srcbill", "number"), "=", srcBillNumber);
        QFilter targetBillFilter = new QFilter(Fa.dot("targetbill", "number"), "=", targetBillNumber);
        QFilter enableFilter = new QFilter("enable", "=", "1");

        DynamicObjectCollection changeModeDefaultValList = QueryServiceHelper.query("fa_changemode_conf",
                "changemode", new QFilter[]{baseDataFilter, srcBillFilter, targetBillFilter, enableFilter});

        if (!changeModeDefaultValList.isEmpty()) {
            // No sort order is requested, so when several rows match, the query decides which one
            // comes first.
            return changeModeDefaultValList.get(0).getLong("changemode");
        } else {
            return 0L;
        }
    }


    @SdkDeprecated
    public static Long getChangeModeDefaultValue(Long assetUnitId, String targetBillNumber) {

        // A null unit returns 0L before any filter is built or any query runs.
        if (assetUnitId == null) {
            return 0L;
        }
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("fa_changemode_conf", assetUnitId);
        // 来源单据为维护页面默认值
        QFilter srcBillFilter = new QFilter("srcbill", "=", "");
        QFilter targetBillFilter = new QFilter(Fa.dot("targetbill", "number"), "=", targetBillNumber);
        QFilter enableFilter = new QFilter("enable", "=", "1");

        DynamicObjectCollection changeModeDefaultValList = QueryServiceHelper.query("fa_changemode_conf",
                "changemode", new QFilter[]{baseDataFilter, srcBillFilter, targetBillFilter, enableFilter});

        if (!changeModeDefaultValList.isEmpty()) {
            // Same first-row rule as the overload above. Here 0L means no enabled configuration
            // exists for this target bill.
            return changeModeDefaultValList.get(0).getLong("changemode");
        } else {
            return 0L;
        }
    }
}

/*
 * Turns the base data one bill references under a lock config into sub lock parameters, gathered
 * in a map owned by the caller. Calling it per bill with the same map merges bills that reference
 * the same data into one parameter with several holder bills.
 */
package kd.fi.fa.business.pclock;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.fa.business.pclock.po.HoldLockBill;
import kd.fi.fa.business.pclock.po.LockedBaseData;
import kd.fi.fa.business.pclock.po.PcChildLockParameter;
import kd.fi.fa.business.pclock.po.PcLockConfigParameter;

/**
 * 由业务单据构建分锁参数
 */
public class PCLockBillUtils {

    /**
     * 单据按配置引用的每条基础资料一把分锁（按 实体_masterid 合并），持锁单据为该单据；配置的父单实体持有的总锁与分锁兼容
     */
    public static void setPcChildLockParameterMap(DynamicObject bill, PcLockConfigParameter configPara,
                                                  Map<String, PcChildLockParameter> pcChildLockParameterMap) {
        Set<LockedBaseData> lockedDataSet = PcLockConfigUtils.getLockedBaseData(bill, configPara);
        // A null set leaves the map untouched.
        if (lockedDataSet == null) {
            return;
        }
        String entityName = bill.getDataEntityType().getName();
        String initEntityName = StringUtils.isEmpty(configPara.getParentBillEntityCode()) ? "fa_noentityname" : configPara.getParentBillEntityCode();
        for (LockedBaseData lockedData : lockedDataSet) {
            // Keyed by locked entity and master id, e.g. entity E with master id 42 gives "E_42".
            // The first bill creates the entry, so its data id and number are kept, and later
            // bills only add holders.
            PcChildLockParameter parameter = pcChildLockParameterMap.computeIfAbsent(
                    lockedData.getLockedEntityName() + "_" + lockedData.getLockedDataMasterId(), k -> {
                        PcChildLockParameter p = new PcChildLockParameter();
                        p.setLockedEntityName(lockedData.getLockedEntityName());
                        p.setUsePurpose(configPara.getUsePurpose());
                        p.setLockedDataId(lockedData.getLockedDataId());
                        p.setLockedDataMasterId(lockedData.getLockedDataMasterId());
                        p.setLockedDataNum(lockedData.getLockedDataNum());
                        p.setInitEntityName(initEntityName);
                        p.setDetailHoldLockBillSet(new HashSet<>(4));
                        return p;
                    });
            HoldLockBill holder = new HoldLockBill();
            holder.setHoldLockEntityName(entityName);
            holder.setHoldLockDataId(bill.getLong("id"));
            holder.setHoldLockDataNum(bill.getString("billno"));
            parameter.getDetailHoldLockBillSet().add(holder);
        }
    }
}

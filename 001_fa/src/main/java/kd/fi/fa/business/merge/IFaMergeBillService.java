package kd.fi.fa.business.merge;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合并单查询服务
 */
public interface IFaMergeBillService {

    /**
     * 卡片最近一次（已审核）合并单的合并期间
     *
     * @return key = 折旧用途ID + "_" + 卡片masterid，value = 合并期间（id、begindate、enddate）
     */
    Map<String, DynamicObject> findCardLatestMergedPeriod(Set<Long> realCardMasterIds);

    /**
     * 在指定期间作为合并方（并入卡片）已做过合并的卡片masterid
     */
    Set<Long> findMergedInCards(Set<Long> realCardMasterIds, Long periodId);
}

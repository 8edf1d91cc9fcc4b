/*
 * Removes the asset change bills whose sourceid is in the given set. Audited bills are unaudited
 * first, then every bill found is deleted. Both operations carry the option variables
 * allowDeleteAssetChange and ishasright set to true.
 */
package kd.fi.fa.business.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 服务 DeleteAssetChangeBillService：来源单据反审核时，撤销由它们生成的资产变更单（已审核的先反审核，再删除）。
 */
public class DeleteAssetChangeBillServiceImpl {

    private static final String ENTITY = "fa_change_dept";

    /**
     * 按来源单据id删除资产变更单，不做权限校验；返回最后一步操作的结果，反审核失败时返回反审核结果。
     */
    public OperationResult deleteBySourceIdsIgnoreRight(Set<Long> sourceIds) {
        List<Object> allIds = new ArrayList<>();
        List<Object> auditedIds = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query(ENTITY, "id,billstatus",
                new QFilter[]{new QFilter("sourceid", "in", sourceIds)})) {
            allIds.add(bill.get("id"));
            // Status C marks audited bills; these must be unaudited before the delete that
            // follows.
            if ("C".equals(bill.getString("billstatus"))) {
                auditedIds.add(bill.get("id"));
            }
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("allowDeleteAssetChange", "true");
        option.setVariableValue("ishasright", "true");
        if (!auditedIds.isEmpty()) {
            OperationResult unaudit = OperationServiceHelper.executeOperate("unaudit", ENTITY, auditedIds.toArray(), option);
            // If unaudit fails, nothing is deleted and the unaudit result is returned.
            if (!unaudit.isSuccess()) {
                return unaudit;
            }
        }
        // When no bills match, a success result is returned without calling delete.
        if (allIds.isEmpty()) {
            OperationResult result = new OperationResult();
            result.setSuccess(true);
            return result;
        }
        return OperationServiceHelper.executeOperate("delete", ENTITY, allIds.toArray(), option);
    }
}

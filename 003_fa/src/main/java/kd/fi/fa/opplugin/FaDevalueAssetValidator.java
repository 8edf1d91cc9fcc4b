/*
 * Checks asset devaluation bills before an operation runs. One query for all orgs in the batch
 * finds the asset books with status "D", and any bill whose org and depreciation use match such a
 * book is rejected. Each remaining bill goes to the AssetDeValueValidator check for the current
 * operation key. That check also receives a per-org system parameter, which is read once per org
 * and cached, and its returned messages become a single error on the bill.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.business.validator.AssetDeValueValidator;
import kd.fi.fa.common.util.Fa;

public class FaDevalueAssetValidator extends AbstractFaValidator {
    
    @Override
    public void validate() {
        // 按组织ID缓存是否启用累计多次凭证的系统参数
        Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(dataEntities.length);
        // 缓存作废账簿
        Set<Long> orgIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).map(v -> v.getLong(Fa.id("org"))).collect(Collectors.toSet());
        
        // Status "D" marks a book as abandoned, as the message raised below says, and one query
        // covers every org in the batch.
        QFilter qFilter = new QFilter("org", "in", orgIds).and("status", "=", "D");
        Set<String> abandonBookSet = QueryServiceHelper.query("fa_assetbook", Fa.comma("org", "depreuse"), new QFilter[]{qFilter})
                .stream().map(v -> v.getLong("org") + "_" + v.getLong("depreuse")).collect(Collectors.toSet());
        
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String operateKey = getOperateKey();
            DynamicObject bill = dataEntity.getDataEntity();
            Long orgId = bill.getLong("org.id");
            
            // The key has the same org_depreuse form as the entries of abandonBookSet, e.g. org 10
            // with use 2 gives "10_2".
            String key = orgId + "_" + bill.getLong(Fa.id("depreuse"));
            
            if (abandonBookSet.contains(key)) {
                addMessage(dataEntity, ResManager.loadKDString("账簿已经废弃，不允许操作。",
                        "FaReStartRealBillUnAuditValidator_3", "fi-fa-opplugin"), ErrorLevel.Error);
                // An abandoned book skips the parameter lookup and all further checks for this
                // bill.
                continue;
            }
            
            List<String> errorInfo = new ArrayList<>();
            // 是否启用：累计多次凭证 的系统参数
            boolean enableSumMutilVoucher = false;
            // Only the first bill of an org reads the parameter, which defaults to false; later
            // bills of that org use the cached value.
            if (null != orgId2SumMutilVou.get(orgId)) {
                enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
            } else {
                enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
                orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
            }
            
            switch (operateKey) {
                case "submit":
                    errorInfo = AssetDeValueValidator.validateForSubmit(bill, enableSumMutilVoucher);
                    break;
                case "save":
                    errorInfo = AssetDeValueValidator.validateForSave(bill, enableSumMutilVoucher);
                    break;
                case "audit":
                    errorInfo = AssetDeValueValidator.validateForAudit(bill, enableSumMutilVoucher);
                    break;
                case "unaudit":
                    errorInfo = AssetDeValueValidator.validateForUnAudit(bill, enableSumMutilVoucher);
                    break;
                // Any other operation key leaves errorInfo empty, so no error is added.
                default:
                    break;
            }
            if (!errorInfo.isEmpty()) {
                // The messages are joined with no separator into one error.
                String errorMsg = String.join("", errorInfo);
                addErrorMessage(dataEntity, errorMsg);
            }
            
        }
    }
    
}

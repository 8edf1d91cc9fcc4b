/*
 * Blocks the operation on storekeeper records that asset drawback bills still reference. For each
 * record whose role is "1" and that has a storekeeper, it loads the drawback bills whose signer is
 * that storekeeper within the record's org. If any exist, it flags the record with a message that
 * names the storekeeper.
 */
package kd.fi.fa.opplugin.storekeeper.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 固定资产设置-库管员 校验器
 */
public class FaStoreKeeperValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // Records with any other role, or with no role, skip the check entirely.
            if ("1".equals(dataEntity.getDataEntity().get("role"))) {
                // 批量操作时，符合条件的提示错误信息
                DynamicObject account = dataEntity.getDataEntity();
                // 库管员
                DynamicObject storekeeper = account.getDynamicObject("storekeeper");
                // With no storekeeper set, there is nothing that could be referenced, so no query
                // runs.
                if (storekeeper != null) {
                    // 库管员ID
                    Long storekeeperId = (Long) storekeeper.getPkValue();
                    // 组织ID
                    long orgId = account.getLong("org.id");
                    // 过滤库管员
                    QFilter qStoreKeeper = new QFilter("signer", "=", storekeeperId);
                    // 过滤资产组织
                    QFilter qOrg = new QFilter("assetorg", "=", orgId);
                    // 是否存在引用该库管员的退库单
                    DynamicObject[] drawbackBills = BusinessDataServiceHelper.load("fa_asset_drawback", "signer",
                            new QFilter[] {qStoreKeeper, qOrg});
                    // Only the count matters: one matching bill is enough, and the error is added
                    // once per record, not once per bill.
                    if (drawbackBills.length > 0)
                    {
                        // 有退库单引用了该库管员
                        String error = String.format(ResManager.loadKDString("库管员“%s”正在被退库单引用。", "FaStoreKeeperValidator_0",
                                "fi-fa-opplugin", new Object[0]), storekeeper.getString("name"));
                        addErrorMessage(dataEntity, error);
                    }
                }
            }
        }
    }

}

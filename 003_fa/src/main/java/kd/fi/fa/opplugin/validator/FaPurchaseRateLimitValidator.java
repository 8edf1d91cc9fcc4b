/*
 * Caps how many records an operation on the whole batch would produce, using a maximum set per
 * entity and operation type. The count depends on each bill's buildway, and going over the cap
 * throws, failing the entire batch rather than single bills.
 */
package kd.fi.fa.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.bd.util.BDUtil;
import kd.fi.fa.business.utils.FaBizUtils;

/**
 *  核算制单数量限流校验
 */
public class FaPurchaseRateLimitValidator extends AbstractValidator {

    @Override
    public void validate() {

        // 获取操作
        String operateKey = getOperateType();

        // 获取单据编码
        String entityKey = this.getEntityKey();
        // A null maximum means no limit is configured, so nothing is counted.
        Integer max = FaBizUtils.getRateLimitConfigMaxValue(entityKey, operateKey);
        if (max == null) {
            return;
        }

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        int count = 0;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject purchaseBill = dataEntity.getDataEntity();

            String buildWay = purchaseBill.getString("buildway");
            // buildway 1 counts entry rows, 2 sums assetqty over entries, 3 counts the bill once,
            // and any other value adds nothing. Example: two way-2 bills with quantities 3 and 4
            // plus one way-3 bill give 8.
            if ("1".equals(buildWay)) {
                // 按明细行数
                count += purchaseBill.getDynamicObjectCollection("assetsentry").size();
            } else if ("2".equals(buildWay)) {
                // 按卡片数
                DynamicObjectCollection assetEntry = purchaseBill.getDynamicObjectCollection("assetsentry");
                if (assetEntry != null) {
                    count += assetEntry.stream().mapToInt(e -> {
                        return e.getInt("assetqty");
                    }).sum();
                }
            } else if ("3".equals(buildWay)) {
                // 合并生成
                count++;
            }
        }

        // A count equal to max still passes; with max 5 the 8 above throws, with count and then
        // max formatted into the message.
        if (count > max) {
            throw new KDBizException(String.format(BDUtil.getRateLimitMsg(), count, max));
        }

    }

}

/*
 * Checks the after-change value that change bills enter for the financial card field
 * fa_card_fin.preusingamount. The check is skipped entirely when the tax-depreciation switch check
 * on the batch returns true. The referenced financial cards are first loaded in one batch by
 * getFinCardId2DynObjMap. validate then walks the same filtered field rows and checks each value
 * against the card's depreciation method and workload unit precision. It records at most one error
 * per asset per bill.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.constants.FaChangeBill;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.common.util.Fa;

/**
 * @description 资产卡片的变更单，校验预计总工作量是否大于等于0整数
 */
public class FaChangeBillPreusingAmountValidator extends AbstractValidator {


    @Override
    public void validate() {
        Boolean isTaxDepre =  FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }
        // Bills and rows that pass the source-type, change-type and field filters below must match
        // the ones used to build this map, because the lookup at the financial card assumes every
        // card referenced there was loaded.
        final Map<Long, DynamicObject> finCardId2DynObjMap = getFinCardId2DynObjMap();
        if (finCardId2DynObjMap.isEmpty()){
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject changeBill = dataEntity.getDataEntity();
            String sourceType = changeBill.getString("sourcetype");
            if (FaChangeBill.IGNORE_SOURCE_TYPE.contains(sourceType)) {
                continue;
            }
            boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeBill.getDynamicObject("changetype"));
            if (isSysPreDepreMethod4Workload) {
                continue;
            }
            DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
            // 资产编码，单位精度
            Map<String, Integer> assetNumber2ErrorMsgMap = new HashMap<>(16);
            for (DynamicObject entry : fieldEntry) {
                String field = entry.getString("field");
                if (!"fa_card_fin.preusingamount".equals(field)) {
                    continue;
                }
                // Stays 0 when the card has no workload unit, so only whole numbers pass the
                // decimal-place check for type "5" methods.
                int unitPrecision = 0;
                DynamicObject finCard = entry.getDynamicObject("fincard1");
                if (Objects.isNull(finCard)) {
                    continue;
                }
                // Replaces the entry's reference with the preloaded card, which carries the
                // depremethod, workloadunit and number fields.
                finCard = finCardId2DynObjMap.get((Long) finCard.getPkValue());
                DynamicObject workLoadUnitDyn = finCard.getDynamicObject("workloadunit");
                if (Objects.nonNull(workLoadUnitDyn)) {
                    unitPrecision = workLoadUnitDyn.getInt("precision");
                }
                BigDecimal afterValue = entry.getBigDecimal("aftervalue");
                String assetNumber = finCard.getString("number");
                DynamicObject depreMethodDynObj = finCard.getDynamicObject("depremethod");
                // Without a depreciation method the value must be a non-negative whole number. For
                // example, 3.00 rounds up to 3 and compareTo ignores scale, so it passes. 2.5
                // rounds up to 3 and fails, and -1 fails the zero test.
                if (Objects.isNull(depreMethodDynObj)) {
                    if (BigDecimal.ZERO.compareTo(afterValue)<=0
                            &&afterValue.setScale(0, RoundingMode.UP).compareTo(afterValue)==0) {
                        continue;
                    }
                    assetNumber2ErrorMsgMap.put(assetNumber,unitPrecision);
                    continue;
                }
                String depreMethodType = depreMethodDynObj.getString("type");
                // For method type "5" only the number of decimal places is limited, with no sign
                // check. For example, 12.3400 strips to "12.34", giving 2 places, which is an
                // error when the unit precision is 1.
                if ("5".equals(depreMethodType)) {
                    // toPlainString avoids the exponent form that stripTrailingZeros can yield, so
                    // 100 becomes "100" with no dot and counts as 0 places.
                    String afterValueStr = afterValue.stripTrailingZeros().toPlainString();
                    int afterValuePrecision = 0;
                    if (afterValueStr.split("\\.").length > 1) {
                        afterValuePrecision = afterValueStr.split("\\.")[1].length();
                    }
                    if (afterValuePrecision>unitPrecision) {
                        assetNumber2ErrorMsgMap.put(assetNumber,unitPrecision);
                    }
                    continue;
                }
                // Every other method type gets the same non-negative whole-number rule as a card
                // with no method.
                if (BigDecimal.ZERO.compareTo(afterValue)<=0&&
                    afterValue.setScale(0, RoundingMode.UP).compareTo(afterValue)==0) {
                    continue;
                }
                assetNumber2ErrorMsgMap.put(assetNumber,unitPrecision);
            }
            // Each collected asset produces one message, filled with the asset number and the unit
            // precision it had to respect.
            assetNumber2ErrorMsgMap.forEach((assetNumber,precision) -> {
                String errorMsg = String.format(ResManager.loadKDString("资产编码“%1$s”录入的变更后的值的精度应小于等于单位精度“%2$s”。",
                        "FaChangeBillPreusingAmountValidator_0", "fi-fa-opplugin"),
                        assetNumber, precision);
                addErrorMessage(dataEntity, errorMsg);
            });}

    }


    /**
     * Gathers the financial card ids from all bills in the batch and loads them in a single query
     * instead of one per row. The selected fields are the ones validate reads. The result is keyed
     * by card id. It is an empty map when no row qualifies, and validate then stops early.
     */
    private Map<Long, DynamicObject> getFinCardId2DynObjMap() {
        final List<Object> finCardIdList = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject changeBill = dataEntity.getDataEntity();
            String sourceType = changeBill.getString("sourcetype");
            if (FaChangeBill.IGNORE_SOURCE_TYPE.contains(sourceType)) {
                continue;
            }
            boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeBill.getDynamicObject("changetype"));
            if (isSysPreDepreMethod4Workload) {
                continue;
            }
            DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
            for (DynamicObject dynamicObject : fieldEntry) {
                String field = dynamicObject.getString("field");
                if (!"fa_card_fin.preusingamount".equals(field)) {
                    continue;
                }
                DynamicObject finCard = dynamicObject.getDynamicObject("fincard1");
                if (Objects.isNull(finCard)) {
                    continue;
                }
                final Object pkValue = finCard.getPkValue();
                // The same card can be added more than once; the "in" filter and the map key
                // collapse duplicates.
                finCardIdList.add(pkValue);
            }
        }
        if (CollectionUtils.isEmpty(finCardIdList)) {
            return Collections.emptyMap();
        }
        Map<Long, DynamicObject> map = new HashMap<>(16);
        String selectFields = Fa.comma("id", "depremethod", "workloadunit","number");
        QFilter qFilter = new QFilter("id", "in", finCardIdList);
        final DynamicObject[] dynamicObjectArray = BusinessDataServiceHelper.load("fa_card_fin", selectFields,
                qFilter.toArray());
        for (DynamicObject dynamicObject : dynamicObjectArray) {
            long finCardId = dynamicObject.getLong("id");
            map.put(finCardId, dynamicObject);
        }
        return map;
    }

}

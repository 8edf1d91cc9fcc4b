/*
 * Checks change bills on submit unless tax-side depreciation applies to the batch. Bills whose
 * sourcetype is in FaChangeBill.IGNORE_SOURCE_TYPE are skipped. Each remaining bill gets two
 * independent checks: residual value against original value, and new useful life against life
 * already depreciated. Each check runs only when the change items include the matching kind of
 * change, and reads only the fieldentry rows for its field. Every message is added as an error on
 * that bill.
 */
package kd.fi.fa.opplugin.changebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.constants.FaChangeBill;
import kd.fi.fa.business.validator.changeitem.ChangeItemSelectValidator;

/**
 * @Description 折旧变动提交校验器
 */
public class FaChangeBillSubmitValidator extends AbstractValidator {

    private static final Long CHANGE_TYPE_ORI_VALUE = 733956066525898752L;

    @Override
    public void validate() {
        // 税务侧折旧直接跳过
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.getDataEntities());
        // The switch is evaluated once for all data entities together, so either every bill is
        // checked or none is.
        if (isTaxDepre){
            return;
        }
        for (ExtendedDataEntity entity : getDataEntities()) {
            DynamicObject changeBill = entity.getDataEntity();
            String sourceType = changeBill.getString("sourcetype");
            // 忽略指定来源类型的变动单
            if(FaChangeBill.IGNORE_SOURCE_TYPE.contains(sourceType)){
                continue;
            }
            List<String> errorInfo = validate4OriValueChange(entity.getDataEntity());
            if(!errorInfo.isEmpty()){
                errorInfo.forEach(v -> addErrorMessage(entity,v));
            }

            // Both checks run for every bill, so one bill can collect messages from each.
            List<String> depredMsg = validate4PreusingAmountChange(entity.getDataEntity());
            if (!depredMsg.isEmpty()) {
                depredMsg.forEach(v -> addErrorMessage(entity, v));
            }
        }
    }

    /**
     * The first pass stores each original-value row's after value under the key
     * realCardPk_depreUsePk. The second pass compares each residual-value row with the original
     * value for the same card and depreciation use. Example: after-original 1000 with
     * after-residual 1200 gives an error, while 900 or 1000 passes, because only a strictly
     * greater residual fails.
     */
    private List<String> validate4OriValueChange(DynamicObject bill){
        List<String> errorInfo = new ArrayList<>(2);
        // 1、获取变动项目
        DynamicObjectCollection changeItems = bill.getDynamicObjectCollection("changeitem");
        if(!ChangeItemSelectValidator.hasOriginalChange(changeItems)){
            return errorInfo;
        }

        // 2、获取变动单修改字段列表
        DynamicObjectCollection fieldEntry = bill.getDynamicObjectCollection("fieldentry");
        Map<String, BigDecimal> oriValueMap = new HashMap<>(fieldEntry.size());
        for (DynamicObject row : fieldEntry) {
            // 2.1、如果不是原值调整，不校验
            String field = row.getString("field");
            if(!"fa_card_fin.originalval".equals(field)){
                continue;
            }

            Object realCardPk = row.getDynamicObject("realcard1").getPkValue();
            Object depreUsePk = row.getDynamicObject("depreuse1").getPkValue();
            String aftValue = row.getString("aftervalue");
            // Rows with an empty aftervalue are not stored, so the check below falls back to the
            // card value. A non-numeric string makes the BigDecimal constructor throw
            // NumberFormatException. When two rows share a key, the last one wins.
            if (StringUtils.isNotEmpty(aftValue)) {
                BigDecimal afterOriValue = new BigDecimal(aftValue);
                oriValueMap.put(realCardPk + "_" + depreUsePk, afterOriValue);
            }
        }

        for (DynamicObject row : fieldEntry) {
            // 2.1、如果不是预估净残值调整，不校验
            String field = row.getString("field");
            if(!"fa_card_fin.preresidualval".equals(field)){
                continue;
            }

            // 2.2、变更后预计净残值不能大于变更后的原值
            Object realCardPk = row.getDynamicObject("realcard1").getPkValue();
            Object depreUsePk = row.getDynamicObject("depreuse1").getPkValue();
            DynamicObject finCard = row.getDynamicObject("fincard1");
            BigDecimal afterOriValue = oriValueMap.get(realCardPk + "_" + depreUsePk);
            if(afterOriValue == null){
                // When the bill does not change the original value, the card's current originalval
                // is the limit.
                afterOriValue = finCard.getBigDecimal("originalval");
            }

            String aftValue = row.getString("aftervalue");
            if (StringUtils.isNotEmpty(aftValue)) {
                BigDecimal afterPreResidualVal = new BigDecimal(aftValue);
                String depreUseName = row.getDynamicObject("depreuse1").getLocaleString("name").toString();
                String number = row.getDynamicObject("realcard1").getString("number");
                if (afterPreResidualVal.compareTo(afterOriValue) > 0) {
                    // 预估净残值不能大于资产原值。
                    errorInfo.add(String.format(ResManager.loadKDString("折旧用途“%1$s”，卡片“%2$s”，变更后预计净残值不能大于资产原值。","FaChangeBillSubmitValidator_0","fi-fa-opplugin",new Object[0]), depreUseName, number));
                }
            }

        }

        return errorInfo;
    }

    /**
     * For each useful-life row with a non-empty after value, compares it with depredamount minus
     * addidepreamount from the financial card. Example: depredamount 36 and addidepreamount 6 give
     * a floor of 30, so 29 fails and 30 passes.
     */
    private List<String> validate4PreusingAmountChange(DynamicObject bill) {

        List<String> errorInfo = new ArrayList<>(2);

        DynamicObjectCollection changeItems = bill.getDynamicObjectCollection("changeitem");

        if (!ChangeItemSelectValidator.hasPreUsingAmountChange(changeItems)) {
            return errorInfo;
        }

        DynamicObjectCollection fieldEntry = bill.getDynamicObjectCollection("fieldentry");

        for (DynamicObject row : fieldEntry) {

            String field = row.getString("field");
            if (!"fa_card_fin.preusingamount".equals(field)) {
                continue;
            }

            DynamicObject finCard = row.getDynamicObject("fincard1");
            // 已折旧寿命
            BigDecimal depredamount = finCard.getBigDecimal("depredamount");
            BigDecimal addidepreamount = finCard.getBigDecimal("addidepreamount");

            // 修改字段后值，变更后预计使用寿命
            String aftChangeValueStr = row.getString("aftervalue");
            if (!StringUtils.isNotEmpty(aftChangeValueStr)) {
                continue;
            }
            // The string is parsed as a double first, so forms like 2.5e1 are accepted and the
            // value carries double precision into BigDecimal.valueOf.
            BigDecimal aftChangeValue = BigDecimal.valueOf(Double.parseDouble(aftChangeValueStr));

            // 变更后预计寿命不能小于已折旧寿命扣除addidepreamount后的值
            if(aftChangeValue.compareTo(depredamount.subtract(addidepreamount)) < 0){
                errorInfo.add(ResManager.loadKDString("变更后预计寿命不能小于卡片当前的已折旧寿命。","FaChangeBillSubmitValidator_1","fi-fa-opplugin",new Object[0]));
            }
        }
        return errorInfo;

    }

}

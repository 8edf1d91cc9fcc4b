/*
 * Rejects change bills that alter certain real-card fields on assets whose real card was created
 * with the DATAASSET source flag. The check is skipped when the tax-depreciation switch check
 * returns true. The restricted fields are the start date, storage state and asset quantity keys
 * held in NOT_SUPPORT_FIELDS. Offending rows are grouped by asset number into one message per
 * bill.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;

public class FaChangeBillRealCardChangeItemValidator extends AbstractValidator {

    /**
     * Maps each restricted field key to its localized display label; a key absent from the map
     * means the field may be changed.
     */
    private static final Map<String, String> NOT_SUPPORT_FIELDS = new HashMap<String, String>(3);

    static {
        NOT_SUPPORT_FIELDS.put("fa_card_real.realaccountdate", ResManager.loadKDString("启用日期", "FaChangeBillRealCardChangeItemValidator_0", "fi-fa-opplugin", new Object[0]));
        NOT_SUPPORT_FIELDS.put("fa_card_real.isstoraged", ResManager.loadKDString("库存状态", "FaChangeBillRealCardChangeItemValidator_1", "fi-fa-opplugin", new Object[0]));
        NOT_SUPPORT_FIELDS.put("fa_card_real.assetamount", ResManager.loadKDString("资产数量", "FaChangeBillRealCardChangeItemValidator_2", "fi-fa-opplugin", new Object[0]));
    }
    @Override
    public void validate() {
        Boolean isTaxDepre =  FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (final ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Keeps only rows whose real card has the DATAASSET source flag; rows for cards with
            // any other flag are never checked.
            DynamicObjectCollection fieldEntity = bill.getDynamicObjectCollection("fieldentry").stream().filter(row -> SourceFlagEnum.DATAASSET.name().equals(row.getDynamicObject("realcard1").getString("sourceflag"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
            Map<String, Set<String>> realCardChangeItemMap = new HashMap<>(fieldEntity.size());
            for (DynamicObject row : fieldEntity) {
                String field = NOT_SUPPORT_FIELDS.get(row.getString("field"));
                if (field == null) {
                    continue;
                }
                // Only rows whose before and after values differ as strings count, so a row that
                // repeats the current value passes.
                if (!row.getString("beforevalue").equals(row.getString("aftervalue"))) {
                    String number = row.getDynamicObject("realcard1").getString("number");
                    // A set per asset keeps each field label once even when several rows touch the
                    // same field.
                    realCardChangeItemMap.computeIfAbsent(number, items -> new HashSet<>(3)).add(field);
                }
            }
            if (realCardChangeItemMap.size() > 0) {
                StringBuilder errorMessageSb = new StringBuilder();
                for (Map.Entry<String, Set<String>> entry : realCardChangeItemMap.entrySet()) {
                    // Each asset gets one line listing its blocked field labels joined by commas,
                    // ended with CRLF, and the whole text is attached to the bill as one error.
                    errorMessageSb.append(String.format(ResManager.loadKDString("资产编码“%1s”的实物卡片建卡方式“数据资产”，不支持变更“%2s”。", "FaChangeBillRealCardChangeItemValidator_3", "fi-fa-opplugin", new Object[0]), entry.getKey(), String.join(",", entry.getValue()))).append("\r\n");
                }
                addErrorMessage(dataEntity, errorMessageSb.toString());
            }
        }
    }
}

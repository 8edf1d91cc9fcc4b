/*
 * For each change-apply bill, checks every row of main_changebillentry against the bill's change
 * items and reports, per row, the mandatory items whose after-change value is empty. The check
 * runs only for bills whose org has the empty-change parameter enabled. All org ids are collected
 * up front so that parameter is fetched in one call for the whole batch.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;

public class FaChangeApplyCheckMustValidator extends AbstractValidator {

    @Override
    public void validate() {

        final List<Long> orgIdList = Arrays.stream(dataEntities).map(v -> v.getDataEntity().getLong(Fa.id("org"))).collect(Collectors.toList());
        // 获取所有必录项目编码
        List<String> mustFields = FaChangeBillUtil.hasMustField();
        // 各组织是否校验必录项变更为空的参数
        Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject changeBill = dataEntity.getDataEntity();
            DynamicObject org = changeBill.getDynamicObject("org");
            // 当前组织是否校验必录项变更为空
            boolean changeNo = org != null && changeEmptyParam.get(org.getLong("id"));

            DynamicObjectCollection entries = changeBill.getDynamicObjectCollection("main_changebillentry");
            DynamicObjectCollection itemEntries = changeBill.getDynamicObjectCollection("changeitem");
            // 循环每行
            for (DynamicObject entry : entries) {
                StringBuilder sb = new StringBuilder();
                // 循环每个项目
                for (DynamicObject itemEntry : itemEntries) {
                    DynamicObject changeItem = itemEntry.getDynamicObject("fbasedataid");
                    String number = changeItem.getString("number");
                    ILocaleString name = changeItem.getLocaleString("name");
                    String value = name.getLocaleValue();

                    // When the row has no bef_<number> property, the item's changeapplykey is used
                    // instead. That resolved key is then used both to read aft_<key> and to look
                    // the item up in mustFields.
                    if (!entry.containsProperty("bef_" + number)) {
                        number = changeItem.getString("changeapplykey");
                    }
                    Object aftValue = entry.get("aft_" + number);
                    if (changeNo) {
                        boolean exitMustEmpty = mustFields.contains(number) && FaChangeBillUtil.checkEmptyField(aftValue);
                        if (exitMustEmpty) {
                            // Item names are joined with a separator after each one, and the
                            // trailing separator is cut off afterwards. For example, empty items A
                            // and B become "A、B".
                            sb.append(value).append("\u3001");
                        }
                    }
                }

                String errorMsg = sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
                if (StringUtils.isNotEmpty(errorMsg)) {
                    errorMsg = String.format(ResManager.loadKDString("\u201c%1$s\u201d\u4e3a\u5fc5\u5f55\uff0c\u4e0d\u5141\u8bb8\u53d8\u66f4\u4e3a\u7a7a\uff0c\u6240\u5728\u884c\u53f7\uff1a%2$s\u3002", "FaChangeApplyCheckMustValidator_1", "fi-fa-opplugin", new Object[0]),
                            errorMsg, entries.indexOf(entry) + 1);
                    addErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }
}

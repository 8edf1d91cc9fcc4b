/*
 * Runs submit-time checks on change-application bills. It first loads every field of the bill so
 * that the change columns, named only at runtime, can be read. Then, for each entry row that has a
 * real card, it checks that the after-change use and management departments fall inside the
 * organisation's range for the card's asset unit. It also checks that at least one listed change
 * item differs between its bef_ and aft_ values. The required-field validator is added after this
 * one.
 */
package kd.fi.fa.opplugin.changebill;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.changebill.validator.FaChangeApplyCheckMustValidator;

/**
 * 变动申请-提交
 *
 */
public class FaChangeApplySubmitOp extends FaChangeApplyOperationPlugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The full field set of the bill type is added because the bef_/aft_ column names come
        // from the change items and cannot be listed in advance.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // 判断是否参数设置了变动单据为空时按照最新内容参与实时计提
                List<Long> orgIdList = Arrays.stream(this.dataEntities).map(v -> v.getDataEntity().getLong(Fa.id("org"))).collect(Collectors.toList());
                // The parameter is fetched once for the organisations of all bills in the batch
                // rather than once per bill.
                Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList);
                for (ExtendedDataEntity entity : this.dataEntities) {
                    DynamicObjectCollection entryData = entity.getDataEntity().getDynamicObjectCollection("main_changebillentry");
                    DynamicObjectCollection changeItems = entity.getDataEntity().getDynamicObjectCollection("changeitem");
                    DynamicObject org = entity.getDataEntity().getDynamicObject("org");
                    // 变动单据为空时是否参与实时计提
                    boolean changeNo = org != null && changeEmptyParam.get(org.getLong("id"));
                    // The counter advances for every entry row, including rows without a real
                    // card, so messages give the 1-based row position; the third row is reported
                    // as 3.
                    int rowIndex = 0;
                    for (DynamicObject entryRow : entryData) {
                        // This is reset for each row and stays false when the real card is empty
                        // or the change-item list is empty, so such rows always get the no-change
                        // error.
                        boolean hasChanged = false;
                        DynamicObject realcard = entryRow.getDynamicObject("realcard");
                        if (realcard != null) {
                            // 校验变更后使用部门是否在当前组织可选范围内
                            DynamicObject assetOrg = realcard.getDynamicObject("assetunit");
                            DynamicObject afterUseDept = entryRow.getDynamicObject("aft_headusedept");
                            // 判断使用部门是否在当前组织的真实卡片的资产单位组织下
                            if (afterUseDept != null && !FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org, assetOrg, afterUseDept.getLong("id"))) {
                                // The row number is shown 1-based, so rowIndex 0 is reported as
                                // row 1.
                                String orgMsg = String.format(ResManager.loadKDString("第%s行，使用部门不在当前组织可选范围内。", "FaChangeApplySubmitOp_2", "fi-fa-opplugin", new Object[0]), (rowIndex + 1));
                                addErrorMessage(entity, orgMsg);
                            }
                            // 判断管理部门是否在当前组织的真实卡片的资产单位组织下
                            DynamicObject afterMgtDept = entryRow.getDynamicObject("aft_mgtdept");
                            // The same asset-unit range check used for the use department is
                            // applied to the management department; each failing department adds
                            // its own message.
                            if (afterMgtDept != null && !FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org, assetOrg, afterMgtDept.getLong("id"))) {
                                String orgMsg = String.format(ResManager.loadKDString("第%s行，管理部门不在当前组织可选范围内。", "FaChangeApplySubmitOp_3", "fi-fa-opplugin", new Object[0]), (rowIndex + 1));
                                addErrorMessage(entity, orgMsg);
                            }
                            // 校验是否变更
                            for (DynamicObject obj : changeItems) {
                                DynamicObject changeItem = obj.getDynamicObject("fbasedataid");
                                String number = changeItem.getString("number");
                                // The column is looked up by the item's number first. If the row
                                // has no bef_ column for that number, the item's changeapplykey is
                                // used instead to build both the bef_ and aft_ names.
                                if (!entryRow.containsProperty("bef_" + number)) {
                                    number = changeItem.getString("changeapplykey");
                                }
                                Object befValue = FaUtils.getValueFromDy(entryRow, "bef_" + number);
                                Object aftValue = FaUtils.getValueFromDy(entryRow, "aft_" + number);
                                // The organisation's changeNo value is passed along with both
                                // values. The loop stops at the first item reported as changed, so
                                // one differing item is enough for the row.
                                hasChanged = FaBizUtils.checkChangeStatus(befValue, aftValue, changeNo);
                                if (hasChanged) {
                                    break;
                                }
                            }
                        }
                        // This is independent of the department checks, so a single row can
                        // collect up to three error messages.
                        if (!hasChanged) {
                            String msg = String.format(ResManager.loadKDString("未发生变更，所在行号：%1$s。", "FaChangeApplySubmitOp_1", "fi-fa-opplugin", new Object[0]), (rowIndex + 1));
                            addErrorMessage(entity, msg);
                        }
                        rowIndex++;
                    }
                }
            }
        });
        // 校验必录
        e.addValidator(new FaChangeApplyCheckMustValidator());
    }
}

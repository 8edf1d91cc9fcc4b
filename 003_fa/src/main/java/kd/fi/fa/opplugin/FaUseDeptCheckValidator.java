/*
 * Checks, on save and submit, that the departments chosen on a purchase bill or an engineering
 * bill are usable by the bill's asset organisation. Each department id is passed with the bill's
 * org and assetunit to FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit. Each failed check adds
 * an error naming the department, so one bill can collect several errors. Other operations and
 * other entities pass without any check.
 */
package kd.fi.fa.opplugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;

public class FaUseDeptCheckValidator extends AbstractValidator
{
    /**
     * Operation keys on which the whole check runs.
     */
    private static final List<String> OP_KEY = Arrays.asList("save", "submit");

    @Override
    public void validate()
    {
        String operateKey = getOperateKey();
        if (OP_KEY.contains(operateKey))
        {
            String entity = getEntityKey();
            ExtendedDataEntity[] dataEntities = getDataEntities();

            // On a purchase bill, the handling department and the management department are both
            // checked against the header org and assetunit.
            if ("fa_purchasebill".equals(entity))
            {
                for (ExtendedDataEntity dataEntity : dataEntities)
                {
                    DynamicObject purchase = dataEntity.getDataEntity();
                    DynamicObject org = purchase.getDynamicObject("org");
                    DynamicObject assetUnit = purchase.getDynamicObject("assetunit");
                    DynamicObject useDept = purchase.getDynamicObject("handleorg");

                    // The management department check sits inside this block, so a bill without a
                    // handling department has neither department checked.
                    if (useDept != null)
                    {
                        boolean checkResult =
                            FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org, assetUnit, useDept.getLong("id"));
                        if (!checkResult)
                        {
                            addErrorMessage(dataEntity, String.format(
                                    ResManager.loadKDString("经办部门：%s当前资产组织不可用，请重新选择部门。",
                                        "FaUseDeptCheckValidator_0", "fi-fa-opplugin", new Object[0]),
                                useDept.getString("name")));
                        }
                        DynamicObject mgtDept = purchase.getDynamicObject("mgtdept");
                        // An empty management department is skipped here and raises nothing.
                        if (mgtDept != null && !FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org, assetUnit, mgtDept.getLong("id")))
                        {
                            addErrorMessage(dataEntity, String.format(
                                    ResManager.loadKDString("管理部门“%s”当前资产组织不可用，请重新选择部门。",
                                        "FaUseDeptCheckValidator_2", "fi-fa-opplugin", new Object[0]),
                                mgtDept.getString("name")));
                        }
                    }

                }
            }
            else if ("fa_engineeringbill".equals(entity))
            {
                for (ExtendedDataEntity dataEntity : dataEntities)
                {
                    DynamicObject engineering = dataEntity.getDataEntity();
                    String businessType = engineering.getString("businesstype");
                    // On an engineering bill, only businesstype "0" is checked. The check runs row
                    // by row through the assetsentryadd entries, all against the header org and
                    // assetunit.
                    if ("0".equals(businessType))
                    {
                        DynamicObject org = engineering.getDynamicObject("org");
                        DynamicObject assetUnit = engineering.getDynamicObject("assetunit");
                        DynamicObjectCollection addEntry = engineering.getDynamicObjectCollection("assetsentryadd");
                        for (DynamicObject entry : addEntry)
                        {
                            DynamicObject useDept = entry.getDynamicObject("new_usedepartment");
                            // A row without a use department is skipped whole, including its
                            // management department.
                            if (useDept == null)
                            {
                                continue;
                            }
                            boolean checkResult =
                                FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org, assetUnit, useDept.getLong("id"));
                            if (!checkResult)
                            {
                                // Errors are attached to the bill, not to the row, so two failing
                                // rows give two messages on the same bill.
                                addErrorMessage(dataEntity, String.format(
                                        ResManager.loadKDString("使用部门：%s当前资产组织不可用，请重新选择部门。",
                                            "FaUseDeptCheckValidator_1", "fi-fa-opplugin", new Object[0]),
                                    useDept.getString("name")));
                            }
                            DynamicObject mgtDept = entry.getDynamicObject("mgtdept");
                            // This uses the same resource key, FaUseDeptCheckValidator_2, as the
                            // purchase bill's management department check.
                            if (mgtDept != null && !FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org, assetUnit, mgtDept.getLong("id")))
                            {
                                addErrorMessage(dataEntity, String.format(
                                        ResManager.loadKDString("管理部门“%s”当前资产组织不可用，请重新选择部门。",
                                            "FaUseDeptCheckValidator_2", "fi-fa-opplugin", new Object[0]),
                                    mgtDept.getString("name")));
                            }
                        }

                    }
                }
            }
        }
    }
}

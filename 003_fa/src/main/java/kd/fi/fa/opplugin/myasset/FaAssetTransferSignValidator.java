/*
 * Checks each transfer bill before signing. A missing asset org is an error. Otherwise the org
 * service must return exactly one related org for it, or the bill gets an error naming the asset
 * org.
 */
package kd.fi.fa.opplugin.myasset;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * @Description 签收校验，校验移交人资产组织及其对应的核算组织
 *
 */
public class FaAssetTransferSignValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();

            DynamicObject assetOrg = bill.getDynamicObject("assetorg");
            if (assetOrg == null) {
                addErrorMessage(entity, ResManager.loadKDString("移交人资产组织不能为空。", "FaAssetTransferSignValidator_0",
                        "fi-fa-opplugin", new Object[0]));
                // Skips the org lookup for this bill because there is no id to query.
                continue;
            }
            long assetOrgId = assetOrg.getLong("id");
            // The localized name is read only to fill the %s in the error message.
            String assetOrgName = assetOrg.getLocaleString("name").toString();
            // Queries related orgs for the asset org with view types 09 and 10, with the org
            // itself included.
            List<Long> fromOrgList = OrgUnitServiceHelper.getFromOrgs("09", assetOrgId,
                    "10", true);
            // A null or empty list, or more than one related org, is an error.
            if (fromOrgList == null || fromOrgList.size() != 1) {
                // Errors are added but the loop goes on, so every bill in the batch is checked.
                addErrorMessage(entity, String.format(
                        ResManager.loadKDString("移交人资产组织【%s】无法找到对应的核算组织，或存在多个委托的核算组织。",
                                "FaAssetTransferSignValidator_1", "fi-fa-opplugin", new Object[0]),
                        assetOrgName));
            }
        }
    }
}

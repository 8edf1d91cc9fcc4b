/*
 * Sign-time validator for drawback bills. A bill fails if it has no asset org, or if the
 * related-org lookup from that org does not return exactly one org. Each failing bill gets its own
 * message, and the loop goes on to the next bill.
 */
package kd.fi.fa.opplugin.myasset;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 资产 签收校验
 *
 */
public class FaAssetDrawbackSignValidator extends AbstractValidator {
    public void validate() {
        for (ExtendedDataEntity entity : dataEntities){
            DynamicObject bill = entity.getDataEntity();
            DynamicObject assetOrg = bill.getDynamicObject("assetorg");
            if (null == assetOrg) {
                addErrorMessage(entity, ResManager.loadKDString("退库单资产组织不能为空。", "FaAssetDrawbackSignValidator_0", "fi-fa-opplugin", new Object[0]));
                // Skips the lookup, which needs the org id.
                continue;
            }
            long assetOrgId = assetOrg.getLong("id");
            // The org name is used only to fill the %s in the second message.
            String assetOrgName = assetOrg.getLocaleString("name").toString();

            // Includes the org itself. A null or empty list or more than one related org fails the bill.
            List<Long> fromOrgList = OrgUnitServiceHelper.getFromOrgs("09", assetOrgId, "10", true);
            if (fromOrgList == null || fromOrgList.isEmpty() || fromOrgList.size() > 1) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("退库单资产组织【%s】无法找到对应的核算组织，或存在多个委托的核算组织。", "FaAssetDrawbackSignValidator_1", "fi-fa-opplugin", new Object[0]), assetOrgName));
            }
        }
    }


}

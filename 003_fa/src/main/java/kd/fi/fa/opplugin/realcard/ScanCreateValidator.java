/*
 * Rejects each card whose asset unit the current user lacks the new permission for on real cards.
 * assetunitid is added to the loaded properties so that validate can read it.
 */
package kd.fi.fa.opplugin.realcard;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.PermissonType;

public class ScanCreateValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> propSet = super.preparePropertys();
		propSet.add("assetunitid");
		return propSet;
	}

	@Override
	public void validate() {
		Long userId = ContextUtil.getUserId();
		// The user id and app id are resolved once and reused for every entity.
		String appId = AppMetadataCache.getAppInfo("fa").getId();
		for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			long orgId = dataEntity.getLong("assetunitid");
			int hasPerm = PermissionServiceHelper.checkPermission(userId, orgId, appId,
					"fa_card_real", PermissonType.NEW.getPermId());
			// Only a result of 1 counts as permission; any other value adds a fatal error to that
			// card while the remaining cards are still checked.
			if (hasPerm != 1) {
				String msg = ResManager.loadKDString("无“实物卡片”的“新增”权限，请联系管理员。",
						"ScanCreateValidator_0", "fi-fa-opplugin");
				addFatalErrorMessage(extendedDataEntity, msg);
			}
		}

	}

}

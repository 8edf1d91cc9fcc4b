/*
 * Enable operation for asset role settings, where role "1" is a storekeeper and role "2" is an
 * asset manager. A validator rejects a selected record when the database already holds another
 * enabled record for the same org and role. Before the transaction, a second check cancels the
 * whole operation if two valid selected records share an org and a role. The first check compares
 * only against stored records, and the second catches duplicates inside the selection itself.
 */
package kd.fi.fa.opplugin.storekeeper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 启用操作插件
 *
 */
public class FaStoreKeeperEnableOp extends AbstractOperationServicePlugIn {

	/**
	 * Loads role, org and enable onto the operation's entities, because both checks below read
	 * them.
	 */
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("role");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("enable");
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {
			public void validate() {

				// Collects only the ids of selected records whose enable value is "0". They are
				// excluded from the query below, so records in this batch are not counted as
				// already enabled.
				List<Object> selectedIds = new ArrayList<>(dataEntities.length);
				for (ExtendedDataEntity entity : dataEntities) {
					String enable = entity.getDataEntity().getString("enable");
					//选中项的ID，需要在查询中排除
					if ("0".equals(enable)) {
						selectedIds.add(entity.getBillPkId());
					}
				}
				//启用设置时，只需要查询是否存在一个资产组织有两个或者一个以上的启用记录
				QFilter qFilterEnable = new QFilter("enable", "=", "1");
				// 增加过滤条件，表示排除选中项（即将启用项）
				qFilterEnable.and("id", "not in", selectedIds);

				// Loads every enabled record in every org, not only the orgs of the selection,
				// apart from the excluded ids.
				DynamicObject[] enabledList = BusinessDataServiceHelper.load("fa_storekeeper",
						"id,org,role",
						new QFilter[] { qFilterEnable });
				List<String> enabledOrgIds = new ArrayList<>(enabledList.length);
				List<String> enabledManageOrgIds = new ArrayList<>(enabledList.length);
				// Splits enabled orgs by role: "1" goes to enabledOrgIds, "2" goes to
				// enabledManageOrgIds, and any other role value is ignored.
				for (DynamicObject enabledStoreKeeper : enabledList) {
					String id = enabledStoreKeeper.getDynamicObject("org").getString("id");
					if ("1".equals(enabledStoreKeeper.get("role"))) {
						enabledOrgIds.add(id);
					} else if ("2".equals(enabledStoreKeeper.get("role"))) {
						enabledManageOrgIds.add(id);
					}
				}

				for (ExtendedDataEntity entity : dataEntities) {
					DynamicObject basedata = entity.getDataEntity();
					DynamicObject org = basedata.getDynamicObject("org");
					// A record with no org is not checked.
					if (null != org) {
						String orgId = org.getString("id");
						String role = basedata.getString("role");
						if ("1".equals(role) && enabledOrgIds.contains(orgId)) {
							String orgName = org.getString("name");
							//资产组织"%s"已设置库管员，请直接修改。
							String errMsg = String.format(ResManager.loadKDString("资产组织\"%s\"已设置库管员，请直接修改。", "FaStoreKeeperEnableOp_0", "fi-fa-opplugin", new Object[0]), orgName);
							addErrorMessage(entity, errMsg);
						} else if ("2".equals(role) && enabledManageOrgIds.contains(orgId)) {
							String orgName = org.getString("name");
							//资产组织"%s"已设置资产管理员，请直接修改。
							String errMsg = String.format(ResManager.loadKDString("资产组织\"%s\"已设置资产管理员，请直接修改。", "FaStoreKeeperEnableOp_2", "fi-fa-opplugin", new Object[0]), orgName);
							addErrorMessage(entity, errMsg);
						}
					}
				}


			}
		});
	}

	/**
	 * Runs only on entities that passed the validators. The key is the org id followed by the
	 * role, so org 100 with role "1" gives "1001". The first repeated key cancels the whole
	 * operation with one message and stops the loop.
	 */
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
		// 补充校验
		// 如果ID相同，则表示同一个资产组织，拼接角色值，相同则表示两个重复启用
		Set<String> orgRoleSet = new HashSet<>(validExtDataEntities.size());
		for (ExtendedDataEntity item : validExtDataEntities) {
			DynamicObject org = item.getDataEntity().getDynamicObject("org");
			String role = item.getDataEntity().getString("role");
			if (null != org) {
				String key = org.getString("id") + role;
				boolean success = orgRoleSet.add(key);
				if (!success) {
					// Any role other than "1" gets the asset-manager message.
					if ("1".equals(role)) {
						//资产组织"%s"只能同时启用一个库管员设置。
						String errMsg = String.format(ResManager.loadKDString("资产组织\"%s\"只能同时启用一个库管员设置。", "FaStoreKeeperEnableOp_1", "fi-fa-opplugin", new Object[0]), org.get("name"));
						e.setCancelMessage(errMsg);
						e.setCancel(true);
						return;
					} else {
						//资产组织"%s"只能同时启用一个资产管理员设置。
						String errMsg = String.format(ResManager.loadKDString("资产组织\"%s\"只能同时启用一个资产管理员设置。", "FaStoreKeeperEnableOp_3", "fi-fa-opplugin", new Object[0]), org.get("name"));
						e.setCancelMessage(errMsg);
						e.setCancel(true);
						return;

					}
				}
			}
		}
	}
}

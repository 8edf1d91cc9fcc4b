/*
 * Adjusts change-apply bills inside the operation transaction. On save, submit and audit, an empty
 * or zero after-value asset amount is filled with the before value. On submit, an organization
 * parameter decides whether after values equal to their before values are cleared.
 * onPreparePropertys makes sure the entry and amount fields are loaded so the transaction step can
 * read them.
 */
package kd.fi.fa.opplugin.changebill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 变动申请插件
 */
public class FaChangeApplyOperationPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		// These fields are added to the loaded fields so that the transaction step can read them
		// from the data entities.
		fieldKeys.add("main_changebillentry");
		fieldKeys.add("bef_assetamount");
		fieldKeys.add("aft_assetamount");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		/**
		 * 变更后资产原值为空或为零时，取变更前资产原值
		 */
		String operationKey = e.getOperationKey();
		if ("save".equals(operationKey) || "audit".equals(operationKey) || "submit".equals(operationKey)) {
			for (DynamicObject changeApply : e.getDataEntities()) {
				DynamicObjectCollection entry = changeApply.getDynamicObjectCollection("main_changebillentry");
				for (DynamicObject entryRow : entry) {
					BigDecimal befAssetAmount = entryRow.getBigDecimal("bef_assetamount");// 变动资产原值
					BigDecimal aftAssetAmount = entryRow.getBigDecimal("aft_assetamount");// 变更资产原值
					// Example: a before amount of 1000 with an after amount of 0 or null sets the
					// after amount to 1000.
					if (aftAssetAmount == null || aftAssetAmount.compareTo(BigDecimal.ZERO) == 0) {
						entryRow.set("aft_assetamount", befAssetAmount);
					}
				}
			}
		}

		/**
		 * 提交时按组织参数去掉与变更前相同的变更后数据
		 */
		if ("submit".equals(operationKey)) {
			// The organization ids of all bills are gathered so the parameter is fetched once for
			// the whole batch.
			List<Long> orgIdList = Arrays.stream(e.getDataEntities()).map(dataEntity -> dataEntity.getLong(Fa.id("org"))).collect(Collectors.toList());
			Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList);

			for (DynamicObject changeApply : e.getDataEntities()) {
				// 1.获取组织参数值，为真时保留与变更前相同的变更后数据
				DynamicObject org = changeApply.getDynamicObject("org");
				// When the parameter is true, equal values are kept; a bill without an
				// organization always has them cleared.
				boolean changeNo = org != null && changeEmptyParam.get(org.getLong("id"));

				// 2.遍历变更分录，判断before与aft的属性值是否相同
				DynamicObjectCollection entry = changeApply.getDynamicObjectCollection("main_changebillentry");
				for (DynamicObject entryRow : entry) {
					DataEntityPropertyCollection properties = entryRow.getDynamicObjectType().getProperties();
					for (IDataEntityProperty property : properties) {
						// 只处理变更前字段，资产原值除外
						if (!property.getName().contains("bef_") || "bef_assetamount".equals(property.getName())) {
							continue;
						}
						String befKey = property.getName();
						String aftKey = befKey.replace("bef_", "aft_");
						Object befValue = entryRow.get(befKey);
						if (befValue == null || !entryRow.containsProperty(aftKey)) {
							continue;
						}
						Object aftValue = entryRow.get(aftKey);
						// Example: with bef_dept 5, aft_dept 5 and the parameter false, aft_dept
						// is set to null.
						if (befValue.equals(aftValue) && !changeNo) {
							entryRow.set(aftKey, null);
						}
					}
				}
			}
		}
	}
}

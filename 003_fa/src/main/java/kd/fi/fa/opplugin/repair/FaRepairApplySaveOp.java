/*
 * Saving a repair apply bill loads the entry collection and each entry's physical card. It also
 * registers FaRepairApplySaveValidator, which rejects any bill that has no entries.
 */
package kd.fi.fa.opplugin.repair;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.AbstractBizCtrOperationServicePlugIn;

/**
 * @description:维修报账申请单保存操作
 */
public class FaRepairApplySaveOp  extends AbstractBizCtrOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("entryentity");//分录
		e.getFieldKeys().add(Fa.dot("entryentity", "realcard"));//实物卡片
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new FaRepairApplySaveValidator());
	}
}

/*
 * Submitting a repair apply bill loads the entry collection and each entry's physical card. It
 * reuses the save validator, so a bill with no entries is rejected at submit as well as at save.
 */
package kd.fi.fa.opplugin.repair;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.AbstractBizCtrOperationServicePlugIn;

/**
 * @description:维修报账申请单提交操作
 */
public class FaRepairApplySubmitOp extends AbstractBizCtrOperationServicePlugIn {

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

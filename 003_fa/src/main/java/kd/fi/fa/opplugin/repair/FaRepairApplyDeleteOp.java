/*
 * Adds the entry collection and each entry's physical card to the fields loaded when a repair
 * apply bill is deleted, on top of the base plug-in's fields.
 */
package kd.fi.fa.opplugin.repair;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.AbstractBizCtrOperationServicePlugIn;

/**
 * @description:维修报账申请单删除操作
 */
public class FaRepairApplyDeleteOp extends AbstractBizCtrOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("entryentity");//分录
		e.getFieldKeys().add(Fa.dot("entryentity", "realcard"));//实物卡片
	}
}

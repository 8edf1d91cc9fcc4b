/*
 * Reverses the audit of change bills. It adds the field keys that the validators and undo logic
 * read, and registers close-period, migration-date, feature, unaudit and card-abandon checks.
 * Inside the transaction it deletes the fa_card_dynamic records tied to these bills, undoes the
 * operation through FaOpUtils, and updates inventory records. With tax-side depreciation both
 * transaction hooks return before calling the superclass.
 */
package kd.fi.fa.opplugin.changebill;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.FaMigrateDateValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeBillUnAuditValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeChecAbandonValidator;
import kd.fi.fa.opplugin.validator.UnAuditBizBookClosePeriodValidator;
import kd.fi.fa.utils.FaOpUtils;

/**
 * @Description 折旧变动反审核操作插件
 */
public class FaChangeBillUnAuditOp extends AbstractBusyRecordServicePlugin {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("sourcetype");

		e.getFieldKeys().add("changedate");
		e.getFieldKeys().add("realcard");
		e.getFieldKeys().add("aftrealcard");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("auditdate");

		e.getFieldKeys().add("changetype");
		e.getFieldKeys().add("chtypedetail");
		e.getFieldKeys().add("fieldentry");
		e.getFieldKeys().add("fieldentry.realcard1");
		e.getFieldKeys().add("fieldentry.fincard1");
		e.getFieldKeys().add("fieldentry.depreuse1");
		e.getFieldKeys().add("fieldentry.field");
		e.getFieldKeys().add("fieldentry.beforevalue");
		e.getFieldKeys().add("fieldentry.aftervalue");
		e.getFieldKeys().add(Fa.dot("fieldentry", "depreuse"));
		e.getFieldKeys().add(Fa.dot("realentry", "realcard"));
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// 检查当前业务日期是否已经关账
		e.addValidator(new UnAuditBizBookClosePeriodValidator("org", "changedate"));
		// 检查迁移日期
		e.addValidator(new FaMigrateDateValidator());
		// 变动单功能特征检查
		e.addValidator(new FaChangeBillFeatureValidator());
		// 变动单反审核检查
		e.addValidator(new FaChangeBillUnAuditValidator());
		// 校验卡片放弃
		e.addValidator(new FaChangeChecAbandonValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// 税务侧折旧直接跳过
		if (isTaxDepre) {
			return;
		}
		super.beginOperationTransaction(e);
		// Raw set of bill ids used in the in-filter below; duplicate ids collapse.
		Set changeBillIds = new HashSet(e.getDataEntities().length);
		for (DynamicObject bill : e.getDataEntities()) {
			Object changeBillId = bill.get("id");
			changeBillIds.add(changeBillId);
		}
		QFilter[] filters = { new QFilter("entityname", "=", getEntityName()),
				new QFilter("changebillid", "in", changeBillIds) };

		// Only records whose entityname is fa_change_dept and whose changebillid belongs to one of
		// these bills are removed.
		DeleteServiceHelper.delete("fa_card_dynamic", filters);

		FaOpUtils.undoOp(e, getEntityName());

		// 反审核后更新盘点记录
		FaChangeBillUtil.updateInventoryRecordUnaudit(e.getDataEntities());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// 税务侧折旧直接跳过
		if (isTaxDepre) {
			return;
		}
		super.endOperationTransaction(e);
	}

	/**
	 * One fixed name serves both the delete filter and undoOp, so both address records of the same
	 * entity.
	 */
	private String getEntityName() {
		return "fa_change_dept";
	}

}

/*
 * Unaudit operation for clear bills. It registers the migration-date, unaudit and source-flag
 * validators and adds the fields they and the undo step need to the loaded properties. Inside the
 * transaction it reverses the clear bill's effects.
 */
package kd.fi.fa.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.changebill.validator.FaClearBillUnAuditValidator;
import kd.fi.fa.opplugin.changebill.validator.FaSourceFlagValidator;
import kd.fi.fa.utils.FaOpUtils;

public class FaClearBillUnAuditOp extends AbstractBizCtrOperationServicePlugIn {

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new FaMigrateDateValidator());
		// 反审核校验
		e.addValidator(new FaClearBillUnAuditValidator());
		// 来源标识校验
		e.addValidator(new FaSourceFlagValidator("detail_entry", "realcard"));
	}

//	创建事物,是一个撤销操作
	@Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        // When isTaxDepre is set, neither the parent transaction logic nor the undo runs.
        if (isTaxDepre){
            return;
        }
		super.beginOperationTransaction(e);
		// Undo runs after the parent's transaction handling.
		FaOpUtils.undoOp(e, "fa_clearbill");
	}

	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Both plain and dotted entry keys are added, so the entry fields are loaded for the
		// validators and the undo step.
		final List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("detail_entry");
		fieldKeys.add("fincard");
		fieldKeys.add("cleardate");
		fieldKeys.add("realcard");
		fieldKeys.add("isclearall");
		fieldKeys.add("srcbill");
		fieldKeys.add("clearsource");
		fieldKeys.add("clearperiod");
		fieldKeys.add("detail_entry.assetqty");
		fieldKeys.add("detail_entry.clearqty");
		fieldKeys.add("detail_entry.assetvalue");
		fieldKeys.add("detail_entry.decval");
		fieldKeys.add("detail_entry.preresidualval");
		fieldKeys.add("detail_entry.compfieldsv");
		fieldKeys.add("org");
		fieldKeys.add(Fa.dot(new String[] { "detail_entry", "realcard" }));
		fieldKeys.add(Fa.dot(new String[] { "detail_entry", "realcardmasterid" }));
		fieldKeys.add(Fa.dot(new String[] { "detail_entry", "bizdate" }));
		fieldKeys.add(Fa.dot(new String[] { "detail_entry", "depreuse" }));
	}

}

/*
 * Save plugin for workload maintenance records: it makes the fields the validators read available,
 * and it registers the validators unless the save is a batch save.
 */
package kd.fi.fa.opplugin.workload;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.fa.opplugin.validator.FaExitTaxEntriesValidator;

/**
 * desc: 工作量维护单 保存
 *
 */
public class FaWorkloadSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These keys are loaded into the entities that validators receive; FaWorkloadSaveValidator
		// reads org, depreuse, realcard, period and date.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("org");
		fieldKeys.add("depreuse");
		fieldKeys.add("realcard");
		fieldKeys.add("period");
		fieldKeys.add("date");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// If the operate option carries "key_batch_save", neither validator is added, so batch
		// saves skip these checks here.
		boolean isBatchSave = this.operateOption.containsVariable("key_batch_save");
		if (!isBatchSave) {
			e.addValidator(new FaWorkloadSaveValidator());
			e.addValidator(new FaExitTaxEntriesValidator());
		}
	}
}

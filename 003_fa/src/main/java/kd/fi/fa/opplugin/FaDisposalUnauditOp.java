/*
 * Unaudit operation for asset disposal: inherits the lock building and adds
 * FaDisposalUnauditValidator after the parent's validators.
 */
package kd.fi.fa.opplugin;

import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 资产处置	单据反审核
 *
 * */
public class FaDisposalUnauditOp extends FaDisposalCommOp{
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new FaDisposalUnauditValidator());
	}
}

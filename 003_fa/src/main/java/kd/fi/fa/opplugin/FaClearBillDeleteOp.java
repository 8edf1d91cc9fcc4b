/*
 * Delete plugin for clear bills. It asks the framework to load the bill number, clear source, org,
 * and each detail row's real card with its master id, then registers the delete validator. When
 * the transaction opens, it moves the real cards of every detail row from a full or partial clear
 * status back to READY.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;

/**
 * 清理单删除服务插件
 */
public class FaClearBillDeleteOp extends AbstractBizCtrOperationServicePlugIn {
	/**
	 * Passed as the from-status list to the update call below, so only these two clear statuses
	 * are named for the move to READY.
	 */
	private final static List<BizStatusEnum> fromBizStatusList = new ArrayList<>(2);
	static {
		fromBizStatusList.add(BizStatusEnum.CLEAR_ALL);
		fromBizStatusList.add(BizStatusEnum.CLEAR_PART);
	}
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fielkeys = e.getFieldKeys();
		fielkeys.add("billno");
		fielkeys.add("clearsource");
		fielkeys.add("org");
		e.getFieldKeys().add("detail_entry.realcard");
		e.getFieldKeys().add("detail_entry.realcard.masterid");
	}


	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new FaClearBillDeleteValidator());
	}

	/**
	 * 开启事务时修改业务状态
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// Returning here also skips the parent's beginOperationTransaction, so neither it nor the
		// status update runs when the inherited flag is set.
		if(isTaxDepre){
			return;
		}
		super.beginOperationTransaction(e);
		for (DynamicObject dataEntity : e.getDataEntities()) {
			//修改实时资产的业务状态
			FaModiRealStatsUtils.update_oneBill_bizStatus(dataEntity, "detail_entry", "realcard",
					BizStatusEnum.READY, fromBizStatusList);
		}
	}
}

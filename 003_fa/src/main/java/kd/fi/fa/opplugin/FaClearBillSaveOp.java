/*
 * Save plugin for clear bills. It loads the source, clear date, cards and row period fields, then
 * registers five validators. Before the transaction it hands the args to clearPeriodValuation. At
 * transaction start it copies master ids from real cards onto the rows, updates the real cards'
 * business status, and sets partial or full clear status per bill. Finally it resets each bill
 * through the generate facade with false as the second argument.
 */
package kd.fi.fa.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.clear.ClearBillGenerateFacade;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.opplugin.changebill.validator.FaSourceFlagValidator;
import kd.fi.fa.opplugin.clear.FaClearBillOpUtils;
import kd.fi.fa.opplugin.validator.FaChangeApplyValidator;
import kd.fi.fa.opplugin.validator.FaExitTaxEntriesValidator;
import kd.fi.fa.utils.FaOpUtils;

/**
 * 资产清理保存操作服务插件
 */
public class FaClearBillSaveOp extends AbstractBizCtrOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fielkeys = e.getFieldKeys();
		fielkeys.add("clearsource");
		fielkeys.add("cleardate");
		fielkeys.add("fincard");
		fielkeys.add("assetvalue");
		fielkeys.add("detail_entry");
		fielkeys.add("detail_entry.fincard.period");
		fielkeys.add("detail_entry.fincard.finaccountdate");
		fielkeys.add("detail_entry.realcardmasterid");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new FaExitTaxEntriesValidator());
		e.addValidator(new FaClearBillSaveValidator());
		// 资产清理单保存调整转业务日期校验器
		e.addValidator(new FaClearBillAdjust2BizDateValidator());

		e.addValidator(new FaSourceFlagValidator("detail_entry", "realcard"));
		
		e.addValidator(new FaChangeApplyValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		FaClearBillOpUtils.clearPeriodValuation(e);
	}

	/**
	 * 开启事务时修改业务状态
	 * 
	 * @param e 开始操作事件
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// Row master ids are filled from the real cards before either status update below runs on
		// the same rows.
		FaOpUtils.updateMasterIdByRealCard4Entries(e.getDataEntities(), "detail_entry","realcard");
		// 修改实时资产的业务状态
		FaModiRealStatsUtils.saveUpdate_clearBill_bizStatus(e, "detail_entry", "realcard");
        //将实时卡片对应的业务状态设置传入
        for(DynamicObject dataEntity:e.getDataEntities()){
        	FaModiRealStatsUtils.update_clearBill_partBizStatus(dataEntity, BizStatusEnum.CLEAR_PART, BizStatusEnum.CLEAR_ALL);  
        }
        // A separate loop, so the status update finishes for every bill in the batch before any
        // bill is reset.
        for (DynamicObject dataEntity : e.getDataEntities()) {
            resetValueClearBill(dataEntity);
        }
	}
	
	/**
	 * Called once per bill at transaction start; each call builds a new facade.
	 */
	public void resetValueClearBill(DynamicObject clearBill) {

        ClearBillGenerateFacade facade = new ClearBillGenerateFacade();
        facade.resetBeforeSave(clearBill, false);
    }
	

}

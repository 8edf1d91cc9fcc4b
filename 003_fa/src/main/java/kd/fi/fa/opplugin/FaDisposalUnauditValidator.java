/*
 * Blocks unaudit of disposal bills that have been used further on. It gathers all bill ids, asks
 * the BOTP tracker for downstream target bills, and flags bills that have been pushed down. It
 * then queries ai_daptracker for voucher records whose source is one of these bills and flags
 * those bills too. A bill can get both errors.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 资产处置	单据反审核校验器
 *
 * */
public class FaDisposalUnauditValidator extends AbstractValidator{

	@Override
	public void validate() {
		
		// 用于校验反审核后是否被下游单据引用了
		ExtendedDataEntity[] dataEntities = getDataEntities();
		List<Long> billIds = new ArrayList<Long>(16);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// The bill primary key is turned into a Long through its string form so the id list
			// can serve the tracker call and the voucher query.
			billIds.add(Long.parseLong(dataEntity.getBillPkId().toString()));
		}
		// Returns the downstream target rows grouped by source bill id, for all bills in one call.
		Map<Long, List<BFRow>> targetBills = BFTrackerServiceHelper.findDirtTargetBills(this.getEntityKey(), billIds.toArray(new Long[0]));
		//反审核后是否被下游单据引用校验
		validateUnudit(dataEntities,targetBills);
		// 反审核前是否生成凭证校验
		Map<Long,Long> daptrackerMap = validateVoucher(billIds);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			//处置单存在凭证
			if (daptrackerMap.containsKey(dataEntity.getBillPkId())) {
				addMessage(dataEntity,
						ResManager.loadKDString("单据已生成凭证，不允许反审核。",
								"FaDisposalUnauditValidator_0","fi-fa-opplugin",new Object[0]),
						ErrorLevel.Error);
			}
		}
	}

	/**
	 * 反审核后是否被下游单据引用校验
	 * 处置单被引用，不允许反审核
	 */
	private void validateUnudit(ExtendedDataEntity[] dataEntities,Map<Long, List<BFRow>> targetBills){
		for(ExtendedDataEntity dataEntity : dataEntities) {
			Object id = dataEntity.getBillPkId();
			List<BFRow> pushBills = targetBills.get(id);
			// A null or empty row list means nothing was pushed from this bill, so it passes this
			// check.
			if (pushBills != null && pushBills.size() > 0) {
				addMessage(dataEntity,
						ResManager.loadKDString("处置单存在下推单据，不能进行反审核。",
								"FaDisposalUnauditValidator_1","fi-fa-opplugin",new Object[0]),
						ErrorLevel.Error);
			}
		}
	}

	/**
	 * 反审核前是否生成凭证校验
	 */
	private Map<Long, Long> validateVoucher(List<Long> billIds) {
		String selectfields = "id,sourcebillid";
		DynamicObjectCollection daptrackers = QueryServiceHelper.query("ai_daptracker",selectfields,new QFilter[]{new QFilter("sourcebillid", "in", billIds)});
		Map<Long, Long> daptrackerMap = new HashMap<>(16);
		for(DynamicObject daptracker : daptrackers) {
			Long id = daptracker.getLong("id");
			Long sourcebillid = daptracker.getLong("sourcebillid");
			//源单id不允许为空
			if ((sourcebillid == null) || (sourcebillid == 0) || (id == null) || (id == 0)){
				continue;
			}
			// Keeps only trackers tied to one of the checked bills. When a bill has several
			// trackers, the map keeps the last id read, and only the bill's presence matters to
			// the caller.
			if(billIds.contains(daptracker.get("sourcebillid"))) {
				daptrackerMap.put(sourcebillid,id);
			}
		}
		return daptrackerMap;
	}
}

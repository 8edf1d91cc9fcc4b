/*
 * Blocks a split when the split card has a devalue record dated in the period after the split
 * period, and skips the check entirely under tax depreciation. For each bill it loads the split
 * period from cache and finds the next period. It then asks whether fa_asset_devalue has an entry
 * line for the split card whose business date lies within that period's begin and end dates.
 */
package kd.fi.fa.opplugin.split;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.FaBizUtils;

/**
 * 被拆分卡片存在下期的减值业务，不允许拆分
 */
public class FaSplitCardBillDevalueValidator extends AbstractValidator {
	
	public void validate() {
		
		   Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
	       if(isTaxDepre){
	           return;
	       }
	       for (ExtendedDataEntity dataEntity : dataEntities) {
		    	DynamicObject splitBill = dataEntity.getDataEntity();
		    	// The period is loaded by the splitperiod_id value through the cache, not from a
		    	// reference already held on the bill.
		    	DynamicObject splitPeriod = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(splitBill.getLong("splitperiod_id")), "bd_period");
		    	// Offset 1 asks for the period right after the split period; when there is none,
		    	// nothing can be checked and the bill passes.
		    	DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriodByDo(splitPeriod, 1);
		    	if (nextPeriod == null) {
		    		continue;
		    	}
		    	long splitCardId = splitBill.getLong("split_realcard_id");
		    	// Both date bounds are inclusive, so a devalue dated on the first or last day of
		    	// the next period also blocks the split.
		    	boolean exists = QueryServiceHelper.exists("fa_asset_devalue", new QFilter[] { 
		    			new QFilter("changebillentry.realcard.id", "=", splitCardId), new QFilter("changebillentry.bizdate", ">=", nextPeriod.getDate("begindate")), new QFilter("changebillentry.bizdate", "<=", nextPeriod.getDate("enddate")) });
		    	if (exists) {
		    		addErrorMessage(dataEntity, ResManager.loadKDString("被拆分卡片存在影响下期的减值业务，不允许做拆分","FaSplitCardBillDevalueValidator_0", "fi-fa-opplugin",new Object[0]));
		    	}
		    }
		    
	}
	
}

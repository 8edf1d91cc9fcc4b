/*
 * Checks asset disposal bills on submit. It maps each bill's accounting org to its main book's
 * period type and builds one period finder per type. For each bill it finds the period of the
 * business date, rejects detail rows whose clear bill date falls after that period's last day, and
 * then rejects bills whose clear bills came from a merge. A bill with no main book or no matching
 * period gets a single error and skips the later checks.
 */
package kd.fi.fa.opplugin;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.utils.FaFindPeriodHelper;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 资产处置	单据提交校验器
 *
 * */
public class FaDisposalSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		
		ExtendedDataEntity[] dataEntities = getDataEntities();
        //核算组织
        Set<Long> orgIds = Arrays.stream(dataEntities).map(v -> v.getDataEntity().getLong(Fa.id("org"))).collect(Collectors.toSet());
        //核算组织Id - 启用的主账簿
        DynamicObjectCollection mainBookByOrgIds = FaUtils.getMainBookByOrgIds(orgIds);
        //核算组织Id-主账簿期间类型Id
        Map<Long, Long> orgId2PeriodTypeIdMap = mainBookByOrgIds.stream().collect(Collectors.toMap(v -> v.getLong("org"), v -> v.getLong("periodtype")));
        // toMap expects one main book per org, and a second book for the same org makes it throw.
        // Orgs that share a period type share one FaFindPeriodHelper, so each period tree is built
        // only once.
        Map<Long, FaFindPeriodHelper> periodType2PeriodTreeMap = new HashMap<>(orgId2PeriodTypeIdMap.size());
        for (Map.Entry<Long, Long> orgId2PeriodTypeId : orgId2PeriodTypeIdMap.entrySet()) {
            Long periodTypeId = orgId2PeriodTypeId.getValue();
            periodType2PeriodTreeMap.computeIfAbsent(periodTypeId, v -> new FaFindPeriodHelper(periodTypeId));
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();

            DynamicObject org = entity.getDynamicObject("org");
            Long periodType = orgId2PeriodTypeIdMap.get(org.getLong("id"));
            // An org with no enabled main book has no period type, so the period and clear-date
            // checks cannot run for this bill.
            if (periodType == null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("核算组织“%s”对应的主账簿不存在。", "FaDisposalSubmitValidator_0",
                    "fi-fa-opplugin", new Object[0]), org.getString("name")));
                continue;
            }

            FaFindPeriodHelper findPeriodHelper = periodType2PeriodTreeMap.get(periodType);
            Date disposalDate = entity.getDate("bizdate");
            // The period is found from the disposal's business date, and that period's end date
            // bounds every clear bill date below.
            DynamicObject periodDy = findPeriodHelper.findPeriodObjByDate(disposalDate);
            if (periodDy == null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("记账日期“%s”不存在对应的期间。", "FaDisposalSubmitValidator_3",
                    "fi-fa-opplugin", new Object[0]), Fa.getDF().format(disposalDate)));
                continue;
            }
            Date endDate = periodDy.getDate("enddate");
            DynamicObjectCollection detail = (DynamicObjectCollection)dataEntity.getValue("detail");
            Set<Long> clearBillIdSet = new HashSet<>(detail.size());
            for (DynamicObject clearbill : detail) {
            	clearBillIdSet.add(clearbill.getLong(Fa.dot("clearbill","id")));
                Date clearDate = clearbill.getDate("clearbill.bizdate");
                // Example: if the disposal date falls in a period ending on its last day D, a
                // clear bill dated the day after D fails and reports that row's seq. Clear bills
                // dated on or before D pass. Every failing row adds its own message.
                if (clearDate.compareTo(endDate) > 0) {
                    int seq = clearbill.getInt("seq");
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行：资产清理业务日期不能大于处置单业务日期对应期间最后一天。", "FaDisposalSubmitValidator_1",
                        "fi-fa-opplugin", new Object[0]), seq));
                }
            }
            
            // Runs one query per bill with the ids gathered above. An empty detail yields an empty
            // id set.
            checkClearBillSource(dataEntity,clearBillIdSet);
        }
	}

	private void checkClearBillSource(ExtendedDataEntity dataEntity, Set<Long> clearBillIdSet) {
		// Matches fa_clearbill rows whose detail entry id is among the collected ids and whose
		// clearsource equals the MERGE constant's name. The numbers of all such bills are joined
		// with semicolons into one error.
		QFilter[] filters = {new QFilter("detail_entry.id","in",clearBillIdSet),new QFilter("clearsource","=", FaClearSourceEnum.MERGE.name())};
        DynamicObjectCollection clearBills = QueryServiceHelper.query("fa_clearbill", "billno", filters);
        if (CollectionUtils.isNotEmpty(clearBills)) {
            String billNos = clearBills.stream().map(t -> t.getString("billno")).collect(Collectors.joining(";"));
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("清理单“%s”由合并单产生，不允许做资产处置。", "FaDisposalSubmitValidator_2",
                "fi-fa-opplugin", new Object[0]), billNos));
        }
	}

}

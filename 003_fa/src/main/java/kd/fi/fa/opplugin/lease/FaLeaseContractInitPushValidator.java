/*
 * Checks initial lease contracts before they are pushed down to create asset cards, and adds an
 * error message to each bill that fails. validate first runs one batch check over all bills: it
 * gathers their accounting orgs, loads those orgs' asset books in one query and flags bills whose
 * org books are closed. Each bill then goes through validateForPush, which runs the
 * downstream-record check, the system-switch-date check against the org's main book periods and
 * the exempt check. Every check runs, so a bill can collect several messages.
 */
package kd.fi.fa.opplugin.lease;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaUtils;

/**
 * 初始化租赁合同下推法卡验证器
 */
public class FaLeaseContractInitPushValidator extends AbstractValidator {

	@Override
	public void validate() {

        ExtendedDataEntity[] dataEntities = this.dataEntities;
        
        // The batch close check runs before the per-bill loop, so its message comes ahead of that
        // bill's other messages.
        validateBookCloseStatus(dataEntities);
        
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			List<String> errorInfo = this.validateForPush(bill);
			for (String error : errorInfo) {
				this.addErrorMessage(dataEntity, error);
			}
		}
	}

	/**
     * 批量校验核算组织关账状态，单法卡不能生成
     */
    private void validateBookCloseStatus(ExtendedDataEntity[] dataEntities) {
        // The set removes duplicate orgs, so each org appears only once in the IN filter however
        // many bills share it.
        Set<Long> orgPks = new HashSet<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            long orgId = bill.getDynamicObject("org").getLong("id");
            orgPks.add(orgId);
        }
        // 批量查询核算组织对应的资产账簿
        DynamicObject[] books = FaAssetBookDaoFactory.getInstance()
                .query(new QFilter[] {new QFilter("org", "in", orgPks)});
        // Books are grouped by org_id so the close status is decided once per org, over all of
        // that org's books.
        Map<Long, List<DynamicObject>> orgBooksMap = Arrays.stream(books)
                .collect(Collectors.groupingBy(b -> b.getLong("org_id")));
        // With a load factor of 1 and a capacity equal to the org count, the map never resizes.
        Map<Long, Boolean> orgBookCloseMap = new HashMap<>(orgBooksMap.size(), 1);
        for (Map.Entry<Long, List<DynamicObject>> bookEntry : orgBooksMap.entrySet()) {
            boolean close = FaBizUtils.checkOrgBookCloseStatus(bookEntry.getValue());
            orgBookCloseMap.put(bookEntry.getKey(), close);
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            long orgId = bill.getDynamicObject("org").getLong("id");
            // An org with no asset book has no entry, so close is null; the null test avoids an
            // unboxing exception and leaves such bills unflagged here.
            Boolean close = orgBookCloseMap.get(orgId);
            if (close != null && close) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("核算组织当前期间资产账簿已关账，不能下推卡片，请反关账后操作。",
                                "FaLeaseContractInitPushValidator_6", "fi-fa-opplugin", new Object[0]));
            }
        }
    }
	
	/**
	 * Returns an empty list when the bill passes, otherwise messages in the order downstream,
	 * date, exempt.
	 */
	private List<String> validateForPush(DynamicObject leaseContractInit) {
		List<String> errorInfo = new ArrayList<>(4);
		//校验下游单据是否存在
		String isPushMsg = this.validateForPushByInit(leaseContractInit);
		if (isPushMsg != null) {
			errorInfo.add(isPushMsg);
		}
		String checkDate = this.checkAssetBookPeriodAndSysSwitchDate(leaseContractInit);
		if (checkDate != null) {
			errorInfo.add(checkDate);
        }	
        this.checkLeaseContractExemptStatus(leaseContractInit, errorInfo);
        return errorInfo;
	}

    private void checkLeaseContractExemptStatus(DynamicObject leaseContractInit, List<String> errorInfo) {
        // An exempt contract gets a message with its number even if the other checks passed.
        boolean isExempt = leaseContractInit.getBoolean("isexempt");
        if (isExempt) {
            String number = leaseContractInit.getString("number");
            errorInfo.add(String.format(
                ResManager.loadKDString("合同号：%s 是豁免合同，无须下推。",
                    "FaLeaseContractInitPushValidator_0", "fi-fa-opplugin", new Object[0]),
                number));
        }
    }
	
	private String validateForPushByInit(DynamicObject leaseContractInit) {
		String errorInfo = null;
		long masterId = leaseContractInit.getLong("masterid");
		// Downstream links are looked up by the bill's masterid under fa_lease_contract_init, and
		// any existing link blocks the push.
		boolean push = BFTrackerServiceHelper.isPush("fa_lease_contract_init", masterId);
		if (push) {
			String number = leaseContractInit.getString("number");
            errorInfo = String.format(ResManager.loadKDString("合同号：%s 存在后续实物卡片，下推失败。",
                    "FaLeaseContractInitPushValidator_1", "fi-fa-opplugin", new Object[0]), number);
        }
		return errorInfo;
	}
	
	/**
     * 	校验系统切换日与对应核算组织主账簿启用期间、当前期间的关系，不满足时不可下推
     * 
     * @param leaseContractInit 初始化租赁合同对象
     * @return 校验错误信息
     */
	private String checkAssetBookPeriodAndSysSwitchDate(DynamicObject leaseContractInit) {
		long orgId = leaseContractInit.getDynamicObject("org").getLong("id");
		Date sysSwitchDate = leaseContractInit.getDate("sysswitchdate"); // 系统切换日
		
		DynamicObject mainBook = FaUtils.getMainBookDyByOrg(orgId);
		// 核算组织的主账簿为空时，不可以下推法卡
		if (mainBook == null) {
			return ResManager.loadKDString("请先创建核算组织的主账簿。",
					"FaLeaseContractInitPushValidator_2", "fi-fa-opplugin", new Object[0]);
		}
		String status = mainBook.getString("status");
		// sysswitchdate and the book's startperiod are used without null checks, so both must be
		// set.
		DynamicObject enablePeriod = mainBook.getDynamicObject("startperiod");
		Date enablePeriodBeginDate = enablePeriod.getDate("begindate");
		Date enablePeriodEndDate = enablePeriod.getDate("enddate");
		// 系统切换日小于主账簿的启用开始日期时，不可以下推法卡
		if (sysSwitchDate.before(enablePeriodBeginDate)) {
			return ResManager.loadKDString("系统切换日不能早于对应核算组织资产主账簿的启用期间。",
					"FaLeaseContractInitPushValidator_3", "fi-fa-opplugin", new Object[0]);
		}
		// Status C marks a book whose initialization has ended, so its current period also counts.
		if (BillStatus.C.name().equals(status)) { // 启用状态
			DynamicObject currentPeriod = mainBook.getDynamicObject("curperiod");
			Date currentPeriodBeginDate = currentPeriod.getDate("begindate");
			Date currentPeriodEndDate = currentPeriod.getDate("enddate");
			// Both ends are inclusive, so switch dates on the first or last day of the enable
			// period fall in this branch.
			if ((enablePeriodBeginDate.compareTo(sysSwitchDate) <= 0)
					&& (enablePeriodEndDate.compareTo(sysSwitchDate) >= 0)) {
				return ResManager.loadKDString("系统切换日为账簿启用期间，但对应账簿已结束初始化，不能下推。",
						"FaLeaseContractInitPushValidator_4", "fi-fa-opplugin", new Object[0]);
			} else if (((sysSwitchDate.after(enablePeriodEndDate))
							&& (sysSwitchDate.before(currentPeriodBeginDate)))
						|| (sysSwitchDate.after(currentPeriodEndDate))) {
				return ResManager.loadKDString("系统切换日不在当前账簿期间，不能下推。",
						"FaLeaseContractInitPushValidator_5", "fi-fa-opplugin", new Object[0]);
			}
		} else if (sysSwitchDate.after(enablePeriodEndDate)) {
			return ResManager.loadKDString("系统切换日不在当前账簿期间，不能下推。",
					"FaLeaseContractInitPushValidator_5", "fi-fa-opplugin", new Object[0]);
		}
		return null;
	}
}

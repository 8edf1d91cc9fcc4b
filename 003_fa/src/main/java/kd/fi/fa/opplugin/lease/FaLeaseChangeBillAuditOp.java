/*
 * Processes the audit of lease change bills inside the operation transaction. It first fills each
 * bill's amortization date and period from its organization's lease initialization, then hands the
 * bills to LeaseChangeHandler. It then checks that each contract's settled rent still equals its
 * unpaid planned rent, and finally decides which bills get push status B. The steps share only the
 * bill objects, so the amortization fields written first are present on the bills in every later
 * step. A failed check throws KDBizException, which stops the audit.
 */
package kd.fi.fa.opplugin.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.lease.InterestAmortizeSchema;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;
import kd.fi.fa.business.lease.utils.LeaseChangeUtil;
import kd.fi.fa.business.pclock.AbstractPcLockOperationServicePlugIn;
import kd.fi.fa.business.pclock.PcLockConfigBillNoConstants;
import kd.fi.fa.business.utils.FaFindPeriodHelper;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

public class FaLeaseChangeBillAuditOp extends AbstractPcLockOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the bill fields the steps below read or write so the operation loads them;
        // amortizationdate, amortizationperiod and pushstatus are written during the transaction.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("leasecontract");// 租赁合同
        fieldKeys.add("effectivedate");// 生效日期
        fieldKeys.add("changeitems");// 变更项目
        fieldKeys.add("changebakcontract");// 租赁合同快照
        fieldKeys.add("befcontract");
        fieldKeys.add("aftcontract");
        fieldKeys.add("amortizationdate");
        fieldKeys.add("pushstatus");
        fieldKeys.add("amortizationperiod");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FaLeaseChangeBillAuditValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The order matters: amortization date and period are filled before the handler runs, the
        // rent check runs after it so it sees whatever the handler changed, and push status is
        // decided last.
        super.beginOperationTransaction(e);
        setAmortizationDate(e.getDataEntities());
        new LeaseChangeHandler(e.getDataEntities()).handle();
        checkLeaseLiabOriAftChg(e);
        setLeaseChangePushStatus(e.getDataEntities());
    }

    /**
     * 是否推送生成变动事务（标记已生效）
     */
    private void setLeaseChangePushStatus(DynamicObject[] dataEntities) {
        // 豁免合同-标记已生效
        // 纯调整租赁付款计划-标记已生效
        // 存在变更映射的变动项目-标记待生成
        DynamicObjectCollection existsMappings =
                QueryServiceHelper.query("fa_change_map", "leasechgitem",
                        new QFilter[]{new QFilter(Fa.dot("leasechgitem", "number"), "not in",
                                Arrays.asList("payruleentryentity", "leaseenddate"))});
        // Ids of change items that have a change mapping, with the pay-rule and lease-end-date
        // items excluded by the query; a bill none of whose change items is in this set counts as
        // having no mapped change.
        Set<Long> existsMappingLeaseChgItems =
                existsMappings.stream().map(v -> v.getLong("leasechgitem")).collect(Collectors.toSet());

        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDynamicObject("leasecontract");// 租赁合同
            boolean isExempt = dynamicObject.getBoolean("isexempt");
            // Exempt contracts always get status B, whatever was changed.
            if (isExempt) {
                dataEntity.set("pushstatus", "B");
                continue;
            }
            // item1 is true only when the change is limited to pay rule and/or lease end date;
            // item2 then means the values are unchanged, but when those fields are mixed with
            // others it means some value changed, so the two branches below read it with opposite
            // sense.
            Tuple<Boolean, Boolean> tuple = checkChangePayRuleOrEndDateAndValue(dataEntity);
            boolean onlyPayRuleOrEndDateChange = tuple.item1;
            boolean valueChange = tuple.item2;
            // Only pay rule or end date changed: B when the compared values (lease assets and/or
            // depremonths) are unchanged; otherwise pushstatus is left as it was.
            if (onlyPayRuleOrEndDateChange) {
                if (valueChange) {
                    dataEntity.set("pushstatus", "B");
                }
            } else {
                // 其他变更：不存在变更映射的变动项目时，标记已生效
                if (!valueChange && checkLeaseChangeMapAssetChange(dataEntity, existsMappingLeaseChgItems)) {
                    dataEntity.set("pushstatus", "B");
                }
            }
        }
    }

    /**
     * Returns true when none of the bill's change item base data ids is in the mapped set; a bill
     * with no change items also returns true.
     */
    private static boolean checkLeaseChangeMapAssetChange(DynamicObject bill,
                                                          Set<Long> existsMappingLeaseChgItems) {
        DynamicObjectCollection leaseChangeItemCollection = bill.getDynamicObjectCollection("changeitems");
        Set<Long> leaseChangeItemSet =
                leaseChangeItemCollection.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toSet());
        return Collections.disjoint(leaseChangeItemSet, existsMappingLeaseChgItems);
    }

    /**
     * 是否变更了付款规则、租赁终止日
     */
    private static Tuple<Boolean, Boolean> checkChangePayRuleOrEndDateAndValue(DynamicObject bill) {
        // Examples: {payruleentryentity} gives (true, lease assets equal); {leaseenddate} gives
        // (true, depremonths equal); both together give (true, both equal); pay rule plus another
        // field gives (false, either differs); a single other field or no field gives (false,
        // false).
        Set<String> changeFields = LeaseChangeUtil.getChangeFields(bill);
        if (changeFields.size() == 1) {
            String changeField = changeFields.stream().findFirst().get();
            if ("payruleentryentity".equals(changeField)) {
                return new Tuple<>(true, checkAssetsValueNoChange(bill));
            } else if ("leaseenddate".equals(changeField)) {
                return new Tuple<>(true, checkDepMonthsValueNoChange(bill));
            }
        } else if (changeFields.size() == 2 && changeFields.contains("payruleentryentity") &&
                changeFields.contains("leaseenddate")) {
            return new Tuple<>(true, checkAssetsValueNoChange(bill) && checkDepMonthsValueNoChange(bill));
        } else if (changeFields.contains("payruleentryentity") || changeFields.contains("leaseenddate")) {
            return new Tuple<>(false, !checkAssetsValueNoChange(bill) || !checkDepMonthsValueNoChange(bill));
        }
        return new Tuple<>(false, false);
    }

    private static Boolean checkAssetsValueNoChange(DynamicObject bill) {
        DynamicObject befContract = bill.getDynamicObject("befcontract");
        DynamicObject aftContract = bill.getDynamicObject("aftcontract");
        // Missing lease assets count as zero and compareTo ignores scale, so 5.0 equals 5.00 and
        // null equals 0.
        BigDecimal befLeaseAssets =
                befContract.getBigDecimal("leaseassets") == null ? BigDecimal.ZERO : befContract.getBigDecimal(
                        "leaseassets");
        BigDecimal aftLeaseAssets =
                aftContract.getBigDecimal("leaseassets") == null ? BigDecimal.ZERO : aftContract.getBigDecimal(
                        "leaseassets");
        return befLeaseAssets.compareTo(aftLeaseAssets) == 0;
    }

    /**
     * Compares the depremonths values of the before and after contracts as plain ints.
     */
    private static Boolean checkDepMonthsValueNoChange(DynamicObject bill) {
        DynamicObject befContract = bill.getDynamicObject("befcontract");
        DynamicObject aftContract = bill.getDynamicObject("aftcontract");
        int befDepReMonths = befContract.getInt("depremonths");
        int aftDepReMonths = aftContract.getInt("depremonths");
        return befDepReMonths == aftDepReMonths;
    }

    @Override
    protected void setPcLockCofig() {
        // Each of the lease change operations in this package registers this same lock
        // configuration key in the inherited list.
        super.pcLockCofigBillNoList.add(PcLockConfigBillNoConstants.FA_LEASE_CHANGE_DEFAULT_CONFIG);
    }

    private void checkLeaseLiabOriAftChg(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Collects contracts whose organization uses interest amortize schema B, with A as the
        // default when the parameter is unset; these are skipped below only if the contract is
        // also exempt.
        Set<Long> interestByMonthContractIds = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject org = dataEntity.getDynamicObject("org");
            String interestAmortizeSchema = SystemParamHelper.getStringParam("interest_amortize_schema",
                    (Long) org.getPkValue(), InterestAmortizeSchema.A.name());
            if (InterestAmortizeSchema.B.name().equals(interestAmortizeSchema)) {
                interestByMonthContractIds.add(dataEntity.getDynamicObject("leasecontract").getLong("id"));
            }
        }
        Object[] leaseContractPks = Arrays.stream(e.getDataEntities())
                .map(v -> v.getDynamicObject("leasecontract").getPkValue()).toArray();
        QFilter contractFilter = new QFilter("id", "in", leaseContractPks);
        String contractFields =
                Fa.comma("id", "number", "sourcetype", "initconfirmdate", "sysswitchdate",
                        Fa.dot("payplanentryentity", "planpaydate"),
                        Fa.dot("payplanentryentity", "unpaidrent"), "isexempt");
        // The query flattens pay plan entries, so each row is one pay plan line of a contract, and
        // grouping by id below gives each contract its list of lines.
        DynamicObjectCollection contractList =
                QueryServiceHelper.query("fa_lease_contract", contractFields, contractFilter.toArray());
        // Contracts that are both exempt and under schema B are dropped here, so their rent is
        // never checked.
        Map<Long, List<DynamicObject>> leaseContractMap =
                contractList.stream().filter(
                                contract -> !(interestByMonthContractIds.contains(contract.getLong("id")) &&
                                        contract.getBoolean("isexempt")))
                        .collect(Collectors.groupingBy(v -> v.getLong("id")));

        // Nothing is left to check.
        if (leaseContractMap.size() == 0) {
            return;
        }
        QFilter rentSettleFilter = new QFilter("leasecontract", "in", leaseContractMap.keySet());
        String rentSettleFields = Fa.comma("leasecontract", "rent");
        DynamicObjectCollection rentSettleList =
                QueryServiceHelper.query("fa_lease_rent_settle", rentSettleFields, rentSettleFilter.toArray());
        // Only contracts that have rent settlement rows are compared; a contract without any is
        // skipped by the loop below.
        Map<Long, List<DynamicObject>> groupRentSettle =
                rentSettleList.stream().collect(Collectors.groupingBy(v -> v.getLong("leasecontract")));

        for (Map.Entry<Long, List<DynamicObject>> entry : groupRentSettle.entrySet()) {
            Long contractId = entry.getKey();
            // Sums rent over all settlement rows of the contract, e.g. rows of 100 and 250 give
            // 350, which must equal the unpaid rent total of its pay plan lines exactly.
            BigDecimal sumRent =
                    entry.getValue().stream().<BigDecimal>map(v -> v.getBigDecimal("rent")).reduce(BigDecimal.ZERO,
                            BigDecimal::add);
            List<DynamicObject> plainContract = leaseContractMap.get(contractId);
            if (plainContract == null) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("根据合同id“%s”未找到合同对象。", "FaLeaseChangeBillAuditOp_0",
                                "fi-fa-opplugin"), contractId));
            }
            // 该租赁合同起算日及之后的付款计划未付租金之和
            BigDecimal totalUnpaidRent = getTotalUnpaidRent(plainContract);
            // Any mismatch aborts the audit, reporting the contract number and both sums with
            // trailing zeros stripped.
            if (sumRent.compareTo(totalUnpaidRent) != 0) {
                String contractNumber = plainContract.get(0).getString("number");
                throw new KDBizException(String.format(
                        ResManager.loadKDString(
                                "合同“%1$s”变更后，摊销与计息的累计租金“%2$s”不等于未付租金之和“%3$s”。",
                                "FaLeaseChangeBillAuditOp_1", "fi-fa-opplugin"), contractNumber,
                        sumRent.stripTrailingZeros().toPlainString(),
                        totalUnpaidRent.stripTrailingZeros().toPlainString()));
            }
        }
    }

    private BigDecimal getTotalUnpaidRent(List<DynamicObject> plainContract) {
        if (plainContract == null || plainContract.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Header values are read from the first row, as every row in the list belongs to the same
        // contract; the start date is the initial confirmation date for source type A and the
        // system switch date otherwise.
        String sourceType = plainContract.get(0).getString("sourcetype");
        Date initConfirmDate = plainContract.get(0).getDate("initconfirmdate");
        Date sysSwitchDate = plainContract.get(0).getDate("sysswitchdate");
        Date date =
                LeaseContractSourceType.A.name().equals(sourceType) ? initConfirmDate : sysSwitchDate;
        BigDecimal totalUnpaidRent = BigDecimal.ZERO;
        for (DynamicObject contract : plainContract) {
            Date planPayDate = contract.getDate(Fa.dot("payplanentryentity", "planpaydate"));
            // Lines planned before the start date are skipped, e.g. unpaid rents 100, 200 and 300
            // where only the first is earlier give 500.
            if (DateUtil.compareDate(planPayDate, date) < 0) {
                continue;
            }
            BigDecimal unpaidRent =
                    contract.getBigDecimal(Fa.dot("payplanentryentity", "unpaidrent"));
            totalUnpaidRent = totalUnpaidRent.add(unpaidRent);
        }
        return totalUnpaidRent;
    }

    private void setAmortizationDate(DynamicObject[] dataEntities) {
        // Organization ids come from each bill's lease contract, not from the bill itself.
        List<Long> orgIdList = new ArrayList<>(dataEntities.length);
        for (DynamicObject bill : dataEntities) {
            DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
            long orgId = leaseContract.getLong(Fa.id("org"));
            orgIdList.add(orgId);
        }
        QFilter filter = new QFilter("org", "in", orgIdList);
        // 获取核算组织对应的当前期间的开始日期
        Map<Object, DynamicObject> leaseInitMap = BusinessDataServiceHelper.loadFromCache(
                EntityMetadataCache.getDataEntityType("fa_lease_init"),
                filter.toArray());
        // Keyed by organization: the begin date of the lease initialization's current period and
        // its period type id; if several records share an organization, the last one read wins.
        Map<Long, Date> beginDateMap = new HashMap<>(leaseInitMap.size());
        Map<Long, Long> orgId2PeriodTypeIdMap = new HashMap<>(12);
        for (DynamicObject leaseInit : leaseInitMap.values()) {
            long orgId = leaseInit.getLong(Fa.id("org"));
            DynamicObject curPeriod = leaseInit.getDynamicObject("curperiod");
            Date beginDate = curPeriod.getDate("begindate");
            beginDateMap.put(orgId, beginDate);
            orgId2PeriodTypeIdMap.put(leaseInit.getLong("org.id"), leaseInit.getLong("periodtype.id"));
        }
        for (DynamicObject bill : dataEntities) {
            DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
            long orgId = leaseContract.getLong(Fa.id("org"));
            Date curPeriodBeginDate = beginDateMap.get(orgId);
            // A bill whose contract organization has no lease initialization stops the whole
            // audit.
            if (curPeriodBeginDate == null) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                                "合同[%s]对应的核算组织尚未进行租赁初始化，请先初始化。", "FaLeaseChangeBillAuditOp_2", "fi-fa-opplugin"),
                        leaseContract.getString("number")));
            }
            Date effectiveDate = bill.getDate("effectivedate"); // 生效日期
            // The amortization date is the later of the effective date and the current period
            // begin date, so a change effective before the current period starts is amortized from
            // that period's start.
            if (DateUtil.compareDate(effectiveDate, curPeriodBeginDate) < 0) {
                bill.set("amortizationdate", curPeriodBeginDate);
            } else {
                bill.set("amortizationdate", effectiveDate);
            }
        }

        // One period helper per period type, reused by every bill whose organization has that
        // type.
        Map<Long, FaFindPeriodHelper> typeId2HelperMap = new HashMap<>(12);
        for (DynamicObject bill : dataEntities) {
            // The period type is looked up by the bill's own org id.
            Long orgId = bill.getLong("org.id");
            Long periodTypeId = orgId2PeriodTypeIdMap.get(orgId);
            FaFindPeriodHelper helper = typeId2HelperMap.get(periodTypeId);
            if (helper == null) {
                helper = new FaFindPeriodHelper(periodTypeId);
                typeId2HelperMap.put(periodTypeId, helper);
            }
            Date amortizationdate = bill.getDate("amortizationdate");
            Long amortizationPeriodId = helper.findPeriodIdByDate(amortizationdate);
            // A period id of 0 means no period covers the amortization date, and the audit fails
            // asking for accounting periods to be maintained.
            if (amortizationPeriodId == 0L) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                                "摊销日期“%s”找不到对应的期间，请先维护会计期间。",
                                "FaLeaseChangeBillAuditOp_3", "fi-fa-opplugin"),
                        DateUtil.formatToString(amortizationdate)));
            }
            bill.set("amortizationperiod", amortizationPeriodId);
        }
    }

}

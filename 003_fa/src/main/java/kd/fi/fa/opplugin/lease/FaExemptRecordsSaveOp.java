/*
 * Validates and applies hand-edited lease-liability payments on the exempt-records form of a
 * terminated, exempt lease contract. The validator compares each entry row's new amount with a
 * cached or stored one. It accepts a change only in the termination period, only for periods
 * without vouchers, and only for entries in the latest-data set. It serializes the accepted
 * updates and per-key rent differences into operation option variables.
 * beforeExecuteOperationTransaction then stamps modifier and modify time on the accepted rows, and
 * beginOperationTransaction reads the same variables to batch-update interest detail entries and
 * rent settlement rows, so both later phases depend on the validator having run first in the same
 * operation.
 */
package kd.fi.fa.opplugin.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.Fa;

/**
 * description: 豁免记录表的保存操作插件
 *
 */
public class FaExemptRecordsSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Option-variable keys that carry the validator's results to the later transaction phases; the
     * writer and the readers must use the same constants.
     */
    private static final String INTEREST_DETAIL_UPDATE_KEY = "interestDetailUpdateKey";
    private static final String EXEMPT_RECORDS_UPDATE_KEY = "exepmtRecordUpdateKey";
    private static final String LEASE_RENT_SETTLE_UPDATE_KEY = "leaseRentSettleUpdateKey";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // Contract and termination period come from option variables set by the caller; a
                // missing one aborts validation with an exception instead of per-entity errors.
                String contractIdStr = getOption().getVariableValue("leaseContractId");
                String periodIdStr = getOption().getVariableValue("amortizationPeriodId");
                if (StringUtils.isEmpty(contractIdStr) || StringUtils.isEmpty(periodIdStr)) {
                    throw new KDBizException("ContractId or periodId is empty !");
                }
                Long contractId = Long.valueOf(contractIdStr);

                // 检查合同是否是终止的豁免合同
                QFilter idFilter = new QFilter("id", "=", contractId);
                QFilter bizStatusFilter = new QFilter("bizstatus", "=", LeaseContractBizStatus.B.name());
                QFilter exemptFilter = new QFilter("isexempt", "=", Boolean.TRUE);
                // Only a contract that is exempt and in bizstatus B passes.
                boolean exists = QueryServiceHelper.exists("fa_lease_contract", new QFilter[] {idFilter, bizStatusFilter, exemptFilter});
                // On failure every entity gets the same error and the method returns before any
                // option variable is written.
                if (!exists) {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("合同不是终止的豁免合同，请通过租赁变更功能修改租金。", "FaExemptRecordsSaveOp_0", "fi-fa-opplugin", new Object[0]));
                    }
                    return;
                }

                Long leaseTerminationPeriodId = Long.valueOf(periodIdStr);
                // Periods whose rent settlement rows already have vouchers; edits in these periods
                // are rejected below.
                Set<Long> genVoucherPeriods = getGenVoucherPeriod(contractId);
                String leaseLiabPayAfterCacheStr = this.getOption().getVariableValue("leaseLiabPayAfterCache");
                // Maps row seq to the amount cached for that row; with no cache the map is empty
                // and every row falls back to the database lookup.
                Map<Integer, BigDecimal> leaseLiabPayAfterMap = StringUtils.isEmpty(leaseLiabPayAfterCacheStr) ? new HashMap<>(0) : (Map) SerializationUtils.deSerializeFromBase64(leaseLiabPayAfterCacheStr);
                String latestDataIdsStr = this.getOption().getVariableValue("latestDataInterestDetailEntryIds");
                // Interest detail entry ids that count as latest data; only these may be edited.
                Set<Long> latestDataIds = StringUtils.isEmpty(latestDataIdsStr) ? new HashSet<>(0) : (Set) SerializationUtils.deSerializeFromBase64(latestDataIdsStr);
                // These collections accumulate across all entities: interestDetailEntry holds [new
                // amount, entry id] parameter rows for the batch UPDATE, and leaseRentSettleMap
                // sums amount differences per contract, period and source type.
                Set<Long> updateInterestDetailIds = new HashSet<>(16);
                String message = "";
                List<Object[]> interestDetailEntry = new ArrayList<>(16);
                Map<String, BigDecimal> leaseRentSettleMap = new HashMap<>(16);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObjectCollection entryEntity = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
                    // Snapshots taken so that a rejected entity can remove only what it added
                    // itself.
                    int rowStart = interestDetailEntry.size();
                    Set<Long> idsBefore = new HashSet<>(updateInterestDetailIds);
                    Map<String, BigDecimal> settleBefore = new HashMap<>(leaseRentSettleMap);
                    for (DynamicObject entryRow : entryEntity) {
                        int seq = entryRow.getInt("seq");
                        DynamicObject period = entryRow.getDynamicObject("amortizationperiod");
                        long periodId = period.getLong("id");
                        BigDecimal leasLiabPayAfter = entryRow.getBigDecimal("leaseliabpayafter");
                        // Rows are matched to the cache by their sequence number, not by entry id.
                        BigDecimal cacheValue = leaseLiabPayAfterMap.get(seq);
                        if (cacheValue == null) {
                            // A row without a cached amount is compared with the rent it has stored.
                            cacheValue = DB.query(DBRoute.of("fi"), "SELECT fleaseliabpay FROM t_fa_interest_detail_e WHERE FENTRYID = ?",
                                    new Object[] {entryRow.getLong("interestdetaileid")}, rs -> rs.next() ? rs.getBigDecimal(1) : null);
                        }
                        // Unchanged rows are skipped before any rule check, so an unchanged row in
                        // another period never raises an error.
                        if (cacheValue != null && cacheValue.compareTo(leasLiabPayAfter) == 0) {
                            continue;
                        }
                        long interestDetailEntryId = entryRow.getLong("interestdetaileid");
                        // The first failing rule sets message and breaks, so later rows of the
                        // same entity are not examined.
                        if (!leaseTerminationPeriodId.equals(periodId)) {
                            message = ResManager.loadKDString("非终止当期的数据不支持修改。", "FaExemptRecordsSaveOp_1", "fi-fa-opplugin", new Object[0]);
                            break;
                        }
                        if (genVoucherPeriods.contains(periodId)) {
                            message = ResManager.loadKDString("对应摊销期间的摊销与计息已生成凭证，不可修改。", "FaExemptRecordsSaveOp_2", "fi-fa-opplugin", new Object[0]);
                            break;
                        }
                        if (!latestDataIds.contains(interestDetailEntryId)) {
                            message = ResManager.loadKDString("来源类型不是新增或终止冲销或者不是最新数据，不可修改。", "FaExemptRecordsSaveOp_3", "fi-fa-opplugin", new Object[0]);
                            break;
                        }
                        Object[] interestDetailEntryRow = new Object[2];
                        interestDetailEntryRow[0] = leasLiabPayAfter;
                        interestDetailEntryRow[1] = interestDetailEntryId;
                        interestDetailEntry.add(interestDetailEntryRow);
                        updateInterestDetailIds.add(interestDetailEntryId);
                        String sourceType = entryRow.getString("sourcetype");
                        //Map<String,租赁id,期间,摊销来源>
                        String key = contractId + "," + periodId + "," + sourceType;
                        // Example: old 100, new 120 gives 20; a second row with the same key going
                        // from 50 to 45 adds -5, leaving 15. With no old amount at all, the full
                        // new amount is used as the difference.
                        BigDecimal value = cacheValue == null ? leasLiabPayAfter : leasLiabPayAfter.subtract(cacheValue);
                        BigDecimal existValue = leaseRentSettleMap.get(key);
                        if (existValue == null) {
                            leaseRentSettleMap.put(key, value);
                        } else {
                            leaseRentSettleMap.put(key, value.add(existValue));
                        }
                    }
                    // Rollback example: row A is accepted, then row B is rejected; A's parameter
                    // row is removed from rowStart onward, its id dropped by retainAll, and the
                    // settle map restored, so a partly valid entity contributes nothing while
                    // earlier entities keep their rows.
                    if (!StringUtils.isEmpty(message)) {
                        addErrorMessage(dataEntity, message);
                        interestDetailEntry.subList(rowStart, interestDetailEntry.size()).clear();
                        updateInterestDetailIds.retainAll(idsBefore);
                        leaseRentSettleMap.clear();
                        leaseRentSettleMap.putAll(settleBefore);
                        // Cleared so the next entity starts without an error.
                        message = "";
                    }
                }
                // Stored as Base64 strings because option variables hold strings;
                // beginOperationTransaction and beforeExecuteOperationTransaction deserialize
                // them.
                this.getOption().setVariableValue(INTEREST_DETAIL_UPDATE_KEY, SerializationUtils.serializeToBase64(interestDetailEntry));
                this.getOption().setVariableValue(EXEMPT_RECORDS_UPDATE_KEY, SerializationUtils.serializeToBase64(updateInterestDetailIds));
                this.getOption().setVariableValue(LEASE_RENT_SETTLE_UPDATE_KEY, SerializationUtils.serializeToBase64(leaseRentSettleMap));

            }
        });
    }

    /**
     * description: 获得已经生成凭证的期间
     *
     * @param contractId 租赁合同id
     * @return java.util.Set<java.lang.Long>
     */
    private Set<Long> getGenVoucherPeriod(Object contractId) {
        QFilter contractIdFilter = new QFilter("leasecontract", "=", contractId);
        // Reads every rent settlement row of the contract, keeping its id and period.
        DynamicObjectCollection leaseRentSettles = QueryServiceHelper.query("fa_lease_rent_settle", Fa.comma(new String[]{"id", "amortizationperiod"}), new QFilter[]{contractIdFilter});
        Map<Long, Long> idPeriodMap = new HashMap<>(leaseRentSettles.size());
        List<String> ids = new ArrayList<>(leaseRentSettles.size());
        for (DynamicObject leaseRentSettle : leaseRentSettles) {
            long id = leaseRentSettle.getLong("id");
            long periodId = leaseRentSettle.getLong("amortizationperiod");
            idPeriodMap.put(id, periodId);
            ids.add(String.valueOf(id));
        }
        // Ids are passed as strings; the returned set holds the ids that already have vouchers.
        Set<Long> ids4HaveVouncher = FaDepreUtil.getIds4HaveVouncher(ids, "fa_lease_rent_settle");
        Set<Long> haveVoucherPeriods = new HashSet<>(ids4HaveVouncher.size());
        if (ids4HaveVouncher.size() > 0) {
            // Maps each vouchered settlement id back to its period; with no settlement rows or no
            // vouchers the result is an empty set.
            for (Map.Entry<Long, Long> entry : idPeriodMap.entrySet()) {
                if (ids4HaveVouncher.contains(entry.getKey())) {
                    haveVoucherPeriods.add(entry.getValue());
                }
            }
        }
        return haveVoucherPeriods;
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String updateInterestDetailIdsStr = this.getOption().getVariableValue(EXEMPT_RECORDS_UPDATE_KEY);
        // Ids accepted by the validator; rows of rejected entities were already removed from this
        // set.
        Set<Long> updateInterestDetailIds = StringUtils.isEmpty(updateInterestDetailIdsStr) ? new HashSet<>(0) : (Set) SerializationUtils.deSerializeFromBase64(updateInterestDetailIdsStr);
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // The user and the timestamp are fetched once, so every stamped row gets the same modifier
        // and modify time.
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[]{new QFilter("id", "=", currentUserId)});
        //保存时的当前时间
        Date now = new Date();
        //单据对象数组
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            //取出租金变更分录集合
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            //遍历租金变更分录，给修改过的分录的修改人、修改时间赋值
            for (DynamicObject entryRow : entryEntity) {
                // Only rows whose amount was accepted for update are stamped; others keep their
                // previous modifier and time.
                if (!updateInterestDetailIds.contains(entryRow.getLong("interestdetaileid"))) {
                    continue;
                }
                entryRow.set("modifier", user);
                //当前时间赋值给修改时间
                entryRow.set("modifytime", now);
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String interestDetailStr = this.getOption().getVariableValue(INTEREST_DETAIL_UPDATE_KEY);
        String leaseRentSettleStr = this.getOption().getVariableValue(LEASE_RENT_SETTLE_UPDATE_KEY);
        // Both variables are written only at the end of the validator, so an early return there
        // for a non-exempt contract leads to this exception.
        if (StringUtils.isEmpty(interestDetailStr) || StringUtils.isEmpty(leaseRentSettleStr)) {
            throw new KDBizException("InterestDetail or leaseRentSettle is empty !");
        }
        List<Object[]> interestDetailEntry = StringUtils.isEmpty(interestDetailStr) ? new ArrayList<>(0) : (List) SerializationUtils.deSerializeFromBase64(interestDetailStr);
        if (interestDetailEntry.size() > 0) {
            String updateSql = "UPDATE t_fa_interest_detail_e SET fleaseliabpay = ? WHERE FENTRYID = ?";
            // Each Object[] fills the two placeholders in order: new amount first, then entry id.
            DB.executeBatch(DBRoute.of("fi"), updateSql, interestDetailEntry);
        }

        Map<String, BigDecimal> leaseRentSettleMap = StringUtils.isEmpty(leaseRentSettleStr) ? new HashMap<>(0) : (Map) SerializationUtils.deSerializeFromBase64(leaseRentSettleStr);
        if (leaseRentSettleMap.size() > 0) {
            List<Object[]> leaseRentSettleList = new ArrayList<>(16);
            String contractIdStr = this.getOption().getVariableValue("leaseContractId");
            QFilter[] filters = {new QFilter("leasecontract", "=", Long.valueOf(contractIdStr))};
            // All settlement rows of the contract are read, with their current rent, so the summed
            // difference can be added to it.
            DynamicObjectCollection leaseRentSettles = QueryServiceHelper.query("fa_lease_rent_settle", Fa.comma(new String[]{"id", "amortizationperiod", "sourcetype", "rent"}), filters);
            //Set<合同Id,期间,来源类型>
            Set<String> updated = new HashSet<>(leaseRentSettles.size());
            for (DynamicObject leaseRentSettle : leaseRentSettles) {
                long period = leaseRentSettle.getLong("amortizationperiod");
                String sourceType = leaseRentSettle.getString("sourcetype");
                // Built from contractIdStr, the same option variable the validator parsed, so the
                // key lines up with leaseRentSettleMap entries.
                String key = contractIdStr + "," + period + "," + sourceType;
                // When several settlement rows share a key, only the first one returned receives
                // the difference, so it is never applied twice.
                if (updated.contains(key)) {
                    continue;
                }
                BigDecimal diff = leaseRentSettleMap.get(key);
                if (diff != null) {
                    Object[] leaseRentSettleUpdate = new Object[2];
                    BigDecimal rent = leaseRentSettle.getBigDecimal("rent");
                    // Example: rent 300 with a summed difference of 15 is written as 315; a
                    // negative difference lowers the rent.
                    leaseRentSettleUpdate[0] = rent.add(diff);
                    leaseRentSettleUpdate[1] = leaseRentSettle.getLong("id");
                    leaseRentSettleList.add(leaseRentSettleUpdate);
                    updated.add(key);
                }
            }
            String updateSql = "UPDATE t_fa_lease_rent_settle SET frent = ? WHERE fid = ?";
            // Runs even when no key matched, in which case the parameter list is empty.
            DB.executeBatch(DBRoute.of("fi"), updateSql, leaseRentSettleList);
        }

    }

}

/*
 * Terminates a batch of lease contracts as one unit of work. The contracts named in the parameters
 * are loaded once into contract4Save, keyed by id. Every later step reads and edits those same
 * objects, and they are saved together near the end. Under a PC lock on all loaded contracts and
 * inside one transaction, the handler generates clear bills, renewal contracts and reversing rent
 * settlements. It then writes status, termination date, clear bill and liability balances onto the
 * contracts and the clear bill entry table, saves the contracts, and records each termination. The
 * lock is released in finally whether or not the work succeeds.
 */
package kd.fi.fa.business.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.clear.ClearBillGenerateFacade;
import kd.fi.fa.business.enums.lease.InterestDetailSourceType;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.lease.convert.AbstractLeaseContractConverter;
import kd.fi.fa.business.lease.convert.LeaseContract2LeaseContractConverter;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.model.LeaseTerminationParam;
import kd.fi.fa.business.pclock.PcLockUtils;
import kd.fi.fa.business.pclock.inter.PcParentLock;
import kd.fi.fa.business.pclock.po.PcParentLockParameter;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;
import kd.fi.fa.po.GenInterestDetailParamPo;

public class LeaseTerminationHandler {

    private static final Log logger = LogFactory.getLog(LeaseTerminationHandler.class);

    /**
     * One entry per contract to terminate. Each step iterates this list and looks up the loaded
     * contract by getContractId, so every id must have been loaded by prepareContractDate.
     */
    private final List<LeaseTerminationParam> params;

    /**
     * Loaded contracts keyed by id and shared by all steps, so edits made by one step are kept and
     * saved by the single save inside handle. For example, writeBackSrcContract sets
     * renewalcontractid here.
     */
    private final Map<Long, DynamicObject> contract4Save = new HashMap<>(16);

    public LeaseTerminationHandler(List<LeaseTerminationParam> params) {
        this.params = params;
    }

    /**
     * The steps run in a fixed order. Clear bills must exist before updateLeaseContractBaseInfo
     * looks them up by srcbill. That method must fill the balance fields before
     * updateClearEntryBalanceInfo copies them. The contract save comes before the termination
     * records are written.
     */
    public void handle() {
        this.prepareContractDate();

        Collection<DynamicObject> collection = this.contract4Save.values();

        PcParentLockParameter parentLockParameter = null;
        // The lock covers every loaded contract. If taking it throws, parentLockParameter stays
        // null and finally releases nothing.
        try {
            // 进行PC锁定
            parentLockParameter = LeaseTerminationPcLockServiceUtils.getPcLockTryLock(collection);
            // All generating, updating and saving share this transaction, so a failure in any step
            // rolls back the earlier ones as well.
            try (TXHandle h = TX.required()) {
                try {
                    this.generateClearBill();

                    this.generateRenewalContract();

                    this.generateReversalRentSettle();

                    this.updateLeaseContractBaseInfo();

                    this.updateClearEntryBalanceInfo();

                    // 保存租赁合同
                    OperationResult result = OperationServiceHelper.executeOperate("save",
                            "fa_lease_contract", this.contract4Save.values().toArray(new DynamicObject[0]),
                            OperateOption.create());
                    FaCommonUtils.handleOperationResult(result);

                    this.generateTerminationRecords();
                } catch (Throwable e) {
                    // 异常事务标记回滚
                    h.markRollback();
                    // The transaction is already marked for rollback. The error is logged and
                    // rethrown, so the outer catch logs it again and finally still releases the
                    // lock.
                    logger.error("handle", e);
                    throw e;
                }
            }
        } catch (Exception e) {
            logger.error("PcLockOperationServiceHelper", e);
            throw e;
        } finally {
            // 进行唯一锁 P锁 的释放
            // 不管结果如何都要释放锁
            if (parentLockParameter != null) {
                // 释放锁
                PcParentLockParameter parentunLockParameter = LeaseTerminationPcLockServiceUtils.getPcParentUnLockParameter(parentLockParameter);
                // The release reuses the lock parameter, rewritten by getPcParentUnLockParameter
                // into a holder-to-no-holder transition, so exactly the contracts that were locked
                // are unlocked.
                PcParentLock pcParentUnLock = PcLockUtils.createParentLock(parentunLockParameter);
                pcParentUnLock.unlock();
            }
        }
    }

    /**
     * Copies each contract's liability balances onto its clear bill's detail row with a batch
     * update keyed on the clear bill id. It reads values that updateLeaseContractBaseInfo has just
     * set in memory, before the contracts are saved.
     */
    private void updateClearEntryBalanceInfo() {
        if (this.contract4Save == null || this.contract4Save.isEmpty()) {
            return;
        }

        List<Object[]> paramList = new ArrayList<>(this.contract4Save.size());
        for (DynamicObject contract : this.contract4Save.values()) {
            Long clearBillId = contract.getLong(Fa.id("clearbill"));
            BigDecimal leaseLiabOriBalance = contract.getBigDecimal("leaseliaboribalance");
            // A missing balance counts as zero, so a contract without a computed balance writes
            // zeros rather than nulls.
            if (leaseLiabOriBalance == null) {
                leaseLiabOriBalance = new BigDecimal("0");
            }
            BigDecimal leaseLiabBalance = contract.getBigDecimal("leaseliabbalance");
            if (leaseLiabBalance == null) {
                leaseLiabBalance = new BigDecimal("0");
            }
            // The unconfirmed finance cost is the original balance minus the present balance. For
            // example, 1009 minus 1000 gives 9.
            BigDecimal unConfirmBalance = leaseLiabOriBalance.subtract(leaseLiabBalance);

            paramList.add(new Object[]{leaseLiabOriBalance, leaseLiabBalance, unConfirmBalance, clearBillId});
        }

        DB.executeBatch(DBRoute.of("fa"), "update t_fa_clrbillentry_d set fleasedebtorigin = ?,fleasedebtpresent = ?,fnoconfirmfincost = ? where fid = ?;", paramList);
    }

    /**
     * Loads all contracts in one call and indexes them by id. A contract id listed twice in params
     * ends up as one map entry.
     */
    private void prepareContractDate() {
        Object[] contractIds = this.params.stream().map(LeaseTerminationParam::getContractId).toArray();
        DynamicObject[] contracts = BusinessDataServiceHelper.load(contractIds,
                EntityMetadataCache.getDataEntityType("fa_lease_contract"));
        Stream.of(contracts).forEach(v -> {
            DynamicObject object = this.contract4Save.put(v.getLong("id"), v);
        });
    }

    /**
     * 生成清理单
     */
    private void generateClearBill() {
        for (LeaseTerminationParam param : this.params) {
            long contractId = param.getContractId();

            // 使用更新过的
            DynamicObject leaseContract = this.contract4Save.get(contractId);
            // Exempt contracts are skipped and get no clear bill from this step.
            boolean isExempt = leaseContract.getBoolean("isexempt");
            if (isExempt) {
                continue;
            }
            Date leaseTerminationDate = param.getTerminationDate();
            long changeModeId = param.getChangeModeId();
            // A new facade is created for each contract. The bill is generated from the contract
            // id, change mode and termination date, not from the in-memory contract.
            new ClearBillGenerateFacade().generateClearBillByLease(contractId, changeModeId, leaseTerminationDate);
        }
    }

    /**
     * 生成租赁延续合同
     */
    private void generateRenewalContract() {
        // Maps each contract to its renewal end date. Only contracts whose termination counts as
        // expiration against leaseenddate and that have a renewal end date are included. If none
        // qualify, the method returns without generating anything.
        Map<Object, Date> contractDateMap = new HashMap<>(this.params.size());
        for (LeaseTerminationParam param : this.params) {
            long contractId = param.getContractId();
            DynamicObject leaseContract = this.contract4Save.get(contractId);
            Date leaseEndDate = leaseContract.getDate("leaseenddate");
            Date leaseTerminationDate = param.getTerminationDate();
            boolean isExpiration = LeaseUtil.isExpirationTermination(leaseEndDate, leaseTerminationDate);
            if (!isExpiration) {
                continue;
            }
            Date renewalEndDate = param.getRenewalEndDate();
            if (renewalEndDate != null) {
                contractDateMap.put(contractId, renewalEndDate);
            }
        }
        if (contractDateMap.isEmpty()) {
            return;
        }

        AbstractLeaseContractConverter converter = new LeaseContract2LeaseContractConverter(contractDateMap);
        LeaseContractGenerator generator = new LeaseContractGenerator(converter);
        List<DynamicObject> newContractList = generator.generate(true);

        // 回填旧合同
        this.writeBackSrcContract(newContractList);

        OperateOption option = OperateOption.create();
        // This save of the new contracts carries save4Renewal=true in its option, unlike the
        // contract save in handle, which uses a plain option.
        option.setVariableValue("save4Renewal", "true");

        // 保存租赁合同
        OperationResult result = OperationServiceHelper.executeOperate("save",
                "fa_lease_contract", newContractList.toArray(new DynamicObject[0]),
                option);
        FaCommonUtils.handleOperationResult(result);
    }

    /**
     * 冲回结算单
     */
    private void generateReversalRentSettle() {
        // 提前筛选出存在租金结算单据的合同
        Set<Object> contractIds = this.params.stream().map(LeaseTerminationParam::getContractId).collect(Collectors.toSet());
        QFilter rentSettleFilter = new QFilter("leasecontract", "in", contractIds);
        Set<Long> hasRentSettleContractIds = new HashSet<>(contractIds.size());
        try (DataSet rentSettleDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fa_lease_rent_settle", "leasecontract", rentSettleFilter.toArray(), null)) {
            for (Row row : rentSettleDataSet) {
                Long contractId = row.getLong("leasecontract");
                hasRentSettleContractIds.add(contractId);
            }
        }

        List<GenInterestDetailParamPo> paramPos = new ArrayList<>(this.params.size());
        for (LeaseTerminationParam param : this.params) {
            long contractId = param.getContractId();

            if (!hasRentSettleContractIds.contains(contractId)) {
                continue;
            }
            DynamicObject leaseContract = this.contract4Save.get(contractId);
            Date leaseEndDate = leaseContract.getDate("leaseenddate");
            Date leaseTerminationDate = param.getTerminationDate();
            boolean isExpiration = LeaseUtil.isExpirationTermination(leaseEndDate, leaseTerminationDate);
            // Only early terminations, meaning not expiration, of contracts that have settlements
            // get a reversal, cut at the termination date.
            if (!isExpiration) {
                paramPos.add(new GenInterestDetailParamPo(contractId).buildTerminationDate(leaseTerminationDate));
            }
        }

        if (!paramPos.isEmpty()) {
            new RentSettleGenerator(paramPos).reverse();
        }
    }

    /**
     * 回填合同的业务状态、终止日期、清理单及终止时间点的租赁负债余额
     */
    private void updateLeaseContractBaseInfo() {
        // Balances exist only for non-exempt early terminations. Other contracts keep the balance
        // fields they already hold.
        Map<Long, Tuple<BigDecimal, BigDecimal>> balanceMap = this.getLeaseLiabBalance();

        // 提前加载好清理单
        Set<Object> contractIds = this.params.stream().map(LeaseTerminationParam::getContractId).collect(Collectors.toSet());
        QFilter clearBillFilter = new QFilter("srcbill", "in", contractIds);
        Map<Object, DynamicObject> clearBillMap = BusinessDataServiceHelper.loadFromCache("fa_clearbill", "srcbill", clearBillFilter.toArray());
        // Keyed by srcbill, the contract id. Collectors.toMap throws IllegalStateException if two
        // clear bills share a source contract.
        Map<Long, DynamicObject> contractClearMap = clearBillMap.values().stream().collect(Collectors.toMap(v -> v.getLong("srcbill"), v -> v));

        for (LeaseTerminationParam param : this.params) {
            long contractId = param.getContractId();

            // 使用更新过的
            DynamicObject leaseContract = this.contract4Save.get(contractId);
            Date leaseTerminationDate = param.getTerminationDate();
            // Every terminated contract gets bizstatus B, the same status the lock records for the
            // termination holder.
            leaseContract.set("bizstatus", LeaseContractBizStatus.B.name());
            leaseContract.set("leaseterminationdate", leaseTerminationDate);
            // A contract with no clear bill found, such as an exempt one skipped by
            // generateClearBill, gets null here.
            leaseContract.set("clearbill", contractClearMap.get(contractId));

            if (balanceMap.containsKey(contractId)) {
                Tuple<BigDecimal, BigDecimal> tuple = balanceMap.get(contractId);
                leaseContract.set("leaseliaboribalance", tuple.item1);
                leaseContract.set("leaseliabbalance", tuple.item2);
            }
        }
    }

    /**
     * Sets renewalcontractid on the source contract held in contract4Save rather than on the
     * srccontract reference. That way the value lands in the object that handle saves.
     */
    private void writeBackSrcContract(List<DynamicObject> newContract) {
        for (DynamicObject dyn : newContract) {
            // 回写原合同 `renewalcontractid`

            // 存在数据问题排查
            DynamicObject srcContract = dyn.getDynamicObject("srccontract");
            // A renewal contract without a source is logged and skipped instead of failing the
            // batch.
            if (srcContract == null) {
                logger.info(String.format("renewal contract【%s】: srcContract is null。", dyn.getPkValue()));
                continue;
            }
            long srcContractId = srcContract.getLong("id");
            srcContract = this.contract4Save.get(srcContractId);
            // 手工执行保存
            srcContract.set("renewalcontractid", dyn.getPkValue());
        }
    }

    /**
     * 已确认的租赁负债余额 , 即应付租金余额
     */
    private Map<Long, Tuple<BigDecimal, BigDecimal>> getLeaseLiabBalance() {
        // 租赁负债余额范围
        Map<Long, Date> terminationDateMap = new HashMap<>(this.params.size());
        // Computes, for each non-exempt early-terminated contract, the original and present lease
        // liability balance at the termination date from its interest detail rows. Contracts
        // terminating at expiration, and exempt ones, are left out.
        for (LeaseTerminationParam param : this.params) {
            long contractId = param.getContractId();

            // 使用更新过的
            DynamicObject leaseContract = this.contract4Save.get(contractId);
            Date leaseEndDate = leaseContract.getDate("leaseenddate");
            Date terminationDate = param.getTerminationDate();
            boolean isExpiration = LeaseUtil.isExpirationTermination(leaseEndDate, terminationDate);
            boolean isExempt = leaseContract.getBoolean("isexempt");
            if (!isExpiration && !isExempt) {
                terminationDateMap.put(contractId, terminationDate);
            }
        }
        Map<Long, Tuple<BigDecimal, BigDecimal>> balanceMap = new HashMap<>(terminationDateMap.size());
        // With nothing to compute, the empty map is returned without querying interest details.
        if (terminationDateMap.isEmpty()) {
            return balanceMap;
        }

        // 去掉租赁负债范围外的单据
        QFilter interestDetailFilter = new QFilter("leasecontract", "in", terminationDateMap.keySet());
        String selectFields = Fa.comma("leasecontract",
                Fa.dot("detailentry", "date"),
                Fa.dot("detailentry", "leaseliabint"),
                Fa.dot("detailentry", "endbalance"),
                Fa.dot("detailentry", "beginbalance"),
                Fa.dot("detailentry", "sourcetype"),
                Fa.dot("detailentry", "latestdata")
        );
        DynamicObject[] interestDetails = BusinessDataServiceHelper.load("fa_interest_detail", selectFields, interestDetailFilter.toArray());
        for (DynamicObject detail : interestDetails) {
            DynamicObject leaseContract = detail.getDynamicObject("leasecontract");
            Date terminationDate = terminationDateMap.get(leaseContract.getLong("id"));
            BigDecimal leaseLiabOriBalance = BigDecimal.ZERO;
            BigDecimal leaseLiabBalance = BigDecimal.ZERO;
            DynamicObjectCollection detailEntry = detail.getDynamicObjectCollection("detailentry");
            for (DynamicObject row : detailEntry) {
                Date date = row.getDate("date");
                // Rows dated before the termination date are ignored. Rows of source type B and
                // rows not flagged latestdata are skipped too, so only current rows on or after
                // termination count.
                if (DateUtil.compareDate(date, terminationDate) < 0) {
                    continue;
                }
                String sourceType = row.getString("sourcetype");
                if (InterestDetailSourceType.B.name().equals(sourceType)) {
                    continue;
                }
                boolean latestData = row.getBoolean("latestdata");
                if (!latestData) {
                    continue;
                }
                // The termination-day row sets both values: original = beginbalance +
                // leaseliabint, and present = beginbalance. Later rows add only their leaseliabint
                // to original. Example: a termination-day row with begin 1000 and interest 5, then
                // a later row with interest 4, gives original 1009 and present 1000. The
                // termination-day row assigns rather than adds, so interest summed from rows
                // visited before it is replaced.
                if (DateUtil.isSameDay(date, terminationDate)) {
                    // 取 开始余额 和 租赁负债利息 作为租赁负债余额
                    BigDecimal beginBalance = row.getBigDecimal("beginbalance");
                    leaseLiabOriBalance = beginBalance.add(row.getBigDecimal("leaseliabint"));
                    leaseLiabBalance = beginBalance;
                } else {
                    BigDecimal leaseLiabInt = row.getBigDecimal("leaseliabint");
                    leaseLiabOriBalance = leaseLiabOriBalance.add(leaseLiabInt);
                }
            }

            // If no row falls on the termination day, present stays zero and original is only the
            // later rows' interest sum. A later interest detail for the same contract overwrites
            // the earlier entry.
            balanceMap.put(leaseContract.getLong("id"), new Tuple<>(leaseLiabOriBalance, leaseLiabBalance));
        }
        return balanceMap;
    }


    /**
     * 查询租赁信息
     * 创建租赁终止操作记录
     */
    private void generateTerminationRecords() {
        // Builds one termination record per param, saves them all, then sets the rent settle bill
        // status to D for each contract in the record's amortization period.
        List<DynamicObject> termRecordsList = new ArrayList<>(this.params.size());
        Collection<DynamicObject> contracts = this.contract4Save.values();

        Set<Long> orgIdSet = contracts.stream().map(v -> v.getLong(Fa.id("org"))).collect(Collectors.toSet());
        QFilter leaseInitFilter = new QFilter("org", "in", orgIdSet);
        String selectFields = Fa.comma("org", "curperiod", "periodtype");
        Map<Object, DynamicObject> leaseInitMap = BusinessDataServiceHelper.loadFromCache("fa_lease_init", selectFields, leaseInitFilter.toArray());
        // Re-keys the lease init data by org id so each contract finds its org's current period.
        // Collectors.toMap throws if two init records share an org.
        leaseInitMap = leaseInitMap.values().stream().collect(Collectors.toMap(v -> v.getLong(Fa.id("org")), v -> v));

        Long curUserId = RequestContext.get().getCurrUserId();
        // Taken once, so every record in the batch carries the same operation time.
        Date termOperationDate = new Date();

        for (LeaseTerminationParam param : this.params) {
            long contractId = param.getContractId();
            DynamicObject contract = this.contract4Save.get(contractId);

            long orgId = contract.getLong(Fa.id("org"));
            DynamicObject leaseInit = leaseInitMap.get(orgId);
            DynamicObject curPeriod = leaseInit.getDynamicObject("curperiod");
            Date beginDate = curPeriod.getDate("begindate");
            Date endDate = curPeriod.getDate("enddate");

            Date terminationDate = param.getTerminationDate();
            Date amortizationDate;
            // The amortization date is the termination date when it falls inside the current
            // period, both ends inclusive; otherwise it is the period's begin date. Example: for a
            // period from the 1st to the 30th, a termination on the 10th gives the 10th, and a
            // termination in an earlier month gives the 1st.
            if (DateUtil.compareShortDate(terminationDate, beginDate) >= 0
                    && DateUtil.compareShortDate(terminationDate, endDate) <= 0) {
                // 属于当前期间
                amortizationDate = terminationDate;
            } else {
                // 不属于当前期间,则取期间开始日
                amortizationDate = beginDate;
            }

            // 保存租赁终止操作记录
            DynamicObject records = BusinessDataServiceHelper.newDynamicObject("fa_lease_term_records");
            records.set(Fa.id("leasecontract"), contractId);
            records.set("leaseterminationdate", terminationDate);
            records.set(Fa.id("changemode"), param.getChangeModeId());
            records.set("renewalenddate", param.getRenewalEndDate());
            records.set("amortizationdate", amortizationDate);
            records.set("amortizationperiod", curPeriod);
            records.set(Fa.id("termoperuser"), curUserId);
            records.set("termoperdate", termOperationDate);
            // A new record starts as not undone, with the undo user and undo date cleared.
            records.set("undotermination", Boolean.FALSE);
            records.set("undotermoperuser", null);
            records.set("undotermoperdate", null);
            termRecordsList.add(records);
        }
        SaveServiceHelper.save(termRecordsList.toArray(new DynamicObject[0]));

        // Maps contract id to amortization period id. Collectors.toMap throws
        // IllegalStateException if params name the same contract twice.
        Map<Long, Long> termRecordsMap = termRecordsList.stream().collect(Collectors.toMap(v -> v.getLong(Fa.id("leasecontract")), v -> v.getLong(Fa.id("amortizationperiod"))));
        // 更新计提单状态
        LeaseUtil.updateRentSettleBillStatus(termRecordsMap, "D");
    }
}

/*
 * Copies lease-liability amounts from lease contracts onto the per-period financial card rows of
 * lease-sourced asset cards, one asset-book organisation at a time. doUpgrade gathers organisation
 * ids; upgrade4Org streams the organisation's lease cards in batches of at most SIZE_ONEBATCH; and
 * handlerOneBatch turns each batch into card-to-contract info, including audited change bills.
 * That info becomes period-ranged batch updates run in a fresh transaction per batch. Any
 * exception reaches beforeExecuteSqlWithResult, which reports failure; batches already committed
 * stay committed.
 */
package kd.fi.fa.upgradeservice.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;

/**
 * Description 将"历史"存在的租赁类卡片的参与对账的租赁负债等字段进行初始化赋值
 */
public class FaLease2Frm4FinCardUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(FaLease2Frm4FinCardUpgradeService.class);

    /**
     * Rows are read into a set, so an organisation with several asset books is processed only
     * once.
     */
    private static final String QUERY_ORG_SQL = "select forgid from t_fa_assetbook;";
    /**
     * Only current cards (fisbak = '0') whose source flag is one of the two lease-contract flags
     * are selected; fsrcbillid is read as the lease contract id.
     */
    private static final String QUERY_SQL = "select fmasterid,fsrcbillid from t_fa_card_real where forgid = ? and fisbak = '0' and (fsourceflag = 'LEASECONTRACT' or fsourceflag = 'INITLEASECONTRACT');";
    /**
     * Used when a contract has no audited change: every financial row of the card gets the
     * contract's values, whatever its period.
     */
    private static final String UPDATE_NOCHG_SQL = "update t_fa_card_fin set fleasedebtorigin = ?,fleasedebtpresent = ?,fnoconfirmfinancost = ? where frealcardmasterid = ?;";
    /**
     * Rows before the first change period get the pre-change contract's values.
     */
    private static final String UPDATE_BEF_SQL = "update t_fa_card_fin set fleasedebtorigin = ?,fleasedebtpresent = ?,fnoconfirmfinancost = ? where frealcardmasterid = ? and fbizperiodid < ?;";
    /**
     * Half-open range [this change period, next change period) gets the post-change contract of
     * this change.
     */
    private static final String UPDATE_AFT_NOTLAST_SQL = "update t_fa_card_fin set fleasedebtorigin = ?,fleasedebtpresent = ?,fnoconfirmfinancost = ? where frealcardmasterid = ? and fbizperiodid >= ? and fbizperiodid < ?;";
    /**
     * From the last change period onward the last post-change contract's values apply, with no
     * upper bound.
     */
    private static final String UPDATE_AFT_LAST_SQL = "update t_fa_card_fin set fleasedebtorigin = ?,fleasedebtpresent = ?,fnoconfirmfinancost = ? where frealcardmasterid = ? and fbizperiodid >= ?;";

    /**
     * Caps how many cards go into one lookup-and-update batch, and so into one transaction.
     */
    private static final int SIZE_ONEBATCH = 50000;

    /**
     * Any exception from the whole run is caught here and turned into a failed result, with the
     * stack trace appended after a fixed error code; without an exception the result is returned
     * as constructed.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String minorVer, String upgradeVer, String dbRoute, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();

        try {
            doUpgrade();
        } catch (Exception e) {
            upgradeResult.setSuccess(false);
            upgradeResult.setErrorInfo("UPGRADE_LEASE2FRM_FINCARD_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return upgradeResult;
    }

    private void doUpgrade() {
        // A HashSet de-duplicates organisation ids returned by the asset book query.
        Set<Long> orgIds = new HashSet<>(16);
        try (DataSet dataSet = DB.queryDataSet("FaLease2Frm4FinCardUpgradeService.doUpgrade", DBRoute.of("fa"), QUERY_ORG_SQL)) {
            for (Row row: dataSet) {
                orgIds.add(row.getLong("forgid"));
            }
        }
        // With no asset book organisations there is nothing to update, so the run ends after a log
        // line.
        if (CollectionUtils.isEmpty(orgIds)) {
            log.info("当前客户暂无账簿组织数据，无需升级财务卡片租赁字段信息！");
            return;
        }
        // Organisations are handled one after another; an exception in one stops the loop and
        // skips the rest.
        for (Long orgId: orgIds) {
            upgrade4Org(orgId);
        }
    }

    /**
     * Streams one organisation's lease cards and flushes them in chunks so that the IN lists and
     * update batches stay bounded.
     */
    private void upgrade4Org(Long orgId) {
        log.info("租赁参与对账-开始处理组织[{}]下的财务卡片数据升级！", orgId);

        int size = 0;
        try (DataSet dataSet = DB.queryDataSet("FaLease2Frm4FinCardUpgradeService.upgrade4Org", DBRoute.of("fa"), QUERY_SQL, new Object[]{orgId})) {
            int i = 0;
            // Maps card master id to the contract id it came from; a repeated master id overwrites
            // its earlier entry.
            Map<Long, Long> realMasterId2ContractIdMap = new HashMap<>(SIZE_ONEBATCH);
            for (Row row : dataSet) {
                Long realMasterId = row.getLong("fmasterid");
                Long contractId = row.getLong("fsrcbillid");

                // The flush happens before adding the next row, so a full map is written only when
                // a further row exists; for example 120000 rows give batches of 50000, 50000 and
                // 20000.
                if (i == SIZE_ONEBATCH) {
                    handlerOneBatch(realMasterId2ContractIdMap);
                    realMasterId2ContractIdMap = new HashMap<>(SIZE_ONEBATCH);
                    i = 0;
                }
                realMasterId2ContractIdMap.put(realMasterId, contractId);
                i++;
                size++;
            }
            // Writes the trailing partial batch; when the row count is an exact multiple of the
            // batch size the last full batch is written here.
            if (realMasterId2ContractIdMap != null && !realMasterId2ContractIdMap.isEmpty()) {
                handlerOneBatch(realMasterId2ContractIdMap);
            }
        }
        // The count includes every row read, also cards later skipped for a missing or incomplete
        // contract.
        log.info("租赁参与对账-组织[{}]下财务卡片历史数据升级完毕，处理该组织[{}]张财务卡片数据。", orgId, size);
    }

    /**
     * Resolves a batch's contracts and change history, then writes the amounts; an empty
     * resolution means no update runs.
     */
    private void handlerOneBatch(Map<Long, Long> realMasterId2ContractIdMap) {
        // 获取卡片和合同关系映射
        Map<Long, CardRelationContractInfo> realMasterId2ContractInfoMap = getCardRelationContractInfoMap(realMasterId2ContractIdMap);
        if (realMasterId2ContractInfoMap.isEmpty()) {
            log.info("realMasterId2ContractInfoMap为空，无须升级财务卡片!");
            return;
        }
        updateFinCardByContractAndLeaseChg(realMasterId2ContractInfoMap);
    }

    /**
     * Builds, per card master id, the card's current contract amounts plus its ordered list of
     * audited changes, both read in bulk for the batch.
     */
    private Map<Long, CardRelationContractInfo> getCardRelationContractInfoMap(Map<Long, Long> realMasterId2ContractIdMap) {
        Map<Long, ContractInfo> contractInfoMap = new HashMap<>(realMasterId2ContractIdMap.size());

        // 查询合同中包含的数据
        SqlBuilder queryContractSql = new SqlBuilder();
        queryContractSql.append("select fid,fleaseliabori,fleaseliab from t_fa_lease_contract_new where ");
        queryContractSql.appendIn("fid", realMasterId2ContractIdMap.values().toArray(new Long[0]));
        // Each found contract gets a ContractInfo whose unconfirmed finance cost is computed as
        // original liability minus present liability.
        try (DataSet dataSet = DB.queryDataSet("getCardRelationContractInfoMap", DBRoute.of("fa"), queryContractSql)) {
            for (Row row: dataSet) {
                Long contractId = row.getLong("fid");
                BigDecimal leaseDebtOrigin = row.getBigDecimal("fleaseliabori");
                BigDecimal leaseDebtPresent = row.getBigDecimal("fleaseliab");

                contractInfoMap.put(contractId, new ContractInfo(contractId, leaseDebtOrigin, leaseDebtPresent));
            }
        }

        // 获取合同变更映射情况
        Map<Long, List<ContractChgInfo>> contractChgMap = getContractChgMap(realMasterId2ContractIdMap.values());

        // 组装实际业务映射关系
        Map<Long, CardRelationContractInfo> realMasterId2ContractInfoMap = new HashMap<>(realMasterId2ContractIdMap.size());
        // If none of the batch's contracts exists, an empty map is returned and the caller skips
        // the batch.
        if (contractInfoMap == null || contractInfoMap.isEmpty()) {
            return realMasterId2ContractInfoMap;
        }
        for (Map.Entry<Long, Long> entry: realMasterId2ContractIdMap.entrySet()) {
            Long realMasterId = entry.getKey();
            Long contractId = entry.getValue();

            // Either lookup can be null: the contract row may be missing, or the contract may have
            // no audited change; updateFinCardByContractAndLeaseChg handles both cases.
            ContractInfo contractInfo = contractInfoMap.get(contractId);
            List<ContractChgInfo> contractChgInfoList = contractChgMap.get(contractId);

            realMasterId2ContractInfoMap.put(realMasterId, new CardRelationContractInfo(contractInfo, contractChgInfoList));
        }

        return realMasterId2ContractInfoMap;
    }

    /**
     * Groups audited change bills by contract, one entry per amortization period, then replaces
     * the id-only before and after contracts with their amounts.
     */
    private Map<Long, List<ContractChgInfo>> getContractChgMap(Collection<Long> contractIds) {
        Map<Long, List<ContractChgInfo>> contract2LeaseChgInfosMap = new HashMap<>(contractIds.size());
        Set<Long> chgContractIds = new HashSet<>(16);

        // 获取该批次合同所涉及的变更情况
        SqlBuilder queryLeaseChgSql = new SqlBuilder();
        // Only change bills with status 'C' are read.
        queryLeaseChgSql.append("select fleasecontractid,fbefcontractid,faftcontractid,famortizationperiodid,fauditdate from t_fa_lease_change_bill where fbillstatus = 'C' and ");
        queryLeaseChgSql.appendIn("fleasecontractid", contractIds.toArray(new Long[0]));
        // Rows are sorted by audit date, so each contract's list is in audit order; the range
        // updates later read the next entry's period as the end of the current range.
        try (DataSet dataSet = DB.queryDataSet("getContractChgMap", DBRoute.of("fa"), queryLeaseChgSql).orderBy(new String[]{"fauditdate"})) {
            for (Row row: dataSet) {
                Long contractId = row.getLong("fleasecontractid");
                Long befContractId = row.getLong("fbefcontractid");
                Long aftContractId = row.getLong("faftcontractid");
                Long amorPeriodId = row.getLong("famortizationperiodid");
                // A missing amortization period is treated as period 0, so all such changes of a
                // contract share one entry.
                if (amorPeriodId == null) {
                    amorPeriodId = 0L;
                }

                // Both before and after contract ids are collected for the one bulk amount query
                // below.
                chgContractIds.add(befContractId);
                chgContractIds.add(aftContractId);

                // Placeholders carry only the id; their amounts stay null until filled from the
                // bulk query.
                ContractInfo befContractInfo = new ContractInfo(befContractId);
                ContractInfo aftContractInfo = new ContractInfo(aftContractId);

                // 每一个变更的内涵:前闭后开:[开始期间, 结束期间),开始期间新合同才是生效的
                List<ContractChgInfo> contractChgInfoList = contract2LeaseChgInfosMap.get(contractId);
                if (contractChgInfoList == null) {
                    contractChgInfoList = new ArrayList<>(16);
                    contract2LeaseChgInfosMap.put(contractId, contractChgInfoList);
                }

                // 如果已经存在，更改新合同ContractInfo,否则从此新增
                ContractChgInfo curPeriodExistChgInfo = getChgInfoByPeriodId(contractChgInfoList, amorPeriodId);
                // A second audited change for the same period keeps the first change's before
                // contract and takes the newer after contract, so that period is treated as one
                // change from first state to latest state.
                if (curPeriodExistChgInfo == null) {
                    contractChgInfoList.add(new ContractChgInfo(amorPeriodId, befContractInfo, aftContractInfo));
                } else {
                    curPeriodExistChgInfo.setAftContractInfo(aftContractInfo);
                }
            }
        }
        if (!contract2LeaseChgInfosMap.isEmpty()) {
            // 依据合同变更涉及的本币金额，补全映射关系
            Map<Long, ContractInfo> chgContractInfoMap = new HashMap<>(chgContractIds.size());
            SqlBuilder queryContractSql = new SqlBuilder();
            queryContractSql.append("select fid,fleaseliabori,fleaseliab from t_fa_lease_contract_new where ");
            // The amounts of every referenced before and after contract are read in one query.
            queryContractSql.appendIn("fid", chgContractIds.toArray(new Long[0]));
            try (DataSet dataSet = DB.queryDataSet("getContractChgMap_queryChgContracts", DBRoute.of("fa"), queryContractSql)) {
                for (Row row: dataSet) {
                    Long contractId = row.getLong("fid");
                    BigDecimal leaseDebtOrigin = row.getBigDecimal("fleaseliabori");
                    BigDecimal leaseDebtPresent = row.getBigDecimal("fleaseliab");

                    chgContractInfoMap.put(contractId, new ContractInfo(contractId, leaseDebtOrigin, leaseDebtPresent));
                }
            }

            for (Map.Entry<Long, List<ContractChgInfo>> entry: contract2LeaseChgInfosMap.entrySet()) {
                List<ContractChgInfo> contractChgInfoList = entry.getValue();
                for (ContractChgInfo chgInfo: contractChgInfoList) {
                    ContractInfo befContractInfo = chgInfo.getBefContractInfo();
                    ContractInfo aftContractInfo = chgInfo.getAftContractInfo();
                    Long befContractId = befContractInfo.getContractId();
                    Long aftContractId = aftContractInfo.getContractId();
                    ContractInfo befContractInfoNew = chgContractInfoMap.get(befContractId);
                    // If either contract row is missing, this change keeps its id-only
                    // placeholders; their null amounts later make the update step skip the card.
                    if (befContractInfoNew == null) {
                        log.error("befContractId " + befContractId + " query db has not exists");
                        continue;
                    }
                    ContractInfo aftContractInfoNew = chgContractInfoMap.get(aftContractId);
                    if (aftContractInfoNew == null) {
                        log.error("aftContractId " + aftContractId + " query db has not exists");
                        continue;
                    }
                    // Replaces the placeholders with the shared instances read from the database.
                    chgInfo.setBefContractInfo(befContractInfoNew);
                    chgInfo.setAftContractInfo(aftContractInfoNew);
                }
            }
        }

        return contract2LeaseChgInfosMap;
    }

    /**
     * Returns the first change whose period equals the given one, or null for a null or empty
     * list.
     */
    private ContractChgInfo getChgInfoByPeriodId(List<ContractChgInfo> chgInfoList, Long periodId) {
        if (CollectionUtils.isEmpty(chgInfoList)) {
            return null;
        }

        // The Long from the getter is unboxed and compared by value with the long on the right,
        // not by reference.
        ContractChgInfo existChgInfo = chgInfoList.stream()
                .filter(t -> t.getAmortizationPeriod() == periodId.longValue())
                .findFirst().orElse(null);
        return existChgInfo;
    }

    /**
     * Turns each card's contract and change list into update parameters for four statements, then
     * runs them all in one new transaction.
     */
    private void updateFinCardByContractAndLeaseChg(Map<Long, CardRelationContractInfo> realMasterId2ContractInfoMap) {
        List<Object[]> updateParams4NoChg = new ArrayList<>(16);
        List<Object[]> updateParams4BefFirst = new ArrayList<>(16);
        List<Object[]> updateParams4AftNotLast = new ArrayList<>(16);
        List<Object[]> updateParams4AftLast = new ArrayList<>(16);

        for (Map.Entry<Long, CardRelationContractInfo> infoEntry: realMasterId2ContractInfoMap.entrySet()) {
            Long realMasterId = infoEntry.getKey();
            CardRelationContractInfo relationContractInfo = infoEntry.getValue();

            ContractInfo contractInfo = relationContractInfo.getContractInfo();
            // The card's source contract was not found, so the card is left untouched.
            if (contractInfo == null) {
                log.info("卡片[{}]上关联的合同无效！", realMasterId);
                continue;
            }
            List<ContractChgInfo> contractChgInfoList = relationContractInfo.getContractChgInfoList();
            // No audited change: one parameter row updates every period of the card with the
            // contract's own amounts.
            if (CollectionUtils.isEmpty(contractChgInfoList)) {
                updateParams4NoChg.add(new Object[]{contractInfo.getLeaseDebtOrigin(), contractInfo.getLeaseDebtPresent(), contractInfo.getNoConfirmFinCost(), realMasterId});
                continue;
            }
            // A null original liability can only come from an unfilled placeholder, so the card is
            // skipped rather than written from incomplete data.
            if (contractChgInfoList.stream().anyMatch(t -> t.getBefContractInfo().getLeaseDebtOrigin() == null
                    || t.getAftContractInfo().getLeaseDebtOrigin() == null)) {
                log.info("卡片[{}]上关联的变更合同无效！", realMasterId);
                continue;
            }

            // 重新组装期间对应的合同关系
            for (int i = 0; i < contractChgInfoList.size(); i++) {
                ContractChgInfo contractChgInfo = contractChgInfoList.get(i);

                Long amortizationPeriod = contractChgInfo.getAmortizationPeriod();
                ContractInfo befContractInfo = contractChgInfo.getBefContractInfo();
                ContractInfo aftContractInfo = contractChgInfo.getAftContractInfo();

                // Only the first change decides what lies before all changes: its before contract
                // covers periods below its own period.
                if (i == 0) {
                    updateParams4BefFirst.add(new Object[]{befContractInfo.getLeaseDebtOrigin(), befContractInfo.getLeaseDebtPresent(), befContractInfo.getNoConfirmFinCost(), realMasterId, amortizationPeriod});
                }
                // Every change except the last covers [its period, the next change's period) with
                // its after contract; for changes at P1, P2 and P3 that gives [P1,P2) and [P2,P3).
                if (i >= 0 && i < contractChgInfoList.size() - 1) {
                    ContractChgInfo nextContractChgInfo = contractChgInfoList.get(i + 1);
                    Long nextAmortizationPeriod = nextContractChgInfo.getAmortizationPeriod();
                    updateParams4AftNotLast.add(new Object[]{aftContractInfo.getLeaseDebtOrigin(), aftContractInfo.getLeaseDebtPresent(), aftContractInfo.getNoConfirmFinCost(), realMasterId, amortizationPeriod, nextAmortizationPeriod});
                }
                // The last change's after contract covers its period and all later ones. With a
                // single change at P1, rows below P1 get the before contract and rows from P1 on
                // get the after contract.
                if (i == contractChgInfoList.size() - 1) {
                    updateParams4AftLast.add(new Object[]{aftContractInfo.getLeaseDebtOrigin(), aftContractInfo.getLeaseDebtPresent(), aftContractInfo.getNoConfirmFinCost(), realMasterId, amortizationPeriod});
                }
            }
        }

        // 一个批次的更新放在同一个新事务中
        try (TXHandle tx = TX.requiresNew()) {
            // The four statements run in this order inside one new transaction that is independent
            // of any caller transaction, so a batch is written in full or not at all.
            try {
                // 没有变更的卡片升级
                if (CollectionUtils.isNotEmpty(updateParams4NoChg)) {
                    DB.executeBatch(DBRoute.of("fa"), UPDATE_NOCHG_SQL, updateParams4NoChg);
                }

                // 首次变更的期间之前是[开始会计期间，首次期间)
                if (CollectionUtils.isNotEmpty(updateParams4BefFirst)) {
                    DB.executeBatch(DBRoute.of("fa"), UPDATE_BEF_SQL, updateParams4BefFirst);
                }
                // 受变更影响的期间，非最后一个期间[当前期间，下一个期间)
                if (CollectionUtils.isNotEmpty(updateParams4AftNotLast)) {
                    DB.executeBatch(DBRoute.of("fa"), UPDATE_AFT_NOTLAST_SQL, updateParams4AftNotLast);
                }

                // 最后一次变更的期间之后是[最后一个期间，结束期间]
                if (CollectionUtils.isNotEmpty(updateParams4AftLast)) {
                    DB.executeBatch(DBRoute.of("fa"), UPDATE_AFT_LAST_SQL, updateParams4AftLast);
                }
                // Commit happens only after all four batch statements succeed.
                tx.commit();
            } catch (Exception e) {
                log.error("update t_fa_card_fin error is : ", e);
                // Marks the batch for rollback and rethrows, which stops the run and turns the
                // result into a failure in beforeExecuteSqlWithResult.
                tx.markRollback();
                throw new RuntimeException(e);
            }
        }
    }

    // 卡片和合同关系映射
    private static class CardRelationContractInfo {
        /**
         * May be null when the card's contract was not found; the update step checks for that.
         */
        private ContractInfo contractInfo;
        /**
         * Null when the contract has no audited change; otherwise ordered by audit date with one
         * entry per amortization period.
         */
        private List<ContractChgInfo> contractChgInfoList;

        public CardRelationContractInfo(ContractInfo contractInfo, List<ContractChgInfo> contractChgInfoList) {
            this.contractInfo = contractInfo;
            this.contractChgInfoList = contractChgInfoList;
        }
        public ContractInfo getContractInfo() {
            return contractInfo;
        }
        public List<ContractChgInfo> getContractChgInfoList() {
            return contractChgInfoList;
        }
    }

    // 合同变更对象
    private static class ContractChgInfo {

        /**
         * Period id from which the after contract applies; 0 when the bill gave none. Used as a
         * bound in the range update statements.
         */
        private Long amortizationPeriod;
        // 变更前合同
        private ContractInfo befContractInfo;
        // 变更后合同
        private ContractInfo aftContractInfo;

        /**
         * Both contracts start as id-only placeholders and are swapped for amount-bearing
         * instances through the setters.
         */
        public ContractChgInfo(Long amortizationPeriod, ContractInfo befContractInfo, ContractInfo aftContractInfo) {
            this.amortizationPeriod = amortizationPeriod;
            this.befContractInfo = befContractInfo;
            this.aftContractInfo = aftContractInfo;
        }
        public void setBefContractInfo(ContractInfo befContractInfo) {
            this.befContractInfo = befContractInfo;
        }
        public void setAftContractInfo(ContractInfo aftContractInfo) {
            this.aftContractInfo = aftContractInfo;
        }
        public ContractInfo getBefContractInfo() {
            return befContractInfo;
        }
        public ContractInfo getAftContractInfo() {
            return aftContractInfo;
        }

        public Long getAmortizationPeriod() {
            return amortizationPeriod;
        }
    }

    // 合同信息
    private static class ContractInfo {
        /**
         * Holds a contract id and the three amounts written to the financial card; only the
         * three-argument constructor sets the amounts.
         */
        private Long contractId;
        private BigDecimal leaseDebtOrigin;
        private BigDecimal leaseDebtPresent;
        private BigDecimal noConfirmFinCost;

        /**
         * Null amounts become zero before the difference is taken, so all three amount fields end
         * up non-null.
         */
        public ContractInfo(Long contractId, BigDecimal leaseDebtOrigin, BigDecimal leaseDebtPresent) {
            if (leaseDebtOrigin == null) {
                leaseDebtOrigin = new BigDecimal("0");
            }
            if (leaseDebtPresent == null) {
                leaseDebtPresent = new BigDecimal("0");
            }

            this.contractId = contractId;
            this.leaseDebtOrigin = leaseDebtOrigin;
            this.leaseDebtPresent = leaseDebtPresent;
            // For example an original liability of 1000 and a present liability of 800 give an
            // unconfirmed finance cost of 200.
            this.noConfirmFinCost = leaseDebtOrigin.subtract(leaseDebtPresent);

        }
        /**
         * Leaves all amounts null, which the update step reads as a contract not yet filled from
         * the database.
         */
        public ContractInfo(Long contractId) {
            this.contractId = contractId;
        }
        /**
         * Applies the same null-to-zero rule and difference as the three-argument constructor to
         * an existing instance.
         */
        public void setLeaseDecimalInfo(BigDecimal leaseDebtOrigin, BigDecimal leaseDebtPresent) {
            if (leaseDebtOrigin == null) {
                leaseDebtOrigin = new BigDecimal("0");
            }
            if (leaseDebtPresent == null) {
                leaseDebtPresent = new BigDecimal("0");
            }
            this.leaseDebtOrigin = leaseDebtOrigin;
            this.leaseDebtPresent = leaseDebtPresent;
            this.noConfirmFinCost = leaseDebtOrigin.subtract(leaseDebtPresent);
        }
        public Long getContractId() {
            return contractId;
        }
        public BigDecimal getLeaseDebtOrigin() {
            return leaseDebtOrigin;
        }
        public BigDecimal getLeaseDebtPresent() {
            return leaseDebtPresent;
        }
        /**
         * Always the original minus the present liability as last set, never stored on its own.
         */
        public BigDecimal getNoConfirmFinCost() {
            return noConfirmFinCost;
        }
    }

}

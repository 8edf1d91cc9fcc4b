/*
 * Back-fills lease figures on the detail rows of clearing bills that came from lease terminations,
 * as an upgrade step that runs before SQL execution. It collects org ids from the asset book
 * table, then for each org reads its LEASE_TERMINATION clearing bills in batches of
 * bill-to-source-id pairs. Each batch looks up those source ids in the new lease contract table
 * and derives original liability, present liability and their difference. It writes the three
 * values to the detail rows in a new transaction per batch. Any exception stops the run and is
 * reported through a failed UpgradeResult.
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
 * 租赁参与对账历史数据初始化  清理单历史数据
 */
public class FaLease2Frm4ClearBillUpgradeService implements IUpgradeService {
    private static final Log log = LogFactory.getLog(FaLease2Frm4ClearBillUpgradeService.class);

    /**
     * The table can hold several rows per org, so the ids are gathered into a Set and each org is
     * processed once.
     */
    private static final String QUERY_ORG_SQL =
            "select forgid from t_fa_assetbook;";

    /**
     * fsourcebillid is later matched against fid of t_fa_lease_contract_new, so it is treated as
     * the contract id.
     */
    private static final String QUERY_SQL =
            "select fid,fsourcebillid from T_FA_CLRBILL where forgid = ? and fclearsource = 'LEASE_TERMINATION';";

    /**
     * The update is keyed on fid, the clearing bill id, so every detail row of one bill receives
     * the same three values.
     */
    private static final String UPDATE_SQL =
            "update T_FA_CLRBILLENTRY_D set fleasedebtorigin = ?,fleasedebtpresent= ?,fnoconfirmfincost = ? where fid = ?;";

    /**
     * Caps the pairs per batch, which also bounds the IN list used for the contract lookup.
     */
    private static final int SIZE_ONEBATCH = 50_000;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            this.doUpgrade();
        } catch (Exception e) {
            result.setSuccess(false);
            // The fixed prefix followed by the stack trace lets the upgrade log show which step
            // failed and why.
            result.setErrorInfo("UPGRADE_LEASE2FRM_CLEARBILL_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return result;
    }

    private void doUpgrade() {
        Set<Long> orgIds = new HashSet<>(16);
        try (DataSet dataSet = DB.queryDataSet(FaLease2Frm4ClearBillUpgradeService.class.getSimpleName() + ".doUpgrade", DBRoute.of("fa"), QUERY_ORG_SQL)) {
            for (Row row : dataSet) {
                orgIds.add(row.getLong("forgid"));
            }
        }

        // No orgs means nothing to update; this is treated as success, not as an error.
        if (CollectionUtils.isEmpty(orgIds)) {
            log.info("当前客户暂无账簿组织数据，无需升级清理单租赁字段信息！");
            return;
        }

        for (Long orgId : orgIds) {
            this.upgrade4Org(orgId);
        }
    }

    private void upgrade4Org(Long orgId) {
        int size = 0;
        try (DataSet dataSet = DB.queryDataSet(FaLease2Frm4ClearBillUpgradeService.class.getSimpleName() + ".doUpgrade", DBRoute.of("fa"), QUERY_SQL, new Object[]{orgId})) {
            int i = 0;
            Map<Long, Long> clrBillId2ContractIdMap = new HashMap<>(SIZE_ONEBATCH);
            for (Row row : dataSet) {
                Long clrBillId = row.getLong("fid");
                Long leaseTermBillId = row.getLong("fsourcebillid");

                // The flush test runs before the put, so a full map is written only when a further
                // row arrives. For example, 100,001 rows flush at rows 50,001 and 100,001, and the
                // last single pair is flushed after the loop.
                if (i == SIZE_ONEBATCH) {
                    this.handlerOneBatch(clrBillId2ContractIdMap);
                    clrBillId2ContractIdMap = new HashMap<>(SIZE_ONEBATCH);
                    i = 0;
                }
                clrBillId2ContractIdMap.put(clrBillId, leaseTermBillId);
                i++;
                size++;
            }

            if (clrBillId2ContractIdMap != null && !clrBillId2ContractIdMap.isEmpty()) {
                this.handlerOneBatch(clrBillId2ContractIdMap);
            }
        }
        // size counts rows read, including bills later skipped because their contract was not
        // found.
        log.info("租赁参与对账-清理单历史数据升级完毕，处理[{}]张清理单数据。", size);
    }

    private void handlerOneBatch(Map<Long, Long> clrBillId2ContractIdMap) {
        // Several bills may share one source id, and all of their ids go into a single lookup.
        Map<Long, ContractBalanceInfo> contractId2TermBalanceMap = this.getContractId2TermBalanceMap(clrBillId2ContractIdMap.values());

        // If none of the batch's source ids exists as a contract, no bill in the batch is touched.
        if (contractId2TermBalanceMap.isEmpty()) {
            log.info("contractId2TermBalanceMap为空，无须升级清理单!");
            return;
        }

        List<Object[]> updateParams = new ArrayList<>(clrBillId2ContractIdMap.size());
        for (Map.Entry<Long, Long> entry : clrBillId2ContractIdMap.entrySet()) {
            Long clrBillId = entry.getKey();
            Long contractId = entry.getValue();
            ContractBalanceInfo balanceInfo = contractId2TermBalanceMap.get(contractId);
            // A bill whose source id matches no contract keeps its old values and is only logged.
            if (balanceInfo == null) {
                log.info("清理单[{}]上的合同id[{}]无效！", clrBillId, contractId);
                continue;
            }

            updateParams.add(new Object[]{balanceInfo.getLeaseOriginalBalance(),
                    balanceInfo.getLeasePresentBalance(), balanceInfo.getUnConfirmFinCostBalance(),
                    clrBillId});
        }

        if (CollectionUtils.isNotEmpty(updateParams)) {
            // requiresNew commits each batch on its own, so batches written earlier stay committed
            // if a later batch fails. The rethrow then stops the remaining orgs and reaches
            // beforeExecuteSqlWithResult.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    DB.executeBatch(DBRoute.of("fa"),
                            UPDATE_SQL, updateParams);
                    tx.commit();
                } catch (Exception e) {
                    log.error("update T_FA_CLRBILLENTRY_D error is : ", e);
                    tx.markRollback();
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private Map<Long, ContractBalanceInfo> getContractId2TermBalanceMap(Collection<Long> contractIds) {
        Map<Long, ContractBalanceInfo> balanceInfoMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(contractIds)) {
            return balanceInfoMap;
        }

        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select fid,fleaseliaboribalance,fleaseliabbalance from t_fa_lease_contract_new where",
                new Object[0]);
        querySql.appendIn(" fid ", contractIds.toArray(new Long[0]));
        try (DataSet dataSet = DB.queryDataSet("getContractId2TermBalanceMap", DBRoute.of("fa"), querySql)) {
            for (Row row : dataSet) {
                Long contractId = row.getLong("fid");
                BigDecimal leaseOriginalBalance = row.getBigDecimal("fleaseliaboribalance");
                BigDecimal leasePresentBalance = row.getBigDecimal("fleaseliabbalance");
                // Null balances from the query are turned into zero by the constructor before the
                // difference is taken.
                balanceInfoMap.put(contractId, new ContractBalanceInfo(leaseOriginalBalance, leasePresentBalance));
            }
        }
        return balanceInfoMap;
    }

    /**
     * Holds one contract's two balances plus the derived unconfirmed finance cost written to the
     * clearing bill.
     */
    private static class ContractBalanceInfo {

        private BigDecimal leaseOriginalBalance;
        private BigDecimal leasePresentBalance;
        private BigDecimal unConfirmFinCostBalance;

        public ContractBalanceInfo(BigDecimal leaseOriginalBalance, BigDecimal leasePresentBalance) {
            if (leaseOriginalBalance == null) {
                leaseOriginalBalance = new BigDecimal("0");
            }

            if (leasePresentBalance == null) {
                leasePresentBalance = new BigDecimal("0");
            }

            this.leaseOriginalBalance = leaseOriginalBalance;
            this.leasePresentBalance = leasePresentBalance;
            // For example, an original balance of 1,000 and a present balance of 800 give an
            // unconfirmed finance cost of 200.
            this.unConfirmFinCostBalance = this.leaseOriginalBalance.subtract(this.leasePresentBalance);
        }

        public BigDecimal getLeaseOriginalBalance() {
            return leaseOriginalBalance;
        }

        public BigDecimal getLeasePresentBalance() {
            return leasePresentBalance;
        }

        public BigDecimal getUnConfirmFinCostBalance() {
            return unConfirmFinCostBalance;
        }
    }
}

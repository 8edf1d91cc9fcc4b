/*
 * Backfills lease debit balance rows for historical lease contracts and, separately, fills in a
 * missing amortization period on approved lease change bills, all through the "fa" database route.
 * upgradeHisContract4DebitBalance picks each organization that has a row in t_fa_lease_init and no
 * org marker yet. For each such org it collects eligible contracts that have neither a normal
 * contract marker nor any debit balance row, and passes them on in batches of 200.
 * upgradeBatchContracts loads the approved changes, early terminations and interest detail bills
 * for a batch, then hands sub-batches of 10 to upgradeContracts. upgradeContracts chains
 * genLeaseDebitBalance over the contract's versions and writes the debit balance rows and marker
 * rows in one transaction. The marker rows in t_fa_upgraded_data are what make a rerun skip
 * finished contracts and orgs, so they must be written after the debit balance rows they vouch
 * for.
 */
package kd.fi.fa.upgradeservice.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.fi.fa.business.lease.FaLeaseDebitBalanceGenerator;
import kd.fi.fa.business.utils.FaFindPeriodHelper;
import kd.fi.fa.common.util.DateUtil;

/**
 * Stateless holder of static upgrade routines; every query and write goes to the "fa" route, and
 * the only coordination between calls is through the marker rows in t_fa_upgraded_data.
 */
public class FaHisLeaseContractUtils {
    /**
     * Value written to fpurpose for a successfully upgraded org or contract. The lookups at the
     * start of the run filter on it, so rows written under any other purpose string do not count
     * as done.
     */
    public static final String FaLeaseDebitBalanceUpgradeService = "FaLeaseDebitBalanceUpgradeService";
    /**
     * With a null orgId every pending org is upgraded in turn; with a non-null orgId only that org
     * is processed. Rerunning is expected: orgs and contracts already carrying the marker are
     * skipped.
     */
    public static void upgradeHisContract4DebitBalance(Long orgId) {
        //启用账簿的组织
        Set<Long> orgSet = new HashSet<>(100);
        // Each org with a lease init row is a candidate. A set is used, so an org with several
        // init rows is processed once.
        String queryBookSql = " select forgid orgid,fperiodtypeid from t_fa_lease_init";
        try (DataSet bookDs = DB.queryDataSet("FaHisLeaseContractUtils_queryBook", DBRoute.of("fa"), queryBookSql)) {
            while (bookDs.hasNext()) {
                Row book = bookDs.next();
                orgSet.add(book.getLong("orgid"));
            }
        }
        //已经升级过的组织
        Set<Long> upgradedOrgIdSet = new HashSet<>(15000);
        SqlBuilder queryUpgradedOrgSql = new SqlBuilder();
        queryUpgradedOrgSql.append("select fupgradedid from t_fa_upgraded_data ");
        // Org markers are rows with this purpose whose entity name is t_fa_lease_init and whose
        // fupgradedid holds the org id, as written at the end of
        // upgradeHisContract4DebitBalance4Org.
        queryUpgradedOrgSql.append(" where fpurpose = ? ", FaLeaseDebitBalanceUpgradeService);
        queryUpgradedOrgSql.append(" and fupgradedentieyname = ? ", "t_fa_lease_init");
        try (DataSet upgradedDataDs = DB.queryDataSet("FaHisLeaseContractUtils_queryUpgradedSql", DBRoute.of("fa"), queryUpgradedOrgSql)) {
            while (upgradedDataDs.hasNext()) {
                Row upgradedData = upgradedDataDs.next();
                upgradedOrgIdSet.add(upgradedData.getLong("fupgradedid"));
            }
        }

        // Removing marked orgs leaves only those still to be upgraded, so a rerun after a complete
        // pass does no work.
        for (Long upgradedOrgId : upgradedOrgIdSet) {
            orgSet.remove(upgradedOrgId);
        }
        // This return also applies when a single orgId is given: if every lease-init org is
        // already marked, the method returns before the single-org branch below is reached.
        if (orgSet.size() == 0) {
            return;
        }

        //已经升级过的历史合同
        Set<Long> upgradedContractIdSet = new HashSet<>(15000);
        SqlBuilder queryUpgradedContractSql = new SqlBuilder();
        queryUpgradedContractSql.append("select fupgradedid from t_fa_upgraded_data ");
        queryUpgradedContractSql.append(" where fpurpose = ? ", FaLeaseDebitBalanceUpgradeService);
        // Contract markers use entity name fa_lease_contract. Only the normal purpose is read, so
        // contracts written earlier under one of the "missing data" purposes are not in this set
        // and are tried again.
        queryUpgradedContractSql.append(" and fupgradedentieyname = ? ", "fa_lease_contract");
        try (DataSet contractDs = DB.queryDataSet("FaHisLeaseContractUtils_queryUpgradedSql", DBRoute.of("fa"), queryUpgradedContractSql)) {
            while (contractDs.hasNext()) {
                Row contract = contractDs.next();
                upgradedContractIdSet.add(contract.getLong("fupgradedid"));
            }
        }
        // The set of already marked contracts is loaded once and shared by every org processed in
        // this call.
        if (orgId == null) {
            for (Long orgIdTemp : orgSet) {
                upgradeHisContract4DebitBalance4Org(orgIdTemp, upgradedContractIdSet);
            }
        } else if (!upgradedOrgIdSet.contains(orgId)) { //单组织升级
            upgradeHisContract4DebitBalance4Org(orgId, upgradedContractIdSet);
        }
    }

    /**
     * Upgrades one org. It selects the eligible contracts, drops any that are already marked or
     * already have debit balance rows, upgrades the rest in batches of 200, and writes the org
     * marker only if every selected contract then carries the normal marker.
     */
    private static void upgradeHisContract4DebitBalance4Org(Long orgId, Set<Long> upgradedContractIdSet) {
        SqlBuilder queryLeaseContractSql = new SqlBuilder();
        List<String> surcetypeList = new ArrayList<>(2);
        surcetypeList.add("A");
        surcetypeList.add("B");
        // Eligible contracts are those of this org with source type A or B, fisbak, fisexempt,
        // frentsettlestatus and fstatus filtered to the values below.
        queryLeaseContractSql.append("SELECT fmasterid FROM t_fa_lease_contract_new WHERE ");
        queryLeaseContractSql.append(" forgid = ? ", orgId);
        queryLeaseContractSql.appendIn(" and fsourcetype ", surcetypeList.toArray());
        queryLeaseContractSql.append(" and fisbak = ? ", "0");
        queryLeaseContractSql.append(" and fisexempt = ? ", "0");
        queryLeaseContractSql.append(" and frentsettlestatus = ? ", "C");
        queryLeaseContractSql.append(" and fstatus = ? ", "C");
        Set<Long> contractIdSet = new HashSet<>(1000);
        // The master ids collected here are used as lease contract ids in every later query and
        // marker, for example as fleasecontractid of change bills and as fid of
        // t_fa_lease_contract_new.
        try (DataSet dsContract = DB.queryDataSet("FaHisLeaseContractUtils", new DBRoute("fa"), queryLeaseContractSql)) {
            while (dsContract.hasNext()) {
                Row rowContract = dsContract.next();
                Long masterid = rowContract.getLong("fmasterid");
                contractIdSet.add(masterid);
            }
        }
        // Contracts already marked with the normal purpose in an earlier run are dropped first, so
        // each run only handles what is left.
        contractIdSet.removeAll(upgradedContractIdSet);
        if (contractIdSet.size() == 0) {
            return;
        }
        Set<Long> debitBalanceContractIdSet = new HashSet<>(15000);
        SqlBuilder debitBalanceContractSql = new SqlBuilder();
        debitBalanceContractSql.append("select fleasecontractid from t_fa_lease_debit_balance ");
        debitBalanceContractSql.append(" where forgid = ? ", orgId);
        // Any existing debit balance row for the org and contract makes the contract count as
        // already upgraded, so no duplicate rows are generated for it.
        debitBalanceContractSql.appendIn(" and fleasecontractid ", contractIdSet.toArray());
        try (DataSet debitBalanceDs = DB.queryDataSet("FaHisLeaseContractUtils_queryUpgradedSql", DBRoute.of("fa"), debitBalanceContractSql)) {
            while (debitBalanceDs.hasNext()) {
                Row debitBalance = debitBalanceDs.next();
                debitBalanceContractIdSet.add(debitBalance.getLong("fleasecontractid"));
            }
        }
        contractIdSet.removeAll(debitBalanceContractIdSet);
        if (contractIdSet.size() == 0) {
            return;
        }
        // Splits the remaining contracts into batches of 200. With 450 contracts the loop sends
        // 200 when the 201st arrives, then 200 when the 401st arrives, and the remaining 50 are
        // sent after the loop. Each batch commits its own transaction inside upgradeContracts.
        Set<Long> contractIdSetTemp = new HashSet<>(200);
        for (Long contractId : contractIdSet) {
            if (contractIdSetTemp.size() == 200) {
                upgradeBatchContracts(orgId, contractIdSetTemp);
                contractIdSetTemp = new HashSet<>(200);
                contractIdSetTemp.add(contractId);
            } else {
                contractIdSetTemp.add(contractId);
            }
        }
        // Sends the final partial batch. The set is never empty here, because contractIdSet was
        // checked for emptiness above.
        if (contractIdSetTemp.size() > 0) {
            upgradeBatchContracts(orgId, contractIdSetTemp);
        }


        // The org is marked only when every contract of this run carries the normal marker.
        Set<Long> doneContractIdSet = new HashSet<>(contractIdSet.size());
        SqlBuilder queryDoneContractSql = new SqlBuilder();
        queryDoneContractSql.append("select fupgradedid from t_fa_upgraded_data ");
        queryDoneContractSql.append(" where fpurpose = ? ", FaLeaseDebitBalanceUpgradeService);
        queryDoneContractSql.append(" and fupgradedentieyname = ? ", "fa_lease_contract");
        queryDoneContractSql.appendIn(" and fupgradedid ", contractIdSet.toArray());
        try (DataSet doneDs = DB.queryDataSet("FaHisLeaseContractUtils_queryUpgradedSql", DBRoute.of("fa"), queryDoneContractSql)) {
            while (doneDs.hasNext()) {
                doneContractIdSet.add(doneDs.next().getLong("fupgradedid"));
            }
        }
        // A contract written with the ContractNUll purpose has no normal marker, so it fails this
        // check. The org then stays unmarked and is visited again on the next run, where only that
        // contract is still pending.
        if (!doneContractIdSet.containsAll(contractIdSet)) {
            return;
        }
        //回写升级数据表
        Object[] paramLeaseInit = {DB.genGlobalLongId(), orgId, "t_fa_lease_init", "FaLeaseDebitBalanceUpgradeService"};
        // On failure the insert is rolled back and the error is rethrown, so the org stays
        // unmarked and can be retried.
        try (TXHandle h = TX.required("upgradeBatchContracts")) {
            try {
                DB.execute(DBRoute.of("fa"), "insert into t_fa_upgraded_data(fid,fupgradedid,fupgradedentieyname,fpurpose) values(?,?,?,?)",
                        paramLeaseInit);
                h.commit();
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }

    }

    /**
     * Loads everything the contracts of one batch need, in a few bulk queries: approved changes
     * per contract, early termination periods, and the interest detail bills with their entries
     * for the contracts and for every before and after version named by their changes. It then
     * passes the contracts to upgradeContracts in groups of 10, sharing these maps between the
     * groups.
     */
    private static void upgradeBatchContracts(Long orgId, Set<Long> contractIdSet) {
        if (contractIdSet.size() == 0) {
            return;
        }
        //查询所有变更
        SqlBuilder queryAllChangeSql = new SqlBuilder();
        // Only change bills with status C are read. Each becomes a DTO carrying the amortization
        // date and period, the audit date, and the before and after contract ids.
        queryAllChangeSql.append("SELECT fleasecontractid,famortizationdate,famortizationperiodid,");
        queryAllChangeSql.append("faftcontractid,fbefcontractid,fauditdate ");
        queryAllChangeSql.append("FROM t_fa_lease_change_bill WHERE  ");
        queryAllChangeSql.appendIn(" fleasecontractid", contractIdSet.toArray());
        queryAllChangeSql.append(" and fbillstatus  = ? ", "C");
        //全量租赁变更
        Map<Long, List<FaLeaseChangeDTO>> contractId2AllChgMap = new HashMap<>(200);
        try (DataSet dsChange = DB.queryDataSet("FaHisLeaseContractUtils", new DBRoute("fa"), queryAllChangeSql)) {
            while (dsChange.hasNext()) {
                Row rowChange = dsChange.next();
                Long leasecontractid = rowChange.getLong("fleasecontractid");
                Date amortizationdate = rowChange.getDate("famortizationdate");
                Long amortizationperiodid = rowChange.getLong("famortizationperiodid");
                Long befcontractid = rowChange.getLong("fbefcontractid");
                Long aftcontractid = rowChange.getLong("faftcontractid");
                Date auditdate = rowChange.getDate("fauditdate");
                FaLeaseChangeDTO dto = new FaLeaseChangeDTO(amortizationdate, amortizationperiodid, auditdate, befcontractid, aftcontractid);
                List<FaLeaseChangeDTO> dtoList = contractId2AllChgMap.get(leasecontractid);
                if (dtoList == null) {
                    dtoList = new ArrayList<>(12);
                    contractId2AllChgMap.put(leasecontractid, dtoList);
                }
                dtoList.add(dto);
            }
        }
        //查询提前终止合同变更
        SqlBuilder queryTermSql = new SqlBuilder();
        // Joins each non-backup contract to its termination records, keeping only records whose
        // fundotermination is "0".
        queryTermSql.append("SELECT m.fid fid,m.fleaseterminationdate fleaseterminationdate ,m.fleaseenddate fleaseenddate, ");
        queryTermSql.append("r.famortizationperiodid  famortizationperiodid ");
        queryTermSql.append("FROM t_fa_lease_contract_new m,t_fa_lease_term_records r WHERE  m.fid =  r.fleasecontractid ");
        queryTermSql.appendIn(" and m.fid ", contractIdSet.toArray());
        queryTermSql.append(" and m.fisbak = ? ", "0");
        queryTermSql.append(" and r.fundotermination = ? ", "0");
        Map<Long, Long> contractId2termPeriodIdMap = new HashMap<>();
        try (DataSet dsTerm = DB.queryDataSet("FaHisLeaseContractUtils", new DBRoute("fa"), queryTermSql)) {
            while (dsTerm.hasNext()) {
                Row rowTerm = dsTerm.next();
                Date leaseterminationdate = rowTerm.getDate("fleaseterminationdate");
                Date leaseenddate = rowTerm.getDate("fleaseenddate");
                // Only early terminations are kept. If a contract has several such records, the
                // one read last overwrites the earlier period id.
                boolean isExpiration = isExpirationTermination(leaseenddate, leaseterminationdate);
                //非到期终止即为提前终止，记录其终止期间
                if (!isExpiration) {
                    Long leasecontractid = rowTerm.getLong("fid");
                    Long amortizationperiodid = rowTerm.getLong("famortizationperiodid");
                    contractId2termPeriodIdMap.put(leasecontractid, amortizationperiodid);
                }
            }
        }
        //查询利息明细单
        Set<Long> allContractIdSet = new HashSet<>(1024);
        allContractIdSet.addAll(contractIdSet);
        for (List<FaLeaseChangeDTO> changeDtoList : contractId2AllChgMap.values()) {
            for (FaLeaseChangeDTO faLeaseChangeDTO : changeDtoList) {
                allContractIdSet.add(faLeaseChangeDTO.getBefcontractid());
                allContractIdSet.add(faLeaseChangeDTO.getAftcontractid());
            }
        }
        SqlBuilder queryinterDetailBillSql = new SqlBuilder();
        // The header fields are copied under the keys that FaLeaseDebitBalanceGenerator reads:
        // org, leasecontract, dailyrate, currency and masterid. The entries are attached below as
        // "detailentry".
        queryinterDetailBillSql.append("SELECT d.fid fid,d.forgid forgid,d.fleasecontractid fleasecontractid, d.fdailyrate fdailyrate, ");
        queryinterDetailBillSql.append("c.fmasterid fmasterid,d.fcurrencyid fcurrencyid ");
        queryinterDetailBillSql.append("FROM t_fa_interest_detail d,t_fa_lease_contract_new c WHERE d.fleasecontractid = c.fid ");
        queryinterDetailBillSql.appendIn(" and  d.fleasecontractid", allContractIdSet.toArray());
        //杳出已有的利息明细单
        Map<Long, Map<String, Object>> interestDetailMap = new HashMap<>(allContractIdSet.size(), 1);
        Set<Long> exisetedInterDetailContractIdSet = new HashSet<>();
        try (DataSet dsInterDetail = DB.queryDataSet("FaHisLeaseContractUtils", new DBRoute("fa"), queryinterDetailBillSql)) {
            while (dsInterDetail.hasNext()) {
                Row rowInterDetail = dsInterDetail.next();
                Map<String, Object> interDetail = new HashMap<>(6, 1);
                interDetail.put("org", rowInterDetail.getLong("forgid"));
                interDetail.put("leasecontract", rowInterDetail.getLong("fleasecontractid"));
                interDetail.put("dailyrate", rowInterDetail.getBigDecimal("fdailyrate"));
                interDetail.put("currency", rowInterDetail.getLong("fcurrencyid"));
                interDetail.put("masterid", rowInterDetail.getLong("fmasterid"));
                interestDetailMap.put(rowInterDetail.getLong("fid"), interDetail);
                exisetedInterDetailContractIdSet.add(rowInterDetail.getLong("fleasecontractid"));
            }
        }
        //找出需要生成利息明细单的合同变更
        for (List<FaLeaseChangeDTO> faLeaseChangeList : contractId2AllChgMap.values()) {
            for (FaLeaseChangeDTO leaseChangeDto : faLeaseChangeList) {
                if (exisetedInterDetailContractIdSet.contains(leaseChangeDto.getAftcontractid())) {
                    //变更后合同存在利息明细单
                    leaseChangeDto.setGenInterDetail(true);
                }
            }
        }
        // The entry query runs only when at least one header was found. An appendIn over an empty
        // id array is never built.
        if (!interestDetailMap.isEmpty()) {
            SqlBuilder queryinterDetailEntrySql = new SqlBuilder();
            queryinterDetailEntrySql.append("SELECT fid,FSeq,fdate,fleaseliabpay,fbeginbalance,fleaseliabint,fendbalance,frealdailyrate,fsourcetype, ");
            queryinterDetailEntrySql.append("flatestdata,famortizationperiodid,fcontractversion ");
            queryinterDetailEntrySql.append("FROM t_fa_interest_detail_e  WHERE ");
            queryinterDetailEntrySql.appendIn(" fid", interestDetailMap.keySet().toArray());
            try (DataSet dsInterDetailEntry = DB.queryDataSet("FaHisLeaseContractUtils", new DBRoute("fa"), queryinterDetailEntrySql)) {
                while (dsInterDetailEntry.hasNext()) {
                    Row rowInterDetailEntry = dsInterDetailEntry.next();
                    Long id = rowInterDetailEntry.getLong("fid");
                    Map<String, Object> interestDetail = interestDetailMap.get(id);
                    // Entries are attached to their header in the order the query returns them;
                    // nothing here sorts them by seq or date.
                    List<Map<String, Object>> detailEntryList = (List<Map<String, Object>>) interestDetail.get("detailentry");
                    if (detailEntryList == null) {
                        detailEntryList = new ArrayList<>(120);
                        interestDetail.put("detailentry", detailEntryList);
                    }
                    Map<String, Object> detailMap = new HashMap<String, Object>(11, 1);
                    detailEntryList.add(detailMap);
                    detailMap.put("seq", rowInterDetailEntry.getLong("FSeq"));
                    detailMap.put("date", rowInterDetailEntry.getDate("fdate"));
                    detailMap.put("leaseliabpay", rowInterDetailEntry.getBigDecimal("fleaseliabpay"));
                    detailMap.put("beginbalance", rowInterDetailEntry.getBigDecimal("fbeginbalance"));
                    detailMap.put("leaseliabint", rowInterDetailEntry.getBigDecimal("fleaseliabint"));
                    detailMap.put("endbalance", rowInterDetailEntry.getBigDecimal("fendbalance"));
                    detailMap.put("realdailyrate", rowInterDetailEntry.getBigDecimal("frealdailyrate"));
                    detailMap.put("sourcetype", rowInterDetailEntry.getString("fsourcetype"));
                    detailMap.put("latestdata", rowInterDetailEntry.getBoolean("flatestdata"));
                    detailMap.put("amortizationperiod", rowInterDetailEntry.getLong("famortizationperiodid"));
                    detailMap.put("contractversion", rowInterDetailEntry.getString("fcontractversion"));
                }
            }
        }

        // Re-keys the headers by lease contract id. If one contract has several interest detail
        // bills, whichever is iterated later replaces the earlier in this map.
        Map<Long, Map<String, Object>> contractId2interestDetailMap = new HashMap<>(allContractIdSet.size(), 1);
        for (Map<String, Object> interestDetail : interestDetailMap.values()) {
            contractId2interestDetailMap.put((Long) interestDetail.get("leasecontract"), interestDetail);
        }


        // Groups of 10 contracts, filled the same way as the batches of 200: 25 contracts become
        // 10, 10 and 5. Each group is written in its own transaction by upgradeContracts.
        Long[] contractIdArr = contractIdSet.toArray(new Long[1]);
        List<Long> contractIdListTemp = new ArrayList<>(10);
        for (Long contractId : contractIdArr) {
            if (contractIdListTemp.size() == 10) {
                upgradeContracts(contractIdListTemp, contractId2AllChgMap, contractId2termPeriodIdMap, contractId2interestDetailMap);
                contractIdListTemp = new ArrayList<>(10);
                contractIdListTemp.add(contractId);
            } else {
                contractIdListTemp.add(contractId);
            }
        }
        if (contractIdListTemp.size() > 0) {
            upgradeContracts(contractIdListTemp, contractId2AllChgMap, contractId2termPeriodIdMap, contractId2interestDetailMap);
        }
    }

    /**
     * Builds debit balance rows for up to 10 contracts and writes them together with the marker
     * rows. For each contract it finds the earliest change overall, the earliest change per
     * amortization period and the latest usable change per period. It skips contracts with missing
     * dates or missing interest details, then chains genLeaseDebitBalance calls from the original
     * version through the changed versions to the current one.
     */
    private static void upgradeContracts(List<Long> contractIdList, Map<Long, List<FaLeaseChangeDTO>> contractId2AllChgMap, Map<Long, Long> contractId2termPeriodIdMap, Map<Long, Map<String, Object>> leasecontractid2interestDetailMap) {
        if (contractIdList.size() == 0) {
            return;
        }
        int idIndex = 0;
        List<Map<String, Object>> allDebitBalanceList = new ArrayList<>(contractIdList.size());
        // These four sets collect across all contracts of the call and are only used to write
        // marker rows at the end. contractIsnullSet holds contracts skipped for a missing interest
        // detail, and interestDetailIsnullSet the contract versions whose detail was missing.
        Set<Long> contractIsnullSet = new HashSet<>(56);
        Set<Long> interestDetailIsnullSet = new HashSet<>(56);
        Set<Long> auditDateIsnullSet = new HashSet<>(56);
        Set<Long> amortDateIsnullSet = new HashSet<>(56);
        for (Long contractId : contractIdList) {
            //初始合同变更
            FaLeaseChangeDTO minLeaseChangeDto = null;
            //全量变更
            List<FaLeaseChangeDTO> allChangeList = contractId2AllChgMap.get(contractId);
            int amortPeriodId2FirstChangeSize = 1;
            if (allChangeList != null) {
                amortPeriodId2FirstChangeSize = allChangeList.size();
            }
            //初始累计利息期间。
            Map<Long, FaLeaseChangeDTO> amortPeriodId2FirstChange = new HashMap<>(amortPeriodId2FirstChangeSize, 1);
            // A change with no audit date or no amortization date is recorded and skipped. That
            // also disqualifies the whole contract at the check after this loop.
            if (allChangeList != null && allChangeList.size() > 0) {
                for (FaLeaseChangeDTO leaseChangeDto : allChangeList) {
                    Date auditdate = leaseChangeDto.getAuditdate();
                    if (auditdate == null) {
                        auditDateIsnullSet.add(contractId);
                        continue;
                    }
                    if (leaseChangeDto.getAmortizationdate() == null) {
                        amortDateIsnullSet.add(contractId);
                        continue;
                    }
                    // minLeaseChangeDto ends up as the change with the earliest audit date among
                    // changes that have both dates. Its before-contract is the original version
                    // that the debit balance starts from.
                    if (minLeaseChangeDto == null) {
                        minLeaseChangeDto = leaseChangeDto;
                    } else {
                        Date existedAuditDate = minLeaseChangeDto.getAuditdate();
                        if (DateUtil.compareDate(auditdate, existedAuditDate) < 0) {
                            minLeaseChangeDto = leaseChangeDto;
                        }
                    }
                    //找出每个累计摊销起始期间的第一个业务变更
                    Long amortizationPeriodId = leaseChangeDto.getAmortizationPeriodId();
                    FaLeaseChangeDTO existedLeaseChange = amortPeriodId2FirstChange.get(amortizationPeriodId);
                    if (existedLeaseChange == null) {
                        amortPeriodId2FirstChange.put(amortizationPeriodId, leaseChangeDto);
                    } else {
                        Date existedAuditDate = existedLeaseChange.getAuditdate();
                        if (DateUtil.compareDate(auditdate, existedAuditDate) < 0) {
                            amortPeriodId2FirstChange.put(amortizationPeriodId, leaseChangeDto);
                        }
                    }
                }
            }

            // This reads the same list as allChangeList, so both maps are built from identical
            // input.
            List<FaLeaseChangeDTO> someChangeList = contractId2AllChgMap.get(contractId);
            int amortPeriodId2LastChangeSize = 1;
            if (someChangeList != null) {
                amortPeriodId2LastChangeSize = someChangeList.size();
            }
            Map<Long, FaLeaseChangeDTO> amortPeriodId2LastChange = new HashMap<>(amortPeriodId2LastChangeSize, 1);
            if (someChangeList != null && someChangeList.size() > 0) {
                for (FaLeaseChangeDTO leaseChangeDto : someChangeList) {
                    // Changes whose after-version lacks an interest detail are left out, so a
                    // period with only such changes has no entry in the last-change map.
                    if (!leaseChangeDto.isGenInterDetail()) {
                        continue;
                    }
                    Date auditdate = leaseChangeDto.getAuditdate();
                    if (auditdate == null) {
                        continue;
                    }
                    //找出每个累计摊销期间业务完工的最后一个业务变更
                    Long amortizationPeriodId = leaseChangeDto.getAmortizationPeriodId();
                    FaLeaseChangeDTO existedLeaseChange = amortPeriodId2LastChange.get(amortizationPeriodId);
                    if (existedLeaseChange == null) {
                        amortPeriodId2LastChange.put(amortizationPeriodId, leaseChangeDto);
                    } else {
                        Date existedAuditDate = existedLeaseChange.getAuditdate();
                        // Keeps the latest audited change per period, the mirror of the
                        // first-change map above. Its after-version supplies the schedule from
                        // that period onward.
                        if (DateUtil.compareDate(auditdate, existedAuditDate) > 0) {
                            amortPeriodId2LastChange.put(amortizationPeriodId, leaseChangeDto);
                        }
                    }
                }
            }

            // Contracts with any change missing an audit or amortization date produce no debit
            // balance rows. They do get marker rows below.
            if (auditDateIsnullSet.contains(contractId) || amortDateIsnullSet.contains(contractId)) {
                continue;
            }
            // Period ids from both maps are merged and sorted by numeric id. The loops below walk
            // the periods in that order.
            Set<Long> allAmortPeriodIds = new HashSet<>(amortPeriodId2LastChange.size() + amortPeriodId2FirstChange.size(), 1);
            allAmortPeriodIds.addAll(amortPeriodId2LastChange.keySet());
            allAmortPeriodIds.addAll(amortPeriodId2FirstChange.keySet());
            List<Long> amortPeriodIdList = new ArrayList<>(allAmortPeriodIds.size());
            amortPeriodIdList.addAll(allAmortPeriodIds);
            Collections.sort(amortPeriodIdList);
            // When changes exist, minLeaseChangeDto is not null here: every change was either used
            // to set it or caused the contract to be skipped at the check above.
            if (allChangeList != null && allChangeList.size() > 0) {
                // Every version that will be read later must have an interest detail. Otherwise
                // the contract is marked as ContractNUll and the missing version ids are recorded.
                Map<String, Object> interestDetail = leasecontractid2interestDetailMap.get(minLeaseChangeDto.getBefcontractid());
                if (interestDetail == null) {
                    contractIsnullSet.add(contractId);
                    interestDetailIsnullSet.add(minLeaseChangeDto.getBefcontractid());
                }
                for (Long amortPeriodId : amortPeriodIdList) {
                    FaLeaseChangeDTO leaseChangeDto = amortPeriodId2LastChange.get(amortPeriodId);
                    if (leaseChangeDto != null) {
                        Long aftcontractid = leaseChangeDto.getAftcontractid();
                        interestDetail = leasecontractid2interestDetailMap.get(aftcontractid);
                        if (interestDetail == null) {
                            contractIsnullSet.add(contractId);
                            interestDetailIsnullSet.add(aftcontractid);
                        }
                    }
                }
            }
            Map<String, Object> contractInterestDetail = leasecontractid2interestDetailMap.get(contractId);
            if (contractInterestDetail == null) {
                contractIsnullSet.add(contractId);
                interestDetailIsnullSet.add(contractId);
            }
            // Contracts missing any needed interest detail are skipped here, so
            // genLeaseDebitBalance is never called with a null detail from this method.
            if (contractIsnullSet.contains(contractId)) {
                continue;
            }
            Long termPeriodid = contractId2termPeriodIdMap.get(contractId);
            List<Map<String, Object>> debitBalanceList = null;
            // The four branches cover every case. There are changes without an early termination,
            // changes with an early termination, an early termination without changes, and
            // neither.
            if (allChangeList != null && allChangeList.size() > 0 && termPeriodid == null) {
                Map<String, Object> interestDetail = leasecontractid2interestDetailMap.get(minLeaseChangeDto.getBefcontractid());
                // Starts from the full schedule of the original version. Each following period
                // step rewrites and replaces the part of the list from that period on.
                debitBalanceList = genLeaseDebitBalance(null, interestDetail, null, null);
                for (Long amortPeriodId : amortPeriodIdList) {
                    FaLeaseChangeDTO leaseFirstChangeDto = amortPeriodId2FirstChange.get(amortPeriodId);
                    if (leaseFirstChangeDto != null) {
                        // Rows before the first change of this period that still name the contract
                        // are moved to the version before that change.
                        modifyLeaseContract4DebitBalance(contractId, debitBalanceList, leaseFirstChangeDto, amortPeriodId);
                    }
                    FaLeaseChangeDTO leaseChangeDto = amortPeriodId2LastChange.get(amortPeriodId);
                    if (leaseChangeDto != null) {
                        Long aftcontractid = leaseChangeDto.getAftcontractid();
                        interestDetail = leasecontractid2interestDetailMap.get(aftcontractid);
                        // Rows from the after-version's earliest amortization period onward are
                        // replaced with rows generated from the after-version, starting at this
                        // period.
                        debitBalanceList = genLeaseDebitBalance(debitBalanceList, interestDetail, amortPeriodId, null);
                    }
                }
            } else if (allChangeList != null && allChangeList.size() > 0 && termPeriodid != null) { //有变更，有提前终止
                Map<String, Object> interestDetail = leasecontractid2interestDetailMap.get(minLeaseChangeDto.getBefcontractid());
                debitBalanceList = genLeaseDebitBalance(null, interestDetail, null, null);
                int index = 0;
                for (Long amortPeriodId : amortPeriodIdList) {
                    FaLeaseChangeDTO leaseFirstChangeDto = amortPeriodId2FirstChange.get(amortPeriodId);
                    if (leaseFirstChangeDto != null) {
                        modifyLeaseContract4DebitBalance(contractId, debitBalanceList, leaseFirstChangeDto, amortPeriodId);
                    }
                    FaLeaseChangeDTO leaseChangeDto = amortPeriodId2LastChange.get(amortPeriodId);
                    if (leaseChangeDto != null) {
                        Long aftcontractid = leaseChangeDto.getAftcontractid();
                        interestDetail = leasecontractid2interestDetailMap.get(aftcontractid);
                        // index counts only the periods that have a last change. With last changes
                        // in periods 103 and 106, period 103 passes null and period 106, the final
                        // one, passes true.
                        if (index == (amortPeriodId2LastChange.size() - 1)) {
                            debitBalanceList = genLeaseDebitBalance(debitBalanceList, interestDetail, amortPeriodId, true);
                        } else {
                            debitBalanceList = genLeaseDebitBalance(debitBalanceList, interestDetail, amortPeriodId, null);
                        }
                        index++;
                    }
                }
                // The contract's own version is generated from the termination period, which
                // replaces the rows from its earliest generated period onward.
                interestDetail = leasecontractid2interestDetailMap.get(contractId);
                //提前终止,需要手动传入结束期间。
                debitBalanceList = genLeaseDebitBalance(debitBalanceList, interestDetail, termPeriodid, null);
            } else if (amortPeriodId2LastChange.size() == 0 && termPeriodid != null) { //有提前终止
                Map<String, Object> interestDetail = leasecontractid2interestDetailMap.get(contractId);
                // The first pass generates the contract's schedule with the exclude flag set to
                // true. The second pass generates it from the termination period and replaces the
                // overlapping rows.
                debitBalanceList = genLeaseDebitBalance(null, interestDetail, null, true);
                //提前终止,需要手动传入结束期间。
                debitBalanceList = genLeaseDebitBalance(debitBalanceList, interestDetail, termPeriodid, null);
            } else { // 无提前终止，无变更
                Map<String, Object> interestDetail = leasecontractid2interestDetailMap.get(contractId);
                debitBalanceList = genLeaseDebitBalance(null, interestDetail, null, null);
            }
            if (debitBalanceList != null && debitBalanceList.size() > 0) {
                allDebitBalanceList.addAll(debitBalanceList);
            }
        }
        // Debit balance rows and marker rows of the whole group commit together. A failure leaves
        // neither behind, so the contracts stay pending for the next run.
        try (TXHandle h = TX.required("accountmappingversion")) {
            try {
                if (allDebitBalanceList.size() > 0) {
                    List<Object[]> debitBalanceParamList = new ArrayList<>(allDebitBalanceList.size());
                    // One generated id per debit balance row, consumed in list order by
                    // debitBalancelIndex.
                    long[] debitBalanceIds = DB.genLongIds("fa_lease_debit_balance", allDebitBalanceList.size());
                    int debitBalancelIndex = 0;
                    for (Map<String, Object> debitBalance : allDebitBalanceList) {
                        Long orgId = (Long) debitBalance.get("org");
                        Long leasecontractId = (Long) debitBalance.get("leasecontract");
                        Long currencyId = (Long) debitBalance.get("currency");
                        Long leasecontractMasterId = (Long) debitBalance.get("contractmasterid");
                        Long curAmortizationperiodId = (Long) debitBalance.get("amortizationperiod");
                        Date deadlinedate = (Date) debitBalance.get("deadlinedate");
                        BigDecimal leaseliabintSum = (BigDecimal) debitBalance.get("interestbalance");
                        BigDecimal leaseliabpaySum = (BigDecimal) debitBalance.get("leaseliaboribalbance");
                        debitBalanceParamList.add(new Object[]{debitBalanceIds[debitBalancelIndex], orgId, leasecontractId, currencyId, leasecontractMasterId, curAmortizationperiodId,
                                deadlinedate, leaseliabintSum, leaseliabpaySum});
                        debitBalancelIndex++;
                    }
                    DB.executeBatch(DBRoute.of("fa"), "insert into t_fa_lease_debit_balance(fid,forgid,fleasecontractid,fcurrencyid,fcontractmasterid," +
                            "famortizationperiodid,fdeadlinedate,finterestbalance,fleaseliaboribalbance) values(?,?,?,?,?,?,?,?,?)", debitBalanceParamList);

                }
                // The id count equals the number of marker rows written below: one per contract in
                // the group, plus one per entry of each of the three "missing data" sets.
                long[] upgradedTableIds = DB.genLongIds("t_fa_upgraded_data", contractIdList.size() + interestDetailIsnullSet.size() + auditDateIsnullSet.size() + amortDateIsnullSet.size());
                List<Object[]> upgradedDataList = new ArrayList<>(contractIdList.size() + interestDetailIsnullSet.size());
                // Each contract of the group gets exactly one contract marker. A contract skipped
                // for a missing interest detail gets the ContractNUll purpose, and every other
                // contract gets the normal one.
                for (Long contractId : contractIdList) {
                    if (contractIsnullSet.contains(contractId)) {
                        upgradedDataList.add(new Object[]{upgradedTableIds[idIndex], contractId, "fa_lease_contract", "FaLeaseDebitBalanceUpgrade_ContractNUll"});
                    } else {
                        // Contracts skipped for a missing audit or amortization date are not in
                        // contractIsnullSet, so they receive the normal marker here as well as
                        // their own date-specific row below.
                        upgradedDataList.add(new Object[]{upgradedTableIds[idIndex], contractId, "fa_lease_contract", "FaLeaseDebitBalanceUpgradeService"});
                    }
                    idIndex++;
                }
                if (interestDetailIsnullSet.size() > 0) {
                    // idIndex continues from the contract markers, so the ids for the rows below
                    // never overlap with the ones used above.
                    for (Long interestDetailId : interestDetailIsnullSet) {
                        upgradedDataList.add(new Object[]{upgradedTableIds[idIndex], interestDetailId, "fa_interest_detail", "FaLeaseDebitBalanceUpgrade-InterDetailNull"});
                        idIndex++;
                    }
                }
                if (auditDateIsnullSet.size() > 0) {
                    for (Long contractId : auditDateIsnullSet) {
                        upgradedDataList.add(new Object[]{upgradedTableIds[idIndex], contractId, "fa_lease_contract", "FaLeaseDebitBalanceUpgrade-contrAuditDateNull"});
                        idIndex++;
                    }
                }
                if (amortDateIsnullSet.size() > 0) {
                    for (Long contractId : amortDateIsnullSet) {
                        upgradedDataList.add(new Object[]{upgradedTableIds[idIndex], contractId, "fa_lease_contract", "FaLeaseDebitBalanceUpgrade-contrAmortDateNull"});
                        idIndex++;
                    }
                }
                if (upgradedDataList.size() > 0) {
                    DB.executeBatch(DBRoute.of("fa"), "insert into t_fa_upgraded_data(fid,fupgradedid,fupgradedentieyname,fpurpose) values(?,?,?,?)", upgradedDataList);
                }
                h.commit();
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Reassigns earlier rows to the version that was in force before a change. With contract 500
     * and a first change in period 103 whose before-contract is 400, rows in periods 101 and 102
     * that name 500 are changed to name 400. Rows from period 103 onward, and rows naming another
     * version, are left as they are.
     */
    private static void modifyLeaseContract4DebitBalance(Long contractId, List<Map<String, Object>> oriDebitBalanceList, FaLeaseChangeDTO leaseFirstChangeDto,
                                                         Long amortPeriodId) {
        for (Map<String, Object> debitBalance : oriDebitBalanceList) {
            Long amortizationperiodId = (Long) debitBalance.get("amortizationperiod");
            // Comparison of numeric period ids: only rows whose period id is below the change's
            // period are moved.
            if (amortizationperiodId < amortPeriodId) {
                Long leasecontractIdInBalance = (Long) debitBalance.get("leasecontract");
                if (contractId.longValue() == leasecontractIdInBalance.longValue()) {
                    debitBalance.put("leasecontract", leaseFirstChangeDto.getBefcontractid());
                }
            }
        }
    }

    /**
     * Runs FaLeaseDebitBalanceGenerator in upgrade mode on one interest detail. The optional start
     * period and exclude flag are passed straight through. With no earlier list the generated rows
     * are returned as they are; otherwise they are spliced into the earlier list, and that same
     * list is modified and returned.
     */
    private static List<Map<String, Object>> genLeaseDebitBalance(List<Map<String, Object>> oriDebitBalanceList, Map<String, Object> interestDetail,
                                                                   Long amortPeriodId, Boolean isExcludeTermData) {
        FaLeaseDebitBalanceGenerator generatorDebitBalance = new FaLeaseDebitBalanceGenerator(interestDetail, amortPeriodId);
        generatorDebitBalance.setUpgrade(true);
        // A null flag leaves the generator's own default for excluding termination data unchanged.
        if (isExcludeTermData != null) {
            generatorDebitBalance.setExcludeTermData(isExcludeTermData);
        }
        Map<String, Object> debitBalanceResult = generatorDebitBalance.genLeaseDebitBalance();
        if (oriDebitBalanceList == null) {
            return (List<Map<String, Object>>) debitBalanceResult.get("leaseDebitBalanceMapList");
        } else {
            //最小累计摊销期间大于最小的变更期间，需要把变更之后的数据删除。
            Long minAmortizationperiodId = (Long) debitBalanceResult.get("minAmortizationperiodId");
            Iterator<Map<String, Object>> iterator = oriDebitBalanceList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> oriDebitBalance = iterator.next();
                Long amortizationperiodId = (Long) oriDebitBalance.get("amortizationperiod");
                // With earlier rows in periods 101 to 104 and new rows starting at period 103, the
                // rows for 103 and 104 are removed and the new rows are appended, leaving 101,
                // 102, then the new ones.
                if (amortizationperiodId >= minAmortizationperiodId) {
                    iterator.remove();
                }
            }
            List<Map<String, Object>> leaseDebitBalanceMapList = (List<Map<String, Object>>) debitBalanceResult.get("leaseDebitBalanceMapList");
            // The new rows are appended after the earlier survivors, so the list is ordered by
            // splice, not sorted by period.
            if (leaseDebitBalanceMapList.size() > 0) {
                oriDebitBalanceList.addAll(leaseDebitBalanceMapList);
            }
            return oriDebitBalanceList;
        }

    }

    /**
     * 修复已审核租赁变更中累计摊销期间为0的数据，
     * 按变更的累计摊销日期重新查找期间
     */
    public static void leaseChgAmortPerdUpgradeService() {
        //启用账簿的组织
        Map<Long, Long> org2PeriodTypeMap = new HashMap<>(100);
        // Every org with a lease init row is processed, along with the period type of its books,
        // which is needed to resolve dates to periods.
        String queryBookSql = " select forgid orgid,fperiodtypeid from t_fa_lease_init";
        try (DataSet bookDs = DB.queryDataSet("FaHisLeaseContractUtils_queryBook", DBRoute.of("fa"), queryBookSql)) {
            while (bookDs.hasNext()) {
                Row book = bookDs.next();
                org2PeriodTypeMap.put(book.getLong("orgid"), book.getLong("fperiodtypeid"));
            }
        }
        // Period helpers are cached by period type and shared by all orgs, so orgs that use the
        // same period type build one helper.
        Map<Long, FaFindPeriodHelper> typeId2HelperMap = new HashMap<>(12);
        for (Map.Entry<Long, Long> entry : org2PeriodTypeMap.entrySet()) {
            leaseChgAmortPerdUpgrade4OrgService(entry.getKey(), entry.getValue(), typeId2HelperMap);
        }
    }

    /**
     * Resolves the period for each approved change bill of this org whose amortization period id
     * is 0, using the bill's amortization date and the org's period type, and updates all such
     * bills in one transaction.
     */
    private static void leaseChgAmortPerdUpgrade4OrgService(Long orgId, Long periodtypeid, Map<Long, FaFindPeriodHelper> typeId2HelperMap) {
        SqlBuilder queryChangeSql = new SqlBuilder();
        queryChangeSql.append("SELECT fid,famortizationdate ");
        queryChangeSql.append("FROM t_fa_lease_change_bill  WHERE  ");
        queryChangeSql.append(" forgid = ?", orgId);
        queryChangeSql.append(" and fbillstatus  = ? ", "C");
        queryChangeSql.append(" and famortizationperiodid = 0 ");
        Map<Long, Date> billId2DateMap = new HashMap<>(1200);
        try (DataSet dsChange = DB.queryDataSet("FaHisLeaseContractUtils", new DBRoute("fa"), queryChangeSql)) {
            while (dsChange.hasNext()) {
                Row rowChange = dsChange.next();
                Long billId = rowChange.getLong("fid");
                Date amortizationdate = rowChange.getDate("famortizationdate");
                // Bills with no amortization date cannot be resolved and keep period id 0.
                if (amortizationdate != null) {
                    billId2DateMap.put(billId, amortizationdate);
                }
            }
        }
        // An org with nothing to fix returns before a period helper is created for it.
        if (billId2DateMap.size() < 1) {
            return;
        }
        FaFindPeriodHelper helper = typeId2HelperMap.get(periodtypeid);
        if (helper == null) {
            helper = new FaFindPeriodHelper(periodtypeid);
            typeId2HelperMap.put(periodtypeid, helper);
        }
        List<Object[]> updateParamList = new ArrayList<>(billId2DateMap.size());
        for (Map.Entry<Long, Date> billId2Date : billId2DateMap.entrySet()) {
            // Each date is mapped to a period id through the helper for the org's period type. The
            // value returned is written as it is.
            Long amortizationPeriodId = helper.findPeriodIdByDate(billId2Date.getValue());
            updateParamList.add(new Object[]{amortizationPeriodId, billId2Date.getKey()});
        }
        // All updates for the org commit or roll back together, and the error is rethrown to the
        // caller.
        try (TXHandle h = TX.required("accountmappingversion")) {
            try {
                DB.executeBatch(DBRoute.of("fa"), "update t_fa_lease_change_bill set famortizationperiodid = ? where fid = ?", updateParamList);
                h.commit();
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 判断是否为到期终止合同
     *
     * @param leaseEndDate         租赁合同结束日期
     * @param leaseTerminationDate 租赁合同终止日期
     * @return ture:到期终止合同
     */
    public static boolean isExpirationTermination(Date leaseEndDate, Date leaseTerminationDate) {
        // Termination on or after the lease end date counts as expiration. A termination before
        // the end date returns false, which upgradeBatchContracts treats as early termination.
        return DateUtil.compareDate(leaseEndDate, leaseTerminationDate) <= 0;
    }

}

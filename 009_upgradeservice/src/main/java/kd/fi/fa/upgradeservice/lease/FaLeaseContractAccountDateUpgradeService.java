/*
 * Repairs the booking date (faccountdate) of lease contracts in the fa database during an upgrade.
 * It first builds a map from contract id to the period id and finance-account date of the current
 * finance card behind the contract's physical card. It then reads every non-backup contract whose
 * status is not 'A' and splits them by source type. Contracts of type 'B' and all other contracts
 * each get their own date rule, and each group is written back with one batch update. Org period
 * begin dates are read only for the non-'B' contracts that have no linked card.
 */
package kd.fi.fa.upgradeservice.lease;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.upgradeservice.lease.model.AddNewContractModel;

/**
 * 租赁新入账日期修复
 */
public class FaLeaseContractAccountDateUpgradeService implements IUpgradeService {

    private static final Log logger =
        LogFactory.getLog(FaLeaseContractAccountDateUpgradeService.class);
    /**
     * Route for every query and batch update in this class, so all reads and writes go to the fa
     * database.
     */
    private static final DBRoute DB_ROUTE_FA = DBRoute.of("fa");

    /**
     * Entry point the upgrade framework calls before running SQL. It performs the whole repair and
     * turns any exception into a failed result whose error info carries the stack trace, so
     * failures are reported in the result rather than thrown to the caller.
     */
    @Override
    public UpgradeResult
        beforeExecuteSqlWithResult(String version, String label, String fullVersion, String sqlfile) {
        UpgradeResult result = new UpgradeResult();
        try {
            upgradeAccountDate();
            result.setSuccess(true);
            logger.info("UPGRADE_LEASE_CONTRACT_ACCOUNT_DATE_SUCCESS");
        } catch (Exception e) {
            result.setSuccess(false);
            logger.info("UPGRADE_LEASE_CONTRACT_ACCOUNT_DATE_ERROR");
            result.setErrorInfo("UPGRADE_LEASE_CONTRACT_ACCOUNT_DATE_ERROR"
                + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    /**
     * Loads the card map once and passes it to both update paths, so each contract finds its card
     * in memory instead of issuing one query per contract.
     */
    private void upgradeAccountDate() {
        // 查询推送的合同或者初始合同关联的当前财务卡片: <合同id, <卡片期间id, 账簿日期>>
        Map<Long, Tuple<Long, Date>> pushContractAccountDateMap = getFinCardAccountDate();
        // 查询合同的单据id、入账日期、组织、来源类型以及是否豁免
        String selectSql =
            "select fid,finitconfirmdate,forgid,fmasterid,fsourcetype,fisexempt from t_fa_lease_contract_new where fisbak = '0' and fstatus != 'A'";
        DataSet srcContractDs = DB.queryDataSet("FaLeaseContractAccountDateUpgradeService.upgradeAccountDate",
            DB_ROUTE_FA, selectSql);
        // The code treats index 0 of the split as the rows matching fsourcetype = 'B' and index 1
        // as the remaining rows, and both groups share the same card map.
        try {
            // 筛选初始合同
            DataSet[] srcContractDsArr = srcContractDs.splitByFilter(new String[]{"fsourcetype = 'B'"}, true);

            // 更新初始合同的账簿日期
            DataSet initContractDs = srcContractDsArr[0];
            updateInitContract(initContractDs, pushContractAccountDateMap);

            // 更新非初始合同的账簿日期
            DataSet addNewContractDs = srcContractDsArr[1];
            updateAddNewContract(addNewContractDs, pushContractAccountDateMap);

        } finally {
            // Closing in finally releases the query result even when either update throws; the
            // exception then reaches the catch in the entry point.
            if (srcContractDs != null) {
                srcContractDs.close();
            }
        }
    }
    
    /**
     * 查询推送的合同或者初始合同关联的当前财务卡片的期间id和账簿日期
     *           1. 从租赁合同查询出data       
     *           2. 将data分析Map<实物卡片id, 合同id> 
     *           3. 从财务卡片表查出data       
     *           4. 将data数据分析为 <合同id, Tuple<卡片期间id， 账簿日期> >
     */
    private Map<Long, Tuple<Long, Date>> getFinCardAccountDate() {
        // 存放 推送的合同或者初始合同 对应的实物卡片id 和 合同id 逻辑是 select c.fid as contractid, b.fid as
        // realid
        Map<Long, Long> contractRealCardMap = new HashMap<>(2000);
        // 从租赁合同中查询出data 大概逻辑如sql 所示
        String sql =
            "select C.fid as contractid,B.fid as realid from t_fa_lease_contract_new C inner join T_FA_CARD_REAL B on C.fid = B.fsrcbillid where (B.fsrcbillentityname = 'fa_lease_contract_init' or B.fsrcbillentityname = 'fa_lease_contract') and C.fisbak = '0' and B.fisbak = '0'";
        // Each row pairs a contract with a physical card created from it, limited to the two lease
        // contract entity names and to non-backup rows on both sides.
        DataSet contractRealDs = DB.queryDataSet("FaLeaseContractAccountDateUpgradeService.queryContract", DB_ROUTE_FA, sql);
        // A null dataset yields an empty map, so no contract gets a card date.
        if (contractRealDs == null) {
            return new HashMap<>(0);
        } else {
            try {
                // The map is keyed by physical card id; if one card id appears twice, the later
                // row's contract wins.
                for (Row row : contractRealDs) {
                    // 将data分析 put (realid, contractid) 就是 (实物卡片id, 合同id)
                    contractRealCardMap.put(row.getLong("realid"), row.getLong("contractid"));
                }
            } finally {
                contractRealDs.close();
            }
        }

        // 存放 推送的合同或者初始合同 期间 和  账簿日期 逻辑是（contractid, Tuple<accountPeriod, finAccountDate>）
        Map<Long, Tuple<Long, Date>> contractFinCardAccountDateMap = new HashMap<>(2000);

        // With no physical cards there is nothing to look up, and returning here also keeps an
        // empty IN list out of the next query.
        if (0 == contractRealCardMap.size()) {
            return contractFinCardAccountDateMap;
        }

        SqlBuilder sqlBuilder = new SqlBuilder();
        // 查询出符合 实物卡片 的当前财务卡片
        sqlBuilder.append("select ffinaccountdate,frealcardmasterid,fperiodid from T_FA_CARD_FIN where ");
        // All physical card ids go into one IN clause, and the end-period id is bound to a fixed
        // constant, which the existing comment treats as marking the current finance card.
        sqlBuilder.appendIn(" frealcardmasterid ",contractRealCardMap.keySet().toArray());
        sqlBuilder.append(" and fendperiodid = ? ",99999999999L);

        // 从财务卡片中查出data
        DataSet finCardDs = DB.queryDataSet("FaLeaseContractAccountDateUpgradeService.queryFinCard",
            DB_ROUTE_FA, sqlBuilder);
        if (finCardDs == null) {
            return new HashMap<>(0);
        } else {
            try {
                for (Row row : finCardDs) {
                    Long realCardId = row.getLong("frealcardmasterid");
                    Long periodId = row.getLong("fperiodid");
                    Date finAccountDate = row.getDate("ffinaccountdate");
                    Tuple<Long, Date> tuple = new Tuple<>(periodId, finAccountDate);
                    // 使用实物卡片id 找出 合同id
                    Long contractId = contractRealCardMap.get(realCardId);
                    // Finance cards whose physical card maps to no contract are dropped. When one
                    // contract matches several finance cards, each put replaces the previous one,
                    // so the last row read wins.
                    if (contractId != null) {
                        // 将data分析 put (contractid, tuple) 就是 ( 合同id, <期间id, 账簿日期> )
                        contractFinCardAccountDateMap.put(contractId, tuple);
                    }
                }
            } finally {
                finCardDs.close();
            }
        }

        return contractFinCardAccountDateMap;
    }

    /**
     * 更新初始合同的账簿日期
     */
    private void updateInitContract(DataSet initContractDs, Map<Long, Tuple<Long, Date>> pushContractAccountDateMap) {

        // 更新sql
        String updateSql = "update t_fa_lease_contract_new set faccountdate = ? where fmasterid = ?";

        // A null dataset writes nothing.
        if (initContractDs != null) {

            // 初始合同入账日期更新参数
            List<Object[]> initContractUpdateParams = new ArrayList<>(2000);

            for (Row initContract : initContractDs) {
                Object[] param = new Object[2];
                Long id = initContract.getLong("fid");
                Date initConfirmDate = initContract.getDate("finitconfirmdate");
                // param[0] is the new date and param[1] is the contract fid, in the order of the
                // two placeholders in updateSql.
                param[1] = id;

                Tuple<Long, Date> tuple = pushContractAccountDateMap.get(id);
                // 没有关联卡片的合同取合同入账日期
                if (tuple == null) {
                    param[0] = initConfirmDate;
                } else {// 卡片期间id为0的合同以卡片日期为准
                    Long periodId = tuple.item1;
                    Date date = tuple.item2;

                    // Example: a contract linked to a card with period id 0 takes the card's
                    // finance-account date, while one linked to a card with period id 7 keeps its
                    // own initial confirm date, the same as a contract with no card.
                    param[0] = periodId == 0 ? date : initConfirmDate;
                }
                // 入账日期置入
                initContractUpdateParams.add(param);
            }

            // 批量更新初始合同入账日期
            if (initContractUpdateParams.size() > 0) {
                // All rows go in one batch; the size check skips a call with no parameters.
                DB.executeBatch(DB_ROUTE_FA, updateSql, initContractUpdateParams);
            }
        }
    }

    /**
     * 更新非初始合同的账簿日期
     */
    private void updateAddNewContract(DataSet addNewContractDs, Map<Long, Tuple<Long, Date>> pushContractAccountDateMap) {
        // 非初始合同入账日期更新参数
        List<Object[]> addNewContractUpdateParams = new ArrayList<>(2000);
        // 非初始合同入账日期更新model
        List<AddNewContractModel> contractModels = new ArrayList<>(2000);
        // 组织id
        Set<Long> orgIds = new HashSet<>(2000);

        // 推送合同的账簿日期如果有优先以关联的卡片账簿日期为准
        for (Row addNewContract : addNewContractDs) {
            // Unlike the type 'B' rule, a linked card's date wins here whatever its period id.
            // Contracts without a card are deferred to a second pass because their comparison date
            // needs the org lookup, which is done once for all of them.
            Object[] param = new Object[2];
            Long id = addNewContract.getLong("fid");
            param[1] = id;

            Tuple<Long, Date> tuple = pushContractAccountDateMap.get(id);
            // 没有关联的卡片，就需要与租赁期初录入数据进行对比
            if (tuple == null) {
                // 非初始合同需要特殊处理
                AddNewContractModel model = new AddNewContractModel();

                model.setId(id);
                Long orgId = addNewContract.getLong("forgid");
                model.setOrgId(orgId);
                model.setExempt(addNewContract.getBoolean("fisexempt"));
                model.setInitConfirmDate(addNewContract.getDate("finitconfirmdate"));

                contractModels.add(model);
                // The set holds each org once, so the period query below runs a single time
                // instead of once per contract.
                orgIds.add(orgId);
            } else {
                // 有关联卡片就以关联的卡片账簿日期为准
                param[0] = tuple.item2;
                // 入账日期置入
                addNewContractUpdateParams.add(param);
            }
        }

        // 租赁期初各组织当前期间和启用期间的开始日期
        Map<Long, Tuple<Date, Date>> leaseInitCurPeriodBeginDateMap = getLeaseInitCurPeriodBeginDate(orgIds);

        // Second pass over the deferred contracts: the booking date becomes the later of the
        // initial confirm date and the org's comparison date.
        for (AddNewContractModel contractModel : contractModels) {
            // 入账日期更新参数
            Object[] param = new Object[2];

            Long id = contractModel.getId();
            param[1] = id;

            Date initConfirmDate = contractModel.getInitConfirmDate();
            Long orgId = contractModel.getOrgId();
            Boolean exempt = contractModel.getExempt();

            Tuple<Date, Date> tuple = leaseInitCurPeriodBeginDateMap.get(orgId);
            // 没有数据
            if (tuple == null) {
                // An org without a matching lease init row keeps the contract's own date.
                param[0] = initConfirmDate;
                // 有数据
            } else {
                Date compareDate;
                // Example: a non-exempt contract confirmed in an earlier period than the org's
                // current period gets the current period's begin date, and one confirmed on or
                // after that date keeps its own date, because after() is strict. An exempt
                // contract is compared against the enable period's begin date instead.
                if (exempt) {
                    // 豁免取启用期间开始日期
                    compareDate = tuple.item2;
                } else {
                    // 否则取当前期间开始日期
                    compareDate = tuple.item1;
                }
                // 对比日期晚于合同入账日期时取对比日期
                if (compareDate.after(initConfirmDate)) {
                    param[0] = compareDate;
                } else {
                    param[0] = initConfirmDate;
                }
            }

            // Card-linked and deferred contracts feed the same list, so one batch below writes
            // both.
            addNewContractUpdateParams.add(param);
        }

        if (addNewContractUpdateParams.size() > 0) {
            // 更新sql
            String updateSql =
                "update t_fa_lease_contract_new set faccountdate = ? where fmasterid = ?";

            // 批量更新非初始合同入账日期
            DB.executeBatch(DB_ROUTE_FA, updateSql, addNewContractUpdateParams);
        }
    }

    /**
     * 获取租赁期初中对应组织的当前期间和启用期间的开始日期
     * 使用Map<orgId, Tuple>方式获取，每个组织只取一次
     */
    private Map<Long, Tuple<Date, Date>> getLeaseInitCurPeriodBeginDate(Set<Long> orgIds) {
        // Null or empty input returns at once, which keeps an empty IN list out of the query.
        if (orgIds == null || orgIds.size() == 0) {
            return new HashMap<>(0);
        }

        // 用于返回的map
        Map<Long, Tuple<Date, Date>> map = new HashMap<>(2000);

        SqlBuilder sqlBuilder = new SqlBuilder();
        // 期初表, 当前期间表，启用期间表
        sqlBuilder.append(
            "select A.forgid as orgid,B.fbegindate as curbegindate,C.fbegindate as enablebegindate from t_fa_lease_init A "
                + "inner join t_bd_period B on A.fcurrentperiodid = B.fid and A.fperiodtypeid = B.ftypeid "
                + "inner join t_bd_period C on A.fenableperiodid = C.fid and A.fperiodtypeid = C.ftypeid where ");
        // The period table is joined twice, once on the current period and once on the enable
        // period, both matched on the org's period type. Because these are inner joins, an org
        // whose ids or type find no period row is absent from the map, and its contracts keep
        // their own dates.
        sqlBuilder.appendIn(" A.forgid ", orgIds.toArray());

        // 从租赁期初中查出data
        DataSet finCardDs = DB.queryDataSet("FaLeaseContractAccountDateUpgradeService.getLeaseInitCurPeriodBeginDate",
            DB_ROUTE_FA, sqlBuilder);
        if (finCardDs == null) {
            return new HashMap<>(0);
        } else {
            try {
                // If an org has several init rows, the last one read overwrites the earlier ones.
                for (Row row : finCardDs) {
                    // 组织id -> <当前期间开始日期，启用期间开始日期>
                    map.put(row.getLong("orgid"), new Tuple<>(row.getDate("curbegindate"), row.getDate("enablebegindate")));
                }
            } finally {
                finCardDs.close();
            }
        }

        return map;
    }
}

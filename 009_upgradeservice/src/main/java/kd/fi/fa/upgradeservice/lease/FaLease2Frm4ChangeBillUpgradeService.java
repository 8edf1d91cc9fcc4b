/*
 * Backfills lease amount data for asset change bills with source type '4' that point to a lease
 * change bill. beforeExecuteSqlWithResult calls doUpgrade, which goes through each organisation in
 * t_fa_assetbook and passes that organisation's change bills to handlerOneBatch in batches of up
 * to 50,000. For each batch, handlerOneBatch loads the before and after lease liability original
 * and present values from the linked lease contracts and derives the unconfirmed finance cost from
 * them. It then inserts any missing field change entries, copied from each card's original value
 * entry, and after that updates the before and after financial backup rows. Each of those two
 * writes commits in its own new transaction, and any failure is rethrown so the whole upgrade
 * reports failure.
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
import kd.fi.fa.common.util.Fa;

/**
 * 升级租赁来源变更单的租赁字段变更分录及财务信息备份数据。
 */
public class FaLease2Frm4ChangeBillUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(FaLease2Frm4ChangeBillUpgradeService.class);

    private static final String QUERY_ORG_SQL = "select forgid from t_fa_assetbook;";
    /**
     * Selects each change bill id with its source id, which is used as a lease change bill id, for
     * one organisation, limited to source type '4'.
     */
    private static final String QUERY_SQL = "select fid,fsourceid from t_fa_changebill where forgid = ? and fsourcetype = '4';";
    /**
     * Positional parameters are lease debt original, lease debt present, unconfirmed finance cost,
     * then the backup row id, and updateChangeBakFin builds its arrays in exactly this order.
     */
    private static final String UPDATE_CHANGEBAK_FIN_SQL = "update t_fa_changebak_fin set fleasedebtorigin = ?,fleasedebtpresent = ?,fnoconfirmfinancost = ? where fid = ?;";

    /**
     * The same column list drives the select in getExistChangeFieldEntry and the positional
     * parameters in createParamObjs, so its order must stay identical to the column list of
     * INSERT_SQL.
     */
    private static final String ENTRY_FIELDS = "fid,fentryid,fseq,frealcardid,fdepreuseid,fcurrencyid,fbasecurrencyid,ffincardid,ffield," +
            "freason,fisadjustdepre,fbizdate,fassetnumber,frealcardmasterid,fchangemode,fdeletemode,faddmode,fbeforevalue,faftervalue";
    private static String[] ENTRY_FIELDS_ARRAY = ENTRY_FIELDS.split(",");
    private static final String INSERT_SQL = "INSERT INTO t_fa_changefieldentry (fid,fentryid,fseq,frealcardid,fdepreuseid,fcurrencyid,fbasecurrencyid,ffincardid" +
            ",ffield,freason,fisadjustdepre,fbizdate,fassetnumber,frealcardmasterid,fchangemode,fdeletemode,faddmode,fbeforevalue,faftervalue) " +
            "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

    /**
     * Maximum number of change bills handed to handlerOneBatch at once; it is also used as the
     * initial capacity of the batch map.
     */
    private static final int SIZE_ONEBATCH = 50000;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result is returned as constructed when doUpgrade finishes without an exception.
        UpgradeResult result = new UpgradeResult();
        try {
            // Every exception from the batches propagates up to here, including the
            // RuntimeExceptions rethrown after a rollback, so one failing batch stops all
            // remaining organisations and batches.
            doUpgrade();
        } catch (Exception e) {
            result.setSuccess(false);
            // The error text is the fixed marker followed directly by the full stack trace, with
            // no separator.
            result.setErrorInfo("UPGRADE_LEASE2FRM_CHANGEBILL_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return result;
    }

    private void doUpgrade() {
        // 查出所有组织，按照组织分批处理
        Set<Long> orgIds = new HashSet<>(16);
        // Reads every account book row; the HashSet collapses organisations that appear in several
        // books, so each organisation is upgraded only once.
        DataSet dataSet = DB.queryDataSet("FaLease2Frm4ChangeBillUpgradeService.doUpgrade",
                DBRoute.of("fa"), QUERY_ORG_SQL);
        try {
            for (Row row : dataSet) {
                orgIds.add(row.getLong("forgid"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        // With no account book organisations there is nothing to upgrade, and the method returns
        // with only a log line.
        if (CollectionUtils.isEmpty(orgIds)) {
            log.info("当前客户暂无账簿组织数据，无需升级变更单租赁字段信息！");
            return;
        }

        // 逐个组织升级
        for (Long orgId : orgIds) {
            // Organisations are processed one after another, and each batch commits on its own, so
            // work done for earlier organisations stays committed if a later one fails.
            upgrade4Org(orgId);
        }
    }

    private void upgrade4Org(Long orgId) {
        // Counts every change bill row read for the organisation, including bills that
        // handlerOneBatch later skips because their lease change bill is not found, so the logged
        // total can exceed the number actually upgraded.
        int size = 0;
        DataSet dataSet = DB.queryDataSet("FaLease2Frm4ChangeBillUpgradeService.doUpgrade",
                DBRoute.of("fa"), QUERY_SQL, new Object[]{orgId});
        try {
            int batchCount = 0;
            Map<Long, Long> changeBillId2LeaseChangeIdMap = new HashMap<>(SIZE_ONEBATCH);
            for (Row row : dataSet) {
                Long changeBillId = row.getLong("fid");
                Long leaseChangeBillId = row.getLong("fsourceid");
                // The check runs before the current row is added. With 120,000 rows, reading row
                // 50,001 flushes the first 50,000 and starts a new map with that row. The next
                // flush happens at row 100,001, and the final 20,000 are handled after the loop.
                if (batchCount == SIZE_ONEBATCH) {
                    // 达到一批数量时执行一次升级
                    handlerOneBatch(changeBillId2LeaseChangeIdMap);
                    // 重置
                    changeBillId2LeaseChangeIdMap = new HashMap<>(SIZE_ONEBATCH);
                    batchCount = 0;
                }
                changeBillId2LeaseChangeIdMap.put(changeBillId, leaseChangeBillId);
                ++batchCount;
                ++size;
            }

            // Flushes the last partial batch; when the organisation has no matching bills the map
            // is empty and nothing runs.
            if (changeBillId2LeaseChangeIdMap != null && !changeBillId2LeaseChangeIdMap.isEmpty()) {
                handlerOneBatch(changeBillId2LeaseChangeIdMap);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        log.info("租赁参与对账-变更单历史数据升级完毕，处理[{}]张变更单数据。", size);
    }

    /**
     * 检查并且升级一批数据
     *
     * @param changeBillId2LeaseChangeIdMap
     */
    private void handlerOneBatch(Map<Long, Long> changeBillId2LeaseChangeIdMap) {
        // Resolves all lease change bills of the batch with a single query; a lease change id that
        // has no row in the lease change table gets no entry in the returned map.
        Map<Long, LeaseChangeDecimalInfo> leaseChangeDecimalInfoMap = this.getLeaseChangeDecimalInfoMap(changeBillId2LeaseChangeIdMap.values());

        // Holds only the bills whose lease change was resolved. This map feeds insertFieldEntries
        // and then updateChangeBakFin, in that order and each in a separate transaction, so the
        // entries inserted for a batch stay committed even if the backup update for that batch
        // later fails.
        Map<Long, ChangeBill2LeaseChangeInfo> changeBill2LeaseChangeInfoMap = new HashMap<>(changeBillId2LeaseChangeIdMap.size());
        for (Map.Entry<Long, Long> entry : changeBillId2LeaseChangeIdMap.entrySet()) {
            Long changeBillId = entry.getKey();
            Long leaseChangeBillId = entry.getValue();
            // 校验
            LeaseChangeDecimalInfo decimalInfo = leaseChangeDecimalInfoMap.get(leaseChangeBillId);
            // An unresolvable lease change bill only causes this change bill to be skipped with a
            // log line; the rest of the batch still continues.
            if (decimalInfo == null) {
                log.info("变更单[{}]上的租赁变更单id[{}]无效！", changeBillId, leaseChangeBillId);
                continue;
            }
            changeBill2LeaseChangeInfoMap.put(changeBillId, new ChangeBill2LeaseChangeInfo(changeBillId, leaseChangeBillId, decimalInfo));
        }

        // 执行分录数据修复
        insertFieldEntries(changeBill2LeaseChangeInfoMap);
        // 执行财务信息备份数据修复
        updateChangeBakFin(changeBill2LeaseChangeInfoMap);
    }

    /**
     * 升级变更单字段分录数据
     *
     * @param changeBill2LeaseChangeInfoMap
     */
    private void insertFieldEntries(Map<Long, ChangeBill2LeaseChangeInfo> changeBill2LeaseChangeInfoMap) {
        // An empty map means no bill in the batch had a valid lease change, so no transaction is
        // opened.
        if (changeBill2LeaseChangeInfoMap == null || changeBill2LeaseChangeInfoMap.isEmpty()) {
            return;
        }
        // This runs in its own new transaction. An exception is logged and rolled back here and is
        // then rethrown, so the upgrade result reports failure and updateChangeBakFin does not run
        // for this batch.
        try (TXHandle tx = TX.requiresNew()) {
            // 组装数据
            try {
                List<Object[]> insertParams = new ArrayList<>(16);
                // Loads every existing field entry row of the batch's bills, grouped per bill and
                // per card, together with each bill's highest sequence number.
                Map<Long, ChangeFieldEntry> changeId2ChangeFieldEntryMap = getExistChangeFieldEntry(changeBill2LeaseChangeInfoMap.keySet());
                // 分录id为批量生成
                int idCount = changeBill2LeaseChangeInfoMap.size() * 3;
                for (ChangeFieldEntry existEntry : changeId2ChangeFieldEntryMap.values()) {
                    idCount += existEntry.getCard2FieldEntryMap().size() * 3;
                }
                long[] entryIds = DB.genLongIds("t_fa_changefieldentry", idCount);
                // Single running index into entryIds shared by all bills and cards of the batch,
                // so no id is given out twice.
                Integer curIndex = 0;
                // 遍历每个租赁变更单
                for (Map.Entry<Long, ChangeBill2LeaseChangeInfo> entry : changeBill2LeaseChangeInfoMap.entrySet()) {
                    Long changeBillId = entry.getKey();
                    ChangeBill2LeaseChangeInfo changeBill2LeaseChangeInfo = entry.getValue();
                    ChangeFieldEntry changeFieldEntry = changeId2ChangeFieldEntryMap.get(changeBillId);
                    // A bill with no existing field entry rows has no original value entry to copy
                    // from, so nothing is inserted for it here.
                    if (changeFieldEntry == null) {
                        continue;
                    }
                    LeaseChangeDecimalInfo leaseChangeDecimalInfo = changeBill2LeaseChangeInfo.getDecimalInfo();
                    boolean leaseDebtOriginIsChg = leaseChangeDecimalInfo.isLeaseDebtOriginIsChg();
                    boolean leaseDebtPresentIsChg = leaseChangeDecimalInfo.isLeaseDebtPresentIsChg();
                    boolean noConfirmFinCostIsChg = leaseChangeDecimalInfo.isNoConfirmFinCostIsChg();
                    // New rows continue after the bill's highest existing sequence and keep
                    // counting across all cards of the same bill. For example, with a maximum of 5
                    // and two cards each needing three rows, the new sequences are 6 to 11.
                    Integer maxSeq = changeFieldEntry.getMaxSeq() + 1;
                    Map<String, OneCardFieldEntry> card2FieldEntryMap = changeFieldEntry.getCard2FieldEntryMap();
                    // 每张卡片只处理一次
                    for (OneCardFieldEntry fieldEntry : card2FieldEntryMap.values()) {
                        Map<String, Map<String, Object>> chgField2EntryMap = fieldEntry.getChgField2EntryMap();
                        // A card group is only created when a row is added to it, so this guard
                        // does not skip anything for groups built by getExistChangeFieldEntry.
                        if (chgField2EntryMap == null || chgField2EntryMap.isEmpty()) {
                            continue;
                        }
                        // 基于原值的字段变更分录，补充以下三个租赁字段的分录
                        String originalChgKey = Fa.dot(new String[]{"fa_card_fin", "originalval"});
                        // Lease rows are added only for cards that already have a change entry for
                        // fa_card_fin.originalval; the keys built with Fa.dot are compared with
                        // the ffield values read from existing rows.
                        if (!chgField2EntryMap.containsKey(originalChgKey)) {
                            continue;
                        }
                        // The original value row acts as the template: its card, depreciation use,
                        // currency, reason, business date and other copied columns are reused for
                        // each new lease row.
                        Map<String, Object> sourceEntryDataMap = chgField2EntryMap.get(originalChgKey);
                        // 拷贝该组字段分录信息
                        String leaseDebtOriginChgKey = Fa.dot(new String[]{"fa_card_fin", "leasedebtorigin"});
                        // Keys for the three lease fields are compared with existing ffield values
                        // so that a field already recorded for this card is never inserted a
                        // second time.
                        String leaseDebtPresentChgKey = Fa.dot(new String[]{"fa_card_fin", "leasedebtpresent"});
                        String noConfirmFinCostChgKey = Fa.dot(new String[]{"fa_card_fin", "noconfirmfincost"});

                        // A row is written only when the amount differs between the before and
                        // after contracts and the card has no entry for that field yet. Its before
                        // and after values come from the lease contracts, not from the template
                        // row.
                        if (leaseDebtOriginIsChg && !chgField2EntryMap.containsKey(leaseDebtOriginChgKey)) {
                            insertParams.add(createParamObjs(changeBillId, entryIds[curIndex], maxSeq, leaseDebtOriginChgKey,
                                    leaseChangeDecimalInfo.getBefLeaseDebtOrigin(), leaseChangeDecimalInfo.getAftLeaseDebtOrigin(), sourceEntryDataMap));
                            ++curIndex;
                            ++maxSeq;
                        }

                        if (leaseDebtPresentIsChg && !chgField2EntryMap.containsKey(leaseDebtPresentChgKey)) {
                            insertParams.add(createParamObjs(changeBillId, entryIds[curIndex], maxSeq, leaseDebtPresentChgKey,
                                    leaseChangeDecimalInfo.getBefLeaseDebtPresent(), leaseChangeDecimalInfo.getAftLeaseDebtPresent(), sourceEntryDataMap));
                            ++curIndex;
                            ++maxSeq;
                        }

                        if (noConfirmFinCostIsChg && !chgField2EntryMap.containsKey(noConfirmFinCostChgKey)) {
                            insertParams.add(createParamObjs(changeBillId, entryIds[curIndex], maxSeq, noConfirmFinCostChgKey,
                                    leaseChangeDecimalInfo.getBefNoConfirmFinCost(), leaseChangeDecimalInfo.getAftNoConfirmFinCost(), sourceEntryDataMap));
                            ++curIndex;
                            ++maxSeq;
                        }
                    }
                }
                // 批量写入数据
                if (CollectionUtils.isNotEmpty(insertParams)) {
                    // All rows of the batch go in one JDBC batch; if insertParams is empty, for
                    // example because no amounts changed, the transaction just commits without
                    // writing anything.
                    DB.executeBatch(DBRoute.of("fa"), INSERT_SQL, insertParams);
                }
                // The commit happens only after the batch insert succeeds, so a batch's entries
                // are written all together or not at all.
                tx.commit();
            } catch (Exception e) {
                log.error("insertFieldEntries error is : ", e);
                tx.markRollback();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 升级变更单财务信息备份表
     *
     * @param changeBill2LeaseChangeInfoMap
     */
    private void updateChangeBakFin(Map<Long, ChangeBill2LeaseChangeInfo> changeBill2LeaseChangeInfoMap) {
        if (changeBill2LeaseChangeInfoMap == null || changeBill2LeaseChangeInfoMap.isEmpty()) {
            return;
        }
        try (TXHandle tx = TX.requiresNew()) {
            // 组装数据
            List<Object[]> updateParams = new ArrayList<>(16);

            SqlBuilder querySql = new SqlBuilder();
            // Walks from the financial entries to their real entries and on to the change bill, so
            // that each row carries the bill id together with the ids of its before and after
            // financial backup rows; a bill with several financial entries yields several rows.
            querySql.append("select c.fid,a.fbeforefininfo,a.fafterfininfo from t_fa_changebillfinentry a left join t_fa_changebillrealentry b on b.fentryid = a.fentryid left" +
                    " join t_fa_changebill c on c.fid = b.fid where ");
            // Restricts the query to this batch's bill ids.
            querySql.appendIn(" c.fid ", changeBill2LeaseChangeInfoMap.keySet().toArray(new Long[0]));
            try {
                DataSet dataSet = DB.queryDataSet("updateChangeBakFin", DBRoute.of("fa"), querySql);
                try {
                    for (Row row : dataSet) {
                        Long changeBillId = row.getLong("fid");
                        Long befFinBakId = row.getLong("fbeforefininfo");
                        Long aftFinBakId = row.getLong("fafterfininfo");
                        ChangeBill2LeaseChangeInfo leaseChangeInfo = changeBill2LeaseChangeInfoMap.get(changeBillId);
                        // Cannot be null here, because the IN clause limits fid to keys of the
                        // same map.
                        LeaseChangeDecimalInfo decimalInfo = leaseChangeInfo.getDecimalInfo();

                        // A missing or zero backup id means there is no backup row to update. The
                        // before backup receives the before amounts and the after backup receives
                        // the after amounts.
                        if (befFinBakId != null && befFinBakId != 0) {
                            updateParams.add(new Object[]{decimalInfo.getBefLeaseDebtOrigin(), decimalInfo.getBefLeaseDebtPresent(), decimalInfo.getBefNoConfirmFinCost(), befFinBakId});
                        }
                        if (aftFinBakId != null && aftFinBakId != 0) {
                            updateParams.add(new Object[]{decimalInfo.getAftLeaseDebtOrigin(), decimalInfo.getAftLeaseDebtPresent(), decimalInfo.getAftNoConfirmFinCost(), aftFinBakId});
                        }
                    }

                    // 批量写入数据
                    if (CollectionUtils.isNotEmpty(updateParams)) {
                        DB.executeBatch(DBRoute.of("fa"), UPDATE_CHANGEBAK_FIN_SQL, updateParams);
                    }
                    // The commit comes after the batch update. Any exception from the query or the
                    // update is caught below, rolled back and rethrown.
                    tx.commit();
                } finally {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                }
            } catch (Exception e) {
                log.error("updateChangeBakFin error is : ", e);
                tx.markRollback();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 查出存量的变更单字段分录，一方面计算出最大分录号，另一方面需要计算每张卡片分录已有的租赁字段变更记录
     *
     * @param changeBillIds
     * @return
     */
    private Map<Long, ChangeFieldEntry> getExistChangeFieldEntry(Set<Long> changeBillIds) {
        // An empty id set returns an empty map without running a query.
        Map<Long, ChangeFieldEntry> resultMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(changeBillIds)) {
            return resultMap;
        }
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select ");
        querySql.append(ENTRY_FIELDS);
        querySql.append(" from t_fa_changefieldentry where ");
        // IN clause over every change bill id of the batch, so all existing entries are read in
        // one query.
        querySql.appendIn(" fid ", changeBillIds.toArray(new Long[0]));
        DataSet dataSet = DB.queryDataSet("FaLease2Frm4ChangeBillUpgradeService.getExistChangeFieldEntry", DBRoute.of("fa"), querySql);
        try {
            dataSet.getRowMeta();

            for (Row row : dataSet) {
                Long fid = row.getLong("fid");
                Long realId = row.getLong("frealcardid");
                Long depreuseId = row.getLong("fdepreuseid");
                String field = row.getString("ffield");
                Integer seq = row.getInteger("fseq");

                // Copies all nineteen columns of the row so that, if the row is the original value
                // entry, it can later serve as the template for new lease rows.
                Map<String, Object> entryData = new HashMap<>(16);
                for (String tableField : ENTRY_FIELDS_ARRAY) {
                    entryData.put(tableField, row.get(tableField));
                }
                // Creates the per-bill holder on the first row of each bill; later rows of the
                // same bill update its maximum sequence and card groups.
                ChangeFieldEntry fieldEntry = resultMap.get(fid);
                if (fieldEntry == null) {
                    fieldEntry = new ChangeFieldEntry();
                    resultMap.put(fid, fieldEntry);
                }
                // 修改变更单maxseq
                Integer maxSeq = fieldEntry.getMaxSeq();
                // Keeps the highest fseq seen for the bill, starting from 0, so that new rows can
                // be numbered after it.
                if (seq > maxSeq) {
                    fieldEntry.setMaxSeq(seq);
                }

                // 保存每张卡片上有的字段变更信息
                fieldEntry.addCardFieldEntry(realId, depreuseId, field, entryData);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return resultMap;
    }


    /**
     * 创建写入数据片段
     *
     * @param changeBillId
     * @param entryId
     * @param seq
     * @param field
     * @param befVal
     * @param aftVal
     * @param sourceEntryDataMap
     * @return
     */
    private Object[] createParamObjs(Long changeBillId, Long entryId, Integer seq, String field,
                                     Object befVal, Object aftVal,
                                     Map<String, Object> sourceEntryDataMap) {
        // The size matches the nineteen names in ENTRY_FIELDS_ARRAY and the nineteen placeholders
        // in INSERT_SQL; all three must change together.
        Object[] paramObjs = new Object[19];
        for (int i = 0; i < ENTRY_FIELDS_ARRAY.length; i++) {
            String curField = ENTRY_FIELDS_ARRAY[i];
            if (curField.equals("fid")) {
                paramObjs[i] = changeBillId;
            } else if (curField.equals("fentryid")) {
                paramObjs[i] = entryId;
            } else if (curField.equals("fseq")) {
                paramObjs[i] = seq;
            } else if (curField.equals("ffield")) {
                paramObjs[i] = field;
            } else if (curField.equals("fbeforevalue")) {
                paramObjs[i] = befVal;
            } else if (curField.equals("faftervalue")) {
                paramObjs[i] = aftVal;
            } else {
                // Every column not overridden above is copied unchanged from the original value
                // template row.
                paramObjs[i] = sourceEntryDataMap.get(curField);
            }
        }
        return paramObjs;
    }

    /**
     * 获取租赁变更单金额相关数据
     *
     * @param leaseChangeBillIds
     */
    private Map<Long, LeaseChangeDecimalInfo> getLeaseChangeDecimalInfoMap(Collection<Long> leaseChangeBillIds) {
        Map<Long, LeaseChangeDecimalInfo> leaseChangeDecimalInfoMap = new HashMap<>(leaseChangeBillIds.size());
        // An empty id collection returns an empty map, and handlerOneBatch then skips every bill
        // in the batch.
        if (CollectionUtils.isEmpty(leaseChangeBillIds)) {
            return leaseChangeDecimalInfoMap;
        }
        SqlBuilder querySql = new SqlBuilder();
        // Left joins keep a lease change bill even when its before or after contract is missing;
        // the missing amounts come back as null, and LeaseChangeDecimalInfo turns them into zero.
        querySql.append("select a.fid,bef.fleaseliabori befori,bef.fleaseliab befpresent,aft.fleaseliabori aftori,aft.fleaseliab aftpresent from t_fa_lease_change_bill a " +
                "left join t_fa_lease_contract_new bef on a.fbefcontractid = bef.fid " +
                "left join t_fa_lease_contract_new aft on a.faftcontractid = aft.fid where");
        querySql.appendIn(" a.fid ", leaseChangeBillIds.toArray(new Long[0]));
        DataSet dataSet = DB.queryDataSet("FaLease2Frm4ChangeBillUpgradeService.getLeaseChangeDecimalInfoMap", DBRoute.of("fa"), querySql);
        try {
            for (Row row : dataSet) {
                Long fid = row.getLong("fid");
                BigDecimal befLeaseDebtOrigin = row.getBigDecimal("befori");
                BigDecimal befLeaseDebtPresent = row.getBigDecimal("befpresent");
                BigDecimal aftLeaseDebtOrigin = row.getBigDecimal("aftori");
                BigDecimal aftLeaseDebtPresent = row.getBigDecimal("aftpresent");
                // The constructor takes the arguments in the order before original, after
                // original, before present, after present, which differs from the column order of
                // the select.
                leaseChangeDecimalInfoMap.put(fid, new LeaseChangeDecimalInfo(befLeaseDebtOrigin, aftLeaseDebtOrigin,
                        befLeaseDebtPresent, aftLeaseDebtPresent));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return leaseChangeDecimalInfoMap;
    }

    /**
     * 变更单与租赁变更单关联关系、用于记录每张变更单上的租赁字段变更信息
     */
    private static class ChangeBill2LeaseChangeInfo {
        /**
         * 资产变更单
         */
        private Long changeBillId;
        /**
         * 租赁变更单
         */
        private Long leaseChangeBillId;
        /**
         * 租赁变更单金额信息变更情况
         */
        private LeaseChangeDecimalInfo decimalInfo;

        public ChangeBill2LeaseChangeInfo(Long changeBillId, Long leaseChangeBillId) {
            this.changeBillId = changeBillId;
            this.leaseChangeBillId = leaseChangeBillId;
        }

        public ChangeBill2LeaseChangeInfo(Long changeBillId, Long leaseChangeBillId, LeaseChangeDecimalInfo decimalInfo) {
            this.changeBillId = changeBillId;
            this.leaseChangeBillId = leaseChangeBillId;
            this.decimalInfo = decimalInfo;
        }

        public Long getChangeBillId() {
            return changeBillId;
        }

        public void setChangeBillId(Long changeBillId) {
            this.changeBillId = changeBillId;
        }

        public Long getLeaseChangeBillId() {
            return leaseChangeBillId;
        }

        public void setLeaseChangeBillId(Long leaseChangeBillId) {
            this.leaseChangeBillId = leaseChangeBillId;
        }

        public LeaseChangeDecimalInfo getDecimalInfo() {
            return decimalInfo;
        }

        public void setDecimalInfo(LeaseChangeDecimalInfo decimalInfo) {
            this.decimalInfo = decimalInfo;
        }
    }

    /**
     * 租赁变更信息， 需要对比租赁变更单前后涵盖的三个字段是否有变更
     */
    private static class LeaseChangeDecimalInfo {

        private BigDecimal befLeaseDebtOrigin;
        private BigDecimal aftLeaseDebtOrigin;
        private boolean leaseDebtOriginIsChg;

        private BigDecimal befLeaseDebtPresent;
        private BigDecimal aftLeaseDebtPresent;
        private boolean leaseDebtPresentIsChg;

        private BigDecimal befNoConfirmFinCost;
        private BigDecimal aftNoConfirmFinCost;
        private boolean noConfirmFinCostIsChg;


        /**
         * @param befLeaseDebtOrigin  变更前租赁负债原值
         * @param aftLeaseDebtOrigin  变更后租赁负债原值
         * @param befLeaseDebtPresent 变更前租赁负债现值
         * @param aftLeaseDebtPresent 变更后租赁负债现值
         */
        public LeaseChangeDecimalInfo(BigDecimal befLeaseDebtOrigin, BigDecimal aftLeaseDebtOrigin,
                                      BigDecimal befLeaseDebtPresent, BigDecimal aftLeaseDebtPresent) {
            // Null amounts, for example from a missing contract in the left join, are treated as
            // zero, so the subtractions and comparisons below never see null.
            if (befLeaseDebtOrigin == null) {
                // 默认为0
                befLeaseDebtOrigin = new BigDecimal("0");
            }
            if (aftLeaseDebtOrigin == null) {
                aftLeaseDebtOrigin = new BigDecimal("0");
            }
            if (befLeaseDebtPresent == null) {
                befLeaseDebtPresent = new BigDecimal("0");
            }
            if (aftLeaseDebtPresent == null) {
                aftLeaseDebtPresent = new BigDecimal("0");
            }
            // Unconfirmed finance cost is derived as lease debt original minus lease debt present.
            // For example, a before original of 1000 and present of 900 give 100, and an after
            // original of 1200 and present of 1050 give 150.
            this.befLeaseDebtOrigin = befLeaseDebtOrigin;
            this.aftLeaseDebtOrigin = aftLeaseDebtOrigin;
            this.befLeaseDebtPresent = befLeaseDebtPresent;
            this.aftLeaseDebtPresent = aftLeaseDebtPresent;
            // 计算
            this.befNoConfirmFinCost = befLeaseDebtOrigin.subtract(befLeaseDebtPresent);
            this.aftNoConfirmFinCost = aftLeaseDebtOrigin.subtract(aftLeaseDebtPresent);

            // 计算是否变化
            this.leaseDebtOriginIsChg = (aftLeaseDebtOrigin.compareTo(befLeaseDebtOrigin) != 0);
            // compareTo ignores scale, so 100.00 and 100 count as unchanged. If the original and
            // present amounts both rise by 50, those two are flagged as changed while the
            // unconfirmed finance cost stays unchanged and gets no new entry.
            this.leaseDebtPresentIsChg = (aftLeaseDebtPresent.compareTo(befLeaseDebtPresent) != 0);
            this.noConfirmFinCostIsChg = (this.aftNoConfirmFinCost.compareTo(this.befNoConfirmFinCost) != 0);
        }

        public boolean isLeaseDebtOriginIsChg() {
            return leaseDebtOriginIsChg;
        }

        public boolean isLeaseDebtPresentIsChg() {
            return leaseDebtPresentIsChg;
        }

        public boolean isNoConfirmFinCostIsChg() {
            return noConfirmFinCostIsChg;
        }

        public BigDecimal getBefLeaseDebtOrigin() {
            return befLeaseDebtOrigin;
        }

        public BigDecimal getAftLeaseDebtOrigin() {
            return aftLeaseDebtOrigin;
        }

        public BigDecimal getBefLeaseDebtPresent() {
            return befLeaseDebtPresent;
        }

        public BigDecimal getAftLeaseDebtPresent() {
            return aftLeaseDebtPresent;
        }

        public BigDecimal getBefNoConfirmFinCost() {
            return befNoConfirmFinCost;
        }

        public BigDecimal getAftNoConfirmFinCost() {
            return aftNoConfirmFinCost;
        }
    }

    /**
     * Holds the existing field entries of one change bill, grouped by card, together with that
     * bill's highest entry sequence number.
     */
    private static class ChangeFieldEntry {
        private Map<String, OneCardFieldEntry> card2FieldEntryMap;
        /**
         * Starts at 0, so a bill whose stored sequences are all 0 or lower gets new rows numbered
         * from 1.
         */
        private Integer maxSeq;

        public ChangeFieldEntry() {
            card2FieldEntryMap = new HashMap<>(16);
            maxSeq = 0;
        }

        public Map<String, OneCardFieldEntry> getCard2FieldEntryMap() {
            return card2FieldEntryMap;
        }

        public void addCardFieldEntry(Long realId, Long depreuseId, String field, Map<String, Object> entryData) {
            // A card is identified by its real card id and depreciation use id joined with "_"; a
            // null id becomes the text null through string concatenation.
            String cardKey = realId + "_" + depreuseId;
            OneCardFieldEntry oneCardFieldEntry = card2FieldEntryMap.get(cardKey);
            if (oneCardFieldEntry == null) {
                oneCardFieldEntry = new OneCardFieldEntry();
                card2FieldEntryMap.put(cardKey, oneCardFieldEntry);
            }
            Map<String, Map<String, Object>> chgField2EntryMap = oneCardFieldEntry.getChgField2EntryMap();
            // If a card has several rows for the same field, the row read last replaces the
            // earlier ones as that field's entry.
            chgField2EntryMap.put(field, entryData);
        }

        public void setCard2FieldEntryMap(Map<String, OneCardFieldEntry> card2FieldEntryMap) {
            this.card2FieldEntryMap = card2FieldEntryMap;
        }

        public Integer getMaxSeq() {
            return maxSeq;
        }

        public void setMaxSeq(Integer maxSeq) {
            this.maxSeq = maxSeq;
        }
    }

    /**
     * Maps each changed field name of one card to the full column data of its existing entry row.
     */
    private static class OneCardFieldEntry {
        /**
         * Created empty with each instance, so getChgField2EntryMap never returns null unless it
         * is replaced through the setter.
         */
        private Map<String, Map<String, Object>> chgField2EntryMap = new HashMap<>(16);

        public Map<String, Map<String, Object>> getChgField2EntryMap() {
            return chgField2EntryMap;
        }

        public void setChgField2EntryMap(Map<String, Map<String, Object>> chgField2EntryMap) {
            this.chgField2EntryMap = chgField2EntryMap;
        }
    }


}

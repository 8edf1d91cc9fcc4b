/*
 * Before the save transaction, this code marks initial cards and links cards whose source bill is
 * an initial lease contract back to that contract; it also registers the save validators and fills
 * base info for new records inside the transaction. beforeExecuteOperationTransaction collects the
 * lease-sourced cards and hands them to addLeaseContractLinkRealCard. That method reads the
 * existing link rows, keeps only card-to-lease pairs not already stored, and batch-inserts one
 * link row and one bill tracker row for each pair. Any failure in that write is logged and
 * rethrown as a business exception, so the save stops.
 */
package kd.fi.fa.opplugin.realcard;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.opplugin.validator.FaProductLineValidator;

public class FaRealCardSaveOp extends FaAbstractRealCardOp {

    private static final Log log = LogFactory.getLog(FaRealCardSaveOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaRealCardSaveValidator());
        e.addValidator(new FaProductLineValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.setBaseInfoForAddNew(e);
    }

    /**
     * set source flag and biz status of initial cards, link cards from initial lease contracts
     *
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // Holds only cards whose source bill entity is the initial lease contract; the set is
        // sized to the batch.
        Set<DynamicObject> srcEntityName4InitLease = new HashSet<>(dynamicObjects.length);
        for (DynamicObject dataEntity : dynamicObjects) {
            Object srcBillEntityName = dataEntity.get("srcbillentityname");
            // Lease-sourced cards go to the link step instead of being flagged INITIAL, so their
            // sourceflag is left unchanged even when initialcard is true.
            if ("fa_lease_contract_init".equals(srcBillEntityName)) {
                srcEntityName4InitLease.add(dataEntity);

            } else if (dataEntity.getBoolean("initialcard")) {
                dataEntity.set("sourceflag", SourceFlagEnum.INITIAL);
            }
            // This check is separate from the source check, so an initial card that is also a
            // merged card gets READY status whatever its source bill.
            if (dataEntity.getBoolean("initialcard") && dataEntity.getBoolean("mergedcard")) {
                dataEntity.set("bizstatus", BizStatusEnum.READY);
            }
        }
        // The lookup and inserts are skipped entirely when no card in the batch came from the
        // initial lease contract.
        if (!srcEntityName4InitLease.isEmpty()) {
            addLeaseContractLinkRealCard(srcEntityName4InitLease, "fa_card_real");
        }
    }

    /**
     * write link and bill tracker records between lease contracts and real cards
     *
     * @param realCard real cards created from lease contracts
     * @param entryName entity name of the real card
     */
    public static void addLeaseContractLinkRealCard(Set<DynamicObject> realCard, String entryName) {
        // Collectors.toMap throws IllegalStateException if two cards in the set share the same id.
        Map<Long, Long> cardId2LeaseId = realCard.stream().collect(Collectors.toMap(v -> v.getLong("id"),
            v -> v.getLong("srcbillid")));
        ConvertDataService reader = new ConvertDataService();
        // The two table ids mark the source and target tables in both the link rows and the
        // tracker rows.
        TableDefine leaseTableDefine = reader.loadTableDefine("fa_lease_contract", "fa_lease_contract");
        TableDefine realCardTableDefine = reader.loadTableDefine(entryName, entryName);
        Long leaseTableId = leaseTableDefine.getTableId();
        Long realCardTableId = realCardTableDefine.getTableId();
        try {
            SqlBuilder sqlLk = new SqlBuilder();
            sqlLk.append("select fid, fsbillid from t_fa_card_real_lk ");
            sqlLk.append("where fstableid = ?", leaseTableId);
            // Restricts existing links to those whose source table is the lease contract and whose
            // card is in this batch.
            sqlLk.appendIn(" and fid ", cardId2LeaseId.keySet().toArray());
            Map<Long, Long> cardId2LeaseId4DB = new HashMap<>(cardId2LeaseId.size());
            try (DataSet dataSet = DB.queryDataSet("addLeaseContractLinkRealCard_query", DBRoute.of("fa"), sqlLk)) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    cardId2LeaseId4DB.put(next.getLong("fid"), next.getLong("fsbillid"));
                }
            }
            Map<Long, Long> addLinkData = new HashMap<>(cardId2LeaseId.size());
            // remove same data
            for (Map.Entry<Long, Long> entry : cardId2LeaseId.entrySet()) {
                Long realCardId = entry.getKey();
                long leaseId = entry.getValue();
                // A pair is written when the card has no stored lease link or its stored lease
                // differs. For example, card 10 to lease 5 is skipped if 10 to 5 is stored, but
                // written if 10 to 7 is stored. Only the last stored row per card is kept in the
                // map.
                if (!cardId2LeaseId4DB.containsKey(realCardId) || leaseId != cardId2LeaseId4DB.get(realCardId)) {
                    addLinkData.put(realCardId, leaseId);
                }
            }
            if (!addLinkData.isEmpty()) {
                String lkSql = "insert into t_fa_card_real_lk(fpkid, fid, fseq, fsbillid, fstableid, fsid, fassetqty_old, fassetqty) values (?, ?, ?, ?, ?, ?, ?, ?)";
                String trackSql = "insert into t_botp_billtracker(fid, fstableid, fsbillid, fttableid, ftbillid, fcreatetime) values (?, ?, ?, ?, ?, ?)";
                // One id per pending pair is generated for each table, so index i pairs the link
                // id and the tracker id of the same card.
                long[] lkIds = DB.genLongIds("t_fa_card_real_lk", addLinkData.size());
                long[] trackIds = DB.genLongIds("t_botp_billtracker", addLinkData.size());
                List<Object[]> lkParamList = new ArrayList<>(addLinkData.size());
                List<Object[]> trackParamList = new ArrayList<>(addLinkData.size());
                int i = 0;
                for (Map.Entry<Long, Long> entry : addLinkData.entrySet()) {
                    Object[] lkParam = new Object[8];
                    Long realCardId = entry.getKey();
                    Long leaseId = entry.getValue();
                    lkParam[0] = lkIds[i];
                    lkParam[1] = realCardId;
                    // The sequence is fixed at 1, both fsbillid and fsid carry the lease id, and
                    // both quantity columns are written as 0.
                    lkParam[2] = 1;
                    lkParam[3] = leaseId;
                    lkParam[4] = leaseTableId;
                    lkParam[5] = leaseId;
                    lkParam[6] = 0;
                    lkParam[7] = 0;
                    lkParamList.add(lkParam);

                    Object[] trackParam = new Object[6];
                    trackParam[0] = trackIds[i];
                    trackParam[1] = leaseTableId;
                    trackParam[2] = leaseId;
                    trackParam[3] = realCardTableId;
                    trackParam[4] = realCardId;
                    // Each tracker row gets its own creation timestamp taken when the row is
                    // built.
                    trackParam[5] = new Date();
                    trackParamList.add(trackParam);
                    i++;
                }
                // Link rows go to the fa route and tracker rows to the basedata route as two
                // separate batches.
                DB.executeBatch(DBRoute.of("fa"), lkSql, lkParamList);
                DB.executeBatch(DBRoute.basedata, trackSql, trackParamList);
            }
        } catch (Exception e) {
            // The original cause is only logged; the caller sees just the generic localized
            // message.
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("系统异常，请联系系统管理员。", "FaRealCardSaveOp_0", "fi-fa-opplugin"));
        }
    }

}

/*
 * Turns an asset split bill into new asset cards and runs the card submit operation on them,
 * followed by audit when the operation key is "audit". splitConvertCardProcess first fills in
 * missing real and financial card ids on the bill's after-split rows. It then has the helper build
 * the cards keyed by row and, when committing, links each card back to the bill. Finally it runs
 * the operations inside a required transaction. A non-null return is the error text for the user,
 * and null means success. Code numbers and bill tracker rows sit outside that transaction, so
 * rollBackOtherTxData removes them by hand when the operations fail or when isCommit is false.
 */
package kd.fi.fa.opplugin.split;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.assetsplit.FaSplitBillAndCardHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.realcard.FaRealCardCodeOpUtils;

/**
 * 拆分单转换资产卡片操作
 *
 */
public class FaSplitCardBillAssetCardOp {

    /**
     * Compared with "audit" to decide whether cards are audited after submit; it also appears in
     * the exception text.
     */
    private String operationKey;

    /**
     * When false, the run is a dry run: the card writes are rolled back and no link rows are
     * added.
     */
    private boolean isCommit;

    /**
     * Builds the asset cards from the split bill, keyed by an integer that is reported back as the
     * after-split row number in errors.
     */
    FaSplitBillAndCardHelper convertHelper;

    /**
     * Prepended to entity names to form the table names that ids are generated for.
     */
    private final static String PREFIX_TABLE = "t_";

    private final static String AUDIT = "audit";

    private final static Log log = LogFactory.getLog(FaSplitCardBillAssetCardOp.class);

    public FaSplitCardBillAssetCardOp(String operationKey, boolean isCommit, FaSplitBillAndCardHelper convertHelper) {
        this.operationKey = operationKey;
        this.isCommit = isCommit;
        this.convertHelper = convertHelper;
    }


    private FaSplitCardBillAssetCardOp() {

    }

    /**
     * Ids are generated before conversion so the bill handed to the helper already carries them.
     */
    public String splitConvertCardProcess(DynamicObject splitBill) {
        genCardIds(splitBill);
        Map<Integer, DynamicObject> assetCardMap = convertHelper.splitBillConvert2AssetCardMap(splitBill);
        if (isCommit) {
            // The table id and link entry type are looked up once and shared by every card.
            Long splitBillTableId = EntityMetadataCache
                    .loadTableDefine("fa_assetsplitbill", "fa_assetsplitbill").getTableId();
            DynamicObjectType splitBillHeadType = ((EntryProp) EntityMetadataCache.getDataEntityType("fa_assetsplitbill")
                    .getProperty("billhead_lk")).getDynamicCollectionItemPropertyType();
            for (DynamicObject card : assetCardMap.values()) {
                addSplitBill2CardLink(card, splitBill, splitBillTableId, splitBillHeadType);
            }
        }

        String msg = assetCardProcess(assetCardMap, splitBill);
        // Only a returned message triggers cleanup here; an exception from assetCardProcess skips
        // this call.
        if (msg != null) {
            rollBackOtherTxData(assetCardMap, splitBill);
        }
        return msg;
    }

    /**
     * 拆分生成卡片无法使用数据库事务进行回退，需要手动进行回退处理
     */
    private void rollBackOtherTxData(Map<Integer, DynamicObject> assetCardMap, DynamicObject splitBill) {
        // 回收不使用的实物卡片卡片编码
        Set<Object> pks = assetCardMap.values().stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // The asset cards' primary keys are used directly as real card ids, and any real cards
        // found have their codes recycled.
        DynamicObject[] realDynamics = BusinessDataServiceHelper.load(pks
                .toArray(), EntityMetadataCache.getDataEntityType("fa_card_real"));
        if (realDynamics != null && realDynamics.length > 0) {
            DynamicObject realCard = realDynamics[0];
            // The asset unit is read from the first real card and applied to the whole batch.
            long assetUnitId = realCard.getLong(Fa.id("assetunit"));
            FaRealCardCodeOpUtils.batchRecycleCodeAndDelShare(assetUnitId, realDynamics);
        }
        // 在独立事务中删除拆分单的上下游关联记录
        try (TXHandle txHandle = TX.requiresNew()) {
            // Runs in a new transaction so the delete is kept even when the surrounding
            // transaction is marked for rollback.
            DeleteServiceHelper.delete("botp_billtracker",
                    new QFilter[]{new QFilter("sbillid", "=", splitBill.getLong("id"))});
        }
    }

    /**
     * 写入拆分单与卡片的关联关系
     *
     * @param card            实物|财务卡片
     * @param bill            拆分单数据
     * @param stableId        拆分单表id
     * @param splitBillEntity 关联分录类型
     */
    private void addSplitBill2CardLink(DynamicObject card, DynamicObject bill, Long stableId, DynamicObjectType splitBillEntity) {
        DynamicObjectCollection billHeads = card.getDynamicObjectCollection("billhead_lk");
        // Clearing first leaves each card with exactly one link row, seq 1.
        billHeads.clear();
        DynamicObject billHead = new DynamicObject(splitBillEntity);
        billHead.set("billhead_lk_stableid", stableId);
        billHead.set("billhead_lk_sbillid", bill.getPkValue());
        // Source bill id and source id both take the bill's primary key, so the link points at the
        // bill head.
        billHead.set("billhead_lk_sid", bill.getPkValue());
        billHead.set("seq", 1);
        billHeads.add(billHead);
    }

    private void genCardIds(DynamicObject splitBill) {
        int newCardQty;
        String bizType = splitBill.getString("biztype");
        // For biztype "B" every split part needs a new card; otherwise one fewer is needed. For
        // example, splitqty 3 gives 3 ids or 2 ids.
        if ("B".equals(bizType)) {
            newCardQty = splitBill.getInt("splitqty");
        } else {
            newCardQty = splitBill.getInt("splitqty") - 1;
        }

        DynamicObjectCollection befSplitEntry = splitBill.getDynamicObjectCollection("assetsplitentry");
        // 实物|财务拆分后id
        long[] genRealIds = DB.genLongIds(PREFIX_TABLE + "fa_card_real", newCardQty);
        // Financial ids are needed for every before-split row: 2 new cards across 3 before-split
        // rows need 6 ids.
        long[] genFinIds = DB.genLongIds(PREFIX_TABLE + "fa_card_fin", newCardQty * befSplitEntry.size());
        int j = 0;
        for (DynamicObject befSplit : befSplitEntry) {
            // i restarts for each before-split row, so the same after-split position gets the same
            // real card id in every row, while j keeps counting so every financial id is distinct.
            int i = 0;
            DynamicObjectCollection aftSplitEntry = befSplit.getDynamicObjectCollection("subassetsplitentry");
            for (DynamicObject aftSplit : aftSplitEntry) {
                // Rows flagged issourcecard keep their source card and use up no ids.
                if (!aftSplit.getBoolean("issourcecard")) {
                    // Ids already set are kept, but both counters still advance so positions stay
                    // aligned with the generated arrays.
                    if (aftSplit.getLong(Fa.id("aft_realcard")) == 0) {
                        aftSplit.set(Fa.id("aft_realcard"), genRealIds[i]);
                    }
                    if (aftSplit.getLong(Fa.id("aft_fincard")) == 0) {
                        aftSplit.set(Fa.id("aft_fincard"), genFinIds[j]);
                    }
                    i++;
                    j++;
                }
            }
        }
    }

    private String assetCardProcess(Map<Integer, DynamicObject> assetCardMap, DynamicObject splitBill) {

        // Card writes run in a transaction that can be marked for rollback below.
        try (TXHandle txHandle = TX.required()) {
            try {
                return assetAndRealCardOp(assetCardMap);
            } catch (Exception e) {
                log.error("FaSplitCardBillAssetCardOp.assetAndRealCardOp exception:", e.getCause());
                // Marked before throwing so the partly written cards are undone along with the
                // failure.
                txHandle.markRollback();
                String traceId = RequestContext.get().getTraceId();
                throw new KDBizException(String.format(ResManager.loadKDString("拆分单调用资产卡片操作异常，请联系开发人员查看，操作为[%1$s]，" +
                        "traceId为[%2$s], 报错异常信息为：%3$s", "FaSplitCardBillAssetCardOp_0", "fi-fa-opplugin", new Object[0]), operationKey, traceId, e.getMessage()));
            } finally {
                // A dry run is always rolled back, even on success, and its codes and tracker rows
                // are removed as well.
                if (!isCommit) {
                    txHandle.markRollback();
                    rollBackOtherTxData(assetCardMap, splitBill);
                }
            }
        }
    }

    private String assetAndRealCardOp(Map<Integer, DynamicObject> assetCardMap) {
        DynamicObject[] dataEntities = new DynamicObject[assetCardMap.size()];
        int i = 0;

        // Operation errors report positions in dataEntities, so each position is mapped back to
        // its assetCardMap key.
        Map<Integer, Integer> indexMap = new HashMap<>(dataEntities.length);
        for (Map.Entry<Integer, DynamicObject> entry : assetCardMap.entrySet()) {
            dataEntities[i] = entry.getValue();
            indexMap.put(i, entry.getKey());
            i++;
        }
        // 不需要走权限校验 不需要进行编码校验
        OperateOption option = OperateOption.create();
        // Skips the permission check, the bill number validator, interactive prompts and workflow
        // for these system-generated cards.
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("skipbillnovalidator", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("WF", String.valueOf(false));
        String entityName = "fa_asset_card";
        OperationResult submitOperationResult = OperationServiceHelper
                .executeOperate("submit", entityName, dataEntities, option);
        log.info(entityName + "提交操作结束，本次操作入库标识：" + this.isCommit + ", 操作结果：" + submitOperationResult.isSuccess());
        // A failed submit returns its message before audit is attempted.
        String submitMsg = processOperationResult4Index(indexMap, submitOperationResult);
        if (submitMsg != null) {
            return submitMsg;
        }
        // Audit is run by the primary keys of the submitted cards, using the same options.
        List<Object> ids = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        if (AUDIT.equals(operationKey)) {
            OperationResult auditOperationResult = OperationServiceHelper
                    .executeOperate("audit", entityName, ids.toArray(), option);
            log.info(entityName + "审核操作结束，本次操作入库标识：" + this.isCommit + ", 操作结果：" + auditOperationResult.isSuccess());
            return processOperationResult4Index(indexMap, auditOperationResult);
        }
        // For any key other than "audit", only submit runs.
        return null;
    }

    /**
     * Returns null on success; otherwise returns one line per error, each prefixed with the mapped
     * row number, with lines joined by CRLF.
     */
    private static String processOperationResult4Index(Map<Integer, Integer> indexMap,
                                                       OperationResult operationResult) {
        if (!operationResult.isSuccess()) {
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            StringBuilder sb = new StringBuilder();
            String headMsg = ResManager.loadKDString("拆分后卡片分录行号“%1$s”：%2$s", "FaSplitCardBillAssetCardOp_1", "fi-fa-opplugin", new Object[0]);
            for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
                // Assumes every reported info is an OperateErrorInfo.
                OperateErrorInfo errorInfo = (OperateErrorInfo) operateInfo;
                int dataEntityIndex = errorInfo.getDataEntityIndex();
                String message = errorInfo.getMessage();
                if (sb.length() != 0) {
                    sb.append("\r\n");
                }
                // An error at array index 0 whose map key is 2 is reported against row "2".
                sb.append(String.format(headMsg, indexMap.get(dataEntityIndex), message));
            }
            // If the result failed without any detailed infos, the result's overall message is
            // used instead.
            if (StringUtils.isEmpty(sb.toString())) {
                return operationResult.getMessage();
            }
            return sb.toString();
        }
        return null;
    }
}

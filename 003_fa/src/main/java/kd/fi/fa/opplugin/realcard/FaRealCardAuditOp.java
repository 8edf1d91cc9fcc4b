/*
 * Audits physical asset cards. A validator fails the batch when any card's accounting org has no
 * main asset book. Inside the transaction, beginOperationTransaction passes the begin args to a
 * mutex helper in otherParams and registers this class as the handler. doFaOp reads those args
 * back, saves a backup original-data copy of each card, generates financial cards per org unless
 * the option carries assetCardOperate, and restores init fields. After the transaction, each
 * card's audit status is copied onto its original-data rows by master id.
 */
package kd.fi.fa.opplugin.realcard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.cardgenerate.CardGenerateHelper;
import kd.fi.fa.business.operate.IFaOpHandler;
import kd.fi.fa.business.utils.AttachmentUtils;
import kd.fi.fa.business.utils.FaCardBotpUtil;
import kd.fi.fa.business.utils.FunctionMutexHelperV2Utils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @description 实物卡片审核
 */
@SdkDeprecated
public class FaRealCardAuditOp extends FaAbstractRealCardOp implements IFaOpHandler {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 审核校验核算组织是否存在主账簿
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Maps org id to org number so each org is queried and reported once, however many
                // cards share it.
                Map<Long, String> orgIdToNumber = new HashMap<>(4);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    Long orgId = dataEntity.getDataEntity().getLong(Fa.id("org"));
                    // Keeps the first number seen per org, so later cards of the same org skip the
                    // lookup.
                    if (orgIdToNumber.get(orgId) == null) {
                        String number = dataEntity.getDataEntity().getDynamicObject("org").getString("number");
                        orgIdToNumber.put(orgId, number);
                    }
                }
                // Fetches main books only for the collected orgs; any org absent from the result
                // has no main book.
                DynamicObjectCollection mainBooks = QueryServiceHelper.query("fa_assetbook", "org", new QFilter[]
                        {new QFilter("org", "in", orgIdToNumber.keySet()), new QFilter("ismainbook", "=", true)});
                Set<Long> bookOrgIds = mainBooks.stream().map(v -> v.getLong("org")).collect(Collectors.toSet());
                String numbers = "";
                for (Map.Entry<Long, String> entry : orgIdToNumber.entrySet()) {
                    if (!bookOrgIds.contains(entry.getKey())) {
                        // Each missing org adds a leading "、", so two missing orgs A and B give
                        // "、A、B", and substring(1) below turns that into "A、B".
                        numbers = numbers + "、" + entry.getValue();
                    }
                }
                if (!numbers.isEmpty()) {
                    // Throws instead of adding a per-entity error, so a single org without a main
                    // book stops the whole batch.
                    throw new KDBizException(String.format(ResManager.loadKDString("核算组织[%s]不存在主账簿。",
                            "FaRealCardAuditOp_0", "fi-fa-opplugin", new Object[0]), numbers.substring(1)));
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // doFaOp receives only this map, so the begin args travel in it under the key "beginArgs".
        Map<String, Object> otherParams = new HashMap<String, Object>(1, 1);
        otherParams.put("beginArgs", e);
        FunctionMutexHelperV2Utils.doFaOpWithWithOrgPcChildLock(operationKey, "fa_card_real", e.getDataEntities(), otherParams, this);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 更新原始数据审核信息内容
        updateAuditInfo4OriReal(e);
    }

    @Override
    public void doFaOp(String operationKey, String billName, DynamicObject[] dataEntities, Map<String, Object> otherParams) {
        // The key and the cast must match what beginOperationTransaction put into otherParams.
        BeginOperationTransactionArgs e = (BeginOperationTransactionArgs) otherParams.get("beginArgs");
        OperateOption option = this.getOption();
        // 判断是否是资产卡片发起的审核操作
        boolean assetCardOperate = option.containsVariable("assetCardOperate");
        // 生成原始卡片数据
        createOriginalReal(e);
        // 非资产卡片发起时生成财务卡片
        if (!assetCardOperate) {
            // The original-data copies already exist when financial cards are generated, and
            // restoreInitFields runs after both steps.
            createFinCard(e);
        }
        // 恢复初始化字段
        super.restoreInitFields(e);
    }

    /**
     * 生成原始卡片数据
     * 逻辑如下:
     * 1、复制当前审核中的卡片，并且 isbak=true、originaldata=true，生成一份原始数据
     * 2、取消当前卡片的原始数据标记 foriginaldata
     * 3、复制检修信息和附件
     *
     * @param e 开启事务参数
     */
    private void createOriginalReal(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> realCardIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            realCardIds.add(data.getLong("id"));
        }
        // Reloads the cards by id rather than using the event entities, so the clones carry the
        // full stored card.
        Collection<DynamicObject> realCards = BusinessDataServiceHelper.loadFromCache("fa_card_real",
                new QFilter[]{new QFilter("id", "in", realCardIds)}).values();
        List<DynamicObject> oriRealCards = new ArrayList<>(realCards.size());
        // One new id per loaded card, taken by index i in the same iteration order as the clones.
        long[] ids = DB.genLongIds("t_fa_card_real", realCards.size());
        Map<Object, List<Object>> sourceId2TargetIdMap = new HashMap<>(realCards.size());
        Map<Long, Long> sourceTargetIdMap = new HashMap<>(realCards.size());
        int i = 0;
        for (DynamicObject realCard : realCards) {
            DynamicObject oriRealCard = (DynamicObject) new CloneUtils(true, true).clone(realCard);
            // Only id, isbak and originaldata change, so the copy keeps the source's masterid;
            // updateAuditInfo4OriReal relies on this later.
            Long oriRealId = ids[i];
            oriRealCard.set("id", oriRealId);
            oriRealCard.set("isbak", Boolean.TRUE);
            oriRealCard.set("originaldata", Boolean.TRUE);
            oriRealCards.add(oriRealCard);
            // 保存到附件的源单id->目标id映射表
            List<Object> targetIds = new ArrayList<>(1);
            targetIds.add(oriRealId);
            // The attachment copy needs a list of target ids per source, while the repair copy
            // needs a single target; both maps hold the same pairing.
            sourceId2TargetIdMap.put(realCard.getLong("id"), targetIds);
            sourceTargetIdMap.put(realCard.getLong("id"), oriRealId);
            i++;
        }
        // The copies are saved before the source flag is cleared; the update below filters by the
        // source fids, so the new copies keep their flag.
        SaveServiceHelper.save(oriRealCards.toArray(new DynamicObject[0]));
        // 复制检修信息
        FaCardBotpUtil.copyRepairTC(sourceTargetIdMap, "fa_card_real");
        // 取消当前卡片的原始数据标记
        Set<Object> pks = realCards.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        SqlBuilder sql = new SqlBuilder();
        // Only the audited cards lose the flag. For example, source card 100 ends with
        // foriginaldata '0', while its copy keeps originaldata true.
        sql.append("update t_fa_card_real set foriginaldata = '0' where foriginaldata = '1' and ");
        sql.appendIn(" fid ", pks.toArray());
        DB.execute(DBRoute.of("fa"), sql);

        // 复制附件
        AttachmentUtils.copyAttachments("fa_card_real", "fa_card_real", "attachmentpanel", sourceId2TargetIdMap);
    }

    /**
     * 更新原始卡片的审核信息
     *
     * @param e 操作事务结束参数
     */
    private void updateAuditInfo4OriReal(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> realCardIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            realCardIds.add(data.getLong("id"));
        }
        List<Object[]> params = new ArrayList<>(realCardIds.size());
        SqlBuilder querySql = new SqlBuilder();
        // Runs after the transaction, so it reads the audit status the operation has just written
        // to the audited rows.
        querySql.append("select fmasterid,fbillstatus,fbizstatus,fauditdate,fauditorid from " +
                "t_fa_card_real where ");
        querySql.appendIn(" fid ", realCardIds.toArray());
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fa"), querySql)) {
            for (Row row : dataSet) {
                // The element order must match the placeholders in updateSql: bill status,
                // business status, audit date, auditor, then master id.
                Object[] auditInfo = new Object[]{row.getString("fbillstatus"),
                        row.getString("fbizstatus"), row.getDate("fauditdate"),
                        row.getLong("fauditorid"), row.getLong("fmasterid")};
                params.add(auditInfo);
            }
        }
        // Matches rows that share the card's masterid and still have foriginaldata '1'. These are
        // the copies from createOriginalReal, because the audited card's own flag was cleared.
        String updateSql = "update t_fa_card_real set fbillstatus = ?," +
                "fbizstatus = ?,fauditdate = ?,fauditorid = ? where fmasterid = ? and foriginaldata = '1';";
        DB.executeBatch(DBRoute.of("fa"), updateSql, params);
    }

    /**
     * 生成财务卡片
     *
     * @param e 操作事务开始参数
     */
    private void createFinCard(BeginOperationTransactionArgs e) {
        Map<Object, List<DynamicObject>> orgDynamicObjectMap = orgDynamicObjectMap(e);
        for (Map.Entry<Object, List<DynamicObject>> entry : orgDynamicObjectMap.entrySet()) {
            // Financial cards are generated once per org group, never with cards of mixed orgs in
            // one call.
            CardGenerateHelper.generateFinCard(entry.getValue());
        }
    }

    /**
     * 以组织为维度
     *
     * @param e 操作事务开启参数
     * @return 根据组织分组后的Map Key 组织，Value 组织下的所有单据
     */
    private Map<Object, List<DynamicObject>> orgDynamicObjectMap(BeginOperationTransactionArgs e) {
        Map<Object, List<DynamicObject>> orgCardMap = new HashMap<>(16);
        for (DynamicObject realCard : FaOpUtils.getDataEntities(e)) {
            Object orgPk = realCard.getDynamicObject("org").getPkValue();
            // Creates the list on the first card of each org, so cards of the same org keep their
            // input order.
            List<DynamicObject> cards = orgCardMap.computeIfAbsent(orgPk, v -> new ArrayList<>());
            cards.add(realCard);
        }
        return orgCardMap;
    }

}

/*
 * Unaudit operation for asset merge bills. It loads the fields that its validators and its own
 * logic read, and registers four validators. Inside the transaction it hands the work to
 * FunctionMutexHelperV2Utils, which receives this plugin as the handler. The transaction args
 * travel in otherParams so doFaOp can cancel the operation. For each bill of type "1", doFaOp
 * unaudits and deletes the clear bill built from the merge, drops the finance-card snapshots and
 * deletes the card-dynamic rows. It then restores the cards of the merge period by subtracting the
 * in-entry amounts from the in-card and adding the out-entry amounts back to the out-cards.
 * Finally it sets card status from MERGING back to READY and sets voucherflag to "B".
 */
package kd.fi.fa.opplugin.merge;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.operate.IFaOpHandler;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FunctionMutexHelperV2Utils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.AbstractBizCtrOperationServicePlugIn;
import kd.fi.fa.opplugin.FaMigrateDateValidator;

/**
 * @description 固定资产合并单反审核操作插件
 */
public class FaMergeBillUnAuditOp extends AbstractBizCtrOperationServicePlugIn implements IFaOpHandler {

    /**
     * Map key shared by beginOperationTransaction, which stores the args, and doFaOp, which casts
     * them back; both must use the same constant.
     */
    private final static String BEGIN_ARGS = "beginArgs";

    /**
     * Field list passed as the last argument of every restoreCard call.
     */
    private static final String[] SELECTOR = {
            "originalval", "monthorigvalchg", "yearorigvalchg"
    };

    /**
     * Each key read below by doFaOp, the snapshot cleanup and the auxiliary-field validator is
     * listed here so it is loaded on the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("org");
        fieldKeys.add("mergedate");
        fieldKeys.add("mergeperiod");
        fieldKeys.add("type");
        fieldKeys.add("realcard");
        fieldKeys.add("voucherflag");

        //合并单录入单据体
        fieldKeys.add("inentryentity");
        //转入卡片
        fieldKeys.add(Fa.dot("inentryentity", "infincard"));
        //转入实物卡片
        fieldKeys.add(Fa.dot("inentryentity", "inrealcard"));
        //转入折旧用途
        fieldKeys.add(Fa.dot("inentryentity", "indepreuse"));
        //转入实物卡片主键
        fieldKeys.add(Fa.dot("inentryentity", "inrealcardmasterid"));
        //转入原值
        fieldKeys.add(Fa.dot("inentryentity", "inoriginalval"));
        //转入累计折旧
        fieldKeys.add(Fa.dot("inentryentity", "inaccumdepre"));
        //转入减值准备
        fieldKeys.add(Fa.dot("inentryentity", "indecval"));
        //转入残值准备
        fieldKeys.add(Fa.dot("inentryentity", "inpreresidualval"));
        //转入前快照
        fieldKeys.add(Fa.dot("inentryentity", "beforeinfin"));
        //转入后快照
        fieldKeys.add(Fa.dot("inentryentity", "afterinfin"));
        // Auxiliary-field string parsed by FaMergeBillUnAuditCompFieldValidator for in-cards.
        fieldKeys.add(Fa.dot("inentryentity", "incompfieldsv"));


        //转出卡片信息
        fieldKeys.add("outentryentity");
        //转出实物卡片
        fieldKeys.add(Fa.dot("outentryentity", "outrealcard"));
        //转出财务卡片
        fieldKeys.add(Fa.dot("outentryentity", "outfincard"));
        //转出实物卡片主键
        fieldKeys.add(Fa.dot("outentryentity", "OUTREALCARDMASTERID"));
        //转出原值
        fieldKeys.add(Fa.dot("outentryentity", "outoriginalval"));
        //转出累计折旧
        fieldKeys.add(Fa.dot("outentryentity", "outaccumdepre"));
        //转出减值准备
        fieldKeys.add(Fa.dot("outentryentity", "outdecval"));
        //转出残值准备
        fieldKeys.add(Fa.dot("outentryentity", "outpreresidualval"));
        //转出后快照
        fieldKeys.add(Fa.dot("outentryentity", "afteroutfin"));
        //转出前快照
        fieldKeys.add(Fa.dot("outentryentity", "beforeoutfin"));
        //转出辅助字段
        fieldKeys.add(Fa.dot("outentryentity", "outcompfieldsv"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 迁移日期校验
        e.addValidator(new FaMigrateDateValidator());

        // 合并单反审核校验
        e.addValidator(new FaMergeBillUnAuditValidator());

        // Validators are added in this order, after any the parent class adds.
        e.addValidator(new FaMergeBillDepreSumValidator());

        //合并单反审核时校验辅助字段
        e.addValidator(new FaMergeBillUnAuditCompFieldValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // isTaxDepre comes from the parent class; when true the method returns before
        // super.beginOperationTransaction as well.
        if (isTaxDepre) {
            return;
        }
        String operationKey = e.getOperationKey();
        // Capacity 1 with load factor 1 holds the single entry without resizing.
        Map<String, Object> otherParams = new HashMap<>(1, 1);
        otherParams.put(BEGIN_ARGS, e);
        // The helper receives this plugin as the IFaOpHandler, so the bill processing happens in
        // doFaOp below.
        FunctionMutexHelperV2Utils.doFaOpWithWithOrgPcChildLock(operationKey, "fa_mergebill", e.getDataEntities(), otherParams, this);
        super.beginOperationTransaction(e);
    }

    @Override
    public void doFaOp(String operationKey, String billName, DynamicObject[] dataEntities, Map<String, Object> otherParams) {
        // An empty batch does nothing and never touches the args map.
        if (dataEntities.length == 0) {
            return;
        }
        BeginOperationTransactionArgs e = (BeginOperationTransactionArgs) otherParams.get(BEGIN_ARGS);
        IFaFinCardDao fCardDao = FaFinCardDaoFactory.getInstance();
        for (DynamicObject dataEntity : dataEntities) {
            String type = dataEntity.getString("type");
            // Any type other than "1" cancels the operation and throws, which stops the loop, so
            // later bills in the batch are not processed.
            if (!"1".equals(type)) {
                e.setCancelOperation(true);
                throw new KDBizException(ResManager.loadKDString("暂不支持该业务类型的合并操作。",
                        "FaMergeBillUnAuditOp_0", "fi-fa-opplugin", new Object[0]));
            }
            // 查出合并产生的清理单，反审核后删除
            deleteClearBill(dataEntity);
            // 清理财务卡片快照
            deleteFinSnapshot(dataEntity);
            // 删除合并单产生的卡片动态
            DeleteServiceHelper.delete("fa_card_dynamic", new QFilter[]{new QFilter("entityname", "=", "fa_mergebill"), new QFilter("changebillid", "=", dataEntity.getPkValue())});

            // The merge period id drives both restoreCard calls and the same-period
            // accumulated-depreciation rule in outFinCardMergeHandle.
            long periodId = dataEntity.getLong(Fa.id("mergeperiod"));

            // 恢复转出卡片和转入卡片
            DynamicObjectCollection inEntryEntity = dataEntity.getDynamicObjectCollection("inentryentity");
            for (DynamicObject inEntry : inEntryEntity) {
                // The in-card is addressed by its real-card master id, together with the
                // in-entry's depreciation use.
                long inRealCardId = inEntry.getLong("inrealcardmasterid");
                long depreUseId = inEntry.getLong(Fa.id("indepreuse"));

                fCardDao.restoreCard(periodId, depreUseId, new Object[]{inRealCardId}, v -> inFinCardMergeHandle(inEntry, v), SELECTOR);

                DynamicObjectCollection outEntryEntity = inEntry.getDynamicObjectCollection("outentryentity");
                // Ids are gathered into a set, so an out real card listed twice is passed only
                // once; the callback then applies every out-entry whose outfincard matches.
                Object[] outRealCardIds = outEntryEntity.stream().map(v -> v.getLong("OUTREALCARDMASTERID")).collect(Collectors.toSet()).toArray();
                // Out-cards are restored with the in-entry's depreciation use, not one taken from
                // the out-entry.
                fCardDao.restoreCard(periodId, depreUseId, outRealCardIds, v -> outFinCardMergeHandle(outEntryEntity, v, periodId), SELECTOR);
            }

            // 恢复卡片业务状态
            FaModiRealStatsUtils.updateMergeBillCardBizStatus(dataEntity, BizStatusEnum.MERGING, BizStatusEnum.READY);

            // 标识修改为B
            dataEntity.set("voucherflag", "B");
        }
    }

    /**
     * Collects the four snapshot ids held by each in-entry and its out-entries and clears the
     * references. It saves the bill, then deletes those ids from fa_changebak_fin. Saving first
     * means the bill no longer points at rows that are about to be deleted.
     */
    private void deleteFinSnapshot(DynamicObject dataEntity) {
        List<Long> changeBackCards = new ArrayList<>(8);
        // 清理财务卡片快照
        DynamicObjectCollection inEntryEntity = dataEntity.getDynamicObjectCollection("inentryentity");
        for (DynamicObject inEntry : inEntryEntity) {
            changeBackCards.add(inEntry.getLong(Fa.id("beforeinfin")));
            changeBackCards.add(inEntry.getLong(Fa.id("afterinfin")));
            inEntry.set("beforeinfin", null);
            inEntry.set("afterinfin", null);
            DynamicObjectCollection outEntryEntity = inEntry.getDynamicObjectCollection("outentryentity");
            for (DynamicObject outEntry : outEntryEntity) {
                changeBackCards.add(outEntry.getLong(Fa.id("afteroutfin")));
                changeBackCards.add(outEntry.getLong(Fa.id("beforeoutfin")));
                outEntry.set("afteroutfin", null);
                outEntry.set("beforeoutfin", null);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        // 表fa_changebak_fin删除数据
        DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("fa_changebak_fin"), changeBackCards.toArray());
    }

    /**
     * Finds at most one clear bill whose srcbill is this bill and whose clearsource is MERGE; when
     * there is none, nothing happens. Otherwise it runs unaudit and then delete on that bill. Each
     * operation result goes to FaCommonUtils.handleOperationResult before the next step.
     */
    private void deleteClearBill(DynamicObject dataEntity) {
        Long billId = dataEntity.getLong("id");
        // The set only ever holds the one id found above; it exists to build the Long[] the
        // operations take.
        Set<Long> clearBillIds = new HashSet<>(2);
        DynamicObject clearBill = QueryServiceHelper.queryOne("fa_clearbill", "id", new QFilter[]{
                new QFilter("srcbill", "=", billId),
                new QFilter("clearsource", "=", FaClearSourceEnum.MERGE.name())});

        if (clearBill == null) {
            return;
        }
        clearBillIds.add(clearBill.getLong("id"));

        OperateOption operate = OperateOption.create();
        // Option variables are read by the clear bill's own operations to tell a merge-driven
        // unaudit apart from a normal one.
        operate.setVariableValue("unAuditFromMerge", "true");
        operate.setVariableValue("ishasright", String.valueOf(true));
        //反审核
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "fa_clearbill", clearBillIds.toArray(new Long[0]), operate);
        FaCommonUtils.handleOperationResult(result);

        // A fresh option object is built so the unaudit variable is not passed to the delete.
        operate = OperateOption.create();
        operate.setVariableValue("deleteClearBillByUnAudit", "true");
        operate.setVariableValue("ishasright", String.valueOf(true));
        //删除反审核成功的
        result = OperationServiceHelper.executeOperate("delete", "fa_clearbill", clearBillIds.toArray(new Long[0]), operate);
        FaCommonUtils.handleOperationResult(result);
    }

    /**
     * Subtracts the in-entry's transferred amounts from the in-card and recomputes the derived
     * values. For example, card originalval 1000, accumdepre 200 and decval 50, with inoriginalval
     * 300, inaccumdepre 50 and indecval 10, give 700, 150 and 40. That makes networth 550 and
     * netamount 510.
     */
    private void inFinCardMergeHandle(DynamicObject inEntry, DynamicObject finCard) {
        BigDecimal inOriginalVal = inEntry.getBigDecimal("inoriginalval"); // 转入原值
        BigDecimal inAccumDepre = inEntry.getBigDecimal("inaccumdepre"); // 转入累计折旧
        BigDecimal inDecVal = inEntry.getBigDecimal("indecval"); // 转入减值准备
        BigDecimal inPreResidualVal = inEntry.getBigDecimal("inpreresidualval"); // 转入残值准备

        //原值 = 原值 - 转入原值
        BigDecimal newOriginalVal = finCard.getBigDecimal("originalval").subtract(inOriginalVal);
        finCard.set("originalval", newOriginalVal);

        //累计折旧 = 累计折旧 - 转入累计折旧
        BigDecimal finAccumDepre = finCard.getBigDecimal("accumdepre");
        BigDecimal newAccumDepre = finAccumDepre.subtract(inAccumDepre);
        finCard.set("accumdepre", newAccumDepre);

        //减值准备 = 减值准备 - 转入减值准备
        BigDecimal newDecVal = finCard.getBigDecimal("decval").subtract(inDecVal);
        finCard.set("decval", newDecVal);

        //残值准备 = 残值准备 - 转入残值准备
        finCard.set("preresidualval", finCard.getBigDecimal("preresidualval").subtract(inPreResidualVal));

        //期初净值  = 原值 - 累计折旧
        BigDecimal newNetWorth =  newOriginalVal.subtract(newAccumDepre);
        finCard.set("networth", newNetWorth);

        //期初准备金额  = 期初净值 - 减值准备
        BigDecimal newNetAmount = newNetWorth.subtract(newDecVal);
        finCard.set("netamount", newNetAmount);

        //当期原值变化 = 当期原值变化 - 转入原值
        finCard.set("monthorigvalchg", finCard.getBigDecimal("monthorigvalchg").subtract(inOriginalVal));

        //当折旧月减值变化  = 当折旧月减值变化 - 转入减值准备
        finCard.set("monthdeprechg", finCard.getBigDecimal("monthdeprechg").subtract(inDecVal));

        //当折旧月累折变化 = 当折旧月累折变化 - 转入累计折旧
        finCard.set("monthaccumdeprechg", finCard.getBigDecimal("monthaccumdeprechg").subtract(inAccumDepre));

        // 重新标识需要折旧
        finCard.set("isneeddepre", true);

    }

    /**
     * Loops over every out-entry and applies each one whose outfincard id equals this card's id.
     * Every matching entry adds its amounts to the card.
     */
    private void outFinCardMergeHandle(DynamicObjectCollection outEntryEntity, DynamicObject finCard, long mergePeriodId) {
        long finCardId = finCard.getLong("id");
        for (DynamicObject outEntry : outEntryEntity) {
            long outFinCardId = outEntry.getLong(Fa.id("outfincard"));
            if (finCardId == outFinCardId) {
                BigDecimal outOriginalVal = outEntry.getBigDecimal("outoriginalval"); // 转出原值
                BigDecimal outAccumDepre = outEntry.getBigDecimal("outaccumdepre"); // 转出累计折旧
                BigDecimal outDecVal = outEntry.getBigDecimal("outdecval"); // 转出减值准备
                BigDecimal outPreResidualVal = outEntry.getBigDecimal("outpreresidualval"); // 转出残值准备

                //原值 = 原值 + 转出原值
                BigDecimal finOriginalVal = finCard.getBigDecimal("originalval");
                BigDecimal newOriginalVal = finOriginalVal.add(outOriginalVal);
                finCard.set("originalval", newOriginalVal);

                //累计折旧 = 累计折旧 + 转出累计折旧（合并期间内先扣除当期折旧）
                long finBizPeriodId = finCard.getLong(Fa.id("bizperiod"));
                BigDecimal finAccumDepre = finCard.getBigDecimal("accumdepre");
                // When the card's business period is the merge period, the current month's
                // depreciation is removed before adding the transferred amount. For example,
                // accumdepre 400, monthdepre 20 and outaccumdepre 100 give 380 + 100 = 480.
                if (mergePeriodId == finBizPeriodId) {
                    BigDecimal finMonthDepre = finCard.getBigDecimal("monthdepre");
                    finAccumDepre = finAccumDepre.subtract(finMonthDepre);
                }
                BigDecimal newAccumDepre = finAccumDepre.add(outAccumDepre);
                finCard.set("accumdepre", newAccumDepre);

                //减值准备 = 减值准备 + 转出减值准备
                BigDecimal newDecVal = finCard.getBigDecimal("decval").add(outDecVal);
                finCard.set("decval", newDecVal);

                //残值准备 = 残值准备 + 转出残值准备
                finCard.set("preresidualval", finCard.getBigDecimal("preresidualval").add(outPreResidualVal));

                //期初净值  = 原值 - 累计折旧
                BigDecimal newNetWorth =  newOriginalVal.subtract(newAccumDepre);
                finCard.set("networth", newNetWorth);

                //期初准备金额  = 期初净值 - 减值准备
                BigDecimal newNetAmount = newNetWorth.subtract(newDecVal);
                finCard.set("netamount", newNetAmount);

                //当期原值变化 = 当期原值变化 + 转出原值
                finCard.set("monthorigvalchg", finCard.getBigDecimal("monthorigvalchg").add(outOriginalVal));

                //当折旧月减值变化  = 当折旧月减值变化 + 转出减值准备
                finCard.set("monthdeprechg", finCard.getBigDecimal("monthdeprechg").add(outDecVal));

                //当折旧月累折变化 = 当折旧月累折变化 + 转出累计折旧
                finCard.set("monthaccumdeprechg", finCard.getBigDecimal("monthaccumdeprechg").add(outAccumDepre));

                // 当期折旧
                finCard.set("monthdepre", BigDecimal.ZERO);

                // 重新标识需要折旧
                finCard.set("isneeddepre", true);
            }
        }

    }

}

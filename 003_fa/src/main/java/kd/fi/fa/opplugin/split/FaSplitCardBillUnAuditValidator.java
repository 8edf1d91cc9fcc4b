/*
 * Checks whether asset split bills may be un-audited, and adds an error to each bill that may not.
 * Tax-depreciation runs skip every check. Each bill in status C is checked in turn: its
 * depreciation-use books must not be abandoned, and its split date must fall in each book's
 * current period. After that the books must not be closed and the bill must have no voucher. Its
 * after-split cards must have no later business or references, and the related depreciation
 * summaries must have no vouchers. Only a bill that passes all of these is then compared field by
 * field with the current real and financial cards in the database.
 */
package kd.fi.fa.opplugin.split;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaCheckBaseDataRef;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

/**
 * 反审核，单据校验插件
 */
public class FaSplitCardBillUnAuditValidator extends AbstractValidator {

    /**
     * Runs each bill through the checks in a fixed order, so the cheap, per-bill checks come
     * before the consistency check. The org-to-flag cache and the abandoned-book set are built
     * once and shared by every bill in the batch.
     */
    @Override
    public void validate() {
        // 税务折旧业务场景下不做反审核校验
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        // Returning here adds no messages, so every bill in a tax-depreciation batch passes this
        // validator.
        if (isTaxDepre) {
            return;
        }
        // Caches the per-org "summary to multiple vouchers" parameter, so checkDepSumHasVouch
        // reads it at most once per org in this run.
        Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(dataEntities.length);
        // The list may repeat an org when several bills share it, which is harmless inside the
        // "in" filter.
        List<Long> orgIdList = Arrays.stream(dataEntities)
                .map(v -> v.getDataEntity().getLong(Fa.id("org")))
                .collect(Collectors.toList());
        // Loads every book of the batch's orgs with status D. Each is keyed as "org_depreuse", so
        // org 100 with depreciation use 7 gives "100_7".
        QFilter[] qFilters = new QFilter("org", "in", orgIdList)
                .and("status", "=", "D").toArray();

        // 已废弃的账簿不允许操作
        Set<String> abandonBookSet = QueryServiceHelper.query(
                        "fa_assetbook",
                        Fa.comma("org", "depreuse"),
                        qFilters)
                .stream()
                .map(v -> v.getLong("org") + "_" + v.getLong("depreuse"))
                .collect(Collectors.toSet());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            try {
                DynamicObject splitBill = dataEntity.getDataEntity();
                // Remembers how many errors existed before this bill, for the consistency check
                // near the end of the loop.
                int errCountBefore = getValidateResult().getAllErrorInfo().size();
                // Bills in any other status add no message here and pass unchecked.
                if (BillStatus.C.name().equals(splitBill.getString("billstatus"))) {
                    long orgId = splitBill.getLong(Fa.id("org"));
                    DynamicObjectCollection befSplitEntry = splitBill.getDynamicObjectCollection("assetsplitentry");

                    for (DynamicObject befSplit : befSplitEntry) {
                        // Builds the key in the same "org_depreuse" form as abandonBookSet, so it
                        // can be looked up directly.
                        String key = orgId + "_" + befSplit.getLong(Fa.id("bef_depreuse"));
                        if (abandonBookSet.contains(key)) {
                            addMessage(dataEntity,
                                    ResManager.loadKDString("账簿已经废弃，不允许操作。", "FaReStartRealBillUnAuditValidator_3",
                                            "fi-fa-opplugin"), ErrorLevel.Error);
                            // Stops after the first abandoned book, so a bill gets this message at
                            // most once, even when several rows point at abandoned books.
                            break;
                        }
                    }

                    DynamicObject[] assetBookObjs = FaAssetBookDaoFactory.getInstance().queryAllBookByOrg(orgId);
                    // An empty result means every book of the org has the split date in its
                    // current period. Otherwise the returned text is appended after the caption.
                    String bookNames = FaOpUtils.checkAssetBookDate(assetBookObjs, dataEntity.getDataEntity(), "splitdate");
                    // When the period check fails, none of the later checks run for this bill.
                    if (!bookNames.isEmpty()) {

                        String msgCaption = ResManager.loadKDString("拆分日期不在账簿当前期间", "FaSplitCardBillUnAuditValidator_0",
                                "fi-fa-opplugin");
                        addErrorMessage(dataEntity, String.format("%s:%s。", msgCaption, bookNames));

                    } else {
                        // 校验账簿是否关账
                        boolean close = FaBizUtils.checkOrgBookCloseStatus(assetBookObjs);
                        // A closed book does not stop the remaining checks, so one bill can
                        // collect several messages.
                        if(close){
                            addErrorMessage(dataEntity, ResManager.loadKDString("账簿当前期间已关账，不允许反审核。", "FaOpCommomTis_2",
                                    "fi-fa-opplugin"));
                        }
                        Object splitBillPkValue = splitBill.getPkValue();
                        boolean hasVoucher = FaDepreUtil.hashVouncherV2(Collections.singletonList(splitBillPkValue), "fa_assetsplitbill");
                        if (hasVoucher) {
                            addErrorMessage(dataEntity, ResManager
                                    .loadKDString("资产拆分单已生成凭证，不允许反审核。", "FaSplitCardBillUnAuditValidator_1", "fi-fa-opplugin"));
                        }
                        // Adds one combined error when the after-split cards have later business
                        // or are referenced elsewhere.
                        checkSplitCardRefBiz(dataEntity);
                        checkDepSumHasVouch(orgId2SumMutilVou, dataEntity);
                        // The sets gather card ids from all before-split rows, and repeated ids
                        // are kept only once.
                        Set<Long> aftRealCardIds = new HashSet<>(befSplitEntry.size());
                        Set<Long> aftFinCardIds = new HashSet<>(befSplitEntry.size());
                        //用以校验折旧汇总是否生成凭证，仅收集新生成的财务卡片
                        Set<Long> aftNewFinCardIds = new HashSet<>(16);
                        for (DynamicObject befSplitEntity : befSplitEntry) {
                            DynamicObjectCollection aftSplitEntry = befSplitEntity.getDynamicObjectCollection("subassetsplitentry");
                            for (DynamicObject aftSplitEntity : aftSplitEntry) {
                                long aftRealCardId = aftSplitEntity.getLong(Fa.id("aft_realcard"));
                                long aftFinCardId = aftSplitEntity.getLong(Fa.id("aft_fincard"));
                                aftRealCardIds.add(aftRealCardId);
                                aftFinCardIds.add(aftFinCardId);
                                // The source card is left out, so only cards created by this split
                                // are checked for depreciation-summary vouchers.
                                if (!aftSplitEntity.getBoolean("issourcecard")){
                                    aftNewFinCardIds.add(aftFinCardId);
                                }
                            }
                        }

                        // The result is null when there are no new cards and empty when the
                        // validator finds nothing; isNotEmpty treats both as no error.
                        String checkVoucherResult = checkDepreSumHasVoucher(aftNewFinCardIds);
                        if (StringUtils.isNotEmpty(checkVoucherResult)){
                            addErrorMessage(dataEntity, checkVoucherResult);
                        }

                        //校验如果以上校验均正常，则继续后续的拆分单与卡片数据一致性校验
                        if (getValidateResult().getAllErrorInfo().size() == errCountBefore){
                            // The error list is shared by every bill in this run, so only errors
                            // added while checking this bill skip this consistency check.
                            checkSplitDataInDb(dataEntity, splitBill, aftFinCardIds, aftRealCardIds);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception becomes an error on this bill only, and the loop goes on to the
                // next bill. This includes the KDBizException that checkSplitDataInDb throws for a
                // missing card.
                addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
            }
        }
    }
    /**
     * 检查汇总期间内是否有汇总凭证存在
     */
    private void checkDepSumHasVouch(Map<Long, Boolean> orgId2SumMutilVou, ExtendedDataEntity dataEntity) {
        // Looks for vouchers on the org's depreciation summaries from the split period on, and
        // adds a message when any exist.
        DynamicObject splitBill = dataEntity.getDataEntity();
        // 当前组织
        Long orgId = splitBill.getLong(Fa.id("org"));
        // 判断是否开启按组织汇总多凭证
        boolean enableSumMutilVoucher;
        // The first bill of an org reads the system parameter and stores it; later bills of the
        // same org reuse the stored value.
        if (orgId2SumMutilVou.get(orgId) != null) {
            enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
        } else {
            enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
            orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
        }
        // 组织条件
        QFilter orgQFilter = new QFilter("org", "=", orgId);
        long splitPeriodId = splitBill.getLong(Fa.id("splitperiod"));
        QFilter periodQFilter;
        // If the split period id is P, the filter is period >= P with the parameter off and period
        // > P with it on. With the parameter on, the split period's own summary is not checked.
        if (!enableSumMutilVoucher) {
            // 未开启，拆分期间及之后的折旧汇总都不能有凭证
            periodQFilter = new QFilter("period", ">=", splitPeriodId);
        } else {
            // 开启，只校验拆分期间之后的折旧汇总
            periodQFilter = new QFilter("period", ">", splitPeriodId);
        }
        DynamicObjectCollection depreSumList = QueryServiceHelper.query("fa_depre_sum", "id", new QFilter[]{orgQFilter,
                periodQFilter});
        List<Object> depreSumIdSet = new ArrayList<>();
        for (DynamicObject depreSum : depreSumList) {
            depreSumIdSet.add(depreSum.get("id"));
        }
        // The voucher lookup runs only when at least one summary matched the filter.
        if(!depreSumIdSet.isEmpty() && FaDepreUtil.hashVouncherV2(depreSumIdSet, "fa_depre_sum")){
            addMessage(dataEntity, ResManager.loadKDString("折旧汇总已生成凭证",
                    "FaSplitCardBillUnAuditValidator_2", "fi-fa-opplugin"));
        }
    }

    /**
     * Compares the values stored on the bill with the cards now in the database, to find later
     * changes that would make the un-audit inconsistent. Missing cards end this method with a
     * KDBizException.
     */
    private void checkSplitDataInDb(ExtendedDataEntity dataEntity, DynamicObject bill, Set<Long> aftFinCardIds, Set<Long> aftRealCardIds) {
        // The main card id selects which after-split rows have their quantity and values compared.
        long realCardId = bill.getLong(Fa.id("split_realcard"));
        String bizType = bill.getString("biztype");
        // 拆分类型为 A
        boolean isPartySplit = "A".equals(bizType);
        // 重新校验一次实物卡片状态是否允许反审核
        String realSelFields = Fa.comma("id", "assetamount", "bizstatus", "number");
        // The query covers the real cards of all rows, but the status loop below reads only the
        // first row's after-split cards.
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", realSelFields, new QFilter("id", "in", aftRealCardIds).toArray());
        // 收集本次拆分后所有的数据
        Map<Long, DynamicObject> realCardMap = realCards.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        DynamicObjectCollection befSplitEntry = bill.getDynamicObjectCollection("assetsplitentry");
        // 分录第一条为主卡片
        DynamicObjectCollection mainAftSplitEntry = befSplitEntry.get(0).getDynamicObjectCollection("subassetsplitentry");
        // 检查实物卡片是否可以做反审核的标准
        for (DynamicObject aftSplitEntity : mainAftSplitEntry) {
            long aftRealCardId = aftSplitEntity.getLong(Fa.id("aft_realcard"));
            // 获取拆分后的卡片
            DynamicObject realCard = realCardMap.get(aftRealCardId);
            // The thrown exception is caught in validate, so the remaining comparisons for this
            // bill are skipped.
            if (realCard == null) {
                throw new KDBizException(String.format(ResManager
                        .loadKDString("拆分后的实物卡片“ID = %s”不存在了，请检查是否已被删除。", "FaSplitCardBillUnAuditValidator_3",
                                "fi-fa-opplugin"), aftRealCardId));
            }
            // 是否为原卡
            boolean isSourceCard = aftSplitEntity.getBoolean("issourcecard");
            String bizStatus = realCard.getString("bizstatus");
            // 类型 A 的拆分或新卡片：业务状态须为“就绪”才能进行反审核
            if (isPartySplit || !isSourceCard) {
                if (!BizStatusEnum.READY.name().equals(bizStatus)) {
                    String number = realCard.getString("number");
                    addErrorMessage(dataEntity, String.format(ResManager
                            .loadKDString("拆分后卡片（编号：%s）存在未完成业务，不允许反审核，请执行完未完成业务后再试。", "FaSplitCardBillUnAuditValidator_4",
                                    "fi-fa-opplugin"), number));
                }
            } else {
                // 其余情况下的原卡：业务状态须为“已删除”才能进行反审核
                if (!BizStatusEnum.DELETE.name().equals(bizStatus)) {
                    String number = realCard.getString("number");
                    addErrorMessage(dataEntity, String.format(ResManager
                            .loadKDString("拆分后卡片（编号：%s）存在未完成业务，不允许反审核，请执行完未完成业务后再试。", "FaSplitCardBillUnAuditValidator_4",
                                    "fi-fa-opplugin"), number));
                }
            }
            long aftRealCard = aftSplitEntity.getLong(Fa.id("aft_realcard"));
            // Only the row whose after-split card is the main split card has its quantity
            // compared.
            if (realCardId == aftRealCard) {
                // A) 若拆分後主卡片的数量与卡片数据不相同提示：
                BigDecimal aftAssetAmount = aftSplitEntity.getBigDecimal("aft_assetamount");
                BigDecimal aftAssetAmountDb = realCard.getBigDecimal("assetamount");
                // compareTo ignores scale, so 5.0 and 5.00 count as equal and no message is added.
                if (aftAssetAmount.compareTo(aftAssetAmountDb) != 0) {
                    addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("拆分后资产数量与实物卡片的数量不一致，请核对是否做了其他业务，拆分后数量：%1$s，卡片数量：%2$s。",
                                    "FaSplitCardBillUnAuditValidator_5", "fi-fa-opplugin"),
                            aftAssetAmount, aftAssetAmountDb));
                }
            }
        }

        // Unlike the status loop, the financial comparison below walks the after-split rows of
        // every before-split row.
        String finSelFields = Fa.comma("id", "originalval", "preresidualval", "decval");
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", finSelFields, new QFilter("id", "in", aftFinCardIds).toArray());
        Map<Long, DynamicObject> finCardMap = finCards.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v));

        for (DynamicObject befSplitEntity : befSplitEntry) {
            // 获取拆分后数据
            DynamicObjectCollection aftSplitEntry = befSplitEntity.getDynamicObjectCollection("subassetsplitentry");
            for (DynamicObject aftSplitEntity : aftSplitEntry) {

                long aftFinCardId = aftSplitEntity.getLong(Fa.id("aft_fincard"));
                // 获取拆分后的财务卡片
                DynamicObject finCard = finCardMap.get(aftFinCardId);
                // As with real cards, a missing financial card stops this bill's checks through
                // the exception caught in validate.
                if (finCard == null) {
                    throw new KDBizException(String.format(ResManager
                            .loadKDString("拆分后的财务卡片“ID = %s”不存在了，请检查是否已被删除。", "FaSplitCardBillUnAuditValidator_6",
                                    "fi-fa-opplugin"), aftFinCardId));
                }
                // B) 若拆分後主卡片的原值与财务卡片的原值不相同提示
                long aftRealCard = aftSplitEntity.getLong("aft_realcard.id");
                // Original value, residual value and impairment are compared only on rows whose
                // after-split real card is the main split card.
                if (realCardId == aftRealCard) {
                    BigDecimal aftOriginalVal = aftSplitEntity.getBigDecimal("aft_originalval");
                    BigDecimal aftOriginalValDb = finCard.getBigDecimal("originalval");
                    // Each of these three comparisons adds its own message, so a single row can
                    // produce up to three errors.
                    if (aftOriginalVal.compareTo(aftOriginalValDb) != 0) {
                        addErrorMessage(dataEntity, String.format(ResManager
                                        .loadKDString("拆分后原值与财务卡片的原值不一致，请核对是否做了其他业务，拆分后原值：%1$s，卡片原值：%2$s。",
                                                "FaSplitCardBillUnAuditValidator_7",
                                                "fi-fa-opplugin"), aftOriginalVal,
                                aftOriginalValDb));
                    }
                    // C) 若拆分後主卡片的残值与财务卡片的残值不相同提示
                    BigDecimal aftPreResidualVal = aftSplitEntity.getBigDecimal("aft_preresidualval");
                    BigDecimal aftPreResidualValDb = finCard.getBigDecimal("preresidualval");
                    if (aftPreResidualVal.compareTo(aftPreResidualValDb) != 0) {
                        addErrorMessage(dataEntity, String.format(ResManager
                                        .loadKDString("拆分后残值与财务卡片的残值不一致，请核对是否做了其他业务，拆分后残值：%1$s，卡片残值：%2$s。",
                                                "FaSplitCardBillUnAuditValidator_8",
                                                "fi-fa-opplugin"),
                                aftPreResidualVal, aftPreResidualValDb));
                    }
                    // D) 若拆分後主卡片的减值准备与财务卡片的减值准备不相同提示
                    BigDecimal aftDecVal = aftSplitEntity.getBigDecimal("aft_decval");
                    BigDecimal aftDecValDb = finCard.getBigDecimal("decval");
                    if (aftDecVal.compareTo(aftDecValDb) != 0) {
                        addErrorMessage(dataEntity, String.format(ResManager
                                        .loadKDString("拆分后减值准备与财务卡片的减值准备不一致，请核对是否做了其他业务，拆分后减值准备：%1$s，卡片减值准备：%2$s。",
                                                "FaSplitCardBillUnAuditValidator_9",
                                                "fi-fa-opplugin"),
                                aftDecVal, aftDecValDb));
                    }
                }
            }
        }
    }

    /**
     * 检查本次拆分产生卡片汇总数据是否生成凭证
     */
    private String checkDepreSumHasVoucher(Set<Long> aftFinCardIds) {
        // Returns null for an empty or null set, and the caller reads null as no error.
        if (CollectionUtils.isEmpty(aftFinCardIds)){
            return null;
        }
        // Identical joined messages from different map entries are kept only once.
        Set<String> msgSet = new HashSet<>(aftFinCardIds.size());
        // The financial cards are read through the cache by id, and the returned map's values
        // become the list the validator checks.
        Map<Object, DynamicObject> finCardMap = BusinessDataServiceHelper.loadFromCache(aftFinCardIds.toArray(), "fa_card_fin");
        List<DynamicObject> finCards = finCardMap.values().stream().collect(Collectors.toList());
        // Runs the deletion check for these cards as separate cards. Each map entry's list is
        // joined with "," and the entries are joined with "; ". For example, lists ["a","b"] and
        // ["c"] give "a,b; c" or "c; a,b", since the set keeps no fixed order.
        FinCardValidator validator = FinCardValidator.getInstanceForSeparateCard(finCards);
        Map<Integer, List<String>> errInfo = validator.validateInitFinCardForDelete();
        if (null != errInfo && errInfo.size() > 0) {
            for (Map.Entry<Integer, List<String>> entry : errInfo.entrySet()) {
                List<String> msgList = entry.getValue();
                msgSet.add(msgList.stream().collect(Collectors.joining(",")));
            }
        }

        return msgSet.stream().collect(Collectors.joining("; "));
    }

    /**
     * Collects the later-business result and the reference-check results into one builder,
     * reported as a single error at the end.
     */
    private void checkSplitCardRefBiz(ExtendedDataEntity dataEntity){
        DynamicObject billDy = dataEntity.getDataEntity();
        StringBuilder result = new StringBuilder();
        // 1. 检查拆分后的卡片是否做存在后续其他业务或者被其他业务引用
        Set<Object> splitCardIds = getSplitCardIds(billDy);
        // With no after-split cards there is nothing to check, so no message is added.
        if (splitCardIds.isEmpty()) {
            return ;
        }
        Object orgId = billDy.getLong("org.id");
        // Checks the after-split cards for business after the bill's modify time, using the bill
        // id, its org and the REAL_FIN_CHG business type. A present result is the text put into
        // the message.
        Optional<String> checkResult = new FutureBizChecker(billDy.getPkValue(),
                orgId, splitCardIds, billDy.getDate("modifytime"),
                BusyTypeDetailEnum.REAL_FIN_CHG)
                .checkWhenun();
        if (checkResult.isPresent()) {
            result.append(String.format(ResManager.loadKDString("拆分后的卡片存在后续业务“%s”引用，不允许操作。", "FaSplitCardBillUnAuditValidator_10",
                    "fi-fa-opplugin"), checkResult.get()));
        }
        OperateOption operate = OperateOption.create();

        // 提取拆分后新卡片的ID与编号
        DynamicObject mainBefSplit = billDy.getDynamicObjectCollection("assetsplitentry").get(0);
        DynamicObjectCollection mainAftSplitEntry = mainBefSplit.getDynamicObjectCollection("subassetsplitentry");
        // Maps id to number only for the new cards of the first before-split row, so the reference
        // check leaves the source card out and its messages can name cards by number.
        Map<Object, String> idToNumber = new HashMap<>(mainAftSplitEntry.size());
        for (DynamicObject aftSplit : mainAftSplitEntry) {
            if (!aftSplit.getBoolean("issourcecard")) {
                DynamicObject aftRealCard = aftSplit.getDynamicObject("aft_realcard");
                Object id = aftRealCard.get("id");
                String number = aftRealCard.getString("number");
                idToNumber.put(id, number);
            }
        }
        //反审核时忽略卡片模板、期初卡片在业务数据表引用的校验
        try {
            // Tells the reference check to skip references from the card template and opening-card
            // entities.
            operate.setVariableValue("ignorerefentityids", "fa_synccard_tpl,fa_synccard_init");
            Map<String, String> checkRefResult = FaCheckBaseDataRef.checkRef("fa_card_real_base", operate, idToNumber);
            for (Map.Entry<String, String> entry : checkRefResult.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Puts a newline between messages, including after an earlier later-business
                // message.
                if (!result.toString().isEmpty()) {
                    result.append("\n");
                }
                String msg = String.format(ResManager.loadKDString("拆分后卡片“%1$s”%2$s", "FaSplitCardBillUnAuditValidator_11", "fi-fa-opplugin"), key, value);
                result.append(msg);
            }
        } catch (Exception e) {
            // A failed reference check adds its own error. Any text already collected is still
            // reported below, as a separate error.
            addErrorMessage(dataEntity, e.getMessage());
        }

        // Adds at most one error from this method, apart from the one in the catch block.
        if (!StringUtils.isEmpty(result)) {
            addErrorMessage(dataEntity, result.toString());
        }
    }
    /**
     * 获取拆分后的卡片ID
     */
    private Set<Object> getSplitCardIds(DynamicObject billDy) {
        // Builds the set of real card ids that the later-business check is run on.
        Set<Object> splitCardIds = new HashSet<>();

        String bizType = billDy.getString("biztype");

        DynamicObjectCollection befRowDys = billDy.getDynamicObjectCollection("assetsplitentry");
        // Only the first before-split row's after-split cards are collected.
        DynamicObjectCollection aftRowDys = befRowDys.get(0).getDynamicObjectCollection("subassetsplitentry");
        for (DynamicObject aftRowDy : aftRowDys) {
            DynamicObject aftRealDy = aftRowDy.getDynamicObject("aft_realcard");
            // Rows without an after-split real card are skipped instead of adding a null id.
            if (aftRealDy != null) {
                splitCardIds.add(aftRealDy.getLong("id"));
            }
        }
        // 类型 B 的拆分不校验主卡片
        if ("B".equals(bizType)) {
            // The main card id is boxed to Long, the same type as the ids added above, so remove
            // finds it and type B excludes the main card from the check.
            long splitCardId = billDy.getLong(Fa.id("split_realcard"));
            splitCardIds.remove(splitCardId);
        }

        // The set can be empty, for example type B whose only after-split card is the main card,
        // and the caller then returns early.
        return splitCardIds;
    }
}

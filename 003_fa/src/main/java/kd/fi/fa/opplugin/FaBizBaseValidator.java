/*
 * Checks department change, split and merge bills so that each entry naming a physical card whose
 * number is not blank also has its financial card filled in. validate passes the entities and the
 * entity key to checkFinCardExist4BizBill, which picks the entry scanner for that key. Each
 * scanner adds the physical card's number to one shared set when the financial card is missing. A
 * non-empty set aborts the whole operation with a single exception listing the numbers. Any other
 * entity key passes with no check.
 */
package kd.fi.fa.opplugin;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * @description 业务单据基础校验逻辑
 */
public class FaBizBaseValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The return value is not used; a failure is reported by the thrown exception, not by
        // per-entity error messages, so one bad entry stops every entity in the batch.
        checkFinCardExist4BizBill(this.dataEntities, this.entityKey);
    }

    /**
     * 检查业务单据使用的实物卡片对应的财务卡片是否存在
     */
    private static String checkFinCardExist4BizBill(ExtendedDataEntity[] dataEntities, String entityKey) {
        // A set, so a card number found in several entries or bills appears only once in the
        // message.
        Set<String> failedNumbers = new HashSet<>();
        switch (entityKey) {
            case "fa_change_dept":
                check4ChangeBill(dataEntities, failedNumbers);
                break;
            case "fa_assetsplitbill":
                check4SplitBill(dataEntities, failedNumbers);
                break;
            case "fa_mergebill":
                check4MergeBill(dataEntities, failedNumbers);
                break;
            // An unmatched key leaves the set empty, so the method ends without error.
            default:
                break;
        }
        if (CollectionUtils.isNotEmpty(failedNumbers)) {
            // The numbers are joined with commas: missing cards A1 and A2 give "A1,A2" in the
            // message, in the set's iteration order.
            throw new KDBizException(String.format(ResManager.loadKDString("资产编码为%s的财务卡片已经发生变动，请重新选择卡片。", "FaBizBaseValidator_0", "fi-fa-opplugin", new Object[0]), failedNumbers.stream().collect(Collectors.joining(","))));
        }
        // Reached only when nothing failed; the result is always null.
        return null;
    }

    /**
     * 变动单，检查财务卡片
     */
    public static void check4ChangeBill(ExtendedDataEntity[] dataEntities, Set<String> failedNumberSet) {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject changeBill = extendedDataEntity.getDataEntity();
            // Each row of fieldentry pairs a financial card with a physical card.
            DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
            for (DynamicObject changeInfo : fieldEntry) {
                DynamicObject finCard = changeInfo.getDynamicObject("fincard1");
                DynamicObject realCard = changeInfo.getDynamicObject("realcard1");
                String cardNumber = null;
                if (realCard != null) {
                    cardNumber = realCard.getString("number");
                }
                // A row counts as failed only when the physical card is present with a non-empty
                // number and the financial card is null; a row with no physical card is skipped
                // even if the financial card is also null.
                if (finCard == null && StringUtils.isNotEmpty(cardNumber)) {
                    failedNumberSet.add(cardNumber);
                }
            }
        }
    }

    /**
     * 拆分单，检查财务卡片
     */
    public static void check4SplitBill(ExtendedDataEntity[] dataEntities, Set<String> failedNumberSet) {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject splitBill = extendedDataEntity.getDataEntity();
            // Same rule as the change bill, applied to the rows of assetsplitentry.
            DynamicObjectCollection befSplitEntry = splitBill.getDynamicObjectCollection("assetsplitentry");
            for (DynamicObject befSplit : befSplitEntry) {
                DynamicObject finCard = befSplit.getDynamicObject("bef_fincard");
                DynamicObject realCard = befSplit.getDynamicObject("realcard");
                String cardNumber = null;
                if (realCard != null) {
                    cardNumber = realCard.getString("number");
                }
                if (finCard == null && StringUtils.isNotEmpty(cardNumber)) {
                    failedNumberSet.add(cardNumber);
                }
            }
        }
    }

    /**
     * 合并单，检查财务卡片
     */
    public static void check4MergeBill(ExtendedDataEntity[] dataEntities, Set<String> failedNumberSet) {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject mergeBill = extendedDataEntity.getDataEntity();
            // Same rule again, applied to the merge bill's inentryentity rows.
            DynamicObjectCollection inEntryEntity = mergeBill.getDynamicObjectCollection("inentryentity");
            for (DynamicObject inEntry : inEntryEntity) {
                DynamicObject finCard = inEntry.getDynamicObject("infincard");
                DynamicObject realCard = inEntry.getDynamicObject("inrealcard");
                String cardNumber = null;
                if (realCard != null) {
                    cardNumber = realCard.getString("number");
                }
                if (finCard == null && StringUtils.isNotEmpty(cardNumber)) {
                    failedNumberSet.add(cardNumber);
                }
            }
        }
    }
}

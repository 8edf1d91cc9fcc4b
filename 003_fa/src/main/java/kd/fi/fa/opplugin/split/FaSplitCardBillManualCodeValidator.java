/*
 * Checks the codes of the cards that a split creates. checkCode reads the after-split rows under
 * the first before-split row. With manual coding off, a card number, asset code or barcode entered
 * on any non-source row is an error. With it on, every row after the first needs a card number and
 * an asset code, and no value may repeat the first row's value or an earlier row's value. Values
 * that pass are collected into three sets. For the save operation only, those sets are then looked
 * up in fa_card_real to report codes already in use.
 */
package kd.fi.fa.opplugin.split;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 校验：
 * 开启手工编码，真实卡片卡片编号是否已经存在
 */
public class FaSplitCardBillManualCodeValidator extends AbstractValidator {

    @Override
    public void validate() {
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if(isTaxDepre){
            return;
        }
        for (ExtendedDataEntity dataEntity : super.dataEntities) {
            // The sets are new for each bill, so repeats are found only within one bill, not
            // across bills of the batch; the batch length only sets the initial capacity.
            Set<String> cardBillNos = new HashSet<>(super.dataEntities.length);
            Set<String> cardNumbers = new HashSet<>(super.dataEntities.length);
            Set<String> cardBarCodes = new HashSet<>(super.dataEntities.length);
            // checkCode both adds the row errors and fills the three sets that the queries below
            // read.
            this.checkCode(dataEntity, cardBillNos, cardNumbers, cardBarCodes);

            // The existence queries run only for save; any other operation gets only the row
            // checks made by checkCode.
            if ("save".equals(super.getOperateType())) {
                if (!cardBillNos.isEmpty()) {
                    // Card numbers are matched only within the bill's org, while asset codes and
                    // barcodes below are matched across all orgs.
                    long orgId = dataEntity.getDataEntity().getLong(Fa.id("org"));
                    DynamicObjectCollection existsBillNos = QueryServiceHelper.query("fa_card_real", "billno",
                            new QFilter[]{
                                    new QFilter("billno", "in", cardBillNos),
                                    new QFilter("org", "=", orgId)
                            });
                    // Collecting into a set drops repeated hits; the distinct values found are
                    // joined with 、, and an empty string means no conflict, so no error is added.
                    String billNo = String.join("、", (Iterable)existsBillNos.stream().map(v -> v.getString("billno")).collect(Collectors.toSet()));
                    if(billNo.length() != 0)
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("开启手工编码后，以下卡片编号已经存在：%s。",
                                "FaSplitCardBillManualCodeValidator_0", "fi-fa-opplugin"), billNo));
                }

                if (!cardNumbers.isEmpty()) {
                    DynamicObjectCollection existsNumbers = QueryServiceHelper.query("fa_card_real", "number",
                            new QFilter[]{
                                    new QFilter("number", "in", cardNumbers)
                            });
                    String number = String.join("、", (Iterable)existsNumbers.stream().map(v -> v.getString("number")).collect(Collectors.toSet()));
                    if(number.length() != 0)
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("开启手工编码后，以下资产编码已经存在：%s。", "FaSplitCardBillManualCodeValidator_1", "fi-fa-opplugin"), number));
                }

                if (!cardBarCodes.isEmpty()) {
                    DynamicObjectCollection existsBarCodes = QueryServiceHelper.query("fa_card_real", "barcode",
                            new QFilter[]{
                                    new QFilter("barcode", "in", cardBarCodes)
                            });
                    String barcode = String.join("、", (Iterable)existsBarCodes.stream().map(v -> v.getString("barcode")).collect(Collectors.toSet()));
                    if(barcode.length() != 0)
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("开启手工编码后，以下条形码已经存在：%s。", "FaSplitCardBillManualCodeValidator_2", "fi-fa-opplugin"), barcode));
                }
            }
        }
    }

    /**
     * check code validate
     * @param dataEntity       the data entity
     * @param cardBillNos      the card bill nos
     * @param cardNumbers      the card numbers
     * @param cardBarCodes     the card bar codes
     */
    private void checkCode(ExtendedDataEntity dataEntity, Set<String> cardBillNos, Set<String> cardNumbers, Set<String> cardBarCodes) {
        DynamicObject splitBill = dataEntity.getDataEntity();
        // The bill's flag picks the rule set; only the manual-coding branch fills the sets, so
        // with it off the save queries find nothing to look up.
        boolean isManualCode = splitBill.getBoolean("ismanualcode");
        if (isManualCode) { // 判断开启手工编码,作校验
            this.checkOpenManualCode(dataEntity, splitBill, cardBillNos, cardNumbers, cardBarCodes);
        } else {// 判断是否关闭手工编码,作为校验
            this.checkCloseManualCode(dataEntity, splitBill);
        }
    }

    /**
     * 拆分单关闭情况下
     * @param dataEntity         the data entity
     * @param splitBill          the split bill
     */
    private void checkCloseManualCode(ExtendedDataEntity dataEntity, DynamicObject splitBill) {

        DynamicObjectCollection aftSplitEntry = this.getAftSplitEntry(splitBill);
        if (aftSplitEntry == null) {
            return;
        }

        // The index starts at 1 and counts source rows too, so the row number in a message matches
        // the row's position in the entry.
        int index = 0; // entry index
        for (DynamicObject aftSplit : aftSplitEntry) {
            index++;
            // The source card row keeps its existing codes, so it is exempt from the rule that no
            // code may be entered.
            if (aftSplit.getBoolean("issourcecard")) {
                continue;
            }
            String cardBillNo = aftSplit.getString("aft_cardbillno");
            if (StringUtils.isNotBlank(cardBillNo))
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("拆分单未开启手工编码，拆分后分录第 %s 行卡片编号不允许录入。", "FaSplitCardBillManualCodeValidator_3", "fi-fa-opplugin"), index));

            String cardNumber = aftSplit.getString("aft_cardnumber");
            if (StringUtils.isNotBlank(cardNumber))
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("拆分单未开启手工编码，拆分后分录第 %s 行资产编码不允许录入。", "FaSplitCardBillManualCodeValidator_4", "fi-fa-opplugin"), index));

            String cardBarCode = aftSplit.getString("aft_barcode");
            if (StringUtils.isNotBlank(cardBarCode))
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("拆分单未开启手工编码，拆分后分录第 %s 行条形码不允许录入。", "FaSplitCardBillManualCodeValidator_5", "fi-fa-opplugin"), index));
        }
    }
    /**
     * 拆分单开启情况下
     * @param dataEntity         the data entity
     * @param splitBill          the split bill
     * @param cardBillNos        the card bill nos
     * @param cardNumbers        the card numbers
     * @param cardBarCodes       the card bar codes
     */
    private void checkOpenManualCode(ExtendedDataEntity dataEntity, DynamicObject splitBill, Set<String> cardBillNos, Set<String> cardNumbers, Set<String> cardBarCodes) {
        // 获取拆分后的实体
        DynamicObjectCollection aftSplitEntry = this.getAftSplitEntry(splitBill);
        if (aftSplitEntry == null) return;

        int index = 0; // entry index
        // The first row's three values serve as the reference for the rows after it; they are
        // neither checked for blanks nor added to the sets, so save never queries them.
        String billNo = ""; // refer bill no
        String number = ""; // refer number
        String barCode = ""; // refer bar code
        for (DynamicObject aftSplit : aftSplitEntry) {
            index++;
            String cardBillNo = aftSplit.getString("aft_cardbillno");
            if (index == 1) {
                billNo = cardBillNo;
            } else if (StringUtils.isBlank(cardBillNo)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("拆分单已开启手工编码，拆分后分录第 %s 行卡片编号不允许为空。","FaSplitCardBillManualCodeValidator_6", "fi-fa-opplugin"), index));
            } else if (billNo.equals(cardBillNo) || !cardBillNos.add(cardBillNo)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("拆分后分录第 %1$s 行，卡片编号重复：%2$s。","FaSplitCardBillManualCodeValidator_7", "fi-fa-opplugin"), index, cardBillNo));
            }

            String cardNumber = aftSplit.getString("aft_cardnumber");
            if (index == 1) {
                number = cardNumber;
            } else if (StringUtils.isBlank(cardNumber)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("拆分单已开启手工编码，拆分后分录第 %s 行资产编码不允许为空。","FaSplitCardBillManualCodeValidator_8", "fi-fa-opplugin"), index));
            } else if (number.equals(cardNumber) || !cardNumbers.add(cardNumber)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("拆分后分录第 %1$s 行，资产编码重复：%2$s。","FaSplitCardBillManualCodeValidator_9", "fi-fa-opplugin"), index, cardNumber));
            }

            String cardBarCode = aftSplit.getString("aft_barcode");
            if (index == 1) {
                barCode = cardBarCode;
            } else if (StringUtils.isNotBlank(cardBarCode)
                    && (cardBarCode.equals(barCode) || !cardBarCodes.add(cardBarCode))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("拆分后分录第 %1$s 行，条形码重复：%2$s。","FaSplitCardBillManualCodeValidator_10", "fi-fa-opplugin"), index, cardBarCode));
            }
        }
    }

    /**
     * 拆分单中获取实体
     * @param splitBill               the split bill
     * @return                        the dy entity
     */
    private DynamicObjectCollection getAftSplitEntry(DynamicObject splitBill) {
        // Only the sub-entry of the first before-split row is read. Null is returned when either
        // level is missing or empty, and both callers treat null as nothing to check.
        DynamicObjectCollection befSplitEntry = splitBill.getDynamicObjectCollection("assetsplitentry");
        if (befSplitEntry == null || befSplitEntry.isEmpty())
            return null;

        DynamicObject befSplit = befSplitEntry.get(0);
        DynamicObjectCollection aftSplitEntry = befSplit.getDynamicObjectCollection("subassetsplitentry");
        if (aftSplitEntry == null || aftSplitEntry.isEmpty())
            return null;

        return aftSplitEntry;
    }
}

/*
 * Folds the restart-entry rows that belong to one financial card into that card's amounts, adding
 * them when the operation type is audit and subtracting them when it is unaudit. handle finds the
 * rows through the card's real-card master id, keeps those whose depreciation-use id matches the
 * card's, and sums them into per-field totals, treating clear-all rows differently. Each total
 * goes through sum, and then net worth, net amount, the depreciation flag, the restart amount and
 * the monthly rate are derived from the updated card. The map and operation type are fixed at
 * construction and shared by every call.
 */
package kd.fi.fa.opplugin.restartrealbill.handlers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;
import kd.fi.fa.common.util.Fa;

public class FaReStartRealBillAuditCopyFinCardHandler implements IBizSetCardDataHandler {

    /**
     * Restart-entry rows grouped by real-card master id; handle only reads it, and a null map
     * makes every call a no-op.
     */
    private final Map<Long, List<DynamicObject>> realMasterId2ReStartEntityMap;
    /**
     * Sets the direction of sum: "audit" adds the totals, "unaudit" subtracts them, and any other
     * value leaves the amounts unchanged apart from null becoming zero.
     */
    private final String operType;

    public FaReStartRealBillAuditCopyFinCardHandler(Map<Long, List<DynamicObject>> realMasterId2ReStartEntityMap, String operType) {
        this.realMasterId2ReStartEntityMap = realMasterId2ReStartEntityMap;
        this.operType = operType;
    }

    @Override
    public void handle(DynamicObject finCardDynObj) {
        if (Objects.isNull(realMasterId2ReStartEntityMap)) {
            return;
        }
        long realCardMasterId = finCardDynObj.getLong("realcardmasterid");
        List<DynamicObject> reStartEntityDynObjList = realMasterId2ReStartEntityMap.get(realCardMasterId);
        // With no rows for this card there is nothing to apply, so the card is left untouched.
        if (Objects.isNull(reStartEntityDynObjList) || reStartEntityDynObjList.size() == 0) {
            return;
        }
        DynamicObject finCardDepUseDynObj = finCardDynObj.getDynamicObject("depreuse");
        if (Objects.isNull(finCardDepUseDynObj)) {
            return;
        }
        long finCardDepUseId = finCardDepUseDynObj.getLong("id");
        // One real card can carry rows for several depreciation uses; only rows whose entry
        // depreciation-use id equals this card's own are applied.
        reStartEntityDynObjList = reStartEntityDynObjList.stream()
                .filter(dynamicObject -> finCardDepUseId == dynamicObject.getLong(Fa.id("entitydepreuse")))
                .collect(Collectors.toList());
        if (reStartEntityDynObjList.isEmpty()) {
            return;
        }
        BigDecimal totalRestAssetValue = BigDecimal.ZERO;
        BigDecimal totalAddUpDepre = BigDecimal.ZERO;
        BigDecimal totalRestDecVal = BigDecimal.ZERO;
        BigDecimal totalRestPreResidualVal = BigDecimal.ZERO;
        BigDecimal totalAddedDepre = BigDecimal.ZERO;
        BigDecimal totalAccumDepreChg = BigDecimal.ZERO;
        BigDecimal totalRestAssetValueChg = BigDecimal.ZERO;
        BigDecimal totalRestDecValChg = BigDecimal.ZERO;
        BigDecimal totalAddedDepreAmount = BigDecimal.ZERO;
        for (DynamicObject reStartEntityDynObj : reStartEntityDynObjList) {
            String restarttype = reStartEntityDynObj.getString("restarttype");
            // A clear-all period id of zero means none was set, so only a type "1" row with a
            // nonzero id counts as clear-all.
            long clearAllPeriod = reStartEntityDynObj.getLong("clearallperiod.id");
            boolean isClearAll = false;
            if (restarttype.equals("1") && clearAllPeriod != 0){
                isClearAll = true;
            }
            // The added depreciation amount is collected for every type "1" row, clear-all or not,
            // and for no other type.
            if ("1".equals(restarttype)) {
                totalAddedDepreAmount = totalAddedDepreAmount.add(getBigDecimalOrDefault(reStartEntityDynObj.getBigDecimal("addeddepreamount")));
            }
            BigDecimal restAssetValue = getBigDecimalOrDefault(reStartEntityDynObj.getBigDecimal("restassetvalue"));
            BigDecimal restAddUpDepre = getBigDecimalOrDefault(reStartEntityDynObj.getBigDecimal("restaddupdepre"));
            BigDecimal addedDepre = getBigDecimalOrDefault(reStartEntityDynObj.getBigDecimal("addeddepre"));
            BigDecimal restDecVal = getBigDecimalOrDefault(reStartEntityDynObj.getBigDecimal("restdecval"));
            BigDecimal restPreResidualVal = getBigDecimalOrDefault(reStartEntityDynObj.getBigDecimal("restpreresidualval"));
            if (!isClearAll) {
                totalRestAssetValue = totalRestAssetValue.add(restAssetValue);
                // Accumulated depreciation takes both amounts while the adjustment total takes
                // only the first: restaddupdepre 200 and addeddepre 30 add 230 to accumdepre, 200
                // to monthaccumdeprechg and 30 to monthdepre.
                totalAddUpDepre = totalAddUpDepre.add(restAddUpDepre).add(addedDepre);
                totalAddedDepre = totalAddedDepre.add(addedDepre);
                totalRestDecVal = totalRestDecVal.add(restDecVal);
                totalRestPreResidualVal = totalRestPreResidualVal.add(restPreResidualVal);
                totalAccumDepreChg = totalAccumDepreChg.add(restAddUpDepre);
                totalRestAssetValueChg = totalRestAssetValueChg.add(restAssetValue);
                totalRestDecValChg = totalRestDecValChg.add(restDecVal);
            } else {
                // 全清卡片原值和减值准备设置为0
                totalRestAssetValue = totalRestAssetValue.add(BigDecimal.ZERO);
                totalAddUpDepre = totalAddUpDepre.add(BigDecimal.ZERO).add(addedDepre); //全清场景全清期间折旧加本月折旧作为累计折旧值
                totalAddedDepre = totalAddedDepre.add(addedDepre);
                totalRestDecVal = totalRestDecVal.add(BigDecimal.ZERO);
                totalRestPreResidualVal = totalRestPreResidualVal.add(BigDecimal.ZERO);//预计净残值清零
                totalAccumDepreChg = totalAccumDepreChg.add(restAddUpDepre);//本月累计折旧调整用全清期间处理价值的累计折旧调整
                // The change totals still take the row's full values, so a clear-all row with
                // restassetvalue 1000 adds nothing to originalval but 1000 to both original-value
                // change fields.
                totalRestAssetValueChg = totalRestAssetValueChg.add(restAssetValue);
                totalRestDecValChg = totalRestDecValChg.add(restDecVal);
            }
            //全清场景审核时清空清理期间
            if (isClearAll && "audit".equals(operType)) {
                // This is set for each clear-all row inside the loop; on unaudit the field is not
                // touched here.
                finCardDynObj.set("clearperiod", 0L);
            }
        }
        // sum value
        sum(finCardDynObj, "addidepreamount", totalAddedDepreAmount, operType); // 添加折旧金额
        sum(finCardDynObj, "depredamount", totalAddedDepreAmount, operType); // 计提折旧金额
        sum(finCardDynObj, "originalval", totalRestAssetValue, operType); //资产原值
        sum(finCardDynObj, "accumdepre", totalAddUpDepre, operType); //累计折旧
        sum(finCardDynObj, "decval", totalRestDecVal, operType); //减值准备
        sum(finCardDynObj, "preresidualval", totalRestPreResidualVal, operType); //预计净残值
        sum(finCardDynObj, "addupyeardepre", totalAddedDepre, operType); //本年累计折旧
        sum(finCardDynObj, "monthdepre", totalAddedDepre, operType); //本月折旧
        sum(finCardDynObj, "monthorigvalchg", totalRestAssetValueChg, operType); //本月资产原值变化
        sum(finCardDynObj, "yearorigvalchg", totalRestAssetValueChg, operType); //本年资产原值变化
        sum(finCardDynObj, "monthdeprechg", totalRestDecValChg, operType); //本月减值准备变化
        sum(finCardDynObj, "monthaccumdeprechg", totalAccumDepreChg, operType); //本月累计折旧调整
        sum(finCardDynObj, "restartaddeddepre", totalAddedDepre, operType); //卡片本月重启折旧金额

        // sum has already turned any null in these fields into a number, so these subtractions get
        // non-null operands; originalval 1000, accumdepre 300 and decval 50 give networth 700 and
        // netamount 650.
        BigDecimal originValue = finCardDynObj.getBigDecimal("originalval");
        BigDecimal accUmDepre = finCardDynObj.getBigDecimal("accumdepre");
        BigDecimal netWorth = originValue.subtract(accUmDepre);
        finCardDynObj.set("networth", netWorth);//卡片净值 原值-累计

        BigDecimal decVal = finCardDynObj.getBigDecimal("decval");
        BigDecimal netAmount = netWorth.subtract(decVal);
        finCardDynObj.set("netamount", netAmount);//资产净额 卡片净值-减值

        finCardDynObj.set("isneeddepre", "1");// 是否计提折旧 设为是
        // Unlike the fields above, this is overwritten with this call's total rather than added or
        // subtracted, under both operation types.
        finCardDynObj.set("restartdepreamount", totalAddedDepreAmount);

        // 设置月折旧率
        if (finCardDynObj.getBigDecimal("originalval").compareTo(BigDecimal.ZERO) > 0) {
            // This runs only for a positive original value, which keeps the divisor nonzero; four
            // decimals rounded half up, so monthdepre 10 over originalval 3000 gives 0.0033, and
            // otherwise the previous rate stays.
            BigDecimal depreRate = finCardDynObj.getBigDecimal("monthdepre").divide(finCardDynObj.getBigDecimal("originalval"), 4, RoundingMode.HALF_UP);
            finCardDynObj.set("monthdeprerate", depreRate);
        }
    }

    /**
     * Reads the current value with null as zero, applies sumValue according to operType and always
     * writes the result back, so even an unknown operation type turns a null field into zero.
     */
    private void sum(DynamicObject finCardDynObj, String propertyName, BigDecimal sumValue, String operType) {
        BigDecimal propertyValue = getBigDecimalOrDefault(finCardDynObj.getBigDecimal(propertyName));
        if ("audit".equals(operType)) {
            propertyValue = propertyValue.add(sumValue);
        } else if ("unaudit".equals(operType)) {
            propertyValue = propertyValue.subtract(sumValue);
        }
        finCardDynObj.set(propertyName, propertyValue);
    }

    private BigDecimal getBigDecimalOrDefault(BigDecimal bigDecimal) {
        if (Objects.isNull(bigDecimal)) {
            return BigDecimal.ZERO;
        }
        return bigDecimal;
    }
}

/*
 * Blocks submission of asset clearing application bills whose rows conflict with the cards'
 * financial records. getCheckDataMap runs once per validation batch. It gathers every bill's org
 * and every row's real card, then fetches each card's latest financial posting date and each org's
 * main-book period type in bulk. validate then walks each bill and resolves the accounting period
 * that contains its clear date. It checks each row's dates and clear quantity, reporting errors
 * against the bill with a 1-based row number.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 清理申请单提交校验器
 */
public class FaClearApplyBillSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Loaded once before the loop, so the two lookups cover all bills in the batch instead of
        // querying per bill.
        Map<String, Object> checkDataMap = getCheckDataMap();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Map<Long, Long> orgId2PeriodTypeMap = (Map<Long, Long>) checkDataMap.getOrDefault("orgId2PeriodTypeMap", new HashMap());
            Map<Long, Date> realCardId2FinAccountDateMap = (Map<Long, Date>) checkDataMap.getOrDefault("realCardId2FinAccountDateMap", new HashMap());
            Date date = dynamicObject.getDate("cleardate");
            Long orgId = (Long) dynamicObject.getDynamicObject("org").getPkValue();
            // An org with no main book falls back to period type 0. If no period is found, endDate
            // stays null and the date checks below are skipped for every row of this bill.
            Long periodType = orgId2PeriodTypeMap.getOrDefault(orgId, 0L);
            // 据日期取会计期间
            DynamicObject periodByDate = FaUtils.getPeriodByDate(date, periodType);
            Date endDate = null;
            if (Objects.nonNull(periodByDate)) {
                endDate = periodByDate.getDate("enddate");
            }

            int rowIndex = 0;
            for (DynamicObject everyRow : dynamicObject.getDynamicObjectCollection("clrapplybill_entry")) {
                rowIndex++;
                DynamicObject card = everyRow.getDynamicObject("realcard");
                // 校验日期
                Date finAccountDate = realCardId2FinAccountDateMap.get((Long) card.getPkValue());
                // Rows whose card has no financial record, or bills without a resolvable period,
                // pass the date checks untouched.
                if (finAccountDate != null && endDate != null) {
                    // A card posted after the end of the clear date's period implies later
                    // business or a future-period posting. The row is skipped so that no quantity
                    // errors pile onto it.
                    if (endDate.before(finAccountDate)) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，存在后续业务或者是未来期间入账的卡片，不可做当前业务。", "FaClearApplyBillSubmitValidator_0", "fi-fa-opplugin", new Object[0]), rowIndex));
                        continue;
                    } else if (DateUtil.compareShortDate(date, finAccountDate) < 0) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，申请日期不能早于卡片的财务入账日期。", "FaClearApplyBillSubmitValidator_4", "fi-fa-opplugin", new Object[0]), rowIndex));
                    }
                }
                // 校验清理数量
                //资产数量
                BigDecimal assetQty = card.getBigDecimal("assetamount");
                //清理数量
                BigDecimal clearQty = everyRow.getBigDecimal("clearqty");
                // A single-unit card must be cleared whole. With assetQty 1, clearQty 0.5 fails
                // here, while clearQty 1 moves on to the remaining checks.
                if (assetQty.compareTo(BigDecimal.ONE) == 0 && clearQty.compareTo(BigDecimal.ONE) != 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，资产已做变更或拆分业务，需要重新提交清理申请。", "FaClearApplyBillSubmitValidator_1", "fi-fa-opplugin", new Object[0]), rowIndex));
                    continue;
                }
                if (clearQty.compareTo(BigDecimal.ZERO) <= 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，清理数量应大于0。", "FaClearApplyBillSubmitValidator_2", "fi-fa-opplugin", new Object[0]), rowIndex));
                    continue;
                }
                // Example: with assetQty 5, clearQty 6 fails here, while clearQty 5 passes.
                if (clearQty.compareTo(assetQty) > 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行，清理数量不能大于资产数量。", "FaClearApplyBillSubmitValidator_3", "fi-fa-opplugin", new Object[0]), rowIndex));
                }
            }
        }
    }

    private Map<String, Object> getCheckDataMap() {
        Set<Long> orgIdSet = new HashSet(16);
        List<Object> readCardIdList = new ArrayList();
        // 准备数据
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Long orgId = (Long) dynamicObject.getDynamicObject("org").getPkValue();

            orgIdSet.add(orgId);
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("clrapplybill_entry");
            for (DynamicObject dynObj : dynamicObjectCollection) {
                DynamicObject card = dynObj.getDynamicObject("realcard");
                Object pkValue = card.getPkValue();
                readCardIdList.add(pkValue);
            }
        }
        // 获取原始卡片的财务入账日期
        Map<Long, Date> realCardId2FinAccountDateMap = getRealCardId2FinAccountDateMap(readCardIdList);
        Map<Long, Long> orgId2PeriodTypeMap = new HashMap<>();
        // Each main book row maps its org to its period type. A later row for the same org
        // overwrites an earlier one.
        DynamicObjectCollection mainBookByOrgIds = FaUtils.getMainBookByOrgIds(orgIdSet);
        for (DynamicObject mainBook : mainBookByOrgIds) {
            long orgId = mainBook.getLong("org");
            long periodType = mainBook.getLong("periodtype");
            orgId2PeriodTypeMap.put(orgId, periodType);
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("orgId2PeriodTypeMap", orgId2PeriodTypeMap);
        result.put("realCardId2FinAccountDateMap", realCardId2FinAccountDateMap);
        return result;
    }

    private Map<Long, Date> getRealCardId2FinAccountDateMap(List<Object> readCardIdList) {
        // One IN query over all collected card ids. Duplicates from rows that share a card only
        // repeat values in the list.
        QFilter[] filters = {new QFilter("realcardmasterid", "in", readCardIdList)};
        String selectFields = Fa.comma(new String[]{"realcardmasterid", "finaccountdate"});
        Map<Long, Date> realCardId2FinAccountDateMap = new HashMap();
        DynamicObjectCollection finCards =
                QueryServiceHelper.query("fa_card_fin", selectFields, filters);
        for (DynamicObject finCard : finCards) {
            long realCardId = finCard.getLong("realcardmasterid");
            Date finAccountDate = finCard.getDate("finaccountdate");
            // Several fin card rows can share one real card master. The map keeps the latest
            // finaccountdate among them by DateUtil.compareShortDate, and on a tie the first one
            // read stays.
            if (!realCardId2FinAccountDateMap.containsKey(realCardId)) {
                realCardId2FinAccountDateMap.put(realCardId, finAccountDate);
            } else {
                Date date = realCardId2FinAccountDateMap.get(realCardId);
                if (DateUtil.compareShortDate(finAccountDate, date) > 0) {
                    realCardId2FinAccountDateMap.put(realCardId, finAccountDate);
                }
            }
        }
        return realCardId2FinAccountDateMap;
    }
}

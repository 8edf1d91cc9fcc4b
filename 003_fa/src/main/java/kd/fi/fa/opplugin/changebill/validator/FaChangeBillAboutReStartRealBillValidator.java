/*
 * For each change bill, finds the cards whose initial depreciation items (fields in
 * FaChangeItem.SYS_INIT_DEPRE_ITEM) are changed. It then reports the cards that have a restart
 * bill in the change period. The whole check is skipped when FinSwitchUtils marks the batch as tax
 * depreciation. Before the per-bill loop, the change period of every bill is worked out from its
 * org's main asset book and its changedate. A missing main book for any bill throws and stops
 * validation of the whole batch.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.restartrealbill.utils.CommonCheckUtils;

/**
 * 重启卡片校验：
 * 变更当期存在重启单时，不允许修改初始变更项目，比如计提总额，期初已计提等
 */
public class FaChangeBillAboutReStartRealBillValidator extends AbstractValidator {

    @Override
    public void validate() {

        // 税务折旧业务不走此逻辑
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }
        // Any KDBizException thrown while building this map escapes validate(), so no bill in the
        // batch gets per-bill messages.
        final Map<String /* 变更单编号 */, Long /* 变更期间 */> changeBillNo2ChangePeriodIdMap = getChangeBillNo2ChangePeriodIdMap();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject changeBill = dataEntity.getDataEntity();
            DynamicObjectCollection changeFieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
            // 用于封装需要报错的卡片 <卡片masterid, 卡片编码>
            final Map<Long, String> realCardId2NameMap = new HashMap<>(16);
            for (DynamicObject changeFieldEntryDynObj : changeFieldEntry) {
                final String field = changeFieldEntryDynObj.getString("field");
                if (!FaChangeItem.SYS_INIT_DEPRE_ITEM.contains(field)) {
                    // 非初始变更项
                    continue;
                }
                final DynamicObject realCardObj = changeFieldEntryDynObj.getDynamicObject("realcard1");
                long realCardId = realCardObj.getLong("masterid");
                String realCardNumber = realCardObj.getString("number");
                realCardId2NameMap.put(realCardId, realCardNumber);
            }

            // A bill that changes only non-initial items never reaches the period lookup or the
            // restart-bill query.
            if (realCardId2NameMap.isEmpty()) {
                // 卡片没有修改初始变更项
                continue;
            }
            final String billNo = changeBill.getString("billno");
            final Long changePeriodId = changeBillNo2ChangePeriodIdMap.get(billNo);
            Long orgId = changeBill.getDynamicObject("org").getLong("id");
            // 存在重启单时，报错
            final Set<Long> realCardIdSet = realCardId2NameMap.keySet();
            // existsFaReStartRealBill receives the change period, the org and the candidate master
            // ids. Only the ids it returns are mapped back to numbers and reported.
            final Set<Long> existsFaReStartRealBillRealCardId =
                CommonCheckUtils.existsFaReStartRealBill(changePeriodId, orgId, realCardIdSet);
            if (existsFaReStartRealBillRealCardId.isEmpty()) {
                continue;
            }

            // The numbers are held in a HashSet, so duplicates are removed and the order in the
            // joined message is not fixed.
            final Set<String> numberSet = new HashSet<>(existsFaReStartRealBillRealCardId.size());
            for (Long realCardId : existsFaReStartRealBillRealCardId) {
                String number = realCardId2NameMap.get(realCardId);
                numberSet.add(number);
            }
            String errorMsg =
                String.format(ResManager.loadKDString("\u8d44\u4ea7\u7f16\u7801\u201c%1$s\u201d\uff0c\u53d8\u66f4\u5f53\u671f\u5b58\u5728\u91cd\u542f\u5355\u3002", "FaChangeBillAboutReStartRealBillValidator_0",
                    "fi-fa-opplugin", new Object[0]), String.join("\uff0c", numberSet));
            this.addErrorMessage(dataEntity, errorMsg);
        }
    }

    /**
     * 变更单编号-变更期间
     */
    private Map<String, Long> getChangeBillNo2ChangePeriodIdMap() {
        // The same period map instance is passed to every getPeriod4PeriodTypeAndDate call, for
        // all bills in the batch.
        final Map<Long, Set<DynamicObject>> periodTypeId2Periods = new HashMap<>(dataEntities.length);
        final List<Long> orgIdList = Arrays.stream(dataEntities)
            .map(v -> v.getDataEntity().getLong(Fa.id("org")))
            .collect(Collectors.toList());

        // Main books for every org in the batch are loaded in a single call before the loop.
        final Map<Long, DynamicObject> orgId2MainBookMap =
            FaBizUtils.loadMainBookByOrgIds(orgIdList);

        final Map<String, Long> map = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            final DynamicObject changeBill = dataEntity.getDataEntity();
            final String billNo = changeBill.getString("billno");
            final Long orgId = changeBill.getDynamicObject("org").getLong("id");

            final DynamicObject mainAssetBookDynObj = orgId2MainBookMap.get(orgId);
            // One bill whose org has no main book makes this method throw, aborting the check for
            // every bill.
            if (Objects.isNull(mainAssetBookDynObj)) {
                throw new KDBizException(ResManager.loadKDString("\u4e0d\u5b58\u5728\u4e3b\u8d26\u7c3f\u3002", "FaChangeBillAboutReStartRealBillValidator_1",
                    "fi-fa-opplugin", new Object[0]));
            }
            // 变更期间
            final Date changeDate = changeBill.getDate("changedate");
            final DynamicObject changePeriod = FaUtils
                .getPeriod4PeriodTypeAndDate(mainAssetBookDynObj, periodTypeId2Periods, changeDate);
            final Long changePeriodId = changePeriod.getLong("id");
            // The map is keyed by billno, so if two bills in the batch share a number, the last
            // one's period is used for both.
            map.put(billNo, changePeriodId);
        }

        return map;

    }
}

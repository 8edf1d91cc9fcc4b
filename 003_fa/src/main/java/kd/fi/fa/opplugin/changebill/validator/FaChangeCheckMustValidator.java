/*
 * Blocks change bills that would clear required values, when the org's change-empty system
 * parameter is on and tax depreciation does not apply. validate loads several things in batches:
 * the per-org parameter, the must-fill change items, every org's asset books mapped to their
 * depreciation system, and those systems' asset policy entries. It then runs checkEntryMustFields
 * on the main and the other entry of each qualifying bill, using the prefixes "m_" and "o_". For
 * each row, checkEntryMustFields builds two error lists. The first holds must-fill items changed
 * to empty. The second holds depreciation method or expected usage left empty on cards whose
 * policy requires depreciation.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

public class FaChangeCheckMustValidator extends AbstractValidator {
    @Override
    public void validate() {
        // When the tax depreciation switch applies to these bills, the whole check is skipped.
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }
        List<Long> orgIdList =
                Arrays.stream(dataEntities).map(v -> v.getDataEntity().getLong(Fa.id("org")))
                        .collect(Collectors.toList());
        Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList);
        // If no org has the parameter switched on, no bill can fail, so the book and policy
        // loading below is skipped.
        boolean hasChangeNo = changeEmptyParam.values().stream().anyMatch(v -> v);
        if (!hasChangeNo) {
            return;
        }
        List<String> mustFields = FaChangeBillUtil.hasMustField();
        Map<Long, List<DynamicObject>> orgId2AssetBooks = FaBizUtils.loadAllAssetBooksByOrgIds(orgIdList);
        // Maps each asset book id to its depreciation system id across all orgs, so a financial
        // card's book leads to the policy entries of its system.
        Map<Long, Long> bookIdAndSystemIdMap = new HashMap<>(FaUtils.getInitialCapacity43(orgIdList.size()));
        for (List<DynamicObject> assetBooks : orgId2AssetBooks.values()) {
            assetBooks.forEach(assetBook -> bookIdAndSystemIdMap
                    .put(assetBook.getLong("id"), assetBook.getLong(Fa
                            .id("depresystem"))));
        }
        // The result is keyed by depreciation system id. Each tuple pairs an asset category long
        // number with a policy entry, and the entry check matches that number against the card's
        // category.
        Map<Object, List<Tuple<String, DynamicObject>>> policyInfoByBookIds =
                AssetPolicyUtil.getAssetPolicyInfoByDepreSystemIds(bookIdAndSystemIdMap.values().toArray(new Long[0]));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject changeBill = dataEntity.getDataEntity();
            DynamicObject org = changeBill.getDynamicObject("org");
            // A bill without an org is never checked; otherwise its org's parameter value decides.
            boolean changeNo =
                    org != null && changeEmptyParam.get(org.getLong("id"));
            if (changeNo) {
                DynamicObjectCollection itemEntries = changeBill.getDynamicObjectCollection("changeitem");
                DynamicObjectCollection mainEntries =
                        changeBill.getDynamicObjectCollection("main_changebillentry");
                String mPrefix = "m_";
                // Main and other entries are checked separately against the same change items, and
                // each reports its own entry name and row numbers.
                checkEntryMustFields(dataEntity, mainEntries, itemEntries, mPrefix, changeNo, mustFields,
                        policyInfoByBookIds, bookIdAndSystemIdMap);
                DynamicObjectCollection otherEntries =
                        changeBill.getDynamicObjectCollection("other_changebillentry");
                String oPrefix = "o_";
                checkEntryMustFields(dataEntity, otherEntries, itemEntries, oPrefix, changeNo, mustFields,
                        policyInfoByBookIds, bookIdAndSystemIdMap);
            }
        }
    }

    private void checkEntryMustFields(ExtendedDataEntity dataEntity, DynamicObjectCollection entries,
                                      DynamicObjectCollection itemEntries, String prefix,
                                      boolean changeNo, List<String> mustFields,
                                      Map<Object, List<Tuple<String, DynamicObject>>> policyInfoByBookIds, Map<Long, Long> bookIdAndSystemIdMap) {
        // A missing or empty entry produces no message.
        if ((entries == null) || (entries.isEmpty())) {
            return;
        }
        DynamicObjectType dynamicObjectType = entries.getDynamicObjectType();
        String entryName = dynamicObjectType.getDisplayName().getLocaleValue();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        for (DynamicObject entry : entries) {
            // sb collects must-fill items changed to empty, and sb1 collects items that a
            // depreciating card needs. Both restart for every row, so each row gets its own
            // messages.
            StringBuilder sb = new StringBuilder();
            StringBuilder sb1 = new StringBuilder();
            for (DynamicObject itemEntry : itemEntries) {
                DynamicObject changeItem = itemEntry.getDynamicObject("fbasedataid");
                String number = changeItem.getString("number");
                ILocaleString name = changeItem.getLocaleString("name");
                // The after-change column is named from the prefix, "aft_" and the item number, so
                // the item "depremethod" in the main entry is read from "m_aft_depremethod". Items
                // with no such column in this entry are skipped.
                String key = prefix + "aft_" + number;
                if (!properties.containsKey(key)) {
                    continue;
                }
                Object aftValue = entry.get(prefix + "aft_" + number);
                String value = name.getLocaleValue();
                if (changeNo) {
                    boolean exitMustEmpty = mustFields.contains(number)
                            && FaChangeBillUtil.checkEmptyField(aftValue);
                    if (exitMustEmpty) {
                        sb.append(value).append("、");
                    }

                    // The policy checks below need the row's financial card, so rows without one
                    // get only the must-fill check.
                    DynamicObject finCard = entry.getDynamicObject(prefix
                            + "fincard");
                    if (finCard != null) {
                        long assetBookId = finCard.getLong(Fa.id("assetbook"));
                        Long depreSystemId = bookIdAndSystemIdMap.get(assetBookId);
                        DynamicObject assetCat = finCard.getDynamicObject("assetcat");
                        String longnumber = assetCat.getString("longnumber");
                        List<Tuple<String, DynamicObject>> tuples = policyInfoByBookIds.get(depreSystemId);
                        // This continue moves on to the next change item, not the next row. A card
                        // whose system has no policy therefore skips only the depreciation checks.
                        if (tuples == null) {
                            continue;
                        }
                        // Only policy entries whose category long number equals the card's
                        // category are kept, and the first of them decides.
                        List<DynamicObject> policyEntries = tuples.stream()
                                .filter(v -> v.item1.equals(longnumber))
                                .map(v -> v.item2)
                                .collect(Collectors.toList());
                        if (policyEntries.isEmpty()) {
                            continue;
                        }
                        DynamicObject policyEntry = policyEntries.get(0);
                        //资产政策折旧选项未勾选，不计提，折旧方法在变更时非必录
                        if (policyEntry == null || policyEntry.getBoolean("nodepre")) {
                            continue;
                        }
                        //折旧方法
                        if ("depremethod".equals(number)) {
                            if (Boolean.TRUE.equals(FaChangeBillUtil.checkEmptyField(aftValue))) {
                                sb1.append(value).append("、");
                            }
                        }
                        //预计使用量
                        if ("preusingamount".equals(number)) {
                            // compareTo ignores scale, so both 0 and 0.00 count as zero usage and
                            // are reported.
                            BigDecimal preUsingAmount = (BigDecimal) aftValue;
                            if (preUsingAmount.compareTo(BigDecimal.ZERO) == 0) {
                                sb1.append(value).append("、");
                            }
                        }

                    }

                }
            }
            // The trailing "、" is cut, so items named A and B yield "A、B". The row number is the
            // row's 1-based position in its entry.
            String errorMsg0 = sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
            if (StringUtils.isNotEmpty(errorMsg0)) {
                errorMsg0 = String.format(ResManager.loadKDString(
                        "“%1$s”存在必录字段“%2$s”变更为空，所在行号：%3$s。",
                        "FaChangeCheckEmptyMustValidator_1", "fi-fa-opplugin"),
                        entryName, errorMsg0, entries.indexOf(entry) + 1);
                addErrorMessage(dataEntity, errorMsg0);
            }
            // Depreciation items get a message of their own, so one row can raise two errors.
            String errorMsg1 = sb1.length() == 0 ? "" : sb1.substring(0, sb1.length() - 1);
            if (StringUtils.isNotEmpty(errorMsg1)) {
                errorMsg1 = String.format(ResManager.loadKDString(
                        "%1$s卡片需计提，%2$s不允许变更为空，所在行号：%3$s。",
                        "FaChangeCheckEmptyMustValidator_2", "fi-fa-opplugin"),
                        entryName, errorMsg1, entries.indexOf(entry) + 1);
                addErrorMessage(dataEntity, errorMsg1);
            }
        }
    }
}

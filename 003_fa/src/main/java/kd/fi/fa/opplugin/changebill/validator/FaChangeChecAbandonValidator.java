/*
 * Rejects change bills whose cards are linked to abandoned asset books. validate first loads the
 * abandoned books of every bill's org and stops early when there are none. A first pass fixes each
 * bill's change-type detail and gathers the referenced real card ids, and one batch query then
 * loads their financial cards. A second pass compares each card's books and the bill's change date
 * with the abandoned books, and on unaudit it also checks the depreciation use in the field
 * entries. The second pass reads the chtypedetail value that the first pass writes back onto the
 * bill.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpQueryUtils;

public class FaChangeChecAbandonValidator extends AbstractValidator {
    @Override
    public void validate() {

        List<Long> orgIdList =
                Arrays.stream(dataEntities).map(v -> v.getDataEntity().getLong(Fa.id("org")))
                        .collect(Collectors.toList());
        Map<Long, List<DynamicObject>> orgId2AbandonBooks = FaBizUtils.loadAbandonBooksByOrgIds(orgIdList);
        // An empty map means no org of these bills has an abandoned book, so no bill can fail and
        // both later queries are skipped.
        if (orgId2AbandonBooks.isEmpty()) {
            return;
        }
        Set<Object> realCardIdSet = new HashSet<>(dataEntities.length);
        Map<Long, List<DynamicObject>> finMap = new HashMap<>(dataEntities.length);
        String opKey = getOperateKey();
        String realCardName = "realcard";
        // Unaudit reads the card from the after-change field "aftrealcard", while every other
        // operation reads "realcard". The same field name serves for ids in the first pass and for
        // cards in the second.
        if ("unaudit".equals(opKey)) {
            realCardName = "aftrealcard";
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            long orgId = bill.getLong(Fa.id("org"));
            if (orgId2AbandonBooks.containsKey(orgId)) {
                String chtypeDetail = bill.getString("chtypedetail");
                DynamicObjectCollection fieldEntry = bill.getDynamicObjectCollection("fieldentry");
                // Except on unaudit, the detail is always recomputed from the field entries and
                // stored on the bill. On unaudit a value already on the bill is kept, and only a
                // missing one is recomputed.
                if (!"unaudit".equals(opKey) || chtypeDetail == null) {
                    BusyTypeDetailEnum changeTypeDetail = FaChangeBillUtil.getChangeTypeDetail(fieldEntry);
                    chtypeDetail = changeTypeDetail.getValue();
                    bill.set("chtypedetail", chtypeDetail);
                }
                // Bills whose detail is null or "2" contribute no card ids, and the second pass
                // skips their card check on the same condition.
                if (chtypeDetail == null || "2".equals(chtypeDetail)) {
                    continue;
                }
                DynamicObjectCollection realEntries = bill.getDynamicObjectCollection("realentry");
                for (DynamicObject realEntry : realEntries) {
                    realCardIdSet.add(realEntry.getLong(Fa.id(realCardName)));
                }
            }
        }
        // Querying only when ids were gathered avoids an empty lookup. finMap then groups the
        // financial cards by their real-card master id.
        if (!realCardIdSet.isEmpty()) {
            List<DynamicObject> finCards = FaOpQueryUtils.queryFinCards(realCardIdSet);
            for (DynamicObject finCard : finCards) {
                finMap.computeIfAbsent(finCard.getLong("realcardmasterid"), v -> new ArrayList<>())
                      .add(finCard);
            }
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            long orgId = bill.getLong(Fa.id("org"));
            String chtypeDetail = bill.getString("chtypedetail");
            DynamicObjectCollection fieldEntry = bill.getDynamicObjectCollection("fieldentry");
            List<DynamicObject> abandonBookList = orgId2AbandonBooks.get(orgId);
            if (abandonBookList == null) {
                continue;
            }
            // Depreciation-use ids of the org's abandoned books, used only by the unaudit
            // field-entry check below.
            Set<Long> abandonDepreUseSet = abandonBookList.stream().map(v -> v.getLong(Fa.id(
                    "depreuse"))).collect(Collectors.toSet());
            if (chtypeDetail != null && !"2".equals(chtypeDetail)) {

                Date changeDate = bill.getDate("changedate");
                DynamicObjectCollection realChangeEntries = bill.getDynamicObjectCollection("realentry");
                StringBuilder sb = new StringBuilder();
                // A set, so a card matched by several abandoned books, or listed on two rows, is
                // named once.
                Set<String> numbers = new HashSet<>(realChangeEntries.size());
                for (DynamicObject realChangeEntry : realChangeEntries) {
                    DynamicObject realCard = realChangeEntry.getDynamicObject(realCardName);
                    if (realCard == null) {
                        continue;
                    }
                    String number = realCard.getString("number");
                    // A card with no group in finMap cannot match any abandoned book and is
                    // skipped.
                    List<DynamicObject> curCardFins = finMap.get(realCard.getLong("id"));
                    if (curCardFins == null) {
                        continue;
                    }
                    Set<Long> cardBookIds = curCardFins.stream().map(v -> v.getLong(Fa.id(
                            "assetbook"))).collect(Collectors.toSet());
                    for (DynamicObject abandonBook : abandonBookList) {
                        Date beginDate = abandonBook.getDate(Fa.dot(new String[]{"curperiod",
                                "begindate"}));
                        // A card is reported when it has a financial card in an abandoned book and
                        // the bill's change date, compared by date only, falls before the start of
                        // that book's current period.
                        if (cardBookIds.contains(abandonBook.getLong("id")) && DateUtil.compareShortDate(changeDate, beginDate) < 0) {
                            numbers.add(number);
                        }
                    }
                }
                // Numbers are joined with "、" and the trailing separator is cut, so cards A1 and
                // A2 give "A1、A2". An empty set gives an empty message and no error.
                numbers.forEach(v -> sb.append(v).append("、"));
                String errMsg = sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
                if (StringUtils.isNotEmpty(errMsg)) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString(
                            "以下资产编码：%1$s的卡片关联废弃账簿的财务卡片，不允许%2$s。",
                            "FaChangeChecAbandonValidator_0", "fi-fa-opplugin"),
                            errMsg, getOperationName()), ErrorLevel.Error);
                }
            }
            // This check runs for every bill of an org with abandoned books, whatever its
            // change-type detail.
            if ("unaudit".equals(getOperateKey())) {
                for (DynamicObject bf : fieldEntry) {
                    Long key = bf.getLong(Fa.id("depreuse1"));
                    if (abandonDepreUseSet.contains(key)) {
                        addMessage(dataEntity, ResManager.loadKDString("账簿已经废弃，不允许操作。",
                                "FaReStartRealBillUnAuditValidator_3", "fi-fa-opplugin"),
                                ErrorLevel.Error);
                        // One message per bill is enough, so the scan stops at the first field
                        // entry whose depreciation use belongs to an abandoned book.
                        break;
                    }
                }
            }
        }
    }
}

/*
 * Checks whether any physical card on a clear bill appears in a depreciation adjustment bill of
 * the same organization whose status is not "C". It returns a localized message listing those
 * asset numbers, or an empty string when the bill has no cards or there is no match.
 */
package kd.fi.fa.business.clear;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 清理单生成辅助
 */
public class ClearBillGeneratorHelper {

    /**
     * 清理单上的卡片若在未审核的折旧调整单中，返回提示；否则返回空串
     */
    public static String getAdjustClearCard(DynamicObject clearBill) {
        Set<Long> cardIds = new HashSet<>();
        for (DynamicObject row : clearBill.getDynamicObjectCollection("detail_entry")) {
            DynamicObject realCard = row.getDynamicObject("realcard");
            if (realCard != null) {
                cardIds.add(realCard.getLong("id"));
            }
        }
        if (cardIds.isEmpty()) {
            return "";
        }
        // Insertion-ordered, so each asset number is listed once, in query order, and joined with
        // commas.
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("fa_depreadjustbill", "entryentity.realcard.number number",
                new QFilter[]{new QFilter("org", "=", clearBill.getLong("org.id")),
                        new QFilter("billstatus", "!=", "C"),
                        new QFilter("entryentity.realcard", "in", cardIds)})) {
            numbers.add(row.getString("number"));
        }
        if (numbers.isEmpty()) {
            return "";
        }
        return String.format(ResManager.loadKDString("资产编码“%s”存在未审核的折旧调整单，请先审核或删除折旧调整单。",
                "ClearBillGeneratorHelper_0", "fi-fa-business"), String.join(",", numbers));
    }
}

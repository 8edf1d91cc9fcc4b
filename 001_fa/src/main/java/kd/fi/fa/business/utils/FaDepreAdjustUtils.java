/*
 * Finds cards already placed on another depreciation adjustment bill for the same organisation,
 * depreciation use and period. getAlreadyDepAdjustCard queries fa_depreadjustbill entries and
 * returns the distinct card numbers, or null. The message methods turn that result into a
 * localized error with the numbers joined by commas. The four-argument form excludes no bill.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 折旧调整单工具：同一组织、折旧用途、期间内一张卡片只能在一张调整单中
 */
public class FaDepreAdjustUtils {

    /**
     * 已在其他折旧调整单（不含 billPk）中的卡片编码
     */
    public static List<String> getAlreadyDepAdjustCard(Object orgPk, Object depreUsePk, Object periodPk,
                                                       Collection<?> realCardPks, Object billPk) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("org", "=", orgPk));
        filters.add(new QFilter("depreuse", "=", depreUsePk));
        filters.add(new QFilter("period", "=", periodPk));
        filters.add(new QFilter("entryentity.realcard", "in", realCardPks));
        // Excluding the bill being edited keeps its own entries from counting as duplicates when
        // it is saved again.
        if (billPk != null) {
            filters.add(new QFilter("id", "!=", billPk));
        }
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("fa_depreadjustbill", "entryentity.realcard.number number",
                filters.toArray(new QFilter[0]))) {
            String number = row.getString("number");
            // Keeps distinct numbers in first-seen order, so a card that appears in several
            // entries or bills is listed once.
            if (number != null && !numbers.contains(number)) {
                numbers.add(number);
            }
        }
        // null when no card is adjusted yet: the import handler treats any list as a rejection.
        return numbers.isEmpty() ? null : numbers;
    }

    public static String getAlreadyDepAdjustCardMsg(Object orgPk, Object depreUsePk, Object periodPk, Collection<?> realCardPks) {
        return getAlreadyDepAdjustCardMsg(orgPk, depreUsePk, periodPk, realCardPks, null);
    }

    /**
     * @return 提示信息；没有已调整的卡片时为 null
     */
    public static String getAlreadyDepAdjustCardMsg(Object orgPk, Object depreUsePk, Object periodPk,
                                                    Collection<?> realCardPks, Object billPk) {
        List<String> numbers = getAlreadyDepAdjustCard(orgPk, depreUsePk, periodPk, realCardPks, billPk);
        if (numbers == null) {
            return null;
        }
        // Example: if cards FA01 and FA02 are found, the placeholder receives "FA01,FA02".
        return String.format(ResManager.loadKDString("卡片“%s”当期已存在折旧调整单，不允许重复调整。",
                "FaDepreAdjustUtils_0", "fi-fa-business"), String.join(",", numbers));
    }
}

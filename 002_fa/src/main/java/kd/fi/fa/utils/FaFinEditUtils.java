/*
 * Reads asset policy settings from a depreciation system for financial asset editing.
 * getAssetPolicyEntryByBook loads the system and picks the policy entry whose asset category is
 * the given category or its nearest ancestor, judged by long number. getPreDepreAmountAssetPolicy
 * takes such an entry and turns its expectuse years into a count. The count is days, zero or
 * periods, depending on the depreciation method type.
 */
package kd.fi.fa.utils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.cache.FaBusinessImportCardThreadCacheUtil;
import kd.fi.fa.common.util.DateUtil;

/**
 * 财务编辑界面的工具类
 *
 */
public class FaFinEditUtils {
    /**
     * 根据折旧制度获取资产政策分录中与资产类别长编码最匹配的一行
     * 存在多个上级资产类别的行时，取最接近的一行
     */
    public static DynamicObject getAssetPolicyEntryByBook(long depresystemId, String assetCatLongNumber) {
        DynamicObject dyn = null;

        dyn = BusinessDataServiceHelper.loadSingle(depresystemId, EntityMetadataCache.getDataEntityType("fa_depresystem"));

        DynamicObjectCollection entrysDOC = dyn.getDynamicObjectCollection("assetpolicy_entry");

        DynamicObject selectedRow = null;
        DynamicObject wholeRow;
        int i;
        // 999 is a sentinel above any expected length difference; if no row matches, selectedRow
        // stays null.
        int index = 999;
        for (i = 0; i < entrysDOC.size(); i++) {
                wholeRow = entrysDOC.get(i);

                //本行设置的资产类别
                DynamicObject rowAssetCat = (DynamicObject) wholeRow.get("assetcat");
                String rowAssetCatNumber = rowAssetCat.getString("longnumber");

                // A row matches only if its long number is a prefix ending at a '.' boundary.
                // Example: for "01.02.03", the row "01.02" matches with difference 3. The row
                // "01.0" does not, because the next character is '2'.
                if (assetCatLongNumber.indexOf(rowAssetCatNumber) == 0
                        && (assetCatLongNumber.length() == rowAssetCatNumber.length()
                        || assetCatLongNumber.charAt(rowAssetCatNumber.length()) == '.')) {
                    int differenceLength = assetCatLongNumber.length() - rowAssetCatNumber.length();

                    // An exact match wins at once and ends the scan.
                    if (differenceLength == 0) {
                        selectedRow = wholeRow;
                        break;
                    }
                    // The comparison is strict, so among ancestors with equal difference the
                    // earliest row is kept; the smallest difference is the nearest ancestor.
                    if (differenceLength < index) {
                        index = differenceLength;
                        selectedRow = wholeRow;
                    }
                }
        }

        // Returns null when no row's category is the given one or an ancestor of it.
        return selectedRow;
    }





    /**
     * 获取预计使用期间，来自资产政策
     *
     * @return java.lang.Integer
     */
    public static Integer getPreDepreAmountAssetPolicy(DynamicObject assetbook, DynamicObject assetPolicyEntry, DynamicObject finObj, IFormView view) {
        // expectuse is read as a number of years.
        BigDecimal expectUse = assetPolicyEntry.getBigDecimal("expectuse");


        DynamicObject depreMethod = finObj.getDynamicObject("depremethod");

        String depreMethodType = "";
        if (depreMethod != null) {
            depreMethodType = depreMethod.getString("type");
        }
        // 按实物卡片入账日期计算预计使用天数
        if ("51".equals(depreMethodType)) {
            DynamicObject realCard = finObj.getDynamicObject("realcard");
            if (realCard == null) {
                // When finObj has no real card, the real card is taken from the first value of a
                // Base64-serialized map in the parent view's page cache under "depreUseCard". This
                // needs a parent view.
                String cacheDepreUseCardStr = view.getParentView().getPageCache().get("depreUseCard");
                if (cacheDepreUseCardStr == null) {
                    return null;
                }
                Map<Long, DynamicObject> depreUseCardMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(cacheDepreUseCardStr);
                if (depreUseCardMap.size() == 0) {
                    return null;
                }
                // The first entry is whatever the deserialized map iterates first.
                Object[] cacheFinObjArr = depreUseCardMap.values().toArray();
                DynamicObject cacheFinObj = (DynamicObject) cacheFinObjArr[0];
                realCard = cacheFinObj.getDynamicObject("realcard");
            }
            if (realCard == null) {
                return null;
            }
            Date realaccountdate = realCard.getDate("realaccountdate");
            if (realaccountdate == null) {
                return null;
            }
            // intValue truncates fractions, so 2.5 years counts as 2.
            int year = expectUse.intValue();
            if (year > 0) {
                Date endDate = DateUtil.addYear(realaccountdate, year);
                // Example: a card entered on a date with 2 years gives 730 days, or 731 when a
                // leap day falls within those two years.
                int diffDays = DateUtil.getDiffDays(realaccountdate, endDate);
                return diffDays;
            } else {
                // Zero or negative years give null.
                return null;
            }

        }
        else if ("5".equals(depreMethodType)) {
            // Method type "5" always yields 0.
            return 0;
        }

        //预计使用期间，把年转为期间数  取资产账簿里面的期间类型
        long periodId = assetbook.getDynamicObject("periodtype").getLong("id");
        // Periods per year come from the current calendar year and the book's period type.
        // Example: 12 periods and 5 years give 60; 2.5 years give 30, and any fraction of the
        // product is truncated.
        int yearPeriodType = FaBusinessImportCardThreadCacheUtil.getYearPeriodType(Calendar.getInstance().get(Calendar.YEAR), periodId);
        BigDecimal preUsingAmount = expectUse.multiply(new BigDecimal(yearPeriodType));
        return preUsingAmount.intValue();
    }

}

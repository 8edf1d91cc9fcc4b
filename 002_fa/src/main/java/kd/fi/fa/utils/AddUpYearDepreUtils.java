/*
 * Clears the current-year accumulated depreciation on list rows of financial cards or asset cards
 * when a card's business period lies in an earlier year than its asset book's current period.
 * handleAddupYeardepreListField keys the rows by financial card id.
 * getAddupyeardepreSetZeroFinCardIdList reloads those cards' period fields from the database and
 * loads their books through getAssetBookId2AssetBookMap. isSetAddUpYearDepreZero decides for each
 * card, and the chosen ids are mapped back to the caller's rows, which are changed in place.
 */
package kd.fi.fa.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaFinCardUtil;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;

public class AddUpYearDepreUtils {

    private static final Log logger = LogFactory.getLog(AddUpYearDepreUtils.class);

    /**
     * 处理fa_card_fin和fa_asset_card单据的本年累计折旧字段
     * 对满足条件的卡片, 将本年累计折旧字段置为 0
     * @param rows 单据数据行
     * @param formId 单据标识
     */
    public static void handleAddupYeardepreListField(DynamicObjectCollection rows, String formId) {
        // Empty rows or a blank form id leave the rows untouched; rows itself must not be null,
        // because isEmpty is called on it first.
        if (rows.isEmpty() || formId == null || ("").equals(formId)) {
            return;
        }
        // Maps financial card id to the row that must be changed: for fa_card_fin it is the row
        // itself, for fa_asset_card it is the asset card row whose finentry holds that financial
        // card.
        Map<Long,DynamicObject> finCardId2DynObjMap = new HashMap<>(rows.size());
        boolean isNotHaveAddupyeardepreField = Boolean.FALSE;
        if ("fa_card_fin".equals(formId)) {
            DynamicObject dynamicObject = rows.get(0);
            // Only the first row is checked for the field, so all rows are taken to share one
            // shape; if that row lacks the field, the method returns at the check below.
            isNotHaveAddupyeardepreField = !dynamicObject.containsProperty("addupyeardepre");
            for (DynamicObject row : rows) {
                finCardId2DynObjMap.put((Long) row.getPkValue(), row);
            }
        } else if ("fa_asset_card".equals(formId)) {
            List<DynamicObject> assetCardFinList = new ArrayList<>(16);
            for (DynamicObject FaAssetCardRow : rows) {
                DynamicObject finCard = FaAssetCardRow.getDynamicObject(Fa.dot("finentry", "fincard"));
                if(Objects.isNull(finCard)) {
                    continue;
                }
                assetCardFinList.add(finCard);
                // If two asset card rows point to the same financial card, the later row replaces
                // the earlier one in the map.
                finCardId2DynObjMap.put((Long) finCard.getPkValue(), FaAssetCardRow);
            }
            isNotHaveAddupyeardepreField = !rows.get(0).containsProperty(Fa.dot("finentry", "fin_addupyeardepre"));
        } else {
            logger.info("未知的单据, 暂不处理本年累计折旧字段");
            return;
        }
        if (isNotHaveAddupyeardepreField) {
            logger.info("包含【本年累计折旧】字段, 则不做特殊处理");
            return;
        }
        // The returned ids come from a database query, so an id may have no row in the map; the
        // null check below skips such ids.
        List<Long> addupyeardepreSetZeroFinCardIdList = getAddupyeardepreSetZeroFinCardIdList(finCardId2DynObjMap);
        // 若满足设置本年累计折旧为0的条件, 则将本年累计折旧字段置为 0
        for (Long findCardId : addupyeardepreSetZeroFinCardIdList) {
            DynamicObject dynamicObject = finCardId2DynObjMap.get(findCardId);
            if (Objects.isNull(dynamicObject)) {
                continue;
            }
            if ("fa_card_fin".equals(formId)) {
                dynamicObject.set("addupyeardepre", BigDecimal.ZERO);
            }
            if ("fa_asset_card".equals(formId)) {
                dynamicObject.set(Fa.dot("finentry", "fin_addupyeardepre"), BigDecimal.ZERO);
            }
        }
    }

    /**
     * 获取满足设置本年累计折旧为0的财务卡片id集合
     * @param id2FinCardMap key: 财务卡片id
     * @return 财务卡片id集合
     */
    public static List<Long> getAddupyeardepreSetZeroFinCardIdList(Map<Long,DynamicObject> id2FinCardMap){
        String selectFields = String.join(",",
                "id",
                "assetbook",
                "endperiod",
                "bizperiod",
                "period");

        // Reads period and book ids straight from fa_card_fin instead of from the passed rows, so
        // both form types are handled the same way; ids not found in the table are simply not
        // returned.
        DynamicObjectCollection finCardDynObjList = QueryServiceHelper.query("fa_card_fin",
                selectFields,
                new QFilter("id", "in", id2FinCardMap.keySet()).toArray());
        Map<Long, DynamicObject> assetBookId2AssetBookMap = getAssetBookId2AssetBookMap(finCardDynObjList);

        List<Long> addupyeardepreSetZeroFinCardIdList = new ArrayList<>(finCardDynObjList.size());
        for (DynamicObject finCard : finCardDynObjList) {
            long endPeriodId = finCard.getLong("endperiod");
            //结束日期为未使用, 才进行处理
            if(99999999999L != endPeriodId){
                continue;
            }
            DynamicObject assetBookDynObj = assetBookId2AssetBookMap.get(finCard.getLong("assetbook"));
            // A card whose book was not loaded is left unchanged.
            if (Objects.isNull(assetBookDynObj)) {
                continue;
            }

            // Both periods of the book are read as references and must be set; a missing one
            // throws a NullPointerException here.
            long assetBookStartPeriod = (Long) assetBookDynObj.getDynamicObject("startperiod").getPkValue();
            long assetBookCurPeriodId = (Long) assetBookDynObj.getDynamicObject("curperiod").getPkValue();
            Long finCardId = (Long) finCard.get("id");
            Long bizPeriodId = finCard.getLong("bizperiod");
            long finCardPeriodId = finCard.getLong("period");
            boolean isSetAddUpYearDepreZero = isSetAddUpYearDepreZero(bizPeriodId, endPeriodId, assetBookStartPeriod, assetBookCurPeriodId, finCardPeriodId);
            if(isSetAddUpYearDepreZero){
                addupyeardepreSetZeroFinCardIdList.add(finCardId);
            }
        }
        return addupyeardepreSetZeroFinCardIdList;
    }

    /**
     * 设置本年累计折旧为0的条件判断:
     * 初始化卡片且业务期间为0时, 以账簿启用期间作为业务期间;
     * 业务期间早于账簿当前期间, 且两者不在同一年
     * @param bizPeriodId 业务日期对应期间
     * @param endPeriodId 结束期间
     * @param assetBookStartPeriod 账簿启用期间
     * @param periodId 账簿当前期间
     * @param finCardPeriodId 财务卡片期间
     * @return 是否将本年累计折旧置为0
     */
    public static boolean isSetAddUpYearDepreZero(Long bizPeriodId, Long endPeriodId, Long assetBookStartPeriod, Long periodId, Long finCardPeriodId) {
        // For an initial card with no business period, the book's start period takes its place.
        // The Long parameters are unboxed here and below, so a null argument throws.
        if(FaFinCardUtil.isInitFinCard(finCardPeriodId) && bizPeriodId == 0L){
            bizPeriodId = assetBookStartPeriod;
        }
        // Period ids are compared as numbers, and a business period id at or above the current
        // period id never clears the value.
        if(bizPeriodId >= periodId ){
            return Boolean.FALSE;
        }
        int currentPeriodYear = PeriodUtil.getYearByPeriodId(periodId);
        int bizPeriodYear = PeriodUtil.getYearByPeriodId(bizPeriodId);
        // Example: if the business period id is smaller and PeriodUtil reports year Y-1 for it
        // against Y for the current period, the result is true; if both report Y, the result is
        // false.
        if(currentPeriodYear != bizPeriodYear){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 获取财务卡片上账簿ID对应的账簿的映射。
     * 账簿查询字段: id 当前期间 启用期间
     *
     * @param finCardDynObjList 财务卡片集合
     * @return key: 账簿ID, value: 账簿
     */
    private static Map<Long, DynamicObject> getAssetBookId2AssetBookMap(DynamicObjectCollection finCardDynObjList) {
        // Collects distinct book ids so each book is loaded once, however many cards share it.
        Set<Long> assetBookIdSet = new HashSet<>(16);
        for (DynamicObject finCard : finCardDynObjList) {
            assetBookIdSet.add(finCard.getLong("assetbook"));
        }
        QFilter fAssetBookId = new QFilter("id", "in", assetBookIdSet);
        String selectProperties = String.join(",",
                "id",
                "curperiod",
                "startperiod"
        );

        // loadFromCache returns the books keyed by primary key; they are keyed again by Long id so
        // the card's assetbook value can find them.
        Map<Object, DynamicObject> assetBooksMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook",
                selectProperties,
                new QFilter[]{fAssetBookId});
        Map<Long, DynamicObject> assetBookId2AssetBookMap = new HashMap<>(16);
        for (DynamicObject assetBookDynObj : assetBooksMap.values()) {
            Long assetBookId = (Long) assetBookDynObj.getPkValue();
            assetBookId2AssetBookMap.put(assetBookId, assetBookDynObj);
        }
        return assetBookId2AssetBookMap;
    }

}

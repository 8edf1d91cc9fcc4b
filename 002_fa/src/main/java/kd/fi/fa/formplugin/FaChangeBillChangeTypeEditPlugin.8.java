package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

/**
 * Form plugin for the asset change bill. It collects the real cards on the main and other detail
 * entries, finds their finance cards per depreciation use, and fills the realentry/finentry grids.
 */
public class FaChangeBillChangeTypeEditPlugin extends FaBillBaseFormPlugin {

    private static final Log log = LogFactory.getLog(FaChangeBillChangeTypeEditPlugin.class);

    /**
     * Kept per plugin instance; getFinCardByReal_optimize stores the non-abandoned other-entry
     * asset books here under "cacheotherassetbook".
     */
    private final Map<String, Object> objLocalCache = new HashMap<>();

    /**
     * Rebuilds realentry and finentry from the detail entries. If no finance card is found, only
     * real-card rows from the main entry are added and finentry stays empty.
     */
    private void setRealCardDetailByEntry() {
        IDataModel model = this.getModel();
        Map<String, Long> number2RealIdMap = new HashMap<>();
        Long orgId = (Long) model.getValue("org_id");

        Map<String, List<DynamicObject>> changeCardMap = getAllReal2FinMap(orgId, number2RealIdMap);
        // Rows are filled between beginInit and endInit, so the view is refreshed explicitly for
        // both grids at the end.
        model.beginInit();
        if (changeCardMap.size() == 0) {
            Set<Object> realCardIds = getReadCardIDByEntity("main_changebillentry", null);
            for (Object realCardId : realCardIds) {
                int rRowIndex = model.createNewEntryRow("realentry");
                model.setEntryCurrentRowIndex("realentry", rRowIndex);
                model.setValue("realcard", realCardId, rRowIndex);
            }
        } else {
            // 整合前台已选择的真实卡片和账簿
            Map<Long, Set<Long>> realCardAndDepre = new HashMap<>();
            // Every fieldentry row must have realcard1 and depreuse1 set, or getLong below throws.
            // Duplicate pairs collapse into the set.
            DynamicObjectCollection fields = model.getEntryEntity("fieldentry");
            for (DynamicObject field : fields) {
                long realCardId = field.getDynamicObject("realcard1").getLong("id");
                long depreuseId = field.getDynamicObject("depreuse1").getLong("id");
                if (realCardAndDepre.containsKey(realCardId)) {
                    Set<Long> depreuseSet = realCardAndDepre.get(realCardId);
                    depreuseSet.add(depreuseId);
                    realCardAndDepre.put(realCardId, depreuseSet);
                } else {
                    Set<Long> depreuseSet = new HashSet<>();
                    depreuseSet.add(depreuseId);
                    realCardAndDepre.put(realCardId, depreuseSet);
                }
            }

            for (Map.Entry<String, List<DynamicObject>> realMap : changeCardMap.entrySet()) {
                String number = realMap.getKey();
                // 设置真实卡片
                int rRowIndex = model.createNewEntryRow("realentry");
                model.setEntryCurrentRowIndex("realentry", rRowIndex);
                model.setValue("realcard", number2RealIdMap.get(number), rRowIndex);
                for (DynamicObject finDy : realMap.getValue()) {
                    Long deperuseId = finDy.getDynamicObject("depreuse").getLong("id");
                    Long realCardId = number2RealIdMap.get(number);
                    Set<Long> depreuseSet = realCardAndDepre.get(realCardId);
                    // Only books the user picked in fieldentry for this real card get a finance
                    // row. A card with no fieldentry rows gets none.
                    if (depreuseSet == null || !depreuseSet.contains(deperuseId)) {
                        continue;
                    }
                    Long currencyId = finDy.getDynamicObject("assetbook").getDynamicObject("basecurrency").getLong("id");
                    // 读取页面缓存中当前卡片的未来适用
                    String iAdjust = this.getPageCache().get(String.valueOf(finDy.getLong("id")));
                    boolean isAdjustDepre = "1".equals(iAdjust);
                    // The business date is cached under "<fin id>_date" and is written only when
                    // present, so the field otherwise keeps its default.
                    String date = this.getPageCache().get(finDy.getLong("id") + "_date");
                    int fRowIndex = model.createNewEntryRow("finentry");
                    model.setValue("fincard", finDy.getPkValue(), fRowIndex, rRowIndex);
                    // 设置币别
                    model.setValue("currency", currencyId, fRowIndex, rRowIndex);
                    // 设置会计账簿信息
                    model.setValue("depreuse", deperuseId, fRowIndex, rRowIndex);
                    // 未来适用
                    model.setValue("isadjustdepre", isAdjustDepre, fRowIndex, rRowIndex);
                    if (date != null) {
                        model.setValue("bizdate", date, fRowIndex, rRowIndex);
                    }
                }
            }
        }
        model.endInit();
        this.getView().updateView("realentry");
        this.getView().updateView("finentry");
    }

    /**
     * Groups finance cards by card number. The list holds one card per depreciation use, for
     * example number A with two books gives A -> [fin1, fin2].
     */
    Map<String, List<DynamicObject>> getAllReal2FinMap(Long orgId, Map<String, Long> number2RealIdMap) {
        Map<String, List<DynamicObject>> result = new HashMap<>();
        Map<String, DynamicObject> finMap = getFinCardByReal(orgId, number2RealIdMap);
        for (Map.Entry<String, DynamicObject> entry : finMap.entrySet()) {
            DynamicObject fin = entry.getValue();
            String number = fin.getString("number");
            List<DynamicObject> finList = result.get(number);
            if (finList == null) {
                finList = new ArrayList<DynamicObject>(3);
                result.put(number, finList);
            }
            finList.add(entry.getValue());
        }
        return result;
    }

    /**
     * Strips the before/after prefix from a field name. For example, ("main_changebillentry",
     * "m_bef_originalval", true) gives "originalval". Any other entity uses the "o" prefix, and a
     * name without the prefix comes back unchanged. isbefore must not be null, because it is
     * unboxed.
     */
    String getPropertyName(String entityName, String fieldName, Boolean isbefore) {
        String result = fieldName;
        String prefixStr = entityName.equals("main_changebillentry") ? "m" : "o";
        String beffixStr = isbefore ? "bef" : "aft";
        String fixStr = String.format("%s_%s_", prefixStr, beffixStr);
        int pos = fieldName.indexOf(fixStr);
        if (pos > -1) {
            // Cuts fixStr.length() characters from the start, so the prefix is expected at
            // position 0.
            result = fieldName.substring(fixStr.length());
        }
        return result;
    }

    /**
     * Linear search by name. Returns null when the entity type has no such property.
     */
    private IDataEntityProperty getPropertyType(DynamicObject dy, String propertyName) {
        DataEntityPropertyCollection propertys = dy.getDataEntityType().getProperties();
        for (IDataEntityProperty property : propertys) {
            String name = property.getName();
            if (name.equals(propertyName)) {
                return property;
            }
        }
        return null;
    }

    /**
     * 查询指定实物卡片集合实物卡片
     *
     * @param realCardPKSet 实物卡片ID集合
     */
    public Map<String, DynamicObject> queryRealCards(List<Long> realCardPKSet) {
        Set<Long> realCardPKTemp = new HashSet<>();
        int i = 0;
        Map<String, DynamicObject> realCardMap = new HashMap<>();
        for (Long realCardPK : realCardPKSet) {
            // When the counter reaches 999, the current batch is loaded and the current id starts
            // the next batch, so the counter restarts at 1. Duplicate ids in a batch collapse in
            // the set, so a batch can be smaller.
            if (i == 999) {
                DynamicObject[] realCards = BusinessDataServiceHelper.load(realCardPKTemp.toArray(),
                        EntityMetadataCache.getDataEntityType("fa_card_real"));
                for (DynamicObject realCard : realCards) {
                    String realCardId = realCard.getPkValue().toString();
                    realCardMap.put(realCardId, realCard);
                }
                realCardPKTemp = new HashSet<>();
                realCardPKTemp.add(realCardPK);
                i = 1;
            } else {
                realCardPKTemp.add(realCardPK);
                i++;
            }

        }
        if (realCardPKTemp.size() > 0) {
            DynamicObject[] realCards = BusinessDataServiceHelper.load(realCardPKTemp.toArray(),
                    EntityMetadataCache.getDataEntityType("fa_card_real"));
            for (DynamicObject realCard : realCards) {
                String realCardId = realCard.getPkValue().toString();
                realCardMap.put(realCardId, realCard);
            }
        }

        return realCardMap;
    }

    /**
     * Same 999-id batching as queryRealCards, but it loads through the base data type of the
     * m_realcard field and keys the map by the "id" string.
     */
    public Map<String, DynamicObject> queryRefRealBaseCards(List<Long> realCardPKSet) {
        Set<Long> realCardPKTemp = new HashSet<>();
        int i = 0;
        Map<String, DynamicObject> refRealBaseCardsMap = new HashMap<>();
        BasedataProp realBaseProp = (BasedataProp) this.getModel().getProperty("m_realcard");
        DynamicObjectType realBaseDt = (DynamicObjectType) realBaseProp.getComplexType(realBaseProp.getBaseEntityId());
        for (Long realCardPK : realCardPKSet) {
            if (i == 999) {
                DynamicObject[] refRealBaseCards = BusinessDataServiceHelper.load(realCardPKTemp.toArray(),
                        realBaseDt);
                for (DynamicObject dobj : refRealBaseCards) {
                    refRealBaseCardsMap.put(dobj.getString("id"), dobj);
                }
                realCardPKTemp = new HashSet<>();
                realCardPKTemp.add(realCardPK);
                i = 1;
            } else {
                realCardPKTemp.add(realCardPK);
                i++;
            }
        }
        if (realCardPKTemp.size() > 0) {
            DynamicObject[] refRealBaseCards = BusinessDataServiceHelper.load(realCardPKTemp.toArray(), realBaseDt);
            for (DynamicObject dobj : refRealBaseCards) {
                refRealBaseCardsMap.put(dobj.getString("id"), dobj);
            }
        }

        return refRealBaseCardsMap;
    }

    /**
     * The map keys of the argument are ignored. Only each value's id is loaded, in batches of 999,
     * and the result is rekeyed as "<number>_<depreuse pk>". When keys repeat, the later card
     * wins.
     */
    public Map<String, DynamicObject> queryRefFinBaseCards(Map<String, DynamicObject> finCardsMap) {
        Set<Long> finCardPKTemp = new HashSet<>();
        int i = 0;
        Map<String, DynamicObject> refFinBaseCardsMap = new HashMap<>();
        BasedataProp finBaseProp = (BasedataProp) this.getModel().getProperty("m_fincard");
        DynamicObjectType finBaseDt = (DynamicObjectType) finBaseProp.getComplexType(finBaseProp.getBaseEntityId());
        for (Map.Entry<String, DynamicObject> finCard : finCardsMap.entrySet()) {
            if (i == 999) {
                DynamicObject[] refFinBaseCards = BusinessDataServiceHelper.load(finCardPKTemp.toArray(), finBaseDt);
                for (DynamicObject dobj : refFinBaseCards) {
                    String readCardNumber = dobj.getString("number");
                    String depreuseStr = dobj.getDynamicObject("depreuse").getPkValue().toString();
                    String keyStr = String.format("%s_%s", readCardNumber, depreuseStr);
                    refFinBaseCardsMap.put(keyStr, dobj);
                }
                finCardPKTemp = new HashSet<>();
                finCardPKTemp.add(finCard.getValue().getLong("id"));
                i = 1;
            } else {
                finCardPKTemp.add(finCard.getValue().getLong("id"));
                i++;
            }
        }
        if (finCardPKTemp.size() > 0) {
            DynamicObject[] refFinBaseCards = BusinessDataServiceHelper.load(finCardPKTemp.toArray(), finBaseDt);
            for (DynamicObject dobj : refFinBaseCards) {
                String readCardNumber = dobj.getString("number");
                String depreuseStr = dobj.getDynamicObject("depreuse").getPkValue().toString();
                String keyStr = String.format("%s_%s", readCardNumber, depreuseStr);
                refFinBaseCardsMap.put(keyStr, dobj);
            }
        }

        return refFinBaseCardsMap;
    }



    /**
     * Only finance-card fields named by the change-type items are added to the query. The result
     * is keyed "<number>_<depreuse pk>", for example "A001_5", so each real card has at most one
     * entry per depreciation use.
     */
    Map<String, DynamicObject> getFinCardByReal(Long orgId, Set<Object> realCards, Map<String, Long> number2RealIdMap) {
        // 需要制定查询的字段
        Set<String> fieldSet = new HashSet<>();
        Map<String, Set<String>> changeItems = getAllChangeTypeItems();
        if (changeItems != null && changeItems.get("fa_card_fin") != null) {
            fieldSet.addAll(changeItems.get("fa_card_fin"));
        }
        List<DynamicObject> finCardLst = FaUtils.queryFinCardList(realCards, fieldSet, number2RealIdMap, orgId);
        Map<String, DynamicObject> finCardMap = new HashMap<>(finCardLst.size());
        for (DynamicObject finCard : finCardLst) {
            String readCardNumber = finCard.getString("number");
            String depreuseStr = finCard.getDynamicObject("depreuse").getPkValue().toString();
            String keyStr = String.format("%s_%s", readCardNumber, depreuseStr);
            finCardMap.put(keyStr, finCard);
        }
        return finCardMap;
    }

    /**
     * 查询指定实物卡片、有效账簿的指定期间财务卡片
     *
     * @param realCardIDs     实物卡片ID集合
     * @param realCardsMap    实物卡片Map集合
     * @param cardAndDepeuses 为空时缓存其他明细的有效账簿
     */
    Map<String, DynamicObject> getFinCardByReal_optimize(List<Long> realCardIDs, Map<String, DynamicObject> realCardsMap, List<Object> cardAndDepeuses) {
        // 需要制定查询的字段
        Set<String> fieldSet = new HashSet<>();
        Map<String, Set<String>> changeItems = getAllChangeTypeItems();
        if (changeItems != null && changeItems.get("fa_card_fin") != null) {
            fieldSet.addAll(changeItems.get("fa_card_fin"));
        }
        // A null argument refreshes the cached other-entry books, with abandoned books removed,
        // before getAssetBookFromCache runs.
        if (cardAndDepeuses == null) {
            //把其他明细账簿的所有有效账簿缓存下来
            List<AssetBook> oAssetBooks = getAssetBookByEntity("other_changebillentry");
            oAssetBooks.removeIf(v -> v.isAbandon);
            objLocalCache.put("cacheotherassetbook", oAssetBooks);
        }
        List<AssetBook> allAssetBooks = getAssetBookFromCache();
        List<DynamicObject> finCardLst = queryFinCardList_optimize(realCardIDs, fieldSet, allAssetBooks);
        Map<String, DynamicObject> finCardMap = new HashMap<>(finCardLst.size());
        for (DynamicObject finCard : finCardLst) {
            String number = finCard.getString("number");
            String depreuseStr = finCard.getDynamicObject("depreuse").getPkValue().toString();
            String keyStr = String.format("%s_%s", number, depreuseStr);
            finCardMap.put(keyStr, finCard);
        }

        // Second pass: for each book, card numbers that still have no "<number>_<depreuse>" key
        // are looked up directly by number, book depreciation use, org and the fixed end-period
        // value below.
        Set<String> finCardMapKeys = finCardMap.keySet();
        // 循环判断所有的会计账簿
        for (AssetBook book : allAssetBooks) {
            Map<String, String> number2RealIdMap = new HashMap<>();
            for (Long realCardID : realCardIDs) {
                // realCardsMap must hold every id in realCardIDs, keyed by its string form.
                // Otherwise getString throws on null.
                DynamicObject realDy = realCardsMap.get(realCardID + "");
                if (!finCardMapKeys.contains(realDy.getString("number") + "_" + book.depreuse)) {
                    number2RealIdMap.put(realDy.getString("number"), realCardID + "");
                }
            }
            // Every card already has a finance card for this book, so no query is run.
            if (number2RealIdMap.size() == 0) {
                continue;
            }

            Set<String> fieldSet2 = new HashSet<>(FaUtils.getFinCommonQueryField());
            if (fieldSet != null) {
                fieldSet2.addAll(fieldSet);
            }
            String selector = String.join(",", fieldSet2);
            // 获取指定期间的财务卡片记录ID
            SqlBuilder queryNewFinIdSql = new SqlBuilder();
            queryNewFinIdSql.append("SELECT fid ");
            queryNewFinIdSql.append("FROM t_fa_card_fin WHERE ");
            queryNewFinIdSql.appendIn("fnumber", number2RealIdMap.keySet().toArray());
            queryNewFinIdSql.append("and fdepreuseid = ?", Long.valueOf(book.depreuse));
            queryNewFinIdSql.append("and forg = ?", Long.valueOf(book.orgId));
            queryNewFinIdSql.append("and fendperiodid = ?", 99999999999L);

            List<Long> newFinIds = new ArrayList<>(number2RealIdMap.size());
            try (DataSet dsFins = DB.queryDataSet("getFinCardByReal_queryNewFinIdSql", new DBRoute("fa"), queryNewFinIdSql);) {
                for (Row fin : dsFins) {
                    Long finId = fin.getLong("fid");
                    newFinIds.add(finId);
                }
            }

            // 取指定会计账簿的财务卡片
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", newFinIds)};
            DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, null);
            for (DynamicObject finCard : finCards) {
                String number = finCard.getString("number");
                String depreuseStr = finCard.getDynamicObject("depreuse").getPkValue().toString();
                String keyStr = String.format("%s_%s", number, depreuseStr);
                // Cards found here fill the gaps left by the period-filtered query. The key format
                // matches the first pass, so nothing found there is replaced.
                finCardMap.put(keyStr, finCard);
            }
        }
        return finCardMap;
    }

    /**
     * 按主明细和其他明细中的真实卡片查询财务卡片
     *
     * @param orgId
     * @param number2RealIdMap
     */
    Map<String, DynamicObject> getFinCardByReal(Long orgId, Map<String, Long> number2RealIdMap) {
        Map<String, DynamicObject> result = new HashMap<>();
        // 获取所有的真实卡片ID
        Set<Object> realCardIds = new HashSet<>();
        Set<Object> mRealCardIds = getReadCardIDByEntity("main_changebillentry", number2RealIdMap);
        Set<Object> oRealCardIds = getReadCardIDByEntity("other_changebillentry", number2RealIdMap);
        realCardIds.addAll(mRealCardIds);
        realCardIds.addAll(oRealCardIds);
        result = getFinCardByReal(orgId, realCardIds, number2RealIdMap);
        return result;
    }

    /**
     * For example, ("a", "b", "c") gives "a_b_c".
     */
    String addPerfixKey(String perfix, String key, String pos) {
        return String.format("%s_%s_%s", perfix, key, pos);
    }

    /**
     * Rows with no real card are skipped. With a null map, only the ids are collected.
     */
    Set<Object> getReadCardIDByEntity(String entityName, Map<String, Long> number2RealIdMap) {
        IDataModel model = this.getModel();
        Set<Object> realCardIds = new HashSet<>();
        String cardKey = "main_changebillentry".equals(entityName) ? "m_realcard" : "o_realcard";
        int rowcount = model.getEntryRowCount(entityName);
        for (int i = 0; i < rowcount; i++) {
            DynamicObject realCard = (DynamicObject) model.getValue(cardKey, i);
            if (realCard != null) {
                realCardIds.add(realCard.getPkValue());
                if (number2RealIdMap != null) {
                    // 记录每个真实卡片对应的键值关系
                    number2RealIdMap.put(realCard.getString("number"), realCard.getLong("id"));
                }
            }
        }
        return realCardIds;
    }

    /**
     * 判断是否使用状态变更（fa_card_real）
     */
    private boolean isUseStatusChange() {
        IDataModel model = this.getModel();
        MulBasedataDynamicObjectCollection changeItems = (MulBasedataDynamicObjectCollection) model
                .getValue("changeitem");
        if (changeItems == null || changeItems.isEmpty()) {
            log.info("判断是否使用状态变更 -> 变更项为空，返回默认值false");
            return false;
        }

        for (DynamicObject row : changeItems) {
            DynamicObject item = row.getDynamicObject("fbasedataid");
            String topic = item.getString("topic");
            String number = item.getString("number");
            if ("fa_card_real".equals(topic) && "usestatus".equals(number)) {
                return true;
            }
        }
        log.info("判断是否使用状态变更 -> 不包含使用状态变更，返回默认值false");
        return false;
    }

    /**
     * 获取未来适用默认值
     *
     * @param isAdjustDepreKey
     */
    private boolean getAdjustDepreDefaultValue(String isAdjustDepreKey) {
        MulBasedataDynamicObjectCollection changeItems = (MulBasedataDynamicObjectCollection) getModel()
                .getValue("changeitem");
        if (changeItems == null || changeItems.isEmpty()) {
            log.info("获取未来适用默认值 -> 冗余的变更项为空，返回默认值：false");
            return false;
        }

        List<String> changeItemNumber = new ArrayList<>(changeItems.size());
        for (DynamicObject row : changeItems) {
            DynamicObject item = row.getDynamicObject("fbasedataid");
            String topic = item.getString("topic");
            String number = item.getString("number");
            changeItemNumber.add(Fa.dot(topic, number));
        }

        boolean enableModify = FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.containsAll(changeItemNumber);
        if (!enableModify) {
            log.info(String.format(
                    "获取未来适用默认值 -> 拿到的可变更项（%s）不允许修改“未来适用”，返回默认值：false",
                    changeItemNumber));
            return false;
        }

        BooleanProp isAdjustDepreProp = (BooleanProp) this.getModel().getDataEntityType().getAllFields().get(isAdjustDepreKey);
        if (isAdjustDepreProp == null) {
            log.error(String.format("获取未来适用默认值 -> 变更单元数据实体中，未获取到字段：%s，返回默认值：false", isAdjustDepreKey));
            return false;
        }
        return (Boolean) isAdjustDepreProp.getDefValue();
    }

    /**
     * 查询指定实物卡片、有效账簿的指定期间财务卡片
     */
    public static List<DynamicObject> queryFinCardList_optimize(List<Long> realCardPKSet, Set<String> curstoms, List<AssetBook> allAssetBooks) {
        Set<String> fieldSet = new HashSet<>(FaUtils.getFinCommonQueryField());
        if (curstoms != null) {
            fieldSet.addAll(curstoms);
        }

        Map<String, AssetBook> bookMap = new HashMap<>(2);
        for (AssetBook assetBook : allAssetBooks) {
            // Keyed by the book id string, to match the string form of the card's assetbook_id
            // used for lookup.
            bookMap.put(assetBook.assetBookId + "", assetBook);
        }
        String selector = String.join(",", fieldSet);
        List<DynamicObject> reFinCards = new ArrayList<>(realCardPKSet.size());

        Set<Long> realCardPKTemp = new HashSet<>();
        int i = 0;
        for (Long realCardPK : realCardPKSet) {
            if (i == 999) {
                // Same counter scheme as queryRealCards: a full batch is queried, then the current
                // id starts the next one.
                QFilter[] filters = new QFilter("realcardmasterid", "in", realCardPKTemp).toArray();
                DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, null);
                for (DynamicObject fincard : finCards) {
                    AssetBook assetBook = bookMap.get(fincard.get("assetbook_id") + "");
                    if (assetBook != null) {
                        // 过滤出符合当前期间的财务卡片
                        Boolean isright = FaUtils.filterFinCards(assetBook.curPeriod, fincard);
                        if (isright) {
                            reFinCards.add(fincard);
                        }
                    }
                }
                realCardPKTemp = new HashSet<>();
                realCardPKTemp.add(realCardPK);
                i = 1;
            } else {
                realCardPKTemp.add(realCardPK);
                i++;
            }

        }
        if (realCardPKTemp.size() > 0) {
            QFilter[] filters = new QFilter("realcardmasterid", "in", realCardPKTemp).toArray();
            DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, null);
            for (DynamicObject fincard : finCards) {
                AssetBook assetBook = bookMap.get(fincard.get("assetbook_id") + "");
                if (assetBook != null) {
                    // 过滤出符合当前期间的财务卡片
                    Boolean isright = FaUtils.filterFinCards(assetBook.curPeriod, fincard);
                    if (isright) {
                        reFinCards.add(fincard);
                    }
                }
            }
        }
        return reFinCards;
    }
}

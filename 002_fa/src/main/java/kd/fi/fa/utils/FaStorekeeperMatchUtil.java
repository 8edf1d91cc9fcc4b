/*
 * Finds the storekeeper for a real asset card from an asset unit's enabled storekeeper record with
 * role "1". The record's comma-separated dimension list names the card attributes each entry must
 * match. getIdFromEntry tests each entry against the card. It matches asset category by ancestor
 * level, store place group through the card's store place, multi and single base data by id, and
 * other fields by string. getStoreKeeperId falls back to the header storekeeper when no entry
 * matches. getStorekeeperFromEntry returns -1 when the entry list is empty or, as in
 * getIdFromEntry, no entry matches. isMulBasedata and isBasedata classify dimensions from the
 * entry metadata.
 */
package kd.fi.fa.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * FOR 查找对应的保管人
 *
 */
public class FaStorekeeperMatchUtil {
    /**
     * These two dimensions are matched specially and are never mapped to card fields through
     * FaRealCardFieldUtil.
     */
    private static final String ASSETCAT = "assetcat";
    private static final String STOREPLACEGROUP = "storeplacegroup";

    /**
     * 根据实物卡片字段，去固定资产保管人档案找到对应的保管人
     * 如果配置的维度与实物卡片的字段不符合，就用默认保管人
     */
    public static Long getStoreKeeperId(DynamicObject realCard, String assetunitId) {
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("org", "=", Long.valueOf(assetunitId)));
        qFilters.add(new QFilter("role", "=", "1"));
        qFilters.add(new QFilter("enable", "=", "1"));
        DynamicObject storeKeeper = BusinessDataServiceHelper.loadSingle("fa_storekeeper", qFilters.toArray(new QFilter[0]));
        // -1 means no matching storekeeper record exists for the asset unit.
        if (storeKeeper == null)
            return -1L;
        String dimension = storeKeeper.getString("dimension");
        // The header storekeeper is the default whenever the dimensions do not decide.
        final Long billHeadStoreKeeperId = storeKeeper.getDynamicObject("storekeeper").getLong("id");

        if (StringUtils.isBlank(dimension)) {
            return billHeadStoreKeeperId;
        }
        // Dimension names are not trimmed, so they must be separated by bare commas to equal
        // property names.
        String[] dimensions = dimension.split(",");
        List<String> dimensionList = Arrays.asList(dimensions);

        DynamicObjectCollection storeKeeperEntry = storeKeeper.getDynamicObjectCollection("storekeeperentry");
        // 分录为空，直接返回默认保管人
        if (storeKeeperEntry.isEmpty())
            return billHeadStoreKeeperId;

        Long id;

        // When assetcat is a loaded object, the card is re-queried so assetcat and storeplace come
        // back as plain ids, which getIdFromEntry reads with getLong.
        if (realCard.get(ASSETCAT) instanceof DynamicObject) {
            // 重新查询卡片，取资产类别和存放地点的id
            DynamicObject queryCard = QueryServiceHelper.queryOne("fa_card_real", "id,assetcat,storeplace", new QFilter("id", "=", realCard.getLong("id")).toArray());
            id = getIdFromEntry(dimensionList, storeKeeperEntry, queryCard);
        } else {
            id = getIdFromEntry(dimensionList, storeKeeperEntry, realCard);
        }

        // -1 from the entries means no entry matched, so the header storekeeper is used.
        if (id == -1L)
            return billHeadStoreKeeperId;
        return id;
    }

    /**
     * Same record lookup as getStoreKeeperId, but the card is passed through without re-query and
     * an unmatched entry list gives -1 instead of the header storekeeper.
     */
    public static Long getStorekeeperFromEntry(DynamicObject realCard, String assetunitId) {
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("org", "=", Long.valueOf(assetunitId)));
        qFilters.add(new QFilter("role", "=", "1"));
        qFilters.add(new QFilter("enable", "=", "1"));

        DynamicObject storeKeeper = BusinessDataServiceHelper.loadSingle("fa_storekeeper", qFilters.toArray(new QFilter[0]));
        if (storeKeeper == null) {
            return -1L;
        }
        String dimension = storeKeeper.getString("dimension");
        final Long billHeadStoreKeeperId = storeKeeper.getDynamicObject("storekeeper").getLong("id");

        if (StringUtils.isBlank(dimension)) {
            return billHeadStoreKeeperId;
        }
        String[] dimensions = dimension.split(",");
        List<String> dimensionList = Arrays.asList(dimensions);

        // Unlike getStoreKeeperId, an empty entry list gives -1 here.
        DynamicObjectCollection storeKeeperEntry = storeKeeper.getDynamicObjectCollection("storekeeperentry");
        // 分录为空时返回-1
        if (storeKeeperEntry.isEmpty())
            return -1L;

        return getIdFromEntry(dimensionList, storeKeeperEntry, realCard);
    }

    /**
     * Returns the dimstorekeeper id of the best matching entry, or -1 when none matches.
     */
    private static Long getIdFromEntry(List<String> dimensionList, DynamicObjectCollection storeKeeperEntry, DynamicObject realCard) {

        // The card's store place is loaded for its group, which the storeplacegroup dimension
        // compares.
        QFilter[] qFilters1 = {new QFilter("id", "=", realCard.getLong("storeplace"))};
        DynamicObject realCardStorePlace = QueryServiceHelper.queryOne("fa_storeplace", "id,group", qFilters1);

        QFilter[] qFilters2 = {new QFilter("id", "=", realCard.getLong(ASSETCAT))};
        // The card category's parent and level seed the ancestor chain built below.
        DynamicObject realCardAssetCat = QueryServiceHelper.queryOne("fa_assetcategory", "id,parent,level", qFilters2);

        // 卡片资产类别每一级次对应的节点id
        Map<Integer, String> parentMap = new HashMap<>(10);

        // 维度中资产类别id对应的级次
        Map<String, Integer> dimIdLevemMap = new HashMap<>(100);

        // The ancestor maps are built only when assetcat is a dimension; otherwise both stay
        // empty.
        if (dimensionList.contains(ASSETCAT)) {
            // Starts above any expected level and ends as the shallowest level among the entries'
            // categories.
            int minLevel = 100;
            int realCardLevel = realCardAssetCat.getInt("level");
            // 收集分录中维度的资产类别id
            List<Object> assetCategoryPkList = new ArrayList<>(100);
            for (DynamicObject entryItem : storeKeeperEntry) {
                for (DynamicObject dimItem : entryItem.getDynamicObjectCollection(ASSETCAT)) {
                    assetCategoryPkList.add(dimItem.getDynamicObject("fbasedataid").getPkValue());
                }
            }

            // 查询维度资产类别的级次
            DynamicObjectCollection assetCategoryDimCollection = QueryServiceHelper.query("fa_assetcategory",
                    "id,parent,level",
                    new QFilter[]{
                            new QFilter("id", "in", assetCategoryPkList)
                    });
            for (DynamicObject actDimItem : assetCategoryDimCollection) {
                dimIdLevemMap.put(actDimItem.getString("id"), actDimItem.getInt("level"));
                //记录当前管理组内的维度的最低级次
                minLevel = Math.min(minLevel, actDimItem.getInt("level"));
            }


            // Enabled categories from the shallowest dimension level up to one above the card's
            // level, sorted by level ascending, are the candidate ancestors.
            QFilter qFilter1 = new QFilter("level", "<", realCardLevel);
            QFilter qFilter2 = new QFilter("level", ">=", minLevel);
            QFilter qFilter3 = new QFilter("enable", "=", "1");
            DynamicObjectCollection assetCategoryBetweenLevelsCollection = QueryServiceHelper.query("fa_assetcategory",
                    "id,level,parent",
                    new QFilter[]{
                            qFilter1,
                            qFilter2,
                            qFilter3
                    },
                    "level"
            );


            //存储卡片的每一级的父节点（包含本级）
            parentMap.put(realCardLevel, realCard.getString(ASSETCAT));
            //当前级别
            String parentId = realCardAssetCat.getString("parent");
            // The walk starts from the card's direct parent, one level above the card.
            int currentLevel = realCardLevel - 1;
            //查询父级及以上的父节点
            for (int i = assetCategoryBetweenLevelsCollection.size() - 1; i >= 0; i--) {
                DynamicObject actItem = assetCategoryBetweenLevelsCollection.get(i);
                if (actItem.getInt("level") == currentLevel && actItem.getString("id").equals(parentId)) {
                    parentMap.put(currentLevel, parentId);
                    currentLevel = currentLevel - 1;
                    parentId = actItem.getString("parent");
                }
            }
        }


        long storeKeeperId = -1L;

        FaRealCardFieldUtil fieldUtil = new FaRealCardFieldUtil();

        // The card is re-queried with just the fields the dimensions map to; the two special
        // dimensions need no mapped field.
        StringBuilder selectFields = new StringBuilder("id,assetcat,storeplace");
        for (String dimension : dimensionList) {
            if (dimension.equals(ASSETCAT) || dimension.equals(STOREPLACEGROUP))
                continue;
            String propStr = fieldUtil.getPropName(dimension);
            if (StringUtils.isNotEmpty(propStr)) {
                selectFields.append(",").append(fieldUtil.getPropName(dimension));
            }
        }
        //查询实物卡片信息
        realCard = QueryServiceHelper.queryOne("fa_card_real", selectFields.toString(), new QFilter[]{new QFilter("id", "=", realCard.get("id"))});

        // 已匹配分录中最深的资产类别级次
        int assetCatLevel = -1;
        // Every entry is checked and the chosen id may change along the way, unless assetcat is
        // not a dimension, in which case the first match returns.
        for (DynamicObject entryItem : storeKeeperEntry) {
            int currentLevel = -1;
            boolean result = true;
            for (String dimension : dimensionList) {
                // A dimension the entry lacks is skipped and does not block the match.
                if (StringUtils.isEmpty(dimension) || !entryItem.containsProperty(dimension)) {
                    continue;
                }
                String propStr = fieldUtil.getPropName(dimension);
                // A dimension with no card field, other than the two special ones, aborts with a
                // business exception naming it.
                if (StringUtils.isEmpty(propStr) && !dimension.equals(ASSETCAT) && !dimension.equals(STOREPLACEGROUP)) {
                    String errMsg = String.format(ResManager.loadKDString("%s\u7ef4\u5ea6\u4e0e\u5b9e\u7269\u5361\u7247\u4e0d\u5339\u914d\u3002", "FaStorekeeperMatchUtil_0", "fi-fa-formplugin", new Object[0]), dimension);
                    throw new KDBizException(errMsg);
                }
                // 资产类别和存放地点组需要特殊处理
                if (dimension.equals(ASSETCAT)) {
                    DynamicObjectCollection assetCollection = entryItem.getDynamicObjectCollection(ASSETCAT);
                    // currentLevel records the matched category level, used below to prefer deeper
                    // categories.
                    currentLevel = assetCatMatch(parentMap, assetCollection, dimIdLevemMap);
                    if (currentLevel == -1) result = false;
                } else if (dimension.equals(STOREPLACEGROUP)) {
                    DynamicObjectCollection placeGroupCollection = entryItem.getDynamicObjectCollection(STOREPLACEGROUP);
                    if (!storePlaceGroupMatch(realCardStorePlace, placeGroupCollection)) result = false;
                } else if (isMulBasedata(dimension)) {
                    if (!mulBasedataMatch(propStr, entryItem.getDynamicObjectCollection(dimension), realCard))
                        result = false;
                } else if (isBasedata(dimension)) {
                    if (!basedataMatch(propStr, entryItem.getDynamicObject(dimension), realCard))
                        result = false;
                } else {
                    // 其他类型按字符串值比较
                    if (!entryItem.getString(dimension).equals(realCard.getString(propStr)))
                        result = false;
                }
            }
            // Only strictly deeper matches replace the choice, so the earlier entry wins ties.
            // When assetcat is a dimension, an entry lacking it keeps level -1 and is never
            // chosen.
            if (result && currentLevel > assetCatLevel) {
                assetCatLevel = currentLevel;
                // Example: entries matching at levels 2 and 3 pick the level-3 entry's
                // storekeeper.
                storeKeeperId = entryItem.getDynamicObject("dimstorekeeper").getLong("id");
            }
            // 如果不包含分类信息，直接返回第一个满足条件的数据
            if (result && !dimensionList.contains(ASSETCAT))
                return entryItem.getDynamicObject("dimstorekeeper").getLong("id");
        }

        // -1 when no entry matched all its dimensions.
        return storeKeeperId;
    }


    /**
     * 资产类别比较，匹配时返回所匹配的资产类别级次，否则返回-1
     */
    private static int assetCatMatch(Map<Integer, String> parentMap, DynamicObjectCollection dimAct, Map<String, Integer> dimIdLevemMap) {
        // Returns the level of the first dimension category that equals the card's ancestor at
        // that level. Example: with {4:C, 3:B, 2:A} and dimensions [X at 3, A at 2], X is not B
        // but A matches, so 2 is returned.
        for (DynamicObject dimItem : dimAct) {
            //维度的当前资产分类ID
            String dimItemId = dimItem.getDynamicObject("fbasedataid").getString("id");
            //维护管理组维度的分类层级
            int dimLevel = dimIdLevemMap.get(dimItemId);
            // 实物卡片在该级次的分类id
            String realCardParentid = parentMap.get(dimLevel);
            if (dimItemId.equals(realCardParentid)) {
                return dimLevel;
            }
        }
        return -1;
    }

    /**
     * 存放地点组比较，维度不为空，卡片不为空，且存在匹配的维度，则满足条件
     */
    private static boolean storePlaceGroupMatch(DynamicObject realCardStorePlace, DynamicObjectCollection storePlaceGroupDimension) {
        // An empty dimension or a card without a store place never matches.
        if (storePlaceGroupDimension == null || storePlaceGroupDimension.isEmpty() || realCardStorePlace == null)
            return false;
        String groupId = realCardStorePlace.getString("group");
        // A store place with no group never matches.
        if (StringUtils.isBlank(groupId))
            return false;
        for (DynamicObject dimItem : storePlaceGroupDimension) {
            if (dimItem.getDynamicObject("fbasedataid").getString("id").equals(groupId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The dimension parameter is the card field name; ids are compared as strings.
     */
    private static boolean mulBasedataMatch(String dimension, DynamicObjectCollection dimensionDetailCollection, DynamicObject realCard) {
        if (dimensionDetailCollection == null)
            return false;
        String realCardFieldValue = realCard.getString(dimension);
        for (DynamicObject obj : dimensionDetailCollection) {
            String dimensionValue = obj.getDynamicObject("fbasedataid").getString("id");
            if (dimensionValue.equals(realCardFieldValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches when the card field's string value equals the entry's base data id.
     */
    private static boolean basedataMatch(String dimension, DynamicObject dimensionDetail, DynamicObject realCard) {
        if (dimensionDetail == null)
            return false;
        String realCardValue = realCard.getString(dimension);
        String dimensionValue = dimensionDetail.getString("id");
        return realCardValue.equals(dimensionValue);
    }


    /**
     * The type is read from the storekeeper entry metadata; an unknown name yields a null property
     * and therefore false.
     */
    public static Boolean isMulBasedata(String propertyName) {
        MainEntityType storeKeeperEntityType = EntityMetadataCache.getDataEntityType("fa_storekeeper");
        IDataEntityType entryType = ((EntryProp) storeKeeperEntityType.getProperty("storekeeperentry")).getItemType();
        DataEntityPropertyCollection propertys = entryType.getProperties();
        IDataEntityProperty property = propertys.get(propertyName);
        boolean result = property instanceof MulBasedataProp;
        return result;
    }

    /**
     * getIdFromEntry checks isMulBasedata before this, so multi-select properties take the
     * collection path first.
     */
    public static Boolean isBasedata(String propertyName) {
        MainEntityType storeKeeperEntityType = EntityMetadataCache.getDataEntityType("fa_storekeeper");
        IDataEntityType entryType = ((EntryProp) storeKeeperEntityType.getProperty("storekeeperentry")).getItemType();
        DataEntityPropertyCollection propertys = entryType.getProperties();
        IDataEntityProperty property = propertys.get(propertyName);
        boolean result = property instanceof BasedataProp;
        return result;
    }
}

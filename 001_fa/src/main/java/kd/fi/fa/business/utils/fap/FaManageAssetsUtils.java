/*
 * Works out which real asset cards and which asset organizations a user may manage as a role "2"
 * manager of an asset organization. The enabled fa_storekeeper record with role "2" for an
 * organization drives everything: a user listed under orgmanager sees every qualifying card of
 * that organization, while a user on manager_entry rows sees only cards that match that row's
 * dimension values. Base data dimension values are widened to all their descendants through an
 * id-to-subtree map from getIdMapByRealField, which is read from the "fa" app cache under
 * manageIdSet_ plus the card field name. Card id lists are read from the app cache under
 * getCacheKey when present, otherwise getLatestManageAssetIds computes them.
 */
package kd.fi.fa.business.utils.fap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.BizStatusEnum;

import org.apache.commons.collections.CollectionUtils;

public class FaManageAssetsUtils {

    /**
     * Prefix of app cache keys that hold a JSON id-to-subtree map for one card field; the key ends
     * with the card field name.
     */
    private static final String MANAGED_ID_SET = "manageIdSet_";
    private static final String BOS_ORG = "bos_org";
    private static final String FA_CARD_REAL = "fa_card_real";
    private static final String FBASEDATAID = "fbasedataid";
    private static final String FA_STOREKEEPER = "fa_storekeeper";
    private static final String MANAGER_ENTRY = "manager_entry";
    private static final String ORG = "org";
    private static final String ROLE = "role";
    private static final String ASSET_UNIT = "assetunit";
    private static final String IS_BAK = "isbak";
    private static final String BILL_STATUS = "billstatus";
    private static final String IS_STORAGED = "isstoraged";
    private static final String BIZ_STATUS = "bizstatus";
    private static final String ORG_MANAGER = "orgmanager";
    private static final String ID = "id";
    private static final String LEVEL = "level";
    private static final String MANAGE_MANAGER = "manage_manager";
    private static final String IS_ORG_MANAGER = "isOrgManager";
    private static final String MANAGE_DIMENSION = "manage_dimension";
    private static final String MANAGE_ASSETS_ID = "fa_manageAssets_";
    private static final String UNDERLINE = "_";
    private static final String ENABLE = "enable";
    private static final String FA = "fa";
    /**
     * Role code that every manager record lookup in this class filters on, in QFilters and in the
     * SQL text alike.
     */
    private static final String STOREKEEPER = "2";

    /**
     * 获取资产组织当前用户的管理人角色类型
     * @param assetUnitId
     * @return 0,非管理人 1，单位管理者  2，录入管理者
     */
    public static int getRoleType(Long assetUnitId, Long userId){
        // Filters on role, enable and org together; loadSingleFromCache gives null when no such
        // record exists, and that yields 0.
        QFilter qFilter = new QFilter(ROLE, "=", STOREKEEPER);
        qFilter.and(ENABLE, "=", "1");//有效的管理人策略
        qFilter.and(ORG, "=", assetUnitId);
        DynamicObject role = BusinessDataServiceHelper.loadSingleFromCache(FA_STOREKEEPER, qFilter.toArray());
        if(role == null){
            return 0;
        }
        DynamicObjectCollection orgManagers = role.getDynamicObjectCollection(ORG_MANAGER);
        // Organization managers are checked first, so a user listed both there and on an entry row
        // gets 1.
        for(DynamicObject orgManager : orgManagers){
            DynamicObject basedata = orgManager.getDynamicObject(FBASEDATAID);
            if(userId.equals(basedata.getLong(ID))){
                return 1;
            }
        }
        DynamicObjectCollection entry = role.getDynamicObjectCollection(MANAGER_ENTRY);
        for(DynamicObject row : entry){
            DynamicObject entryManager = row.getDynamicObject(MANAGE_MANAGER);
            if(userId.equals(entryManager.getLong(ID))){
                return 2;
            }
        }
        return 0;
    }

    /**
     * Returns the cached list for the current user when the cache has one, including an empty
     * cached list, otherwise the freshly computed list.
     */
    public static List<Object> getManageAssetIds(Long assetUnitId){
        long userId = UserServiceHelper.getCurrentUserId();
        List<Object> cacheList = (List<Object>)AppCache.get(FA).get(getCacheKey(assetUnitId, userId), List.class);
        // 缓存中有列表（包括空列表）时直接使用
        if(cacheList != null){
            return cacheList;
        }
        return getLatestManageAssetIds(assetUnitId, userId);
    }

    /**
     * Same lookup as getManageAssetIds, but for the given user instead of the current one.
     */
    public static List<Object> getManageAssetIdsByUser(Long assetUnitId, Long userId){
        List<Object> cacheList = (List<Object>)AppCache.get(FA).get(getCacheKey(assetUnitId, userId), List.class);
        // 缓存中有列表（包括空列表）时直接使用
        if(cacheList != null){
            return cacheList;
        }
        return getLatestManageAssetIds(assetUnitId, userId);
    }

    /**
     * 获得管理者 有管理权限的资产卡片id
     * @param assetUnitId 资产组织id
     * @param userId 用户id
     * @return List<Object>
     */
    public static List<Object> getLatestManageAssetIds(Long assetUnitId, Long userId){
        // Drops the cached subtree maps of these three card fields, so getIdMapByRealField queries
        // their base data again during this call.
        AppCache.get(FA).remove(MANAGED_ID_SET + "assetcat");
        AppCache.get(FA).remove(MANAGED_ID_SET + "headusedept");
        AppCache.get(FA).remove(MANAGED_ID_SET + "mgtdept");
        List<Map<String, Set<Object>>> managedValueList = getDimensionValueList(assetUnitId, userId);
        // Null comes back when there is no enabled role record, no dimension or no entry rows, and
        // an empty list comes back when the user is on no entry row; both cases yield no cards.
        if(managedValueList == null || managedValueList.isEmpty()){
            return new ArrayList<>(0);
        }
        // Candidate cards belong to this organization and have isbak 0, billstatus C, isstoraged 0
        // and any bizstatus except DELETE.
        QFilter qFilter = new QFilter(ASSET_UNIT, "=", assetUnitId);
        qFilter.and(IS_BAK, "=", "0");
        qFilter.and(BILL_STATUS, "=", "C");
        qFilter.and(IS_STORAGED, "=", "0");
        qFilter.and(BIZ_STATUS, "!=", BizStatusEnum.DELETE.toString());
        // The org-manager marker map stands alone in the list, so its presence returns every
        // candidate card without any dimension check.
        if(Boolean.TRUE.equals(managedValueList.get(0).containsKey(IS_ORG_MANAGER))){
            DynamicObjectCollection realCards = QueryServiceHelper.query(FA_CARD_REAL, ID, qFilter.toArray());
            List<Object> ids = new ArrayList<>(realCards.size());
            for(DynamicObject realCard : realCards){
                ids.add(realCard.getLong(ID));
            }
            return ids;
        }
        // Every row map is built from the same dimension list and field lookup, so the first row's
        // keys name all card fields the per-row checks read; they are selected alongside id.
        StringBuilder realSb = new StringBuilder();
        for(String key : managedValueList.get(0).keySet()){
            realSb.append(',').append(key);
        }
        DynamicObjectCollection realCards = QueryServiceHelper.query(FA_CARD_REAL, ID + realSb, qFilter.toArray());
        Set<Object> resultIds = new HashSet<>(realCards.size());
        // Within a row the per-dimension card sets are intersected, and across rows the results
        // are unioned. Example: a row whose assetcat matches cards {1,2,3} and whose mgtdept
        // matches {2,3,4} gives {2,3}; a second row giving {5} makes the result {2,3,5}.
        for(Map<String, Set<Object>> entryRow : managedValueList){
            List<Set<Long>> entryRowDimensionIds = new ArrayList<>(1);
            for(Map.Entry<String, Set<Object>> mapEntry : entryRow.entrySet()){
                String realField = mapEntry.getKey();
                Set<Object> managedIdSet = mapEntry.getValue();
                Set<Long> dimensionItemRealIdSet = new HashSet<>(realCards.size());
                for(DynamicObject realCard : realCards){
                    // A card matches when its field value is in the row's set; a 0L in the set
                    // matches only cards whose value equals 0L.
                    if(managedIdSet.contains(realCard.get(realField))){
                        dimensionItemRealIdSet.add(realCard.getLong(ID));
                    }
                }
                entryRowDimensionIds.add(dimensionItemRealIdSet);
            }
            Set<Long> result = null;
            for(Set<Long> item : entryRowDimensionIds){
                if(result == null){
                    result = item;
                } else {
                    result = new HashSet<>(CollectionUtils.intersection(result, item));
                }
            }
            // The result stays null for a row whose map is empty, so such a row adds no cards.
            if(result != null){
                resultIds.addAll(result);
            }
        }
        // Collecting into a set first means a card matched by several rows appears once.
        return new ArrayList<>(resultIds);
    }

    /**
     * 获取录入管理者权限维度
     * @param assetUnitId
     * @param userId
     * @return 两层 List<Entry,Set<dimensionField,Set<dimensionId>>>
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Set<Object>>> getDimensionValueList(Long assetUnitId, Long userId){
        // Reads the enabled role record without the cache, unlike getRoleType. It returns the
        // marker list for an org manager, null when no dimension or no entry rows are set, and
        // otherwise one map per entry row of this user, from card field to allowed values.
        QFilter qFilter = new QFilter(ORG, "=", assetUnitId);
        qFilter.and(ROLE, "=", STOREKEEPER);
        qFilter.and(ENABLE, "=", "1");
        DynamicObject role = BusinessDataServiceHelper.loadSingle(FA_STOREKEEPER, qFilter.toArray());
        if(role == null){
            return null;
        }
        DynamicObjectCollection orgManagers = role.getDynamicObjectCollection(ORG_MANAGER);
        for(DynamicObject orgManager : orgManagers){
            if(userId.equals(orgManager.getDynamicObject(FBASEDATAID).getLong(ID))){
                // The key alone marks an org manager; its null value is never read.
                Map<String, Set<Object>> isOrgManager = new HashMap<>(1,1);
                isOrgManager.put(IS_ORG_MANAGER, null);
                List<Map<String, Set<Object>>> dimensionValueList = new ArrayList<>(1);
                dimensionValueList.add(isOrgManager);
                return dimensionValueList;
            }
        }

        String dimensionField = role.getString(MANAGE_DIMENSION);
        if(StringUtils.isEmpty(dimensionField) || role.getDynamicObjectCollection(MANAGER_ENTRY).isEmpty()){
            return null;
        }
        // Strips one leading and one trailing comma, so ",assetcat,mgtdept," becomes
        // "assetcat,mgtdept" and splits into two dimensions.
        if(dimensionField.charAt(0) == ','){
            dimensionField = dimensionField.substring(1);
        }
        if(dimensionField.charAt(dimensionField.length() - 1) == ','){
            dimensionField = dimensionField.substring(0, dimensionField.length() - 1);
        }
        String[] dimensions = dimensionField.split(",");
        //role
        BasedataEntityType roleType = (BasedataEntityType)role.getDataEntityType();
        Map<String, IDataEntityProperty> roleFields = roleType.getAllFields();
        //fa_card_real
        MainEntityType realCardType = MetadataServiceHelper.getDataEntityType(FA_CARD_REAL);
        Map<String, IDataEntityProperty> realCardFileds = realCardType.getFields();

        DynamicObjectCollection entry = role.getDynamicObjectCollection(MANAGER_ENTRY);
        List<Map<String, Set<Object>>> managedValueList = new ArrayList<>(entry.size());
        for(DynamicObject row : entry){
            DynamicObject entryManager = row.getDynamicObject(MANAGE_MANAGER);
            // The Long userId is unboxed here, so this compares id values; rows of other managers
            // are skipped.
            if(userId != entryManager.getLong(ID)){
                continue;
            }
            Map<String, Set<Object>> rowMap = new HashMap<>(entry.size());
            for(String dimension : dimensions){
                // Dimensions that are not among the role's fields are ignored.
                IDataEntityProperty property = roleFields.get(dimension);
                if(property != null){
                    if(property instanceof MulBasedataProp){
                        List<Long> baseIds = new ArrayList<>(row.getDynamicObjectCollection(dimension).size());
                        for(DynamicObject obj : row.getDynamicObjectCollection(dimension)){
                            DynamicObject dynamicObject = obj.getDynamicObject(FBASEDATAID);
                            if(dynamicObject != null){
                                baseIds.add(dynamicObject.getLong("id"));
                            }
                        }
                        // An empty multi-select is kept as the single value 0L rather than
                        // dropped.
                        if(baseIds.isEmpty()){
                            baseIds.add(0L);
                        }
                        addMulBasedataDimension(rowMap, dimension, realCardFileds, baseIds);
                    }else if(property instanceof BasedataProp){
                        //单选基础资料：按真实卡片对应的基础资料字段取其下级id集合
                        DynamicObject dynamicObject = row.getDynamicObject(dimension);
                        // An empty single-select passes 0L; the subtree map never holds key 0, so
                        // the field gets an empty set and the row matches no card.
                        addBasedataDimension(rowMap, dimension, realCardFileds, dynamicObject == null ? 0L : dynamicObject.getLong(ID));
                    } else {
                        // Plain fields are matched by their exact value, with no subtree widening.
                        Object value = row.get(dimension);
                        String realField = getRealFieldByDimension(dimension, realCardFileds);
                        if(realField != null){
                            Set<Object> values = new HashSet<>(1);
                            values.add(value);
                            rowMap.put(realField, values);
                        }
                    }
                }
            }
            // The map is added even when no dimension resolved, which makes that row contribute
            // nothing.
            managedValueList.add(rowMap);
        }
        return managedValueList;
    }


    /**
     * 添加多选基础资料权限维度值
     * @param rowMap
     * @param dimension
     * @param realCardFields
     * @param baseIds 多选基础资料权限维度字段值
     */
    private static void addMulBasedataDimension(Map<String, Set<Object>> rowMap, String dimension
            , Map<String, IDataEntityProperty> realCardFields, List<Long> baseIds){
        // Picks the card base data field whose name is contained in the dimension name; when
        // several match, the last one iterated wins, and when none does the row gets no entry for
        // this dimension.
        String realField = null;
        String baseEntityId = null;
        for(Map.Entry<String, IDataEntityProperty> entry : realCardFields.entrySet()){
            if(dimension.contains(entry.getKey())){
                if(entry.getValue() instanceof BasedataProp){
                    realField = entry.getKey();
                    BasedataProp prop = (BasedataProp)entry.getValue();
                    baseEntityId = prop.getBaseEntityId();
                }
            }
        }
        if(realField != null){
            Map<Long, Set<Object>> id2ChildMap = getIdMapByRealField(realField, baseEntityId);
            Set<Object> manageIds = new HashSet<>(baseIds.size());
            // Each selected id expands to itself plus all its descendants; ids absent from the map
            // add nothing.
            for(Long id : baseIds){
                if(id == 0){
                    manageIds.add(0L);
                }else {
                    Set<Object> childIds = id2ChildMap.get(id);
                    if(childIds != null){
                        manageIds.addAll(childIds);
                    }
                }
            }
            rowMap.put(realField, manageIds);
        }
    }

    /**
     * 添加单选基础资料权限维度值
     * @param rowMap
     * @param dimension
     * @param realCardFields
     * @param baseId
     */
    private static void addBasedataDimension(Map<String, Set<Object>> rowMap, String dimension
            , Map<String, IDataEntityProperty> realCardFields, Long baseId){
        String realField;
        String baseEntityId;
            // Unlike the multi-select case, every matching card base data field gets an entry,
            // each set to the subtree of baseId, or to an empty set when baseId has none.
            for(Map.Entry<String, IDataEntityProperty> entry : realCardFields.entrySet()){
                if(dimension.contains(entry.getKey())){
                    if(entry.getValue() instanceof BasedataProp){
                        realField = entry.getKey();
                        BasedataProp prop = (BasedataProp)entry.getValue();
                        baseEntityId = prop.getBaseEntityId();
                        Map<Long, Set<Object>> id2ChildMap = getIdMapByRealField(realField, baseEntityId);
                        if(id2ChildMap.get(baseId) == null){
                            rowMap.put(realField, new HashSet<>());
                        }else{
                            rowMap.put(realField, id2ChildMap.get(baseId));
                        }
                    }
                }
            }
    }

    private static Map<Long, Set<Object>> getIdMapByRealField(String realField, String baseEntityId){
        // A cached JSON string is parsed and returned as is; otherwise the map is built from a
        // query.
        String  id2ChildMapObj = AppCache.get(FA).get(MANAGED_ID_SET + realField, String.class);
        if(id2ChildMapObj != null){
            Map<Long, Set<Object>> id2ChildMap = formatMap(id2ChildMapObj);
            return id2ChildMap;
        }
        // dimension fa_card_real对应的基础资料
        String selectFields = ID + "," + "parent" + "," + LEVEL;
        QFilter[] qFilters = null;
        // Organizations take their hierarchy from bos_org_structure, limited to view 1, enabled
        // and not frozen, with the org field read as id.
        if(BOS_ORG.equals(baseEntityId)){
            baseEntityId = "bos_org_structure";
            selectFields = "org id,parent";
            QFilter filter = new QFilter("view", "=", 1L);
            filter.and(ENABLE, "=", "1");
            filter.and("isfreeze", "=", "0");
            qFilters = filter.toArray();
        }
        // Sorting by level descending hands children over before their parents, so each subtree is
        // complete before it is copied upward. Example: rows C (parent B), B (parent A) and A
        // (parent 0) give C:{C}, B:{B,C} and A:{A,B,C}.
        DynamicObjectCollection basedatas = QueryServiceHelper.query(baseEntityId, selectFields, qFilters, LEVEL + " desc");
        // 每个id对应的下级资料id（含自身）
        Map<Long, Set<Object>> id2ChildMap = new HashMap<>(basedatas.size());
        for(DynamicObject basedata : basedatas){
            long id = basedata.getLong(ID);
            long parent = basedata.getLong("parent");
            // id2ChildMap中已经有它的子级集合
            if(id2ChildMap.containsKey(id)){
                // 父级是否已有集合
                if(id2ChildMap.containsKey(parent)){
                    // 父级直接加上它的子级集合
                    id2ChildMap.get(parent).addAll(id2ChildMap.get(id));
                }else{
                    // 以它的子级集合复制出父级集合，并加入父级自身
                    Set<Object> pChildIds = new HashSet<>(id2ChildMap.get(id));
                    pChildIds.add(parent);
                    // 把父级和新造的父级子集合加入到id2ChildMap中
                    id2ChildMap.put(parent, pChildIds);
                }
                // id2ChildMap中还没有它
            }else {
                // 为它添加一个childSet
                Set<Object> childIds = new HashSet<>(1);
                childIds.add(id);
                id2ChildMap.put(id, childIds);
                // 父级是否已有集合
                if(id2ChildMap.containsKey(parent)){
                    // 父级直接加上它的子级集合
                    id2ChildMap.get(parent).addAll(childIds);
                }else{
                    // 以它的子级集合复制出父级集合，并加入父级自身
                    Set<Object> pChildIds = new HashSet<>(childIds);
                    pChildIds.add(parent);
                    // 把父级和新造的父级子集合加入到id2ChildMap中
                    id2ChildMap.put(parent, pChildIds);
                }
            }
        }
        // Root rows have parent 0, which gathers a pseudo entry; removing it means a lookup of 0
        // returns null.
        id2ChildMap.remove(0L);
        return id2ChildMap;
    }

    private static Map<Long, Set<Object>> formatMap (String id2ChildMapObj){
        // Keys are ids written as strings and values are arrays of ids; entries whose value is not
        // an array are skipped, and each element is parsed as a long through its string form.
        JSONObject parse = JSON.parseObject(id2ChildMapObj);
        Map<Long, Set<Object>> id2ChildMap = new HashMap<>(1);
        for (Map.Entry<String , Object> entry : parse.entrySet()) {
            Object valueSet = entry.getValue();
            if(valueSet instanceof JSONArray){
                JSONArray array = (JSONArray)entry.getValue();
                Set<Object> idSet = new HashSet<>(array.size());
                for(Object id : array){
                    idSet.add(Long.parseLong(id.toString()));
                }
                id2ChildMap.put(Long.valueOf(entry.getKey()), idSet);
            }
        }
        return id2ChildMap;
    }

    /**
     * 获得对应卡片字段
     * @param dimension 权限维度字段
     * @param fields 卡片的所有字段
     * @return 卡片字段名，没有则为null
     */
    private static String getRealFieldByDimension(String dimension, Map<String, IDataEntityProperty> fields){
        // 找名称包含于权限维度字段的卡片字段
        for(Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()){
            // This is a substring match: the first card field in the map's iteration order whose
            // name occurs within the dimension name is used.
            if(dimension.contains(entry.getKey())){
                return entry.getKey();
            }
        }
        return null;
    }

    public static String getCacheKey(Long assetUnitId, Long userId){
        // Example: asset unit 100 and user 7 give "fa_manageAssets_100_7".
        return MANAGE_ASSETS_ID + assetUnitId + UNDERLINE + userId;
    }

    public static List<Long> getManagedOrgIds(Long userId) {
        // Null means the current user. The query finds organizations whose enabled role "2" record
        // lists the user as entry manager or organization manager, and the left joins can return
        // an organization more than once, which this list keeps.
        if (userId == null) {
            userId = UserServiceHelper.getCurrentUserId();
        }
        String sql = "select a.fid,a.forgid from t_fa_storekeeper a left join t_fa_assetmanager_entry b on a.fid = b.fid "
                + "left join t_fa_orgmanagers c on a.fid = c.fid "
                + "where frole = '2' and a.fenable = '1' and (b.fmanagerid = " + userId + " or c.fbasedataid = " + userId + ")";
        List<Long> orgIds = new ArrayList<>(1);
        // Try-with-resources closes the DataSet once all rows are read.
        try (DataSet ds = DB.queryDataSet(FaManageAssetsUtils.class.getName(), DBRoute.of(FA), sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                orgIds.add(row.getLong("forgid"));
            }
        }
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "09", FA, FA_CARD_REAL, "47150e89000000ac");
        List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
        // With permission on all organizations the query result is returned unfiltered; otherwise
        // only organizations in the permitted list are kept, in query order.
        if (allPermOrgs.hasAllOrgPerm()) {
            return orgIds;
        } else {
            List<Long> result = new ArrayList<>(orgIds.size());
            for (Long orgId : orgIds) {
                if (hasPermOrgs.contains(orgId)) {
                    result.add(orgId);
                }
            }
            return result;
        }
    }

    public static Set<Long> getManagedOrgIds(Long userId, boolean isSet) {
        // Same query and permission filter as the list overload, but the set drops repeated
        // organization ids; isSet only selects this overload and is not read.
        if (userId == null) {
            userId = UserServiceHelper.getCurrentUserId();
        }
        String sql = "select a.fid,a.forgid from t_fa_storekeeper a left join t_fa_assetmanager_entry b on a.fid = b.fid "
                + "left join t_fa_orgmanagers c on a.fid = c.fid "
                + "where frole = '2' and a.fenable = '1' and (b.fmanagerid = " + userId + " or c.fbasedataid = " + userId + ")";
        Set<Long> orgIds = new HashSet<>(1,1);
        try (DataSet ds = DB.queryDataSet(FaManageAssetsUtils.class.getName(), DBRoute.of(FA), sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                orgIds.add(row.getLong("forgid"));
            }
        }
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "09", FA, FA_CARD_REAL, "47150e89000000ac");
        List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
        if (allPermOrgs.hasAllOrgPerm()) {
            return orgIds;
        } else {
            Set<Long> result = new HashSet<>(orgIds.size(),1);
            for (Long orgId : orgIds) {
                if (hasPermOrgs.contains(orgId)) {
                    result.add(orgId);
                }
            }
            return result;
        }
    }

}

/*
 * Finds the depreciation policy entry that applies to an asset category under a depreciation
 * system, starting from an asset book, from a system id, or in batch. Each system's
 * "assetpolicy_entry" rows become (category long number, entry) pairs sorted with the longest
 * number first. A category's long number is matched against these pairs on whole dot-separated
 * segments, so the most specific category wins. Single lookups are memoized in ThreadCache under
 * keys built from the ids, and a failed match raises KDBizException naming the category long
 * number.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;
import kd.sdk.annotation.SdkDeprecated;

public class AssetPolicyUtil {
  /**
   * Name passed to queryDataSet as the algo key for the book query.
   */
  private static final String ALGO = AssetPolicyUtil.class.getName();
  
  /**
   * Resolves the book's depreciation system and then the policy, cached per thread under a key
   * that joins both ids, so repeated calls with the same pair in one thread reuse the first
   * result.
   */
  @SdkDeprecated
  public static DynamicObject getByBookAndCat(Object bookPk, Object catPk) {
    return ThreadCache.get("getByBookAndCat_" + bookPk + "_" + catPk, () -> {
        Object depreSystemId = getDepreSystemPK_ByBook(bookPk);
        return getByDepreSystemAndCat(depreSystemId, catPk);
    });
  }
  
  /**
   * The book id is parsed through its string form, so it must be a number or numeric text. If no
   * book row matches, the result stays 0L; if several rows match, the last one wins.
   */
  protected static Object getDepreSystemPK_ByBook(Object bookPk) {
    return ThreadCache.get("getDepreSystemPK_ByBook_" + bookPk, () -> {
        String selectFields = "depresystem";
        QFilter[] filters = (new QFilter("id", "=", Long.valueOf(Long.parseLong(String.valueOf(bookPk))))).toArray();
        String orderBys = null;
        Object depreSystemId = 0L;
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, "fa_assetbook", selectFields, filters, orderBys)) {
            for (Row row : ds)
              depreSystemId = row.get("depresystem"); 
        }
        return depreSystemId;
    });
  }
  
  /**
   * Returns one system id per book that loadFromCache finds. Books sharing a system give
   * duplicates, unknown ids are dropped, and the order follows the returned map.
   */
  protected static List<Object> getDepreSystemPK_ByBooks(List<Object> bookPk) {
    String selectFields = "depresystem";
    QFilter[] filters = (new QFilter("id", "in", bookPk.toArray())).toArray();
    List<Object> depreSystemList = new ArrayList<>(2);
    Map<Object, DynamicObject> assetBookMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook", selectFields, filters);
    for (DynamicObject assetBook : assetBookMap.values()) {
      long depreSystemId = assetBook.getLong(Fa.id("depresystem"));
      depreSystemList.add(Long.valueOf(depreSystemId));
    } 
    return depreSystemList;
  }
  
  private static String getCateLongNumber(Object catPK) {
    DynamicObject cate = QueryServiceHelper.queryOne("fa_assetcategory", "longnumber", (new QFilter("id", "=", catPK)).toArray());
    return cate.getString("longnumber");
  }
  
  /**
   * Maps category id to long number in one cached load; ids with no category row are absent from
   * the result.
   */
  private static Map<Long, String> getCateLongNumber(Set<Long> catPks) {
    QFilter filter = new QFilter("id", "in", catPks);
    String selectFields = Fa.comma(new String[] { "id", "longnumber" });
    Map<Object, DynamicObject> assetCats = BusinessDataServiceHelper.loadFromCache("fa_assetcategory", selectFields, filter.toArray());
    Map<Long, String> longNumberMap = new HashMap<>(assetCats.size(), 1.0F);
    for (DynamicObject assetCat : assetCats.values()) {
      long assetCatId = assetCat.getLong("id");
      String longNumber = assetCat.getString("longnumber");
      longNumberMap.put(Long.valueOf(assetCatId), longNumber);
    } 
    return longNumberMap;
  }
  
  /**
   * Expects the list in the longest-first order built by getAssetPolicyInfoByDepreSystems. The
   * first match is returned, so with any other order a broader category could win.
   */
  public static DynamicObject getByAssetPolicyInfoAndCateLongNumber(String catLongNumber, List<Tuple<String, DynamicObject>> assetPolicyInfo) {
    for (Tuple<String, DynamicObject> tuple : assetPolicyInfo) {
      // e.g. "01.02.03" matches a policy on "01.02" and one on "01", not one on "01.0".
      if ((catLongNumber + ".").startsWith(tuple.item1 + "."))
        return tuple.item2; 
    } 
    throw new KDBizException(String.format(ResManager.loadKDString("根据资产类别“%s”找不到折旧政策。", "AssetPolicyUtil_0", "fi-fa-business", new Object[0]), new Object[] { catLongNumber }));
  }
  
  /**
   * Cached per thread like getByBookAndCat. When nothing matches, the system's name is read only
   * to build the error message.
   */
  public static DynamicObject getByDepreSystemAndCat(Object depreSystemId, Object catPk) {
    return ThreadCache.get("getByDepreSystemAndCat_" + depreSystemId + "_" + catPk, () -> {
        List<Tuple<String, DynamicObject>> assetPolicyMap = getAssetPolicyInfoByDepreSystemId(depreSystemId);
        String cateLongNumber = getCateLongNumber(catPk);
        for (Tuple<String, DynamicObject> tuple : assetPolicyMap) {
          if ((cateLongNumber + ".").startsWith(tuple.item1 + "."))
            return tuple.item2; 
        } 
        DynamicObject depreSystem = QueryServiceHelper.queryOne("fa_depresystem", "name", (new QFilter("id", "=", depreSystemId)).toArray());
        throw new KDBizException(String.format(ResManager.loadKDString("根据资产类别“%1$s”在“%2$s”下找不到折旧政策。", "AssetPolicyUtil_1", "fi-fa-business", new Object[0]), new Object[] { cateLongNumber, depreSystem.getString("name") }));
    });
  }
  
  public static Map<Long, Map<Long, DynamicObject>> getByDepreSystemAndCatBatch(Set<Long> depreSystemIdSet, Set<Long> assetCatIdSet) {
    return getPolicyByDepreSystemAndCatBatch(depreSystemIdSet, assetCatIdSet, Boolean.valueOf(true));
  }
  
  /**
   * Returns a map from system id to category id to policy entry. With checkEmpty true, the first
   * category without a match aborts the whole call; with false, that category is simply left out
   * of the inner map. Systems that are not loaded and categories without a row are skipped without
   * error.
   */
  public static Map<Long, Map<Long, DynamicObject>> getPolicyByDepreSystemAndCatBatch(Set<Long> depreSystemIdSet, Set<Long> assetCatIdSet, Boolean checkEmpty) {
    Map<Long, Map<Long, DynamicObject>> depreSystemEntryMap = new HashMap<>(depreSystemIdSet.size(), 1.0F);
    Map<Object, DynamicObject> depreSystemMap = BusinessDataServiceHelper.loadFromCache(depreSystemIdSet.toArray(), "fa_depresystem");
    Map<Long, String> catLongNumber = getCateLongNumber(assetCatIdSet);
    for (DynamicObject depreSystem : depreSystemMap.values()) {
      long depreSystemId = depreSystem.getLong("id");
      // Every loaded system gets an inner map, even if none of the categories match.
      Map<Long, DynamicObject> assetCatAndEntryMap = depreSystemEntryMap.computeIfAbsent(Long.valueOf(depreSystemId), v -> new HashMap<>(assetCatIdSet.size(), 1.0F));
      List<Tuple<String, DynamicObject>> assetPolicyList = getAssetPolicyInfoByDepreSystems(depreSystem);
      for (Map.Entry<Long, String> entry : catLongNumber.entrySet()) {
        String longNumber = entry.getValue();
        boolean findPolicy = false;
        for (Tuple<String, DynamicObject> tuple : assetPolicyList) {
          if ((longNumber + ".").startsWith(tuple.item1 + ".")) {
            Long assetCatId = entry.getKey();
            assetCatAndEntryMap.put(assetCatId, tuple.item2);
            findPolicy = true;
            // The break keeps the first match, which is the most specific one given the
            // longest-first sort.
            break;
          } 
        } 
        if (checkEmpty.booleanValue() && !findPolicy) {
          String depreSystemName = depreSystem.getString("name");
          throw new KDBizException(String.format(ResManager.loadKDString("根据资产类别“%1$s”在“%2$s”下找不到折旧政策。", "AssetPolicyUtil_1", "fi-fa-business", new Object[0]), new Object[] { longNumber, depreSystemName }));
        } 
      } 
    } 
    return depreSystemEntryMap;
  }
  
  public static List<Tuple<String, DynamicObject>> getAssetPolicyInfoByBookId(Object bookPk) {
    Object depreSystemId = getDepreSystemPK_ByBook(bookPk);
    return getAssetPolicyInfoByDepreSystemId(depreSystemId);
  }
  
  /**
   * Duplicate system ids from books that share a system collapse into one key of the result map.
   */
  public static Map<Object, List<Tuple<String, DynamicObject>>> getAssetPolicyInfoByBookIds(List<Object> bookPks) {
    List<Object> depreSystemIds = getDepreSystemPK_ByBooks(bookPks);
    return getAssetPolicyInfoByDepreSystemIds(depreSystemIds.toArray());
  }
  
  public static List<Tuple<String, DynamicObject>> getAssetPolicyInfoByDepreSystemId(Object depreSystemId) {
    DynamicObject depreSystem = BusinessDataServiceHelper.loadSingleFromCache(depreSystemId, "fa_depresystem");
    return getAssetPolicyInfoByDepreSystems(depreSystem);
  }
  
  public static Map<Object, List<Tuple<String, DynamicObject>>> getAssetPolicyInfoByDepreSystemIds(Object[] depreSystemsIds) {
    Map<Object, DynamicObject> depreSystemMap = BusinessDataServiceHelper.loadFromCache(depreSystemsIds, EntityMetadataCache.getDataEntityType("fa_depresystem"));
    DynamicObject[] depreSystems = depreSystemMap.values().toArray(new DynamicObject[0]);
    return getAssetPolicyInfoByDepreSystems(depreSystems);
  }
  
  /**
   * The result is keyed by each system's id value, with one policy list per system.
   */
  public static Map<Object, List<Tuple<String, DynamicObject>>> getAssetPolicyInfoByDepreSystems(DynamicObject[] depreSystems) {
    Map<Object, List<Tuple<String, DynamicObject>>> ret = new HashMap<>(depreSystems.length);
    for (DynamicObject depreSystem : depreSystems) {
      ret.put(depreSystem.get("id"), getAssetPolicyInfoByDepreSystems(depreSystem));
    } 
    return ret;
  }
  
  /**
   * Pairs each policy entry with its category long number. Sorting by length puts, for example,
   * "01.02.03" before "01.02" before "01", so the first prefix match is always the deepest
   * category.
   */
  public static List<Tuple<String, DynamicObject>> getAssetPolicyInfoByDepreSystems(DynamicObject depreSystem) {
    DynamicObjectCollection assetPolicies = depreSystem.getDynamicObjectCollection("assetpolicy_entry");
    List<Tuple<String, DynamicObject>> ret = new ArrayList<>();
    for (DynamicObject assetPolicie : assetPolicies)
      ret.add(new Tuple(assetPolicie.getString("assetcat.longnumber"), assetPolicie)); 
    // 按类别长编码长度降序排列，优先匹配最细的类别
    ret.sort((v1, v2) -> v2.item1.length() - v1.item1.length());
    return ret;
  }
}

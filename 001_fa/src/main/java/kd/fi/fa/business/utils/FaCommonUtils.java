/*
 * Static helpers used across the asset module: string joining, primary-key and number conversion,
 * field copying, list subtraction, nested map merging, file download, and turning a failed
 * operation result into a business exception. No method keeps state. filter builds on key2Map, and
 * the varargs join delegates to the array join.
 */
package kd.fi.fa.business.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.fi.fa.business.SourceFlagEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 固定资产通用工具类
 */
public class FaCommonUtils {

    private static final String ALGO = FaCommonUtils.class.getName();

    @Deprecated
    @SdkDeprecated
    public static String join(String[] arr, String separator) {
        // Appends the separator after every element, then cuts at its last occurrence, so
        // {"a","b"} with "," builds "a,b," and returns "a,b". An empty array leaves the builder
        // empty and yields null, not "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            sb.append(arr[i]).append(separator);
        }
        if (sb.length() > 0) {
            return sb.substring(0, sb.lastIndexOf(separator));
        }
        return null;
    }

    @Deprecated
    public static String join(Collection arr, String separator) {
        StringBuilder sb = new StringBuilder();
        // Elements go through StringBuilder.append(Object), so a null element shows up as the text
        // "null".
        for (Object obj : arr) {
            sb.append(obj).append(separator);
        }
        if (sb.length() > 0) {
            return sb.substring(0, sb.lastIndexOf(separator));
        }
        return null;
    }

    @Deprecated
    @SdkDeprecated
    public static String join(String separator, String... arr) {
        String[] arrnew = arr;
        return join(arrnew, separator);
    }

    /**
     * 获取对象Pk值
     *
     * @param entity DynamicObject对象 | Long 主键值
     * @return Long 组织PK
     */
    public static Long getPk(Object entity) {
        if (entity instanceof DynamicObject) {
            // The cast assumes the entity's primary key is a Long; any other key type throws
            // ClassCastException.
            return (Long) ((DynamicObject) entity).getPkValue();
        } else if (entity instanceof Long) {
            return (Long) entity;
        } else if (entity instanceof Integer) {
            // An Integer is widened through its text, so 7 becomes 7L. Any other type, including
            // String, returns null.
            return Long.valueOf(entity.toString());
        }
        return null;
    }

    /**
     * 获取BigDecimal
     *
     * @param obj
     * @return
     */
    public static BigDecimal getBigDecimal(Object obj) {
        // Null, blank input and a single space all map to zero. Anything else is parsed from
        // toString(), so "12.50" gives 12.50 and non-numeric text throws NumberFormatException.
        if (obj == null || !StringUtils.isNotBlank(obj) || " ".equals(obj)) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(obj.toString());
    }

    /**
     * 复制指定的值
     *
     * @param destObj  目标指定
     * @param srcObj   来源指定
     * @param fields 复制的属性名
     */
    @SdkDeprecated
    public static DynamicObject copyField(DynamicObject destObj, DynamicObject srcObj, String[] fields) {
        if (destObj == null || srcObj == null || fields == null) {
            return destObj;
        }
        for (String field : fields) {
            // Null source values are skipped, so the destination keeps whatever it already held
            // for that field. The same destObj instance is returned.
            if (srcObj.get(field) == null) {
                continue;}
            destObj.set(field, srcObj.get(field));
        }
        return destObj;
    }

    /**
     * 判断数组是否为空
     * @param arr
     * @return
     */
    public static boolean isEmpty(Object[] arr){
        if(arr == null || arr.length == 0){
            return true;
        }
        return false;
    }


    /**
     * 把集合转化为Map，key的值为传进来的值
     * @param collection
     * @return
     */
    public static Map key2Map(Collection collection){
        // Each element maps to itself, so containsKey gives a hashed membership test; duplicate
        // elements collapse into one key.
        Map map = new HashMap(collection.size());
        for(Object value:collection){
            map.put(value,value);
        }
        return map;
    }

    /**
     * 把集合转化为Map，key的值为传进来的值
     * @param arr
     * @return
     */
    public static Map key2Map(Object[] arr){
        Map map = new HashMap(arr.length);
        for(Object value:arr){
            map.put(value,value);
        }
        return map;
    }

    /**
     * 把源集合剔除另外一个集合
     * @param filterList 待过滤的
     * @param list 被过滤掉的
     * @return
     */
    public static List filter(List filterList,List list){
        // Returns the elements of list that do not occur in filterList, keeping their order and
        // repeats: filter([1,2],[1,3,3]) gives [3,3]. Equality follows equals and hashCode.
        List retList = new ArrayList();
        Map filterMap = FaCommonUtils.key2Map(filterList);
        for(Object obj : list){
            if(!filterMap.containsKey(obj)){
                retList.add(obj);
            }
        }
        return retList;
    }

    /**
     * 把源集合剔除另外一个集合
     * @param filterArr 待过滤的
     * @param arr 被过滤掉的
     * @return
     */
    public static Object[] filter(Object[] filterArr,Object[] arr){
        // Array form of the same subtraction; the result is an Object[] whatever the input element
        // type.
        List retList = new ArrayList();
        Map filterMap = FaCommonUtils.key2Map(filterArr);
        for(Object obj : arr){
            if(!filterMap.containsKey(obj)){
                retList.add(obj);
            }
        }
        return retList.toArray();
    }


    /**
     * 添加后缀“_id”
     * @param str
     * @return
     */
    public static String addString_id(String str){
        // "org" becomes "org_id"; a null str throws NullPointerException.
        return str.concat("_id");
    }

    public static boolean isPKEmpty(Object PKValue){
        if(PKValue == null){
            return true;
        }
        // Only Long keys can count as empty, so a non-null String or Integer key is reported as
        // non-empty even when its value is zero.
        if(! (PKValue instanceof Long || PKValue.getClass()==Long.TYPE)){
            return false;
        }
        if((Long)PKValue == 0){
            return true;
        }
        return false;
    }

    public static void downloadLog(IFormView view, String fileName, String content) {
        try {
            // Stores the content as UTF-8 bytes in the temporary file cache and opens the returned
            // URL in the given view.
            String appNumberFile = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, content.getBytes("utf-8"), 5000);
            view.openUrl(appNumberFile);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean equals(SourceFlagEnum e, Object sourceFlag) {
        // Matches when sourceFlag equals either the constant's name() or its getName() text. Both
        // checks use String.equals, so a non-String sourceFlag never matches.
        if(!e.name().equals(sourceFlag) && !e.getName().equals(sourceFlag))
            return false;
        return true;
    }


    public static Map<Long, Map<Long, Long>> mergeMap(Map<Long, Map<Long, Long>> map1, Map<Long, Map<Long, Long>> map2) {
        // Merges map2 into map1 in place and returns map1; entries already in map1 win at both
        // levels. For example, map1 {1:{10:5}} and map2 {1:{10:7,11:8},2:{12:9}} give
        // {1:{10:5,11:8},2:{12:9}}. If map1 is null or empty, map2 itself is returned.
        Map<Long, Map<Long, Long>> result = map1;
        if (map1 == null || map1.size() == 0) {
            result = map2;
        } else {
            for (Iterator<Map.Entry<Long, Map<Long, Long>>> iterator = map2.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<Long, Map<Long, Long>> entry = iterator.next();
                long key2 = entry.getKey().longValue();
               // map1未存在分配率关系
                if (!result.containsKey(key2)) {
                    // The inner map from map2 is put by reference, so later changes to it show
                    // through both maps.
                    result.put(key2, entry.getValue());
                }else {
                    Map<Long, Long> subMap1 = result.get(key2);
                    // A key present with a null inner map gets a fresh map, which the next lookup
                    // fetches so the merge loop writes into it.
                    if (subMap1 == null) {
                        result.put(key2, new HashMap<>());
                    }
                    // 1、遍历map2
                    Map<Long, Long> subMap2 = entry.getValue();
                    subMap1 = result.get(key2);
                    // 分摊集合合并
                    for (Map.Entry<Long, Long> entry2 : subMap2.entrySet()) {
                        final Long subKey2 = entry2.getKey();
                        if (!subMap1.containsKey(subKey2)) {
                            subMap1.put(subKey2, entry2.getValue());
                        }
                    }
                }
            }
        }
        return result;
    }


    public static Map<String, Map<Long, Long>> mergeMap2(Map<String, Map<Long, Long>> map1, Map<String, Map<Long, Long>> map2) {
        // Same merge as mergeMap but with String outer keys: map1 is changed in place, its
        // existing entries win, and a null or empty map1 returns map2 itself.
        Map<String, Map<Long, Long>> result = map1;
        if (map1 == null || map1.size() == 0) {
            result = map2;
        } else {
            for (Iterator<Map.Entry<String, Map<Long, Long>>> iterator = map2.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Map<Long, Long>> entry = iterator.next();
                String key2 = entry.getKey();
                // map1未存在分配率关系
                if (!result.containsKey(key2)) {
                    result.put(key2, entry.getValue());
                }else {
                    Map<Long, Long> subMap1 = result.get(key2);
                    if (subMap1 == null) {
                        result.put(key2, new HashMap<>());
                    }
                    // 1、遍历map2
                    Map<Long, Long> subMap2 = entry.getValue();
                    subMap1 = result.get(key2);
                    // 分摊集合合并
                    for (Map.Entry<Long, Long> entry2 : subMap2.entrySet()) {
                        final Long subKey2 = entry2.getKey();
                        if (!subMap1.containsKey(subKey2)) {
                            subMap1.put(subKey2, entry2.getValue());
                        }
                    }
                }
            }
        }
        return result;
    }

    public static void handleOperationResult(OperationResult result) {
        if(!result.isSuccess()){
            // Collects the message of every error and validation entry. If there are none, the
            // result's own message is used, so the exception is never built from an empty list.
            List<String> msg = (List) result.getAllErrorOrValidateInfo().stream()
                    .map(IOperateInfo::getMessage).collect(Collectors.toList());
            if (msg == null) {
                msg = new ArrayList<>(1);
            }

            if (msg.size() == 0) {
                msg.add(result.getMessage());
            }
            // Messages are joined with single spaces into one KDBizException; a successful result
            // returns without doing anything.
            String errInfo = String.join(" ", msg);
            throw new KDBizException(errInfo);
        }
    }
}

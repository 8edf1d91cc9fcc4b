/*
 * Resolves a field name typed on a change bill to a property of the real card (fa_card_real) or
 * the financial card (fa_card_fin), and reports which of the two it belongs to. It also lists a
 * change type's change items grouped by topic. A name matches a property when it equals either
 * extendName.propertyName or the property's localized display name. The change-type methods find
 * the change items through the change type's changetypeentry rows and keep their results in
 * ThreadCache keyed by change type id.
 */
package kd.fi.fa.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

public class FaChangeBillUtils {
    private static Log log = LogFactory.getLog(FaChangeBillUtils.class);
    /**
     *
     * @param fieldDisplayName 字段标识(实体名.属性名, 如fa_card_fin.F7) 或字段显示名称
     * @return Tuple<IDataEntityProperty, Boolean>  Boolean 是否是实物卡字段
     */
    public static Tuple<IDataEntityProperty, Boolean> parseField(String fieldDisplayName){
        boolean isRealProp = false;
        // The real card is searched first, so a name that matches on both cards resolves to the
        // real card.
        MainEntityType realType = EntityMetadataCache.getDataEntityType("fa_card_real");
        MainEntityType finType = EntityMetadataCache.getDataEntityType("fa_card_fin");
        IDataEntityProperty prop = getPropertyByDisplayName(realType, fieldDisplayName);
        if (prop != null){
            isRealProp = true;
        }else{
            prop = getPropertyByDisplayName(finType, fieldDisplayName);
        }
        if (prop == null) {
            // A name that matches neither card throws a business exception that includes the name
            // in the message.
            throw new KDBizException(String.format(ResManager.loadKDString("资产卡片不存在名为【%s】的字段。", "FaChangeBillUtils_0", "fi-fa-formplugin",new Object[0]), fieldDisplayName));
        }
        return new Tuple(prop, isRealProp);
    }

    private static IDataEntityProperty getPropertyByDisplayName(MainEntityType type, String fieldDisplayName ){
        DataEntityPropertyCollection properties = type.getProperties();
        // The first matching property in collection order wins; a property without a display name
        // is never matched, not even by its identifier.
        for (IDataEntityProperty prop : properties) {
            if (prop.getDisplayName() != null && fieldDisplayName.equals(type.getExtendName() + "." + prop.getName())) {
                return prop;
            }
            // 按字段显示名称匹配
            if (prop.getDisplayName() != null && fieldDisplayName.equals(prop.getDisplayName().getLocaleValue())) {
                return prop;
            }
        }
        return null;
    }



    /**
     * 根据变动类型和字段名称获取对应的资产卡片的字段.
     * @param fieldDisplayName 选择的字段名称、变动项编码或 topic.编码
     * @param changeType 变动类型动态对象
     * @return Tuple<IDataEntityProperty, Boolean> Boolean 是否是实物卡字段
     */
    public static Tuple<IDataEntityProperty, Boolean> parseField(String fieldDisplayName, DynamicObject changeType)  {
        Long changeTypeId = changeType.getLong("id");
        // The key holds both the change type id and the field text, so each pair is resolved
        // separately; it cannot collide with the item-list key, which ends at the id.
        String cacheKey = "fa_change_type_" + changeTypeId + "_" + fieldDisplayName;
        log.info("fieldDisplayName : {}; changeType : {}", fieldDisplayName, changeType);
        return ThreadCache.get(cacheKey, () -> {
            boolean isRealProp = false;
            DynamicObjectCollection changeTypeEntryList = changeType.getDynamicObjectCollection("changetypeentry");
            Set<Long> changeItemIdSet = new HashSet<>(changeTypeEntryList.size());
            changeTypeEntryList.stream().forEach(t -> changeItemIdSet.add(t.getDynamicObject("changeitem").getLong("id")));
            DynamicObjectCollection changeItemList = QueryServiceHelper.query("fa_change_item",
                    Fa.comma("topic", "name", "number"),
                    new QFilter[] {new QFilter("id", "in", changeItemIdSet)});
            // Only the first item whose name, topic.number or number equals the text decides the
            // card; if none matches, isRealProp stays false and the financial card is searched.
            for(DynamicObject changeItem : changeItemList){
                String topic = changeItem.getString("topic");
                String number = changeItem.getString("number");
                String name = changeItem.getString("name");
                // 如果是指定的item,那么一定是使用这个topic
                if (fieldDisplayName.equals(name) ||
                        fieldDisplayName.equals(topic + '.' + number) ||
                        fieldDisplayName.equals(number)) {
                    isRealProp = "fa_card_real".equals(topic);
                    break;
                }
            }
            MainEntityType entityType = EntityMetadataCache
                    .getDataEntityType(isRealProp ? "fa_card_real" : "fa_card_fin");
            // Example: an item with topic fa_card_real whose name equals the text sends the search
            // to fa_card_real, where the text must still equal a display name or
            // extendName.propertyName, or else the exception below is thrown.
            IDataEntityProperty prop = getPropertyByDisplayName(entityType, fieldDisplayName);
            if (prop == null) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("卡片【%1$s】不存在名为【%2$s】的字段。",
                                "FaChangeBillUtils_1", "fi-fa-formplugin",new Object[0]),
                                entityType.getName(), fieldDisplayName));
            }
            return new Tuple<>(prop, isRealProp);
        });
    }

    /**
     *
     * @param changeType 变动类型
     * @return 变动类型下变动项的 topic 到变动项编码集合的映射
     */
    public static Map<String, Set<String>> getItemNumber4ChangeType(DynamicObject changeType){
        // Example: items (fa_card_real, A), (fa_card_real, B) and (fa_card_fin, C) give
        // {fa_card_real: {A, B}, fa_card_fin: {C}}; duplicate numbers under one topic collapse in
        // the set.
        Map<String, Set<String>> data = new HashMap<>(4);
        DynamicObjectCollection changeItemList = changeItemList4ChangeType(changeType);
        for(DynamicObject changeItem : changeItemList){
            String topic = changeItem.getString("topic");
            String number = changeItem.getString("number");

            if (data.get(topic) == null){
                Set<String> itemNumbers = new HashSet<>(changeItemList.size());
                itemNumbers.add(number);
                data.put(topic, itemNumbers);
            }else {
                data.get(topic).add(number);
            }
        }
        return data;
    }
    private static DynamicObjectCollection changeItemList4ChangeType(DynamicObject changeType){
        Long changeTypeId = changeType.getLong("id");
        // Callers in the same thread share this cached list for a given change type id, so the
        // query is not repeated for that id.
        String cacheKey = "fa_change_type_" + changeTypeId;
        return ThreadCache.get(cacheKey, () -> {
            // Each entry must reference a change item; the item ids are collected so that all
            // items are read in one query.
            DynamicObjectCollection changeTypeEntryList = changeType.getDynamicObjectCollection("changetypeentry");
            Set<Long> changeItemIdSet = new HashSet<>(changeTypeEntryList.size());
            changeTypeEntryList.stream().forEach(t -> changeItemIdSet.add(t.getDynamicObject("changeitem").getLong("id")));
            DynamicObjectCollection changeItemList = QueryServiceHelper.query("fa_change_item",
                    Fa.comma("topic", "name", "number"),
                    new QFilter[] {new QFilter("id", "in", changeItemIdSet)});
            return changeItemList;
        });
    }
}

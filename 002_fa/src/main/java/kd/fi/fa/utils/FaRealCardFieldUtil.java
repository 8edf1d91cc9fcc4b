/*
 * Matches warehouse management dimension fields against the fields of fa_card_real. The card's
 * property collection is read from entity metadata once per instance, when the instance is
 * created.
 */
package kd.fi.fa.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;

/**
 * 库房管理维度字段与实物卡片（fa_card_real）字段的对应
 */
public class FaRealCardFieldUtil {

    private static final String DIM_PREFIX = "dim";

    private final DataEntityPropertyCollection cardProps =
            EntityMetadataCache.getDataEntityType("fa_card_real").getProperties();

    /**
     * 维度字段的标识和类型都与实物卡片的某个字段相同时不可用（返回 false）
     */
    public boolean check(String name, String type) {
        IDataEntityProperty cardProp = cardProps.containsKey(name) ? cardProps.get(name) : null;
        // type is compared with the property class's toString, which has the form "class "
        // followed by the full class name.
        return cardProp == null || !cardProp.getClass().toString().equals(type);
    }

    /**
     * 维度字段对应的实物卡片字段名：同名字段，或去掉 "dim" 前缀后的同名字段；没有时为空串
     */
    public String getPropName(String dimension) {
        if (cardProps.containsKey(dimension)) {
            return dimension;
        }
        // For example, dimcolor maps to color when the card has no dimcolor but does have color;
        // the exact name is always tried first.
        if (dimension.startsWith(DIM_PREFIX) && cardProps.containsKey(dimension.substring(DIM_PREFIX.length()))) {
            return dimension.substring(DIM_PREFIX.length());
        }
        return "";
    }
}

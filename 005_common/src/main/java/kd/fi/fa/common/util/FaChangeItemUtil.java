/*
 * Sorts an entity's metadata properties into fields shown for initial values and fields shown for
 * changes, mapping each property name to its display name. getNormalFields walks the cached entity
 * type once and drops hidden, entry, unnamed and key properties. It then splits the rest by table
 * group. getAllInitFields reuses it to return only the initial-value names. The static hide lists
 * apply only to the real card, financial card and lease contract entities.
 */
package kd.fi.fa.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

public class FaChangeItemUtil {
    /**
     * Table group that marks a property as an initial-value field; it is matched ignoring case.
     */
    private static final String BACK_TABLE_GROUP = "i";
    private static final List<String> FIN_HIDE_FIELD_LIST;
    private static final String[] FIN_HIDE_FIELDS = {"realcard", "period",  "clearperiod", "number", "workloadunit"};

    private static final List<String> REAL_HIDE_FIELD_LIST;
    private static final String[] REAL_HIDE_FIELDS = {"realcard", "period",  "clearperiod", "number","isstoraged",  "assetunit"};

    private static final List<String> LEASE_HIDE_FIELD_LIST;
    private static final String[] LEASE_HIDE_FIELDS =
        {"contrsigndate", "leasestartdate", "leasemonths", "freeleasestartdate", "freeleasemonths",
            "initconfirmdate", "leasetermstartdate", "isexempt", "dailydiscountrate", "leaseliabori",
            "leaseliab", "leaseassets", "assetsaccumdepre", "payplanentryentity", "depretype", "accountdate"};

    static {
        FIN_HIDE_FIELD_LIST = new ArrayList(FIN_HIDE_FIELDS.length);
        FIN_HIDE_FIELD_LIST.addAll(Arrays.asList(FIN_HIDE_FIELDS));

        REAL_HIDE_FIELD_LIST = new ArrayList(REAL_HIDE_FIELDS.length);
        REAL_HIDE_FIELD_LIST.addAll(Arrays.asList(REAL_HIDE_FIELDS));

        LEASE_HIDE_FIELD_LIST = new ArrayList(LEASE_HIDE_FIELDS.length);
        LEASE_HIDE_FIELD_LIST.addAll(Arrays.asList(LEASE_HIDE_FIELDS));
    }

    /**
     * 获取所有初始化字段名称
     */
    public static Set<String> getAllInitFields(String entityName) {
        // Builds both maps and discards the change map; the returned set is a view backed by the
        // back map.
        return getNormalFields(entityName).get("back").keySet();
    }

    public static Map<String, Map<String, LocaleString>> getNormalFields(String entityName) throws KDBizException {
        Map<String, Map<String, LocaleString>> allMap = new HashMap(2);

        Map<String, LocaleString> backFieldMap = new HashMap(5);
        Map<String, LocaleString> changeFieldMap = new HashMap(60);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        for (IDataEntityProperty property : entityType.getProperties()) {
            // Entity names match ignoring case, so FA_CARD_REAL also uses the real-card hide list,
            // while other entities hide nothing at this step.
            if (("fa_card_real".equalsIgnoreCase(entityName) && REAL_HIDE_FIELD_LIST.contains(property.getName().toLowerCase()))
                    || ("fa_card_fin".equalsIgnoreCase(entityName) && FIN_HIDE_FIELD_LIST.contains(property.getName().toLowerCase()))
                    || ("fa_lease_contract".equalsIgnoreCase(entityName) && LEASE_HIDE_FIELD_LIST.contains(property.getName().toLowerCase()))) {
                continue;
            }
            // Entry properties are dropped except the one named payruleentryentity, whose name
            // must match with exact case.
            if (property instanceof EntryProp && !"payruleentryentity".equals(property.getName())) {
                continue;
            }
            // 无显示名或显示名为空的属性直接跳过
            if (property.getDisplayName() == null || StringUtils.isEmpty(property.getDisplayName().toString())) {
                continue;
            }
            // 外键与id也不展示
            if (property instanceof LongProp) {
                LongProp longProp = (LongProp)property;
                if (longProp.isRefId() || longProp.isPrimaryKey()) {
                    continue;
                }
            }
            // 初始化字段（标签带'i'）
            String tableGroup = property.getTableGroup();
            // Group i goes to the back map, an empty group goes to the change map, and any other
            // group goes to neither.
            if (BACK_TABLE_GROUP.equalsIgnoreCase(tableGroup)) {
                backFieldMap.put(property.getName(), property.getDisplayName());
            } else if (StringUtils.isEmpty(tableGroup)) {
                changeFieldMap.put(property.getName(), property.getDisplayName());
            }
        }

        allMap.put("back", backFieldMap);
        allMap.put("change", changeFieldMap);

        return allMap;
    }

    /**
     * 租赁资产卡片变动应该隐藏的字段
     */
    public static List<String> leaseCardChangeItemHide() {
        // Entries are entity.field pairs, and Arrays.asList gives a fixed-size list, so callers
        // cannot add to it.
        return Arrays.asList("fa_card_fin.originalval","fa_card_fin.preusingamount","fa_card_real.realaccountdate");
    }
}

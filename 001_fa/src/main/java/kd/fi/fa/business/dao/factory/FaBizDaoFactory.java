/*
 * Builds a business bill dao bound to one entity and to the entry path of that entity's real card
 * field, taken from a fixed table.
 */
package kd.fi.fa.business.dao.factory;

import java.util.HashMap;
import java.util.Map;

import kd.fi.fa.business.dao.impl.FaBizDaoOrmImpl;

/**
 * 业务单据Dao工厂类：按单据标识确定分录上的实物卡片字段
 */
public class FaBizDaoFactory {

    private static final Map<String, String> ENTITY_CARD_FIELD = new HashMap<>();

    static {
        ENTITY_CARD_FIELD.put("fa_clearbill", "detail_entry.realcard");
        ENTITY_CARD_FIELD.put("fa_clearapplybill", "clrapplybill_entry.realcard");
        ENTITY_CARD_FIELD.put("fa_dispatch", "dispatchentry.realcard");
        ENTITY_CARD_FIELD.put("fa_asset_devalue", "changebillentry.realcard");
        ENTITY_CARD_FIELD.put("fa_depreadjustbill", "entryentity.realcard");
    }

    public static FaBizDaoOrmImpl getInstance(String entityName) {
        // An entity missing from the table falls back to entryentity.realcard, so a bill whose
        // card sits under another entry name needs a row in the table.
        return new FaBizDaoOrmImpl(entityName, ENTITY_CARD_FIELD.getOrDefault(entityName, "entryentity.realcard"));
    }
}

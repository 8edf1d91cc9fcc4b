/*
 * Static query helpers for operation plug-ins. One loads the open financial cards of a set of real
 * cards, and the other looks up a period by date through FaUtils.
 */
package kd.fi.fa.utils;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaUtils;

/**
 * 操作插件公用查询
 */
public class FaOpQueryUtils {

    /**
     * 实物卡片的当前财务卡片（未结束的版本，endperiod = 99999999999），按 id 排序
     */
    public static List<DynamicObject> queryFinCards(Set<?> realCardIds) {
        QFilter[] filters = {new QFilter("realcard", QCP.in, realCardIds), new QFilter("endperiod", QCP.equals, 99999999999L)};
        // A light id-only query sorted by id runs first, and then the full objects are loaded by
        // those ids. An empty set gives an empty id array.
        Object[] ids = QueryServiceHelper.query("fa_card_fin", "id", filters, "id").stream().map(v -> v.get("id")).toArray();
        // List.of wraps the loaded array in an unmodifiable list.
        return List.of(BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("fa_card_fin")));
    }

    /**
     * 日期所在的（非调整）期间
     */
    public static DynamicObject getPeriodByDate(Date date, long periodType) {
        return FaUtils.getPeriodByDate(date, periodType);
    }
}

/*
 * Supplies the rows of the sync detail list and points each row's target card at the
 * opening-period financial card of its book. getListFields adds the sync status, destination card
 * number and real card asset name columns when the query scheme lacks them, so getData can read
 * and fill them. getData fetches the page and defaults blank sync statuses. It then gathers real
 * card master ids per org and depreuse, loads the matching bizperiod 0 cards with one query per
 * group, writes their ids into destcard_id and reloads references. SQL querying is always forced.
 */
package kd.fi.fa.formplugin.booksync;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListField;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * @Description 账簿同步任务查询方案-同步明细界面
 */
public class BookCardSyncListProvider extends ListDataProvider {

    @Override
    public List<ListField> getListFields() {

        List<ListField> listFields = super.getListFields();
        boolean containsStatus = false;
        boolean containsDestCard = false;
        boolean containsRealCard = false;
        for (ListField field : listFields) {
            if ("destcardentry.syncstatus".equals(field.getFieldName())) {
                containsStatus = true;
            }
            if ("destcard.number".equals(field.getFieldName())) {
                containsDestCard = true;
            }
            if ("realcard.assetname".equals(field.getFieldName())) {
                containsRealCard = true;
            }
        }
        //查询方案没有配置同步状态字段, 则查询赋值
        if (!containsStatus) {
            // Each added field uses the same path as both its key and its field name, so it is
            // queried like a configured column.
            ListField field = new ListField("destcardentry.syncstatus");
            field.setFieldName("destcardentry.syncstatus");
            listFields.add(field);
        }
        //查询方案没有配置目标账簿财务卡片字段, 则查询赋值
        if (!containsDestCard) {
            ListField field = new ListField("destcard.number");
            field.setFieldName("destcard.number");
            listFields.add(field);
        }
        if (!containsRealCard) {
            ListField field = new ListField("realcard.assetname");
            field.setFieldName("realcard.assetname");
            listFields.add(field);
        }
        return listFields;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection datas = super.getData(start, limit);
        //key是orgid_depreuseid, value是实物卡片masterid集合
        Map<String, Set<Long>> depreuseRealCardMap = new HashMap<>(4);
        for (DynamicObject data : datas) {
            String syncStatus = data.getString("destcardentry.syncstatus");
            if (StringUtils.isEmpty(syncStatus)) {
                // Rows whose sync status comes back empty show status A.
                data.set("destcardentry.syncstatus", "A");
            }
            DynamicObject destCard = data.getDynamicObject("destcardentry.destcard");
            // Rows without a destination card are skipped here and in the later pass, so they keep
            // their values as loaded.
            if (destCard == null) {
                continue;
            }
            long orgId = data.getLong(Fa.id("org"));
            long realCardMasterId = data.getDynamicObject("realcard").getLong("masterid");
            long depreUseId = destCard.getLong(Fa.id("depreuse"));
            //使用账簿汇总查询原卡
            Set<Long> realCardSet = depreuseRealCardMap.computeIfAbsent(orgId + "_" + depreUseId, list -> new HashSet<>(50));
            realCardSet.add(realCardMasterId);
        }
        //key为orgid_depreuseid_财务卡片真实卡片id, value期初引入数据财务卡片
        Map<String, DynamicObject> refFinCardMap = new HashMap<>(datas.size());
        for (Map.Entry<String, Set<Long>> depreRealEntry : depreuseRealCardMap.entrySet()) {
            String bookKey = depreRealEntry.getKey();
            // Splitting the key on the underscore recovers the two numeric ids. This works because
            // both parts are plain longs.
            String[] split = bookKey.split("_");
            long orgId = Long.parseLong(split[0]);
            long depreuseId = Long.parseLong(split[1]);
            Set<Long> realCardMasterId = depreRealEntry.getValue();

            Map<Object, DynamicObject> orgRefFinCardMap = BusinessDataServiceHelper.loadFromCache("fa_card_fin_base",
                    new QFilter[]{ new QFilter("org", QCP.equals, orgId),
                            new QFilter("depreuse", QCP.equals, depreuseId),
                            new QFilter("bizperiod", QCP.equals, 0l),
                            new QFilter("realcardmasterid", QCP.in, realCardMasterId) });
            // loadFromCache得到的map的key没用, 因此按orgid_depreuseid_realcardmasterid重新存储
            orgRefFinCardMap.forEach((k, v) -> refFinCardMap.put(bookKey + "_" + v.getLong("realcardmasterid"), v));
        }
        // Cards are keyed by the book key plus the real card master id, for example 100_7_555.
        // Each row finds its card with the same string, built from its own org, depreuse and
        // master id. When nothing matched, the rows are returned untouched.
        if (refFinCardMap.size() > 0) {
            for (DynamicObject data : datas) {
                DynamicObject destCard = data.getDynamicObject("destcardentry.destcard");
                if (destCard == null) {
                    continue;
                }
                long realCardMasterId = data.getDynamicObject("realcard").getLong("masterid");
                DynamicObject originFinCard = refFinCardMap.get(data.getLong(Fa.id("org")) + "_"
                        + destCard.getLong(Fa.id("depreuse")) + "_" + realCardMasterId);
                if (originFinCard != null) {
                    // Unmatched rows keep their loaded destcard_id.
                    data.set("destcard_id", originFinCard.getPkValue());
                }
            }
            // Reloading references over the whole page fills the referenced objects for the ids
            // just set, so display columns such as destcard.number follow the new card.
            BusinessDataReader.loadRefence(datas.toArray(new DynamicObject[]{}), datas.getDynamicObjectType());
        }
        return datas;
    }

    /**
     * 是否强制使用sql查询
     */
    public boolean isForceSqlQuery() {
        return true;
    }


}

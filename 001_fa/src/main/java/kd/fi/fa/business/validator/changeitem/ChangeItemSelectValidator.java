/*
 * Static helpers that inspect or check fa_change_item entries by their number and topic. The two
 * has methods scan an entry collection whose rows wrap the item in fbasedataid, and they stop at
 * the first match. isDepreChangeItem tests a single item against FaChangeItem.SYS_INIT_DEPRE_ITEM
 * using a topic.number key. queryDepreChangeItem loads id, number and topic for six items. The
 * one-argument validate passes that result to the two-argument one, which rejects a selection of
 * more than one item that includes both the enable-date and use-status items.
 */
package kd.fi.fa.business.validator.changeitem;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaChangeItem;

public class ChangeItemSelectValidator {

    /**
     * 是否包含原值/预计净残值变更项
     * @return
     */
    public static boolean hasOriginalChange(DynamicObjectCollection changeItems) {
        // 原值//预计净残值变更项
        for (DynamicObject itemBody : changeItems) {
            DynamicObject item = itemBody.getDynamicObject("fbasedataid");
            item.getPkValue();
            String number = item.getString("number");
            String topic = item.getString("topic");
            // Skips unless the number is originalval or preresidualval and the topic is
            // fa_card_fin. Because && binds tighter than ||, a wrong topic alone also skips the
            // row.
            if (!"originalval".equals(number) && !"preresidualval".equals(number) || !"fa_card_fin".equals(topic)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * 是否如果包含预计使用量变更项
     * @param changeItems
     * @return
     */
    public static boolean hasPreUsingAmountChange(DynamicObjectCollection changeItems) {
        for (DynamicObject itemBody : changeItems) {
            DynamicObject item = itemBody.getDynamicObject("fbasedataid");
            item.getPkValue();
            String number = item.getString("number");
            String topic = item.getString("topic");
            // Unlike hasOriginalChange, only one number qualifies here, so the match is tested
            // directly and returns at once.
            if ("preusingamount".equals(number) && "fa_card_fin".equals(topic)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否折旧相关变更项
     * @param changeItem
     * @return
     */
    public static boolean isDepreChangeItem(DynamicObject changeItem) {
        String topic = changeItem.getString("topic");
        String number = changeItem.getString("number");
        // Example: topic fa_card_fin and number depremethod give the key fa_card_fin.depremethod,
        // which is looked up as it is.
        String key = topic + "." + number;
        if (FaChangeItem.SYS_INIT_DEPRE_ITEM.contains(key)) {
            return true;
        }
        return false;
    }

    /**
     * 查询折旧相关变更项
     * @return
     */
    public static DynamicObjectCollection queryDepreChangeItem() {
        QFilter originalvalFilter = new QFilter("number", "=", "originalval")
            .and(new QFilter("topic", "=", "fa_card_fin"));
        QFilter preresidualvalFilter = new QFilter("number", "=", "preresidualval")
            .and(new QFilter("topic", "=", "fa_card_fin"));
        QFilter preusingamountFilter = new QFilter("number", "=", "preusingamount")
            .and(new QFilter("topic", "=", "fa_card_fin"));
        QFilter usestatusFilter = new QFilter("number", "=", "usestatus")
            .and(new QFilter("topic", "=", "fa_card_real"));
        QFilter depremethodFilter = new QFilter("number", "=", "depremethod")
            .and(new QFilter("topic", "=", "fa_card_fin"));
        // 启用日期
        QFilter realaccountdateFilter = new QFilter("number", "=", "realaccountdate")
            .and(new QFilter("topic", "=", "fa_card_real"));
        // Each pair matches one item by both number and topic, so a same-numbered item under
        // another topic is not returned. The six pairs are ORed into a single query.
        QFilter filter = originalvalFilter.or(preresidualvalFilter).or(preusingamountFilter).or(usestatusFilter)
            .or(depremethodFilter).or(realaccountdateFilter);
        DynamicObjectCollection depreChangeItems = QueryServiceHelper.query("fa_change_item", "id,number,topic", filter.toArray());
        return depreChangeItems;
    }

    /**
     * 校验折旧相关变更项
     * @param selectChangeItems 选择的变更项
     * @param depreChangeItems 折旧相关变更项
     */
    public static void validate(Set<Object> selectChangeItems, DynamicObjectCollection depreChangeItems) {
        // 启用日期与使用状态不能在多项变更中同时选择
        Set<Object> realAccountDateAndUseStatusChangeItems = depreChangeItems.stream().filter(v -> ("realaccountdate".equals(v.getString("number")) || "usestatus".equals(v.getString("number"))) && "fa_card_real".equals(v.getString("topic"))).map(v -> v.get("id")).collect(Collectors.toSet());
        // The set holds the ids of realaccountdate and usestatus under fa_card_real. Example:
        // selecting those two ids throws, while selecting usestatus with originalval passes
        // because realaccountdate is absent.
        if (selectChangeItems.size() > 1 && selectChangeItems.containsAll(realAccountDateAndUseStatusChangeItems)) {
            throw new KDBizException(ResManager.loadKDString("启用日期不能与使用状态组合变更。", "ChangeItemSelectValidator_0", "fi-fa-business", new Object[0]));
        }

    }

    /**
     * 校验折旧相关变更项
     * @param selectChangeItems 选择的变更项
     */
    public static void validate(Set<Object> selectChangeItems) {
        // Queries the database on every call, so callers checking many selections can query once
        // and use the two-argument overload.
        DynamicObjectCollection depreChangeItems = queryDepreChangeItem();
        validate(selectChangeItems, depreChangeItems);
    }
}

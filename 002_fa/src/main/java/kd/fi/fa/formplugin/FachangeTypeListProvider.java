/*
 * Wraps the default list page load. Once the rows are fetched, it gathers every row's
 * changetypeentry item ids and reads those change items in one query. It then builds one text per
 * item and writes each row's joined texts into changeitem_text.
 */
package kd.fi.fa.formplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.validator.changeitem.ChangeItemSelectValidator;

/**
 * 变更类型列表的数据提供者：每行的可变更项目以编辑界面穿梭框的写法（“实物卡片-名称”，影响折旧的加“（影响折旧）”）
 * 用“；”连成 changeitem_text 列
 */
public class FachangeTypeListProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        Set<Object> itemIds = new HashSet<>();
        for (DynamicObject row : rows) {
            for (DynamicObject entry : row.getDynamicObjectCollection("changetypeentry")) {
                itemIds.add(entry.get("changeitem_id"));
            }
        }
        // One query serves the whole page instead of one per row, since ids from all rows share a
        // single set.
        Map<Object, String> itemTexts = new HashMap<>(itemIds.size());
        for (DynamicObject item : QueryServiceHelper.query("fa_change_item", "id,number,name,topic",
                new QFilter[]{new QFilter("id", "in", itemIds)})) {
            String topic = item.getString("topic");
            // Topics other than the two card entities get an empty prefix, so such an item's text
            // starts with the hyphen.
            String topicName = "fa_card_real".equalsIgnoreCase(topic)
                    ? ResManager.loadKDString("实物卡片", "FachangeTypeListProvider_0", "fi-fa-formplugin")
                    : "fa_card_fin".equalsIgnoreCase(topic)
                    ? ResManager.loadKDString("财务卡片", "FachangeTypeListProvider_1", "fi-fa-formplugin") : "";
            String text = topicName + "-" + item.getString("name");
            if (ChangeItemSelectValidator.isDepreChangeItem(item)) {
                // Depreciation items are wrapped in the localized pattern, which puts the
                // bracketed depreciation note after the text.
                text = String.format(ResManager.loadKDString("%s（影响折旧）", "FachangeTypeListProvider_2", "fi-fa-formplugin"), text);
            }
            itemTexts.put(item.get("id"), text);
        }
        for (DynamicObject row : rows) {
            StringJoiner text = new StringJoiner("；");
            for (DynamicObject entry : row.getDynamicObjectCollection("changetypeentry")) {
                String itemText = itemTexts.get(entry.get("changeitem_id"));
                // Entries whose item was not found are skipped; a row with none gets an empty
                // string, not null.
                if (itemText != null) {
                    text.add(itemText);
                }
            }
            row.set("changeitem_text", text.toString());
        }
        return rows;
    }
}

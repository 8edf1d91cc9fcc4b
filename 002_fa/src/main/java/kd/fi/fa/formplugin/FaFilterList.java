/*
 * Base list plugin with two helpers that subclasses call while list filters are set; each helper
 * only appends to the event's QFilters.
 */
package kd.fi.fa.formplugin;

import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 卡片列表插件基类：列表过滤条件的公共处理
 */
public class FaFilterList extends AbstractListPlugin {

    /** 页面缓存：联查带入的资产组织（JSON），由 FaFormUtils.linkOrgContainerInit 得到 */
    protected static final String CACHE_ASSETUNITS = "assetunits";

    /**
     * 未指定关账期间查看历史版本时，只列出卡片的当前版本（不含变更生成的备份版本）
     */
    protected void disposeClosePeriod(SetFilterEvent e) {
        e.getQFilters().add(new QFilter("isbak", "=", false));
    }

    /**
     * 联查打开时只列出联查单据所属资产组织的卡片
     */
    protected void appendFilter(SetFilterEvent e) {
        String assetUnits = this.getPageCache().get(CACHE_ASSETUNITS);
        // With no cached asset units, the list is not filtered by asset unit.
        if (assetUnits == null || assetUnits.isEmpty()) {
            return;
        }
        Set<?> ids = SerializationUtils.fromJsonString(assetUnits, Set.class);
        if (!ids.isEmpty()) {
            // Values are turned into Long through their text, so 100 and "100" both give 100L; an
            // empty set adds nothing.
            e.getQFilters().add(new QFilter("assetunit", "in", ids.stream().map(id -> Long.valueOf(id.toString())).toArray()));
        }
    }
}

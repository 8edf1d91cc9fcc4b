/*
 * Backs the change type list: it supplies FachangeTypeListProvider as the list data provider, and
 * it checks the enable status operation before it runs. For each selected change type that is
 * still disabled, it loads that type's change items. It then throws a KDBizException if another
 * change type has exactly the same number of entry lines and contains all those items.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

public class FaChangeTypeList extends AbstractListPlugin {
    /**
     * Operation key that triggers the duplicate-combination check in beforeDoOperation.
     */
    private static final String BTN_ENABLE = "enable";
    @Override
    public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new FachangeTypeListProvider());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // 启用校验重复可变更项目。
        if (source instanceof StatusConvert) {
            String operateKey = ((StatusConvert) source).getOperateKey();
            if (BTN_ENABLE.equals(operateKey)) {
                ListSelectedRowCollection selectedData = args.getListSelectedData();
                for (ListSelectedRow row : selectedData) {
                    // The cast assumes the list's primary key values are Long.
                    Long changeTypeId = (Long) row.getPrimaryKeyValue();
                 // 判断所选数据在已有变更类型中是否存在组合重复的情况
                    DynamicObjectCollection changeEntities = QueryServiceHelper.query("fa_change_type",
                        Fa.comma("enable", Fa.dot("changetypeentry", "changeitem")), new QFilter[] {new QFilter("id", "=", changeTypeId)});
                    // The query yields one row per entry line; an id with no rows is skipped.
                    if (CollectionUtils.isEmpty(changeEntities)) {
                        continue;
                    }
                    // enable is a header field repeated on every row, so the first row is enough;
                    // types that are already enabled are not checked.
                    Boolean enable = changeEntities.get(0).getBoolean("enable");
                    // 禁用的数据才校验
                    if (enable) {
                        continue;
                    }
                    // 当前变更类型分录
                    List<Long> changeItemIds = new ArrayList<>(changeEntities.size());
                    // One id is collected per entry row, so changeItemSize equals this type's
                    // entry line count.
                    changeEntities.stream().forEach(t -> changeItemIds.add(t.getLong(Fa.dot("changetypeentry", "changeitem"))));
                    int changeItemSize = changeItemIds.size();
                    QFilter notSelfQ = new QFilter("id", "!=", changeTypeId);
                    DynamicObjectCollection records =
                        QueryServiceHelper.query("fa_change_type", Fa.comma("id", Fa.dot("changetypeentry", "changeitem")), new QFilter[] {notSelfQ});
                    Map<Long, List<DynamicObject>> groupResult = records.stream().collect(Collectors.groupingBy(t -> t.getLong("id")));
                    // Rows of every other change type are grouped by id. Example: current items
                    // {4,5}; a type with rows {4,5} throws, and a type with rows {4,5,6} is
                    // skipped on size.
                    groupResult.forEach((k, v) -> {
                        // 不是同一条记录，判断分录数不是同一个，直接返回。
                        if (v.size() != changeItemSize) {
                            // This return leaves only the lambda for the current group, so the
                            // loop moves on to the next change type.
                            return;
                        }
                        //判断当前可变项目是否在重复数据分录中存在
                        Set<Long> existsChangeTypeChangeItemIds =
                            v.stream().map(r -> r.getLong((Fa.dot("changetypeentry", "changeitem")))).collect(Collectors.toSet());
                        if (existsChangeTypeChangeItemIds.containsAll(changeItemIds)) {
                            throw new KDBizException(ResManager.loadKDString("已存在相同可变更项目组合的变更类型。", "FaChangeTypeList_0", "fi-fa-formplugin",new Object[0]));
                        }
                    });
                }

            }
        }
    }

}

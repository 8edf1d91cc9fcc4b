/*
 * Handles the "not found" action on an inventory registration, where each entry names an inventory
 * record and a reason. The referenced records are rewritten as counted with nothing found. The
 * validator stops the whole operation if a registration has no entries or any entry lacks a
 * reason. In the transaction the reasons are gathered per record id and the records are loaded
 * with only the SELECT_FIELDS columns. Each record then gets a new state, time, way, counter,
 * reason and zero count, and a difference equal to minus its book quantity, before the records are
 * saved.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.inventory.InventoryBackLogEnum;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 盘点登记单-未找到处理插件
 */
public class FaInventoryNoFoundOp extends AbstractOperationServicePlugIn {
    /**
     * Columns loaded for each inventory record; the transaction step reads and writes only fields
     * from this list.
     */
    private static final String SELECT_FIELDS = String.join(",", "id",
                                                                 "inventoryquantity",
                                                                 "inventorystate",
                                                                 "inventorytime",
                                                                 "inventoryuser",
                                                                 "reason",
                                                                 "difference",
                                                                 "inventoryway",
                                                                 "bookquantity");

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Throws instead of adding a message, so the first failing registration aborts the
                // operation for the whole batch.
                for (DynamicObject entity : e.getDataEntities()) {
                    int size = entity.getDynamicObjectCollection("entryentity").size();
                    if (size == 0) {
                        throw new KDBizException(
                                ResManager.loadKDString("没有符合条件的盘点资产。", "FaInventoryNoFoundOp_0", "fi-fa-opplugin", new Object[0]));
                    }
                    List<String> result = new ArrayList<>(size);
                    entity.getDynamicObjectCollection("entryentity").forEach(e1 -> {
                        // Collects entries with an empty reason by record name. For example, two
                        // such entries named A and B produce one error showing [A, B], because the
                        // list is formatted through its toString.
                        if (e1.getString("reason").isEmpty()) {
                            result.add(e1.getString("inventoryrecord.name"));
                        }
                    });
                    if (result.size() != 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("“%s”未找到，请填写原因。", "FaInventoryNoFoundOp_1", "fi-fa-opplugin", new Object[0]), result));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Maps record id to entered reason. If two entries point at the same record, the later
        // entry's reason is kept.
        Map<Long, String> map = new HashMap<>(32);
        for (DynamicObject entity : e.getDataEntities()) {
            DynamicObjectCollection dynamicObjects = entity.getDynamicObjectCollection("entryentity");
            dynamicObjects.forEach(
                    dynamicObject -> {
                        Long id = dynamicObject.getLong(Fa.id("inventoryrecord"));
                        map.put(id, dynamicObject.getString("reason"));
                    }
            );
        }
        // Only the collected ids are loaded. An id with no stored record simply yields no element
        // in the array.
        DynamicObject[] inventoryRecords = BusinessDataServiceHelper.load("fa_inventory_record", SELECT_FIELDS
                , new QFilter[]{new QFilter("id", "in", map.keySet())});
        for (DynamicObject inventoryRecord : inventoryRecords) {
            // 更新盘点状态
            inventoryRecord.set("inventorystate", InventoryBackLogEnum.A);
            // 盘点时间更新为“系统当前时间”
            inventoryRecord.set("inventorytime", new Date());
            // 更新盘点方式
            inventoryRecord.set("inventoryway", InventoryBackLogEnum.D);
            // 差异数量更新为“盘点数量”-“账面数量”
            BigDecimal bookquantity = inventoryRecord.getBigDecimal("bookquantity") != null
                    ? inventoryRecord.getBigDecimal("bookquantity") : BigDecimal.ZERO;
            // The difference uses the new count of zero, not the previous count. A missing book
            // quantity counts as zero. For example, count 2 and book 3 gives -3, and the count
            // becomes 0.
            inventoryRecord.set("difference", BigDecimal.ZERO.subtract(bookquantity));
            // 盘点数量更新为“0”
            inventoryRecord.set("inventoryquantity", 0);
            // 盘点人更新为“当前登录人”
            inventoryRecord.set("inventoryuser", ContextUtil.getUserId());
            // 原因更新为录入原因
            inventoryRecord.set("reason", map.get(inventoryRecord.getLong("id")));
        }
        // Skips the save call when no record was loaded.
        if (inventoryRecords.length > 0) {
            SaveServiceHelper.update(inventoryRecords);
        }
    }

}

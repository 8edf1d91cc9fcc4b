/*
 * Handles the "recount" action on an inventory registration: each inventory record referenced by
 * its entries is reset to an uncounted state. The validator aborts the operation when any
 * registration has no entries. In the transaction the record ids are gathered from all
 * registrations and the records are loaded with the SELECT_FIELDS columns. Each record's count is
 * set to 0 and its state to B. Its time, way, difference, reason and counter are cleared, and then
 * the records are saved.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.List;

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
import kd.fi.fa.common.util.Fa;

/**
 * 盘点登记单-重新盘点
 */
public class FaInventoryRestartOp extends AbstractOperationServicePlugIn {
    /**
     * Columns loaded for each record before the reset; the transaction step writes only fields
     * from this list.
     */
    private static final String SELECT_FIELDS = String.join(",", "id", "inventoryquantity",
                                                                 "inventorystate",
                                                                 "inventorytime",
                                                                 "inventoryuser",
                                                                 "reason",
                                                                 "difference",
                                                                 "inventoryway",
                                                                 "bookquantity",
                                                                 "modifier",
                                                                 "modifytime");

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (DynamicObject entity : e.getDataEntities()) {
                    // Throwing stops the whole operation at the first registration without
                    // entries, so none of the batch is reset.
                    if (entity.getDynamicObjectCollection("entryentity").size() == 0) {
                        throw new KDBizException(ResManager.loadKDString("没有符合条件的盘点资产。", "FaInventoryRestartOp_0", "fi-fa-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // A list, not a set: a record referenced by two entries is added twice, and the in filter
        // still matches that record once.
        List<Long> ids = new ArrayList<>(20);
        for (DynamicObject entity : e.getDataEntities()) {
            DynamicObjectCollection dynamicObjects = entity.getDynamicObjectCollection("entryentity");
            dynamicObjects.forEach(
                    dynamicObject -> {
                        Long id = dynamicObject.getLong(Fa.id("inventoryrecord"));
                        ids.add(id);
                    }
            );
        }
        DynamicObject[] inventoryRecords = BusinessDataServiceHelper.load("fa_inventory_record", SELECT_FIELDS
                , new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject inventoryRecord : inventoryRecords) {
            // 盘点数量更新为0
            inventoryRecord.set("inventoryquantity", 0);
            // 重置盘点状态
            inventoryRecord.set("inventorystate", InventoryBackLogEnum.B);
            // 盘点时间更新为空
            inventoryRecord.set("inventorytime", null);
            // 盘点方式更新为空
            inventoryRecord.set("inventoryway", null);
            // 差异数量更新为空
            inventoryRecord.set("difference", null);
            // 原因更新为空
            inventoryRecord.set("reason", null);
            // 盘点人更新为空
            inventoryRecord.set("inventoryuser", null);
        }
        // No update call is made when none of the ids matched a stored record.
        if (inventoryRecords.length > 0) {
            SaveServiceHelper.update(inventoryRecords);
        }
    }

}

/*
 * Confirms the result of an asset inventory. Each scheme entry points to a fa_inventory_record
 * row, and at the start of the transaction those records are marked as counted in full and written
 * back. Validation throws when any bill in the batch has no entries.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.Date;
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
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 资产盘亏盘确认
 *
 */
public class FaInventoryConfirmOp extends AbstractOperationServicePlugIn {

    /**
     * Lists every field read or written on the loaded records below, including bookquantity, which
     * is copied into the counted quantity.
     */
    private static final String SELECT_FIELDS = "id,inventoryquantity,inventorystate,inventorytime," +
            "inventoryuser,reason,difference,inventoryway,bookquantity";
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (DynamicObject entity : e.getDataEntities()) {
                    if (entity.getDynamicObjectCollection("entryentity").size() == 0) {
                        // Throwing, rather than adding a message for one entity, stops the whole
                        // operation when any bill in the batch is empty.
                        throw new KDBizException(ResManager.loadKDString("没有符合条件的盘点资产。", "FaInventoryConfirmOp_0", "fi-fa-opplugin"));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 确认盘目前点实物资产数，盘亏数量，状态，时间，人员回写盘点记录
        List<Long> ids = new ArrayList<>(20);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject entity : dataEntities) {
            DynamicObjectCollection dynamicObjects = entity.getDynamicObjectCollection("entryentity");
            dynamicObjects.forEach(dynamicObject -> {
                Long id = dynamicObject.getLong(Fa.id("inventoryrecord"));
                ids.add(id);
            });
        }
        // One load covers the record ids from all bills; an id listed twice still matches a single
        // record.
        DynamicObject[] inventoryRecords = BusinessDataServiceHelper.load("fa_inventory_record"
                    , SELECT_FIELDS
                    , new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject inventoryRecord : inventoryRecords) {
            inventoryRecord.set("reason",null);
            // The counted quantity becomes the book quantity and the difference becomes 0, so a
            // record with book 5 and count 3 ends with count 5 and difference 0. The reason is
            // cleared, and the state, way, current time and current user are stamped.
            inventoryRecord.set("inventoryquantity", inventoryRecord.get("bookquantity"));
            inventoryRecord.set("inventorystate", InventoryBackLogEnum.A);
            inventoryRecord.set("inventorytime", new Date());
            inventoryRecord.set("inventoryway",InventoryBackLogEnum.D);
            inventoryRecord.set("inventoryuser", ContextUtil.getUserId());
            inventoryRecord.set("difference", 0);
        }
        // Records are written with update, and only when at least one was found.
        if(inventoryRecords.length > 0){
            SaveServiceHelper.update(inventoryRecords);
        }
    }

}

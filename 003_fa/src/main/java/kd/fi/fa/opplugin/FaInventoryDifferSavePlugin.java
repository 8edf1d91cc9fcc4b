/*
 * Validates inventory difference bills on save, fills in one header value, and marks the inventory
 * records they reference once a new bill is stored. Every field of the bill is loaded first, so
 * the validator can read the entries, each entry's record id and each entry's change mode. The
 * validator rejects a new bill whose records already appear in a stored difference bill. It also
 * rejects any bill with no entries, any entry whose record has a bill state other than C, and any
 * entry whose change mode is not a leaf. In the transaction each bill's asset quantity is set to
 * 1. At the end, the records of newly created bills get inventory state C.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 盘点差异单保存插件
 */
public class FaInventoryDifferSavePlugin extends AbstractOperationServicePlugIn {
    /**
     * Adds every field of the bill's entity type to the load list. The validator and both
     * transaction steps can then read any bill or entry field without listing it separately.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity be : this.dataEntities) {
                    DynamicObject dobj = be.getDataEntity();
                    // False for a bill that is not yet in the database, that is, one being
                    // created. Stored bills skip the duplicate check, because their own entries
                    // would match the stored copy of the bill itself.
                    boolean fromDatabase = dobj.getDataEntityState().getFromDatabase();
                    // 保存时，新增状态才校验
                    if (!fromDatabase) {
                        // 校验分录中的盘点记录是否生成过盘点差异
                        if (validateExistRecord(dobj)) {
                            addErrorMessage(be, ResManager.loadKDString("盘点记录已生成过盘点差异。", "FaInventoryDifferSavePlugin_0", "fi-fa-opplugin", new Object[0]));
                        }
                    }
                    // 盘点差异分录行不能为空
                    DynamicObjectCollection dynamicObjectCollection = dobj.getDynamicObjectCollection("fa_invdiffererentry");
                    if (dynamicObjectCollection.size() == 0) {
                        addErrorMessage(be, ResManager.loadKDString("盘点差异分录行不能为空。", "FaInventoryDifferSavePlugin_1", "fi-fa-opplugin", new Object[0]));
                    } else {
                        // 分录中的盘点记录须已审核
                        List<Long> recordsIds = new ArrayList<>();
                        // Collects each entry's record id. The query below returns only those
                        // records whose bill state is not C, so any row it yields names a record
                        // that blocks the save.
                        dynamicObjectCollection.forEach(r -> recordsIds.add(r.getLong("inventoryrecord.id")));
                        List<QFilter> qFilters = new ArrayList<>();
                        qFilters.add(new QFilter("id", "in", recordsIds)
                                .and("billstate", "!=", "C"));
                        DynamicObjectCollection collection = QueryServiceHelper.query("fa_inventory_record", "number", qFilters.toArray(new QFilter[0]));
                        List<String> numbers = collection.stream().map(obj -> obj.getString("number")).collect(Collectors.toList());
                        if (!numbers.isEmpty()) {
                            // The asset numbers of all unaudited records go into a single message
                            // for this bill.
                            addErrorMessage(be, ResManager.loadKDString("存在资产编码为%s的盘点记录未审核。", "FaInventoryDifferSavePlugin_2", "fi-fa-opplugin", new Object[]{numbers}));
                        }
                    }

                    // 校验分录行是否有非叶子节点的增减方式
                    for (DynamicObject entry : dynamicObjectCollection) {
                        // This loop runs even when the bill already failed an earlier check, so
                        // one bill can collect several messages. Each non-leaf entry adds its own
                        // copy of this message, and an entry with no change mode passes.
                        DynamicObject changemode = entry.getDynamicObject("changemode");
                        if (null != changemode && !changemode.getBoolean("isleaf")) {
                            addErrorMessage(be, ResManager.loadKDString("盘点差异分录行增减方式不能选择非叶子节点。", "FaInventoryDifferSavePlugin_3", "fi-fa-opplugin", new Object[0]));
                        }
                    }
                }
            }
        });
    }

    /**
     * 校验分录中的盘点记录是否已生成过盘点差异
     */
    public boolean validateExistRecord(DynamicObject dobj) {
        // Returns true when any stored difference bill has an entry that points at one of this
        // bill's records. loadSingle with the entry filter returns one matching bill or null. A
        // bill that loads with at least one entry counts as a hit.
        DynamicObjectCollection dyns = dobj.getDynamicObjectCollection("fa_invdiffererentry");
        List<Long> recordsIds = new ArrayList<>();
        dyns.forEach(r -> recordsIds.add(r.getLong("inventoryrecord.id")));
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("fa_invdiffererentry.inventoryrecord", "in", recordsIds));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("fa_invdiffer", "fa_invdiffererentry", qFilters.toArray(new QFilter[0]));
        if (dynamicObject != null && dynamicObject.getDynamicObjectCollection("fa_invdiffererentry").size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 盘点差异的资产数量置为1
        DynamicObject[] bills = e.getDataEntities();
        if (bills.length == 0) {
            return;
        }

        for (DynamicObject dyn : bills) {
            // Applies to every bill in the operation, new or already stored, before it is saved.
            dyn.set("assetqty", 1);
        }


    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs after the bills have been written. At that point only the bills that came in as new
        // still report fromDatabase as false and update their records.
        super.endOperationTransaction(e);
        // 新增时更新分录中盘点记录的盘点状态
        for (DynamicObject dyn : e.getDataEntities()) {
            boolean fromDatabase = dyn.getDataEntityState().getFromDatabase();
            if (!fromDatabase) {
                DynamicObjectCollection dynamicObjects = dyn.getDynamicObjectCollection("fa_invdiffererentry");
                // A set, so a record referenced by several entries is loaded and updated once.
                Set recordsIds = new HashSet<>();
                for (DynamicObject dynamicObject : dynamicObjects) {
                    recordsIds.add(dynamicObject.getLong("inventoryrecord.id"));
                }
                // Loads the full records by primary key through the entity's metadata. It then
                // sets their state to C and writes them back in one update call.
                DynamicObject[] loads = BusinessDataServiceHelper.load(recordsIds.toArray(), MetadataServiceHelper.getDataEntityType("fa_inventory_record"));
                Arrays.stream(loads).forEach(r -> r.set("inventorystate", "C"));
                SaveServiceHelper.update(loads);
            }
        }

    }


}

/*
 * Checks and completes imported inventory records before they are saved. Each incoming record is
 * matched with the stored record of the same id, and a stored audited record or a negative count
 * raises a message. In the transaction step the inventory scope of each record's task supplies the
 * scheme entry. Asset identity fields and book quantity are copied from the stored record, and
 * then the difference is recomputed and the states reset. The counter and time are stamped only
 * for records never counted. The validator and the transaction step each query the stored records
 * through getRecordMap.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.ContextUtil;

/**
 * 盘点记录保存插件，实体编码: fa_inventory_record
 */
public class FaInventoryRecordSavePlugin extends AbstractOperationServicePlugIn {

   /**
    * The audit check reads the bill state of the stored copy, not the imported one. A record with
    * no stored copy can only fail the count check.
    */
   @Override
   public void onAddValidators(final AddValidatorsEventArgs e) {
      super.onAddValidators(e);
      e.addValidator(new AbstractValidator() {
         @Override
         public void validate() {
            DynamicObject[] bills = e.getDataEntities();
            if (bills.length == 0) {
               return;
            }
            Map<Long, DynamicObject> recordMap = getRecordMap(bills);

            for (ExtendedDataEntity dataEntity : this.dataEntities) {
               DynamicObject bill = dataEntity.getDataEntity();
               long pkId = bill.getLong("id");
               DynamicObject dyn = recordMap.get(pkId);
               if (dyn != null && "C".equals(dyn.getString("billstate"))) {
                  this.addMessage(dataEntity, ResManager.loadKDString("已审核的盘点记录不允许导入。", "FaInventoryRecordSavePlugin_0", "fi-fa-opplugin", new Object[0]));
               }
               // The count is read as an int: -1 is flagged and 0 passes. Messages are attached
               // per record, so one record can receive both.
               int inventoryquantity = bill.getInt("inventoryquantity");
               if (inventoryquantity < 0) {
                  this.addMessage(dataEntity, ResManager.loadKDString("盘点数量小于零不允许导入。", "FaInventoryRecordSavePlugin_1", "fi-fa-opplugin", new Object[0]));
               }
            }
         }
      });
   }

   @Override
   public void beginOperationTransaction(BeginOperationTransactionArgs e) {
      DynamicObject[] bills = e.getDataEntities();
      if (bills.length == 0) {
         return;
      }
      String select = String.join(",", "id", "assetunit", "inventschemeentry");
      Date now = new Date();
      Map<Long, DynamicObject> recordMap = getRecordMap(bills);
      // Distinct scope ids across all bills, so the scope query runs once for the batch.
      Set scopeIds = new HashSet(bills.length);
      for (DynamicObject bill : bills) {
         scopeIds.add(bill.get("inventorytask.inventsscopeid_id"));
      }
      QFilter[] filters = new QFilter("id", "in", scopeIds).toArray();
      // Reads only id, assetunit and inventschemeentry. The rows are then indexed by id, so each
      // bill can find its scope by the task's scope id.
      DynamicObjectCollection scopes = QueryServiceHelper.query("fa_inventory_sope", select, filters);
      // key : 盘点范围id -> 盘点范围
      Map<Object, DynamicObject> scopeMap = new HashMap<>();
      for (DynamicObject scope : scopes) {
         scopeMap.put(scope.get("id"), scope);
      }
      // Each bill needs a matching scope. When a stored record exists, the asset fields below are
      // copied from it over the imported values, so only the count and the fields not copied
      // come from the import.
      for (DynamicObject bill : bills) {
         long pkId = bill.getLong("id");
         Object scopeId = bill.get("inventorytask.inventsscopeid_id");
         DynamicObject scope = scopeMap.get(scopeId);
         // The scope's scheme entry is written to the record as inventschemeentry_id further down.
         Object inventschemeentry = scope.get("inventschemeentry");
         DynamicObject oldBill = recordMap.get(pkId);
         if (oldBill != null) {
            // 原卡片ID
            bill.set("realcard", oldBill.get("realcard"));
            // 资产编码
            bill.set("number", oldBill.get("number"));
            // 条形码
            bill.set("barcode", oldBill.get("barcode"));
            // 资产名称
            bill.set("name", oldBill.get("name"));
            // 规格型号
            bill.set("model", oldBill.get("model"));
            // 账面数量
            bill.set("bookquantity", oldBill.get("bookquantity"));
            // 计量单位
            bill.set("unit", oldBill.get("unit"));
         }
         // 差异数量
         BigDecimal inventoryquantity = bill.getBigDecimal("inventoryquantity");
         // bookquantity has just been replaced by the stored value, if any. So the difference is imported
         // count minus stored book quantity; for example, 5 counted against 4 on book gives 1.
         BigDecimal bookQuantity = bill.getBigDecimal("bookquantity");
         bill.set("difference", inventoryquantity.subtract(bookQuantity));
         // 盘点状态
         bill.set("inventorystate", "A");
         // 盘点附表ID
         bill.set("inventschemeentry_id", inventschemeentry);
         // An imported bill state of C is kept; any other value, for example B, becomes A.
         if (!"C".equals(bill.getString("billstate"))) {
            bill.set("billstate", "A");
         }
         // No stored record or an empty stored inventory user means the asset was never counted.
         // Only then are the user and time stamped; otherwise the earlier counting way is kept.
         if (oldBill == null || oldBill.get("inventoryuser") == null) {
            //尚未盘点过时，盘点人更新为当前登录人，盘点时间更新为当前系统时间
            bill.set("inventoryuser_id", ContextUtil.getUserId());
            // All bills in the batch share the one timestamp taken before the loop.
            bill.set("inventorytime", now);
         } else {
            //已盘点过时，沿用之前的盘点方式
            String way = oldBill.getString("inventoryway");
            // The earlier way is carried over, while the user and time keep their imported values.
            bill.set("inventoryway", way);
         }
      }
   }

   /**
    * Loads the stored inventory records whose ids match the given bills, keyed by id. Rows
    * imported for the first time have no stored record and are absent from the map, so callers get
    * null for them. The column list covers the stored state the validator reads and the fields the
    * transaction step copies.
    */
   private Map<Long, DynamicObject> getRecordMap(DynamicObject[] bills) {
      // Collects the bills' own primary keys; duplicate ids collapse into one.
      Set<Object> taskIdSet = Stream.of(bills).map(v -> v.get("id")).collect(Collectors.toSet());
      String select = String.join(",", "id", "realcard", "barcode", "inventorystate", "inventorytask", "billstate",
            "inventoryquantity", "number", "name", "unit", "model", "bookquantity", "inventoryuser", "inventoryway");
      QFilter[] filters = new QFilter("id", "in", taskIdSet).toArray();
      DynamicObject[] existRecords = BusinessDataServiceHelper.load(
            "fa_inventory_record", select, filters);
      Map<Long, DynamicObject> recordMap = new HashMap<>(existRecords.length);
      for (DynamicObject existRecord : existRecords) {
         recordMap.put(existRecord.getLong("id"), existRecord);
      }
      return recordMap;
   }
}

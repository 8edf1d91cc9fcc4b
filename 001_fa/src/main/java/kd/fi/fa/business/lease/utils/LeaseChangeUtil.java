/*
 * Maintains the snapshot contract attached to each lease change bill and reads which contract
 * fields a change covers. updateChangeBakContract runs inside the operation's transaction: it
 * creates a snapshot for each bill that has none, and otherwise refreshes the existing snapshot
 * from the original contract. getAftContractForValidate builds the same refreshed view in memory
 * for validators, without saving it. deleteChangeBakContract removes the snapshots.
 * updateChangeBakContract and getAftContractForValidate share loadContracts, which batch-loads the
 * original and snapshot contracts keyed by id.
 */
package kd.fi.fa.business.lease.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.lease.backup.LeaseContractBackupUtils;

/**
 * 租赁变更单工具：快照合同（changebakcontract）维护、变更项解析
 * <p>
 * 快照合同是原合同的一份备份（isbak），承载变更后的值；变更项（changeitems）的编码即合同字段标识。
 */
public class LeaseChangeUtil {

    /**
     * Entity number used both for loading contracts and for deleting snapshots.
     */
    private static final String CONTRACT = "fa_lease_contract";

    /**
     * 影响付款计划的变更项
     */
    private static final Set<String> PAY_PLAN_FIELDS = new HashSet<>(Arrays.asList("payruleentryentity", "leaseenddate"));

    /**
     * 变更项对应的合同字段
     */
    public static Set<String> getChangeFields(DynamicObject bill) {
        // A LinkedHashSet keeps the change items in entry order and drops duplicate numbers. Items
        // without base data are skipped. A new mutable set is returned on each call, and
        // isEffectPayPlan relies on that to narrow it in place.
        Set<String> fields = new LinkedHashSet<>();
        for (DynamicObject item : bill.getDynamicObjectCollection("changeitems")) {
            DynamicObject changeItem = item.getDynamicObject("fbasedataid");
            if (changeItem != null) {
                fields.add(changeItem.getString("number"));
            }
        }
        return fields;
    }

    /**
     * 是否影响付款计划（变更了付款规则或租赁终止日）
     */
    public static boolean isEffectPayPlan(DynamicObject bill) {
        Set<String> fields = getChangeFields(bill);
        // The retainAll call leaves only the intersection with the pay-plan fields. For example,
        // the set {leaseenddate, name} becomes {leaseenddate}, so the method returns true.
        fields.retainAll(PAY_PLAN_FIELDS);
        return !fields.isEmpty();
    }

    /**
     * 创建/更新快照合同：没有快照时按原合同备份一份；已有快照时，变更项以外的字段取原合同的最新值
     */
    public static void updateChangeBakContract(OperateOption option, BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        // All bills share one load, so a bill's original contract and its snapshot come from the
        // same map.
        Map<Long, DynamicObject> contractMap = loadContracts(bills);
        for (DynamicObject bill : bills) {
            DynamicObject oriContract = contractMap.get(bill.getLong("leasecontract.id"));
            DynamicObject bak = bill.getDynamicObject("changebakcontract");
            // A snapshot reference whose contract did not load is treated the same as having no
            // snapshot, and a fresh backup is made.
            DynamicObject bakContract = bak == null ? null : contractMap.get(bak.getLong("id"));
            if (bakContract == null) {
                bakContract = LeaseContractBackupUtils.backup(oriContract);
            } else {
                // An existing snapshot is refreshed and saved here. A new backup is only assigned
                // to the bill.
                refreshUnchangedFields(oriContract, bakContract, getChangeFields(bill));
                SaveServiceHelper.save(new DynamicObject[]{bakContract});
            }
            // Pointing the bill at the snapshot is what later lets deleteChangeBakContract and the
            // next update find it.
            bill.set("changebakcontract", bakContract);
        }
    }

    /**
     * 快照中变更项以外的字段（不含主键、主档、备份标识）取原合同的值
     */
    private static void refreshUnchangedFields(DynamicObject oriContract, DynamicObject bakContract, Set<String> changeFields) {
        Map<String, Object> changed = new HashMap<>();
        // The changed values are captured before copyContent overwrites them. The containsProperty
        // filter ignores change-item numbers that are not fields of the contract.
        changeFields.stream().filter(bakContract::containsProperty).forEach(f -> changed.put(f, bakContract.get(f)));
        LeaseContractBackupUtils.copyContent(oriContract, bakContract);
        // Sets the flag explicitly after copying from the original, so the snapshot stays marked
        // as a backup whatever copyContent carried over.
        bakContract.set("isbak", Boolean.TRUE);
        // Restoring the captured values last makes the changed fields win over the original's
        // current values.
        changed.forEach(bakContract::set);
    }

    /**
     * 校验用的变更后合同：本批第一张变更单的快照合同，按原合同刷新变更项以外的字段（不保存）
     */
    public static DynamicObject getAftContractForValidate(OperateOption option, AddValidatorsEventArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        // Returns null when there are no bills or when the first bill has no snapshot. Later bills
        // in the batch are never looked at.
        if (bills == null || bills.length == 0 || bills[0].getDynamicObject("changebakcontract") == null) {
            return null;
        }
        DynamicObject bill = bills[0];
        Map<Long, DynamicObject> contractMap = loadContracts(new DynamicObject[]{bill});
        DynamicObject bakContract = contractMap.get(bill.getLong("changebakcontract.id"));
        DynamicObject oriContract = contractMap.get(bill.getLong("leasecontract.id"));
        if (bakContract != null && oriContract != null) {
            // The loaded snapshot is changed only in memory. If either contract failed to load,
            // the snapshot is returned unrefreshed or null.
            refreshUnchangedFields(oriContract, bakContract, getChangeFields(bill));
        }
        return bakContract;
    }

    /**
     * 删除快照合同
     */
    public static void deleteChangeBakContract(DynamicObject[] bills) {
        List<Long> ids = Arrays.stream(bills).map(v -> v.getDynamicObject("changebakcontract"))
                .filter(v -> v != null).map(v -> v.getLong("id")).collect(Collectors.toList());
        if (!ids.isEmpty()) {
            // The isbak filter means this call deletes only contracts marked as backups, even if a
            // bill refers to a regular contract.
            DeleteServiceHelper.delete(CONTRACT, new QFilter[]{new QFilter("id", "in", ids), new QFilter("isbak", "=", Boolean.TRUE)});
        }
    }

    private static Map<Long, DynamicObject> loadContracts(DynamicObject[] bills) {
        // A set collapses contracts shared by several bills. Its capacity allows for up to two ids
        // per bill.
        Set<Object> ids = new HashSet<>(bills.length * 2);
        for (DynamicObject bill : bills) {
            ids.add(bill.getLong("leasecontract.id"));
            if (bill.getDynamicObject("changebakcontract") != null) {
                ids.add(bill.getLong("changebakcontract.id"));
            }
        }
        return Arrays.stream(BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(CONTRACT)))
                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
    }
}

/*
 * Writes fixed-asset change records and report mediate data while an operation's transaction runs.
 * The static maps and set decide which bill entities take part. beforeExecuteOperationTransaction
 * must run first: for entities in entity4TaxBusy it sets isTaxDepre from the tax depreciation
 * switch. When that flag is true, both transaction hooks skip all work, including their superclass
 * calls. Otherwise, at audit, beginOperationTransaction generates period-based change records.
 * endOperationTransaction then writes change records for save, submit, audit, unaudit and delete,
 * records report mediate data on audit and deletes it on unaudit.
 */
package kd.fi.fa.business.busyrecord;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.busyrecord.utils.BusyChgRecordUtils;
import kd.fi.fa.business.busyrecord.utils.PeriodBusyChgUtils;
import kd.fi.fa.business.utils.FaRptMediateUtil;

/**
 * 资产卡片，通过该插件来服务插件来进行处业务发生变动的行为和卡片生成实时数据；
 */
public class AbstractBusyRecordServicePlugin extends AbstractOperationServicePlugIn {
    /**
     * Maps a bill entity name to an entry name. Only the keys are read here, to decide whether
     * genPeriodBusyChgRecord does anything.
     */
    public static final Map<String, String> entity2Entry4PeriodchgMap;
    /**
     * Bills that get change records in endOperationTransaction but no period-based records at
     * audit.
     */
    public static final Map<String, String> entity2Entry4BusyChgRecordSpecilBillMap;
    /**
     * Union of the two maps above, so a bill added to either must also end up here. Capacity 8
     * with load factor 1 fits the current eight keys without resizing.
     */
    public static final Map<String, String> entity2Entry4BusyChgRecordMap;

    /**
     * Entities whose batches are checked against the tax depreciation switch. The two card
     * entities here take no part in either map, so they only affect the flag and the validator.
     */
    public static final Set<String> entity4TaxBusy;

    /**
     * Stays false for entities outside entity4TaxBusy. It is set per plugin instance before the
     * transaction hooks read it.
     */
    protected boolean isTaxDepre = false;

    static {
        entity2Entry4PeriodchgMap = new HashMap<>(6, 1f);
        entity2Entry4PeriodchgMap.put("fa_change_dept", "fieldentry");
        entity2Entry4PeriodchgMap.put("fa_clearbill", "detail_entry");
        entity2Entry4PeriodchgMap.put("fa_asset_devalue",
                "changebillentry");
        entity2Entry4PeriodchgMap.put("fa_assetsplitbill", "assetsplitentry");
        entity2Entry4PeriodchgMap.put("fa_mergebill", "inentryentity");
        entity2Entry4PeriodchgMap.put("fa_restartrealbill", "restartentity");

        entity2Entry4BusyChgRecordSpecilBillMap = new HashMap<>(2, 1f);
        entity2Entry4BusyChgRecordSpecilBillMap.put("fa_depreadjustbill", "entryentity");
        entity2Entry4BusyChgRecordSpecilBillMap.put("fa_dispatch", "dispatchentry");

        entity2Entry4BusyChgRecordMap = new HashMap<>(8, 1f);
        // If a key were in both source maps, the special-bill entry would win because it is put
        // last. At present the two maps share no key.
        entity2Entry4BusyChgRecordMap.putAll(entity2Entry4PeriodchgMap);
        entity2Entry4BusyChgRecordMap.putAll(entity2Entry4BusyChgRecordSpecilBillMap);

        entity4TaxBusy = new HashSet<>(5, 1f);
        entity4TaxBusy.add("fa_change_dept");
        entity4TaxBusy.add("fa_clearbill");
        entity4TaxBusy.add("fa_assetsplitbill");
        entity4TaxBusy.add("fa_mergebill");
        entity4TaxBusy.add("fa_restartrealbill");
        entity4TaxBusy.add("fa_card_fin");
        entity4TaxBusy.add("fa_initcard_fin");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields are added to the loaded properties so they are present on the data entities
        // passed to the later hooks and helpers.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("createtime");
        fieldKeys.add("modifytime");
        fieldKeys.add("auditdate");
        fieldKeys.add("taxbusy");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FinTaxBusyValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String entityName = super.billEntityType.getName();
        // Only tax-related entities query the switch. For any other bill the flag keeps its false
        // default, so records are always generated.
        if (entity4TaxBusy.contains(entityName)) {
            this.isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(e.getDataEntities());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // When the tax depreciation switch applies, even the superclass hook is skipped, not just
        // the record generation.
        if (!isTaxDepre) {
            super.beginOperationTransaction(e);
            genPeriodBusyChgRecord(e);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if (!isTaxDepre) {
            super.endOperationTransaction(e);
            genBusyChgRecord(e);
            String operationKey = e.getOperationKey();
            String billName = super.billEntityType.getName();
            // Exact, case-sensitive match here, unlike the equalsIgnoreCase checks in
            // genBusyChgRecord. So "Audit" would write change records but no mediate data.
            if ("audit".equals(operationKey)) {
                // 生成新的报表中间表数据
                FaRptMediateUtil.record(billName, e.getDataEntities());
            } else if ("unaudit".equals(operationKey)) {
                // 删除新的中转表数据
                FaRptMediateUtil.deleteByUnaudit(billName, e.getDataEntities());
            }
        }
    }

    /**
     * 生成基于期间的设备变动记录
     * 
     * @param e 操作事务开始参数
     */
    private void genPeriodBusyChgRecord(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] bills = e.getDataEntities();
        // A null or empty batch produces no period records.
        if (bills == null || bills.length == 0) {
            return;
        }

        String entityName = super.billEntityType.getName();
        if (!entity2Entry4PeriodchgMap.containsKey(entityName)) {
            return;
        }

        // Only audit generates period records here. Every other operation, unaudit included,
        // passes through with no period-based work.
        if (operationKey.equalsIgnoreCase("audit")) {
            PeriodBusyChgUtils.genPeriodBusyChgRecord(entityName, bills);
        }
    }

    /**
     * 生成变动记录
     * 
     * @param e 操作事务结束参数
     */
    private void genBusyChgRecord(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] bills = e.getDataEntities();
        if (bills == null || bills.length == 0) {
            return;
        }

        String entityName = super.billEntityType.getName();
        if (!entity2Entry4BusyChgRecordMap.containsKey(entityName)) {
            return;
        }

        // 保存和提交，增加设备变动记录和更新设备信息；
        if (operationKey.equalsIgnoreCase("save") || operationKey.equalsIgnoreCase("submit")) {
            BusyChgRecordUtils.busyChgRecord4SaveUpdate(entityName, bills);
        } else if (operationKey.equalsIgnoreCase("audit") || operationKey.equalsIgnoreCase("unaudit")) {
            BusyChgRecordUtils.busyChgRecord4AuditOp(entityName, bills);
        } else if (operationKey.equalsIgnoreCase("delete")) {
            BusyChgRecordUtils.busyChgRecord4DeleteOp(entityName, bills);
        }
    }
}

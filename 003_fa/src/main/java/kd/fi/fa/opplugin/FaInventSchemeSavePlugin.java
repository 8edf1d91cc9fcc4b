/*
 * Saves an asset inventory scheme together with its task-split rule rows. Validation refuses
 * closed schemes (billstate C) and any entry that has both a blank task rule and no responsible
 * person. At the start of the transaction, each scheme gets status C and billstate A, entries with
 * task status Z move to A, and rule rows are created or filled from the responsible person and
 * linked to the scheme id. After the transaction, the entries and rule rows are reloaded as
 * fa_inventory_sope and fa_inventory_task objects, blank rule numbers are filled in, and both sets
 * are saved again.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 资产盘点方案保存插件
 */
public class FaInventSchemeSavePlugin extends AbstractOperationServicePlugIn {

    /**
     * Highest rule number handed out by this plugin instance; refreshBaseData starts above it so
     * that a later call on the same instance does not reuse a number.
     */
    private long lastRuleNumber;

    /**
     * 业务校验
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (final ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    // A closed scheme gets one error, and its entries are not checked at all.
                    if ("C".equals(bill.getString("billstate"))) {
                        addMessage(dataEntity, ResManager.loadKDString("方案已关闭，不能修改。", "FaInventSchemeSavePlugin_0", "fi-fa-opplugin"), ErrorLevel.Error);
                    } else {
                        Map<Object, Set<Object>> orgCat = new HashMap<>();
                        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
                        for (DynamicObject entry : entries) {
                            Object orgid = entry.get("assetunit_id");
                            if (!orgCat.containsKey(orgid)) {
                                orgCat.put(orgid, new HashSet<Object>());
                            }
                            Set<Object> catSet = orgCat.get(orgid);
                            String taskrule = entry.get("taskrule") == null ? "" : entry.get("taskrule").toString();
                            Long chargeperson = entry.getLong("chargeperson_id");
                            // A chargeperson_id of 0 means no person is set; each offending entry
                            // adds its own message, so one bill can collect several.
                            if (StringUtils.isBlank(taskrule) && chargeperson == 0) {
                                addMessage(dataEntity, ResManager.loadKDString("任务拆分规则和组织负责人不能同时为空。", "FaInventSchemeSavePlugin_1", "fi-fa-opplugin"));
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Runs after beginOperationTransaction, where setRuleRow has already stamped every
            // rule row with its scheme id.
            refreshBaseData(dataEntity);
        }
    }

    // 重新加载并保存分录和拆分规则，规则编号为空时补齐
    void refreshBaseData(DynamicObject dataEntity) {
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
        List<Object> entryPKList = new ArrayList<>();
        List<Object> rulePKList = new ArrayList<>();

        for (DynamicObject entry : entries) {
            entryPKList.add(entry.getPkValue());
            DynamicObjectCollection ruleEntries = entry.getDynamicObjectCollection("splitdetailentity");
            for (DynamicObject ruleEntry : ruleEntries) {
                rulePKList.add(ruleEntry.getPkValue());
            }
        }
        // Entries are loaded again through the fa_inventory_sope type by the same primary keys and
        // saved as that type; nothing is changed on them here.
        if(entryPKList.size() > 0){
            Object[] entryPKArray = entryPKList.toArray(new Object[entryPKList.size()]);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fa_inventory_sope");
            DynamicObject[] entrys = BusinessDataServiceHelper.load(entryPKArray, dataEntityType);
            if (entrys.length > 0) {
                SaveServiceHelper.save(entrys);
            }
        }

        if(rulePKList.size() > 0){
            Object[] rulePKArray = rulePKList.toArray(new Object[rulePKList.size()]);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fa_inventory_task");
            DynamicObject[] rules = BusinessDataServiceHelper.load(rulePKArray, dataEntityType);
            // The starting number is the current millisecond count times 100000, or lastRuleNumber
            // if that is higher, and it is incremented for each blank rule. Example: at 1000 ms
            // with lastRuleNumber 0, the start is 100000000 and two blank rules get 100000001 and
            // 100000002; a second call in the same millisecond then starts from 100000002.
            long currentTimeMillis = Math.max(System.currentTimeMillis() * 100000L, lastRuleNumber);
            for (DynamicObject rule : rules) {
                if (StringUtils.isEmpty(rule.getString("number"))) {
                    rule.set("number", ++currentTimeMillis + "");
                }
            }
            // Stored even when no rule was blank, in which case it keeps the starting value.
            lastRuleNumber = currentTimeMillis;
            if (rules.length > 0) {
                SaveServiceHelper.save(rules);
            }
        }
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Every scheme gets status C and billstate A; schemes in billstate C never reach this
            // point because the validator refuses them.
            dataEntity.set("status", "C");
            dataEntity.set("billstate", "A");
            //校验任务状态，设置方案状态为生效
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                if ("Z".equals(entry.getString("taskstatus"))) {
                    entry.set("taskstatus", "A");
                }
            }

            //拆分规则行与方案关联 组织负责人赋值
            setRuleRow(dataEntity);
        }
    }

    private void setRuleRow(DynamicObject dataEntity) {
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            DynamicObjectCollection ruleEntries = entry.getDynamicObjectCollection("splitdetailentity");
            String taskRule = entry.getString("taskrule");
            // Only entries without a task rule take a rule row from the responsible person. An
            // empty list gets one new row with entry status A; otherwise the first existing row's
            // inventperson is overwritten. Entries with no person are left as they are.
            if (StringUtils.isEmpty(taskRule)) {
                DynamicObject person = entry.getDynamicObject("chargeperson");
                if (person != null) {
                    if (ruleEntries.size() == 0) {
                        DynamicObject ruleEntry = ruleEntries.addNew();
                        ruleEntry.set("inventperson", person);
                        ruleEntry.set("entrystatus", "A");
                    } else {
                        ruleEntries.get(0).set("inventperson", person);
                    }
                }
            }
            for (DynamicObject ruleEntry : ruleEntries) {
                // 规则分录上记录方案
                ruleEntry.set("inventschemeid", dataEntity.getLong("id"));
            }
        }

    }

}

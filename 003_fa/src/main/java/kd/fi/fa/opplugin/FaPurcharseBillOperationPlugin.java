/*
 * Operation plugin for the purchase-to-asset bill that loads extra fields, adds validators and
 * fills amounts and currencies before the operation transaction. On unaudit, the inline validator
 * rejects bills traced to existing real asset cards. On audit and save, it applies the
 * single-main-line rule from FaPurchaseCompleteBuildUtils. FaUseDeptCheckValidator and
 * FaPurchaseBillMaterialAndProductLineValidator are registered as well. Before the transaction,
 * every entry's total is recomputed. On save only, a default main line is set, and missing
 * currencies are resolved per org from the main asset book, falling back to the accounting system
 * base table.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.validator.FaPurchaseBillMaterialAndProductLineValidator;

public class FaPurcharseBillOperationPlugin extends AbstractOperationServicePlugIn{


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Registers the header and entry fields that the validators and transaction steps below
        // read or write, so they are loaded with the bills.
        List<String> fieldKeies = e.getFieldKeys();
        fieldKeies.add("sourcebillsign");
        fieldKeies.add("assetsentry");
        fieldKeies.add("totalamount");
        fieldKeies.add("notaxamount");
        fieldKeies.add("taxamount");
        fieldKeies.add("buildway");
        fieldKeies.add("ismainline");
        fieldKeies.add("basecurrency");
        fieldKeies.add("purchasecurrency");

        fieldKeies.add("handleorg");
        fieldKeies.add("mgtdept");
        fieldKeies.add(Fa.dot("assetsentry","currency"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator(){

            @Override
            public void validate() {
                String operateKey = this.getOperateKey();
                // For each bill, looks up the bills tracked downstream from it and tests whether
                // any of the found real card ids still exist; if so, the unaudit is refused.
                if("unaudit".equals(this.getOperateKey())){
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                        DynamicObjectCollection assetsentry = (DynamicObjectCollection) extendedDataEntity.getValue("assetsentry");
                        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("fa_purchasebill", new Long[]{(Long)extendedDataEntity.getValue("id")});
                        HashSet<Long> cardIds = targetBills.get("fa_card_real");
                        boolean isExist = QueryServiceHelper.exists("fa_card_real", new QFilter[]{new QFilter("id", QCP.in, cardIds)});
                        if(isExist){
                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("采购转固单已经生成实物卡片，反审核失败", "FaPurcharseBillOperationPlugin_0","fi-fa-opplugin", new Object[0]));
                        }
                    }
                }
                // Save and audit share the main-line check; submit runs the same check in
                // FaPurchasebillSubmitOp.
                if("audit".equals(operateKey) || "save".equals(operateKey)) {
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                        DynamicObject purchaseBill = extendedDataEntity.getDataEntity();
                        String msg = FaPurchaseCompleteBuildUtils.checkAndMainLine(purchaseBill);
                        if(msg != null) {
                            addErrorMessage(extendedDataEntity, msg);
                        }
                    }
                }
            }
        });
        e.addValidator(new FaUseDeptCheckValidator());
        e.addValidator(new FaPurchaseBillMaterialAndProductLineValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 总金额字段取值为不含税金额+税额
        String operationKey = e.getOperationKey();
        for (DynamicObject dyn : dataEntities) {
            DynamicObjectCollection dynColl = dyn.getDynamicObjectCollection("assetsentry");
            // Runs for every operation key, not only save. totalamount is always overwritten with
            // notaxamount plus taxamount, e.g. 1000 + 130 gives 1130, so any entered total is
            // replaced.
            dynColl.forEach(action-> action.set("totalamount",action.getBigDecimal("notaxamount").add(action.getBigDecimal("taxamount"))));
        }
        // Main-line defaulting and currency filling happen only on save.
        if("save".equals(operationKey)){
            for (DynamicObject dyn : dataEntities) {
                FaPurchaseCompleteBuildUtils.setDefaultMainLine(dyn);
            }
            processBaseCurrency(dataEntities);
        }
    }

    /**
     * Bills that already have a base currency only get purchasecurrency copied from it when empty.
     * Bills without one are grouped by org and resolved with one or two queries. The org's main
     * asset book is tried first, then the accounting system base for orgs still unresolved.
     */
    private void processBaseCurrency(DynamicObject[] dataEntities) {
        Set<Long> needQueryOrgIds = new HashSet<>(4);
        List<DynamicObject>data = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject baseCurrency = dataEntity.getDynamicObject("basecurrency");
            if(baseCurrency == null){
                needQueryOrgIds.add(dataEntity.getLong(Fa.id("org")));
                data.add(dataEntity);
            }else if(dataEntity.getDynamicObject("purchasecurrency") == null){
                dataEntity.set("purchasecurrency",baseCurrency);
            }
        }
        if(needQueryOrgIds.isEmpty()){
            return;
        }
        DynamicObjectCollection assetBooks = QueryServiceHelper.query(
                "fa_assetbook",
                Fa.comma("org","basecurrency"),
                new QFilter[]{new QFilter("org",QCP.in,needQueryOrgIds),new QFilter("ismainbook",QCP.equals,true)}
        );
        Map<Long,Long> orgId2CurrencyId = new HashMap<>(needQueryOrgIds.size());
        for (DynamicObject assetBook : assetBooks) {
            orgId2CurrencyId.put(assetBook.getLong("org"),assetBook.getLong("basecurrency"));
        }
        // A size mismatch means some orgs had no main asset book; only those orgs are queried in
        // the accounting system base table.
        if(orgId2CurrencyId.size() != needQueryOrgIds.size()){
            Set<Long> noAssetBookOrgIds =
                    needQueryOrgIds.stream().filter(v->!orgId2CurrencyId.containsKey(v)
                    ).collect(Collectors.toSet());
            DynamicObjectCollection accountSysBase = QueryServiceHelper.query(
                    "bd_accountingsys_base",
                    "baseacctorg, basecurrrency",
                    new QFilter[]{new QFilter("baseacctorg",QCP.in,noAssetBookOrgIds)}
            );
            for (DynamicObject account : accountSysBase) {
                orgId2CurrencyId.put(account.getLong("baseacctorg"),account.getLong("basecurrrency"));
            }
        }
        for (DynamicObject dataEntity : data) {
            long orgId = dataEntity.getLong(Fa.id("org"));
            // An org found in neither source leaves its bills unchanged, with an empty base
            // currency.
            if(orgId2CurrencyId.containsKey(orgId)){
                Long baseCurrencyId = orgId2CurrencyId.get(orgId);
                dataEntity.set(Fa.id("basecurrency"),baseCurrencyId);
                if(dataEntity.getDynamicObject("purchasecurrency") == null){
                    // Set only when empty, so a purchase currency entered by the user is kept.
                    dataEntity.set(Fa.id("purchasecurrency"),baseCurrencyId);
                }
                DynamicObjectCollection assetEntry = dataEntity.getDynamicObjectCollection("assetsentry");
                for (DynamicObject entry : assetEntry) {
                    // Each entry's currency is overwritten with the base currency, even if one was
                    // already set.
                    entry.set(Fa.id("currency"),baseCurrencyId);
                }
            }
        }
    }
}

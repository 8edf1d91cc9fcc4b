/*
 * Rejects asset bills and cards whose real cards appear on an fa_change_apply bill whose bizstatus
 * is "A". validate chooses, by entity key, which entry collection and card field to read. Each
 * check method collects card ids from every data entity, runs one query for matching change apply
 * entries, then walks the entities again and adds errors. Clear, split and merge bills skip all
 * checks when FinSwitchUtils.isTaxDepre4Busy is true; financial and initial financial cards skip
 * them when isTaxDepre4Fin is true.
 */
package kd.fi.fa.opplugin.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;

public class FaChangeApplyValidator extends AbstractValidator {

    @Override
    public void validate() {
        // True only for clear, split and merge bills; for those, the switch result can end
        // validation before any query runs.
        if(!"fa_card_fin".equals(this.entityKey) && !"fa_initcard_fin".equals(this.entityKey) && ("fa_clearbill".equals(this.entityKey) || "fa_assetsplitbill".equals(this.entityKey) || "fa_mergebill".equals(this.entityKey))){
           if(FinSwitchUtils.isTaxDepre4Busy(super.dataEntities)){
               return;
           }
        }
        // Financial and initial financial cards use the separate fin switch; a true result skips
        // the real card check below.
        if("fa_card_fin".equals(this.entityKey) || "fa_initcard_fin".equals(this.entityKey)){
            if(FinSwitchUtils.isTaxDepre4Fin(super.dataEntities)){
                return;
            }
        }
        // Entity keys without a case get no check.
        switch (this.entityKey){
            case "fa_clearbill":
                checkUnauditChangeApplyBill("detail_entry","realcard");
                break;
            case "fa_card_real":
                // 实物卡片校验
                checkUnauditChangeApplyBillOnRealCard(true);
                break;
            case "fa_card_fin":
                // 财务卡片反审核时校验
                if("unaudit".equals(this.getOperateKey())){
                    checkUnauditChangeApplyBillOnRealCard(false);
                    break;
                }
            case "fa_initcard_fin":
                // 财务卡片校验
                checkUnauditChangeApplyBillOnRealCard(false);
                break;
            case "fa_dispatch":
                checkUnauditChangeApplyBill("dispatchentry","realcard");
                break;
            // Incoming cards are read from inentryentity directly, while outgoing cards sit in a
            // sub-entry of the first incoming row. Each of the two checks can add its own error to
            // the same bill.
            case "fa_mergebill":
                checkUnauditChangeApplyBill("inentryentity","inrealcard");
                checkUnauditChangeApplyBillOnMerge("outentryentity","outrealcard");
                break;
            case "fa_asset_requisition":
                checkUnauditChangeApplyBill("entryentity","real_card");
                break;
            case "fa_asset_drawback":
                checkUnauditChangeApplyBill("assetdrawbackentry","realcard");
                break;
            case "fa_asset_transfer":
                checkUnauditChangeApplyBill("assettransferentry","realcard");
                break;
            case "fa_assetsplitbill":
                checkUnauditChangeApplyBill("assetsplitentry", "realcard");
                break;
            default:
                break;
        }

    }
    /**
     * Checks whole cards. When isRealCard is true, the data entity is itself a real card and its
     * own id is used; otherwise it is a financial card and the id comes from its realcard
     * reference. The message names the data entity's own number.
     */
    private void checkUnauditChangeApplyBillOnRealCard(boolean isRealCard) {
        List<Long> realCardIds = new ArrayList<>(dataEntities.length);
        for (final ExtendedDataEntity entity : dataEntities) {
            if(isRealCard){
                realCardIds.add(entity.getDataEntity().getLong("id"));
            }else{
                realCardIds.add(entity.getDataEntity().getDynamicObject("realcard").getLong("id"));
            }
        }
        QFilter qFilter0 = new QFilter("bizstatus", "=", "A");
        QFilter qFilter2 = new QFilter("main_changebillentry.realcard.id", "in", realCardIds);
        // One query covers the whole batch; the card id is aliased as realcardid so each result
        // row can be read by that name.
        final DynamicObjectCollection existRealCard = QueryServiceHelper.query("fa_change_apply", "main_changebillentry.realcard.id realcardid", new QFilter[] { qFilter0, qFilter2 });
        List<Long> existRealCardIds = new ArrayList<>();
        for (DynamicObject card:existRealCard) {
            existRealCardIds.add(card.getLong("realcardid"));
        }
        for (final ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject finCard = entity.getDataEntity();
            String sourceType = finCard.getString("sourcetype");
            // Synced cards are skipped only at this point, after their ids have already gone into
            // the query.
            if("SYNC".equals(sourceType)){
                continue;
            }
            Long id;
            if(isRealCard){
                id = entity.getDataEntity().getLong("id");
            }else{
                id = entity.getDataEntity().getDynamicObject("realcard").getLong("id");
            }
            if (existRealCardIds.contains(id)) {
                String msg = String.format(ResManager.loadKDString("资产“%1$s”存在未生成变更单的变更申请单。",
                        "FaChangeApplyValidator_1", "fi-fa-opplugin", new Object[0]),
                        entity.getDataEntity().getString("number"));
                addErrorMessage(entity, msg);
            }
        }
    }

    /**
     * Checks bill entries. It gathers the card held in realCardField for each row of
     * entryEntityKey across all bills, then queries the matching change apply entries once. Each
     * bill is flagged at most once, on its first matching row, with that row's card number. Rows
     * with no card are ignored.
     */
    private void checkUnauditChangeApplyBill(String entryEntityKey,String realCardField){
        List<Long> realCardIds = new ArrayList<>(dataEntities.length);
        for (final ExtendedDataEntity entity : dataEntities) {
            DynamicObjectCollection entry = entity.getDataEntity().getDynamicObjectCollection(entryEntityKey);
            for(DynamicObject entryItem:entry){
                DynamicObject entryRealCard = entryItem.getDynamicObject(realCardField);
                if(entryRealCard != null){
                    realCardIds.add(entryRealCard.getLong("id"));
                }
            }
        }
        // With no cards in the batch there is nothing to look up, so the method returns before
        // building an in filter from an empty list.
        if(realCardIds.isEmpty()){
            return;
        }
        QFilter qFilter0 = new QFilter("bizstatus", "=", "A");
        QFilter qFilter2 = new QFilter("main_changebillentry.realcard.id", "in", realCardIds);
        final DynamicObjectCollection existRealCard = QueryServiceHelper.query("fa_change_apply", "main_changebillentry.realcard.id realcardid", new QFilter[] { qFilter0, qFilter2 });
        List<Long> existRealCardIds = new ArrayList<>();
        for (DynamicObject card:existRealCard) {
            existRealCardIds.add(card.getLong("realcardid"));
        }
        ExtendedDataEntity[] entities = dataEntities;
        for (final ExtendedDataEntity entity : entities) {
            DynamicObjectCollection entry = entity.getDataEntity().getDynamicObjectCollection(entryEntityKey);
            for(DynamicObject entryItem:entry){
                    DynamicObject realCard = entryItem.getDynamicObject(realCardField);
                    if(realCard!=null && existRealCardIds.contains(realCard.getLong("id"))){
                        String msg = String.format(ResManager.loadKDString("资产“%1$s”存在未生成变更单的变更申请单。",
                                "FaChangeApplyValidator_1", "fi-fa-opplugin", new Object[0]),
                                entryItem.getDynamicObject(realCardField).getString("number"));
                        addErrorMessage(entity, msg);
                        // The break stops at the first matching row, so a bill with several
                        // affected cards reports only one of them.
                        break;
            }
        }
    }
    }

    /**
     * Runs the same check as checkUnauditChangeApplyBill, but on the outgoing cards of a merge
     * bill. These live in the entryEntityKey sub-entry of the first inentryentity row; later
     * incoming rows are not read. Each bill is flagged at most once, on its first matching
     * outgoing card.
     */
    private void checkUnauditChangeApplyBillOnMerge(String entryEntityKey,String realCardField){
        List<Long> realCardIds = new ArrayList<>(dataEntities.length);
        for (final ExtendedDataEntity entity : dataEntities) {
            //获取并入实物卡片的整行数据
            DynamicObjectCollection inrowentry = entity.getDataEntity().getDynamicObjectCollection("inentryentity");
            // Requires at least one incoming row, and only that first row's outgoing entries are
            // collected.
            DynamicObjectCollection entry = inrowentry.get(0).getDynamicObjectCollection(entryEntityKey);
            for(DynamicObject entryItem:entry){
                DynamicObject entryRealCard = entryItem.getDynamicObject(realCardField);
                if(entryRealCard != null){
                    realCardIds.add(entryRealCard.getLong("id"));
                }
            }
        }
        if(realCardIds.isEmpty()){
            return;
        }
        QFilter qFilter0 = new QFilter("bizstatus", "=", "A");
        QFilter qFilter2 = new QFilter("main_changebillentry.realcard.id", "in", realCardIds);
        final DynamicObjectCollection existRealCard = QueryServiceHelper.query("fa_change_apply", "main_changebillentry.realcard.id realcardid", new QFilter[] { qFilter0, qFilter2 });
        List<Long> existRealCardIds = new ArrayList<>();
        for (DynamicObject card:existRealCard) {
            existRealCardIds.add(card.getLong("realcardid"));
        }
        ExtendedDataEntity[] entities = dataEntities;
        for (final ExtendedDataEntity entity : entities) {
            //获取并入实物卡片的整行数据
            DynamicObjectCollection inrowentry = entity.getDataEntity().getDynamicObjectCollection("inentryentity");
            DynamicObjectCollection entry = inrowentry.get(0).getDynamicObjectCollection(entryEntityKey);
            for(DynamicObject entryItem:entry){
                DynamicObject realCard = entryItem.getDynamicObject(realCardField);
                boolean isExist = realCard != null && existRealCardIds.contains(realCard.getLong("id"));
                if(isExist){
                    String msg = String.format(ResManager.loadKDString("资产“%1$s”存在未生成变更单的变更申请单。",
                            "FaChangeApplyValidator_1", "fi-fa-opplugin", new Object[0]),
                            entryItem.getDynamicObject(realCardField).getString("number"));
                    addErrorMessage(entity, msg);
                    break;
                }
            }
        }
    }


}

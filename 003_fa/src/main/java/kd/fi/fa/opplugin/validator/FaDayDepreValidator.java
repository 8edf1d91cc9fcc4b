/*
 * Rejects split, merge, restart and dispatch bills that touch any asset whose financial card uses
 * daily depreciation. A static table maps each entity key to its entry collection and card field.
 * validate collects the org ids and real card master ids of every entry in the batch, and records
 * which bills reference each master id. One query then finds daily-depreciation financial cards
 * for those orgs and master ids, and each affected bill gets one message listing all its card
 * numbers.
 */
package kd.fi.fa.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

public class FaDayDepreValidator extends AbstractValidator {
    /**
     * Keyed by entity key; each value maps the entryName and realcardName markers to real property
     * names. "fa_mergebill_out" is not checked as an entity key of its own; it only holds the
     * outgoing-entry names used inside merge bills.
     */
    private static final Map<String, Map<String,String>> entity2Propertys = new HashMap<>(5,1);
    /**
     * These two constants are keys within each property map, not field names on any bill.
     */
    private static final String entryName = "enNm";
    private static final String realcardName = "reNm";
    static {
        Map<String,String> mergeInPropertys = new HashMap<>(2,1);
        mergeInPropertys.put(entryName, "inentryentity");
        mergeInPropertys.put(realcardName, "inrealcard");
        entity2Propertys.put("fa_mergebill", mergeInPropertys);
        Map<String,String> mergeoutPropertys = new HashMap<>(2,1);
        mergeoutPropertys.put(entryName, "outentryentity");
        mergeoutPropertys.put(realcardName, "outrealcard");
        entity2Propertys.put("fa_mergebill_out", mergeoutPropertys);
        Map<String,String> splitPropertys = new HashMap<>(2,1);
        splitPropertys.put(entryName,"assetsplitentry");
        splitPropertys.put(realcardName,"realcard");
        entity2Propertys.put("fa_assetsplitbill", splitPropertys);
        Map<String,String> reStartPropertys = new HashMap<>(2,1);
        reStartPropertys.put(entryName,"restartentity");
        reStartPropertys.put(realcardName,"realcard");
        entity2Propertys.put("fa_restartrealbill", reStartPropertys);
        Map<String,String> dispatchPropertys = new HashMap<>(2,1);
        dispatchPropertys.put(entryName,"dispatchentry");
        dispatchPropertys.put(realcardName,"realcard");
        entity2Propertys.put("fa_dispatch", dispatchPropertys);
    }

    @Override
    public void validate() {
        Set<Long> orgIdSet = new HashSet<>(10);
        Set<Long> realMasterIdSet = new HashSet<>(1000);
        Map<Long,Set<ExtendedDataEntity>> realMasterId2DataEntityMap = new HashMap<>(1000);
        String entityKey = this.entityKey;
        Map<String,String> propertysMap = entity2Propertys.get(entityKey);
        // Entity keys missing from the table are not checked at all.
        if(propertysMap == null){
            return;
        }

        for(ExtendedDataEntity entity : this.dataEntities)
        {
            DynamicObject dyn = entity.getDataEntity();
            Long orgId = dyn.getLong("org_id");
            orgIdSet.add(orgId);

            DynamicObjectCollection entryList = dyn.getDynamicObjectCollection(propertysMap.get(entryName));
            for (DynamicObject entryDyn : entryList) {
                // Merge bills nest their outgoing entries inside each incoming row, so the
                // incoming card and every outgoing card of that row are all collected.
                if(entityKey.equals("fa_mergebill")){
                    Long inMasterId = entryDyn.getLong(propertysMap.get(realcardName)+".masterid");
                    realMasterIdSet.add(inMasterId);
                    // When several bills share a master id, every one of them is kept, so the
                    // error for that card goes to each of those bills.
                    realMasterId2DataEntityMap.computeIfAbsent(inMasterId, k -> new HashSet<>()).add(entity);

                    Map<String,String> outPropertysMap = entity2Propertys.get("fa_mergebill_out");
                    DynamicObjectCollection outEntryList = entryDyn.getDynamicObjectCollection(outPropertysMap.get(entryName));
                    for(DynamicObject outEntryDyn:outEntryList){
                        Long outRealMasterId = outEntryDyn.getLong(outPropertysMap.get(realcardName)+".masterid");
                        realMasterIdSet.add(outRealMasterId);
                        realMasterId2DataEntityMap.computeIfAbsent(outRealMasterId, k -> new HashSet<>()).add(entity);
                    }
                }else {
                    Long realMasterId = entryDyn.getLong(propertysMap.get(realcardName)+".masterid");
                    realMasterIdSet.add(realMasterId);
                    realMasterId2DataEntityMap.computeIfAbsent(realMasterId, k -> new HashSet<>()).add(entity);
                }
            }
        }

        String selectFields = Fa.comma("org","realcardmasterid","number");
        // The org and master id sets are matched independently, not as pairs, and results are
        // later tied to bills by master id alone.
        QFilter[] filters=new QFilter[]{
                new QFilter("org", "in",orgIdSet.toArray()),
                new QFilter("realcardmasterid", "in", realMasterIdSet.toArray()),
                // 按日折旧
                new QFilter("depremethod.type", "=", "51")
        };

        DynamicObjectCollection finBills = QueryServiceHelper.query("fa_card_fin", selectFields, filters);
        if (finBills.size() == 0) {
            return;
        }
        // Numbers are gathered per bill in a set, so a card reached through several entries is
        // listed only once.
        Map<ExtendedDataEntity,Set<String>> dataEntity2NumberMap = new HashMap<>(finBills.size());
        for (DynamicObject finBill : finBills) {
            Long realCardMasterId = finBill.getLong("realcardmasterid");
            String number = finBill.getString("number");
            Set<ExtendedDataEntity> dataEntitySet = realMasterId2DataEntityMap.get(realCardMasterId);
            if(dataEntitySet == null){
                continue;
            }
            // Every bill that referenced this master id gets the number. For example, if bills B1
            // and B2 both hold master id 7, the card number found for 7 is added to both bills'
            // sets.
            for (ExtendedDataEntity dataEntity : dataEntitySet) {
            Set<String> numbers = dataEntity2NumberMap.get(dataEntity);
            if(numbers == null){
                numbers = new HashSet<>(200);
                dataEntity2NumberMap.put(dataEntity, numbers);
            }
            numbers.add(number);
            }
        }

        for(Map.Entry<ExtendedDataEntity,Set<String>> entity : dataEntity2NumberMap.entrySet())
        {
            // The set's toString renders the numbers in brackets separated by commas, such as
            // [C001, C002], in no fixed order.
            String msg=String.format(ResManager.loadKDString(
                    "暂不支持按日折旧方法卡片处理该业务，按日折旧卡片资产编码为%s。",
                    "FaDayDepreValidator_1", "fi-fa-opplugin", new Object[0]),
                    entity.getValue().toString());

            this.addErrorMessage(entity.getKey(), msg);
        }
    }
}

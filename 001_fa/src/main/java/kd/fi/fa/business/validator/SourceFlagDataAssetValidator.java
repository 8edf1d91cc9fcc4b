/*
 * Rejects business documents that reference asset cards created as data cards. For each data
 * entity it collects the header card's id, when a header field name is given, and the master ids
 * of cards on the named entry rows. It then runs one query over fa_card_real for every collected
 * id whose sourceflag is DATAASSET. Each entity gets an error for every matching id it listed. The
 * whole check is skipped when the tax-depreciation switch is true for the batch.
 */
package kd.fi.fa.business.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;

public class SourceFlagDataAssetValidator extends AbstractValidator {

    private final String entryName;
    /**
     * Header field holding a card; when null or empty, only entry rows are read.
     */
    private final String realCard;
    private final String entryRealCard;

    public SourceFlagDataAssetValidator(String entryName, String realCard, String realCardFieldName) {
        this.entryName = entryName;
        this.realCard = realCard;
        this.entryRealCard = realCardFieldName;
    }

    @Override
    public void validate() {
        // The switch is evaluated once for the whole batch, so either every entity is checked or
        // none is.
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }

        List<Long> realCardIdList = new ArrayList(16);
        // Each entity keeps its own id list so errors land on the entity that referenced the card,
        // while realCardIdList pools all ids for one query.
        Map<ExtendedDataEntity, List<Long>> entityMap = new HashMap(dataEntities.length);
        for(ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDataEntity().getDynamicObjectCollection(entryName);
            List<Long> realCardIds = new ArrayList<>(16);
            if(!StringUtils.isEmpty(realCard)) {
                // When a header card field is configured but empty, only the entry rows are checked.
                if (dataEntity.getDataEntity().getDynamicObject(realCard) != null){
                    realCardIds.add(dataEntity.getDataEntity().getDynamicObject(realCard).getLong("id"));
                }
            }
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                if (null == dynamicObject.getDynamicObject(entryRealCard)) {
                    continue;
                }
                // Entry rows contribute masterid, not id, yet both go into the same list that is
                // matched against id below.
                realCardIds.add(dynamicObject.getDynamicObject(entryRealCard).getLong("masterid"));
            }
            entityMap.put(dataEntity, realCardIds);
            realCardIdList.addAll(realCardIds);
        }
        // If no card is referenced anywhere, return before issuing an IN query with an empty list.
        if(CollectionUtils.isEmpty(realCardIdList)) {
            return;
        }
        QFilter idFilter = new QFilter("id", "in", realCardIdList);
        QFilter sourceFlagFilter = new QFilter("sourceflag", "=", SourceFlagEnum.DATAASSET.name());
        String selector = "id,number";
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", selector,
            new QFilter[] { idFilter, sourceFlagFilter});
        if(realCards == null || realCards.size() <=0) {
            return;
        }
        Map<Long, String> realCardMap = new HashMap<>(realCards.size());
        for(DynamicObject dynamicObject : realCards) {
            // The id is parsed from its string form so the map keys are Long and match the Long
            // values in entityMap.
            realCardMap.put(Long.parseLong(dynamicObject.get("id").toString()), dynamicObject.getString("number"));
        }

        entityMap.forEach((k,v)->{
            // A card listed on several rows of one entity produces one message per occurrence.
            for(Long realCardId : v) {
                if(realCardMap.containsKey(realCardId)) {
                    addErrorMessage(k, String.format(ResManager.loadKDString("资产编码“%s”，建卡方式“数据卡片”，不支持做该业务。",
                        "SourceFlagDataAssetValidator_0", "fi-fa-business", new Object[0]), realCardMap.get(realCardId)));
                }
            }
        });
    }
}

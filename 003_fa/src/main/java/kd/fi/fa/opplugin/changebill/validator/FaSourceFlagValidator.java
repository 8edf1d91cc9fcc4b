/*
 * Rejects bills whose entry rows point at physical asset cards created from lease contracts. The
 * check is skipped when the tax-depreciation switch is on for the entities, or when the operation
 * variable ignoreSourceFlagValidate is "true". Otherwise it collects the master id of the card on
 * each entry row and remembers which bill each id came from. It then runs one query on
 * fa_card_real for those ids whose sourceflag is one of the two lease values. Each matching
 * reference adds an error to the bill it came from.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;

/**
 * @Description 租赁合同生成的资产不可以进行该业务，税会分离业务不需要进行此校验
 **/
public class FaSourceFlagValidator extends AbstractValidator {

    /**
     * 分录名称
     */
    private String entryName;

    /**
     * 实物卡片字段名称
     */
    private String realCardFieldName;

    /**
     * 设置初始化容器的默认值
     */
    private static final int DEFAULT_SIZE = 16;

    /**
     * 设置需要过滤的属性数组
     */
    private static final String[] SOURCE_FLAG = {"LEASECONTRACT", "INITLEASECONTRACT"};

    /**
     * 参数：是否忽略租赁合同生成资产的校验
     */
    private static final String IGNORE_SOURCE_FLAG_VALIDATE = "ignoreSourceFlagValidate";


    /**
     * entryName is the key of the entry collection read from each bill, and realCardFieldName is
     * the reference field on each row; both must be set before validate runs.
     */
    public FaSourceFlagValidator(String entryName, String realCardFieldName) {
        this.entryName = entryName;
        this.realCardFieldName = realCardFieldName;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public String getRealCardFieldName() {
        return realCardFieldName;
    }

    public void setRealCardFieldName(String realCardFieldName) {
        this.realCardFieldName = realCardFieldName;
    }

    @Override
    public void validate() {
        // 税会分离业务不需要进行此校验
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre){
            return;
        }
        Map<String, String> variables = this.getOption().getVariables();
        // A missing variable, or any value other than "true" (case-insensitive), leaves the check
        // on.
        if (variables.containsKey(IGNORE_SOURCE_FLAG_VALIDATE) && Boolean.parseBoolean(variables.get(IGNORE_SOURCE_FLAG_VALIDATE))) {
            return;
        }
        List<Long> realCardIdList = new ArrayList<>(DEFAULT_SIZE);
        // Keeping each bill's own id list lets errors go back to the right bill after the single
        // combined query.
        Map<ExtendedDataEntity, List<Long>> entityMap = new HashMap<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDataEntity().getDynamicObjectCollection(entryName);

            // 获取分录中的实物卡片ID
            List<Long> realCardIds = new ArrayList<>(DEFAULT_SIZE);

            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                // Rows with an empty card field are skipped.
                if (null != dynamicObject.getDynamicObject(realCardFieldName)){
                    // The referenced card's masterid is collected, and the query later matches it
                    // against fa_card_real's id.
                    realCardIds.add(Long.valueOf(dynamicObject.getDynamicObject(realCardFieldName).getLong("masterid")));
                }
            }
            // Duplicate ids within a bill are kept, so a lease card used on two rows gives two
            // messages for that bill.
            entityMap.put(dataEntity, realCardIds);
            realCardIdList.addAll(realCardIds);
        }

        // When no row references a card, nothing is queried and no error is added.
        if (!CollectionUtils.isEmpty(realCardIdList)){
            QFilter idFilter = new QFilter("id", "in", realCardIdList);
            QFilter sourceFlagFilter = new QFilter("sourceflag", "in", SOURCE_FLAG);
            String selector = "id,number";
            // The two filters are combined, so only cards that are in the id list and also carry a
            // lease source flag come back.
            DynamicObjectCollection realCardIdCollection = QueryServiceHelper.query("fa_card_real", selector, new QFilter[]{idFilter, sourceFlagFilter});
            if (realCardIdCollection != null && realCardIdCollection.size() > 0){
                Map<Long, DynamicObject> realCardMap = new HashMap<>(realCardIdCollection.size());
                for (DynamicObject dynamicObject : realCardIdCollection){
                    // The id is converted through its string form so it matches the Long values
                    // held in entityMap.
                    realCardMap.put(Long.parseLong(dynamicObject.get("id").toString()), dynamicObject);
                }
                entityMap.forEach((dataEntity, realCardIds) -> {
                    for (Long realCardId : realCardIds){
                        if (realCardMap.containsKey(realCardId)){
                            // The message names the card by its number from the query result.
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("租赁合同生成的资产：%s，不可以进行该业务。", "FaSourceFlagValidator_0", "fi-fa-opplugin"), realCardMap.get(realCardId).get("number").toString()));
                        }
                    }
                });
            }
        }

    }
}

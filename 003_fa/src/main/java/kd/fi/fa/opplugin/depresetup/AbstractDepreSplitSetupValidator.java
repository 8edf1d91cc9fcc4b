/*
 * Flags rows whose physical card already has a depreciation split setup starting in a later period
 * under the same organization and depreciation use. The one-argument form groups the validator's
 * rows by an org_depreuse_beginperiod string key and collects every card id in the batch. It then
 * passes both to the three-argument form, which runs one query per group and adds the given
 * message to each row of that group whose card appears in the result. Subclasses that have already
 * built the same grouping can call the three-argument form directly.
 */
package kd.fi.fa.opplugin.depresetup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 折旧分摊设置校验器基类
 */
public abstract class AbstractDepreSplitSetupValidator extends AbstractValidator {

    /**
     * 校验实物卡片在后续期间是否已存在折旧分摊设置
     *
     * @param errorMsg 报错信息
     */
    protected void validateFutureSetup(String errorMsg) {
        // One card set is shared by all groups, so each group's query covers every card in the
        // batch, and rows are matched back per group afterwards.
        Set<Long> cardIds = new HashSet<>(dataEntities.length);
        // 按组织、折旧用途及生效期间分组
        Map<String, List<ExtendedDataEntity>> orgGroupMap = new HashMap<>(4);
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject dataModel = dataEntity.getDataEntity();
            long orgId = dataModel.getLong(Fa.id("org"));
            long depreUseId = dataModel.getLong(Fa.id("depreuse"));
            long periodId = dataModel.getLong(Fa.id("beginperiod"));

            // The key joins the three ids with underscores, for example org 10, use 2, period 5
            // gives "10_2_5". The other overload splits it on "_" to recover the ids, so the ids
            // themselves must not contain that character.
            List<ExtendedDataEntity> orgDatas = orgGroupMap.computeIfAbsent(orgId + "_" + depreUseId + "_" + periodId, v -> new ArrayList<>(100));
            orgDatas.add(dataEntity);

            long cardId = dataModel.getLong(Fa.id("realcard"));
            cardIds.add(cardId);
        }

        validateFutureSetup(orgGroupMap, cardIds, errorMsg);
    }

    /**
     * 校验实物卡片在后续期间是否已存在折旧分摊设置
     *
     * @param orgGroupMap 按组织、折旧用途及期间分组 map
     * @param cardIds     卡片信息
     * @param errorMsg    报错信息
     */
    protected void validateFutureSetup(Map<String, List<ExtendedDataEntity>> orgGroupMap,
                                    Set<Long> cardIds, String errorMsg) {
        for(Map.Entry<String, List<ExtendedDataEntity>> orgEntry : orgGroupMap.entrySet()){
            String key = orgEntry.getKey();
            // Indexes 0, 1 and 2 are org, depreciation use and begin period, matching the order in
            // which the key was built.
            long orgId = Long.parseLong(key.split("_")[0]);
            long depreUseId = Long.parseLong(key.split("_")[1]);
            long periodId = Long.parseLong(key.split("_")[2]);

            // 查询后续期间的折旧分摊设置
            DynamicObjectCollection futureSetupCards = QueryServiceHelper.query("fa_depresplitsetup", Fa.comma("org","depreuse","realcard"),
                    new QFilter[]{
                            new QFilter("realcard", "in", cardIds),
                            new QFilter("org", "=", orgId),
                            new QFilter("depreuse", "=", depreUseId),
                            new QFilter("beginperiod", ">", periodId),
                    });
            // The query keeps setups whose beginperiod id is numerically greater than this
            // group's; with no match, no row in the group can fail.
            if(futureSetupCards.size() == 0){
                continue;
            }
            // Duplicate card ids across several later setups collapse into one set entry, and the
            // set makes each per-row check a hash lookup.
            Set<Long> futureSetupCardIds = futureSetupCards.stream().map(r -> r.getLong("realcard")).collect(Collectors.toSet());

            List<ExtendedDataEntity> orgDatas = orgEntry.getValue();
            for(ExtendedDataEntity dataEntity : orgDatas){
                DynamicObject dataModel = dataEntity.getDataEntity();
                long cardId = dataModel.getLong(Fa.id("realcard"));
                // Only rows of this group are checked, so a card that has a later setup under
                // another org, use or period key does not flag rows here.
                if(futureSetupCardIds.contains(cardId)){
                    addErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }

}

/*
 * Checks the financial cards linked to each asset card in an operation against a check chosen by
 * the caller. The check is passed in as a function over FinCardValidator that returns error lists
 * keyed by the position of a parameter. validate() gathers the financial cards and builds one
 * parameter for each pair of asset card and financial card, in data entity order. It then runs the
 * check once over all pairs and maps each error position back to the data entity that owns it. An
 * asset card with no financial card gets an error directly and adds no parameters.
 */
package kd.fi.fa.opplugin.assetcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.business.validator.po.FinCardValidatorParam;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaAssetCardUtils;

/**
 * 校验实物卡片关联的一个或多个财务卡片
 */
public class AbstractAssetFinCardValidator extends AbstractValidator {

    /**
     * The check to run; its keys are indexes into the validatorParams list built in validate(). A
     * null function makes validate() return before any loading.
     */
    private final Function<FinCardValidator, Map<Integer, List<String>>> validateFunction;

    public AbstractAssetFinCardValidator(Function<FinCardValidator, Map<Integer, List<String>>> validateFunction) {
        this.validateFunction = validateFunction;
    }

    @Override
    public void validate() {
        if (validateFunction == null) {
            return;
        }

        // IDs of every asset card in the batch, passed with the collected financial cards to
        // getFinCardsForOperate.
        Object[] realCardIds = Arrays.stream(this.getDataEntities()).map(v -> v.getDataEntity().getPkValue()).toArray();
        // Becomes true if any card in the batch has the SPLIT source flag; the depreciation
        // methods are then reloaded for every collected financial card, not only those of split
        // cards.
        boolean isSplitCard = false;
        List<DynamicObject> assetCardFinList = new ArrayList<>(this.dataEntities.length);
        Set<Long> depreMethodIds = new HashSet<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject assetCard = dataEntity.getDataEntity();
            String sourceFlag = assetCard.getString("sourceflag");
            if (SourceFlagEnum.SPLIT.name().equals(sourceFlag)) {
                isSplitCard = true;
            }
            DynamicObjectCollection assetCardFins = assetCard.getDynamicObjectCollection("finentry");
            for (DynamicObject entry : assetCardFins) {
                DynamicObject finCard = entry.getDynamicObject("fincard");
                // Entries without a financial card are skipped, so they add neither a depreciation
                // method id nor a card.
                if (null == finCard) {
                    continue;
                }
                depreMethodIds.add(finCard.getLong(Fa.id("depremethod")));
                assetCardFinList.add(finCard);
            }
        }
        // Replaces each financial card's depremethod with the fa_depremethod object loaded from
        // cache by its id; an id missing from the cache leaves the field set to null.
        if (!depreMethodIds.isEmpty() && isSplitCard) {
            Map<Object, DynamicObject> depreMethodCache = BusinessDataServiceHelper.loadFromCache(depreMethodIds.toArray(), "fa_depremethod");
            for (DynamicObject fincard : assetCardFinList) {
                fincard.set("depremethod", depreMethodCache.get(fincard.getLong(Fa.id("depremethod"))));
            }
        }
        // The cards actually checked come from this utility, using the operation option, and are
        // grouped below by their realcard id.
        DynamicObject[] finCards = FaAssetCardUtils.getFinCardsForOperate(this.getOption(), realCardIds, assetCardFinList);
        // 执行校验
        List<FinCardValidatorParam> validatorParams = new ArrayList<>();
        // Asset card id to its index in getDataEntities(), so that an error on a parameter lands
        // on the right entity.
        Map<Long, Integer> realCardIndexMap = new HashMap<>(this.dataEntities.length);
        Map<Long, List<DynamicObject>> realFinMap = new HashMap<>(this.dataEntities.length); // 实物卡片和财务卡片的映射
        for (DynamicObject finCard : finCards) {
            long realCardId = finCard.getLong(Fa.id("realcard"));
            List<DynamicObject> finCardList = realFinMap.computeIfAbsent(realCardId, v -> new ArrayList<>());
            finCardList.add(finCard);
        }

        // Parameters are appended per data entity, in finCardList order within a card. For
        // example, card A with two financial cards and card B with one give positions 0 and 1 for
        // A and 2 for B.
        for (int i = 0; i < this.getDataEntities().length; i++) {
            ExtendedDataEntity dataEntity = this.getDataEntities()[i];
            DynamicObject realCard = dataEntity.getDataEntity();
            long realCardId = realCard.getLong("id");

            List<DynamicObject> finCardList = realFinMap.get(realCardId);
            // Such a card gets no parameters and no index entry, so the check's results can never
            // point at it.
            if (finCardList == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("实物卡片未找到对应的财务卡片。", "AbstractAssetFinCardValidator_0", "fi-fa-opplugin"));
            } else {
                for (DynamicObject finCard : finCardList) {
                    FinCardValidatorParam param = new FinCardValidatorParam(realCard, finCard);
                    validatorParams.add(param);
                }
                realCardIndexMap.put(realCardId, i);
            }
        }

        FinCardValidator validator = FinCardValidator.getInstanceForAssetCard(validatorParams);
        Map<Integer, List<String>> errInfo = validateFunction.apply(validator);
        // Null or empty means the check found nothing to report.
        if (errInfo == null || errInfo.isEmpty()) {
            return;
        }

        // 收集所有错误信息
        for (Map.Entry<Integer, List<String>> entry : errInfo.entrySet()) {
            Integer paramIndex = entry.getKey();
            List<String> errMsgList = entry.getValue();
            // The key is a position in validatorParams. Every parameter's asset card id was put
            // into realCardIndexMap when the parameter was added, so this lookup finds an index.
            FinCardValidatorParam param = validatorParams.get(paramIndex);
            DynamicObject realCard = param.getRealCard();
            long realCardId = realCard.getLong("id");
            Integer realCardIndex = realCardIndexMap.get(realCardId);
            ExtendedDataEntity dataEntity = this.getDataEntities()[realCardIndex];
            // 添加错误信息
            errMsgList.forEach(v -> addErrorMessage(dataEntity, v));
        }
    }

}

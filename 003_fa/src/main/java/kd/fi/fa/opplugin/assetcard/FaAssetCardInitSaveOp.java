/*
 * Checks and saves initial asset cards together with their financial cards. The added validator
 * looks only at cards already in the database and collects every financial card from their fin
 * entries. It runs the initial-card delete rules on those cards and maps each error back to the
 * owning card by list position. On save, each financial card is filled from its real card and set
 * to status C. Its net worth, net amount and residual value are then recalculated, the currency
 * rate is rescaled, and all the cards are saved in one call.
 */
package kd.fi.fa.opplugin.assetcard;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.common.util.Fa;

public class FaAssetCardInitSaveOp extends AbstractAssetCardOp {

    private static final Log logger = LogFactory.getLog(FaAssetCardInitSaveOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 已保存过的卡片，取其财务卡片按初始化卡片删除规则进行校验
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // finCards and finCardOwners are parallel lists, so index i in both refers to the
                // same fin entry. A card with three fin entries therefore appears three times in
                // finCardOwners.
                List<DynamicObject> finCards = new ArrayList<>(getDataEntities().length);
                Map<Integer, List<String>> errInfo = new HashMap<>(getDataEntities().length);
                List<ExtendedDataEntity> finCardOwners = new ArrayList<>(getDataEntities().length);
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject assetCard = dataEntity.getDataEntity();
                    // New cards are skipped, so only cards that already have saved financial cards
                    // are checked against the delete rules.
                    if (assetCard.getDataEntityState().getFromDatabase()) {
                        DynamicObjectCollection finentry = assetCard.getDynamicObjectCollection("finentry");
                        for (DynamicObject entry : finentry) {
                            DynamicObject finCard = entry.getDynamicObject("fincard");
                            finCards.add(finCard);
                            finCardOwners.add(dataEntity);
                        }
                    }
                }
                if (!finCards.isEmpty()) {
                    FinCardValidator validator = FinCardValidator.getInstanceForSeparateCard(finCards);
                    errInfo.putAll(validator.validateInitFinCardForDelete());
                    for (int i = 0; i < finCards.size(); i++) {
                        // Errors are looked up by position among the fin cards; a missing or
                        // empty list adds no message.
                        List<String> errMsg = errInfo.get(i);
                        if (errMsg != null && !errMsg.isEmpty()) {
                            ExtendedDataEntity dataEntity = finCardOwners.get(i);
                            errMsg.forEach(v -> addErrorMessage(dataEntity, v));
                        }
                    }
                }
            }
        });
    }

    @Override
    protected Function<FinCardValidator, Map<Integer, List<String>>> getFinValidateFunc() {
        return FinCardValidator::validateFinCardForSubmit;
    }

    @Override
    protected void handleFinCardsByBook(DynamicObject[] assetCards, DynamicObject[] finCards) {
        if (finCards == null || finCards.length == 0) {
            return;
        }
        // The scale is read from metadata once, before the loop, and is applied to every financial
        // card at the end of each iteration.
        int currencyRateScale = FaUtils.getBigDecimalScaleFromMeta(billEntityType, "currencyrate");
        Map<Long, BigDecimal> netResidualValRateMap = getNetResidualValRate(finCards);
        // Collectors.toMap throws if two asset cards share an id.
        Map<Long, DynamicObject> realCardIdMap = Arrays.stream(assetCards).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));

        Map<Long, Boolean> finEntryCalcMap = collectFinCalcInfo(assetCards);

        for (DynamicObject finCard : finCards) {
            finCard.set("billstatus", BillStatus.C.name());
            long realCardId = finCard.getLong(Fa.id("realcard"));
            // Every financial card's realcard id must be among assetCards; otherwise realCard is
            // null and the next line fails.
            DynamicObject realCard = realCardIdMap.get(realCardId);
            String number = realCard.getString("number");
            finCard.set("number", number);
            finCard.set("billno", realCard.getString("billno"));
            DynamicObject assetCat = realCard.getDynamicObject("assetcat");
            finCard.set("assetcat", assetCat);
            finCard.set("depredept", realCard.getDynamicObject("headusedept"));

            Long masterId = realCard.getLong("masterid");
            // Example: a real card with id 1001 and masterid 0 gets realcardmasterid 1001. A
            // non-zero masterid is copied as it is.
            if (masterId == 0) {
                // 未设置主版本时，以卡片自身id作为主版本id
                masterId = realCardId;
            }
            finCard.set("realcardmasterid", masterId);
            // The wrapper gives the calculators access to finCard, and they write the computed
            // values into it.
            IObjWrapper objWrapper = new DynamicObjectWrapper(finCard);
            FinCardCalc.setNetWorth(objWrapper);
            FinCardCalc.setNetAmount(objWrapper);
            // The id check runs after the fields are filled, so the log shows both objects as
            // built. Throwing here aborts the whole batch, because nothing is saved until after
            // the loop.
            if (finCard.getLong("id") == 0) {
                logger.info("不能保存fid为0的初始化财务卡片，请联系管理员检查数据realcardObj:[{}],------------------------ finCardObj:[{}]", SerializationUtils.toJsonString(realCard), SerializationUtils.toJsonString(finCard));
                throw new KDBizException(ResManager.loadKDString("不能保存fid为0的初始化财务卡片，请联系管理员检查数据。", "FaAssetCardInitSaveOp_0", "fi-fa-opplugin", new Object[0]));
            }
            // assetCat must not be null, because its id is read here to look up the rate used for
            // the residual value.
            calcPreResidualVal(finCard, finEntryCalcMap, realCardId, netResidualValRateMap, assetCat.getLong("id"));
            FaUtils.updateScale(finCard, "currencyrate", currencyRateScale);
        }
        // All financial cards are saved in one call only after every card has passed the loop.
        SaveServiceHelper.save(finCards);
    }
}

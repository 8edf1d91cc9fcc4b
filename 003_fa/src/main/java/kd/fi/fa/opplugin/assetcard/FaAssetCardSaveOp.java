/*
 * Saves ordinary asset cards together with their financial cards. Validation adds the save-level
 * financial-card check and a product-line validator on top of the inherited validators. Each
 * financial card is filled from its real card, and its masterid is copied unchanged, with no
 * fallback for 0. If the org has current-period splitting enabled, the card is marked as original
 * data and excluded from depreciation. Net worth, net amount and residual value are recalculated,
 * the currency rate is rescaled, and all financial cards are saved in one call.
 */
package kd.fi.fa.opplugin.assetcard;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.validator.FaProductLineValidator;

public class FaAssetCardSaveOp extends AbstractAssetCardOp {

    private static final Log logger = LogFactory.getLog(FaAssetCardSaveOp.class);

    @Override
    protected Function<FinCardValidator, Map<Integer, List<String>>> getFinValidateFunc() {
        return FinCardValidator::validateFinCardForSave;
    }

    @Override
    protected void handleFinCardsByBook(DynamicObject[] assetCards, DynamicObject[] finCards) {
        if (finCards == null || finCards.length == 0) {
            return;
        }
        int currencyRateScale = FaUtils.getBigDecimalScaleFromMeta(billEntityType, "currencyrate");
        Map<Long, BigDecimal> netResidualValRateMap = getNetResidualValRate(finCards);
        // Collectors.toMap throws if two asset cards share an id.
        Map<Long, DynamicObject> realCardIdMap = Arrays.stream(assetCards).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));

        Map<Long, Boolean> finEntryCalcMap = collectFinCalcInfo(assetCards);

        for (DynamicObject finCard : finCards) {
            long realCardId = finCard.getLong(Fa.id("realcard"));
            // Each financial card's realcard id must be among assetCards; otherwise realCard is
            // null and the next line fails.
            DynamicObject realCard = realCardIdMap.get(realCardId);
            String number = realCard.getString("number");
            finCard.set("number", number);
            finCard.set("billno", realCard.getString("billno"));
            DynamicObject assetCat = realCard.getDynamicObject("assetcat");
            finCard.set("assetcat", assetCat);
            finCard.set("depredept", realCard.getDynamicObject("headusedept"));
            finCard.set("realcardmasterid", realCard.getLong("masterid"));
            // 组织开启了“拆分当前期间业务数据”时，卡片不计提折旧并标记为原始数据
            boolean curPeriodSplitEnable = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(finCard.getLong(Fa.id("org")));
            if (curPeriodSplitEnable) {
                finCard.set("isneeddepre", Boolean.FALSE);
                finCard.set("originaldata",Boolean.TRUE);
            }
            // The calculations run after the split flags are set, and their results are written
            // into finCard through the wrapper.
            IObjWrapper objWrapper = new DynamicObjectWrapper(finCard);
            FinCardCalc.setNetWorth(objWrapper);
            FinCardCalc.setNetAmount(objWrapper);

            // The id check follows the field filling, so the log shows both objects. Throwing here
            // stops the batch before any save.
            if (finCard.getLong("id") == 0) {
                logger.info("不能保存fid为0的初始化财务卡片，请联系管理员检查数据realcardObj:[{}],------------------------ finCardObj:[{}]", SerializationUtils.toJsonString(realCard), SerializationUtils.toJsonString(finCard));
                throw new KDBizException(ResManager.loadKDString("不能保存fid为0的财务卡片，请联系管理员检查数据。", "FaAssetCardSaveOp_0", "fi-fa-opplugin", new Object[0]));
            }
            // assetCat must not be null, because its id is read here for the residual-value
            // calculation.
            calcPreResidualVal(finCard, finEntryCalcMap, realCardId, netResidualValRateMap, assetCat.getLong("id"));
            FaUtils.updateScale(finCard, "currencyrate", currencyRateScale);
        }
        // Financial cards are saved together only after every card has passed the loop.
        SaveServiceHelper.save(finCards);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The product-line validator is added after the validators registered by the base class.
        e.addValidator(new FaProductLineValidator());
    }
}

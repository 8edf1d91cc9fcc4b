/*
 * Save-operation plugin for financial cards. It asks for the extra fields it reads and registers a
 * batch save validator plus three more validators. Just before the save transaction it
 * recalculates net worth and net amount, scales the currency rate and, under period split, flags
 * non-initial cards, then looks up real cards by org and number to fill the expected residual
 * value and the real card master id. Only a batch made wholly of imported cards goes on to be
 * linked to real cards. After the transaction the real cards' fin entries are updated, and every
 * step is skipped when the inherited tax-depreciation flag is set.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaFinCardUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.validator.FaFinCardAssetBookValidator;
import kd.fi.fa.utils.FaAssetCardUtils;

public class FaFinCardSaveOp extends FaAbstractFinCardOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys add to the loaded properties, so the validators and the pre-transaction step
        // below can read realcard.masterid, decval, period and the other fields on the cards being
        // saved.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(Fa.join(".", "realcard", "sourceflag"));
        fieldKeys.add(Fa.join(".", "realcard", "masterid"));
        fieldKeys.add("org");
        fieldKeys.add("depreuse");
        fieldKeys.add("depreuse.taxdepre");
        fieldKeys.add("number");
        fieldKeys.add("decval");
        fieldKeys.add("assetcat");
        fieldKeys.add("assetbook");
        fieldKeys.add("bizperiod");
        fieldKeys.add("period");
        fieldKeys.add("calpreresidualval");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Under tax depreciation the whole batch skips this validation.
                Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Fin(super.dataEntities);
                if (isTaxDepre) {
                    return;
                }
                List<DynamicObject> finCards = Arrays.stream(getDataEntities()).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
                FinCardValidator validator = FinCardValidator.getInstanceForSeparateCard(finCards);
                OperateOption option = this.getOption();
                // A caller can set the option variable ignore_validate_initial_fincard to the
                // exact string "true" to turn off the save checks inside FinCardValidator; any
                // other value leaves them on.
                if (option.containsVariable("ignore_validate_initial_fincard") &&
                        "true".equals(option.getVariableValue("ignore_validate_initial_fincard"))) {
                    validator.setValidateSave(false);
                }
                // Errors come back keyed by each card's position in getDataEntities(), so index 2
                // maps to the third entity, which is why the loop below walks by index.
                Map<Integer, List<String>> errInfo = validator.validateFinCardForSave();

                for (int i = 0; i < getDataEntities().length; i++) {
                    List<String> errMsg = errInfo.get(i);
                    if (errMsg != null && !errMsg.isEmpty()) {
                        ExtendedDataEntity dataEntity = getDataEntities()[i];
                        errMsg.forEach(v ->
                                addErrorMessage(dataEntity, v)
                        );
                    }
                }
            }
        });

        e.addValidator(new LeasePushCardValidator());
        e.addValidator(new FaFinCardAssetBookValidator());
        e.addValidator(new LeasePushSaveFinCardValidator());
    }

    /**
     * Fills a blank real card master id (null or 0) from the real card with the same org and
     * number. Keys join the org value and the number with a dash, so org 100 and number A01 give
     * "100-A01". If two real cards share a key, the later one in the collection wins. Cards that
     * already carry a master id are left unchanged.
     */
    private void supplementRealCardMasterId(DynamicObject[] finCards, DynamicObjectCollection realCards) {
        Map<String, DynamicObject> realCardsMap = new HashMap<>(realCards.size());
        for (DynamicObject realCard : realCards) {
            realCardsMap.put(realCard.getString("org") + "-" + realCard.getString("number"), realCard);
        }

        for (DynamicObject finCard : finCards) {
            Long finRealCardMasterId = finCard.getLong("realcardmasterid");
            if ((finRealCardMasterId == null || finRealCardMasterId == 0L)) {
                DynamicObject realCard = realCardsMap.get(finCard.getString("org_id") + "-" + finCard.getString("number"));
                if (realCard != null) {
                    Long realCardMasterId = realCard.getLong("masterid");
                    finCard.set("realcardmasterid", realCardMasterId);
                }
            }
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e){
        super.beforeExecuteOperationTransaction(e);
        if (isTaxDepre) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        if(dataEntities == null){
            return;
        }
        // The scale comes from the currencyrate field's metadata, and each card's rate is adjusted
        // to it inside the loop.
        int currencyRateScale = FaUtils.getBigDecimalScaleFromMeta(billEntityType,"currencyrate"); //汇率的精度
        Map<Long, Map<Long, BigDecimal>> assetBookNetResidualValRateMap = getAssetBookNetResidualValRateMap(dataEntities);

        Set<Long> orgIdSet = new HashSet<>(dataEntities.length);
        Set<String> numbersFinSet = new HashSet<>(dataEntities.length);
        Set<Long> depreuseIdSet = new HashSet<>(dataEntities.length);
        // Seeding the set with true means it grows to two entries only when some card has isimport
        // false, which the check further down relies on.
        Set<Boolean> isImportSet = new HashSet<>(dataEntities.length);
        isImportSet.add(true);

        for(DynamicObject fincard : dataEntities){
            IObjWrapper objWrapper = new DynamicObjectWrapper(fincard);
            FinCardCalc.setNetWorth(objWrapper);
            FinCardCalc.setNetAmount(objWrapper);
            orgIdSet.add(fincard.getLong("org_id"));
            numbersFinSet.add(fincard.getString("number"));
            depreuseIdSet.add(fincard.getLong("depreuse_id"));
            isImportSet.add(fincard.getBoolean("isimport"));
            // 保存时，打开期间切分开关且为非初始化数据
            boolean curPeriodSplitEnable = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(fincard.getLong("org_id"));
            // With period split on for the org, a card outside the initial period is saved as
            // original data and excluded from depreciation.
            if(curPeriodSplitEnable && !FaFinCardUtil.isInitFinCard(fincard.getLong(Fa.id("period")))){
                fincard.set("originaldata", true);
                //非初始化数据不用计提折旧
                fincard.set("isneeddepre", false);
            }
            //汇率的精度处理
            FaUtils.updateScale(fincard, "currencyrate", currencyRateScale);
        }
        QFilter[] realCardFilters = {
                new QFilter("org", "in", orgIdSet),
                new QFilter("number", "in", numbersFinSet)
        };
        Set<String> numbersSet = new HashSet<>(dataEntities.length);
        Map<String, DynamicObject> realCardsMap = new HashMap<>(dataEntities.length);

        // Real cards are filtered by org and by number separately, so one org's real card can
        // match another org's number; later lookups therefore use the combined org-number key.
        DynamicObjectCollection realCards = queryRealCards(realCardFilters);
        
        // Fills numbersSet and realCardsMap from the queried real cards and returns the flag that
        // ends the method early below.
        boolean notImport = collectRealCardInfo(numbersSet, realCardsMap, realCards);

        // 计算预计净残值
        if (assetBookNetResidualValRateMap.size() > 0) {
            calcPreResidualVal(dataEntities, realCardsMap, assetBookNetResidualValRateMap);
        }
        // This runs before the early returns, so every card gets a master id filled whether or not
        // it is later linked.
        supplementRealCardMasterId(dataEntities, realCards);

        if (notImport) {
            return;
        }
        // Example: cards with isimport true and false give the set {true, false}, size 2, so a
        // mixed batch is not linked.
        if (isImportSet.size() > 1) {
            // 既有初始化导入的，又有单据生成的情况
            return;
        }
        if(realCardsMap.size() < 1 || numbersSet.size() < 1 || depreuseIdSet.size() < 1){
            return;
        }
        // Financial cards that already exist with these numbers, orgs and depreciation uses; a
        // number found here is not linked again.
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", "number",new QFilter[]{
                new QFilter("org", "in", orgIdSet),
                new QFilter("depreuse", "in", depreuseIdSet),
                new QFilter("number", "in", numbersSet)
        });
        Set<String> existNumbers = finCards.stream().map(t -> {
            return t.getString("number");
        }).collect(Collectors.toSet());

        for(DynamicObject finCard : dataEntities){
            DynamicObject realCard = realCardsMap.get(finCard.getString("org_id") + "-" + finCard.getString("number"));
            if( realCard == null){
                continue;
            }
            String realCardStates =  realCard.getString("billstatus");
            // Only a real card in status C with no existing financial card of that number is
            // linked.
            if(realCardStates.equals(BillStatus.C.name()) && !existNumbers.contains(finCard.getString("number"))){
                Date realcardDate = realCard.getDate("realaccountdate");
                Date finDate = finCard.getDate("finaccountdate");
                // 判断财务卡片日期是否不早于资产卡片日期
                if(!finDate.before(realcardDate)){
                    long realCardId = realCard.getLong("id");
                    // 设置资产卡片
                    finCard.set("realcard_id", realCardId);
                    finCard.set("billno", realCard.getString("billno"));
                    finCard.set("assetcat_id", realCard.getLong("assetcat"));
                    // 设置折旧部门
                    finCard.set("depredept_id", realCard.getLong("headusedept"));
                    // 设置源单对象关系
                    DynamicObjectCollection billHeads = finCard.getDynamicObjectCollection("billhead_lk");
                    DynamicObject billHead = billHeads.addNew();
                    Long realCardTableId = EntityMetadataCache.loadTableDefine("fa_card_real", "fa_card_real").getTableId();
                    billHead.set("seq", 1);
                    billHead.set("billhead_lk_stableid", realCardTableId);
                    billHead.set("billhead_lk_sbillid", realCardId);
                    billHead.set("billhead_lk_sid", realCardId);
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e){
        super.endOperationTransaction(e);
        if (isTaxDepre) {
            return;
        }
        // Runs once the save transaction is ending and passes all saved cards along, so the real
        // cards' financial entries follow the new values.
        FaAssetCardUtils.updateAssetCardFinEntry4FinSave(e.getDataEntities());
    }
}

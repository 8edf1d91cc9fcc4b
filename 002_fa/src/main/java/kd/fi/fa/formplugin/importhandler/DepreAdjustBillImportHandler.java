/*
 * Validates and completes an imported depreciation adjustment bill through two hooks:
 * beforeImportData works on the raw source maps, and afterImportData works on the filled data
 * model. The first hook resolves the organisation and the depreciation use by number and finds
 * their asset book. It then checks the real cards on the entry rows for duplicates, for existing
 * adjustments this period, for eligibility and for depreciation method, adding a row-indexed
 * cancel message for each failure and cancelling the event. It also writes each resolved real card
 * id back into the source map, and the second hook reloads the same book to fill period, currency
 * and each row's depreciation amount.
 */
package kd.fi.fa.formplugin.importhandler;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaDepreAdjustUtils;
import kd.fi.fa.common.util.Fa;

public class DepreAdjustBillImportHandler {

    /**
     * Reads the "number" key of the nested map stored under prop; if prop is absent this throws a
     * NullPointerException, and a non-String number throws a ClassCastException.
     */
    private String getNumber(Map<String, Object> sourceData, String prop){
       return  (String)((Map)sourceData.get(prop)).get("number");
    }


    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        //核算组织
        String orgNumber = getNumber(sourceData, "org");
        String depreuseNumber = getNumber(sourceData, "depreuse");
        QFilter[] filters;
        // Both lookups run before either result is checked, and a missing organisation is reported
        // before a missing depreciation use. Each failure returns at once because every later
        // filter needs both ids.
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter("number", "=", orgNumber).toArray());
        DynamicObject depreuse =  QueryServiceHelper.queryOne("fa_depreuse", "id", new QFilter("number", "=", depreuseNumber).toArray());
        if(org == null){
            e.addCancelMessage(0, 0, ResManager.loadKDString("核算组织不存在。", "DepreAdjustBillImportHandler_0", "fi-fa-formplugin"));
            e.setCancel(true);
            return;
        }
        if(depreuse == null){
            e.addCancelMessage(0, 0, ResManager.loadKDString("折旧用途不存在。", "DepreAdjustBillImportHandler_1", "fi-fa-formplugin"));
            e.setCancel(true);
            return;
        }
        Object orgPK = org.get("id");
        Object depreusePK = depreuse.get("id");
        filters = new QFilter[]{new QFilter("org", "=", orgPK),
                new QFilter("depreuse", "=", depreusePK)};
        //组织存在，并有相应折旧用途的账簿
        String fields = Fa.join(",", "curperiod", "status");
        // Only a single book is taken for the organisation and depreciation use pair, and its
        // current period drives all the period checks below.
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingle(
                "fa_assetbook", fields, filters);
        if(assetBook != null){
            //账簿状态
            if (BillStatus.B.toString().equals(assetBook.getString("status"))) {
                e.addCancelMessage(0, 0, ResManager.loadKDString("账簿未启用。", "DepreAdjustBillImportHandler_2", "fi-fa-formplugin"));
                e.setCancel(true);
            }
            //当期
            DynamicObject period = assetBook.getDynamicObject("curperiod");
            Object periodPk = period.getPkValue();
            //判断导入的实物卡片编码是否存在重复
            List<Map> entries = (List<Map>)sourceData.get("entryentity");
            Map<String, Integer> cardNumberMaps = new HashMap<>(entries.size());
            int rowIndex = 0;
            Set<String> dulpNumbers = new HashSet<>(3);
            // Each number maps to the last row it appears on, so a duplicate's message lands on
            // that row. For example, numbers A, B, A give A→2 and B→1, and one message for A is
            // added at row 2.
            for(Map<String, Object> entry : entries){
                String number = getNumber(entry, "realcard");
                if(cardNumberMaps.containsKey(number)){
                    dulpNumbers.add(number);
                }
                cardNumberMaps.put(number, rowIndex++);
            }
            if(dulpNumbers.size() > 0){
                for(String dulpNumber : dulpNumbers){
                    e.addCancelMessage(cardNumberMaps.get(dulpNumber), 0,
                            ResManager.loadKDString("存在重复的资产编码。", "DepreAdjustBillImportHandler_3", "fi-fa-formplugin"));
                }
                e.setCancel(true);
            }
            Set<String> rCardNumbers = new HashSet<>(cardNumberMaps.keySet());
            // Matches the distinct imported numbers against the organisation's real cards whose
            // isbak is '0'.
            QFilter billFilter = new QFilter("number", "in", cardNumberMaps.keySet());
            QFilter bakFilter = new QFilter("isbak", "=", Character.valueOf('0'));
            QFilter orgFilter = new QFilter("org", "=", orgPK);
            //获取实物卡片ID
            DynamicObjectCollection rCards = QueryServiceHelper.query(
                    "fa_card_real", "id,number", new QFilter[]{billFilter, bakFilter, orgFilter});
            Map<String, Long> idMap = new HashMap<>(rCards.size());
            for(DynamicObject realCard : rCards){
                idMap.put(realCard.getString("number"), realCard.getLong("id"));
            }
            Map<String, Object> realCard = null;
            // Each entry's realcard map gets the looked-up id, and numbers with no matching card
            // get a null id.
            for(Map<String, Map<String, Object>> entry : entries){
                realCard = entry.get("realcard");
                realCard.put("id",idMap.get(realCard.get("number")));
            }

            Set<Object> rCardPKs = rCards.stream().map(v -> v.get("id"))
                    .collect(Collectors.toSet());

            //校验已经存在的调账单中的数据
            List<String> existsCardId = FaDepreAdjustUtils.getAlreadyDepAdjustCard(orgPK, depreusePK, periodPk, rCardPKs, sourceData.get("id"));

            // Any non-null result cancels the event, and messages are added only for imported
            // numbers that the returned list contains.
            if(existsCardId != null){
                for(Map.Entry<String, Integer> cardNumberMap : cardNumberMaps.entrySet()){
                    String cardNumber = cardNumberMap.getKey();
                    if(existsCardId.contains(cardNumber)){
                        e.addCancelMessage(cardNumberMap.getValue(), 0,
                                String.format(ResManager.loadKDString("卡片编码：%s当期存在折旧调整业务，不可做业务。","DepreAdjustBillImportHandler_4", "fi-fa-formplugin"), cardNumber));
                    }
                }
                e.setCancel(true);
            }
            //本期已计提折旧的财务卡片
            filters = new QFilter[]{new QFilter("assetbook", "=", assetBook.getPkValue()),
                    new QFilter("bizperiod", "=", period.getPkValue()),
                    new QFilter("isneeddepre", "=", false),
                    new QFilter("realcardmasterid", "in", rCardPKs)};
            fields = Fa.join(",", "number","realcard.id", "monthdepre", "isneeddepre", "depremethod.type");
            DynamicObject[] fCards = BusinessDataServiceHelper.load(
                    "fa_card_fin", fields, filters);
            Set<String> existsNumber = new HashSet<>(fCards.length);
            for(DynamicObject card : fCards){
                existsNumber.add(card.getString("number"));
            }


            // The second eligible set holds financial cards from earlier periods of this book
            // whose endperiod equals this literal.
            filters = new QFilter[]{new QFilter("assetbook", "=", assetBook.getPkValue()),
                    new QFilter("bizperiod", "<",  period.getPkValue()),
                    new QFilter("endperiod", "=", 99999999999L),
                    new QFilter("realcardmasterid", "in", rCardPKs)};

            DynamicObject[] fCards2 = BusinessDataServiceHelper.load("fa_card_fin", fields, filters);

            for(DynamicObject card : fCards2){
                existsNumber.add(card.getString("number"));
            }
            // rCardNumbers is a copy of the keys of cardNumberMaps, so removeAll leaves that map
            // intact. Afterwards rCardNumbers holds only the rejected numbers.
            if(rCardNumbers.size() != existsNumber.size()){
                rCardNumbers.removeAll(existsNumber);
                for(String errNum : rCardNumbers){
                    e.addCancelMessage(cardNumberMaps.get(errNum), 0,
                            ResManager.loadKDString("部分卡片不符合引入条件，本期已计提折旧或上期已折旧完的卡片才能做折旧调整。", "DepreAdjustBillImportHandler_5", "fi-fa-formplugin"));
                }
                e.setCancel(true);
            }

            // Only current-period cards are screened here, not fCards2. Cards whose
            // depremethod.type is "5" are rejected with a message telling the user to adjust this
            // period's workload instead.
            Set<DynamicObject> workLoadCards = Stream.of(fCards).filter(v -> v.getString("depremethod.type").equals("5")).collect(Collectors.toSet());
            if(!workLoadCards.isEmpty()){
                for(DynamicObject workCard : workLoadCards){
                    e.addCancelMessage(cardNumberMaps.get(workCard.getString("number")), 0,
                            ResManager.loadKDString("导入失败，工作量法的卡片请通过调整本期工作量来调整折旧。", "DepreAdjustBillImportHandler_6", "fi-fa-formplugin"));
                }
                e.setCancel(true);
            }
        }else{
            // A missing book produces a single message on row 0 and skips every row-level check.
            e.addCancelMessage(0, 0, ResManager.loadKDString("账簿不存在","DepreAdjustBillImportHandler_7", "fi-fa-formplugin"));
            e.setCancel(true);
        }
    }

    /**
     * The organisation, depreciation use and book are read without null checks, so this relies on
     * the import having passed the checks in beforeImportData.
     */
    public void afterImportData(IDataModel model, ImportDataEventArgs e) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        DynamicObject depreuse = (DynamicObject) model.getValue("depreuse");
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", org.getPkValue()),new QFilter("depreuse", "=", depreuse.getPkValue())};
        String fields = Fa.join(",", "id", "curperiod", "basecurrency");
        DynamicObject assetBook = QueryServiceHelper.queryOne("fa_assetbook", fields, filters);
        //当期期间、本位币
        long periodId = assetBook.getLong("curperiod");
        model.setValue("period", periodId);
        long currencyId = assetBook.getLong("basecurrency");
        model.setValue("currency", currencyId);

        //本期折旧金额
        DynamicObjectCollection entries = model.getEntryEntity("entryentity");
        // The set holds the real card ids that beforeImportData wrote into each entry.
        Set<Object> rCardPKs = entries.stream()
                .map(v -> v.get("realcard.id"))
                .collect(Collectors.toSet());

        // Unlike the first hook, this also requires monthdepre above zero, so cards with no
        // depreciation this period fall to the zero branch below.
        filters = new QFilter[]{new QFilter("assetbook", "=", assetBook.getLong("id")),
                new QFilter("bizperiod", "=", periodId),
                new QFilter("isneeddepre", "=", false),
                new QFilter("monthdepre", ">", 0),
                new QFilter("realcardmasterid", "in", rCardPKs)};
        fields = Fa.join(",", "realcard.id", "monthdepre", "realcardmasterid");
        DynamicObject[] fCards = BusinessDataServiceHelper.load("fa_card_fin", fields, filters);
        // Keys are real card master ids. Collectors.toMap throws IllegalStateException if two
        // loaded cards share one.
        Map<Long, BigDecimal> depreAmtCache = Stream.of(fCards).collect(Collectors.toMap(v -> v.getLong("realcardmasterid"), v ->v.getBigDecimal("monthdepre")));
        model.forceClearNoDataRow();
        int entryRowCount = model.getEntryRowCount("entryentity");
        // Every row gets a value: the cached monthly depreciation when its real card has one,
        // otherwise zero.
        for(int i = 0; i < entryRowCount; i++){
            DynamicObject rCard = (DynamicObject) model.getValue("realcard", i);
            if(depreAmtCache.containsKey(rCard.getPkValue())){
                model.setValue("bfrdepreamount", depreAmtCache.get(rCard.getPkValue()), i);
            }else{
                model.setValue("bfrdepreamount", BigDecimal.ZERO, i);
            }
        }
    }
}

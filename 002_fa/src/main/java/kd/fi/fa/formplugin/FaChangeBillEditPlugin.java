/*
 * Drives the asset card change bill form: edits to the expected usage period are cut to whole
 * numbers, and imports run in three steps. initImportData runs first and hangs one shared
 * change-type-to-change-item map on every source row. beforeImportData reads that map to validate
 * new-template rows and to rewrite card, unit and currency numbers as id references.
 * afterImportData checks the loaded model against the org's asset books and fin cards, fills empty
 * posting dates, and rebuilds fieldentry and realentry/finentry. Rows with a non-empty fieldentry
 * take the old one-field-per-row path; all others use the main and other entries.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busypluginswitch.FinSwitchConstants;
import kd.fi.fa.business.coderule.CodeRuleService;
import kd.fi.fa.business.constants.FaChangeBill;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;
import kd.fi.fa.utils.FaChangeBillUtils;

/**
 * 资产卡片变更单插件
 **/
public class FaChangeBillEditPlugin extends AbstractFormPlugin {

    private final static Log logger = LogFactory.getLog(FaChangeBillEditPlugin.class);

    //必录字段
    private final List<String> mustFields = FaChangeBillUtil.hasMustField();
    /**
     * Change items listed in mustFields, declared just above, are required after-values on
     * main-book rows and old-template rows. This list plays the same role for other-book rows in
     * checkMustFieldDataIsNull, so a number present only here is enforced just on o_aft_ columns.
     */
    private final List<String> mustFields4FinCard = FaChangeBillUtil.hasMustFields4FinCard();

    /**
     * Starting select list for queryFinCards, which appends the change type's fin-card item
     * numbers and several fixed fields. Fields read later from fin cards, such as
     * realcardmasterid, depreuse, currency, basecurrency, assetbook and assetcat, come from this
     * list. Dropping one of them breaks the map keys, the policy lookup or the currency copy that
     * depend on it.
     */
    private final static String finFields = "id,depreuse,realcard,realcardmasterid,currency,basecurrency,finaccountdate,period,assetbook,assetcat,";

    /**
     * Key under which initImportData stores the change-type-number to ChangeItem-list map in every
     * source row. beforeImportData casts the value back, so both sides must keep using this name
     * and this map type.
     */
    private final static String KEY_CHANGETYPENUMBER_2_FIELDS = "changeTypeNum2Fields";

    // main_changebillentry、other_changebillentry prefix
    private final static String PREFIX_MAIN_BEF = "m_bef_";
    /**
     * New-template column names are one of these prefixes plus a change item number. For the item
     * originalval, the main entry carries m_bef_originalval and m_aft_originalval and the other
     * entry carries o_bef_originalval and o_aft_originalval. The validators build allowed and
     * required names by this concatenation, so a prefixed column whose rest is not an item number
     * of the change type is rejected.
     */
    private final static String PREFIX_MAIN_AFT = "m_aft_";
    private final static String PREFIX_OTHER_BEF = "o_bef_";
    private final static String PREFIX_OTHER_AFT = "o_aft_";


    /**
     * Only the two after-value usage-period fields are handled here. For the change type that
     * FaChangeTypeUtils identifies as the system-preset workload-method change, the entered value
     * is kept as typed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("m_aft_preusingamount".equals(name) || "o_aft_preusingamount".equals(name)) { //预计使用期间
            DynamicObject changeType = (DynamicObject) this.getModel().getValue("changetype");
            if (!FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType)) {
                checkAftPreusingAmount(e);
            }
        }
    }

    /**
     * Reads only the first ChangeData of the event and finds the fin card on the same entry row:
     * m_fincard or o_fincard, matching the edited field. No fin card, or a fin card with a
     * workload unit, leaves the value untouched. Otherwise the value is cut to a whole number
     * toward zero and written back to the same field, so 12.7 becomes 12 and -3.9 becomes -3.
     */
    private void checkAftPreusingAmount(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        BigDecimal newValueBigDecimal = (BigDecimal) changeData.getNewValue();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = changeData.getDataEntity();
        String name = e.getProperty().getName();
        DynamicObject finCardDynObj = null;
        if ("m_aft_preusingamount".equals(name)) {
            finCardDynObj = dataEntity.getDynamicObject("m_fincard");
        }
        if ("o_aft_preusingamount".equals(name)) {
            finCardDynObj = dataEntity.getDynamicObject("o_fincard");
        }
        if (Objects.isNull(finCardDynObj)) {
            return;
        }
        DynamicObject workLoadUnitDyn = finCardDynObj.getDynamicObject("workloadunit");
        if (Objects.nonNull(workLoadUnitDyn)) {
            return;
        }
        // 预计使用期间，如果工作量单位是空，小数位数清零
        newValueBigDecimal = newValueBigDecimal.setScale(0, RoundingMode.DOWN);
        if ("m_aft_preusingamount".equals(name)) {
            model.setValue("m_aft_preusingamount", newValueBigDecimal);
        }
        if ("o_aft_preusingamount".equals(name)) {
            model.setValue("o_aft_preusingamount", newValueBigDecimal);
        }
    }

    /**
     * 在从excel读取到数据之后，传入组装校验每一行数据时需要用到的数据，主要是字段类型
     *
     * @param e 引入初始化事件参数
     */
    @SuppressWarnings("unchecked")
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        // Runs once for the whole batch before any row is imported. It gathers the distinct change
        // type numbers of all rows so that a single SQL query fetches their change items, instead
        // of one query per row.
        super.initImportData(e);
        Map<String, List<ChangeItem>> changeTypeNumber2ItemsMap = new HashMap(16);
        Set<String> changeTypeNumbers = new HashSet<>(16);
        List<Map<String, Object>> sourceDataList = (List) e.getSourceDataList();
        // 获取所有的引入数据
        for (Map<String, Object> sourceData : sourceDataList) {
            // The change type cell can arrive either as a plain Map or already as a JSONObject;
            // both are read through a JSONObject to get the number.
            Object changeType = sourceData.get("changetype");
            JSONObject changeTypeJsonObj;
            if (changeType instanceof Map) {
                changeTypeJsonObj = new JSONObject((Map) changeType);
            } else {
                changeTypeJsonObj = (JSONObject) changeType;
            }
            String changeTypeNumber = changeTypeJsonObj.getString("number");
            changeTypeNumbers.add(changeTypeNumber);
        }
        // With no change type numbers the query is skipped, and every row still receives the empty
        // map.
        if (CollectionUtils.isNotEmpty(changeTypeNumbers)) {
            DynamicObjectType realType = EntityMetadataCache.getDataEntityType("fa_card_real"),
                    finType = EntityMetadataCache.getDataEntityType("fa_card_fin");
            DynamicProperty property;
            SqlBuilder sqlBuilder = new SqlBuilder();
            // The change type to entry link is a left join, but the entry to change item link is
            // an inner join. A change type with no change items therefore yields no rows and no
            // key in the map, and beforeImportData gets null for it. appendIn adds the type
            // numbers as an IN condition.
            sqlBuilder.append("select a.fnumber,c.ftopic,c.fnumber cardfield from t_fa_changetype a left join t_fa_changetype_entry b on a.fid = b.fid inner join t_fa_change_item c on b.fchangeitemid = c.fid where", new Object[0]);
            sqlBuilder.appendIn(" a.fnumber ", changeTypeNumbers.toArray(new String[0]));
            try (DataSet dataSet = DB.queryDataSet("initImportData", DBRoute.of("fa"), sqlBuilder)){
                for (Row row : dataSet) {
                    String changeTypeNumber = row.getString("fnumber");
                    String topic = row.getString("ftopic");
                    String cardField = row.getString("cardfield");
                    // ftopic picks the card entity whose metadata describes the field:
                    // fa_card_real for physical-card items and fa_card_fin for every other topic.
                    // The property is kept with the item so its display name can be used in
                    // messages.
                    if ("fa_card_real".equals(topic)) {
                        property = realType.getProperty(cardField);
                    } else {
                        property = finType.getProperty(cardField);
                    }
                    // Groups items by change type number, creating the list the first time a
                    // number is seen.
                    List<ChangeItem> items = changeTypeNumber2ItemsMap.get(changeTypeNumber);
                    if (items == null) {
                        items = new ArrayList<>(16);
                        changeTypeNumber2ItemsMap.put(changeTypeNumber, items);
                    }
                    items.add(new ChangeItem(topic, cardField, property));
                }
            }
        }

        // 给每一行数据都放入必要的数据，目前只放入了每个变更类型对应的字段集合
        for (Map<String, Object> sourceData : sourceDataList) {
            // Every row gets a reference to the same map object, so all rows of the batch read one
            // shared structure.
            sourceData.put(KEY_CHANGETYPENUMBER_2_FIELDS, changeTypeNumber2ItemsMap);
        }
    }

    /**
     * 引入数据之前编号转ID
     *
     * @param e 引入前事件参数
     */
    @Override
    @SuppressWarnings("unchecked")
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Works on one source row at a time. The org number is resolved through the cached bos_org
        // lookup, and an unknown number throws KDBizException before any other check on this row.
        Map<String, Object> sourceDataTemp = e.getSourceData();
        JSONObject sourceData = new JSONObject(sourceDataTemp);
        // 获取组织
        JSONObject rawOrg = sourceData.getJSONObject("org");
        String orgNumber = (String) rawOrg.get("number");
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter("number","=", orgNumber).toArray());
        if (org == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("根据编码[%s]找不到组织。", "FaChangeBillEditPlugin_0", "fi-fa-formplugin"), orgNumber));
        }
        long orgId = org.getLong("id");
        // 获取数据的变更字段
        Map<String, List<ChangeItem>> changeTypeNumber2ItemsMap = (Map<String, List<ChangeItem>>) sourceData.get(KEY_CHANGETYPENUMBER_2_FIELDS);
        JSONObject changeTypeJson = sourceData.getJSONObject("changetype");
        String changeTypeNumber = changeTypeJson.getString("number");
        List<ChangeItem> changeItems = changeTypeNumber2ItemsMap.get(changeTypeNumber);
        // New template: validation runs first, then card, unit and currency numbers are rewritten.
        // Validation failures only add cancel messages, so translation still runs on the same row.
        if (this.checkIsNewTemplate(sourceDataTemp)) { // 新模板
            // 引入之前校验（1、主副账簿是否变更了变更类型不允许的字段，2、必录字段是否为空，3、副账簿分录是否变更了实物卡片字段）
            checkNewImportDataValidator(e, orgId, changeTypeNumber, changeItems);
            // 翻译编码
            number2Id4NewImport(e, orgId, changeItems);
        } else{ // 旧模板
            // Old-template rows only have their realcard1 references resolved here; every other
            // check for them happens in afterImportData.
            number2Id4OldImport(sourceData, orgId);
        }
    }

    /**
     * 判断是否是新的模板
     *
     * @param sourceData 每一行的数据值
     */
    private boolean checkIsNewTemplate(Map<String, Object> sourceData) {
        // Decides the template by the fieldentry array alone. An absent or empty array means new
        // template, so a row that fills fieldentry is handled as old template even if it also has
        // main or other entries. afterImportData and bizDateProcess call this again on the same
        // source data and reach the same answer.
        JSONObject sourceDataJson = new JSONObject(sourceData);
        JSONArray fieldEntries = sourceDataJson.getJSONArray("fieldentry");
        // 变更类型分录是空 - 新的模板
        return fieldEntries == null || fieldEntries.isEmpty();
    }

    /**
     * 将老模板的编码翻译为ID
     */
    private void number2Id4OldImport(JSONObject sourceData, long orgId) {
        // 根据编码查询到实物卡片
        JSONArray fieldentry = sourceData.getJSONArray("fieldentry");
        // The first pass collects every asset number of the row so one query resolves them all;
        // the second pass rewrites the rows. fastjson's JSONObject(Map) constructor wraps the
        // given map, so puts on jsonObj change the row held in the source data.
        Set<String> realNumberSet = new HashSet<>(fieldentry.size());
        for (Object row : fieldentry) {
            JSONObject jsonObj = new JSONObject((Map<String, Object>) row);
            String assetnumber = jsonObj.getString("assetnumber");
            realNumberSet.add(assetnumber);
        }
        // 编码 - 实物卡片映射
        Map<String, DynamicObject> num2CardMap = getReal4Numbers(orgId, realNumberSet);
        // 将实物卡片编码翻译为ID
        for (Object object : fieldentry) {
            JSONObject jsonObj = new JSONObject((Map<String, Object>) object);
            String assetnumber = jsonObj.getString("assetnumber");
            JSONObject realCard1 = jsonObj.getJSONObject("realcard1");
            // 存在实物卡片
            if (realCard1 != null && num2CardMap.containsKey(assetnumber)) {
                // A realcard1 object that is already present is rewritten in place to the
                // {importprop: id, id: ...} form that this class uses for resolved references.
                realCard1.put("importprop", "id");
                realCard1.put("id", num2CardMap.get(assetnumber).getLong("id"));
                continue;
            }
            // 引入数据中没有实物卡片，按编码补充
            if (realCard1 == null && num2CardMap.containsKey(assetnumber)) {
                // When the row has only an asset number, a new realcard1 reference is created from
                // it. Numbers that match no card are left as they are, and afterImportData reports
                // them as cards not found.
                JSONObject realCard = new JSONObject();
                realCard.put("importprop", "id");
                realCard.put("id", num2CardMap.get(assetnumber).getLong("id"));
                jsonObj.put("realcard1", realCard);
            }
        }
    }

    /**
     * 将新的模板中的实物卡片编码翻译成id
     */
    private void number2Id4NewImport(BeforeImportDataEventArgs e, long orgId, List<ChangeItem> changeItems) {
        Map<String, Object> sourceDataTemp = e.getSourceData();
        JSONObject sourceData = new JSONObject(sourceDataTemp);
        //主账簿分录
        JSONArray mainEntries = sourceData.getJSONArray("main_changebillentry");
        //副账簿分录
        JSONArray otherEntries = sourceData.getJSONArray("other_changebillentry");
        // Card numbers from both entries go into one set, so a single getReal4Numbers query serves
        // main and other rows. The initial capacity uses the main entry count, or 8 when there is
        // no main entry.
        Set<String> realNumberSet = new HashSet<>(mainEntries != null ? mainEntries.size() : 8);
        //收集主账簿分录实物卡片编码
        getCardNumbers(mainEntries, true, realNumberSet);
        //收集副账簿分录实物卡片编码
        getCardNumbers(otherEntries, false, realNumberSet);
        // 编码 - 实物卡片映射
        Map<String, DynamicObject> num2CardMap = getReal4Numbers(orgId, realNumberSet);
        //实物卡片分录编码转id
        processImportReal(e, sourceData, num2CardMap, "main_changebillentry");
        // Card references are rewritten on both entries before the change-item-dependent steps.
        // Each unknown number adds a cancel message.
        processImportReal(e, sourceData, num2CardMap, "other_changebillentry");
        // Without change items, the unit and currency steps cannot tell whether a quantity or
        // fin-card field changes, so they are skipped.
        if (changeItems == null) {
            return;
        }
        //数量变更时补充计量单位
        processReal(changeItems, mainEntries, num2CardMap);
        //财务卡片分录币别和本位币赋值
        processFin(changeItems, mainEntries, otherEntries, num2CardMap);
    }

    /**
     * 财务卡片分录币别和本位币赋值
     * @param changeItems
     * @param mainEntries
     * @param otherEntries
     * @param num2CardMap
     */
    private void processFin(List<ChangeItem> changeItems, JSONArray mainEntries, JSONArray otherEntries, Map<String, DynamicObject> num2CardMap) {
        // Fin-card lookups happen only when at least one change item has topic fa_card_fin. Then
        // every row of both entries gets m_/o_currency and m_/o_basecurrency set from its fin
        // card, found by card number and depreciation use.
        if (chekNeedQueryFin(changeItems)) {
            // 查询出所有需要查询的数据封装到map中用于赋值
            Map<String, DynamicObject> number2FinCard = befImportDataQueryFin(num2CardMap);
            Map<String, Long> depUseNumber2Id = getDepUseMap();
            setCurrency(mainEntries, number2FinCard, depUseNumber2Id, true);
            setCurrency(otherEntries, number2FinCard, depUseNumber2Id, false);
        }
    }

    /**
     * 查询所有折旧用途（编码 - ID），因为该方法调用了多次，所以需要使用缓存避免每次全量重复查询
     * @return
     */
    private Map<String, Long> getDepUseMap() {
        // Loads all depreciation uses once per thread under a fixed ThreadCache key and turns them
        // into a number-to-id map; number 01 with id 100 gives 01 -> 100. Later calls in the same
        // thread, for other rows of the batch, get the same map without a new load.
        return ThreadCache.get("changeBillImportQueryDepUseCache", () -> {
            Map<Object, DynamicObject> depUseMap = BusinessDataServiceHelper.loadFromCache("fa_depreuse", Fa.comma(new String[]{"id", "number"}), new QFilter[0]);
            return depUseMap.entrySet().stream().collect(Collectors.toMap(k -> k.getValue().getString("number"), v -> v.getValue().getLong("id")));
        });
    }

    /**
     * 查询导入数据中需要用的财务卡片数据
     *
     * @param num2CardMap
     * @return
     */
    private Map<String, DynamicObject> befImportDataQueryFin(Map<String, DynamicObject> num2CardMap) {
        // Takes the ids of the physical cards already resolved for this row. It loads the fin
        // cards whose realcardmasterid is among them and whose endperiod equals the value in the
        // filter. Keys are the fin card number, an underscore and the depreciation use id, such as
        // FA001_100, the same shape setCurrency builds from the row's card number and resolved use
        // id.
        Set<Long> realCardIds = new HashSet<>(num2CardMap.size());
        num2CardMap.values().forEach(realCard -> realCardIds.add(realCard.getLong("id")));
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", Fa.comma(new String[]{"number", "depreuse", "basecurrency",
                        "currency", "originalval"}),
                new QFilter[]{new QFilter("realcardmasterid", "in", realCardIds),
                        new QFilter("endperiod", "=", 99999999999L)});
        return finCards.stream().collect(Collectors.toMap(k -> k.getString("number") + "_" + k.getLong("depreuse"), v -> v));
    }

    /**
     * 财务卡片分录币别和本位币赋值
     *
     * @param entries
     * @param number2FinCard
     * @param depUseNumber2Id
     * @param isMain
     */
    private void setCurrency(JSONArray entries, Map<String, DynamicObject> number2FinCard, Map<String, Long> depUseNumber2Id, boolean isMain) {
        // A row needs both a card and a depreciation use. The use number is turned into an id via
        // getDepUseMap, then card number plus id selects the fin card, and rows whose use or fin
        // card is not found stay unchanged. A hit writes currency and base-currency references
        // holding the fin card's ids, replacing any value the row already had.
        if (entries == null || entries.isEmpty()) {
            return;
        }
        for (Object row : entries) {
            JSONObject jsonObj = new JSONObject((Map<String, Object>) row);
            JSONObject realCard = jsonObj.getJSONObject(isMain ? "m_realcard" : "o_realcard");
            JSONObject depUse = jsonObj.getJSONObject(isMain ? "m_depreuse" : "o_depreuse");
            if (realCard == null || depUse == null) {
                continue;
            }
            String assetNumber = realCard.getString("number");
            String depUseNumber = depUse.getString("number");
            if (!depUseNumber2Id.containsKey(depUseNumber)) { //找不到折旧用途直接跳过
                continue;
            }

            Long depUseId = depUseNumber2Id.get(depUseNumber);
            if (!number2FinCard.containsKey(assetNumber + "_" + depUseId)) { //找不到财务卡片则直接跳过
                continue;
            }

            DynamicObject finCard = number2FinCard.get(assetNumber + "_" + depUseId);
            JSONObject currency = new JSONObject();
            currency.put("importprop", "id");
            currency.put("id", finCard.getLong("currency"));
            jsonObj.put(isMain ? "m_currency" : "o_currency", currency);
            JSONObject baseCurrency = new JSONObject();
            baseCurrency.put("importprop", "id");
            baseCurrency.put("id", finCard.getLong("basecurrency"));
            jsonObj.put(isMain ? "m_basecurrency" : "o_basecurrency", baseCurrency);
        }
    }

    /**
     * 实物卡片变更赋值 计量单位
     *
     * @param changeItems
     * @param mainEntries
     * @param num2CardMap
     */
    private void processReal(List<ChangeItem> changeItems, JSONArray mainEntries, Map<String, DynamicObject> num2CardMap) {
        // Only main entries are touched, since checkOtherEntryChangeReal rejects physical-card
        // columns on other-book rows. Nothing happens unless the change type includes assetamount
        // and at least one row lacks m_aft_unit.
        if (mainEntries == null || mainEntries.isEmpty()) {
            return;
        }
        if (!checkNeedQueryReal(changeItems, mainEntries)) { //不变更数量或变更后计量单位都有值就不需要根据实物赋值
            return;
        }
        // Rows that already give an after unit keep it. Otherwise the unit id of the row's
        // resolved card is copied into m_aft_unit, so a quantity change without a unit takes the
        // card's current unit; rows whose card number was not resolved stay without one.
        for (Object row : mainEntries) {
            JSONObject jsonObj = new JSONObject((Map<String, Object>) row);
            JSONObject mainAftUnit = jsonObj.getJSONObject("m_aft_unit");
            if (mainAftUnit != null) {
                continue;
            }
            JSONObject realCard = jsonObj.getJSONObject("m_realcard");
            if (realCard == null) {
                continue;
            }
            String assetNumber = realCard.getString("number");
            if (num2CardMap.containsKey(assetNumber)) {
                JSONObject unit = new JSONObject();
                unit.put("importprop", "id");
                unit.put("id", num2CardMap.get(assetNumber).getLong("unit"));
                jsonObj.put("m_aft_unit", unit);
            }
        }
    }

    /**
     * 变更数量且存在变更后计量单位为空的行时，需要根据实物卡片赋值
     *
     * @param changeItems
     * @param entries
     * @return
     */
    private boolean checkNeedQueryReal(List<ChangeItem> changeItems, JSONArray entries) {
        // Returns true as soon as two things hold: the change type contains the item assetamount,
        // and some row has no m_aft_unit object. With items assetamount and usestatus and one of
        // three rows missing the unit, the result is true. If every row carries a unit, the loops
        // finish and false is returned.
        for (ChangeItem changeItem : changeItems) {
            String number = changeItem.getNumber();
            if (!"assetamount".equals(number)) { //只处理数量
                continue;
            }
            if (entries == null || entries.isEmpty()) {//空数据直接跳过
                continue;
            }
            for (Object object : entries) {
                JSONObject jsonObj = new JSONObject((Map<String, Object>) object);
                JSONObject aftUnit = jsonObj.getJSONObject("m_aft_unit");
                if (aftUnit == null) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 判断是否需要查询财务卡片
     *
     * @param changeItems
     * @return
     */
    private boolean chekNeedQueryFin(List<ChangeItem> changeItems) {
        // Returns true at the first change item whose topic is fa_card_fin. Change types with
        // physical-card items only return false and skip the fin-card query.
        for (ChangeItem changeItem : changeItems) {
            if ("fa_card_fin".equals(changeItem.getTopic())) {//只有财务卡片中字段被修改了才会查询所有财务卡片
                return true;
            }
        }
        return false;
    }

    /**
     * 获取主副账簿的实物卡片编码集合
     *
     * @param mainOtherEntries
     * @param isMainEntry
     * @param realNumberSet
     */
    @SuppressWarnings("unchecked")
    private void getCardNumbers(JSONArray mainOtherEntries, boolean isMainEntry, Set<String> realNumberSet) {
        // Adds the number of each row's card object to the shared set. Rows arrive either as Maps
        // or as JSONObjects, rows without a card object are skipped, and a card object with no
        // number adds null.
        String realCardKey = isMainEntry ? "m_realcard" : "o_realcard";
        if (mainOtherEntries == null || mainOtherEntries.isEmpty()) {
            return;
        }
        for (Object row : mainOtherEntries) {
            JSONObject rowJsonObj;
            if (row instanceof Map) {
                rowJsonObj = new JSONObject((Map<String, Object>) row);
            } else {
                rowJsonObj = (JSONObject) row;
            }
            JSONObject realObj = rowJsonObj.getJSONObject(realCardKey);
            if (realObj == null) {
                continue;
            }
            realNumberSet.add(realObj.getString("number"));
        }
    }

    /**
     * 根据编码获取实物卡片
     *
     * @param orgId
     * @param realNumberSet
     * @return
     */
    private Map<String, DynamicObject> getReal4Numbers(long orgId, Set<String> realNumberSet) {
        // 编码 - 实物卡片映射
        Map<String, DynamicObject> numAndIdMap = new HashMap<>(realNumberSet.size());
        // Finds physical cards of the org by number, applying the id/masterid condition and
        // excluding bizstatus DELETE. The result maps each number to a row holding id, number and
        // unit; if several records share a number, the last one read wins.
        QFilter[] filters = {
                new QFilter("org", "=", orgId),
                new QFilter("number", "in", realNumberSet),
                new QFilter("id", "=", "masterid", true),
                new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.name())
        };
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", Fa.comma(new String[]{"id", "number", "unit"}), filters);
        for (DynamicObject realCard : realCards) {
            String number = realCard.getString("number");
            numAndIdMap.put(number, realCard);
        }
        return numAndIdMap;
    }

    /**
     * 新模板引入前校验
     *
     * @param e        引入之前事件参数
     * @param orgId    组织ID
     * @param changeItems 变更项目
     */
    private void checkNewImportDataValidator(BeforeImportDataEventArgs e, Long orgId, String changeTypeNumber, List<ChangeItem> changeItems) {
        // Empty main and other entries end the checks at once. Otherwise the three checks run in
        // order, and each only adds cancel messages, so one row can collect messages from all of
        // them. Positions in the messages are indexes within main_changebillentry or
        // other_changebillentry.
        JSONObject sourceData = new JSONObject(e.getSourceData());
        // 主账簿数据
        JSONArray mainEntries = sourceData.getJSONArray("main_changebillentry");
        // 副账簿数据
        JSONArray otherEntries = sourceData.getJSONArray("other_changebillentry");
        boolean mainEntryIsNull = mainEntries == null || mainEntries.isEmpty();
        boolean otherEntryIsNull = otherEntries == null || otherEntries.isEmpty();
        // 没有变更数据
        if (mainEntryIsNull && otherEntryIsNull) {
            return;
        }
        // The name-to-display-name table turns rejected column names into readable field names in
        // the messages.
        Map<String, String> changeBillFieldMap = getChangeBillFieldMap();
        // 校验导入数据主副账簿是否变更了变更类型不允许的字段
        checkNotAllowImport4ChangeType(e, mainEntries, changeItems, true, changeBillFieldMap, changeTypeNumber);
        checkNotAllowImport4ChangeType(e, otherEntries, changeItems, false, changeBillFieldMap, changeTypeNumber);
        // 校验必录字段
        checkMustImportValidator(e, orgId, changeItems, mainEntries, otherEntries);
        // 校验副账簿分录是否变更了实物卡片字段
        checkOtherEntryChangeReal(e, changeItems, otherEntries);
    }

    /**
     * 校验副账簿分录是否变更了实物卡片字段
     *
     * @param e
     * @param changeItems
     * @param otherEntries
     */
    private void checkOtherEntryChangeReal(BeforeImportDataEventArgs e, List<ChangeItem> changeItems, JSONArray otherEntries) {
        // Builds o_bef_ and o_aft_ names for each physical-card change item; the item usestatus
        // gives o_bef_usestatus and o_aft_usestatus. Each other-book row containing any such key
        // gets one message, even when the value is null. The inner loop stops at the first hit, so
        // a row is reported once.
        if (otherEntries == null || otherEntries.isEmpty()) {
            return;
        }
        Set<String> otherEntryRealFields = new HashSet<>(changeItems.size());
        // 变更项目中的实物卡片字段，副账簿分录不能修改
        for (ChangeItem changeItem : changeItems) {
            String topic = changeItem.getTopic();
            if ("fa_card_real".equals(topic)) {
                otherEntryRealFields.add(PREFIX_OTHER_BEF + changeItem.getNumber());
                otherEntryRealFields.add(PREFIX_OTHER_AFT + changeItem.getNumber());
            }
        }
        // 没有实物卡片变更项目，无需校验
        if (otherEntryRealFields.isEmpty()) {
            return;
        }
        int i = 0;
        // 检验副账簿是否有修改实物卡片
        for (Object otherEntry : otherEntries) {
            JSONObject rowJsonObj = new JSONObject((Map<String, Object>) otherEntry);
            for (Map.Entry<String, Object> entry : rowJsonObj.entrySet()) {
                if (otherEntryRealFields.contains(entry.getKey())) {
                    this.addCancelMessage(e, i, ResManager.loadKDString("副账簿变更详情分录不允许变更实物卡片字段。", "FaChangeBillEditPlugin_49", "fi-fa-formplugin"));
                    break;
                }
            }
            i++;
        }
    }

    /**
     * 校验必录字段
     *
     * @param e
     * @param orgId
     * @param changeItems
     * @param mainEntries
     * @param otherEntries
     */
    private void checkMustImportValidator(BeforeImportDataEventArgs e, Long orgId, List<ChangeItem> changeItems, JSONArray mainEntries, JSONArray otherEntries) {
        // The org's change-empty parameter turns this check on; when it is off, or the change type
        // has no items, no row is checked. Main rows are tested against the card required list and
        // other rows against the fin-card list.
        boolean changeNo = SystemParamHelper.getChangeEmptyParam(orgId);
        // 参数-变更自动检查默认不校验，或者没有变更项目 - 不校验
        if (!changeNo || changeItems == null || changeItems.isEmpty()) {
            return;
        }
        this.checkMustFieldDataIsNull(e, changeItems, mainEntries, PREFIX_MAIN_AFT);
        this.checkMustFieldDataIsNull(e, changeItems, otherEntries, PREFIX_OTHER_AFT);
    }

    /**
     * 检验必录字段是否为空
     *
     * @param e            事件
     * @param changeItems  变更类型中对应的变更项目
     * @param entries      主副账簿行数据
     * @param prefix       前缀
     */
    private void checkMustFieldDataIsNull(BeforeImportDataEventArgs e, List<ChangeItem> changeItems, JSONArray entries, String prefix) {
        // Collects display name to after-value column for each change item that is required on
        // this entry side and is not an after-value carry field. A required item preusingamount on
        // the main side becomes m_aft_preusingamount. Every row that lacks the column or holds
        // null in it then gets one message per missing field.
        if (entries == null || entries.isEmpty()) {
            return;
        }
        Map<String, String> cardField2ChangeField = new HashMap<>(changeItems.size());
        for (ChangeItem changeItem : changeItems) {
            String number = changeItem.getNumber();
            if (number == null || number.isEmpty()) {
                continue;
            }
            // 主账簿校验卡片必录字段，副账簿校验财务卡片必录字段
            if ((prefix.equals(PREFIX_MAIN_AFT) && mustFields.contains(number)) ||
                    (prefix.equals(PREFIX_OTHER_AFT) && mustFields4FinCard.contains(number))) {
                String changeField = prefix + number;
                // 变更后结转字段不校验
                if (!FaChangeBill.AFT_FIN_CARRY_FIELDS.contains(changeField))
                cardField2ChangeField.put(changeItem.getDisplayName(), changeField);
            }
        }
        // 没有需要校验的必录字段，可以提前 return
        if (cardField2ChangeField.isEmpty()) {
            return;
        }
        // Rows are read by position, so the message index i matches the row's place in the entry
        // array.
        for (int i = 0; i < entries.size(); i++) {
            JSONObject json = entries.getJSONObject(i);
            for (Map.Entry<String, String> entry : cardField2ChangeField.entrySet()) {
                String changeField = entry.getValue();
                if (json.get(changeField) == null) {
                    this.addCancelMessage(e, i, String.format(ResManager.loadKDString("必录字段%s不允许变更为空。", "FaChangeBillEditPlugin_33", "fi-fa-formplugin"), entry.getKey()));
                }
            }
        }
    }

    /**
     * 校验导入数据主副账簿是否变更了变更类型不允许的字段
     *
     * @param e
     * @param entries
     * @param isMainEntry 主账簿 / 副账簿
     */
    @SuppressWarnings("unchecked")
    private void checkNotAllowImport4ChangeType(BeforeImportDataEventArgs e, JSONArray entries, List<ChangeItem> changeItems,
                                                boolean isMainEntry, Map<String, String> changeBillFieldMap, String changeTypeNumber) {
        // The allowed set holds the bef and aft names of each change item, plus the
        // originalval_chg column when originalval is among them; with no change items every
        // prefixed column is rejected. A row key that starts with a bef or aft prefix, or is the
        // originalval_chg column, and is not allowed is reported by display name. A type that only
        // changes usestatus, with a row carrying m_aft_mgtdept, gets one message naming that
        // field.
        String befPrefix = isMainEntry ? PREFIX_MAIN_BEF : PREFIX_OTHER_BEF;
        String aftPrefix = isMainEntry ? PREFIX_MAIN_AFT : PREFIX_OTHER_AFT;
        String originalChgField = isMainEntry ? "m_originalval_chg" : "o_originalval_chg";
        Set<String> canChangeFields = new HashSet<>();
        if (CollectionUtils.isNotEmpty(changeItems)) {
            for (ChangeItem item : changeItems) {
                String number = item.getNumber();
                canChangeFields.add(befPrefix + number);
                canChangeFields.add(aftPrefix + number);
                if ("originalval".equals(number)) {
                    canChangeFields.add(originalChgField);
                }
            }
        }
        if (entries == null || entries.isEmpty()) {
            return;
        }
        int i = 0;
        for (Object row : entries) {
            Set<String> fields = new HashSet<>(16);
            JSONObject rowJsonObj = new JSONObject((Map<String, Object>) row);
            for (Map.Entry<String, Object> entry : rowJsonObj.entrySet()) {
                String key = entry.getKey();
                // Keys count as soon as they are present, even with a null value.
                if ((key.startsWith(befPrefix) || key.startsWith(aftPrefix) || originalChgField.equals(key)) && !canChangeFields.contains(key)) {
                    fields.add(changeBillFieldMap.get(key));
                }
            }
            // All rejected fields of one row are joined with 、 into a single message for that row.
            if (CollectionUtils.isNotEmpty(fields)) {
                this.addCancelMessage(e, i, String.format(ResManager.loadKDString("变更类型：%1$s，不允许变更:%2$s字段。", "FaChangeBillEditPlugin_44", "fi-fa-formplugin"), changeTypeNumber, String.join("、", fields)));
            }
            i++;
        }
    }

    /**
     * 获取fa_change_dept主副账簿分录字段name、displayName对照表
     *
     * @return
     */
    private Map<String, String> getChangeBillFieldMap() {
        // Builds entry-field-name to localized display name for both entries of fa_change_dept
        // from metadata, skipping properties without a name or display name. The result is kept in
        // ThreadCache under the current request's trace id, so repeated calls for the rows of one
        // request reuse it.
        return ThreadCache.get(RequestContext.get().getTraceId(), () -> {
            Map<String, String> fieldNumber2Name = new HashMap<>(256);
            DataEntityPropertyCollection properties = MetadataServiceHelper.getDataEntityType("fa_change_dept").getProperties();
            DataEntityPropertyCollection mainProps = ((EntryProp) properties.get("main_changebillentry")).getDynamicCollectionItemPropertyType().getProperties();
            DataEntityPropertyCollection otherProps = ((EntryProp) properties.get("other_changebillentry")).getDynamicCollectionItemPropertyType().getProperties();
            for (IDataEntityProperty mainProp : mainProps) {
                String number = mainProp.getName();
                LocaleString displayName = mainProp.getDisplayName();
                if (number == null || displayName == null) {
                    continue;
                }
                fieldNumber2Name.put(number, displayName.getLocaleValue());
            }
            for (IDataEntityProperty otherProp : otherProps) {
                String number = otherProp.getName();
                LocaleString displayName = otherProp.getDisplayName();
                if (number == null || displayName == null) {
                    continue;
                }
                fieldNumber2Name.put(number, displayName.getLocaleValue());
            }
            return fieldNumber2Name;
        });
    }

    /**
     * 对主副账簿分录的实物卡片进行编码转ID
     * @param e 引入前事件参数
     * @param sourceData excel中每一行的数据
     * @param num2CardMap 实物卡片的编码到ID的映射
     * @param entryField 主、副账簿分录属性名
     */
    private void processImportReal(BeforeImportDataEventArgs e, JSONObject sourceData, Map<String, DynamicObject> num2CardMap, String entryField) {
        // Rewrites each row's card object to the id form when its number is known. An unknown
        // number adds a cancel message against row index 0, not the entry position, and leaves the
        // object unchanged.
        String cardField = "main_changebillentry".equals(entryField)? "m_realcard" : "o_realcard";
        JSONArray entries = sourceData.getJSONArray(entryField);
        if (entries == null || entries.isEmpty()) {
            return;
        }
        for (Object object : entries) {
            JSONObject jsonObj = new JSONObject((Map<String, Object>) object);
            JSONObject realCard = jsonObj.getJSONObject(cardField);
            if (realCard == null) {
                continue;
            }
            String assetNumber = realCard.getString("number");
            if (num2CardMap.containsKey(assetNumber)) {
                realCard.put("importprop", "id");
                realCard.put("id", num2CardMap.get(assetNumber).getLong("id"));
            } else {
                this.addCancelMessage(e, 0, String.format(ResManager.loadKDString("根据编码[%s]找不到实物卡片。", "FaChangeBillEditPlugin_7", "fi-fa-formplugin"), assetNumber));
            }
        }
    }

    /**
     * Works on the model already filled from one source row. Common checks come first, then
     * posting dates are filled, then the new or old template path validates rows against books,
     * cards and fin cards. Each path finally rebuilds the generated entries: realentry/finentry
     * and fieldentry on the new path, realentry/finentry plus converted fieldentry values on the
     * old one.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // 检查单据是否已存在、编码规则、组织和变更类型
        if (!this.aftImportCommon(e)) {
            return;
        }
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        // Books of the org with status C and the depreUseTaxdepre switch false. Their depreciation
        // uses decide which rows are kept and which fin cards are searched.
        Map<Object, DynamicObject> books = this.getBooks(org);
        boolean changeNo = SystemParamHelper.getChangeEmptyParam(org.getLong("id"));
        // isFeatureBusy is true when the change date falls after the main book's current period
        // end. In that case queryFinCards also looks for future fin cards for physical-card change
        // types. The same call reports a missing change date or a date before any book's current
        // period.
        boolean isFeatureBusy = this.isFeatureBusy(e, books);
        DynamicObject changeType = (DynamicObject) model.getValue("changetype");
        // Map from topic:number, such as fa_card_fin:originalval, to change item id for the items
        // of this change type. Null means no physical or fin-card change items exist at all, and
        // processing stops.
        Map<String, Object> changeItemsPK = this.getChangeItemsMap(e, changeType);
        if (changeItemsPK == null) {
            return;
        }
        // Ids of card change items that are mapped to lease changes. Rows changing these items on
        // lease-sourced cards are rejected.
        Set<Long> cardChangeMapItems = this.getChangeItemMapping();
        // Posting dates are filled before either branch, because genFieldEntry, genFinEntry and
        // the old-template maps copy each row's bizdate into the generated rows.
        this.bizDateProcess(e, books);
        if (this.checkIsNewTemplate(e.getSourceData())) { // 新模板
            // 检查是否有相同的卡片被重复变更
            this.checkRepeatCard(e);
            DynamicObject changeBill = getModel().getDataEntity(true);
            DynamicObjectCollection mainEntry = changeBill.getDynamicObjectCollection("main_changebillentry");
            DynamicObjectCollection otherEntry = changeBill.getDynamicObjectCollection("other_changebillentry");
            // 主副账簿对应的实物卡片都不匹配当前操作使用的账簿
            if (this.checkAllDataHasChange(e, books, mainEntry, otherEntry)) {
                return;
            }
            Map<String, Object> sourceDataTemp = e.getSourceData();
            JSONObject sourceData = new JSONObject(sourceDataTemp);
            // 将主副账簿的卡片编码和折旧用途编码做下映射，方便后续使用
            Map<String, JSONObject> cardAndDepUseNumber2Entry = new HashMap<>(4);
            JSONArray mainEntries = sourceData.getJSONArray("main_changebillentry");
            JSONArray otherEntries = sourceData.getJSONArray("other_changebillentry");
            // Import rows are indexed by card number and depreciation-use number, such as
            // FA001_01. mainAndOtherEntryValueProcess uses this to see which columns the import
            // actually supplied, which the model values alone cannot show.
            this.preProcessData(cardAndDepUseNumber2Entry, mainEntries, true);
            this.preProcessData(cardAndDepUseNumber2Entry, otherEntries, false);
            // 收集主副账簿的卡片和折旧用途ID
            Set<Long> realCardIds = new HashSet<>(model.getEntryRowCount("main_changebillentry"));
            Set<Long> depUseIds = new HashSet<>(4);
            // Card ids and depreciation-use ids from both entries: the card ids select the
            // physical cards and fin cards, and the use ids select the books that are searched.
            this.modeDataGetCardAndDepUseColl(mainEntry, otherEntry, realCardIds, depUseIds);
            if (realCardIds.isEmpty()) { // 主副账簿中没有卡片分录
                return;
            }
            // CardId - Card
            Map<Object, DynamicObject> cardRealMap = BusinessDataServiceHelper.loadFromCache("fa_card_real", new QFilter[]{new QFilter("id", "in", realCardIds)});
            // 主副账簿中使用的账簿
            Set<DynamicObject> assetBooks = new HashSet<>(4);
            // Only books whose depreciation use appears in the rows are searched for fin cards.
            for (Map.Entry<Object, DynamicObject> entry : books.entrySet()) {
                Long depUseId = entry.getValue().getDynamicObject("depreuse").getLong("id"); // 折旧用途id
                if (depUseIds.contains(depUseId)) { // 主副账簿中包括的折旧用途
                    assetBooks.add(entry.getValue());
                }
            }
            // masterId_depUseId - FinCard
            List<DynamicObject> fCards = queryFinCards(changeType, isFeatureBusy, realCardIds, assetBooks);
            // Fin cards are keyed realcardmasterid_depreuseid, such as 5001_100, the same key
            // built per row from the card's masterid and the row's depreciation use id.
            Map<String, DynamicObject> masterIdAndDepUseId2FinCardMap = new HashMap<>(fCards.size());
            for (DynamicObject fCard : fCards) {
                String key = fCard.getString("realcardmasterid") + "_" + fCard.getString(Fa.id("depreuse"));
                masterIdAndDepUseId2FinCardMap.put(key, fCard);
            }

            Map<String, String> cardField2Topic = new HashMap<>(cardRealMap.size());
            Map<String, String> cardField2MainChangeBefField = new HashMap<>(cardRealMap.size());
            Map<String, String> cardField2MainChangeAftField = new HashMap<>(cardRealMap.size());
            Map<String, String> cardField2OtherChangeBefField = new HashMap<>(cardRealMap.size());
            Map<String, String> cardField2OtherChangeAftField = new HashMap<>(cardRealMap.size());
            // Splits each topic:number key into topic and card field and derives the column names;
            // fa_card_fin:originalval gives m_bef_originalval, m_aft_originalval,
            // o_bef_originalval and o_aft_originalval. Physical-card items get main names only, so
            // other-book rows skip them in mainAndOtherEntryValueProcess.
            for (Map.Entry<String, Object> entry : changeItemsPK.entrySet()) {
                String topicAndCardField = entry.getKey();
                String[] split = topicAndCardField.split(":");
                String topic = split[0];
                String cardField = split[1];
                cardField2Topic.put(cardField, topic);
                cardField2MainChangeBefField.put(cardField, "m_bef_" + cardField);
                cardField2MainChangeAftField.put(cardField, "m_aft_" + cardField);
                if ("fa_card_fin".equals(topic)) {
                    cardField2OtherChangeBefField.put(cardField, "o_bef_" + cardField);
                    cardField2OtherChangeAftField.put(cardField, "o_aft_" + cardField);
                }
            }

            // fieldentry and realentry are emptied and rebuilt from the main and other entries, so
            // nothing already loaded into them survives.
            DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
            fieldEntry.clear();
            DynamicObjectCollection realEntry = changeBill.getDynamicObjectCollection("realentry");
            realEntry.clear();
            // 记录下来哪些实物卡片已经生成了实物分录
            Set<Long> realEntryRealCardIds = new HashSet<>(cardRealMap.size());
            // realEntryRealCardIds is shared by both calls, so a card changed on both entries gets
            // a single realentry row whose finentry holds one row per changed entry line. Main
            // entries are processed before other entries, each side with its own change column
            // maps.
            this.mainAndOtherEntryValueProcess(e, changeItemsPK, cardChangeMapItems, changeNo, cardAndDepUseNumber2Entry, mainEntry, cardRealMap
                    , masterIdAndDepUseId2FinCardMap, cardField2Topic, cardField2MainChangeBefField, cardField2MainChangeAftField
                    , true, fieldEntry, realEntry, realEntryRealCardIds);
            this.mainAndOtherEntryValueProcess(e, changeItemsPK, cardChangeMapItems, changeNo, cardAndDepUseNumber2Entry, otherEntry, cardRealMap, masterIdAndDepUseId2FinCardMap
                    , cardField2Topic, cardField2OtherChangeBefField, cardField2OtherChangeAftField
                    , false,  fieldEntry, realEntry, realEntryRealCardIds);
        } else { // 旧模板处理逻辑
            // Old-template path: each fieldentry row carries an asset number, a depreciation use,
            // a field display name and before/after values for one field.
            DynamicObjectCollection fieldEntries = model.getEntryEntity("fieldentry");
            // Rows whose depreciation use has no book in the org are removed, and an empty
            // remainder stops processing with a message.
            if (this.checkDataHasChange(e, books, fieldEntries)) {
                return;
            }
            // Repeated combinations of card, use and field are reported, but processing continues.
            this.checkRepeatChangeField(fieldEntries, e);

            // 存储未来适用
            Map<String, Boolean> isFutureMap = new HashMap<>(fieldEntries.size());
            // 存储记账日期
            Map<String, Date> bizDateMap = new HashMap<>(fieldEntries.size());
            // 处理未来适用和记账日期
            this.handlerIsFutureAndBizDateMap(fieldEntries, isFutureMap, bizDateMap);

            // 实物卡片编号集合
            Set<Object> cardNumberSet = fieldEntries.stream().map(v -> v.get("assetnumber")).collect(Collectors.toSet());

            // 确认有效实物卡片
            QFilter[] filterRCard = new QFilter[]{
                    new QFilter("org", "=", org.getPkValue()),
                    new QFilter("id", "=", "masterid", true),
                    new QFilter("number", "in", cardNumberSet),
                    new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.name())};
            // Loads the org's cards matching the imported numbers with the id/masterid condition
            // and not deleted. It then indexes them by number and collects their ids for the
            // fin-card query.
            Map<Object, DynamicObject> cardRealMap = BusinessDataServiceHelper.loadFromCache("fa_card_real", filterRCard);
            //过滤有效的主卡
            Set<Long> rCardIdSet = new HashSet<>(cardNumberSet.size());
            // 实物卡片编码 - 实物卡片
            HashMap<String, DynamicObject> number2Card = new HashMap<>(cardNumberSet.size());
            for (DynamicObject rCard : cardRealMap.values()) {
                String rCardNumber = rCard.getString("number");
                number2Card.put(rCardNumber,rCard);
                rCardIdSet.add(rCard.getLong("id"));
            }

            //有效账簿
            DynamicObjectCollection fieldEntryColl = model.getDataEntity().getDynamicObjectCollection("fieldentry");
            // Depreciation uses present in the rows select which books are searched for fin cards.
            Set<Long> dePreUseIds = fieldEntryColl.stream().map(v -> v.getDynamicObject("depreuse1").getLong("id")).collect(Collectors.toSet());
            Set<DynamicObject> assetBooks = new HashSet<>(2);
            for (Map.Entry<Object, DynamicObject> mainBook : books.entrySet()) {
                Long depUseId = mainBook.getValue().getDynamicObject("depreuse").getLong("id");
                if (dePreUseIds.contains(depUseId)) {
                    assetBooks.add(mainBook.getValue());
                }
            }

            // Fin cards effective in each selected book's current period, plus future ones when
            // isFeatureBusy holds for a physical-card change type, keyed
            // realcardmasterid_depreuseid.
            List<DynamicObject> fCards = this.queryFinCards(changeType, isFeatureBusy, rCardIdSet, assetBooks);
            Map<String, DynamicObject> MasterAndDepreUseId2FinCardMap = new HashMap<>(fCards.size());
            for (DynamicObject fCard : fCards) {
                StringBuilder key = new StringBuilder(fCard.getString("realcardmasterid"));
                key.append("_");
                key.append(fCard.getString(Fa.id("depreuse")));
                MasterAndDepreUseId2FinCardMap.put(key.toString(), fCard);
            }

            // realentry is rebuilt from the fin cards found.
            DynamicObjectCollection realEntries = model.getEntryEntity("realentry");
            realEntries.clear();
            Map<String, Set<Integer>> cardNum2IndexMap = new HashMap<>(16);
            // Rows whose asset number matched no card get a message. The others are indexed by
            // number, so FA001 on rows 0 and 3 gives FA001 -> {0, 3}, and card-level messages can
            // be raised on every row of that card.
            for (int i = 0; i < fieldEntries.size(); i++) {
                DynamicObject entry = fieldEntries.get(i);
                String number = (String) entry.get("assetnumber");
                if (!number2Card.containsKey(number)) {
                    this.addCancelMessage(e, i, String.format(ResManager.loadKDString("根据编码[%s]找不到实物卡片。", "FaChangeBillEditPlugin_7", "fi-fa-formplugin"), number));
                    continue;
                }
                // 构建卡片编号与行数的映射，用于分录行的定位
                Set<Integer> cardIndexSet = cardNum2IndexMap.get(number);
                if (CollectionUtils.isEmpty(cardIndexSet)) {
                    cardIndexSet = new HashSet<>(16);
                    cardNum2IndexMap.put(number, cardIndexSet);
                }
                cardIndexSet.add(i);
            }
            // 有效的能赋值的实物卡片构建
            this.genRealAndFinEntry(e, isFutureMap, bizDateMap, fCards, realEntries, cardNum2IndexMap);
            // Collects the ids of change items actually used by the rows, including related unit
            // and item-class type items; the set is written to the bill's changeitem field at the
            // end.
            Set<Object> changeItemsPK1 = new HashSet<Object>();
            // A true result means processing had to stop; the remaining checks and the changeitem
            // value are then skipped.
            if (this.oldTemplateProcess(e, org, changeType, fieldEntries, number2Card, MasterAndDepreUseId2FinCardMap, changeItemsPK1
                    , changeNo, changeItemsPK, cardChangeMapItems)) {
                return;
            }
            // These checks run over the rows left after oldTemplateProcess removed the unchanged
            // ones.
            this.checkAdjustDepre(e);
            this.checkChangeItems(e);
            model.setValue("changeitem", changeItemsPK1.toArray(new Object[0]));
        }
    }

    /**
     * 引入后 bizDate 字段处理
     * @param e
     * @param books
     */
    private void bizDateProcess(ImportDataEventArgs e, Map<Object, DynamicObject> books) {
        // For the system-preset workload-method change type, an empty posting date becomes the
        // current period end date of the book with the same depreciation use. For other change
        // types, rows with empty dates are collected with their card's category long number, and
        // setDefBizDate picks the current or next period's begin date by asset policy. Rows that
        // already have a posting date are never changed.
        DynamicObject changeBill = getModel().getDataEntity(true);
        DynamicObject changeType = changeBill.getDynamicObject("changetype");
        boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType);
        // 折旧用途id - 账簿当前期间结束日期
        Map<Long, Date> depUseId2CurPeriodEndDate = new HashMap<>(books.size());
        // The period end dates are only needed, and only read, for the workload-method case.
        if (isSysPreDepreMethod4Workload) { // 系统预设方法(按照工作量法)
            // 工作量法的变更类型，记账日期设置为当前期间的结束日期
            for (Map.Entry<Object, DynamicObject> entry : books.entrySet()) {
                DynamicObject assetBook = entry.getValue();
                depUseId2CurPeriodEndDate.put(assetBook.getLong(Fa.id("depreuse")), assetBook.getDate(Fa.dot("curperiod", "enddate")));
            }
        }
        if (this.checkIsNewTemplate(e.getSourceData())) { // 新模板
            DynamicObjectCollection mainEntry = changeBill.getDynamicObjectCollection("main_changebillentry");
            DynamicObjectCollection otherEntry = changeBill.getDynamicObjectCollection("other_changebillentry");
            // 记账日期为空的行对应的折旧用途
            Set<Long> depUseIds = new HashSet<>(2);
            // 需要取资产类别的行 - 资产类别
            Map<Integer, String> mainIndex2CatLongNumber = new HashMap<>(mainEntry.size());
            // Main and other rows put their depreciation uses into one set, but each side keeps
            // its own row-index map because indexes refer to positions within that entry.
            this.getBizDateIsNullData(isSysPreDepreMethod4Workload, depUseId2CurPeriodEndDate, mainEntry,
                    depUseIds, mainIndex2CatLongNumber, "m_bizdate", "m_depreuse", "m_realcard");
            Map<Integer, String> otherIndex2CatLongNumber = new HashMap<>(otherEntry.size());
            this.getBizDateIsNullData(isSysPreDepreMethod4Workload, depUseId2CurPeriodEndDate, otherEntry,
                    depUseIds, otherIndex2CatLongNumber, "o_bizdate", "o_depreuse", "o_realcard");
            // Policies and books are read only when at least one row needs a policy-based date.
            if (!depUseIds.isEmpty()) {
                // 获取折旧用途对应的政策
                Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyInfoList = new HashMap<>(depUseIds.size());
                Map<Long, DynamicObject> depUseId2AssetBook = new HashMap<>(depUseIds.size());
                this.getAssetBookAndDepreSystemInfo(changeBill, depUseIds, assetPolicyInfoList, depUseId2AssetBook);
                // 初始化后续需要用到的中间数据
                Map<String, DynamicObject> catLongNumberAndDepSystemId2PolicyMap = new HashMap<>(mainIndex2CatLongNumber.size());
                // Both caches are shared between the main and other passes, so the same category
                // and depreciation system, or the same depreciation use, is resolved once.
                Map<Long, DynamicObject> depUseId2NextPeriod = new HashMap<>(depUseIds.size());
                //主账簿处理
                this.setDefBizDate(mainEntry, mainIndex2CatLongNumber, assetPolicyInfoList, depUseId2AssetBook, catLongNumberAndDepSystemId2PolicyMap, depUseId2NextPeriod, "m_depreuse", "m_bizdate");
                //副账簿处理
                this.setDefBizDate(otherEntry, otherIndex2CatLongNumber, assetPolicyInfoList, depUseId2AssetBook, catLongNumberAndDepSystemId2PolicyMap, depUseId2NextPeriod, "o_depreuse", "o_bizdate");
            }
        } else { // 旧模板
            // Same procedure on fieldentry, using bizdate1, depreuse1 and realcard1 as the field
            // names.
            DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
            // 折旧用途id
            Set<Long> depUseIds = new HashSet<>(2);
            // 需要取资产类别的行 - 资产类别
            Map<Integer, String> index2CatLongNumber = new HashMap<>(fieldEntry.size());
            this.getBizDateIsNullData(isSysPreDepreMethod4Workload, depUseId2CurPeriodEndDate, fieldEntry,
                    depUseIds, index2CatLongNumber, "bizdate1", "depreuse1", "realcard1");
            if (!depUseIds.isEmpty()) {
                Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyInfoList = new HashMap<>(depUseIds.size());
                Map<Long, DynamicObject> depUseId2AssetBook = new HashMap<>(depUseIds.size());
                this.getAssetBookAndDepreSystemInfo(changeBill, depUseIds, assetPolicyInfoList, depUseId2AssetBook);
                // 政策和下一期间的缓存
                Map<String, DynamicObject> catLongNumberAndDepSystemId2PolicyMap = new HashMap<>(index2CatLongNumber.size());
                Map<Long, DynamicObject> depUseId2NextPeriod = new HashMap<>(depUseIds.size());
                this.setDefBizDate(fieldEntry, index2CatLongNumber, assetPolicyInfoList, depUseId2AssetBook, catLongNumberAndDepSystemId2PolicyMap, depUseId2NextPeriod, "depreuse1", "bizdate1");
            }
        }
    }

    /**
     * 根据资产政策设置记账日期
     * @param entryData
     * @param index2CatLongNumber 需要获取政策的行 - 卡片分类编码
     * @param assetPolicyInfoList depresystemid - 资产政策组
     * @param depUseId2AssetBook depreuseid- 账簿
     * @param catLongNumberAndDepSystemId2PolicyMap 分类编码+折旧系统 - 政策
     * @param depUseId2NextPeriod 折旧用途id - 下一期间
     * @param depUseField
     * @param bizDateDateField
     */
    private void setDefBizDate(DynamicObjectCollection entryData, Map<Integer, String> index2CatLongNumber, Map<Object,
            List<Tuple<String, DynamicObject>>> assetPolicyInfoList, Map<Long, DynamicObject> depUseId2AssetBook,
                               Map<String, DynamicObject> catLongNumberAndDepSystemId2PolicyMap,
                               Map<Long, DynamicObject> depUseId2NextPeriod, String depUseField, String bizDateDateField) {
        // For each recorded row, the book of the row's depreciation use gives the depreciation
        // system, and the policy for category plus system comes from the cache or from
        // AssetPolicyUtil. Policy depreeffect CUR sets the current period's begin date. Any other
        // value sets the next period's begin date, and a null next period leaves the date empty.
        for (Map.Entry<Integer, String> map : index2CatLongNumber.entrySet()) {
            Integer index = map.getKey();
            String catLongNumber = map.getValue();
            DynamicObject entry = entryData.get(index);
            long depUseId = entry.getLong(Fa.id(depUseField));
            // A depreuse without an asset book in the org is skipped, and its row keeps an empty
            // bizdate.
            DynamicObject assetBook = depUseId2AssetBook.get(depUseId);
            if (assetBook == null) {
                continue;
            }
            long depSystemId = assetBook.getLong("depresystem");
            List<Tuple<String, DynamicObject>> tupleList = assetPolicyInfoList.get(depSystemId);
            // 按资产政策的生效期间设置：当期生效取当前期间开始日期，否则取下一期间开始日期
            DynamicObject assetPolicyEntry = catLongNumberAndDepSystemId2PolicyMap.get(catLongNumber + depSystemId);
            // The cache key is the category long number followed directly by the system id, so
            // 01.02 and 7 give 01.027.
            if (assetPolicyEntry == null) {
                assetPolicyEntry = AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(catLongNumber, tupleList);
                catLongNumberAndDepSystemId2PolicyMap.put(catLongNumber + depSystemId, assetPolicyEntry);
            }
            if ("CUR".equals(assetPolicyEntry.getString("depreeffect"))) {
                entry.set(bizDateDateField, assetBook.getDate(Fa.dot("curperiod", "begindate")));
            } else {
                DynamicObject nextPeriod = null;
                // The next period is cached per depreciation use, including a null result, so
                // PeriodUtil is asked once per use.
                if (!depUseId2NextPeriod.containsKey(depUseId)) {
                    long curPeriodId = assetBook.getLong("curperiod");
                    nextPeriod = PeriodUtil.getNextPeriod(curPeriodId, false);
                    depUseId2NextPeriod.put(depUseId, nextPeriod);
                } else {
                    nextPeriod = depUseId2NextPeriod.get(depUseId);
                }
                if (nextPeriod != null) {
                    entry.set(bizDateDateField, nextPeriod.getDate("begindate"));
                }
            }
        }
    }

    /**
     * 获取账簿和折旧系统信息
     * @param changeBill 单据信息
     * @param depUseIds 折旧用途
     * @param assetPolicyInfoList depresystemid - 资产政策组
     * @param depUseId2AssetBook depreuseid - 账簿
     */
    private void getAssetBookAndDepreSystemInfo(DynamicObject changeBill, Set<Long> depUseIds, Map<Object,
            List<Tuple<String, DynamicObject>>> assetPolicyInfoList, Map<Long, DynamicObject> depUseId2AssetBook) {
        // Reads the books of the bill's org for the given depreciation uses. It loads the policy
        // groups of their distinct depreciation systems into assetPolicyInfoList and maps each
        // depreciation use id to its book row.
        long orgId = changeBill.getLong(Fa.id("org"));
        DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", Fa.comma(new String[]{
                "depreuse", "depresystem", "curperiod", Fa.dot("curperiod", "begindate")}), new QFilter[]{
                new QFilter("org", "=", orgId), new QFilter("depreuse", "in", depUseIds)
        });
        Object[] depSystemIds = assetBooks.stream().map(v -> v.getLong("depresystem")).distinct().toArray();
        assetPolicyInfoList.putAll(AssetPolicyUtil.getAssetPolicyInfoByDepreSystemIds(depSystemIds));
        depUseId2AssetBook.putAll(assetBooks.stream().collect(Collectors.toMap(k -> k.getLong("depreuse"), v -> v)));
    }

    /**
     * 获取引入数据中 计提折旧用途 和 分类编码
     * @param entryData 分录信息
     * @param depUseId2CurPeriodEndDate 折旧用途id - 账簿当前期间结束日期
     * @param depUseIds 折旧用途集合
     * @param index2CatLongNumber 索引 - 资产类别全路径编码
     * @param bizDateField 记账日期属性名可能是 m_bizdate (main_changebillentry分录), o_bizdate(other_changebillentry分录),bizdate1(fieldentry分录)
     * @param depUseField 折旧用途属性名可能是 m_depreuse (main_changebillentry分录), o_depreuse(other_changebillentry分录),depreuse1(fieldentry分录)
     * @param realCardField 卡片属性名可能是 m_realcard (main_changebillentry分录), o_realcard(other_changebillentry分录),realcard1(fieldentry分录)
     */
    private void getBizDateIsNullData(boolean isSysPreDepreMethod4Workload, Map<Long, Date> depUseId2CurPeriodEndDate,
                                      DynamicObjectCollection entryData, Set<Long> depUseIds, Map<Integer, String> index2CatLongNumber,
                                      String bizDateField, String depUseField, String realCardField) {
        // Handles only rows whose posting date is empty. In the workload-method case the date is
        // set at once from depUseId2CurPeriodEndDate, which gives null for a use with no book.
        // Otherwise a row with card, depreciation use and card category records its use id, plus
        // row index to category long number, for setDefBizDate; rows lacking any of them stay
        // empty.
        for (int i = 0; i < entryData.size(); i++) {
            DynamicObject entry = entryData.get(i);
            if (entry.get(bizDateField) == null) {
                if (isSysPreDepreMethod4Workload) { // 系统预设方法(按照工作量法), 记账日期设置为当前期间的结束日期
                    entry.set(bizDateField, depUseId2CurPeriodEndDate.get(entry.getLong(Fa.id(depUseField))));
                } else {
                    DynamicObject realCard = entry.getDynamicObject(realCardField);
                    DynamicObject depUse = entry.getDynamicObject(depUseField);
                    if (realCard == null || depUse == null) {
                        continue;
                    }
                    DynamicObject assetCat = realCard.getDynamicObject("assetcat");
                    if (assetCat == null) {
                        continue;
                    }
                    String catLongNumber = assetCat.getString("longnumber");
                    depUseIds.add(depUse.getLong("id"));
                    index2CatLongNumber.put(i, catLongNumber);
                }
            }
        }
    }

    /**
     * Walks every book. A main book whose current period ends before the change date makes the
     * result true. Any book whose current period begins after the change date adds a message
     * naming its depreciation use. A null change date adds a message and returns false.
     */
    private boolean isFeatureBusy(ImportDataEventArgs e, Map<Object, DynamicObject> books) {
        IDataModel model = this.getModel();
        Date changeDate = (Date) model.getValue("changedate");
        boolean isFeatureBusy = false;
        if (changeDate == null) {
            this.addCancelMessage(e, 0, ResManager.loadKDString("记账日期不能为空。", "FaChangeBillEditPlugin_4", "fi-fa-formplugin"));
        } else {
            for (Map.Entry<Object, DynamicObject> mainBookEntry : books.entrySet()) {
                DynamicObject mainBook = mainBookEntry.getValue();
                if (mainBook.getBoolean("ismainbook") && changeDate.compareTo(mainBook.getDate("curperiod.enddate")) > 0) {
                    isFeatureBusy = true;
                }

                if (changeDate.compareTo(mainBook.getDate("curperiod.begindate")) < 0) {
                    DynamicObject depreUse = mainBook.getDynamicObject("depreuse");
                    this.addCancelMessage(e, 0, String.format(ResManager.loadKDString("记账日期早于账簿折旧用途为%s的当前期间，不允许操作。", "FaChangeBillEditPlugin_5", "fi-fa-formplugin"), depreUse.getString("name")));
                }
            }
        }
        return isFeatureBusy;
    }



    /**
     * 去掉主副账簿中不属于当前使用账簿的行，检查是否还有可变更数据
     *
     * @param e
     * @param books
     * @param mainEntry
     * @param otherEntry
     * @return
     */
    private boolean checkAllDataHasChange(ImportDataEventArgs e, Map<Object, DynamicObject> books, DynamicObjectCollection mainEntry, DynamicObjectCollection otherEntry) {
        // Removes, in place, the main and other rows whose depreciation use id belongs to none of
        // the books, for example a row whose use has no status-C book in the org. Returns true and
        // cancels only when both entries end up empty.
        Set<Long> depUseIdSet = books.values().stream().map(v -> v.getLong(Fa.id("depreuse"))).collect(Collectors.toSet());
        Iterator<DynamicObject> mIterator = mainEntry.iterator();
        while (mIterator.hasNext()) {
            DynamicObject next = mIterator.next();
            long depUseId = next.getLong(Fa.id("m_depreuse"));
            if (!depUseIdSet.contains(depUseId)) {
                mIterator.remove();
            }
        }

        Iterator<DynamicObject> oIterator = otherEntry.iterator();
        while (oIterator.hasNext()) {
            DynamicObject next = oIterator.next();
            long depUseId = next.getLong(Fa.id("o_depreuse"));
            if (!depUseIdSet.contains(depUseId)) {
                oIterator.remove();
            }
        }

        if (mainEntry.isEmpty() && otherEntry.isEmpty()) {
            this.addCancelMessage(e, 0, ResManager.loadKDString("没有可变更数据。", "FaChangeBillEditPlugin_40", "fi-fa-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Processes one entry side row by row. It checks card status, attaches the matching fin card,
     * fills before values from the cards, completes carry-over after values, validates the
     * original-value arithmetic and field rules, and adds a fieldentry row per changed field. A
     * row that changes nothing adds a message; a row with changes gets realentry and finentry
     * rows. The column maps passed in let the same code serve main (m_) and other (o_) rows.
     */
    private void mainAndOtherEntryValueProcess(ImportDataEventArgs e, Map<String, Object> changeItemsPK, Set<Long> cardChangeMapItems, boolean changeNo, Map<String, JSONObject> cardAndDepUseNumber2Entry, DynamicObjectCollection entity
            , Map<Object, DynamicObject> cardRealMap, Map<String, DynamicObject> MasterAndDepreUseId2FinCardMap, Map<String, String> cardField2Topic, Map<String, String> cardField2MainChangeBefField, Map<String, String> cardField2MainChangeAftField
            , boolean isMain, DynamicObjectCollection fieldEntry, DynamicObjectCollection realEntry
                                               , Set<Long> realEntryRealCardIds) {
        if (entity == null || entity.isEmpty()) {
            return;
        }
        String changeRealField = isMain ? "m_realcard" : "o_realcard";
        String changeFinField = isMain ? "m_fincard" : "o_fincard";
        String changeDepUseField = isMain ? "m_depreuse" : "o_depreuse";
        String changeOriginalChgField = isMain ? "m_originalval_chg" : "o_originalval_chg";
        // Card entity metadata supplies the display names used in lease, required-field and
        // future-applicable messages.
        MainEntityType realEntityType = EntityMetadataCache.getDataEntityType("fa_card_real"), finEntityType = EntityMetadataCache.getDataEntityType("fa_card_fin");
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject entry = entity.get(i);
            DynamicObject real = entry.getDynamicObject(changeRealField);
            DynamicObject depUse = entry.getDynamicObject(changeDepUseField);
            if (real == null || depUse == null) {
                continue;
            }
            // Cards are looked up in cardRealMap by the row card's masterid, while the map keys
            // are the ids of the loaded cards.
            long masterId = real.getLong("masterid");
            DynamicObject realCard = cardRealMap.get(masterId);
            if (realCard == null) {
                return;
            }
            String cardNumber = realCard.getString("number");
            // Cards must have billstatus C and bizstatus READY. A failure adds a message, but the
            // row is still processed.
            if (!"C".equals(realCard.get("billstatus"))) {
                this.addCancelMessage(e, i, String.format(ResManager.loadKDString("资产卡片“%s”未审核。", "FaChangeBillEditPlugin_8", "fi-fa-formplugin"), cardNumber));
            }
            if (!"READY".equals(realCard.get("bizstatus"))) {
                this.addCancelMessage(e, i, String.format(ResManager.loadKDString("资产卡片“%s”未就绪。", "FaChangeBillEditPlugin_9", "fi-fa-formplugin"), cardNumber));
            }
            long depUseId = depUse.getLong("id");
            // The key matches masterIdAndDepreUseId2FinCardMap, so masterid 5001 and use 100 give
            // 5001_100.
            String key = masterId + "_" +depUseId;
            if (MasterAndDepreUseId2FinCardMap.containsKey(key)) {
                // The fin card is stored on the row first, because genFieldEntry and genFinEntry
                // read it from there.
                entry.set(changeFinField, MasterAndDepreUseId2FinCardMap.get(key));
                boolean isChange = false;
                // Each change item of the change type is checked against this row. isChange
                // becomes true when at least one of them differs between before and after.
                for (Map.Entry<String, String> entryMap : cardField2Topic.entrySet()) {
                    String field = entryMap.getKey();
                    // fa_card_real 或 fa_card_fin
                    String topic = entryMap.getValue();
                    Long changeItemId = Long.parseLong(changeItemsPK.get(topic + ":" + field).toString());
                    String sourceFlag = realCard.getString("sourceflag");
                    // Cards with sourceflag LEASECONTRACT or INITLEASECONTRACT, in any letter
                    // case, cannot change fields mapped to lease change items. Each such field
                    // adds a message.
                    boolean isLeaseContract = "LEASECONTRACT".equalsIgnoreCase(sourceFlag) || "INITLEASECONTRACT".equalsIgnoreCase(sourceFlag);
                    if (isLeaseContract && cardChangeMapItems.contains(changeItemId)) {
                        DynamicProperty property;
                        if ("fa_card_real".equals(topic)) {
                            property = realEntityType.getProperty(field);
                        } else {
                            property = finEntityType.getProperty(field);
                        }
                        String fieldName = property.getDisplayName().getLocaleValue();
                        this.addCancelMessage(e, i, String.format(ResManager.loadKDString("资产%1$s的%2$s需要通过租赁变更进行变更。", "FaChangeBillEditPlugin_14", "fi-fa-formplugin"), realCard.getString("number"), fieldName));
                    }
                    // 变更前值
                    DynamicObject finCard = MasterAndDepreUseId2FinCardMap.get(key);
                    // The before value comes from the physical card for fa_card_real items and
                    // from the matched fin card otherwise, and is written into the bef column.
                    Object cardValue;
                    if ("fa_card_real".equals(topic)) {
                        cardValue = realCard.get(field);
                    } else {
                        cardValue = finCard.get(field);
                    }
                    String chgBefField = cardField2MainChangeBefField.get(field);
                    // Null for physical-card items on other-book rows, because those column maps
                    // only hold fin-card fields.
                    if (chgBefField == null) {
                        continue;
                    }
                    entry.set(chgBefField, cardValue);
                    String depUseNumber = depUse.getString("number");
                    String cardAndDepUseNumber = cardNumber + "_" + depUseNumber;
                    // The raw import row shows whether the import supplied the after value or the
                    // original-value change; the model values alone cannot show that.
                    JSONObject jsonObject = cardAndDepUseNumber2Entry.get(cardAndDepUseNumber);
                    String chgAftField = cardField2MainChangeAftField.get(field);
                    if (jsonObject != null) {
                        // Carry-over fields left empty in the import take the card value. For
                        // originalval with a change amount given, after equals before plus change,
                        // so 1000 + 200 = 1200. With neither given, after equals before.
                        boolean isOriginalChg = "fa_card_fin".equals(topic) && "originalval".equals(field);   // 是否原值
                        // 变更后值未引入且为结转字段时，按卡片值补充
                        if (jsonObject.get(chgAftField) == null && FaChangeBill.AFT_FIN_CARRY_FIELDS.contains(chgAftField)) {
                            if (isOriginalChg) {
                                // 原值变动不为空，而变更后原值为空：变更后原值=卡片原值+原值变动
                                if (jsonObject.get(changeOriginalChgField) != null) {
                                    BigDecimal befOriginalVal = entry.getBigDecimal(chgBefField);
                                    BigDecimal originalChg = entry.getBigDecimal(changeOriginalChgField);
                                    BigDecimal aftOriginalVal = befOriginalVal.add(originalChg);
                                    entry.set(chgAftField, aftOriginalVal);
                                } else {
                                    // 原值和原值变动都为空，则 变更后原值=变更前原值
                                    entry.set(chgAftField, cardValue);
                                }
                            } else {
                                entry.set(chgAftField, cardValue);
                            }
                        }
                        // 校验卡片变更后原值=卡片原值+原值变动
                        // 只存在原值才会存在原值变动，所以只在原值变更才进行校验
                        if (isOriginalChg) {
                            // After original value minus before gives the implied change, so 1200
                            // - 1000 = 200. Without an imported change amount, that difference is
                            // written to the change column. With one, it must equal the
                            // difference, so an imported 150 adds a message.
                            BigDecimal aftOriginalVal = entry.getBigDecimal(chgAftField);
                            BigDecimal befOriginalVal = entry.getBigDecimal(chgBefField);
                            BigDecimal chg = aftOriginalVal.subtract(befOriginalVal);
                            if (jsonObject.get(changeOriginalChgField) == null) {
                                entry.set(changeOriginalChgField, chg);
                            } else {
                                BigDecimal originalChg = entry.getBigDecimal(changeOriginalChgField);
                                if (originalChg.compareTo(chg) != 0) {
                                    this.addCancelMessage(e, i, String.format(ResManager.loadKDString("卡片编码：%1$s，折旧用途编码：%2$s，卡片原值加原值变动不等于变更后原值，请检查数据。", "FaChangeBillEditPlugin_42", "", new Object[0]), cardNumber, depUseNumber));
                                }
                            }
                        }
                    }

                    // Before and after values are read with FaUtils and compared by
                    // FaBizUtils.checkChangeStatus, which also receives the change-empty
                    // parameter. Only changed fields create a fieldentry row, named topic.field
                    // such as fa_card_fin.originalval.
                    Object beforeValue = FaUtils.getValueFromDy(entry, chgBefField);
                    Object afterValue = FaUtils.getValueFromDy(entry, chgAftField);

                    Boolean changeStatus = FaBizUtils.checkChangeStatus(beforeValue, afterValue, changeNo);
                    if (changeStatus) {
                        isChange = true;
                        this.genFieldEntry(fieldEntry, isMain, entry, topic + "." + field, beforeValue, afterValue);
                    }
                    //必录字段校验：参数开启且卡片需计提时，折旧方法、预计使用期间不允许为空
                    boolean depMethodIsNull = "depremethod".equals(field) && entry.getDynamicObject(chgAftField) == null;
                    boolean preUsingAmountIsNull = "preusingamount".equals(field) && BigDecimal.ZERO.compareTo(entry.getBigDecimal(chgAftField)) == 0;
                    // With the change-empty parameter on, an empty depreciation method or a zero
                    // usage period is rejected when a policy exists for the fin card's book and
                    // category and it does not have nodepre set.
                    if (changeNo && (depMethodIsNull || preUsingAmountIsNull)) {
                        long assetBookId = finCard.getLong(Fa.id("assetbook"));
                        long assetCatId = finCard.getLong(Fa.id("assetcat"));
                        DynamicObject policyEntry = AssetPolicyUtil.getByBookAndCat(assetBookId, assetCatId);
                        if (policyEntry != null) {
                            boolean noDepre = policyEntry.getBoolean("nodepre");
                            if (!noDepre) {
                                String disPlayName = finEntityType.getProperty(field).getDisplayName().getLocaleValue();
                                this.addCancelMessage(e, i, String.format(ResManager.loadKDString("卡片需计提，%s不允许变更为空。", "FaChangeBillEditPlugin_34", "", new Object[0]), disPlayName));
                            }
                        }
                    }
                    //校验使用部门
                    if ("headusedept".equals(field)) {
                        // Both department checks test the after value against the card's org and
                        // asset unit through FaAssetUnitAndUseDeptUnits.
                        DynamicObject org = realCard.getDynamicObject("org");
                        DynamicObject assetUnit = realCard.getDynamicObject("assetunit");
                        boolean checkResult = FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org, assetUnit, entry.getLong(Fa.id(chgAftField)));
                        if (!checkResult) {
                            this.addCancelMessage(e, i, String.format(ResManager.loadKDString("资产：%s使用部门不在当前资产组织的可用范围之内", "FaChangeBillEditPlugin_20", "fi-fa-formplugin"), cardNumber));
                        }
                    }
                    //校验管理部门
                    if ("mgtdept".equals(field)) {
                        DynamicObject org = realCard.getDynamicObject("org");
                        DynamicObject assetUnit = realCard.getDynamicObject("assetunit");
                        boolean checkResult = FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org, assetUnit, entry.getLong(Fa.id(chgAftField)));
                        if (!checkResult) {
                            this.addCancelMessage(e, i, String.format(ResManager.loadKDString("资产“%s”的管理部门不在当前资产组织的可用范围之内。", "FaChangeBillEditPlugin_41", "fi-fa-formplugin"), cardNumber));
                        }
                    }
                    //(未来适用)当变更使用状态时，该变更只能做未来适用的变更。
                    boolean isAdjustDepre = entry.getBoolean(isMain ? "m_isadjustdepre" : "o_isadjustdepre");
                    // Future-applicable rules: a usestatus change needs the flag set. Any other
                    // field with the flag set must be in
                    // FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE, unless the change type is the
                    // system-preset workload-method change.
                    if ("usestatus".equals(field) && !isAdjustDepre) {
                        this.addCancelMessage(e, i, ResManager.loadKDString("变更使用状态时，只能做未来适用的变更。", "FaChangeBillEditPlugin_29", "fi-fa-formplugin"));
                    }
                    //(未来适用)本字段不能做未来适用的变更，请修改。
                    //系统预置的工作量法变更类型不校验
                    boolean isSystemPreChange4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload((DynamicObject) this.getModel().getValue("changetype"));
                    if (!"usestatus".equals(field) && !FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.contains(topic + "." + field) && isAdjustDepre && !isSystemPreChange4Workload) {
                        DynamicProperty prop;
                        if ("fa_card_real".equals(topic)) {
                            prop = realEntityType.getProperty(field);
                        } else {
                            prop = finEntityType.getProperty(field);
                        }
                        String displayName = prop.getDisplayName().getLocaleValue();
                        this.addCancelMessage(e, i, String.format(ResManager.loadKDString("字段%s不能做未来适用的变更，请修改。", "FaChangeBillEditPlugin_48", "fi-fa-formplugin"), displayName));
                    }
                }
                // A row with no changed field reports against row 0. A row with changes gets its
                // realentry and finentry rows.
                if (!isChange) {
                    this.addCancelMessage(e, 0, ResManager.loadKDString("变更前后数据没有发生变化，请检查数据。", "FaChangeBillEditPlugin_43", "fi-fa-formplugin"));
                } else {
                    this.genRealAndFinEntry(isMain, realEntry, realEntryRealCardIds, changeFinField, entry, depUse, realCard);
                }
            } else {
                // No fin card exists for this card's masterid and depreciation use in the searched
                // books.
                this.addCancelMessage(e, i, ResManager.loadKDString("找不到对应的财务卡片。", "FaChangeBillEditPlugin_15", "fi-fa-formplugin"));
            }
        }
    }

    /**
     * Keeps one realentry row per card masterid by way of realEntryRealCardIds. The first row for
     * a card adds the realentry row. Later rows for the same card find it by comparing its
     * realcard id with the masterid and append another finentry row.
     */
    private void genRealAndFinEntry(boolean isMain, DynamicObjectCollection realEntry, Set<Long> realEntryRealCardIds, String changeFinField, DynamicObject entry, DynamicObject depUse, DynamicObject realCard) {
        if (!realEntryRealCardIds.contains(realCard.getLong("masterid"))) {
            // 卡片没有生成分录
            DynamicObject realNewEntry = realEntry.addNew();
            realNewEntry.set("realcard", realCard);
            realEntryRealCardIds.add(realCard.getLong("masterid"));
            this.genFinEntry(changeFinField, entry, depUse, isMain, realNewEntry);
        } else {
            // 已经生成的实物分录，直接循环找到对应主卡ID的实物卡片分录
            DynamicObject realExistsEntry = realEntry.stream().filter(v -> v.get(Fa.id("realcard")).equals(realCard.getLong("masterid"))).findFirst().get();
            this.genFinEntry(changeFinField, entry, depUse, isMain, realExistsEntry);
        }
    }

    /**
     * Adds a finentry row under the given realentry holding the row's depreciation use, fin card,
     * the fin card's currency, the future-applicable flag and the posting date.
     */
    private void genFinEntry(String changeFinField, DynamicObject entry, DynamicObject depUse, boolean isMain, DynamicObject realEntry) {
        String changeIsAdjustDepField = isMain ? "m_isadjustdepre" : "o_isadjustdepre";
        String changeBizDateField = isMain ? "m_bizdate" : "o_bizdate";
        DynamicObjectCollection finEntry = realEntry.getDynamicObjectCollection("finentry");
        // 新建行
        DynamicObject finNewEntry = finEntry.addNew();
        finNewEntry.set("depreuse", depUse);
        DynamicObject finCard = entry.getDynamicObject(changeFinField);
        finNewEntry.set("fincard", finCard);
        finNewEntry.set("currency", finCard.get("currency"));
        finNewEntry.set("isadjustdepre", entry.getBoolean(changeIsAdjustDepField));
        finNewEntry.set("bizdate", entry.getDate(changeBizDateField));
    }

    /**
     * Adds one fieldentry row per changed field. It copies the card and fin card references, and
     * the fin card's depreciation use, currency and base currency. It also stores the field in
     * topic.field form with its before and after values, plus the row's reason, future-applicable
     * flag, posting date and change, delete and add modes.
     */
    private void genFieldEntry(DynamicObjectCollection fieldEntry, boolean isMain, DynamicObject entry, String field, Object beforeValue, Object afterValue) {
        String changeRealField = isMain ? "m_realcard" : "o_realcard";
        String changeFinField = isMain ? "m_fincard" : "o_fincard";
        String changeIsAdjustDepField = isMain ? "m_isadjustdepre" : "o_isadjustdepre";
        String changeBizDateField = isMain ? "m_bizdate" : "o_bizdate";
        String changeReasonField = isMain ? "m_reason" : "o_reason";
        String changeChgModeField = isMain ? "m_changemode" : "o_changemode";
        String changeDelModeField = isMain ? "m_deletemode" : "o_deletemode";
        String changeAddModeField = isMain ? "m_addmode" : "o_addmode";
        DynamicObject addNewEntry = fieldEntry.addNew();
        DynamicObject realCard = entry.getDynamicObject(changeRealField);
        DynamicObject finCard = entry.getDynamicObject(changeFinField);
        addNewEntry.set("realcard1", realCard);
        addNewEntry.set("assetnumber", realCard.getString("number"));
        addNewEntry.set("depreuse1", finCard.getDynamicObject("depreuse"));
        addNewEntry.set("currency1", finCard.getDynamicObject("currency"));
        addNewEntry.set("basecurrency1", finCard.getDynamicObject("basecurrency"));
        addNewEntry.set("fincard1", finCard);
        addNewEntry.set("field", field);
        addNewEntry.set("beforevalue", beforeValue);
        addNewEntry.set("aftervalue", afterValue);
        addNewEntry.set("reason", entry.getString(changeReasonField));
        addNewEntry.set("isadjustdepre1", entry.getBoolean(changeIsAdjustDepField));
        addNewEntry.set("bizdate1", entry.getDate(changeBizDateField));
        addNewEntry.set("changemode", entry.getDynamicObject(changeChgModeField));
        addNewEntry.set("deletemode", entry.getDynamicObject(changeDelModeField));
        addNewEntry.set("addmode", entry.getDynamicObject(changeAddModeField));
    }

    /**
     * Collects card ids and depreciation-use ids from both entries into the given sets. A row
     * missing either reference only skips that value.
     */
    private void modeDataGetCardAndDepUseColl(DynamicObjectCollection mainEntry, DynamicObjectCollection otherEntry
            , Set<Long> realCardIds, Set<Long> depUseIds) {
        this.modeEntryGetData(mainEntry, realCardIds, depUseIds, "m_realcard", "m_depreuse");
        this.modeEntryGetData(otherEntry, realCardIds, depUseIds, "o_realcard", "o_depreuse");
    }

    private void modeEntryGetData(DynamicObjectCollection otherEntry, Set<Long> realCardIds, Set<Long> depUseIds, String otherRealCard, String otherDepreuse) {
        if (otherEntry == null || otherEntry.isEmpty()) {
            return;
        }
        for (DynamicObject other : otherEntry) {
            DynamicObject oReal = other.getDynamicObject(otherRealCard);
            if (oReal != null) {
                realCardIds.add(oReal.getLong("id"));
            }
            DynamicObject depUse = other.getDynamicObject(otherDepreuse);
            if (depUse != null) {
                depUseIds.add(depUse.getLong("id"));
            }
        }
    }

    /**
     * 处理变更的主副账簿
     *
     * @param cardAndDepUseNumber2Entry 卡片编码_折旧用途编码-导入的数据
     * @param entries        主副账簿分录
     * @param isMain         是否是主账簿分录
     */
    private void preProcessData(Map<String, JSONObject> cardAndDepUseNumber2Entry, JSONArray entries, Boolean isMain) {
        // Indexes the raw import rows by card number and depreciation-use number, such as
        // FA001_01. Main and other rows share one map, and a later row with the same key replaces
        // the earlier one.
        if (entries == null || entries.isEmpty()) {
            return;
        }
        for (Object row : entries) {
            JSONObject rowJsonObj = new JSONObject((Map<String, Object>) row);
            JSONObject realObj = rowJsonObj.getJSONObject(isMain ? "m_realcard" : "o_realcard");
            JSONObject depUseObj = rowJsonObj.getJSONObject(isMain ? "m_depreuse" : "o_depreuse");
            if (realObj == null || depUseObj == null) {
                continue;
            }
            String cardNumber = realObj.getString("number");
            String depUseNumber = depUseObj.getString("number");
            cardAndDepUseNumber2Entry.put(cardNumber + "_" + depUseNumber, rowJsonObj);
        }
    }

    /**
     * 获取租赁变更映射中的卡片变更项目
     */
    private Set<Long> getChangeItemMapping() {
        // Reads every row of fa_change_map with no filter and keeps the set of cardchgitem ids.
        DynamicObjectCollection changeItemMaps = QueryServiceHelper.query("fa_change_map", "id,leasechgitem,cardchgitem", new QFilter[]{});
        Set<Long> cardChangeMapItems = changeItemMaps.stream().map((t) -> {
            return t.getLong("cardchgitem");
        }).collect(Collectors.toSet());
        return cardChangeMapItems;
    }

    /**
     * //只获取实物，财务卡片类型，并且根据变更类型过滤
     *
     * @param e
     * @param changeType
     * @return
     */
    private Map<String, Object> getChangeItemsMap(ImportDataEventArgs e, DynamicObject changeType) {
        // Cached per thread by change type id. It loads every change item with topic fa_card_real
        // or fa_card_fin and keeps those listed in the change type's changetypeentry, keyed
        // topic:number to id. An empty item table adds a message and returns null. The map is
        // sized to the item count with load factor 1.0, so it never has to grow.
        Map<String, Object> result = ThreadCache.get("queryChangeItem4RealAndFin" + changeType.getLong("id"), () -> {
            QFilter qFilter = new QFilter("topic", "in", new String[]{"fa_card_real", "fa_card_fin"});
            DynamicObjectCollection query = QueryServiceHelper.query("fa_change_item", Fa.comma(new String[]{
                    "id", "number", "topic"}), new QFilter[]{qFilter});
            if (query == null || query.size() == 0) {
                this.addCancelMessage(e, 0, ResManager.loadKDString("可变更项目数据异常。", "FaChangeBillEditPlugin_13", "fi-fa-formplugin"));
                return null;
            } else {
                DynamicObjectCollection changeTypeEntryList = changeType.getDynamicObjectCollection("changetypeentry");
                Set<Long> changeItemIdSet = new HashSet<>(changeTypeEntryList.size());
                changeTypeEntryList.stream().forEach(t -> changeItemIdSet.add(t.getDynamicObject("changeitem").getLong("id")));
                Map<String, Object> changeItemsMap = new HashMap<>(query.size(), 1.0F);
                for (DynamicObject item : query) {
                    long changeItem = item.getLong("id");
                    if (changeItemIdSet.contains(changeItem)) {
                        String key = item.getString("topic") + ":" + item.getString("number");
                        changeItemsMap.put(key, item.getLong("id"));
                    }
                }

                return changeItemsMap;
            }
        });
        return result;
    }

    /**
     * 老模板过来的数据 - 对数据做处理
     * @param e 引入后事件参数
     * @param org 变更单组织
     * @param changeType 变更类型
     * @param fieldEntries 变更字段分录
     * @param number2Card 实物卡片编号 - 卡片
     * @param MasterAndDepreUseId2FinCardMap 实物卡片主卡ID_折旧用途ID - 财务卡片
     * @param changeItemsPK1 本次变更涉及的变更项目ID集合
     * @param changeNo 变更时是否检查必录字段
     * @param changeItemsPK 变更的实物和财务卡片项目集合
     * @param cardChangeMapItems 变更项目映射
     * @return 需要中止处理时返回 true
     */
    private boolean oldTemplateProcess(ImportDataEventArgs e, DynamicObject org, DynamicObject changeType, DynamicObjectCollection fieldEntries,HashMap<String, DynamicObject> number2Card
            , Map<String,DynamicObject> MasterAndDepreUseId2FinCardMap,Set<Object> changeItemsPK1, boolean changeNo, Map<String, Object> changeItemsPK, Set<Long> cardChangeMapItems) {
        // 变更字段名称 - (属性, 是否实物卡片属性)
        Map<String, Tuple<IDataEntityProperty,Boolean>> changeFieldCnName2tuple = new HashMap<>();
        // 属性名 - (属性, 是否实物卡片属性)
        Map<String, Tuple<IDataEntityProperty,Boolean>> changeFieldEnName2tuple = new HashMap<>();
        // 基础资料属性名 - 变更后值集合
        Map<String, Set<String>> changeFieldEnName2value = new HashMap<>();
        // 多类别基础资料类型引入值 - 实体编码（避免重复查询）
        Map<String,String> itemClassTypeMap = new HashMap<>();
        // 行索引 - 多类别基础资料分录
        Map<Integer,DynamicObject> index2ItemClassEntryMap = new HashMap<>(16);
        // 属性名_值 - 基础资料ID
        Map<String,String> fieldCnName_CnValue2id;
        // 属性名_值 - 行索引（用于重复时定位行）
        Map<String,Set<Integer>> basePropFieldVal2IndexSet = new HashMap<>(16);
        // 实体编码#值 - 行索引
        Map<String,Set<Integer>> itemClassEntityIdVal2IndexSet;
        // 实体编码 - 值集合
        Map<String,Set<String>> itemClassEntityMap = new HashMap<>();

        // 分录键 - 多类别基础资料实体编码
        Map<String,String> entryItemClassTypeEntity = new HashMap<>(index2ItemClassEntryMap.size(), 1.0F);
        //收集多类基础资料，基础资料，需要查询转换的名称和数据
        this.genBaseDataAndItemClassMap(e,changeType,fieldEntries,changeFieldCnName2tuple,changeFieldEnName2tuple, changeFieldEnName2value, itemClassTypeMap
                ,index2ItemClassEntryMap,basePropFieldVal2IndexSet);
        //得到基础资料的正确数据
        fieldCnName_CnValue2id = this.getBaseDataConverId(e,org,changeFieldEnName2tuple,changeFieldEnName2value,basePropFieldVal2IndexSet);
        // By this point genBaseDataAndItemClassMap has parsed every row's field and
        // getBaseDataConverId has resolved basedata after-values to ids. processItemClassData then
        // fixes the basedata entity of each item-class row; it returns true when one is missing,
        // which ends this method.
        itemClassEntityIdVal2IndexSet = new HashMap<>();
        // 确定多类别基础资料对应的实体
        if (this.processItemClassData(e,fieldEntries, number2Card, MasterAndDepreUseId2FinCardMap, itemClassTypeMap
                , index2ItemClassEntryMap, itemClassEntityMap,itemClassEntityIdVal2IndexSet, entryItemClassTypeEntity)) {
            return true;
        }
        // 多类型基础资料已有的basedata
        Map<String, String> itemClassCnName_CnValueid = this.getItemClassBaseDataConverId(e,org,itemClassEntityMap,itemClassEntityIdVal2IndexSet);
        // First pass over the rows: i tracks the row index for messages and for mustFieldEmptyMap.
        // unitMap collects before units, read from the cards, and after unit ids, keyed bef or aft
        // plus the unit field plus the card id.
        int i = -1;
        // key: bef/aft + 单位字段 + 卡片ID
        Map<String, Object> unitMap = new HashMap<>(fieldEntries.size());
        // 行索引 - 是否跳过
        Map<Integer, Boolean> mustFieldEmptyMap = new HashMap<>(fieldEntries.size());
        for (DynamicObject entry : fieldEntries) {
            i++;
            String field = entry.getString("field");
            String relatedMaterielKey = "";
            // The field cell holds the display name typed in the sheet. Its tuple gives the
            // property and whether it lives on the physical card, and the cell is rewritten to
            // topic.name, such as fa_card_fin.originalval.
            Tuple<IDataEntityProperty,Boolean> fieldTuple = changeFieldCnName2tuple.get(field);
            IDataEntityProperty prop = fieldTuple.item1;
            boolean isRealProp = fieldTuple.item2;
            String prefix = isRealProp ? "fa_card_real" : "fa_card_fin";
            entry.set("field", prefix + "." + prop.getName());
            Object beforeValue = null;
            DynamicObject realcard = number2Card.get(entry.get("assetnumber"));
            String aftValue = entry.getString("aftervalue");
            //预计使用期间空值转换
            if ("preusingamount".equals(prop.getName()) && StringUtils.isEmpty(aftValue)) {
                // An empty usage period is imported as 0 so that checkAfterData can parse it.
                entry.set("aftervalue", 0);
            }
            // A format error ends the whole method at once with true.
            if (this.checkAfterData(e, i, prop.getName(), entry.getString("aftervalue"))) {
                return true;
            }
            // Rows without a card are marked, so the later quantity pass skips them and the final
            // removal keeps them.
            if (realcard == null) {
                mustFieldEmptyMap.put(i, true);
                continue;
            }
            entry.set("realcard1", realcard.get("id"));
            this.getModel().setValue("realcard1", realcard.get("id"), i);
            String disPlayName = prop.getDisplayName().getLocaleValue();
            // With the change-empty parameter on, fields in mustFields may not become empty. Such
            // rows are marked and skip the remaining steps.
            if (changeNo) {
                boolean exitMustEmpty = mustFields.contains(prop.getName()) && FaChangeBillUtil.checkEmptyField(aftValue);
                if (exitMustEmpty) {
                    mustFieldEmptyMap.put(i, true);
                    this.addCancelMessage(e, i, String.format(ResManager.loadKDString("必录字段%s不允许变更为空。", "FaChangeBillEditPlugin_33", "fi-fa-formplugin"), disPlayName));
                    continue;
                }
            }
            // The item id is recorded for the bill's changeitem list. A quantity field also
            // records its unit item, and an item-class field records its type item.
            Object bChangeItemPK = changeItemsPK.get(prefix + ":" + prop.getName());
            if (bChangeItemPK != null) {
                changeItemsPK1.add(bChangeItemPK);
            }
            //  数量字段添加计量单位
            if (prop instanceof QtyProp) {
                QtyProp qtyProp = (QtyProp) prop;
                relatedMaterielKey = qtyProp.getRelatedUnit();
                Object relChangeItemPK = changeItemsPK.get(prefix + ":" + relatedMaterielKey);
                if (relChangeItemPK != null) {
                    changeItemsPK1.add(relChangeItemPK);
                }
            } else if (prop instanceof ItemClassProp) {
                ItemClassProp itemClassProp = (ItemClassProp) prop;
                String typePropName = itemClassProp.getTypePropName();
                Object relChangeItemPK = changeItemsPK.get(prefix + ":" + typePropName);
                if (relChangeItemPK != null) {
                    changeItemsPK1.add(relChangeItemPK);
                }
            }
            // 租赁变更（来源租赁台账） 的不能变更
            String sourceFlag = realcard.getString("sourceflag");
            // Lease-sourced cards, with sourceflag LEASECONTRACT or INITLEASECONTRACT, may not
            // change items mapped to lease changes.
            boolean isLeaseContract = "LEASECONTRACT".equalsIgnoreCase(sourceFlag) || "INITLEASECONTRACT".equalsIgnoreCase(sourceFlag);
            if (isLeaseContract && cardChangeMapItems.contains(bChangeItemPK)) {
                this.addCancelMessage(e, i, String.format(ResManager.loadKDString("资产%1$s的%2$s需要通过租赁变更进行变更。", "FaChangeBillEditPlugin_14", "fi-fa-formplugin"), realcard.getString("number"), field));
            }
            //通过变动分录中的折旧用途获取财务卡片
            DynamicObject depreuse = (DynamicObject) entry.get("depreuse1");
            // The fin card key is the card id plus the row's depreciation use id, such as
            // 5001_100.
            StringBuilder rid_duid_key = new StringBuilder(realcard.getString("id"));
            rid_duid_key.append("_");
            rid_duid_key.append(depreuse.getPkValue());
            DynamicObject fCard = MasterAndDepreUseId2FinCardMap.get(rid_duid_key.toString());
            if (fCard != null) {
                entry.set("fincard1", fCard);
                entry.set("currency1", fCard.get("currency"));
                entry.set("basecurrency1", fCard.get("basecurrency"));
                // 卡片需计提时，折旧方法、预计使用期间不允许为空
                if (changeNo) {
                    long assetBookId = fCard.getLong(Fa.id("assetbook"));
                    long assetCatId = fCard.getLong(Fa.id("assetcat"));
                    DynamicObject policyEntry = AssetPolicyUtil.getByBookAndCat(assetBookId, assetCatId);
                    if (policyEntry != null) {
                        boolean noDepre = policyEntry.getBoolean("nodepre");
                        if (!noDepre) {
                            // && binds tighter than ||, so this reads as (depremethod with an
                            // empty after value) or (preusingamount with an after value of zero).
                            boolean noDepreAndEmpty = "depremethod".equals(prop.getName()) && Boolean.TRUE.equals(FaChangeBillUtil.checkEmptyField(aftValue)) || "preusingamount".equals(prop.getName()) && BigDecimal.ZERO.compareTo(entry.getBigDecimal("aftervalue")) == 0;
                            if (noDepreAndEmpty) {
                                mustFieldEmptyMap.put(i, true);
                                this.addCancelMessage(e, i, String.format(ResManager.loadKDString("卡片需计提，%s不允许变更为空。", "FaChangeBillEditPlugin_34", "fi-fa-formplugin"), disPlayName));
                                continue;
                            }
                        }
                    }
                }
                // 变更前值
                if (isRealProp) {
                    // Before values are normalized to text: basedata becomes its primary key as a
                    // string, timestamps become yyyy-MM-dd, null basedata becomes 0, and
                    // BigDecimal uses plain notation, so 1.2E+3 becomes 1200. For quantity fields
                    // the card's current unit is stored in unitMap.
                    beforeValue = prop.getValue(realcard);
                    if (beforeValue instanceof DynamicObject) {
                        beforeValue = ((DynamicObject) beforeValue).getPkValue().toString();
                    }
                    if (beforeValue instanceof Timestamp) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        beforeValue = sdf.format(beforeValue);
                    }
                    if (StringUtils.isNotEmpty(relatedMaterielKey)) {
                        unitMap.put("bef" + relatedMaterielKey + realcard.getString("id"), realcard.get(relatedMaterielKey));
                    }
                } else {
                    beforeValue = prop.getValue(fCard);
                    if (beforeValue instanceof DynamicObject) {
                        beforeValue = ((DynamicObject) beforeValue).getPkValue().toString();
                    }
                    if (beforeValue instanceof Timestamp) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        beforeValue = sdf.format(beforeValue);
                    }
                    if (StringUtils.isNotEmpty(relatedMaterielKey)) {
                        unitMap.put("bef" + relatedMaterielKey + realcard.getString("id"), fCard.get(relatedMaterielKey));
                    }
                }

                if (prop instanceof BasedataProp && beforeValue == null) {
                    beforeValue = 0L;
                }

                if (beforeValue instanceof BigDecimal) {
                    beforeValue = ((BigDecimal) beforeValue).toPlainString();
                }
                entry.set("beforevalue", beforeValue);

                //将基础资料和多类基础资料的变更后值转换为ID
                if(prop instanceof ItemClassProp) {
                    // Item-class values stay raw here and are converted after the loop. Other
                    // basedata values become ids via the map built earlier, and an unknown value
                    // throws KDBizException.
                    String afterValue = this.parseValue(entry.getString("aftervalue"), prop, itemClassCnName_CnValueid);
                    entry.set("aftervalue", afterValue);
                }else{
                    String afterValue = this.parseValue(entry.getString("aftervalue"), prop, fieldCnName_CnValue2id);
                    entry.set("aftervalue", afterValue);
                }

                // Amount fields are checked against the precision of their controlling currency,
                // base or original. setScale(p, 0) uses rounding mode UP, so any extra nonzero
                // digit changes the value: with precision 2, 10.005 becomes 10.01 and is rejected,
                // while 10.50 passes. A missing currency ends the method.
                if (prop instanceof AmountProp) {
                    if (((AmountProp) prop).getControlPropName().equals("basecurrency")) {
                        DynamicObject baseCurrencyDy = entry.getDynamicObject("basecurrency1");
                        if(baseCurrencyDy == null) {
                            this.addCancelMessage(e, i, String.format(ResManager.loadKDString("资产：%s本位币不存在。", "FaChangeBillEditPlugin_16", "fi-fa-formplugin"), realcard.get("number")));
                            return true;
                        }
                        //本位币精度
                        int amtPrecision = baseCurrencyDy.getInt("amtprecision");
                        BigDecimal afterValue = entry.getBigDecimal("aftervalue");
                        if (afterValue.compareTo(afterValue.setScale(amtPrecision, 0)) != 0) {
                            this.addCancelMessage(e, i, String.format(ResManager.loadKDString("%s：变更后的金额精度超过本位币精度，引入失败。", "FaChangeBillEditPlugin_17", "fi-fa-formplugin"), field));
                        }
                    }

                    if (((AmountProp) prop).getControlPropName().equals("currency")) {
                        DynamicObject currencyDy = entry.getDynamicObject("currency1");
                        if(currencyDy == null) {
                            this.addCancelMessage(e, i, String.format(ResManager.loadKDString("资产：%s币别不存在。", "FaChangeBillEditPlugin_18", "fi-fa-formplugin"), realcard.get("number")));
                            return true;
                        }
                        int amtPrecision = currencyDy.getInt("amtprecision");
                        BigDecimal afterValue = entry.getBigDecimal("aftervalue");
                        if (afterValue.compareTo(afterValue.setScale(amtPrecision, 0)) != 0) {
                            this.addCancelMessage(e, i, String.format(ResManager.loadKDString("%s：变更后的金额精度超过币别精度，引入失败。", "FaChangeBillEditPlugin_19", "fi-fa-formplugin"), field));
                        }
                    }
                }
                //校验使用部门
                if ("fa_card_real.headusedept".equals(entry.get("field"))) {
                    // Department after values are checked against the bill's org and the card's
                    // asset unit. A failure adds a message directly on the event.
                    DynamicObject assetUnit = realcard.getDynamicObject("assetunit");
                    boolean checkResult = FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org, assetUnit, entry.getLong("aftervalue"));
                    if (!checkResult) {
                        e.addCancelMessage(i, 0, String.format(ResManager.loadKDString("资产：%s使用部门不在当前资产组织的可用范围之内", "FaChangeBillEditPlugin_20", "fi-fa-formplugin"), realcard.get("number")));
                        e.setCancel(Boolean.TRUE);
                    }
                }
                //校验管理部门
                if ("fa_card_real.mgtdept".equals(entry.get("field"))) {
                    DynamicObject assetUnit = realcard.getDynamicObject("assetunit");
                    boolean checkResult = FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org, assetUnit, entry.getLong("aftervalue"));
                    if (!checkResult) {
                        e.addCancelMessage(i, 0, String.format(ResManager.loadKDString("资产“%s”的管理部门不在当前资产组织的可用范围之内。", "FaChangeBillEditPlugin_41", "fi-fa-formplugin"), realcard.get("number")));
                        e.setCancel(Boolean.TRUE);
                    }
                }

                // After unit ids are kept so the quantity pass can check precision against the new
                // unit.
                if (prop instanceof UnitProp) {
                    unitMap.put("aft" + prop.getName() + realcard.getString("id"), entry.getLong("aftervalue"));
                }
            } else {
                // No fin card for this card and depreciation use ends the method.
                this.addCancelMessage(e, i, ResManager.loadKDString("找不到对应的财务卡片。", "FaChangeBillEditPlugin_15", "fi-fa-formplugin"));
                return true;
            }
        }
        // Only the Long values, which are after-unit ids, need loading. They are replaced in place
        // by unit rows holding precision and precisionaccount. The before entries were read from
        // the cards and are left as they are.
        Set<Object> unitIds = unitMap.values().stream().filter(Long.class::isInstance).collect(Collectors.toSet());
        // unitId - unitDy
        Map<Object, DynamicObject> unitDynMap;
        if (!unitIds.isEmpty()) {
            unitDynMap = QueryServiceHelper.query("bd_measureunits", Fa.comma(new String[]{
                            "id", "precision", "precisionaccount"}), new QFilter[]{
                            new QFilter("id", "in", unitIds)
                    }).stream().collect(Collectors.toMap(v -> v.get("id"), v -> v));
            for (Map.Entry<String, Object> entry : unitMap.entrySet()) {
                if (unitDynMap.containsKey(entry.getValue())) {
                    entry.setValue(unitDynMap.get(entry.getValue()));
                }
            }
        }

        // Second pass, over the quantity fields of unmarked rows. The before quantity is rounded
        // to its unit's precision, using the rounding mode from precisionaccount via
        // RoundingMode.valueOf(int). The after quantity must already fit the after unit, or the
        // before unit when no unit change was imported. With precision 2 and precisionaccount 4
        // (HALF_UP), a before value of 3.456 becomes 3.46, while an after value of 3.456 is
        // rejected.
        i = -1;
        for (DynamicObject fieldEntry : fieldEntries) {
            i++;
            String field = fieldEntry.getString("field");
            String[] splits = field.split("\\.");
            if (splits.length != 2) {
                continue;
            }
            String entityName = splits[0];
            String fieldName = splits[1];
            DynamicProperty prop = EntityMetadataCache.getDataEntityType(entityName).getProperty(fieldName);
            if (!Boolean.TRUE.equals(mustFieldEmptyMap.get(i))) {
                if (prop instanceof QtyProp) {
                    String relatedUnit = ((QtyProp) prop).getRelatedUnit();
                    BigDecimal befQty = fieldEntry.getBigDecimal("beforevalue");
                    BigDecimal aftQty = fieldEntry.getBigDecimal("aftervalue");
                    DynamicObject realCard = fieldEntry.getDynamicObject("realcard1");
                    if (realCard != null) {
                        //变更前数量按单位精度处理
                        DynamicObject befUnit = (DynamicObject) unitMap.get("bef" + relatedUnit + realCard.getString("id"));
                        if (befUnit != null) {
                            befQty = befQty.setScale(befUnit.getInt("precision"), RoundingMode.valueOf(befUnit.getInt("precisionaccount")));
                            fieldEntry.set("beforevalue", befQty);
                        }
                        //变更后数量校验单位精度，未变更单位时取变更前单位
                        DynamicObject aftUnit = (DynamicObject) unitMap.get("aft" + relatedUnit + realCard.getString("id"));
                        aftUnit = aftUnit == null ? befUnit : aftUnit;
                        if (aftUnit != null) {
                            if (aftQty.compareTo(aftQty.setScale(aftUnit.getInt("precision"), RoundingMode.valueOf(aftUnit.getInt("precisionaccount")))) != 0) {
                                this.addCancelMessage(e, i, String.format(ResManager.loadKDString("%s：变更后的数量精度超过单位精度，引入失败。", "FaChangeBillEditPlugin_36", "fi-fa-formplugin"), prop.getDisplayName()));
                                e.setCancel(Boolean.TRUE);
                                continue;
                            }
                            aftQty = aftQty.setScale(aftUnit.getInt("precision"), RoundingMode.valueOf(aftUnit.getInt("precisionaccount")));
                            fieldEntry.set("aftervalue", aftQty);
                        }
                    }
                }
            }
        }
        // 赋值现值多类型基础资料
        for(Map.Entry<Integer, DynamicObject> mapEntry:index2ItemClassEntryMap.entrySet()){
            // Item-class after values are converted using the entity chosen for each card, use and
            // type field: a known value becomes its id, and anything else becomes 0.
            DynamicObject entry = mapEntry.getValue();
            String field = entry.getString("field");
            Tuple<IDataEntityProperty,Boolean> fieldTuple = FaChangeBillUtils.parseField(field);
            IDataEntityProperty prop = fieldTuple.item1;
            ItemClassProp itemClassProp = (ItemClassProp)prop;
            String typePropName = itemClassProp.getTypePropName();
            String key = genItemClassMapKey(entry, typePropName, false);
            String entityId = entryItemClassTypeEntity.get(key);
            String baseDataId = itemClassCnName_CnValueid.get(entityId + "#" + entry.getString("aftervalue"));
            if(StringUtils.isNotEmpty(baseDataId)) {
                entry.set("aftervalue", baseDataId);
            } else {
                entry.set("aftervalue", String.valueOf(0));
            }
        }

        // Finally, unmarked rows that FaChangeBillUtil.checkChangeStatus reports as unchanged are
        // removed. Marked rows always stay.
        fieldEntries.removeIf(next -> !Boolean.TRUE.equals(mustFieldEmptyMap.get(fieldEntries.indexOf(next))) && !FaChangeBillUtil.checkChangeStatus(next, changeNo));
        return false;
    }

    /**
     * 校验basedata类型的多类型基础资料
     * @param e 引入后事件参数
     * @param org 组织
     * @param itemClassEntityMap entityId - CnValues
     * @param itemClassEntityIdVal2IndexSet entityId#CnValues - 行索引
     */
    private Map<String, String> getItemClassBaseDataConverId(ImportDataEventArgs e, DynamicObject org, Map<String, Set<String>> itemClassEntityMap, Map<String, Set<Integer>> itemClassEntityIdVal2IndexSet) {
        // For each basedata entity, queries the records within the org's basedata scope whose name
        // or number is among the imported values, and a name match wins over a number match. When
        // a second record hits the same entity#value key, every row using that value gets an
        // ambiguity message and the last id read stays in the map. Two records named X in one
        // entity therefore report all rows that import X.
        Map<String,String> itemClassCnName_CnValueid = new HashMap<>();
        for(Map.Entry<String,Set<String>> entry:itemClassEntityMap.entrySet()) {
            String entityId = entry.getKey();
            // Empty values are dropped before the name/number IN query.
            Set<String> fieldValueList = entry.getValue().stream().filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
            DynamicObjectCollection dobjList = QueryServiceHelper.query(entityId, "id,number,name", new QFilter[]{BaseDataServiceHelper.getBaseDataFilter(entityId, org.getLong("id")), new QFilter("name", "in", fieldValueList.toArray()).or(new QFilter("number", "in", fieldValueList.toArray()))});
            for (DynamicObject dobj : dobjList) {
                String name = dobj.getString("name");
                String number = dobj.getString("number");
                if (fieldValueList.contains(name)) { // 优先按名称匹配
                    String key = entityId + "#" + name;
                    if (itemClassCnName_CnValueid.get(key) != null) {
                        Set<Integer> indexSet = itemClassEntityIdVal2IndexSet.get(key);
                        for (Integer valIndex : indexSet) {
                            e.addCancelMessage(valIndex, 0, String.format(ResManager.loadKDString("%1$s对应的%2$s不唯一，请修改为编码再进行导入。", "FaChangeBillEditPlugin_11", "fi-fa-formplugin"), name, entityId));
                        }
                        e.setCancel(Boolean.TRUE);
                    }
                    itemClassCnName_CnValueid.put(key, dobj.getString("id"));
                } else if (fieldValueList.contains(number)) {
                    String key = entityId + "#" + number;
                    if (itemClassCnName_CnValueid.get(key) != null) {
                        Set<Integer> indexSet = itemClassEntityIdVal2IndexSet.get(key);
                        for (Integer valIndex : indexSet) {
                            e.addCancelMessage(valIndex, 0, String.format(ResManager.loadKDString("%1$s对应的%2$s不唯一，请修改为名称再进行导入。", "FaChangeBillEditPlugin_12", "fi-fa-formplugin"), number, entityId));
                        }
                        e.setCancel(Boolean.TRUE);
                    }
                    itemClassCnName_CnValueid.put(key, dobj.getString("id"));
                }
            }
        }
        return itemClassCnName_CnValueid;
    }

    /**
     * 按名称或编码查询基础资料ID，并校验是否唯一
     * @param e 引入后事件参数
     * @param org 组织
     * @param changeFieldEnName2tuple 属性名 - (属性, 是否实物卡片属性)
     * @param changeFieldEnName2value 属性名 - 变更后值集合
     * @param basePropFieldVal2IndexSet 属性名_值 - 行索引
     * @return 属性名_值 - 基础资料ID
     */
    private Map<String, String> getBaseDataConverId(ImportDataEventArgs e, DynamicObject org,
                                                    Map<String, Tuple<IDataEntityProperty,Boolean>> changeFieldEnName2tuple,
                                                    Map<String, Set<String>> changeFieldEnName2value, Map<String, Set<Integer>> basePropFieldVal2IndexSet) {
        // Works like the item-class variant, but the entity comes from each basedata property's
        // type, and keys are property name, underscore, value, such as mgtdept_Finance. Item-class
        // properties are skipped here, and empty values are dropped before querying.
        Map<String,String> fieldCnName_CnValue2id = new HashMap<>();
        for (Map.Entry<String, Set<String>> entity : changeFieldEnName2value.entrySet()) {
            String enName = entity.getKey();
            Set<String> fieldValueList = entity.getValue().stream().filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
            Tuple<IDataEntityProperty,Boolean> fieldTuple = changeFieldEnName2tuple.get(enName);
            IDataEntityProperty prop = fieldTuple.item1;
            String entityName = "";
            if (prop instanceof ItemClassProp) {
                continue;
            }
            BasedataProp basedataProp = (BasedataProp) prop;
            DynamicObjectType type = basedataProp.getDynamicComplexPropertyType();
            entityName = type.getName();
            DynamicObjectCollection dobjList = QueryServiceHelper.query(entityName, "id,number,name", new QFilter[]{BaseDataServiceHelper.getBaseDataFilter(entityName, org.getLong("id")), new QFilter("name", "in", fieldValueList.toArray()).or(new QFilter("number", "in", fieldValueList.toArray()))});
            for (DynamicObject dobj : dobjList) {
                String name = dobj.getString("name");
                String number = dobj.getString("number");
                if (fieldValueList.contains(name)) { // 优先按名称匹配
                    String key = enName + "_" + name;
                    if (fieldCnName_CnValue2id.get(key) != null) {
                        Set<Integer> indexSet = basePropFieldVal2IndexSet.get(key);
                        for (Integer valIndex : indexSet) {
                            e.addCancelMessage(valIndex, 0, String.format(ResManager.loadKDString("%1$s对应的%2$s不唯一，请修改为编码再进行导入。", "FaChangeBillEditPlugin_11", "fi-fa-formplugin"), name, entityName));
                        }
                        e.setCancel(Boolean.TRUE);
                    }
                    fieldCnName_CnValue2id.put(key, dobj.getString("id"));
                } else if (fieldValueList.contains(number)) {
                    String key = enName + "_" + number;
                    if (fieldCnName_CnValue2id.get(key) != null) {
                        Set<Integer> indexSet = basePropFieldVal2IndexSet.get(key);
                        for (Integer valIndex : indexSet) {
                            e.addCancelMessage(valIndex, 0, String.format(ResManager.loadKDString("%1$s对应的%2$s不唯一，请修改为名称再进行导入。", "FaChangeBillEditPlugin_12", "fi-fa-formplugin"), number, entityName));
                        }
                        e.setCancel(Boolean.TRUE);
                    }
                    fieldCnName_CnValue2id.put(key, dobj.getString("id"));
                }
            }
        }
        return fieldCnName_CnValue2id;
    }

    /**
     * 确定多类别基础资料对应的基础资料实体，并收集需要转换的值
     * @param e 引入后事件参数
     * @param fieldEntries 变更字段分录
     * @param number2Card 实物卡片编号 - 卡片
     * @param MasterAndDepreUseId2FinCardMap 实物卡片主卡ID_折旧用途ID - 财务卡片
     * @param itemClassTypeMap 多类别基础资料类型引入值 - 实体编码
     * @param index2ItemClassEntryMap 行索引 - 多类别基础资料分录
     * @param itemClassEntityMap 实体编码 - 值集合
     * @param itemClassEntityIdVal2IndexSet 实体编码#值 - 行索引
     * @param entryItemClassTypeEntity 分录键 - 实体编码
     * @return 找不到基础资料类型时返回 true
     */
    private boolean processItemClassData(ImportDataEventArgs e, DynamicObjectCollection fieldEntries, HashMap<String, DynamicObject> number2Card
            , Map<String, DynamicObject> MasterAndDepreUseId2FinCardMap, Map<String, String> itemClassTypeMap
            , Map<Integer, DynamicObject> index2ItemClassEntryMap, Map<String, Set<String>> itemClassEntityMap
            , Map<String, Set<Integer>> itemClassEntityIdVal2IndexSet, Map<String, String> entryItemClassTypeEntity) {
        // For each item-class row, the entity is found in one of two ways. First choice is a row
        // of the same card and depreciation use that changes the matching type field, looked up
        // through itemClassTypeMap. Otherwise the type field on the physical card or on the fin
        // card is used. With no entity found, processing is cancelled and true returned. Each
        // value is then grouped per entity and indexed by entity#value for the duplicate messages.
        for (Map.Entry<Integer, DynamicObject> mapEntry : index2ItemClassEntryMap.entrySet()) {
            int indexOfEntry = mapEntry.getKey();
            DynamicObject entry = mapEntry.getValue();
            String field = entry.getString("field");
            Tuple<IDataEntityProperty,Boolean> fieldTuple = FaChangeBillUtils.parseField(field);
            IDataEntityProperty prop = fieldTuple.item1;
            if (!(prop instanceof ItemClassProp)) {
                continue;
            }
            ItemClassProp itemClassProp = (ItemClassProp) prop;
            String typePropName = itemClassProp.getTypePropName();
            String baseEntityId = "";
            String key = genItemClassMapKey(entry, typePropName, false);
            // 优先取同一卡片同一折旧用途引入的类型字段值
            for (DynamicObject cpFieldEntry : fieldEntries) {
                String cpField = cpFieldEntry.getString("field");
                Tuple<IDataEntityProperty,Boolean> cpFieldTuple = FaChangeBillUtils.parseField(cpField);
                IDataEntityProperty cpProp = cpFieldTuple.item1;
                String cpKey = genItemClassMapKey(cpFieldEntry, cpProp.getName(), false);
                if (cpKey.equals(key)) {
                    baseEntityId = itemClassTypeMap.get(cpFieldEntry.getString("aftervalue"));
                    break;
                }
            }
            // 未引入类型时取卡片上的类型
            if (StringUtils.isEmpty(baseEntityId)) {
                String number = (String) entry.get("assetnumber");
                DynamicObject realCard = number2Card.get(number);
                // getExtendName of the property's parent decides whether the type value is read
                // from the physical card or from the fin card found by card id and the row's
                // depreuse1 id.
                String billName = itemClassProp.getParent().getExtendName();
                if ("fa_card_real".equals(billName)) {
                    baseEntityId = realCard.getString(typePropName);
                } else {
                    StringBuilder cardKey = new StringBuilder(realCard.getString("id"));
                    cardKey.append("_");
                    cardKey.append(entry.getString("depreuse1.id"));
                    DynamicObject finCard = MasterAndDepreUseId2FinCardMap.get(cardKey.toString());
                    baseEntityId = finCard.getString(typePropName);
                }
            }
            if (StringUtils.isEmpty(baseEntityId)) {
                e.addCancelMessage(indexOfEntry, 0, ResManager.loadKDString("编码为%s的多类别基础资料找不到对应的基础资料类型。", "FaChangeBillEditPlugin_10", "fi-fa-formplugin", new Object[]{field}));
                e.setCancel(true);
                return true;
            }
            entryItemClassTypeEntity.put(key, baseEntityId);
            if (itemClassEntityMap.containsKey(baseEntityId)) {
                itemClassEntityMap.get(baseEntityId).add(entry.getString("aftervalue"));
            } else {
                Set<String> cnValue = new HashSet<>();
                cnValue.add(entry.getString("aftervalue"));
                itemClassEntityMap.put(baseEntityId, cnValue);
            }
            String mapKey = baseEntityId + "#" + entry.getString("aftervalue");
            Set<Integer> indexSet = itemClassEntityIdVal2IndexSet.get(mapKey);
            if (!itemClassEntityIdVal2IndexSet.containsKey(mapKey)) {
                indexSet = new HashSet<>();
                itemClassEntityIdVal2IndexSet.put(mapKey, indexSet);
            }
            indexSet.add(indexOfEntry);
        }
        return false;
    }

    /**
     * 收集变更字段的属性信息，以及基础资料、多类别基础资料需要转换的值
     * @param e 引入后事件参数
     * @param changeType 变更类型
     * @param fieldEntries 变更字段分录
     * @param changeFieldCnName2tuple 变更字段名称 - (属性, 是否实物卡片属性)
     * @param changeFieldEnName2tuple 属性名 - (属性, 是否实物卡片属性)
     * @param changeFieldEnName2value 基础资料属性名 - 变更后值集合
     * @param itemClassTypeMap 多类别基础资料类型引入值 - 实体编码
     * @param index2ItemClassEntryMap 行索引 - 多类别基础资料分录
     * @param basePropFieldVal2IndexSet 基础资料属性名_值 - 行索引
     */
    private void genBaseDataAndItemClassMap(ImportDataEventArgs e, DynamicObject changeType, DynamicObjectCollection fieldEntries,
                                             Map<String, Tuple<IDataEntityProperty,Boolean>> changeFieldCnName2tuple,
                                             Map<String, Tuple<IDataEntityProperty,Boolean>> changeFieldEnName2tuple,
                                             Map<String, Set<String>> changeFieldEnName2value, Map<String, String> itemClassTypeMap
            , Map<Integer,DynamicObject> index2ItemClassEntryMap, Map<String, Set<Integer>> basePropFieldVal2IndexSet) {
        // Walks every old-template row, parses its field with the change type, and caches the
        // tuple by display name and by property name. Item-class type values are resolved to an
        // entity number in itemClassTypeMap. Item-class rows are remembered by index, and plain
        // basedata values are grouped per property name with their row indexes. The order of the
        // instanceof checks decides the bucket: type first, then item-class, then basedata.
        int index = -1;
        for (DynamicObject entry : fieldEntries) {
            index++;
            String field = entry.getString("field");
            Tuple<IDataEntityProperty,Boolean> fieldTuple = FaChangeBillUtils.parseField(field, changeType);

            IDataEntityProperty prop = fieldTuple.item1;
            //提高性能：类型相同的只获取一次
            if (changeFieldCnName2tuple.get(field) == null) {
                changeFieldCnName2tuple.put(field, fieldTuple);
                changeFieldEnName2tuple.put(prop.getName(), fieldTuple);
            }
            //缓存多类基础资料类型名称，避免重复查询
            if (prop instanceof ItemClassTypeProp) {
                String cellValue = entry.getString("aftervalue");
                if (StringUtils.isNotEmpty(cellValue) && !itemClassTypeMap.containsKey(cellValue)) {
                    // A value that is not itself an entity number is read as text with the number
                    // in its last parentheses. Only the opening full-width bracket is replaced,
                    // because the substring drops the final character whatever it is, so Name（abc）
                    // gives abc.
                    if(!QueryServiceHelper.exists("bos_entityobject",cellValue)) {
                        cellValue = cellValue.replaceAll("（", "(");
                        //取最后一个括号中的实体编码
                        int left = cellValue.lastIndexOf("(");
                        String baseEntityId = cellValue.substring(left + 1, cellValue.length() - 1);
                        if(QueryServiceHelper.exists("bos_entityobject",baseEntityId)){
                            itemClassTypeMap.put(cellValue, baseEntityId);
                            continue;
                        }
                        this.addCancelMessage(e, index, ResManager.loadKDString("编码为%s的多类别基础资料找不到对应的基础资料类型。", "FaChangeBillEditPlugin_10", "fi-fa-formplugin", new Object[]{field}));
                        continue;
                    }
                    itemClassTypeMap.put(cellValue,cellValue);
                }
            }else if(prop instanceof ItemClassProp){
                // Item-class rows are remembered by index for processItemClassData and for the
                // conversion after the main loop of oldTemplateProcess.
                index2ItemClassEntryMap.put(index,entry);
            } else if (prop instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) prop;
                String enName = basedataProp.getName();

                Set<String> cnValue = changeFieldEnName2value.get(enName);
                if(cnValue == null){
                    cnValue = new HashSet<>();
                    cnValue.add(entry.getString("aftervalue"));
                    changeFieldEnName2value.put(enName,cnValue);
                }else{
                    cnValue.add(entry.getString("aftervalue"));
                }

                String mapKey = enName + "_" + entry.getString("aftervalue");
                Set<Integer> indexSet = basePropFieldVal2IndexSet.get(mapKey);
                if(!basePropFieldVal2IndexSet.containsKey(mapKey)){
                    indexSet = new HashSet<>();
                    basePropFieldVal2IndexSet.put(mapKey,indexSet);
                }
                indexSet.add(index);
            }
        }
    }

    /**
     * @param e
     * @param isFutureMap
     * @param bizDateMap
     * @param fCards
     * @param realEntries
     * @param cardNum2IndexMap 实物卡片编码映射行索引，用于定位行
     */
    private void genRealAndFinEntry(ImportDataEventArgs e, Map<String, Boolean> isFutureMap, Map<String, Date> bizDateMap, List<DynamicObject> fCards, DynamicObjectCollection realEntries, Map<String, Set<Integer>> cardNum2IndexMap) {
        // Walks the fin cards found. An unaudited or not-ready physical card adds a message on
        // every row of that card number. The first fin card of a physical card creates its
        // realentry row, and later ones reuse it. Each fin card adds a finentry row with its use,
        // currency and fin card. When the use is set, it also adds the future-applicable flag and
        // posting date stored under number_useid.
        Set<Object> rCardAppended = new HashSet<>(fCards.size());
        for (DynamicObject fCard : fCards) {
            DynamicObject realCard = fCard.getDynamicObject("realcard");
            String assetNum = realCard.getString("number");
            Set<Integer> cardIndexSet = cardNum2IndexMap.get(assetNum);
            if (!"C".equals(realCard.get("billstatus"))) {
                for (Integer index : cardIndexSet) {
                    e.addCancelMessage(index, 0, String.format(ResManager.loadKDString("资产卡片“%s”未审核。", "FaChangeBillEditPlugin_8", "fi-fa-formplugin"), assetNum));
                }
                e.setCancel(true);
            }
            if (!"READY".equals(realCard.get("bizstatus"))) {
                for (Integer index : cardIndexSet) {
                    e.addCancelMessage(index, 0, String.format(ResManager.loadKDString("资产卡片“%s”未就绪。", "FaChangeBillEditPlugin_9", "fi-fa-formplugin"), assetNum));
                }
                e.setCancel(true);
            }
            //实物卡片处理（没有就生成，有的话直接获取）
            Object rCardPk = realCard.getPkValue();
            DynamicObject realEntry = null;
            if (rCardAppended.add(rCardPk)) {
                realEntry = realEntries.addNew();
                realEntry.set("realcard", realCard);
            } else {
                // For a repeated physical card, the existing row is found by comparing its
                // realcard id with the card's primary key.
                realEntry = realEntries.stream().filter(v -> v.get(Fa.id("realcard")).equals(rCardPk)).findFirst().get();
            }
            //财务卡片生成分录
            DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
            DynamicObject finEntry = finEntries.addNew();
            finEntry.set("depreuse", fCard.get("depreuse"));
            finEntry.set("currency", fCard.get("currency"));
            finEntry.set("fincard", fCard);
            //未来适用，记账日期处理
            DynamicObject depreUse = fCard.getDynamicObject("depreuse");
            if (depreUse != null) {
                String key = assetNum + "_" + depreUse.getLong("id");
                finEntry.set("isadjustdepre", isFutureMap.get(key));
                finEntry.set("bizdate", bizDateMap.get(key));
            }
        }
    }

    /**
     * Books of the org with FinSwitchConstants.depreUseTaxdepre false and status C, cached per
     * thread per org id, so the rows of one import share a single load.
     */
    private Map<Object, DynamicObject> getBooks(DynamicObject org) {
        return ThreadCache.get("changeBillImportLoadAssetBook4OrgId:" + org.getPkValue(), () -> {
            String fields = Fa.comma(new String[]{
                    "depreuse", "ismainbook", "curperiod", "curperiod.begindate", "curperiod.enddate", "ismainbook"
            });
            return BusinessDataServiceHelper.loadFromCache("fa_assetbook", fields,
                    new QFilter[]{new QFilter("org", "=", org.getPkValue()),
                    new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", false),
                    new QFilter("status", "=", "C")});
        });
    }

    /**
     * @param e
     * @return
     */
    private boolean aftImportCommon(ImportDataEventArgs e) {
        // Checks shared by both templates. It refuses bills that already exist, clears billno so
        // the code rule assigns it, and requires a code rule. It returns false when the org or the
        // change type is missing.
        IDataModel model = this.getModel();
        // No importtype option marks the call as an API import.
        boolean isAPI = e.getOption().get("importtype") == null;
        if (isAPI) {
            model.setValue("sourcetype", 7);    //来源 API
        }
        Object pk = model.getDataEntity().getPkValue();
        // A primary key that already exists in fa_change_dept means an update import, which is
        // refused.
        if (QueryServiceHelper.exists("fa_change_dept", pk)) {
            String billno = model.getDataEntity().getString("billno");
            e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("编号%s的变更单不支持更新引入。", "FaChangeBillEditPlugin_2", "fi-fa-formplugin"), billno));
            e.setCancel(true);
            return false;
        }
        DynamicObject org = (DynamicObject) model.getValue("org");
        // A missing org returns false without adding a message.
        if (org == null) {
            return false;
        }
        // 清空单据编号，只使用编码规则生成
        model.setValue("billno", null);
        // billno was cleared just before, so the number has to come from a code rule of the org.
        // Without one the import is cancelled, and the result still depends only on whether a
        // change type is set.
        if (!CodeRuleService.getInstance(model.getDataEntity(), org.getPkValue().toString()).isExistRule()) {
            e.addCancelMessage(0, 0, ResManager.loadKDString("变更单只支持系统编码，请设置编码规则。", "FaChangeBillEditPlugin_3", "fi-fa-formplugin"));
            e.setCancel(true);
        }
        DynamicObject changeType = (DynamicObject) model.getValue("changetype");
        return changeType != null;
    }

    /**
     * 查询需要变更的财务卡片
     *
     * @param changeType
     * @param isFeatureBusy
     * @param rCardIdSet
     * @param assetBooks
     * @return
     */
    private List<DynamicObject> queryFinCards(DynamicObject changeType, boolean isFeatureBusy, Set<Long> rCardIdSet, Set<DynamicObject> assetBooks) {
        // Builds the select list from finFields, the change type's fin-card item numbers and fixed
        // extra fields, adding accumdepre, decval and originalval when the list does not contain
        // them. For each book it loads fin cards of the requested master cards whose bizperiod is
        // at or before the book's current period and whose endperiod is after it.
        String queryFields = finFields;
        Map<String, Set<String>> itemNumber4ChangeType = FaChangeBillUtils.getItemNumber4ChangeType(changeType);
        if (itemNumber4ChangeType.containsKey("fa_card_fin")) {
            queryFields = Fa.comma(new String[]{queryFields, itemNumber4ChangeType.get("fa_card_fin").stream().distinct().collect(Collectors.joining(","))});
        }
        queryFields = Fa.comma(new String[]{queryFields, "number", "period", "bizperiod", "org", "depremethod"});
        if (!queryFields.contains("accumdepre")) {
            queryFields = Fa.comma(new String[]{queryFields, "accumdepre"});
        }
        if (!queryFields.contains("decval")) {
            queryFields = Fa.comma(new String[]{queryFields, "decval"});
        }
        if (!queryFields.contains("originalval")) {
            queryFields = Fa.comma(new String[]{queryFields, "originalval"});
        }
        List<DynamicObject> fCards = new LinkedList<>();
        for (DynamicObject assetBook : assetBooks) {
            DynamicObject currentPeriodId = assetBook.getDynamicObject("curperiod");
            Long assetBookId = assetBook.getLong("id");
            // One load per book, limited to that book and the requested master card ids.
            DynamicObject[] cards = BusinessDataServiceHelper.load("fa_card_fin", queryFields, new QFilter[]{
                    new QFilter("bizperiod", "<=", currentPeriodId.getPkValue()),
                    new QFilter("endperiod", ">", currentPeriodId.getPkValue()),
                    new QFilter("assetbook", "=", assetBookId),
                    new QFilter("realcardmasterid", "in", rCardIdSet)
            });
            fCards.addAll(Arrays.asList(cards));
        }
        Set<Long> existFin = new HashSet<>(fCards.size());
        for (DynamicObject fCard : fCards) {
            existFin.add(fCard.getLong("realcardmasterid"));
        }
        //记账日期晚于主账簿当前期间时，实物变更还需要查询未来期间的财务卡片
        if (isFeatureBusy) {
            // When the change date is past the main book's period and the change type is
            // classified REAL_CHG, cards with no current fin card are searched again. This time
            // the search is for fin cards whose bizperiod is after the current period and whose
            // endperiod equals the value in the filter.
            Set<Long> fuFinSet = new HashSet<>(rCardIdSet.size());
            fuFinSet.addAll(rCardIdSet);
            fuFinSet.removeAll(existFin);
            if (fuFinSet.size() > 0) {
                //变更项目ID - 主题
                Map<Long, String> changeItemID2TopMap = FaChangeBillUtil.getChangeItemMap();
                BusyTypeDetailEnum busyTypeEnum = FaChangeBillUtil.getChangeTypeDetail4F7(changeType, changeItemID2TopMap);
                if (busyTypeEnum.name().equals(BusyTypeDetailEnum.REAL_CHG.name())) {
                    for (DynamicObject assetBook : assetBooks) {
                        DynamicObject currentPeriodId = assetBook.getDynamicObject("curperiod");
                        Long assetBookId = assetBook.getLong("id");
                        DynamicObject[] cards = BusinessDataServiceHelper.load("fa_card_fin", queryFields, new QFilter[]{
                                new QFilter("bizperiod", ">", currentPeriodId.getPkValue()),
                                new QFilter("endperiod", "=", 99999999999L),
                                new QFilter("assetbook", "=", assetBookId),
                                new QFilter("realcardmasterid", "in", fuFinSet)
                        });
                        fCards.addAll(Arrays.asList(cards));
                    }
                }
            }
        }
        return fCards;
    }

    /**
     * 查询引入数据是否有可以用的
     *
     * @param e
     * @param books
     * @param entries
     * @return
     */
    private boolean checkDataHasChange(ImportDataEventArgs e, Map<Object, DynamicObject> books, DynamicObjectCollection entries) {
        // Old-template counterpart of checkAllDataHasChange: drops rows whose depreuse1 has no
        // book and cancels when none remain.
        Set<Long> depreseSet = books.values().stream().map(v -> v.getLong(Fa.id("depreuse"))).collect(Collectors.toSet());
        Iterator<DynamicObject> iterator = entries.iterator();
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            long depreuse = next.getLong(Fa.id("depreuse1"));
            if (!depreseSet.contains(depreuse)) {
                iterator.remove();
            }
        }

        if (entries.isEmpty()) {
            e.addCancelMessage(0, 0, ResManager.loadKDString("没有可变更数据。", "FaChangeBillEditPlugin_40", "fi-fa-formplugin"));
            e.setCancel(true);
            return true;
        }
        return false;
    }

    /**
     * True when a unit's number or name equals the value exactly. An empty value or an empty unit
     * map gives false.
     */
    private boolean checkUnitEnable(String unitNumberOrName, Map<Object, DynamicObject> allEnableUnitObjs) {
        if (StringUtils.isEmpty(unitNumberOrName)) return false;
        if (allEnableUnitObjs == null || allEnableUnitObjs.isEmpty()) return false;
        for (Map.Entry<Object, DynamicObject> unitObjEntry : allEnableUnitObjs.entrySet()) {
            DynamicObject unitObj = unitObjEntry.getValue();
            String number = unitObj.getString("number");
            String name = unitObj.getString("name");
            if (number.equals(unitNumberOrName) || name.equals(unitNumberOrName)) return true;
        }
        return false;
    }

    /**
     * Stores the future-applicable flag and posting date per card number and depreciation-use id,
     * such as FA001_100, for genRealAndFinEntry. putIfAbsent keeps the first value per key, though
     * a first null is replaced by a later non-null one; conflicting flags are reported separately
     * by checkAdjustDepre.
     */
    private void handlerIsFutureAndBizDateMap(DynamicObjectCollection fieldEntries
            , Map<String, Boolean> isFutureMap, Map<String, Date> bizDateMap) {
        if(CollectionUtils.isNotEmpty(fieldEntries)) {
            for (DynamicObject fieldEntry : fieldEntries) {
                String cardNumber = fieldEntry.getString("assetnumber");
                DynamicObject depreuse = fieldEntry.getDynamicObject("depreuse1");
                if (depreuse != null) {
                    Long depreuseId = depreuse.getLong("id");
                    Boolean isFuture = fieldEntry.getBoolean("isadjustdepre1");
                    Date bizDate = fieldEntry.getDate("bizdate1");
                    String key = cardNumber + "_" + depreuseId;
                    isFutureMap.putIfAbsent(key, isFuture);
                    bizDateMap.putIfAbsent(key, bizDate);
                }
            }
        }
    }

    /**
     * Builds assetnumber-depreuse1_id-fieldKey, such as FA001-100-fieldname, optionally prefixed
     * by the row id. Item-class rows and their type rows meet on this key.
     */
    private static String genItemClassMapKey(DynamicObject row,String fieldKey, boolean containsId){
        StringBuilder key = new StringBuilder();
        if(containsId){
           key.append(row.getLong("id")).append("-");
        }
        key.append(row.getString("assetnumber")).append("-");
        key.append(row.getLong("depreuse1_id")).append("-");
        key.append(fieldKey);
        return key.toString();
    }

    /**
     * Validates the after-value text by field name, adding a message and returning true on the
     * first problem. Null text fails too, since any exception counts as a format error. Negative
     * values are rejected for usage period, original value, residual value and depreciated life.
     * Depreciated life treats empty as 0 and passes KDBizException through. workloadunit must
     * match the number or name of an enabled unit, loaded on each call. Fields not listed pass.
     */
    private boolean checkAfterData(ImportDataEventArgs e, int index, String name, String afterValue) {
        switch (name) {
            case "realaccountdate":
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    sdf.parse(afterValue);
                } catch (Exception ex) {
                    this.addCancelMessage(e, index, ResManager.loadKDString("日期类型错误。", "FaChangeBillEditPlugin_21", "fi-fa-formplugin"));
                    return true;
                }
                break;
            case "preusingamount":
                try {
                    double preusingamount = Double.parseDouble(afterValue);
                    if (preusingamount < 0) {
                        this.addCancelMessage(e, index, ResManager.loadKDString("预计使用期间必须大于等于0。", "FaChangeBillEditPlugin_22", "fi-fa-formplugin"));
                        return true;
                    }
                } catch (Exception ex) {
                    this.addCancelMessage(e, index, ResManager.loadKDString("预计使用期间必须格式正确且大于等于0。", "FaChangeBillEditPlugin_23", "fi-fa-formplugin"));
                    return true;
                }
                break;
            case "originalval":
                try {
                    double preusingamount = Double.parseDouble(afterValue);
                    if (preusingamount < 0) {
                        this.addCancelMessage(e, index, ResManager.loadKDString("原值必须格式正确且大于等于0。", "FaChangeBillEditPlugin_24", "fi-fa-formplugin"));
                        return true;
                    }
                } catch (Exception ex) {
                    this.addCancelMessage(e, index, ResManager.loadKDString("原值必须格式正确且大于等于0。", "FaChangeBillEditPlugin_24", "fi-fa-formplugin"));
                    return true;
                }
                break;
            case "preresidualval":
                try {
                    double preusingamount = Double.parseDouble(afterValue);
                    if (preusingamount < 0) {
                        this.addCancelMessage(e, index, ResManager.loadKDString("预计净残值必须格式正确且大于等于0。", "FaChangeBillEditPlugin_25", "fi-fa-formplugin"));
                        return true;
                    }
                } catch (Exception ex) {
                    this.addCancelMessage(e, index, ResManager.loadKDString("预计净残值必须格式正确且大于等于0。", "FaChangeBillEditPlugin_25", "fi-fa-formplugin"));
                    return true;
                }
                break;
            case "assetamount":
                try {
                    Double.parseDouble(afterValue);
                } catch (Exception ex) {
                    this.addCancelMessage(e, index, ResManager.loadKDString("资产数量必须格式正确且大于0。", "FaChangeBillEditPlugin_35", "fi-fa-formplugin"));
                    return true;
                }
                break;
            case "depredamount": // 已折旧寿命格式校验
                try {
                    BigDecimal depredAmount = StringUtils.isEmpty(afterValue) ? new BigDecimal("0") : new BigDecimal(afterValue);
                    if (depredAmount.compareTo(BigDecimal.ZERO) < 0) {
                        this.addCancelMessage(e, index, ResManager.loadKDString("已折旧寿命必须大于等于0。", "FaChangeBillEditPlugin_37", "fi-fa-formplugin"));
                        return true;
                    }
                } catch (Exception ex) {
                    if (ex instanceof KDBizException) {
                        throw ex;
                    }
                    this.addCancelMessage(e, index, ResManager.loadKDString("已折旧寿命必须格式正确且大于等于0。", "FaChangeBillEditPlugin_38", "fi-fa-formplugin"));
                    return true;
                }
                break;
            case "workloadunit":
                Map<Object, DynamicObject> enableUnitMap = BusinessDataServiceHelper.loadFromCache("bd_measureunits", Fa.comma(new String[]{
                        "number", "name"}), new QFilter[]{
                        new QFilter("enable", "=", true)
                });
                if (!this.checkUnitEnable(afterValue, enableUnitMap)) {
                    e.addCancelMessage(index, 0, String.format(ResManager.loadKDString("引入时找不到编码或名称为%s的计量单位。", "FaChangeBillEditPlugin_39", "fi-fa-formplugin"), afterValue));
                    e.setCancel(Boolean.TRUE);
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * 将名字转换为ID
     *
     * @param rawValue      导入的值
     * @param prop          属性类型
     * @param fieldCnName_CnValue2id ”属性名_值“ to ‘真实值’
     * @return
     */
    private String parseValue(String rawValue, IDataEntityProperty prop, Map<String, String> fieldCnName_CnValue2id) {
        // Converts one imported after value. Item-class type values become entity numbers, using
        // the same bracket rule as genBaseDataAndItemClassMap, or throw. Item-class values pass
        // through for later conversion. Basedata values become ids from the name_value map; empty
        // becomes 0 and unknown throws KDBizException. Other property types are returned
        // unchanged.
        if (prop instanceof ItemClassTypeProp) {
            ItemClassTypeProp type = (ItemClassTypeProp) prop;
            if(! StringUtils.isEmpty(rawValue) && ! QueryServiceHelper.exists("bos_entityobject", rawValue)){
                rawValue = rawValue.replaceAll("（","(");
                //取最后一个括号中的实体编码
                int left = rawValue.lastIndexOf("(");
                String baseEntityId = rawValue.substring(left + 1, rawValue.length() - 1);
                    if (!QueryServiceHelper.exists("bos_entityobject", baseEntityId)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("找不到编码或名称为%1$s的%2$s。", "FaChangeBillEditPlugin_26", "fi-fa-formplugin"), rawValue, type.getDisplayName()));
                }
                return baseEntityId;
            }
            return rawValue;
        }else if(prop instanceof ItemClassProp){
            return rawValue;
        } else if (prop instanceof BasedataProp) {
            if (StringUtils.isEmpty(rawValue)) {
                return String.valueOf(0);
            }
            BasedataProp basedataProp = (BasedataProp) prop;
            DynamicObjectType type = basedataProp.getDynamicComplexPropertyType();
            StringBuilder key = new StringBuilder(prop.getName());
            key.append("_");
            key.append(rawValue);
            String id = fieldCnName_CnValue2id.get(key.toString());
            if (id == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("找不到编码或名称为%1$s的%2$s。", "FaChangeBillEditPlugin_26", "fi-fa-formplugin"), rawValue, type.getDisplayName()));
            }
            return id;
        }
        return rawValue;
    }

    /**
     * Runs the duplicate check on the main entry, then on the other entry. It cancels on
     * duplicates but lets afterImportData continue with its other checks.
     */
    private void checkRepeatCard(ImportDataEventArgs e) {
        this.checkDataRepeat(e, true);
        this.checkDataRepeat(e, false);
    }

    /**
     * Within one entry, a second row with the same card number and depreciation-use number gets a
     * message naming the entry side; the first occurrence is not reported. Rows missing either
     * reference are ignored.
     */
    private void checkDataRepeat(ImportDataEventArgs e, boolean isMain) {
        String entryField = isMain ? "main_changebillentry" : "other_changebillentry";
        DynamicObject changeBill = getModel().getDataEntity(true);
        DynamicObjectCollection entity = changeBill.getDynamicObjectCollection(entryField);
        if (entity == null || entity.isEmpty()) {
            return;
        }
        // 同一分录中卡片编码_折旧用途编码不能重复
        Set<String> numberAndDepUseNumbers = new HashSet<>(entity.size());
        String realField = isMain ? "m_realcard" : "o_realcard";
        String depUseField = isMain ? "m_depreuse" : "o_depreuse";
        String type = isMain ? ResManager.loadKDString("主", "FaChangeBillEditPlugin_45", "fi-fa-formplugin") : ResManager.loadKDString("副", "FaChangeBillEditPlugin_46", "fi-fa-formplugin");
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject entry = entity.get(i);
            DynamicObject realCard = entry.getDynamicObject(realField);
            DynamicObject depUse = entry.getDynamicObject(depUseField);
            if (realCard == null || depUse == null) {
                continue;
            }
            String number = realCard.getString("number");
            String depNumber = depUse.getString("number");
            boolean addRes = numberAndDepUseNumbers.add(number + "_" + depNumber);
            if (!addRes) {
                e.addCancelMessage(i, 0, String.format(ResManager.loadKDString("%1$s账簿变更详情分录存在相同折旧用途重复的资产编码：%2$s。", "FaChangeBillEditPlugin_47", "fi-fa-formplugin"), type, number));
                e.setCancel(true);
            }
        }
    }

    /**
     * 检查是否有重复的变更字段导入
     */
    private void checkRepeatChangeField(DynamicObjectCollection fieldEntry, ImportDataEventArgs e) {
        // A row that repeats the card number, depreciation-use id and field of an earlier row is
        // reported. Only the repeats are flagged, not the first row.
        Set<String> changeField = new HashSet<>(fieldEntry.size());
        int i = 0;
        for (DynamicObject row : fieldEntry) {
            String assetNumber = row.getString("assetnumber");
            String field = row.getString("field");
            long depreuse = row.getLong(Fa.id("depreuse1"));
            boolean addRes = changeField.add(assetNumber + "_" + depreuse + "_" + field);
            if (!addRes) {
                e.addCancelMessage(i, 0, String.format(ResManager.loadKDString("卡片【%1$s】有重复的变更字段【%2$s】。", "FaChangeBillEditPlugin_27", "fi-fa-formplugin"), assetNumber, field));
                e.setCancel(true);
            }
            i++;
        }
    }

    /**
     * 校验未来适用,字段值一样问题
     */
    private void checkAdjustDepre(ImportDataEventArgs e) {
        // Checks the future-applicable flag on each row. Rows of the same card number and use id
        // must agree with the first such row, and usestatus changes need the flag. Any other field
        // with the flag set must be in ENABLE_MODIFY_IS_ADJUST_DEPRE, unless the change type is
        // the system-preset workload-method change.
        DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity("fieldentry");
        Map<String, Boolean> adjustDepreMap = new HashMap<>(fieldEntry.size());
        for (int i = 0; i < fieldEntry.size(); i++) {
            DynamicObject row = fieldEntry.get(i);
            String realCardNumber = row.getString("assetnumber");
            long depreUseId = row.getLong(Fa.id("depreuse1"));
            String key = realCardNumber + "_" + depreUseId;
            String changeField = row.getString("field");
            boolean isAdjustDepre = row.getBoolean("isadjustdepre1");
            if (!adjustDepreMap.containsKey(key)) {
                adjustDepreMap.put(key, isAdjustDepre);
            } else {
                if (isAdjustDepre != adjustDepreMap.get(key)) {
                    this.addCancelMessage(e, i, ResManager.loadKDString("折旧用途相同的卡片，“未来适用”的值必须相同。", "FaChangeBillEditPlugin_28", "fi-fa-formplugin"));
                }
            }
            //(未来适用)当变更使用状态时，该变更只能做未来适用的变更。
            if ("fa_card_real.usestatus".equals(changeField) && !isAdjustDepre) {
                this.addCancelMessage(e, i, ResManager.loadKDString("变更使用状态时，只能做未来适用的变更。", "FaChangeBillEditPlugin_29", "fi-fa-formplugin"));
            }
            //(未来适用)本字段不能做未来适用的变更，请修改。
            boolean isSystemPreChange4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload((DynamicObject) this.getModel().getValue("changetype"));
            if (!"fa_card_real.usestatus".equals(changeField) && !FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.contains(changeField) && isAdjustDepre && !isSystemPreChange4Workload) {
                this.addCancelMessage(e, i, ResManager.loadKDString("本字段不能做未来适用的变更，请修改。", "FaChangeBillEditPlugin_30", "fi-fa-formplugin"));
            }
        }
    }

    /**
     * Each remaining row's field, already rewritten to topic.number form by oldTemplateProcess,
     * must match an item of the change type, such as fa_card_real.usestatus. Any other field gets
     * a message.
     */
    private void checkChangeItems(ImportDataEventArgs e) {
        DynamicObject changeType = (DynamicObject) this.getModel().getValue("changetype");
        DynamicObjectCollection changeTypeEntry = changeType.getDynamicObjectCollection("changetypeentry");
        Set<Object> changeItemIdSet = new HashSet<>(changeTypeEntry.size());
        for (DynamicObject row : changeTypeEntry) {
            DynamicObject changeItem = row.getDynamicObject("changeitem");
            changeItemIdSet.add(changeItem.getPkValue());
        }
        Map<Object, DynamicObject> changItemMap = BusinessDataServiceHelper.loadFromCache(changeItemIdSet.toArray(new Object[0]), "fa_change_item");
        Set<String> changeFieldSet = new HashSet<>(changItemMap.size());
        for (DynamicObject changeItem : changItemMap.values()) {
            String topic = changeItem.getString("topic");
            String number = changeItem.getString("number");
            changeFieldSet.add(topic + "." + number);
        }
        DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity("fieldentry");
        for (int i = 0; i < fieldEntry.size(); i++) {
            DynamicObject row = fieldEntry.get(i);
            String field = row.getString("field");
            if (!changeFieldSet.contains(field)) {
                this.addCancelMessage(e, i, ResManager.loadKDString("变更字段不在变更类型包含的范围内，请检查。", "FaChangeBillEditPlugin_31", "fi-fa-formplugin"));
            }
        }
    }

    /**
     * Reports the message at column 0 of the given row and always sets the cancel flag, so every
     * message added through here cancels the import.
     */
    private void addCancelMessage(ImportDataEventArgs e, int rowIndex, String msg) {
        e.addCancelMessage(rowIndex, 0, msg);
        e.setCancel(true);
    }


    /**
     * Value holder for one change item of a change type: topic, card field number, the card
     * property and its display name. The display name is read once in the constructor, in the
     * locale current at that moment. One instance is shared by all rows of the batch through the
     * map built in initImportData.
     */
    static class ChangeItem {
        // 变更项目类型
        private String topic;
        // 变更项目编码
        private String number;
        // 变更项目名称
        private String displayName;
        // 该变更项目对的字段属性
        private DynamicProperty property;

        public ChangeItem(String topic, String number, DynamicProperty property) {
            this.topic = topic;
            this.number = number;
            this.displayName = property.getDisplayName().getLocaleValue();
            this.property = property;
        }

        public String getTopic() {
            return topic;
        }

        public void setTopic(String topic) {
            this.topic = topic;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public DynamicProperty getProperty() {
            return property;
        }

        public void setProperty(DynamicProperty property) {
            this.property = property;
        }
    }
}

/*
 * Validates one imported depreciation-split setup row and then fills the bill model built from it.
 * beforeImporChecktData works on the raw source map. It checks, in order, the accounting org, the
 * optional depreciation use, the asset book, the optional begin period, the real card, and then
 * each entry's dimension string, org duty and percent. It stops at the first failure by setting a
 * cancel message. setSourceDataToModel runs afterwards on the mapped model: it reloads the same
 * asset book, rejects a duplicate setup, writes header fields, and rebuilds the dimension
 * sub-entries and a summary message. Permitted org ids and permitted dimension ids are cached as
 * comma-joined strings in the "fa" app cache.
 */
package kd.fi.fa.formplugin.importhandler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;
import kd.fi.fa.utils.FaDepreSplitUtil;

/**
 * Has no instance fields; everything it needs comes from its arguments, the import event, the data
 * model and the "fa" app cache.
 */
public class DepreSplitSetUpImportHandler {

    /**
     * Key shared by every check* result map; each of those methods puts it, with "" meaning
     * success, so callers can call toString on it without a null check.
     */
    public static final String ERRMSG = "errMsg";
    public static final String ASSETBOOKKEY = "assetbookKey";
    public static final String ORGKEY = "orgKey";
    public static final String REALCARDKEY = "realCardKey";
    public static final String PERCENTKEY = "percentKey";
    /**
     * 引入时标识辅助资料分类的前缀
     */
    public static final String FLAG_ASSISTANT = "[2]";

    public static final String ENTITY_DEPREUSE = "fa_depreuse";
    public static final String DEPREUSEKEY = "depreUseKey";

    public static final String ENTITY_ASSTACTTYPE = "bd_asstacttype";
    public static final String ENTITY_BOSORG = "bos_org";
    public static final String ENTITY_ORG_DUTY = "bos_org_duty";
    public static final String ENTITY_PERIOD = "bd_period";
    public static final String ENTITY_ASSISTANTDATADETAIL = "bos_assistantdata_detail";
    public static final String PERIODKEY = "periodKey";

    public static final String ASSTACTTYPE = "asstacttype";

    // 核算维度数据放缓存的键值
    public static final String LESSCACHE_FAVALIDDIMKEY = "fi-fa-depresplitsetupdim";
    /**
     * getAssTypeFilter appends "-", the org id, "|" and the depreciation-use key; for org 100 and
     * use 5 the key becomes "fi-fa-depresplitsetupdim-value-100|5".
     */
    public static final String KEY_FAVALIDDIMKEY = LESSCACHE_FAVALIDDIMKEY + "-value";
    // 可用核算组织的key
    public static final String LESSCACHE_ORGPERMNKEY = "fi-fa-orgperm";
    /**
     * checkOrg appends the page id of the event's BillModel and the org number, so each import
     * page caches its own permission list for each org number.
     */
    public static final String KEY_ORGPERMISSSIONKEY = "fi-fa-orgperm-value-";

    /**
     * When a dimension's value-source entity number equals this, checkAssetDims also limits the
     * cost centre to the org, unless that org shares departments.
     */
    public static final String BOS_COSTCENTER = "bos_costcenter";

    /**
     * Order matters: the org id feeds the asset book lookup, the chosen depreciation use decides
     * which book is read, and the book supplies the period type and current period for the period
     * check. Every failure sets the cancel message, marks the event cancelled and returns, so a
     * row gets at most one message.
     */
    public void beforeImporChecktData(String pageId, BeforeImportDataEventArgs e) {
        // 源数据验证
        Map<String, Object> sourceData = e.getSourceData();
        Object inputOrg = sourceData.get("createorg");
        // 检查核算组织
        if (null == inputOrg) {
            e.setCancelMessage(ResManager.loadKDString("\u6838\u7b97\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u3002",
                    "DepreSplitSetUpImportHandler_0", "fi-fa-formplugin"));
            e.setCancel(true);
            return;
        }
        // getNumber casts the createorg value to a Map and reads its "number" entry.
        String orgNumber = getNumber(sourceData, "createorg");
        Map<String, Object> orgErrMap = checkOrg(pageId, orgNumber, e);
        String orgErrStr = orgErrMap.get(ERRMSG).toString();
        if (StringUtils.isNotEmpty(orgErrStr)) {
            e.setCancelMessage(orgErrStr);
            e.setCancel(true);
            return;
        }
        // Reaching here means checkOrg found the org and the org passed the permission check.
        DynamicObject org = (DynamicObject) orgErrMap.get(ORGKEY);
        Object orgPK = org.get("id");

        // 检查折旧用途
        Object objDrepreUse;
        // Depreciation use is optional; leaving it null makes checkAsseBook fall back to the org's
        // main book.
        Object objSourceDepreUse = sourceData.get("depreuse");
        if (null != objSourceDepreUse) {
            String depreuseNumber = (String) ((Map<String, Object>) objSourceDepreUse).get("number");
            Map<String, Object> drepreUseMap = checkDepreUse(depreuseNumber);
            // 折旧用途的错误信息
            String drepreUseErr = drepreUseMap.get(ERRMSG).toString();
            if (StringUtils.isNotEmpty(drepreUseErr)) {
                e.setCancelMessage(drepreUseErr);
                e.setCancel(true);
                return;
            }
            objDrepreUse = drepreUseMap.get(DEPREUSEKEY);
        } else {
            objDrepreUse = null;
        }

        // 检查账簿
        Map<String, Object> asseBookErrMap = checkAsseBook(orgPK, objDrepreUse);
        String errStr = asseBookErrMap.get(ERRMSG).toString();
        if (StringUtils.isNotEmpty(errStr)) {
            e.setCancelMessage(errStr);
            e.setCancel(true);
            return;
        }

        // 检查期间
        Object objSourcePeriod = sourceData.get("beginperiod");
        // A begin period without a depreciation use is refused. With no period, nothing is checked
        // here, and the model later takes the book's current period.
        if (null == objDrepreUse && null != objSourcePeriod) {
            e.setCancelMessage(ResManager.loadKDString("\u6298\u65e7\u7528\u9014\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u3002", "DepreSplitSetUpImportHandler_1",
                    "fi-fa-formplugin"));
            e.setCancel(true);
            return;
        } else if (null != objDrepreUse && null != objSourcePeriod) {
            // The period is matched by its name, not its number, within the book's period type.
            String nameNumber = (String) ((Map<String, Object>) objSourcePeriod).get("name");
            DynamicObject dyAsstBook = (DynamicObject) asseBookErrMap.get(ASSETBOOKKEY);
            Long periodTypeId = dyAsstBook.getLong("periodtype.id");
            String curPeriod = dyAsstBook.getString("curperiod.number");
            Map<String, Object> periodErrMap = checkPeriodNum(nameNumber, curPeriod, periodTypeId);
            String periodErr = periodErrMap.get(ERRMSG).toString();
            if (StringUtils.isNotEmpty(periodErr)) {
                e.setCancelMessage(periodErr);
                e.setCancel(true);
                return;
            }
            DynamicObject dyPeriod = (DynamicObject) periodErrMap.get(PERIODKEY);
            Map<String, Object> sourcePeriodMap = (Map<String, Object>) objSourcePeriod;
            // Writes the resolved period id back into the source row and sets importprop to "id",
            // so this row's period is named by the id found here.
            sourcePeriodMap.put("id", dyPeriod.get("id"));
            sourcePeriodMap.put("importprop", "id");
        }

        // 实物卡片
        Object objRealCard = sourceData.get("realcard");
        // The real card is required, since both the duplicate check and the header number and name
        // come from it.
        if (null == objRealCard) {
            e.setCancelMessage(ResManager.loadKDString("\u5b9e\u7269\u5361\u7247\u7f16\u53f7\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u3002", "DepreSplitSetUpImportHandler_2",
                    "fi-fa-formplugin"));
            e.setCancel(true);
            return;
        }
        String realCardNumber = (String) ((Map<String, Object>) objRealCard).get("number");
        Long orgid = org.getLong("id");
        // Taken from the book, not from the row, so a row without a depreciation use still gets
        // the main book's use for the dimension permission check.
        Long depreuseId = ((DynamicObject) asseBookErrMap.get(ASSETBOOKKEY)).getLong("depreuse_id");
        // The card number is looked up only within this org.
        Map<String, Object> asseMap = checkAssetnum(realCardNumber, orgid);
        String asseErr = asseMap.get(ERRMSG).toString();
        if (StringUtils.isNotEmpty(asseErr)) {
            e.setCancelMessage(asseErr);
            e.setCancel(true);
            return;
        }

        Object inputAssentries = sourceData.get("assentry");
        if (null == inputAssentries) {
            e.setCancelMessage(ResManager.loadKDString("\u6298\u65e7\u5206\u644a\u8be6\u60c5\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u3002",
                    "DepreSplitSetUpImportHandler_3", "fi-fa-formplugin"));
            e.setCancel(true);
            return;
        }

        // 业务校验
        List<Map<String, Object>> assertEntries = (List<Map<String, Object>>) inputAssentries;

        // These hold the current entry's values and are overwritten on each pass; only percentList
        // builds up across entries.
        String assType = "";
        String orgduty = "";
        String percent = "";
        List<BigDecimal> percentList = new ArrayList<>();
        Map<String, Object> assetDim;

        // Each entry must have all three fields and pass its dimension, duty and percent checks;
        // the first entry that fails cancels the whole row.
        for (Map<String, Object> assertMap : assertEntries) {
            Object inputAssinfoImport = assertMap.get("assinfoimport");
            if (null == inputAssinfoImport) {
                e.setCancelMessage(ResManager.loadKDString("\u6a2a\u8868\u7ec4\u5408\u4fe1\u606f(\u5f15\u5165)\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u3002",
                        "DepreSplitSetUpImportHandler_4", "fi-fa-formplugin"));
                e.setCancel(true);
                return;
            }
            // Expected format is "dim:value,dim:value". A dimension number prefixed with
            // FLAG_ASSISTANT marks an assistant-data dimension.
            assType = inputAssinfoImport.toString();
            // 校验部门属性
            Object inputOrgduty = assertMap.get("orgduty");
            if (null == inputOrgduty) {
                e.setCancelMessage(ResManager.loadKDString("\u90e8\u95e8\u5c5e\u6027\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u3002",
                        "DepreSplitSetUpImportHandler_5", "fi-fa-formplugin"));
                e.setCancel(true);
                return;
            }
            orgduty = getNumber(assertMap, "orgduty");
            // 校验分摊比例
            Object inputPercent = assertMap.get("percent");
            if (null == inputPercent) {
                e.setCancelMessage(ResManager.loadKDString("\u5206\u644a\u6bd4\u4f8b\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u3002", "DepreSplitSetUpImportHandler_6",
                        "fi-fa-formplugin"));
                e.setCancel(true);
                return;
            }
            percent = inputPercent.toString();

            // Called once per entry with a fresh duplicate set, so a dimension repeated inside one
            // entry is rejected, but the same dimension may appear in different entries.
            assetDim = checkAssetDims(assType, orgid, depreuseId);

            String assetDimError = assetDim.get(ERRMSG).toString();
            if (StringUtils.isNotEmpty(assetDimError)) {
                e.setCancelMessage(assetDimError);
                e.setCancel(true);
                return;
            }

            // 部门业务校验
            String dutyErr = checkOrgDuty(orgduty);
            if (StringUtils.isNotEmpty(dutyErr)) {
                e.setCancelMessage(dutyErr);
                e.setCancel(true);
                return;
            }

            // 比例业务校验
            String percentErr = checkPercent(percent, percentList);
            if (StringUtils.isNotEmpty(percentErr)) {
                e.setCancelMessage(percentErr);
                e.setCancel(true);
                return;
            }

        }

        // 同一核算组织的实物卡片分摊比例之和必须等于100%
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal bgMaxPercent = new BigDecimal("100");
        for (BigDecimal bgPercent : percentList) {
            total = total.add(bgPercent);
        }
        int flag = total.compareTo(bgMaxPercent);
        if (flag != 0) {
            e.setCancelMessage(ResManager.loadKDString("\u540c\u4e00\u6838\u7b97\u7ec4\u7ec7\u7684\u5b9e\u7269\u5361\u7247\u5206\u644a\u6bd4\u4f8b\u4e4b\u548c\u5fc5\u987b\u7b49\u4e8e100%\uff0c\u8bf7\u68c0\u67e5\u3002",
                    "DepreSplitSetUpImportHandler_7", "fi-fa-formplugin"));
            e.setCancel(true);
            return;
        }

    }

    /**
     * 将用户输入的基础资料赋值到单据模型接口中
     *
     * @param model
     * @param view
     */
    public void setSourceDataToModel(IDataModel model, IFormView view) {

        // 给凭证头部赋值
        setVourcherDataToModel(model, view);

    }

    /**
     * Loads the book with the same org plus depreuse-or-main-book filter as checkAsseBook. It does
     * not null-check the book, org or card, so it depends on those earlier checks.
     */
    private void setVourcherDataToModel(IDataModel model, IFormView view) {

        DynamicObject org = (DynamicObject) model.getValue("createorg");
        DynamicObject mdyRealCard = (DynamicObject) model.getValue("realcard");

        // 过滤条件查询账簿信息
        QFilter otherFilter;
        // 根据是否输入折旧用途来生成不同的过滤条件
        Object objDepreUse = model.getValue("depreuse");
        if (null != objDepreUse) {
            DynamicObject dyDrepreUse = (DynamicObject) objDepreUse;
            otherFilter = new QFilter("depreuse", "=", dyDrepreUse.getPkValue());
        } else {
            otherFilter = new QFilter("ismainbook", "=", true);
        }
        QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
        QFilter[] filters = new QFilter[]{orgFilter, otherFilter};
        String assetBookFields = Fa.join(",", new String[]{"curperiod", "periodtype", "depreuse", "status",
                Fa.dot("periodtype", "id")});
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingleFromCache(
                "fa_assetbook", assetBookFields, filters);

        DynamicObject dyPeriod;
        Object objPeriod = model.getValue("beginperiod");
        // The model's period may carry only the name, so the period is reloaded by name within the
        // book's period type, as in checkPeriodNum; with no period given, the book's current
        // period is used.
        if (null != objPeriod) {
            DynamicObject dyTempPeriod = (DynamicObject) objPeriod;
            String namePeriod = dyTempPeriod.getString("name");
            Long periodTypeId = assetBook.getLong("periodtype.id");
            QFilter numFilter = new QFilter("name", "=", namePeriod);
            QFilter periodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
            QFilter[] periodFilters = new QFilter[]{numFilter, periodTypeFilter};
            dyPeriod = BusinessDataServiceHelper.loadSingleFromCache(
                    ENTITY_PERIOD, "id,name,number", periodFilters);
        } else {
            dyPeriod = assetBook.getDynamicObject("curperiod");
        }

        // Only new records are checked. An existing setup with the same use, begin period and card
        // aborts with KDBizException instead of a cancel message.
        boolean fromDb = model.getDataEntity().getDataEntityState().getFromDatabase();
        if (!fromDb) {
            // 检查数据库中是否已经存在改核算用途，期间，资产编码下的折旧分摊配置
            boolean exists = QueryServiceHelper.exists("fa_depresplitsetup", new QFilter[]{
                    new QFilter("depreuse", "=", assetBook.getDynamicObject("depreuse").getPkValue()),
                    new QFilter("beginperiod", "=", dyPeriod.getPkValue()),
                    new QFilter("realcard", "=", mdyRealCard.getPkValue())});
            if (exists) {
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("\u5361\u7247\u7f16\u53f7%s\u5df2\u5b58\u5728\u5f53\u671f\u5206\u644a\u914d\u7f6e\uff0c\u8bf7\u68c0\u67e5\u3002",
                                        "DepreSplitSetUpImportHandler_8", "fi-fa-formplugin"),
                                mdyRealCard.getString("billno")));
            }
        }
        // Builds an unsaved period object that carries only the fixed id shown, and stores it as
        // the end period.
        DynamicObject dyEndPeriod = BusinessDataServiceHelper.newDynamicObject(ENTITY_PERIOD);
        dyEndPeriod.set("id", 99999999999L);
        // All header values are written inside one beginInit/endInit pair. depreuse comes from the
        // book, so a row imported without a use ends up with the main book's use.
        model.beginInit();
        model.setValue("org", org);
        model.setValue("status", "A");//设置单据的数据状态:创建
        model.setValue("ctrlstrategy", "7");//设置单据的控制策略:全部
        model.setValue("enable", "1");//设置单据的核算状态:启用
        model.setValue("creator", ContextUtil.getUserId());

        model.setValue("depreuse", assetBook.getDynamicObject("depreuse"));
        model.setValue("beginperiod", dyPeriod);
        model.setValue("endperiod", dyEndPeriod);
        // The setup's number and name are copied from the real card's number and asset name.
        model.setValue("number", mdyRealCard.getString("number"));
        model.setValue("name", mdyRealCard.getString("assetname"));
        model.setValue("realcard", mdyRealCard);
        model.endInit();

        // 给分录赋值
        setEntryDataToModel(model);
    }

    /**
     * Makes two passes over assentry. The first collects every dimension number so all dimension
     * types load in one query. The second resolves each value into a sub-entry, writes the entry's
     * assinfo, and builds the summary stored in msg.
     */
    private void setEntryDataToModel(IDataModel model) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        // When the org parameter is on, a dimension value left blank may resolve to no record and
        // is stored with id 0; when it is off or there is no org, every value must resolve.
        boolean enableDepreSetupNull = false;
        if (org != null) {
            enableDepreSetupNull = SystemParamHelper.getBooleanParam("enable_depresetup_null", org.getLong("id"), false);
        }
        DynamicObjectCollection assEntrys = (DynamicObjectCollection) model.getValue("assentry");
        // 获取横表组合信息(引入)的值
        String assinfo = "";
        // 部门属性name
        String deptName = "";
        // 百分百
        String percent = "";
        // 核算维度number
        String asstNumber = "";
        // 子维度number
        String subDimNumber = "";
        // 维度对应的表名
        String dimTableName = "";

        // Holds bare dimension numbers; asstacttype numbers carry no FLAG_ASSISTANT prefix.
        Set<String> dimSet = new HashSet<>();

        // 用部门属性名字，百分比拼接的一条消息
        StringBuilder sbMsg = new StringBuilder();
        for (DynamicObject assertEntry : assEntrys) {
            assinfo = assertEntry.getString("assinfoimport");
            String[] dimArray = assinfo.split(",");
            for (String dimStr : dimArray) {
                String[] subDimArray = dimStr.split(":");
                // 处理辅助资料核算维度的情况，格式如[2]维度编码:值编码
                if (subDimArray[0].startsWith(FLAG_ASSISTANT)) {
                    // 去除引入标记,用于下面能够关联核算维度
                    subDimArray[0] = subDimArray[0].substring(3);
                }
                dimSet.add(subDimArray[0]);
            }
        }

        // 核算维度number过滤
        QFilter numberFilter = new QFilter("number", "in", dimSet);
        // 核算维度实体
        Map<Object, DynamicObject> dyAssetTypeMap = BusinessDataServiceHelper
                .loadFromCache(ENTITY_ASSTACTTYPE, "id,number,name,valuetype,valuesource," +
                                "assistanttype,filtercondition_tag",
                        new QFilter[]{numberFilter});

        // key 维度的number value item1维度的表名item2过滤条件
        Map<String, Tuple<String, String>> dyNumberTableMap = new HashMap<>(16);

        // 核算维度number对应name的map
        Map<String, String> dyNumberDimNameMap = new HashMap<>(16);

        // 核算维度set到model中
        DynamicObjectCollection assTypeCols = (DynamicObjectCollection) model.getValue("asstypes");
        // Rebuilt from scratch with one row for each loaded dimension type, so asstypes lists
        // exactly the dimensions used by this record.
        assTypeCols.clear();
        DynamicObjectType objType = assTypeCols.getDynamicObjectType();
        for (Map.Entry<Object, DynamicObject> entry : dyAssetTypeMap.entrySet()) {
            DynamicObject dyAssetType = new DynamicObject(objType);
            dyAssetType.set("fbasedataid", entry.getValue());
            dyAssetType.set("fbasedataid_id", entry.getKey());
            assTypeCols.add(dyAssetType);
            // 根据核算维度是否为辅助资料区分：辅助资料取辅助资料分类，普通基础资料取其值来源实体
            DynamicObject dyCurAssetType = entry.getValue();
            DynamicObject dyAssistant = dyCurAssetType.getDynamicObject("assistanttype");

            if (null != dyAssistant) {
                // For assistant data, item1 is the assistant group id as a string, later parsed to
                // Long for the group filter; item2 is the stored filter condition JSON.
                Tuple<String, String> entityAndFilter = new Tuple(dyAssistant.getString("id"), dyCurAssetType.getString("filtercondition_tag"));
                dyNumberTableMap.put(FLAG_ASSISTANT + dyCurAssetType.getString("number"), entityAndFilter);
                // 组装部门组合对照信息
                dyNumberDimNameMap.put(dyCurAssetType.getString("number"),
                        dyCurAssetType.getString("assistanttype.name"));
            } else {
                DynamicObject dySubDim = dyCurAssetType.getDynamicObject("valuesource");
                String subDimTable = dySubDim.getString("number");
                // For ordinary base data, item1 is the value-source entity number, used both as
                // the query entity and as each sub-entry's asstype.
                Tuple<String, String> entityAndFilter = new Tuple(subDimTable, dyCurAssetType.getString("filtercondition_tag"));
                dyNumberTableMap.put(dyCurAssetType.getString("number"), entityAndFilter);
                // 组装部门组合对照信息
                dyNumberDimNameMap.put(dyCurAssetType.getString("number"),
                        dyCurAssetType.getString("valuesource.name"));
            }

        }

        // 分摊比例字段的精度
        Map<String, IDataEntityProperty> allFields = model.getDataEntityType().getAllFields();
        DecimalProp percentProp = (DecimalProp) allFields.get("percent");
        int percentScale = percentProp.getScale();

        for (DynamicObject assertEntry : assEntrys) {

            StringBuilder sbAssInfo = new StringBuilder();
            // 获取百分百
            percent = assertEntry.getBigDecimal("percent").setScale(percentScale, RoundingMode.HALF_UP).toString();
            // 获取部门属性name
            deptName = assertEntry.getDynamicObject("orgduty").getString("name");

            // 组装部门组合对照信息
            sbMsg.append(deptName).append(' ').append(percent).append("% ");

            // 子分录集合
            DynamicObjectCollection subAssertEntries = assertEntry.getDynamicObjectCollection("asssubentry");
            // 先清空子分录
            subAssertEntries.clear();
            DynamicObjectType subDimType = subAssertEntries.getDynamicObjectType();

            // 核算维度，子维度，拆分组合信息
            assinfo = assertEntry.getString("assinfoimport");
            String[] dimArray = assinfo.split(",");
            // Counts dimensions from 1, so "/" goes between dimensions and never after the last
            // one.
            int flagIndex = 1;
            long orgId = (Long) model.getValue(Fa.id("createorg"));
            for (String dimStr : dimArray) {

                String[] subDimArray = dimStr.split(":");
                asstNumber = subDimArray[0];
                // "DEPT:" splits to a single element because Java's split drops trailing empty
                // strings, so the value becomes "" here.
                if (subDimArray.length > 1) {
                    subDimNumber = subDimArray[1];
                } else {
                    // 子维度没有录入值,为空的情况
                    subDimNumber = "";
                }

                QFilter numFilter = new QFilter("number", "=", subDimNumber);

                // Looked up with the raw number, prefix included, before the prefix is stripped.
                Tuple<String, String> entityAndFilter = dyNumberTableMap.get(asstNumber);

                DynamicObject dyDimInfo;
                // 表示是辅助资料
                if (asstNumber.startsWith(FLAG_ASSISTANT)) {
                    // Stripped after the lookup so that dyNumberDimNameMap, keyed by bare number,
                    // can be read for the msg label.
                    asstNumber = asstNumber.substring(3);
                    // 辅助资料分类id
                    dimTableName = entityAndFilter.item1;

                    QFilter assisFilter = new QFilter("group", "=", Long.parseLong(entityAndFilter.item1));
                    QFilter otherFilter = null;
                    if (StringUtils.isNotEmpty(entityAndFilter.item2)) {
                        // The stored condition is deserialized to FlexBDValueCondition and turned
                        // into a formula against the assistant-data detail entity type; without a
                        // condition or formula, otherFilter stays null in the filter array.
                        FlexBDValueCondition cond = SerializationUtils.fromJsonString(entityAndFilter.item2, FlexBDValueCondition.class);
                        String expression = cond.buildFullFormula(MetadataServiceHelper.getDataEntityType(ENTITY_ASSISTANTDATADETAIL));
                        if (StringUtils.isNotEmpty(expression)) {
                            otherFilter = QFilter.of(expression);
                        }
                    }

                    dyDimInfo = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_ASSISTANTDATADETAIL,
                            "id", new QFilter[]{numFilter, assisFilter, otherFilter});
                } else {
                    // 普通基础资料
                    // 非辅助资料查询核算维度支撑的子维度分录实体时，需要加上核算组织过滤
                    dimTableName = entityAndFilter.item1;
                    QFilter otherFilter = null;
                    if (StringUtils.isNotEmpty(entityAndFilter.item2)) {
                        FlexBDValueCondition cond = SerializationUtils.fromJsonString(entityAndFilter.item2, FlexBDValueCondition.class);
                        // The condition formula is built against the value-source entity's own
                        // type, and the query also applies the org's base-data filter.
                        String expression = cond.buildFullFormula(MetadataServiceHelper.getDataEntityType(dimTableName));
                        if (StringUtils.isNotEmpty(expression)) {
                            otherFilter = QFilter.of(expression);
                        }
                    }

                    dyDimInfo = BusinessDataServiceHelper.loadSingleFromCache(dimTableName,
                            "id,name", new QFilter[]{numFilter, BaseDataServiceHelper.getBaseDataFilter(dimTableName, orgId), otherFilter});
                }
                // With the parameter off, any value that is not found throws. With it on, only a
                // non-blank value that is not found throws, so "DEPT:" yields a sub-entry with
                // assid 0.
                if (dyDimInfo == null && (!enableDepreSetupNull || StringUtils.isNotEmpty(subDimNumber))) {
                    String errorInfo = ResManager.loadKDString("\u672a\u67e5\u8be2\u5230\u6709\u6743\u9650\u4f7f\u7528\u7f16\u7801\u4e3a\u201c%s\u201d\u7684\u5206\u644a\u7ef4\u5ea6\u503c\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u586b\u5199\u6709\u8bef\u3002",
                            "DepreSplitSetUpImportHandler_9", "fi-fa-formplugin");
                    throw new KDBizException(String.format(errorInfo, subDimNumber));
                }

                DynamicObject dySubEntry = new DynamicObject(subDimType);
                // asstype holds the entity number or the assistant group id, assid is 0 when
                // nothing was found, and seq counts from 1 within the entry.
                dySubEntry.set("asstype", dimTableName);
                dySubEntry.set("assid", null == dyDimInfo ? 0L : dyDimInfo.getPkValue());
                dySubEntry.set("seq", subAssertEntries.size() + 1);
                subAssertEntries.add(dySubEntry);

                // Uses the base-data type's declared name property when there is one, and "name"
                // otherwise, including when no record was found.
                String nameProp = "name";
                DynamicObjectType dynamicObjectType = dyDimInfo == null ? null : dyDimInfo.getDynamicObjectType();
                if (dynamicObjectType instanceof BasedataEntityType) {
                    BasedataEntityType entityType = (BasedataEntityType) dynamicObjectType;
                    nameProp = entityType.getNameProperty();
                }
                // 组装部门组合对照信息
                sbMsg.append(dyNumberDimNameMap.get(asstNumber));
                sbMsg.append('-');
                sbMsg.append(dyDimInfo == null ? "" : dyDimInfo.getString(nameProp));

                if (flagIndex < dimArray.length) {
                    // 核算维度与核算维度之间采用“/”分割
                    sbMsg.append("/");
                }
                // Builds "table|id;table|id"; the trailing ';' is removed after the loop, giving
                // for example "T1|11;T2|0".
                sbAssInfo.append(dimTableName).append('|').append(dyDimInfo == null ? 0L : dyDimInfo.getPkValue())
                        .append(';');
                // 选择的标志++
                flagIndex++;
            }

            sbMsg.append(";");

            if (sbAssInfo.length() > 0) {
                sbAssInfo.deleteCharAt(sbAssInfo.length() - 1);
            }
            // 记录的是多组资产核算维度组合信息
            assertEntry.set("assinfo", sbAssInfo.toString());
        }

        // Removes the final ";" added after the last entry.
        if (sbMsg.length() > 0) {
            sbMsg.deleteCharAt(sbMsg.length() - 1);
        }
        // 如果超过500，默认加上 "..."
        model.beginInit();
        String msgStr = sbMsg.toString();
        // Longer text keeps its first 496 characters plus "...", so a stored msg is at most 499
        // characters.
        if (msgStr.length() > 500) {
            msgStr = msgStr.substring(0, 496) + "...";
        }

        model.setValue("msg", msgStr);
        model.endInit();
    }

    /**
     * Looks up the org by number, accepting only status C. It then checks the org id against the
     * permitted org list for this bill form. The org is put under ORGKEY only when it was found.
     */
    private Map<String, Object> checkOrg(String pageId, String orgNumber, BeforeImportDataEventArgs e) {

        Map<String, Object> result = new HashMap<>();
        result.put(ERRMSG, "");

        QFilter[] filters = new QFilter[]{new QFilter("number", "=", orgNumber), new QFilter("status", "=", BillStatus.C)};
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_BOSORG, "id", filters);

        if (org == null) {
            result.put(ERRMSG, ResManager.loadKDString("\u6838\u7b97\u7ec4\u7ec7\u4e0d\u5b58\u5728\u3002", "DepreSplitSetUpImportHandler_10",
                    "fi-fa-formplugin"));
            return result;
        }

        // 判断其有没有在有权限会计主体里
        String cacheKey = KEY_ORGPERMISSSIONKEY + ((BillModel) e.getSource()).getPageId() + orgNumber;
        IAppCache lessCache = AppCache.get("fa");
        String cacheValue = lessCache.get(cacheKey, String.class);
        List<Long> orgIds = new ArrayList<>();
        // An empty cached value counts as a miss, so an empty permission list is queried again on
        // every call; otherwise the cache holds ids joined by commas, such as "1,2".
        if (StringUtils.isEmpty(cacheValue)) {
            orgIds = FaPermissionUtils
                    .getAllEnableBookAndPermissionOrgsV2(pageId, "fa_depresplitsetup",
                            "47156aff000000ac");
            cacheValue = Fa.join(orgIds, ",");
            lessCache.put(cacheKey, cacheValue);
        } else {
            String[] caValues = cacheValue.split(",");
            // Parses the cached text back into Longs, so "1,2" becomes [1L, 2L] and contains works
            // against the boxed getLong value.
            orgIds = Arrays.asList(caValues).stream().map(p -> Long.parseLong(p)).collect(Collectors.toList());
        }
        // Without permission the error is set, but the org is still returned under ORGKEY.
        if (!orgIds.contains(org.getLong("id"))) {
            result.put(ERRMSG, ResManager.loadKDString("\u6838\u7b97\u7ec4\u7ec7\u65e0\u6743\u9650\u3002",
                    "DepreSplitSetUpImportHandler_11", "fi-fa-formplugin"));
        }

        result.put(ORGKEY, org);
        return result;
    }

    /**
     * A null or empty number gives no error and a null DEPREUSEKEY, which makes the caller use the
     * main book.
     */
    private Map<String, Object> checkDepreUse(String depreUseNumber) {

        Map<String, Object> result = new HashMap<>();
        result.put(ERRMSG, "");

        if (StringUtils.isNotEmpty(depreUseNumber)) {
            QFilter filter = new QFilter("number", "=", depreUseNumber);
            // The joined result is "id,number,name".
            String selectFields = Fa.join(",", new String[]{"id", "number,name"});
            DynamicObject dyDepreUse = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_DEPREUSE, selectFields,
                    new QFilter[]{filter});
            if (dyDepreUse == null) {
                result.put(ERRMSG, String.format(
                        ResManager.loadKDString("\u7f16\u7801\u201c%s\u201d\u7684\u6298\u65e7\u7528\u9014\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u3002", "DepreSplitSetUpImportHandler_12",
                                "fi-fa-formplugin"),
                        depreUseNumber));
                return result;
            }
            result.put(DEPREUSEKEY, dyDepreUse);
        } else {
            result.put(DEPREUSEKEY, null);
        }
        return result;
    }

    /**
     * Reads the book for the org, taking the one with the given depreciation use or, with none,
     * the main book. periodtype.id is selected because the caller reads it for the period check.
     */
    private Map<String, Object> checkAsseBook(Object orgPK, Object objDrepreUse) {

        Map<String, Object> result = new HashMap<>();
        result.put(ERRMSG, "");

        // 通过核算组织字段查询账簿
        QFilter orgFilter = new QFilter("org", "=", orgPK);
        QFilter otherFilter;
        if (objDrepreUse != null) {
            DynamicObject dyDrepreUse = (DynamicObject) objDrepreUse;
            otherFilter = new QFilter("depreuse", "=", dyDrepreUse.getPkValue());
        } else {
            otherFilter = new QFilter("ismainbook", "=", true);
        }
        QFilter[] filters = new QFilter[]{orgFilter, otherFilter};
        String fields = Fa.join(",", new String[]{"curperiod", "periodtype", "depreuse", "status",
                Fa.dot("periodtype", "id")});

        DynamicObject assetBooks = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook",
                fields, filters);

        if (assetBooks == null) {
            result.put(ERRMSG, ResManager.loadKDString("\u8d26\u7c3f\u4e0d\u5b58\u5728\u3002", "DepreSplitSetUpImportHandler_13",
                    "fi-fa-formplugin"));
            return result;
        }

        result.put(ASSETBOOKKEY, assetBooks);

        return result;
    }

    /**
     * Resolves the period by name within the book's period type and compares its number, as a
     * Long, with the book's current period number. An equal number passes: with current 105, input
     * 104 fails and input 105 passes.
     */
    private Map<String, Object> checkPeriodNum(String inputName, String curNumber, Long periodTypeId) {

        Map<String, Object> result = new HashMap<>();
        result.put(ERRMSG, "");
        result.put(PERIODKEY, null);
        QFilter numFilter = new QFilter("name", "=", inputName);
        QFilter periodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
        QFilter[] filters = new QFilter[]{numFilter, periodTypeFilter};
        DynamicObject dyPeriod = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_PERIOD, "id,number",
                filters);
        // PERIODKEY stays null whenever ERRMSG is set, so the caller reads it only after an empty
        // error.
        if (null == dyPeriod) {
            result.put(ERRMSG, String.format(
                    ResManager.loadKDString("\u540d\u79f0%s\u7684\u4f1a\u8ba1\u671f\u95f4\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u3002", "DepreSplitSetUpImportHandler_14",
                            "fi-fa-formplugin"),
                    inputName));
        } else {
            // 期间不能早于账簿当前期间
            Long inputNumberL = dyPeriod.getLong("number");
            Long curNumberL = Long.valueOf(curNumber);
            if (inputNumberL < curNumberL) {
                result.put(ERRMSG, String.format(
                        ResManager.loadKDString("\u540d\u79f0%s\u7684\u4f1a\u8ba1\u671f\u95f4\u4e0d\u5728\u751f\u6548\u671f\u95f4\u5185\uff0c\u8bf7\u68c0\u67e5\u3002",
                                "DepreSplitSetUpImportHandler_15", "fi-fa-formplugin"),
                        inputName));
                return result;
            }
            result.put(PERIODKEY, dyPeriod);
        }

        return result;
    }

    /**
     * Finds the real card by number within the org. On a miss, the org name for the message is
     * read separately, and "" is used when the org is not found either.
     */
    private Map<String, Object> checkAssetnum(String number, Long orgid) {

        Map<String, Object> result = new HashMap<>();
        StringBuilder checkErrSB = new StringBuilder();

        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter billNoFilter = new QFilter("number", "=", number);
        orgFilter.and(billNoFilter);
        QFilter[] realCardfilters = orgFilter.toArray();
        String realFields = Fa.join(",", new String[]{"number", "assetname", "headusedept", "bizstatus",
                "headuseperson", "storeplace", "billstatus", "org"});
        DynamicObject realCard = BusinessDataServiceHelper.loadSingleFromCache("fa_card_real", realFields,
                realCardfilters);
        if (realCard == null) {
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
            String orgName = org == null ? "" : org.getString("name");
            // The message ends with "\r\n", which stays in the cancel message shown for the row.
            checkErrSB .append(String.format(
                            ResManager.loadKDString("\u6838\u7b97\u7ec4\u7ec7 %1$s \u4e0b\u4e0d\u5b58\u5728\u8d44\u4ea7\u7f16\u7801\u4e3a %2$s \u7684\u5b9e\u7269\u5361\u7247\uff0c\u8bf7\u68c0\u67e5\u3002",
                                    "DepreSplitSetUpImportHandler_16", "fi-fa-formplugin"),
                            orgName, number)) .append("\r\n");
            result.put(ERRMSG, checkErrSB.toString());
            return result;
        }

        result.put(REALCARDKEY, realCard);
        result.put(ERRMSG, "");
        return result;
    }



    /**
     * 从后台获取数据的业务校验
     *
     * @param number
     * @param orgid
     * @return
     */
    private Map<String, Object> checkAssetDims(String number, Long orgid, Object depreusePk) {
        Map<String, Object> retMap = new HashMap<>();
        Set<String> assetTypeNumber = new HashSet<>();
        String error = "";
        // 核算维度number
        String dimNumber = "";
        // 子维度number
        String dimValue = "";

        String selectFields = "id,number,name,valuesource,assistanttype";
        // 拆分多个核算维度
        String[] assetTypes;
        // 是否包含"，"
        if (number.contains(",")) {
            assetTypes = number.trim().split(",");
        } else {
            assetTypes = new String[]{number};
        }
        // 是否允许维度值为空
        boolean enableDepreSetupNull = SystemParamHelper.getBooleanParam("enable_depresetup_null", orgid, false);
        retMap.put(ERRMSG, error);
        for (String item : assetTypes) {
            // assetTypeNumber is shared across the items of this call only, so "A:1,A:2" is
            // reported as a repeat.
            error = checkAssetTypeFormat(item, assetTypeNumber, enableDepreSetupNull);
            if (StringUtils.isNotEmpty(error)) {
                retMap.put(ERRMSG, error);
                return retMap;
            }

            String[] subAssertType = item.split(":");

            boolean isAssistantType = false;

            dimNumber = subAssertType[0];
            // 子维度值可能未录入
            if (subAssertType.length > 1) {
                dimValue = subAssertType[1];
            } else {
                dimValue = "";
            }

            // 带[2]前缀的是辅助资料核算维度
            if (dimNumber.startsWith(FLAG_ASSISTANT)) {
                dimNumber = dimNumber.substring(3);
                isAssistantType = true;
            }

            QFilter dimFilter = new QFilter("number", "=", dimNumber);
            QFilter vtFilter = new QFilter("valuetype", "!=", "3");
            DynamicObject dyAssetType = BusinessDataServiceHelper
                    .loadSingleFromCache(ENTITY_ASSTACTTYPE, selectFields, new QFilter[]{dimFilter, vtFilter});
            // The message uses subAssertType[0], so it shows the number as typed, prefix included.
            if (dyAssetType == null) {
                retMap.put(ERRMSG, String.format(
                        ResManager.loadKDString("\u672a\u67e5\u8be2\u5230\u7f16\u7801\u4e3a%s\u7684\u6838\u7b97\u7ef4\u5ea6\uff0c\u8bf7\u68c0\u67e5\u3002", "DepreSplitSetUpImportHandler_17",
                                "fi-fa-formplugin"),
                        subAssertType[0]));
                return retMap;
            }

            DynamicObject dySubDimTable;
            QFilter sumDimFilter = new QFilter("number", "=", dimValue);
            // 需要根据 是不是引入的辅助资料来区别其不同的业务处理和数据结构
            if (isAssistantType) {
                DynamicObject dySubDim = dyAssetType.getDynamicObject("assistanttype");
                // A "[2]" prefix on a dimension that has no assistant group is refused, and a
                // plain number on one that has an assistant group is refused just below.
                if (dySubDim == null) {
                    retMap.put(ERRMSG, String.format(ResManager
                                    .loadKDString("\u7f16\u7801\u4e3a\u201c%s\u201d\u7684\u6838\u7b97\u7ef4\u5ea6\u503c\u7c7b\u578b\u4e0d\u662f\u8f85\u52a9\u8d44\u6599\u6216\u7f3a\u5c11\u8f85\u52a9\u503c\u6765\u6e90\uff0c\u8bf7\u68c0\u67e5\u3002",
                                            "DepreSplitSetUpImportHandler_26", "fi-fa-formplugin"),
                            dimNumber));
                    return retMap;
                }
                QFilter assisFilter = new QFilter("group", "=", dySubDim.getPkValue());
                dySubDimTable = BusinessDataServiceHelper
                        .loadSingleFromCache(ENTITY_ASSISTANTDATADETAIL, "id", new QFilter[]{sumDimFilter, assisFilter});
            } else {
                if (dyAssetType.getDynamicObject("assistanttype") != null) {
                    retMap.put(ERRMSG,
                            String.format(ResManager.loadKDString(
                                            "\u7f16\u7801\u4e3a\u201c%s\u201d\u7684\u6838\u7b97\u7ef4\u5ea6\u503c\u7c7b\u578b\u662f\u8f85\u52a9\u8d44\u6599\uff0c\u8bf7\u68c0\u67e5\u3002",
                                            "DepreSplitSetUpImportHandler_28", "fi-fa-formplugin"),
                                    dimNumber));
                    return retMap;
                }
                DynamicObject dySubDim = dyAssetType.getDynamicObject("valuesource");
                if (dySubDim == null) {
                    retMap.put(ERRMSG, String.format(
                            ResManager.loadKDString("\u7f16\u7801\u4e3a\u201c%s\u201d\u7684\u6838\u7b97\u7ef4\u5ea6\u503c\u7c7b\u578b\u4e0d\u662f\u8f85\u52a9\u8d44\u6599\u4e14\u7f3a\u5c11\u503c\u6765\u6e90\uff0c\u8bf7\u68c0\u67e5\u3002",
                                    "DepreSplitSetUpImportHandler_27", "fi-fa-formplugin"),
                            dimNumber));
                    return retMap;
                }
                String subDimTable = dySubDim.getString("number");
                dySubDimTable = BusinessDataServiceHelper.loadSingleFromCache(subDimTable, "id", new QFilter[]{sumDimFilter});
                // Without department sharing, the cost centre is loaded again restricted to
                // accountorg equal to the org. A miss there records its error but does not return,
                // and the general not-found check below skips because ERRMSG is already set.
                if (subDimTable.equals(BOS_COSTCENTER)) {
                    // 检查核算组织是否部门共享
                    boolean departSharing = FaAssetUnitAndUseDeptUnits.checkDepartSharingByOrgId(orgid);
                    if (!departSharing) {
                        QFilter costCenterFilter = new QFilter("accountorg", "=", orgid);
                        dySubDimTable = BusinessDataServiceHelper.loadSingleFromCache(subDimTable, "id", new QFilter[]{sumDimFilter, costCenterFilter});
                        if (null == dySubDimTable) {
                            // subAssertType[1] is read only when the parameter is off, in which
                            // case checkAssetTypeFormat required exactly two parts, or when
                            // dimValue is non-empty, which also means two parts.
                            if (!enableDepreSetupNull || StringUtils.isNotEmpty(dimValue)) {
                                retMap.put(ERRMSG, String.format(
                                        ResManager.loadKDString("\u7f16\u7801\u4e3a%s\u7684\u6210\u672c\u4e2d\u5fc3\u4e0d\u662f\u5f53\u524d\u6838\u7b97\u7ec4\u7ec7\u53ef\u7528\u7684\u6210\u672c\u4e2d\u5fc3,\u8bf7\u68c0\u67e5\u3002",
                                                "DepreSplitSetUpImportHandler_18", "fi-fa-formplugin"), subAssertType[1]));
                            }
                        }
                    }
                }
            }
            //dySubDimTable为空，但errMsg里不为空，说明是分支的内容，不再走这个分支
            if (null == dySubDimTable && StringUtils.isEmpty((String) retMap.get(ERRMSG))) {
                if (!enableDepreSetupNull || StringUtils.isNotEmpty(dimValue)) {
                    retMap.put(ERRMSG, String.format(
                            ResManager.loadKDString("\u672a\u67e5\u8be2\u5230\u7f16\u7801\u4e3a%s\u7684\u5b50\u6838\u7b97\u7ef4\u5ea6\uff0c\u8bf7\u68c0\u67e5\u3002", "DepreSplitSetUpImportHandler_19",
                                    "fi-fa-formplugin"),
                            subAssertType[1]));
                    return retMap;
                }
            }
            // Keyed by the id string so the final loop can compare keys with the id strings from
            // getAssTypeFilter; a cost-centre error set above stays in ERRMSG.
            retMap.put(dyAssetType.getString("id"), dyAssetType);
        }

        // Every key other than ERRMSG is a dimension id. The first one outside the permitted set
        // sets an error naming that dimension and returns at once.
        Set<String> itemSet = getAssTypeFilter(orgid, depreusePk);
        for (Iterator<Map.Entry<String, Object>> iterator = retMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Object> next = iterator.next();
            if (!ERRMSG.equals(next.getKey()) && !itemSet.contains(next.getKey())) {
                DynamicObject dyAssertType = (DynamicObject) retMap.get(next.getKey());

                String name = dyAssertType.getString("name");
                String code = dyAssertType.getString("number");

                retMap.put(ERRMSG, String.format(
                        ResManager.loadKDString("\u4f1a\u8ba1\u79d1\u76ee\u4e2d\u672a\u67e5\u8be2\u5230\u540d\u79f0\u4e3a%1$s\uff0c\u7f16\u7801\u4e3a%2$s\u7684\u53ef\u4f7f\u7528\u6838\u7b97\u7ef4\u5ea6\uff0c\u8bf7\u68c0\u67e5\u3002",
                                "DepreSplitSetUpImportHandler_20", "fi-fa-formplugin"),
                        name, code));
                return retMap;
            }
        }

        return retMap;
    }

    /**
     * Returns "" on success, or the format or repeat message followed by "\r\n". With the
     * parameter off, exactly two parts are required, so "A:" (one part after split) and "A:1:2"
     * fail. With it on, "A:" passes. "[2]A" and "A" are different keys here.
     */
    private String checkAssetTypeFormat(String number, Set<String> assetTypeNumber, boolean enableDepreSetupNull) {

        StringBuilder checkErrSB = new StringBuilder();
        String formatError = ResManager.loadKDString("\u6298\u65e7\u5206\u644a\u7ef4\u5ea6\u6570\u636e\u683c\u5f0f\u9519\u8bef\uff0c\u8bf7\u6309\u7167\u7ed9\u5b9a\u683c\u5f0f\u586b\u5145\u3002",
                "DepreSplitSetUpImportHandler_21", "fi-fa-formplugin");
        String repeatError = ResManager.loadKDString("\u6298\u65e7\u5206\u644a\u7ef4\u5ea6\u7f16\u7801\u91cd\u590d\uff0c\u8bf7\u68c0\u67e5\u3002",
                "DepreSplitSetUpImportHandler_22", "fi-fa-formplugin");

        if (!number.contains(":")) {
            return checkErrSB.append(formatError).append("\r\n").toString();
        }
        // 拆分维度编码与维度值
        String[] subAssetTypes = number.split(":");

        if (subAssetTypes == null || (!enableDepreSetupNull && subAssetTypes.length != 2)) {
            return checkErrSB.append(formatError).append("\r\n").toString();
        }
        if (assetTypeNumber.contains(subAssetTypes[0])) {
            return checkErrSB.append(repeatError).append("\r\n").toString();
        }
        assetTypeNumber.add(subAssetTypes[0]);
        return "";
    }

    /**
     * Builds the set of permitted dimension ids for an org and depreciation use, caching it per
     * pair; a null use appears as "null" in the key. An empty result is cached as "", which counts
     * as a miss on the next call.
     */
    private Set<String> getAssTypeFilter(long orgPk, Object depreusePk) {
        IAppCache lessCache = AppCache.get("fa");
        String cackeKey = KEY_FAVALIDDIMKEY + "-" + orgPk + "|" + depreusePk;
        String cacheValues = lessCache.get(cackeKey, String.class);
        // 明细数据
        Set<String> allItems;
        if (StringUtils.isEmpty(cacheValues)) {
            // 获取过滤条件
            List<QFilter> assTypeFilter = FaDepreSplitUtil
                    .getAssTypeFilter(orgPk);
            DynamicObjectCollection assType = QueryServiceHelper.query(ENTITY_ASSTACTTYPE, "id", assTypeFilter.toArray(new QFilter[0]));
            allItems = assType.stream().map(v -> v.getString("id")).collect(Collectors.toSet());
            String values = Fa.join(allItems, ",");
            lessCache.put(cackeKey, values);
        } else {
            String[] caValues = cacheValues.split(",");
            allItems = new HashSet<>(Arrays.asList(caValues));
        }
        return allItems;
    }

    /**
     * Checks only that an org duty with this number exists, and returns "" when it does.
     */
    private String checkOrgDuty(String number) {
        String error = "";
        QFilter numberFilter = new QFilter("number", "=", number);
        DynamicObject dyOrgDuty = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_ORG_DUTY, "id",
                new QFilter[]{numberFilter});
        if (null == dyOrgDuty) {
            error = String.format(
                    ResManager.loadKDString("\u7f16\u53f7\u4e3a%s\u7684\u90e8\u95e8\u5c5e\u6027\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u3002",
                            "DepreSplitSetUpImportHandler_23", "fi-fa-formplugin"),
                    number);
        }
        return error;
    }

    /**
     * new BigDecimal throws NumberFormatException for non-numeric text. Values must lie in (0,
     * 100]: 0 and 100.01 fail, while 100 passes and is added to percentList.
     */
    private String checkPercent(String percent, List<BigDecimal> percentList) {
        String error = "";
        BigDecimal bgPercent = new BigDecimal(percent);
        BigDecimal bgMaxPercent = new BigDecimal("100");
        if (bgPercent.compareTo(BigDecimal.ZERO) <= 0) {
            error = ResManager.loadKDString("\u5206\u644a\u6bd4\u4f8b\u4e0d\u80fd\u5c0f\u4e8e\u7b49\u4e8e0\uff0c\u8bf7\u68c0\u67e5\u3002",
                    "DepreSplitSetUpImportHandler_24", "fi-fa-formplugin");
        } else if (bgPercent.compareTo(bgMaxPercent) > 0) {
            error = ResManager.loadKDString("\u5206\u644a\u6bd4\u4f8b\u4e0d\u80fd\u8d85\u8fc7100\uff0c\u8bf7\u68c0\u67e5\u3002",
                    "DepreSplitSetUpImportHandler_25", "fi-fa-formplugin");
        } else {
            percentList.add(bgPercent);
        }
        return error;
    }

    /**
     * Assumes the property's value is a Map and returns its "number" entry cast to String.
     */
    private String getNumber(Map<String, Object> sourceData, String prop) {
        return getPropSimpleValue(sourceData, prop, "number");
    }

    private String getPropSimpleValue(Map<String, Object> sourceData, String prop, String property) {
        return (String) ((Map<String, Object>) sourceData.get(prop)).get(property);
    }
}

/*
 * Drives the edit page of an asset change bill: it shows before and after columns in a main-book
 * entry and an other-book entry for the selected change items, fills those entries with one row
 * per real card and depreciation use from the card's current finance card, and on save flattens
 * them back into "fieldentry" (one row per changed item) plus the "realentry" and "finentry"
 * detail. State passes between event handlers through the page cache and the objLocalCache map:
 * asset book lists, change type item lists keyed by entry name, the "changeNo" flag,
 * per-finance-card adjust flags and business dates, and the set of card and depreciation use keys.
 * afterBindData has to cache the asset books and change items before loadReal2Entity rebuilds
 * rows, because row building reads those caches. Cards picked in the list form come back through
 * closedCallBack into insertSelectRow, and save-type operations first validate every row and then
 * rebuild the detail entries in beforeDoOperation.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchConstants;
import kd.fi.fa.business.change.ChangeTypeItem;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.ChangeBillUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.business.validator.changeitem.ChangeItemSelectValidator;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;
import kd.fi.fa.utils.FaF7CostCenterUtils;
import kd.fi.fa.utils.FaF7DeptUtils;
import kd.fi.fa.utils.FaQFilter;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Edit plugin for the asset change bill. It keeps a main-business entry (prefix "m") and an
 * other-business entry (prefix "o") whose fields pair before ("bef") and after ("aft") values.
 *
 * 功能描述：卡片变更单变动类型编辑插件
 *
 * Form plugin that checks the change-type rows of an asset change bill, one book entry (main or
 * other) at a time, and keeps card and depreciation-use keys for the page.
 *
 * Form plugin for the change bill. It turns the flat "fieldentry" rows, one per changed field,
 * into rows of the main book entry and the other book entry, one row per real card and
 * depreciation use.
 *
 * Edit plugin for the change bill. It builds entry grid columns from the change type's items and
 * fills the change detail entries from edited rows.
 *
 * Form plugin for the asset change bill. It collects the real cards on the main and other detail
 * entries, finds their finance cards per depreciation use, and fills the realentry/finentry grids.
 */
public class FaChangeBillChangeTypeEditPlugin extends FaBillBaseFormPlugin {
    private static final Log log = LogFactory.getLog(FaChangeBillChangeTypeEditPlugin.class);
    /**
     * fs_baseinfo
     */
    private static final String KEY_FS_BASEINFO = "fs_baseinfo";
    /** 单据体 */
    public static final String KEY_MAIN_CHANGEBILL_ENTITY = "main_changebillentry";
    /** 其他业务单据体 */
    private static final String KEY_OTHER_CHANGEBILL_ENTITY = "other_changebillentry";
    /** 主业务工具栏 */
    private static final String KEY_MAIN_CHANGE_TOOLBARAP = "main_change_toolbarap";
    /** 工具栏按钮 */
    private static final String KEY_MAIN_ADD_ROW = "main_add_row";
    /** 主业务复选框提示 */
    private static final String KEY_MAIN_TIPS = "main_tips";
    /** 其他业务复选框提示 */
    private static final String KEY_OTHER_TIPS = "other_tips";
    /** 组织字段 */
    private static final String KEY_ORG = "org";
    /** 其他单据区域 */
    private static final String KEY_OTHER_CHANGE_ADVCONAP_INFO = "other_advconap_info";
    /**
     * 变更前缀
     */
    private static final String PREFIX_KEY_BEFORE = "bef";
    /**
     * 变更前缀
     */
    private static final String PREFIX_KEY_AFTER = "aft";
    /**
     * 主业务变动前缀
     */
    private static final String PREFIX_KEY_MAIN = "m";
    /**
     * 其他业务变动前缀
     */
    private static final String PREFIX_KEY_OTHER = "o";
    /* ---------------------------- 主业务字段 ---------------------------- */
    /** 实物卡片 */
    public static final String KEY_MAIN_REALCARD = "m_realcard";
    /**
     * Finance card of a main-entry row; insertSelectRowByReal fills it with the base-data copy of
     * the finance card matched by card number and depreciation use.
     */
    public static final String KEY_MAIN_FINCARD = "m_fincard";
    /** 变更原因 */
    private static final String KEY_MAIN_REASON = "m_reason";
    /** 折旧用途 */
    private static final String KEY_MAIN_DEPREUSE = "m_depreuse";
    /** 本位币 */
    private static final String KEY_MAIN_BASECURRENCY = "m_basecurrency";
    /** 币别 */
    private static final String KEY_MAIN_CURRENCY = "m_currency";
    /** 变动后原值 */
    public static final String KEY_M_AFT_ORGIGINALVAL = "m_aft_originalval";
    /** 变动后残值 */
    public static final String KEY_M_AFT_PRERESIDUALVAL = "m_aft_preresidualval";
    /** 变动后预计使用量 */
    public static final String KEY_M_AFT_PREUSINGAMOUNT = "m_aft_preusingamount";
    /** 变动后累计折旧 */
    public static final String KEY_M_AFT_DEPREDAMOUNT = "m_aft_depredamount";
    /** 变动前累计折旧 */
    public static final String KEY_M_BEF_DEPREDAMOUNT = "m_bef_depredamount";
    /** 变动后折旧方法 */
    public static final String KEY_M_AFT_DEPREMETHOD = "m_aft_depremethod";
    /* ---------------------------- 其他业务字段 ---------------------------- */
    /** 实物卡片 */
    public static final String KEY_OTHER_REALCARD = "o_realcard";
    /**
     * Finance card of an other-entry row, filled the same way as the main one.
     */
    public static final String KEY_OTHER_FINCARD = "o_fincard";
    /** 变更原因 */
    private static final String KEY_OTHER_REASON = "o_reason";
    /** 折旧用途 */
    private static final String KEY_OTHER_DEPREUSE = "o_depreuse";
    /** 本位币 */
    private static final String KEY_OTHER_BASECURRENCY = "o_basecurrency";
    /** 币别 */
    private static final String KEY_OTHER_CURRENCY = "o_currency";
    /** 变动后原值 */
    public static final String KEY_O_AFT_ORGIGINALVAL = "o_aft_originalval";
    /** 变动后残值 */
    public static final String KEY_O_AFT_PRERESIDUALVAL = "o_aft_preresidualval";
    /** 变动后预计使用量 */
    public static final String KEY_O_AFT_PREUSINGAMOUNT = "o_aft_preusingamount";
    /** 变动后累计折旧 */
    public static final String KEY_O_AFT_DEPREDAMOUNT = "o_aft_depredamount";
    /** 变动前累计折旧 */
    public static final String KEY_O_BEF_DEPREDAMOUNT = "o_bef_depredamount";
    /** 变动后折旧方法 */
    public static final String KEY_O_AFT_DEPREMETHOD = "o_aft_depremethod";
    /** 变动日期 */
    private static final String KEY_CHANGE_DATE = "changedate";
    /**
     * Lease-related change columns of the main entry; setVisible4UsufructAssetsChg shows them only
     * for the preset usufruct asset change type, and setVal4UsufructAssetsChg fills each one with
     * its after value minus its before value.
     */
    private static final String[] ARRAY_KEY_M_CHG_FIELDS = new String[]{"m_leasedebtorigin_chg", "m_leasedebtpresent_chg", "m_noconfirmfincost_chg"};
    /**
     * Other-entry counterparts of the three lease change columns, handled the same way as the main
     * ones.
     */
    private static final String[] ARRAY_KEY_O_CHG_FIELDS = new String[]{"o_leasedebtorigin_chg", "o_leasedebtpresent_chg", "o_noconfirmfincost_chg"};
    /**
     * 实物卡片F7选择列表弹出控件
     */
    private static final String CALLBACK_REALCARD_F7 = "callbackrealcardf7";
    /**
     * 实物卡片变更变更单弹出控件
     */
    private static final String CALLBACK_REALCARD_FORM = "callbackrealcardform";
    /**
     * 实物卡片F7选择列表当前值的PK缓存
     */
    private static final String CACHE_REALCARD_F7_CURVALUE = "cahcerealcardf7curvalue";
    /*** 是否是从F7进入实物卡片 */
    private static final String CACHE_REALCARD_F7_FLAG_CACHE = "cacherealcardf7flag";
    /** 删除行之前实物卡片id */
    private static final String CACHE_DELETE_REALCARD_PK = "cachedeleterealcardPK";
    /** 账簿的缓存 */
    private static final String CACHE_MAIN_ASSETBOOK = "cachemainassetbook";
    /** 账簿的缓存 */
    private static final String CACHE_OHTER_ASSETBOOK = "cacheotherassetbook";
    /** 暂存操作的实物卡片，空数组和[pk]都代表有实物卡片发生了操作 */
    private static final String CACHE_REALCARD_OPRATION = "cacherealcardopration";
    private static final String CACHE_ALLCHANGETYPE_ITEM = "cacheallchangetypeitem";
    /**
     * Page cache key under which setMainBookCurPeriodCache stores the serialized current period of
     * the organization's main book; insertSelectRowByReal reads it for the preset workload
     * depreciation method change type.
     */
    private static final String CACHE_MAINBOOK_CURPERIOD = "cache_mainbook_curperiod";
    public static final String KEY_MAIN_IS_ADJUSTDEPRE = "m_isadjustdepre";// 是否调整后续折旧
    public static final String KEY_OTHER_IS_ADJUSTDEPRE = "o_isadjustdepre";// 是否调整后续折旧
    public static final String KEY_MAIN_BIZDATE = "m_bizdate";
    public static final String KEY_OTHER_BIZDATE = "o_bizdate";
    public static final String KEY_WORK_LOAD_UNIT = "m_bef_workloadunit";
    public static final String KEY_M_AFT_WORK_LOAD_UNIT = "m_aft_workloadunit";
    public static final String KEY_OTHER_WORK_LOAD_UNIT = "o_bef_workloadunit";
    public static final String KEY_O_AFT_WORK_LOAD_UNIT = "o_aft_workloadunit";
    public static final String KEY_MAIN_AFT_REALACCOUNTDATE = "m_aft_realaccountdate";
    public static final String KEY_OTHER_AFT_REALACCOUNTDATE = "o_aft_realaccountdate";
    /**
     * Change item numbers that make showExtraFields reveal the adjust-depreciation flag and
     * business date columns of the entry being drawn.
     */
    private static final String[] SHOW_IS_ADJUSTDEPRE = {"preusingamount", "depremethod", "originalval",
            "preresidualval", "realaccountdate", "usestatus"};
    private static final String[] CAN_IS_ADJUSTDEPRE = {"preusingamount", "depremethod", "originalval",
            "preresidualval", "realaccountdate", "usestatus"};
    // 实物卡片的字段
    private static final String[] REALFIELDARR = new String[]{"id", "usestatus", "headusedept", "headuseperson",
            "storeplace", "isstoraged", "realaccountdate", "assetcat"};
    public static final String CHANG_TYPE_USESTATUS = "005";
    /**
     * 对象本地缓存
     * Kept per plugin instance; getFinCardByReal_optimize stores the non-abandoned other-entry
     * asset books here under "cacheotherassetbook".
     */
    //本地缓存，优先于pagecache读取
    private final Map<String, Object> objLocalCache = new HashMap<>();
    /**
     * Batch size of the id loaders: the loop fills a batch up to 999 ids, loads it when the next
     * id arrives, and loads the rest at the end, so 2000 ids load as 999, 999 and 2.
     */
    private static final int BATCH_SELECT_NUM = 999;
    /**
     * Page cache key of the serialized set of card change item ids taken from the change type
     * mapping plus the entry date item; getSelectFilter reads it.
     */
    private static final String CHANGE_MAP_CACHE = "change_map_cache";
    /**
     * Timestamp taken at the start of afterBindData and closedCallBack.
     */
    long curTime = 0L;
    /**
     * After-value columns that setInitChangeValue copies from the source card, bypassing the
     * changeNo rule that otherwise copies or clears after values.
     */
    private static final List<String> AFT_FIN_CARRY_FIELDS = Arrays.asList("m_aft_originalval",
            "m_aft_preresidualval", "o_aft_originalval", "o_aft_preresidualval", "m_aft_preusingamount",
            "o_aft_preusingamount", "m_aft_depredamount", "o_aft_depredamount");
    /**
     * Page cache key of a "true"/"false" switch: when "true", insertSelectRowByReal gives reloaded
     * rows the default adjust flag instead of the stored one. afterBindData sets it for source
     * type "3" and resets it to false for bills with a primary key.
     */
    private static final String GET_ADJUSTDEPRE_DEFAULTVALUE = "getAdjustDepreDefaultValue";

    /**
     * Registers toolbar item clicks and the F7 hooks: the organization picker shows only leaf
     * organizations limited by beforeOrgSelect, the department and cost center pickers are scoped
     * to the bill organization, and both after-change depreciation method pickers share one
     * filter.
     */
    @Override
    public void registerListener(EventObject evn) {
        super.registerListener(evn);
        this.addItemClickListeners(new String[] { "tbmain", "main_change_toolbarap" });
        this.addClickListeners(new String[] {
                "bar_addcol" });
        OrgEdit orgF7 = this.getControl("org");

        if (orgF7 != null) {
            // 设置仅显示叶子节点
            orgF7.setIsOnlyDisplayOrgLeaves(true);
            orgF7.addBeforeF7SelectListener(this::beforeOrgSelect);

        }
        // Read once at registration: the department and cost center lambdas below capture this
        // value, so they use the organization held when the listeners were registered.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");

        registerDept(org, "m_aft_headusedept");
        registerDept(org, "m_aft_mgtdept");

        BasedataEdit inUser = this.getControl("m_aft_headuseperson");
        FaF7DeptUtils.setBaseDataSingleSelect(inUser);

        BasedataEdit mAftDepreMethodEdit = this.getControl(KEY_M_AFT_DEPREMETHOD);
        BasedataEdit oAftDepreMethodEdit = this.getControl(KEY_O_AFT_DEPREMETHOD);
        mAftDepreMethodEdit.addBeforeF7SelectListener(this::beforeAftDepreMethodSelect);
        oAftDepreMethodEdit.addBeforeF7SelectListener(this::beforeAftDepreMethodSelect);

        BasedataEdit inCostCenter = this.getControl("m_aft_costcentrer");
        inCostCenter.addBeforeF7SelectListener(evt -> FaF7CostCenterUtils.beforeCostCenterSelect(evt, org));
    }

    /**
     * Hooks a main-entry department field so that its list is scoped by the bill organization and
     * by the asset unit of the row's real card, and allows one pick only. The row at evt.getRow()
     * must already hold a real card, because its assetunit is read before the list opens.
     */
    private void registerDept(DynamicObject org, String deptField) {
        BasedataEdit inUserDept = this.getControl(deptField);
        inUserDept.addBeforeF7SelectListener(evt -> {

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_MAIN_CHANGEBILL_ENTITY);
            DynamicObject selectRow = entryEntity.get(evt.getRow());
            DynamicObject assetUnit = selectRow.getDynamicObject(KEY_MAIN_REALCARD).getDynamicObject("assetunit");

            FaF7DeptUtils.beforeDeptSelect(evt, org, assetUnit);
            // 部门只允许单选
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setMultiSelect(Boolean.FALSE);
        });
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * On a new bill, fills header defaults, caches the main book's current period and hides the
     * lease change columns; passing false keeps setVisible4UsufructAssetsChg from computing values
     * on rows that do not exist yet.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setInitValue();
        setMainBookCurPeriodCache();
        // 根据变更类型是否为使用权资产变更显示和隐藏字段
        this.setVisible4UsufructAssetsChg(false);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initFiledStatus();
    }

    // 获取账簿
    @SdkDeprecated
    @Override
    public void afterBindData(EventObject e) {
        curTime = System.currentTimeMillis();
        super.afterBindData(e);

        IDataModel model = this.getModel();

        // Refreshes the cached main book period on every bind, not only on new bills, since
        // insertSelectRowByReal reads it when rows are rebuilt below.
        setMainBookCurPeriodCache();

        String sourceType = model.getDataEntity().getString("sourcetype");
        // Bills of source type "3" get their add and delete row buttons disabled in both entries,
        // so users cannot add or remove rows from these buttons.
        if ("3".equals(sourceType)) {
            getView().setEnable(false, KEY_MAIN_ADD_ROW);
            getView().setEnable(false, "main_deleterow");
            getView().setEnable(false, "advconbaritemap1");
            getView().setEnable(false, "other_deleterow");
            getView().setEnable(false, "advconbaritemap11");

            long createTime = ((Date) model.getValue("createtime")).getTime();
            long modifyTime = ((Date) model.getValue("modifytime")).getTime();
            // For a source type "3" bill whose modify time still equals its create time the switch
            // is stored as true, so insertSelectRowByReal uses default adjust values; for a bill
            // with a primary key it is overwritten with false further down.
            boolean botpPush = modifyTime == createTime;
            getView().getPageCache().put(GET_ADJUSTDEPRE_DEFAULTVALUE, String.valueOf(botpPush));
        }

        DynamicObject org = (DynamicObject) model.getValue("org");
        List<Long> orgIdList = new ArrayList<>(1);
        // Caches the organization's asset books, which also sets the other-book panel state,
        // before any row work below needs them.
        if (org != null) {
            setCacheAssetBook(org.getLong("id"));
            orgIdList.add(org.getLong("id"));
        }
        Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList);
        // With no organization the flag falls back to false. The string is cached because later
        // handlers, such as setInitChangeValue deciding whether after values start as a copy of
        // before values, read it from the page cache.
        boolean changeNo = org != null ? changeEmptyParam.get(org.getLong("id")) : false;
        getPageCache().put("changeNo", String.valueOf(changeNo));
        // 来源类型为6且已有变动日期时不设置日期范围
        if (!"6".equals(sourceType)
                || getModel().getValue(KEY_CHANGE_DATE) == null) {
            setDataRange();
        }
        // 主业务
        initChangeItems();

        // 是已保存单据
        if (Long.parseLong(model.getDataEntity().getPkValue().toString()) != 0) {
            // Saved bills rebuild both entries from the stored field rows; this must follow
            // setCacheAssetBook and initChangeItems because it reads the cached books and change
            // items.
            loadReal2Entity();
            setVisible4UsufructAssetsChg(true);
            // Saved bills never use the default adjust path, whatever the source type branch above
            // stored.
            getView().getPageCache().put(GET_ADJUSTDEPRE_DEFAULTVALUE, Boolean.FALSE.toString());
        }

        // 缓存变更类型映射中的卡片变动项目
        DynamicObjectCollection changeItemMaps = QueryServiceHelper.query("fa_change_map",
                "id,leasechgitem,cardchgitem", new QFilter[0]);
        // Collects the card change items referenced by the change type mapping; getSelectFilter
        // uses this set to decide whether lease-sourced cards are left out of the card list.
        Set<Object> cardChangeMapItems = changeItemMaps.stream().map(t -> t.get("cardchgitem"))
                .collect( Collectors.toSet());
        // 加入实物卡片入账日期对应的变动项目
        Long realAccountDataChangeItemId = this.getRealAccountDataChangeItemId();
        // The real card entry date item joins the set, so selecting it also leaves lease-sourced
        // cards out of the list.
        cardChangeMapItems.add(realAccountDataChangeItemId);

        String cacheString = SerializationUtils.serializeToBase64(cardChangeMapItems);
        getPageCache().put(CHANGE_MAP_CACHE, cacheString);
        // Loading rows above goes through model setters; clearing the flag keeps a freshly opened
        // bill from counting as edited.
        model.setDataChanged(false);
    }

    /**
     * Shows the six lease change columns only for the preset usufruct asset change type and hides
     * them otherwise; with needSetVal true it also recomputes their values in both entries, which
     * afterBindData requests for saved bills.
     */
    private void setVisible4UsufructAssetsChg(boolean needSetVal) {
        DynamicObject changeType = this.getModel().getDataEntity().getDynamicObject("changetype");
        boolean systemPreUsufructAssetsChg = FaChangeTypeUtils.isSystemPreUsufructAssetsChg(changeType);
        String[] fields = (String[]) ArrayUtils.addAll(ARRAY_KEY_M_CHG_FIELDS, ARRAY_KEY_O_CHG_FIELDS);
        if (systemPreUsufructAssetsChg) {
            getView().setVisible(true, fields);
        } else {
            getView().setVisible(false, fields);
        }

        if (systemPreUsufructAssetsChg && needSetVal) {
            setVal4UsufructAssetsChg(true);
            setVal4UsufructAssetsChg(false);
        }
    }

    /**
     * Sets each lease change column of every row in one entry to after value minus before value.
     * When changeNo is false, an empty or zero after value counts as unchanged: before 100 and
     * after 0 give 100 - 100 = 0; with changeNo true the same row gives 0 - 100 = -100.
     */
    private void setVal4UsufructAssetsChg(boolean isMainEntry) {
        boolean changeNo = Boolean.parseBoolean(getPageCache().get("changeNo"));

        String[] chgFields;
        String prefix;
        String suffix = "_chg";
        DynamicObjectCollection bookEntries;
        if (isMainEntry) {
            chgFields = ARRAY_KEY_M_CHG_FIELDS;
            prefix = PREFIX_KEY_MAIN + "_";
            bookEntries = this.getModel().getEntryEntity(KEY_MAIN_CHANGEBILL_ENTITY);
        } else {
            chgFields = ARRAY_KEY_O_CHG_FIELDS;
            prefix = PREFIX_KEY_OTHER + "_";
            bookEntries = this.getModel().getEntryEntity(KEY_OTHER_CHANGEBILL_ENTITY);
        }

        Map<String, String[]> chgField2BefAftField = new HashMap<>(4);
        for (String chgField : chgFields) {
            // o_leasedebtpresent_chg 遍历出 leasedebtpresent 进而拼出 o_bef_leasedebtpresent 和 o_aft_leasedebtpresent
            String cardField = chgField.replace(prefix, "").replace(suffix, "");

            String befField = prefix + "bef" + "_" + cardField;
            String aftField = prefix + "aft" + "_" + cardField;
            chgField2BefAftField.put(chgField, new String[] { befField, aftField });
        }

        if (CollectionUtils.isEmpty(bookEntries)) {
            return;
        }
        for (DynamicObject row : bookEntries) {
            for (Map.Entry<String, String[]> entry : chgField2BefAftField.entrySet()) {
                String chgField = entry.getKey();
                String befField = entry.getValue()[0];
                String aftField = entry.getValue()[1];

                BigDecimal befVal = row.getBigDecimal(befField);
                BigDecimal aftVal = row.getBigDecimal(aftField);
                if (!changeNo && (aftVal == null || aftVal.compareTo(new BigDecimal("0")) == 0)) {
                    aftVal = befVal;
                }

                BigDecimal chgVal = aftVal.subtract(befVal);
                row.set(chgField, chgVal);
            }
        }

        // Only the entry that was recomputed is refreshed on the client.
        if (isMainEntry) {
            getView().updateView(KEY_MAIN_CHANGEBILL_ENTITY);
        } else {
            getView().updateView(KEY_OTHER_CHANGEBILL_ENTITY);
        }
    }

    /**
     * Guards operations in order: save, saveandnew and submit need every row to change something;
     * submitandnew runs the fuller status checks; voucher operations stop on voucher flag "A";
     * then save-like operations cache the involved cards and rebuild the detail entries from the
     * edited rows. Any failed check shows a tip and cancels the operation before caches or details
     * are touched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String type = ((AbstractOperate) args.getSource()).getOperateKey();
        // 保存、提交前校验卡片变更
        if ("save".equals(type) || "saveandnew".equals(type)
                || "submit".equals(type)) {
            // The message holds the first failing row of the main entry followed by the first
            // failing row of the other entry; an empty string lets the operation continue.
            String errMsg = checkCardChange4Save();
            if (!errMsg.isEmpty()) {
                getView().showTipNotification(errMsg);
                args.cancel = true;
                return;
            }
        }

        // 提交并新增前校验变更状态
        if ("submitandnew".equals(type)) {
            String errMsg = checkChangeStatus();
            if (!errMsg.isEmpty()) {
                this.getView().showTipNotification(errMsg);
                args.cancel = true;
                return;
            }
        }

        if ("previewvoucher".equals(type)
                || "generatevoucher".equals(type)
        ) {
            Object flag = getModel().getValue("voucherflag");
            if (flag != null && "A".equals(flag.toString())) {
                String logMessage = ResManager.loadKDString("当前变更单{0}无需记账。",
                        "FaChangeBillChangeTypeEditPlugin_1", "fi-fa-formplugin");

                // The message has one placeholder, filled here with an empty string.
                getView().showTipNotification(MessageFormat.format(logMessage, ""));
                args.cancel = true;
                return;
            }

        }

        // saveandnew passes the check above but is not in this list, so it reaches the log branch
        // and neither caches cards nor rebuilds the detail entries here.
        List<String> doOperateType = Arrays.asList("save", "submit", "submitandnew", "unsubmit", "audit",
                "unaudit");

        if (doOperateType.contains(type)) {
            // 提交相关的把关联实物卡片临时记录
            setOprationCardCache();
            List<String> saveOperateType = Arrays.asList("save", "submit", "submitandnew");
            if (saveOperateType.contains(type)) {
                // Only operations that write the bill rebuild the fieldentry, realentry and
                // finentry rows; unsubmit, audit and unaudit just refresh the card cache.
                setAllChangeFieldDetail();
            }

        } else if ("delete".equals(type)) {
            // 如果进行了删除，删除缓存里面的数据，否则下次建单会因为缓存数据错乱
            this.getPageCache().remove(CACHE_REALCARD_OPRATION);
        } else {
            log.info("无效的操作类型type： " + type);
        }

    }

    @SdkDeprecated
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IDataModel model = this.getModel();
        String type = ((AbstractOperate) args.getSource()).getOperateKey();
        List<String> doOperateType = Arrays.asList("save", "submit", "submitandnew", "unsubmit", "audit",
                "unaudit");

        if (doOperateType.contains(type)) {

            if (model.getDataEntity().getLong("id") != 0) {
                loadReal2Entity();
            }
            model.setDataChanged(false);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the main entry's add-row button is handled; it opens the real card list whose
        // selection returns through closedCallBack.
        if (KEY_MAIN_ADD_ROW.equals(evt.getItemKey())) {
            showRealCard();
        }
    }

    @SdkDeprecated
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if (KEY_MAIN_CHANGEBILL_ENTITY.equals(entryName)) {
            // 删除行之前实物卡片的缓存
            SetBefDeleteCardPKsCache(e.getRowIndexs());
            int index = e.getRowIndexs()[0];

            IDataModel model = this.getModel();
            DynamicObject deleteEntry = model.getEntryRowEntity(KEY_MAIN_CHANGEBILL_ENTITY, index);

            deleteRow(entryName, deleteEntry, model);

        } else if (KEY_OTHER_CHANGEBILL_ENTITY.equals(entryName)) {
            int index = e.getRowIndexs()[0];

            IDataModel model = this.getModel();
            DynamicObject deleteEntry = model.getEntryRowEntity(KEY_OTHER_CHANGEBILL_ENTITY, index);

            deleteRow(entryName, deleteEntry, model);

        }
    }



    /**
     * Removes the detail rows tied to one deleted entry row: every fieldentry row with the same
     * card and depreciation use, the finentry row with that use, and the card's realentry row
     * unless fieldentry still holds the card under another use. With field rows for card 7 under
     * uses 1 and 2, deleting the main row for card 7 and use 1 drops the use-1 field rows and
     * finentry row but keeps card 7 in realentry.
     */
    private void deleteRow(String key, DynamicObject deleteEntry, IDataModel model) {
        String realCardName;
        String depreuseName;
        boolean isIncludeBook = "main_changebillentry".equals(key);
        if (isIncludeBook) {
            realCardName = "m_realcard";
            depreuseName = "m_depreuse";
        } else {
            realCardName = "o_realcard";
            depreuseName = "o_depreuse";
        }

        if (deleteEntry != null) {
            DynamicObject realCard = deleteEntry.getDynamicObject(realCardName);
            if (realCard != null) {
                DynamicObject depreuse = deleteEntry.getDynamicObject(depreuseName);
                long realCardId = realCard.getLong("id");
                // A row without a depreciation use is matched as use 0, the same value given to
                // fieldentry rows without depreuse1.
                long depreuseId = depreuse == null ? 0L : depreuse.getLong("id");
                //用于记录待删除字段分录行
                List<Integer> fieldEntryDeleteSeq = new ArrayList<>(2);
                boolean fieldEntrySurplusRealCard = false;
                DynamicObjectCollection fieldentries = model.getEntryEntity("fieldentry");
                if (fieldentries != null) {
                    for (DynamicObject fieldentry : fieldentries) {
                        DynamicObject curRealCard = fieldentry.getDynamicObject("realcard1");
                        DynamicObject curDepreuse = fieldentry.getDynamicObject("depreuse1");
                        long curDepreuseId = 0L;
                        // Every fieldentry row is expected to hold a real card here.
                        long curRealCardId = curRealCard.getLong("id");
                        if (curDepreuse != null) {
                            curDepreuseId = curDepreuse.getLong("id");
                        }
                        //先看realcardId是否相等，如果不相等，也没有继续获取depreuseId的必要
                        if (curRealCardId == realCardId) {
                            if (curDepreuseId == depreuseId) {
                                //当前的字段行需要删除
                                fieldEntryDeleteSeq.add(fieldentry.getInt("seq") - 1);
                            } else {
                                //字段分录还有除了本次需要删除的另外一行，会影响到实物分录的删除判断
                                fieldEntrySurplusRealCard = true;
                            }
                        }
                    }
                }
                //用于记录待删除的实物分录行，通常不存在相同的实物卡片和使用用途，使用变量而非集合
                DynamicObjectCollection realentryEntries = model.getEntryEntity("realentry");
                // If several realentry rows hold the card, the last one wins.
                int realEntryDeleteSeq = -1;
                if (realentryEntries != null) {
                    for (DynamicObject fieldentry : realentryEntries) {
                        DynamicObject curRealCard = fieldentry.getDynamicObject("realcard");
                        long curRealCardId = curRealCard.getLong("id");
                        if (curRealCardId == realCardId) {
                            realEntryDeleteSeq = fieldentry.getInt("seq") - 1;
                        }
                    }
                }
                // Makes the card's realentry row current, or passes -1 when no row matched.
                getModel().setEntryCurrentRowIndex("realentry", realEntryDeleteSeq);
                //只有账套分录的值是唯一的
                int finEntryDeleteSeq = -1;
                DynamicObjectCollection finEntries = model.getEntryEntity("finentry");
                if (finEntries != null) {
                    for (DynamicObject finEntry : finEntries) {
                        DynamicObject curDepreuse = finEntry.getDynamicObject("depreuse");
                        long curDepreuseId = curDepreuse.getLong("id");
                        // finentry rows are matched on depreciation use alone, and the last match
                        // is kept.
                        if (curDepreuseId == depreuseId) {
                            finEntryDeleteSeq = finEntry.getInt("seq") - 1;
                        }
                    }
                }

                //删除关联的字段分录、账簿分录和实物分录行
                if (fieldEntryDeleteSeq.size() > 0) {
                    // All collected field rows are removed in one call, using the indexes they had
                    // before any deletion.
                    model.deleteEntryRows("fieldentry", fieldEntryDeleteSeq.stream().mapToInt(Integer::valueOf).toArray());
                }
                if (finEntryDeleteSeq != -1) {
                    model.deleteEntryRow("finentry", finEntryDeleteSeq);
                }
                // The realentry row is kept while fieldentry still references the card under
                // another depreciation use.
                if (!fieldEntrySurplusRealCard && realEntryDeleteSeq != -1) {
                    model.deleteEntryRow("realentry", realEntryDeleteSeq);
                    // The cached card and use set is dropped; setOprationCardCache writes it again
                    // on the next save-type operation.
                    getPageCache().remove("cacherealcardopration");
                }
            } else {
                // A row without a real card also drops the cached set.
                getPageCache().remove("cacherealcardopration");
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
    }


    @Override
    @SdkDeprecated
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        if ("changetype".equalsIgnoreCase(property)) {
            setDefaultChangeItem(changeData);
            setBizDateRange();
            // 是否显示“租入资产变更类型”
            setVisible4UsufructAssetsChg(false);
            getModel().deleteEntryData("main_changebillentry");
            getModel().deleteEntryData("other_changebillentry");
            // Re-enables the adjust columns that showExtraFields may have locked for entry date or
            // use status items.
            getView().setEnable(true, -1, "m_isadjustdepre");
            getView().setEnable(true, -1, "o_isadjustdepre");
        } else if ("m_realcard".equalsIgnoreCase(property)) {
            // 实物卡片的改变在此不做处理
        } else if ("org".equalsIgnoreCase(property)) {
            // Rebuilds the asset book caches and the other-book panel for the new organization.
            orgPropertyChanged(changeData);
            // 设置主账簿当前期间的缓存
            setMainBookCurPeriodCache();
        } else if ("changeitem".equalsIgnoreCase(property)) {
            // 创建类型为系统工作量法转预计总工作量法时，不需要“变更项目”校验
            DynamicObject changeType = (DynamicObject) getModel().getValue("changetype");
            if (!FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType)) {
                validateChangeItems();
            }
            // Hides all dynamic columns first so that initChangeItems, reached through
            // changeItemAction, shows only the newly selected items' columns.
            initFiledStatus();
            changeItemAction(changeData);
        } else {
            log.info("未实现的属性改变： " + property);

            // Any other field edit restyles the changed cells: main-entry fields start with "m_",
            // other-entry fields with "o_", and a header field matches neither and gets no
            // styling.
            boolean changeNo = Boolean.parseBoolean(getPageCache().get("changeNo"));
            List<DynamicObject> changeDataEntities = Arrays.stream(e.getChangeSet())
                    .map(RowDataEntity::getDataEntity)
                    .collect(Collectors.toList());

            if (property.startsWith("m_")) {
                EntryGrid mainEntryGrid = getControl("main_changebillentry");
                FaChangeBillUtil.setEntryCellStyleChange(
                        changeNo,
                        false,
                        getModel(),
                        mainEntryGrid,
                        "changeitem",
                        "main_changebillentry",
                        "m_",
                        changeDataEntities,
                        property);
            }

            if (property.startsWith("o_")) {
                EntryGrid otherEntryGrid = getControl("other_changebillentry");
                FaChangeBillUtil.setEntryCellStyleChange(
                        changeNo,
                        false,
                        getModel(),
                        otherEntryGrid,
                        "changeitem",
                        "other_changebillentry",
                        "o_",
                        changeDataEntities,
                        property);
            }
        }
    }

    /**
     * Returns the primary keys of the selected change items, read from each row's fbasedataid of
     * the multi-select "changeitem" field; an empty selection gives an empty set.
     */
    private Set<Object> getChangeItems() {
        DynamicObjectCollection changeItems = (DynamicObjectCollection) getModel().getValue("changeitem");
        Set<Object> selectItems = new HashSet<>();
        for (DynamicObject dataBody : changeItems) {
            DynamicObject item = dataBody.getDynamicObject("fbasedataid");
            selectItems.add(item.getPkValue());
        }
        return selectItems;
    }

    /**
     * Passes the selected item keys to ChangeItemSelectValidator.validate; propertyChanged skips
     * this for the preset workload depreciation method change type.
     */
    private void validateChangeItems() {
        Set<Object> changeItems = getChangeItems();
        ChangeItemSelectValidator.validate(changeItems);
    }

    @Override
    @SdkDeprecated
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Handles the card list callbacks: the returned card keys are inserted into both entries,
        // then both grids are restyled over all rows. "cacherealcardf7flag" is set to "1" while
        // insertion runs and removed afterward; a callback with no return data, or with another
        // action id, changes nothing.
        curTime = System.currentTimeMillis();
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        if (StringUtils.equalsIgnoreCase(evt.getActionId(), "callbackrealcardf7")
                || StringUtils.equalsIgnoreCase(evt.getActionId(), "callbackrealcardform")) {
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) returnData;
                getPageCache().put("cacherealcardf7flag", "1");
                if (returnDataList.size() > 0) {
                    List<Long> realCardPKSet = getReturnCardPKSet(returnDataList);
                    // Passing null for the card and use pairs keeps every current finance card
                    // found and drops abandoned other books from the cached list.
                    insertSelectRow(realCardPKSet, null);
                    boolean changeNo = Boolean.parseBoolean(getPageCache().get("changeNo"));
                    EntryGrid mainEntryGrid = getControl("main_changebillentry");
                    EntryGrid otherEntryGrid = getControl("other_changebillentry");
                    FaChangeBillUtil.setEntryCellStyleChange(
                            changeNo,
                            true,
                            getModel(),
                            mainEntryGrid,
                            "changeitem",
                            "main_changebillentry",
                            "m_",
                            null,
                            null);
                    FaChangeBillUtil.setEntryCellStyleChange(
                            changeNo,
                            true,
                            getModel(),
                            otherEntryGrid,
                            "changeitem",
                            "other_changebillentry",
                            "o_",
                            null,
                            null);
                }
                getPageCache().remove("cacherealcardf7flag");
            }
        } else {
            log.info("else方法");
        }
    }

    /**
     * Each selected row's primary key is cast to Long, so the list form must return Long keys.
     */
    private List<Long> getReturnCardPKSet(ListSelectedRowCollection selectList) {
        List<Long> realCardIds = new ArrayList<>();
        for (ListSelectedRow row : selectList) {
            realCardIds.add((Long) row.getPrimaryKeyValue());
        }
        return realCardIds;
    }

    /**
     * Opens a modal multi-select list of real cards, restricted by getSelectFilter, and routes the
     * selection back through the "callbackrealcardform" action.
     */
    private void showRealCard() {
        ListShowParameter para = ShowFormHelper.createShowListForm("fa_card_real_base", true);
        para.setCloseCallBack(new CloseCallBack(this, "callbackrealcardform"));
        List<QFilter> filterList = getSelectFilter();
        if (filterList != null && filterList.size() > 0) {
            para.setListFilterParameter(new ListFilterParameter(filterList, null));
        }
        para.setHasRight(true);
        para.getOpenStyle().setShowType(ShowType.Modal);
        // 使用实物卡片的F7列表界面
        para.setFormId("fa_realcard_listf7");
        getView().showForm(para);
    }

    /**
     * 获取实物卡片选择过滤条件，主要过滤已存在明细、不同组织的实物卡片、变更部门未审核不能选择
     *
     * @return 过滤条件
     */
    private List<QFilter> getSelectFilter() {
        IDataModel model = getModel();
        List<QFilter> rangeFilterList = new ArrayList<>();
        // 1.已经选中过的不需要展示
        Set<Object> realCardIds = new HashSet<>();
        // Only main-entry cards are excluded, since other-entry rows are built from the same
        // cards.
        Set<Object> mRealCardIds = getReadCardIDByEntity("main_changebillentry", null);
        realCardIds.addAll(mRealCardIds);
        if (realCardIds.size() > 0) {
            rangeFilterList.add(new QFilter("id", QCP.not_in, realCardIds));
        }
        // 2.变更单以组织为维度.展示自己组织下的实物卡片
        long orgId = (long) model.getValue("org_id");
        rangeFilterList.add(new QFilter("org", QCP.equals, orgId));
        // 3.变更部门未审核的不能选择、转移处置中的也不能选择
        FaQFilter.realCardF7CommonFilter(rangeFilterList, orgId, "fa_change_dept");
        // 4.非租入资产变更类型的过滤已经被租赁系统置为归还状态的实物卡片
        String changeMapStr = getPageCache().get("change_map_cache");
        // 缓存中存储的是基础资料id
        Set<Object> cardChangeMapItems = (Set<Object>) SerializationUtils.deSerializeFromBase64(changeMapStr);
        Set<Object> changeItems = getChangeItems();
        // When any selected change item is one of the cached card change items, cards whose source
        // flag marks a lease contract are left out of the list.
        if (CollectionUtils.containsAny(changeItems, cardChangeMapItems)) {
            rangeFilterList.add(new QFilter("sourceflag", QCP.not_in, new String[] {"LEASECONTRACT", "INITLEASECONTRACT"}));
        }
        return rangeFilterList;
    }

    /**
     * Looks up the change item with number "realaccountdate" on topic "fa_card_real" and returns
     * its id; the item is expected to exist.
     */
    private Long getRealAccountDataChangeItemId() {
        DynamicObject changeItem = QueryServiceHelper.queryOne("fa_change_item", "id",
                new QFilter[]{new QFilter("number", QCP.equals, "realaccountdate"),
                        new QFilter("topic", QCP.equals, "fa_card_real")}
        );
        return changeItem.getLong("id");
    }

    /**
     * Fills header defaults on a new bill. When the parent view's text starts with
     * "FormView-fa_mainpage_grid" and no main-organization switch is under way, the organization
     * defaults to the default accounting organization among those the user may use for
     * fa_change_dept.
     */
    private void setInitValue() {
        Object isChangingMainOrg = getModel().getContextVariable("isChangingMainOrg");
        IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        // 非切换主账簿组织进行获取账簿
        if (isChangingMainOrg == null && parentView != null && parentView.toString().indexOf("FormView-fa_mainpage_grid") == 0) {
            List<Long> accountUnits = FaPermissionUtils.getAllBookAndPermissionOrgsV2(getView().getPageId(), "fa_change_dept");
            // 获取缺省的账簿组织
            Long org = FaPermissionUtils.getDefaultAcctOrg(accountUnits);
            getModel().setValue("org", org);
        }

        IDataModel model = getModel();
        // A new bill starts at status A with source type "2" and its creator as applicant.
        model.setValue("billstatus", BillStatus.A);
        model.setValue("sourcetype", "2");
        model.setValue("appliantid", model.getValue("creator"));
        DynamicObject org = (DynamicObject) model.getValue("org");
    }

    /**
     * 设置主账簿当前期间的缓存
     */
    private void setMainBookCurPeriodCache() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org == null) {
            return;
        }
        DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(org.getLong("id"));
        if (mainBook == null) {
            return;
        }
        Long curPeriodId = mainBook.getLong("curperiod");
        DynamicObject curPeriod = PeriodUtil.getPeriodDynById(curPeriodId);
        getPageCache().put("cache_mainbook_curperiod", SerializationUtils.serializeToBase64(curPeriod));
    }

    private void setDataRange() {
        // Sets the change date's allowed range, telling FaBizUtils.setDate whether the form is in
        // add-new status.
        FaBizUtils.setDate(getView(), "changedate", getControl("changedate"), true, getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW));
    }

    /**
     * 初始化账簿缓存(主账簿及其他账簿)
     *
     * @param orgPk 组织Pk
     */
    private void setCacheAssetBook(long orgPk) {
        QFilter orgF = new QFilter("org", QCP.equals, orgPk);
        QFilter noTaxAbandon = new QFilter(Fa.dot("depreuse", "taxdepre"), QCP.equals, false);
        String selectFields = Fa.comma("id", "ismainbook", "depreuse", "depreuse.name", "status", "basecurrency", "curperiod", "depresystem", "org");
        DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", selectFields, new QFilter[]{orgF, noTaxAbandon});
        List<AssetBook> mAssetBooks = new ArrayList<>();
        List<AssetBook> oAssetBooks = new ArrayList<>();
        for (DynamicObject assetBook : assetBooks) {
            // Main books are never marked abandoned; other books are marked abandoned when their
            // status is "D".
            if (assetBook.getBoolean("ismainbook")) {
                //获取账簿上的折旧用途信息，缓存使用
                AssetBook mAssetBook = new AssetBook();
                mAssetBook.orgId = assetBook.getString("org");
                mAssetBook.assetBookId = assetBook.getString("id");
                mAssetBook.depreuse = assetBook.getString("depreuse");
                mAssetBook.depreuseName = assetBook.getString("depreuse.name");
                mAssetBook.basecurrent = assetBook.getString("basecurrency");
                mAssetBook.curPeriod = assetBook.getLong("curperiod");
                mAssetBook.depresystem = assetBook.getLong("depresystem");
                mAssetBook.isAbandon = false;
                mAssetBooks.add(mAssetBook);
            } else {
                AssetBook oAssetBook = new AssetBook();
                oAssetBook.orgId = assetBook.getString("org");
                oAssetBook.depreuse = assetBook.getString("depreuse");
                oAssetBook.assetBookId = assetBook.getString("id");
                oAssetBook.depreuseName = assetBook.getString("depreuse.name");
                oAssetBook.basecurrent = assetBook.getString("basecurrency");
                oAssetBook.curPeriod = assetBook.getLong("curperiod");
                oAssetBook.depresystem = assetBook.getLong("depresystem");
                oAssetBook.isAbandon = "D".equals(assetBook.getString("status"));
                oAssetBooks.add(oAssetBook);
            }
        }
        String mAssetBookStr = SerializationUtils.serializeToBase64(mAssetBooks);
        getPageCache().put("cachemainassetbook", mAssetBookStr);
        objLocalCache.put("cachemainassetbook", mAssetBooks);
        String otherDepreuseStr = SerializationUtils.serializeToBase64(oAssetBooks);
        getPageCache().put("cacheotherassetbook", otherDepreuseStr);
        objLocalCache.put("cacheotherassetbook", oAssetBooks);
        //设置页签的隐藏和提示内容
        setContainStatus(mAssetBooks, oAssetBooks);
    }

    /**
     * 设置页签的默认展示
     *
     * @param mAssetBooks 主账簿的缓存
     * @param oAssetBooks 其余账簿的缓存
     */
    private void setContainStatus(List<AssetBook> mAssetBooks, List<AssetBook> oAssetBooks) {
        //其他账簿折叠面板
        AdvContainer othercontainAp = getView().getControl("other_advconap_info");
        Label mainTips = getView().getControl("main_tips");
        Label otherTips = getView().getControl("other_tips");
        // By default the other-book panel shows when at least one other book is not abandoned.
        boolean showOtherEntry = oAssetBooks.stream().anyMatch((v) -> !v.isAbandon);
        boolean fromDataBase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
        //从数据库加载的单据，按字段分录中除主账簿外是否还有其他折旧用途决定是否展示其他账簿
        if (mAssetBooks.size() > 0 && fromDataBase) {
            // For a bill loaded from the database the decision is redone from its field rows: the
            // first main book's depreciation use is removed from the uses found, and any use left
            // shows the panel. Uses {10, 20} with main use 10 leave {20} and show it; {10} alone
            // hides it.
            String mDepreUseStr = mAssetBooks.get(0).depreuse;
            long mDepreUseId = Long.parseLong(mDepreUseStr);
            DynamicObjectCollection fieldEntry = getModel().getEntryEntity("fieldentry");
            Set<Long> depreUseIds = new HashSet<>(fieldEntry.size());
            for (DynamicObject row : fieldEntry) {
                DynamicObject depreUse = row.getDynamicObject("depreuse1");
                if (depreUse == null) {
                    log.info(String.format("字段变更分录第%s行没有折旧用途", (row.getInt("seq") + 1)));
                    continue;
                }
                depreUseIds.add(depreUse.getLong("id"));
            }
            depreUseIds.remove(mDepreUseId);
            if (depreUseIds.isEmpty()) {
                showOtherEntry = false;
            } else {
                showOtherEntry = true;
            }
        }
        // When the panel is shown, both tip labels are set to empty text.
        String mainTipStr = "";
        if (!showOtherEntry) {
            // 折叠其他账簿面板
            othercontainAp.setCollapse(true);
            // 隐藏其他账簿页签
            getView().setVisible(false, "other_advconap_info");
        } else {
            // 展开其他账簿面板
            othercontainAp.setCollapse(false);
            // 其他账簿提示的页签完全展示
            getView().setVisible(true, "other_advconap_info");
            String otherTipStr = "";
            mainTips.setText(mainTipStr);
            otherTips.setText(otherTipStr);
        }
    }

    /**
     * 初始化字段状态，隐藏分录的动态字段
     */
    private void initFiledStatus() {
        // Hides every column getDynamicFields reports for both entries, so reDrawGrid can later
        // show only those tied to the selected items.
        IFormView formview = getView();
        List<String> dynamicKeys = getDynamicFields("main_changebillentry");
        setfieldVisible("main_changebillentry", Boolean.FALSE, dynamicKeys, formview);

        List<String> otherdynamicKeys = getDynamicFields("other_changebillentry");
        setfieldVisible("other_changebillentry", Boolean.FALSE, otherdynamicKeys, formview);
    }


    /**
     * 组织变更事件
     *
     * @param changeData 变更数据
     */
    private void orgPropertyChanged(ChangeData changeData) {
        // A null change data returns at once. Clearing the organization nulls both page cache book
        // entries while objLocalCache keeps its lists; choosing an organization rebuilds both.
        if (changeData == null) {
            return;
        }
        DynamicObject org = (DynamicObject) changeData.getNewValue();
        if (org == null) {
            getPageCache().put("cachemainassetbook", null);
            getPageCache().put("cacheotherassetbook", null);
        } else {
            setCacheAssetBook(org.getLong("id"));
        }
    }

    
    /**
     * Copies one card's values into the before and after columns of one row for the given items,
     * reading fa_card_fin items from the finance card and the rest from the real card. Entry date
     * items set the adjust flag to false and use status items set it to true, and either locks
     * that whole column. Multi-class fields copy type and value to both sides, the workload change
     * type leaves the after method alone, carried amounts copy the card value, and other after
     * fields copy the before value when changeNo is true or are cleared. Any failure becomes a
     * KDBizException naming the form and item.
     */
    private void setInitChangeValue(String prefixStr, List<ChangeTypeItem> changeTypeItems, DynamicObject realCard, DynamicObject finCard, int curRow, boolean changeNo) {
		IDataModel model = this.getModel();
		//判断是否卡片系统预置变动方式: 按工作量法变动
		boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload((DynamicObject) this.getModel()
				.getValue("changetype"));
		// 调整折旧字段
		String adjustDepField = "m".equals(prefixStr) ? "m_isadjustdepre" : "o_isadjustdepre";
		// 小数类型字段排在最后处理
		changeTypeItems = sortChangeTypeItems(changeTypeItems, realCard, finCard);
		for (ChangeTypeItem item : changeTypeItems) {
			DynamicObject sourceDy = item.formMeta.equals("fa_card_fin") ? finCard : realCard;
			try {
				Object fieldValue = FaUtils.getValueFromDy(sourceDy, item.itemKey);
				String beforeFiledName = this.addPerfixKey(prefixStr, "bef", item.itemKey);
				String afterFiledName = this.addPerfixKey(prefixStr, "aft", item.itemKey);
				// 入账日期变动时不勾选调整折旧，使用状态变动时勾选，均禁止修改
				if ("m_bef_realaccountdate".equals(beforeFiledName) || "o_bef_realaccountdate".equals(beforeFiledName)) {
					getModel().setValue(adjustDepField, Boolean.FALSE, curRow);
					getView().setEnable(Boolean.FALSE, -1, new String[] {adjustDepField});
				} else if ("m_bef_usestatus".equals(beforeFiledName) || "o_bef_usestatus".equals(beforeFiledName)) {
					getModel().setValue(adjustDepField, Boolean.TRUE, curRow);
					getView().setEnable(Boolean.FALSE, -1, new String[] {adjustDepField});
				}
				// 其他分录不设置实物卡片字段
				if ("o".equals(prefixStr) && "fa_card_real".equals(item.formMeta)) {
					continue;
				}
				//多类别基础资料：同时设置类型字段和值字段
				IDataEntityProperty propType = this.getPropertyType(sourceDy, item.itemKey);
				// For a multi-class base-data field the type field is set before the value on each
				// side, and the after side is made equal to the before side whatever changeNo
				// says; an empty type skips the item.
				if (propType instanceof ItemClassProp) {
					ItemClassProp itemClassField = (ItemClassProp) propType;
					String typeFieldName = itemClassField.getTypePropName();
					Object typeFieldValue = FaUtils.getValueFromDy(sourceDy, typeFieldName);
					if (StringUtils.isEmpty(typeFieldValue.toString())) {
						log.warn("多类别基础资料字段[{}]原始值为空，跳过赋值", beforeFiledName);
						continue;
					}
					String befTypeField = this.addPerfixKey(prefixStr, "bef", typeFieldName);
					String aftTypeField = this.addPerfixKey(prefixStr, "aft", typeFieldName);
					model.setValue(befTypeField, typeFieldValue, curRow);
					model.setValue(beforeFiledName, fieldValue, curRow);
					//多类别变动后对应多类别独立属性设为与变动前一致
					model.setValue(aftTypeField, typeFieldValue, curRow);
					model.setValue(afterFiledName, fieldValue, curRow);
					continue;
				}
				// 非多类别基础资料字段直接设置变动前值
				model.setValue(beforeFiledName, fieldValue, curRow);
				// 系统预置按工作量法变动时，变动后折旧方法不设值
				if(isSysPreDepreMethod4Workload){
					// The after method is left for insertSelectRowByReal, which may set the system
					// workload method on these rows.
					if ("m_aft_depremethod".equals(afterFiledName) || "o_aft_depremethod".equals(afterFiledName)) {
						continue;
				    }
				}
				// 变动后原值、预计残值、已计提量、累计折旧默认取源卡片值
				if (AFT_FIN_CARRY_FIELDS.contains(afterFiledName)) {
					// Listed fields skip the changeNo rule below, so their after values are never
					// cleared here.
					model.setValue(afterFiledName, fieldValue, curRow);
					continue;
				}
				// changeNo为真时变动后值默认取变动前值，否则清空
			    if(changeNo) {
					model.setValue(afterFiledName, fieldValue, curRow);
				}else {
					model.setValue(afterFiledName, null, curRow);
				}
			} catch (Exception ex) {
				// The original exception is logged with its stack trace before the business
				// exception replaces it.
				log.error(Fa.fetchStackTrace(ex));
				String error = String.format(ResManager.loadKDString("%1$s:%2$s不存在。",
						"FaChangeBillChangeTypeEditPlugin_2", "fi-fa-formplugin", new Object[0]),
						item.formMeta, item.itemKey);
				throw new KDBizException(error);
			}
		}
	}

	/**
	 * Partitions the items by the source card property type, keeping input order inside each
	 * group: items originalval (decimal), usestatus and depremethod come out as usestatus,
	 * depremethod, originalval. An item whose property is not found counts as non-decimal.
	 */
	private List<ChangeTypeItem> sortChangeTypeItems(List<ChangeTypeItem> changeTypeItems, DynamicObject realCard, DynamicObject finCard) {
		final List<ChangeTypeItem> decimalList = new ArrayList<>(changeTypeItems.size());
		final List<ChangeTypeItem> sortList = new ArrayList<>(changeTypeItems.size());
		changeTypeItems.forEach(item -> {
			DynamicObject sourceDy = item.formMeta.equals("fa_card_fin") ? finCard : realCard;
			IDataEntityProperty propType = this.getPropertyType(sourceDy, item.itemKey);
			if (propType instanceof DecimalProp) {
				decimalList.add(item);
			} else {
				sortList.add(item);
			}
		});
		if (!decimalList.isEmpty()) {
			sortList.addAll(decimalList);
		}
		return sortList;
	}
	
	
    /**
     * Returns the main book list for the main entry and the other book list for any other name,
     * preferring objLocalCache over the page cache. The cached list object itself is returned, so
     * the removeIf in getFinCardByReal_optimize edits the list that later calls receive.
     */
    private List<AssetBook> getAssetBookByEntity(String entityName) {
		List<AssetBook> result = new ArrayList<>();
		String cacheKey = "main_changebillentry".equals(entityName) ? "cachemainassetbook" : "cacheotherassetbook";
		result = (List<AssetBook>) objLocalCache.get(cacheKey);
		if (result == null) {
			result = (List<AssetBook>) SerializationUtils
					.deSerializeFromBase64(getPageCache().get(cacheKey));
		}
		return result;
    }
    
    /**
     * Same lookup keyed by cache key: "cachemainassetbook" selects the main list and every other
     * key selects the other list.
     */
    private List<AssetBook> getAssetBookFromCache(String key){
    	List<AssetBook> result  = new ArrayList<>();
    	String cacheKey = "cachemainassetbook".equals(key) ? "cachemainassetbook" : "cacheotherassetbook";
    	result = (List<AssetBook>) objLocalCache.get(cacheKey);
    	if(result == null) {
    		result = (List<AssetBook>) SerializationUtils.deSerializeFromBase64(getPageCache().get(cacheKey));
    	}
    	return result;
    }
    
    /**
     * Joins main books first and other books after into a new list, so changes to it leave the
     * cached lists alone.
     */
    private List<AssetBook> getAssetBookFromCache(){
    	List<AssetBook> mainAssetBooks = this.getAssetBookFromCache("cachemainassetbook");
    	List<AssetBook> otherAssetBooks = this.getAssetBookFromCache("cacheotherassetbook");
    	List<AssetBook> allAssetBooks = new ArrayList<>(mainAssetBooks.size() + otherAssetBooks.size());
    	allAssetBooks.addAll(mainAssetBooks);
    	allAssetBooks.addAll(otherAssetBooks);
    	return allAssetBooks;
    }
    
    /**
     * Finds the index of the first row whose real card has the given id, or the first empty-card
     * row when the id is 0 and containsNull is true; with no match it returns the last row index,
     * and -1 for an empty entry. For cards 5, 8 and id 0 the loop counts to 2, clamped to 1, so
     * the caller inserts at 2 after the last row. With containsNull false, empty-card rows are not
     * counted.
     */
    private int getCurRealIndex(String entityName, long value, Boolean containsNull) {
		IDataModel model = this.getModel();
		String cardKey = "main_changebillentry".equals(entityName) ? "m_realcard" : "o_realcard";
		int curIndex = 0;
		int entryRows = model.getEntryRowCount(entityName);
		for (int i = 0; i < entryRows; i++) {
			DynamicObject realCard = (DynamicObject) model.getValue(cardKey, i);
			if (containsNull || realCard != null) {
				if ((realCard != null && realCard.getLong("id") == value)
						|| (realCard == null && value == 0L)) {
					break;
				}
				curIndex++;
			}
		}
		if (entryRows - 1 < curIndex) {
			curIndex = entryRows - 1;
		}
		return curIndex;
	}
    
    /**
     * Limits the organization list to enabled book organizations the user may use for
     * fa_change_dept, adding the filter to those the list already carries.
     */
    private void beforeOrgSelect(BeforeF7SelectEvent evt) {
   	 	List<Long> orgs = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(getView().getPageId(), "fa_change_dept", "47156aff000000ac");
        QFilter qFilter = new QFilter("id", "in", orgs);
        List<QFilter> filters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        filters.add(qFilter);
    }

	/**
	 * For the preset workload method change type, limits after-change depreciation methods to
	 * those whose type is "5"; other change types keep the full list.
	 */
	private void beforeAftDepreMethodSelect(BeforeF7SelectEvent evt) {
		// 变动类型是系统预置按工作量法变动时，按折旧方法类型过滤
		DynamicObject changeType = (DynamicObject) this.getModel().getValue("changetype");
		if (FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType)) {
			List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
			filters.add(new QFilter("type", "=", "5"));
		}
	}

	/**
	 * 字段分录中所有卡片的数据转换到主、其他分录,来源变动类型中的字段
	 */
	private void fieldEntryConvert2MainOtherEntry(List<Object> cardAndDepeuses) {
		DynamicObject changeBill = this.getModel().getDataEntity(true);
		DynamicObjectCollection fieldEntries = changeBill.getDynamicObjectCollection("fieldentry");
		List<Long> realCardPKSet = new ArrayList<>(16);
		// A card listed in several field rows appears several times here; the batch loaders
		// collapse duplicates inside each batch.
		fieldEntries.stream().forEach(t -> realCardPKSet.add(t.getLong(Fa.id("realcard1"))));

		Map<String, DynamicObject> realCardsMap = queryRealCards(realCardPKSet);
		Map<String, DynamicObject> finCardsMap = getFinCardByReal_optimize(realCardPKSet, realCardsMap,
				cardAndDepeuses);
		Map<String, List<DynamicObject>> fieldEntryGroupMap = FaChangeBillUtil.groupFieldEntry(fieldEntries);

		convertAndUpdateMainOtherEntry("main_changebillentry", fieldEntryGroupMap, realCardsMap, finCardsMap);
		convertAndUpdateMainOtherEntry("other_changebillentry", fieldEntryGroupMap, realCardsMap, finCardsMap);
	}

	/**
	 * Refreshes the existing rows of one entry. For each field from getNeedConvertFields, a before
	 * or after column marks its change item to be reloaded from the cards, and any other prefixed
	 * column is copied from the first field row of the row's card and use group with the prefix
	 * removed, so "m_reason" reads "reason". Finance cards are looked up by card number and use,
	 * such as "A1_20".
	 */
	private void convertAndUpdateMainOtherEntry(String entityName, Map<String, List<DynamicObject>> fieldEntryGroupMap,
			Map<String, DynamicObject> realCardsMap, Map<String, DynamicObject> finCardsMap) {
		Set<String> needConvertFields = FaChangeBillUtil.getNeedConvertFields(entityName);
		if (CollectionUtils.isEmpty(needConvertFields)){
			log.info("needConvertFields为空，不进行转换操作！");
			return;
		}

		DynamicObjectCollection mainOrOtherEntries = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(entityName);
		if (CollectionUtils.isEmpty(mainOrOtherEntries)) {
			log.warn("mainOrOtherEntries为空，不进行转换操作！");
			return;
		}

		String changeNo = getPageCache().get("changeNo");
		String realCardKey = "main_changebillentry".equals(entityName) ? "m_realcard" : "o_realcard";
		String depreuseKey = "main_changebillentry".equals(entityName) ? "m_depreuse" : "o_depreuse";
		String prefixStr = entityName.equals("main_changebillentry") ? "m" : "o";
		String befPrefix = prefixStr + "_" + "bef" + "_";
		String aftPrefix = prefixStr + "_" + "aft" + "_";

		List<ChangeTypeItem> changeTypeItems = this.getChangeTypeItemsByCache(entityName);
		//需要从卡片转换的变动项
		List<ChangeTypeItem> needConvertChangeTypeItems = new ArrayList<>(16);

		for (DynamicObject entry : mainOrOtherEntries) {
			int curIndex = entry.getInt("seq") - 1;
			Long realCardId = entry.getLong(Fa.id(realCardKey));
			Long depreuseId = entry.getLong(Fa.id(depreuseKey));
			// Field rows are grouped under the card id and depreciation use id, for example
			// "101_20".
			String key = realCardId + "_" + depreuseId;
			List<DynamicObject> oneGroupFieldEntries = fieldEntryGroupMap.get(key);
			DynamicObject oneDefaultFieldEntry = null;
			if (!CollectionUtils.isEmpty(oneGroupFieldEntries)) {
				//取分组中的第一条
				oneDefaultFieldEntry = oneGroupFieldEntries.get(0);
			}

			for (String field : needConvertFields) {
				if (field.startsWith(befPrefix) || field.startsWith(aftPrefix)) {
					String propName = field.replace(befPrefix, "").replace(aftPrefix, "");
					//通过卡片
					ChangeTypeItem changeTypeItem = changeTypeItems.stream().filter(t -> propName.equalsIgnoreCase(t.itemKey))
							.findFirst().orElse(null);
					if (changeTypeItem != null) {
						needConvertChangeTypeItems.add(changeTypeItem);
					}
				} else if (field.startsWith(prefixStr + "_")) {
					if (oneDefaultFieldEntry == null) {
						continue;
					}
					//通过分录
					String fieldEntryField = field.replace(prefixStr + "_", "");
					// Columns without a matching fieldentry property are left unchanged.
					if (!oneDefaultFieldEntry.getDataEntityType().getProperties().contains(fieldEntryField)) {
						continue;
					}
					Object fieldEntryFieldVal = oneDefaultFieldEntry.get(fieldEntryField);
					entry.set(field, fieldEntryFieldVal);
				}
			}
			// Rows whose card was not loaded keep their copied values and get no card reload.
			if (!realCardsMap.containsKey(realCardId.toString())){
				continue;
			}
			{
				DynamicObject realCard = realCardsMap.get(realCardId.toString());
				String rowKey4Fin = String.format("%s_%s", realCard.getString("number"), depreuseId);
				setInitChangeValue(prefixStr, needConvertChangeTypeItems, realCard, finCardsMap.get(rowKey4Fin), curIndex, Boolean.parseBoolean(changeNo));
			}
		}
	}
    
    /**
     * Loads the chosen cards and their finance cards, and when card and use pairs are given keeps
     * only finance cards whose real card id and use form one of the pairs: with pairs ["101_20"],
     * card 101 numbered "A1" keeps its use-20 finance card and loses a use-30 one. Base-data
     * copies of both cards are loaded for the model setters, then rows are added to the main entry
     * and then the other entry. An empty list does nothing.
     */
    public void insertSelectRow(List<Long> realCardPKSet,List<Object> cardAndDepeuses){
		if(realCardPKSet.size()>0){

			Map<String, DynamicObject> realCardsMap = queryRealCards(realCardPKSet);
			Map<String, DynamicObject> finCardsMap = getFinCardByReal_optimize(realCardPKSet,realCardsMap,cardAndDepeuses);

			// 按卡片与折旧用途组合过滤财务卡片
			if(cardAndDepeuses != null && cardAndDepeuses.size()>0){
				Map<String, String> number2RealIdMap = new HashMap<>(realCardPKSet.size(), 1.0F);
				for (Map.Entry<String, DynamicObject> entryReal : realCardsMap.entrySet()) {
                    number2RealIdMap.put(entryReal.getValue().getString("number"), entryReal.getKey());
                }
				Map<String, DynamicObject> finCardsMapTemp = new HashMap<>(finCardsMap.size(), 1.0F);
				for (Map.Entry<String, DynamicObject> finEntry : finCardsMap.entrySet()) {
				    DynamicObject fin = finEntry.getValue();
					String realId = number2RealIdMap.get(fin.getString("number"));
					String depreUseId = fin.getString("depreuse.id");
					if(cardAndDepeuses.contains(realId + "_" + depreUseId)){
						finCardsMapTemp.put(finEntry.getKey(), fin);
					}
				}
				finCardsMap = finCardsMapTemp;
			}


			// Loaded after the pair filter, so base-data copies are fetched only for the finance
			// cards kept.
			Map<String, DynamicObject> refRealBaseCardsMap = queryRefRealBaseCards(realCardPKSet);
			Map<String, DynamicObject> refFinBaseCardsMap = queryRefFinBaseCards(finCardsMap);
			insertSelectRowByReal(realCardPKSet, 0L,"main_changebillentry",realCardsMap,finCardsMap,refRealBaseCardsMap,refFinBaseCardsMap);
			insertSelectRowByReal(realCardPKSet, 0L,"other_changebillentry",realCardsMap,finCardsMap,refRealBaseCardsMap,refFinBaseCardsMap);
		}
	}


	/**
	 * Adds rows for the given cards to one entry after the row of oldRealCardId: per card and
	 * asset book of the entry, one row when the card has a finance card for that book's use, or,
	 * in the main entry when no finance card was found at all, one row holding only the card. Each
	 * row gets its use, currencies, finance card, workload unit, adjust flag and business date,
	 * then its before and after values; rows of oldRealCardId are removed at the end.
	 */
	public void insertSelectRowByReal(List<Long> realCardPKSet, long oldRealCardId, String entityName,
			Map<String, DynamicObject> realCardsMap, Map<String, DynamicObject> finCardsMap,
			Map<String, DynamicObject> refRealBaseCardsMap, Map<String, DynamicObject> refFinBaseCardsMap) {
		if (realCardPKSet.size() == 0) {
			return;
		}

		IDataModel model = getModel();
		String changeNo = getPageCache().get("changeNo");
		// Stored field rows mean the bill is being reloaded, so flags and dates come from them
		// instead of defaults.
		boolean isAdd = true;
		DynamicObjectCollection fieldentry = model.getDataEntity()
				.getDynamicObjectCollection("fieldentry");
		if (fieldentry.size() > 0) {
			isAdd = false;
		}

		// With oldRealCardId 0 on a non-empty entry this is the last row, so new rows are
		// appended; an empty entry gives -1 and insertion starts at 0.
		int curIndex = this.getCurRealIndex(entityName, oldRealCardId, true);
		int startIndex = curIndex + 1;
		String cardKey = "main_changebillentry".equals(entityName)
				? "m_realcard" : "o_realcard";
		String finKey = "main_changebillentry".equals(entityName)
				? "m_fincard" : "o_fincard";
		String depreuseKey = "main_changebillentry".equals(entityName)
				? "m_depreuse" : "o_depreuse";
		String currentKey = "main_changebillentry".equals(entityName)
				? "m_basecurrency" : "o_basecurrency";
		String currencyKey = "main_changebillentry".equals(entityName)
				? "m_currency" : "o_currency";
		String prefixStr = entityName.equals("main_changebillentry") ? "m" : "o";
		String isAdjustDepreKey = "main_changebillentry".equals(entityName)
				? "m_isadjustdepre" : "o_isadjustdepre";
		String bizDateKey = "main_changebillentry".equals(entityName)
				? "m_bizdate" : "o_bizdate";
		String aftDepreMethodKey = "main_changebillentry".equals(entityName)
				? "m_aft_depremethod" : "o_aft_depremethod";
		String workLoadUnitKey = "main_changebillentry".equals(entityName)
				? "m_bef_workloadunit" : "o_bef_workloadunit";
		String aftWorkloadUnitKey = "main_changebillentry".equals(entityName)
				? "m_aft_workloadunit" : "o_aft_workloadunit";
		String befDepredAmount = "main_changebillentry".equals(entityName)
				? "m_bef_depredamount"
				: "o_bef_depredamount";
		String aftDepredAmount = "main_changebillentry".equals(entityName)
				? "m_aft_depredamount"
				: "o_aft_depredamount";

		List<AssetBook> assetBooks = this.getAssetBookByEntity(entityName);
		if (assetBooks.isEmpty()) {
			return;
		}

		List<ChangeTypeItem> changeTypeItems = this.getChangeTypeItemsByCache(entityName);
		// The other entry is filled only when a finance-card item is selected; the main entry
		// always passes this check.
		Boolean hasChangeItem = this.checkChangeItem(entityName, changeTypeItems);
		if (!hasChangeItem) {
			return;
		}

		Map<String, Integer> cardIndexMap = new HashMap<>();
		if ("other_changebillentry".equals(entityName)) {
			// Card and use pairs already in the other entry are skipped below, so repeated calls
			// do not duplicate rows.
			cardIndexMap = this.getCardIndexMap(entityName);
		}

		List<AssetBook> assetBookList = this.getAssetBookByEntity(entityName);
		List<Object> depresystemIdList = new ArrayList<>(assetBookList.size());
		List<Object> curPeriodIdList = new ArrayList<>(assetBookList.size());
		Iterator<AssetBook> bookIterator = assetBookList.iterator();

		while (bookIterator.hasNext()) {
			AssetBook book = bookIterator.next();
			depresystemIdList.add(book.depresystem);
			curPeriodIdList.add(book.curPeriod);
		}

		// Asset policies are fetched once for all books' depreciation systems and resolved per
		// asset category below.
		Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyInfoList = AssetPolicyUtil
				.getAssetPolicyInfoByDepreSystemIds(depresystemIdList.toArray());
		Map<String, DynamicObject> assetcat2PolicyMap = new HashMap<>();
		Map<Long, DynamicObject> curPeriodId2PeriodMap = new HashMap<>(curPeriodIdList.size());
		Map<Long, DynamicObject> nextPeriodId2PeriodMap = new HashMap<>(curPeriodIdList.size());
		DynamicObject[] curPeriodList = BusinessDataServiceHelper.load(curPeriodIdList.toArray(),
				EntityMetadataCache.getDataEntityType("bd_period"));

		// Every book's current period needs a next period; when a book's current period has none,
		// a tip naming its period type is shown and nothing is inserted. This return comes before
		// beginInit.
		for (DynamicObject curPeriod : curPeriodList) {
			curPeriodId2PeriodMap.put(curPeriod.getLong("id"), curPeriod);
			DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriodByDo(curPeriod, 1);
			if (nextPeriod == null) {
				DynamicObject periodType = curPeriod.getDynamicObject("periodtype");
				this.getView().showTipNotification(String.format(ResManager.loadKDString("请先维护%s的下一个会计期间。",
						"FaChangeBillChangeTypeEditPlugin_3", "fi-fa-formplugin", new Object[0]),
						new Object[] { periodType.getString("name") }), 5000);
				return;
			}

			nextPeriodId2PeriodMap.put(curPeriod.getLong("id"), nextPeriod);
		}

		// No return statement follows, so the matching endInit at the end runs unless an exception
		// is thrown.
		model.beginInit();
		Map<String, Date> bizDateMap = new HashMap<>(fieldentry.size());
		Map<String, Boolean> isAdjustDepreMap = new HashMap<>(fieldentry.size());
		Iterator<DynamicObject> rowIterator = fieldentry.iterator();

		// keep the first business date and adjust flag per real card and depreciation use
		while (rowIterator.hasNext()) {
			DynamicObject row = rowIterator.next();
			long realCardId = row.getLong(Fa.id("realcard1"));
			long depreUseId = row.getLong(Fa.id("depreuse1"));
			String key = realCardId + "_" + depreUseId;
			if (!bizDateMap.containsKey(key)) {
				bizDateMap.put(key, row.getDate("bizdate1"));
				isAdjustDepreMap.put(key, row.getBoolean("isadjustdepre1"));
			}
		}

		DynamicObject changeType = (DynamicObject) this.getModel().getValue("changetype");
		boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType);
		// Looked up on every call; stays null when no system method of type "5" exists.
		DynamicObject sysWorkloadMethod = QueryServiceHelper.queryOne("fa_depremethod", "id", new QFilter[] {
				new QFilter("type", "=", "5"), new QFilter("issystem", "=", true) });
		Long sysWorkloadMethodId = null;
		if (sysWorkloadMethod != null) {
			sysWorkloadMethodId = sysWorkloadMethod.getLong("id");
		}

		DynamicObject mainBookCurPeriod = null;
		// The main book period is read only for the workload change type, which uses its end date
		// and id below.
		if (isSysPreDepreMethod4Workload) {
			String curPeriodStr = getPageCache().get("cache_mainbook_curperiod");
			if (StringUtils.isNotEmpty(curPeriodStr)) {
				mainBookCurPeriod = (DynamicObject) SerializationUtils.deSerializeFromBase64(curPeriodStr);
			}
		}

		for (Long realCardId : realCardPKSet) {
			DynamicObject realCard = realCardsMap.get(realCardId.toString());
			// For a fresh insertion into the other entry, each card's rows go right after the
			// first row already holding that card, or at the end when there is none.
			if (oldRealCardId == 0L && "other_changebillentry".equals(entityName)) {
				startIndex = this.getCurRealIndex(entityName, realCardId, true) + 1;
			}

			for (AssetBook assetBook : assetBooks) {
				// rowKey uses the card id to reach stored field data and rowKey4Fin uses the card
				// number to reach finance cards, for example "101_20" and "A1_20".
				String rowKey = String.format("%s_%s", realCardId.toString(), assetBook.depreuse);
				String rowKey4Fin = String.format("%s_%s", realCard.getString("number"),
						assetBook.depreuse);
				if ("other_changebillentry".equals(entityName)
						&& cardIndexMap.containsKey(rowKey)) {
					continue;
				}

				String catLongNo = realCard.getString("assetcat.longnumber");
				// Policy lookups are cached per category long number and depreciation system, so
				// cards of one category under one system resolve once.
				String policyKey = catLongNo + "_" + assetBook.depresystem;
				DynamicObject assetPolicyEntry = assetcat2PolicyMap.get(policyKey);
				if (assetPolicyEntry == null) {
					List<Tuple<String, DynamicObject>> assetPolicyInfo = assetPolicyInfoList
							.get(assetBook.depresystem);
					assetPolicyEntry = AssetPolicyUtil
							.getByAssetPolicyInfoAndCateLongNumber(catLongNo, assetPolicyInfo);
					assetcat2PolicyMap.put(policyKey, assetPolicyEntry);
				}

				DynamicObject curPeriod = curPeriodId2PeriodMap
						.get(assetBook.curPeriod);
				DynamicObject nextPeriod = nextPeriodId2PeriodMap
						.get(assetBook.curPeriod);
				// The other entry always needs a finance card for the book; the main entry needs
				// one unless no finance card was found for any card, in which case the else branch
				// adds card-only rows.
				if (!"main_changebillentry".equals(entityName)
						|| finCardsMap.size() != 0) {
					if (finCardsMap.containsKey(rowKey4Fin)) {
						// insertEntryRow returns the index of the new row, which every setter
						// below uses.
						startIndex = model.insertEntryRow(entityName, startIndex);
						model.setValue(cardKey,
								refRealBaseCardsMap.get(String.valueOf(realCardId)), startIndex);
						model.setValue(depreuseKey, assetBook.depreuse, startIndex);
						model.setValue(currentKey, assetBook.basecurrent, startIndex);
						model.setValue(currencyKey,
								refFinBaseCardsMap.get(rowKey4Fin).get("currency"),
								startIndex);
						model.setValue(finKey, refFinBaseCardsMap.get(rowKey4Fin), startIndex);
						Object workLoadUnit = refFinBaseCardsMap.get(rowKey4Fin)
								.get("workloadunit");
						model.setValue(workLoadUnitKey, workLoadUnit, startIndex);
						model.setValue(aftWorkloadUnitKey, workLoadUnit, startIndex);
						String fincardId = String
								.valueOf(finCardsMap.get(rowKey4Fin).getPkValue());
						// The page cache holds, per finance card id, the stored adjust flag as "1"
						// or "0" and the business date under the id plus "_date"; loadReal2Entity
						// and setChangeFieldDetailByEntry write them.
						String fincardIdStr = getPageCache().get(fincardId);
						String date = getPageCache().get(fincardId + "_date");
						Boolean hasAdjust;
						// When stored field rows exist and this row index is below their count,
						// the stored business date is used, and the adjust flag comes from the
						// default when the cached switch is true, else from the stored field row.
						if (!isAdd && startIndex < fieldentry.size()) {
							model.setValue(bizDateKey, bizDateMap.get(rowKey), startIndex);
							String cache = getView().getPageCache()
									.get("getAdjustDepreDefaultValue");
							boolean getDefaultValue = Boolean.parseBoolean(cache);
							if (getDefaultValue) {
								model.setValue(isAdjustDepreKey, getAdjustDepreDefaultValue(isAdjustDepreKey), startIndex);
							} else {
								model.setValue(isAdjustDepreKey, isAdjustDepreMap.get(rowKey),
										startIndex);
							}
						} else {
							// Otherwise the adjust flag is chosen in order: a use status item sets
							// true; the workload type sets true plus the system workload method;
							// with no cached flag a false model value is replaced by the default;
							// a cached flag is set as it is.
							if (isUseStatusChange()) {
								model.setValue(isAdjustDepreKey, Boolean.TRUE, startIndex);
							} else if (isSysPreDepreMethod4Workload) {
								model.setValue(isAdjustDepreKey, Boolean.TRUE, startIndex);
								model.setValue(aftDepreMethodKey, sysWorkloadMethodId, startIndex);
							} else if (StringUtils.isEmpty(fincardIdStr)) {
								hasAdjust = (Boolean) model.getValue(isAdjustDepreKey, startIndex);
								if (!hasAdjust) {
									model.setValue(isAdjustDepreKey, getAdjustDepreDefaultValue(isAdjustDepreKey), startIndex);
								}
							} else {
								// 检查台账是否有折旧变更
								model.setValue(isAdjustDepreKey, fincardIdStr, startIndex);
							}

							Object bizDate = model.getValue(bizDateKey, startIndex);
							// An empty business date is filled, in order, from the cached date,
							// the main book period end for the workload type, the current period
							// start when the policy's depreciation effect is "CUR", or else the
							// next period start.
							if (bizDate == null) {
								if (StringUtils.isNotEmpty(date)) {
									model.setValue(bizDateKey, date, startIndex);
								} else if (isSysPreDepreMethod4Workload) {
									Date curPeriodEndDate = mainBookCurPeriod.getDate("enddate");
									this.getModel().setValue(bizDateKey, curPeriodEndDate,
											startIndex);
								} else if ("CUR".equals(assetPolicyEntry.getString("depreeffect"))) {
									this.getModel().setValue(bizDateKey, curPeriod.getDate("begindate"),
											startIndex);
								} else {
									this.getModel().setValue(bizDateKey,
											nextPeriod.getDate("begindate"), startIndex);
								}
							}
						}

						// Before and after values are filled only after the flags and dates above
						// are in place.
						this.setInitChangeValue(prefixStr, changeTypeItems, realCard,
								finCardsMap.get(rowKey4Fin), startIndex,
								Boolean.parseBoolean(changeNo));
						if (isSysPreDepreMethod4Workload) {
							DynamicObject finCard = finCardsMap.get(rowKey4Fin);
							DynamicObject finBizPeriod = finCard.getDynamicObject("bizperiod");
							long finBizPeriodId = finBizPeriod == null ? 0L
									: finBizPeriod.getLong("id");
							BigDecimal depredAmount = finCard.getBigDecimal("depredamount");
							BigDecimal addiDepreAmount = finCard.getBigDecimal("addidepreamount");
							BigDecimal beginDepredAmount = depredAmount.subtract(addiDepreAmount);
							// For the workload type both accumulated depreciation columns get the
							// opening amount when the finance card's business period is the main
							// book's current period, else the full amount: depredamount 500 and
							// addidepreamount 50 give 450 in the current period and 500 otherwise.
							if (finBizPeriodId == mainBookCurPeriod.getLong("id")) {
								model.setValue(befDepredAmount, beginDepredAmount, startIndex);
								model.setValue(aftDepredAmount, beginDepredAmount, startIndex);
							} else {
								model.setValue(befDepredAmount, depredAmount, startIndex);
								model.setValue(aftDepredAmount, depredAmount, startIndex);
							}
						}

						// Moves past the new row so the next book's row lands below it.
						++startIndex;
					}
				} else {
					// A card-only main row: no finance card, use or currency is set, only the
					// card, its business date and its before and after values.
					startIndex = model.insertEntryRow(entityName, startIndex);
					model.setValue(cardKey, refRealBaseCardsMap.get(String.valueOf(realCardId)),
							startIndex);
					Date bizDate = bizDateMap.get(rowKey);
					Object bizDate4Model = model.getValue(bizDateKey, startIndex);
					if (bizDate4Model == null) {
						// Stored date first, then the current period start for a "CUR" policy,
						// otherwise the next period start.
						if (bizDate != null) {
							this.getModel().setValue(bizDateKey, bizDate, startIndex);
						} else if ("CUR".equals(assetPolicyEntry.getString("depreeffect"))) {
							this.getModel().setValue(bizDateKey, curPeriod.getDate("begindate"),
									startIndex);
						} else {
							this.getModel().setValue(bizDateKey, nextPeriod.getDate("begindate"),
									startIndex);
						}
					}

					this.setInitChangeValue(prefixStr, changeTypeItems, realCard,
							finCardsMap.get(rowKey4Fin), startIndex,
							Boolean.parseBoolean(changeNo));
					++startIndex;
				}
			}
		}

		if (isSysPreDepreMethod4Workload) {
			// For the workload type the adjust flag and after method columns are locked for every
			// row.
			this.getView().setEnable(false, -1, new String[] { isAdjustDepreKey, aftDepreMethodKey });
		}

		Set<String> idStrs = new HashSet<>();
		idStrs.add(Long.toString(oldRealCardId));
		// Rows of the replaced card are handed to removeOldRows before endInit; with oldRealCardId
		// 0 the id passed is "0".
		this.removeOldRows(entityName, cardKey, idStrs, true);
		model.endInit();
	}

	/**
	 * The main entry always qualifies; the other entry qualifies only when at least one item comes
	 * from fa_card_fin, since real-card items have no columns there.
	 */
	Boolean checkChangeItem(String entityName, List<ChangeTypeItem> changeTypeItems) {
		Boolean result = Boolean.FALSE;
		if ("other_changebillentry".equals(entityName)) {
			Iterator<ChangeTypeItem> iterator = changeTypeItems.iterator();

			while (iterator.hasNext()) {
				ChangeTypeItem item = iterator.next();
				if (item.formMeta.equals("fa_card_fin")) {
					result = Boolean.TRUE;
					break;
				}
			}
		} else {
			result = Boolean.TRUE;
		}

		return result;
	}

	/**
	 * Joins the first message from each entry, main then other; an empty string means both passed.
	 */
	private String checkChangeStatus() {
		String errMsg = "";
		List<String> mainErrs = this.checkEntityChangeStatus("main_changebillentry");
		if (!mainErrs.isEmpty()) {
			errMsg = errMsg + mainErrs.get(0);
		}

		List<String> otherErrs = this.checkEntityChangeStatus("other_changebillentry");
		if (!otherErrs.isEmpty()) {
			errMsg = errMsg + otherErrs.get(0);
		}

		return errMsg;
	}

	/**
	 * Same joining of first messages, using the lighter check that each row changes something.
	 */
	private String checkCardChange4Save() {
		String errMsg = "";
		List<String> mainErrs = this.checkEntryCardChange("main_changebillentry");
		if (!mainErrs.isEmpty()) {
			errMsg = errMsg + mainErrs.get(0);
		}

		List<String> otherErrs = this.checkEntryCardChange("other_changebillentry");
		if (!otherErrs.isEmpty()) {
			errMsg = errMsg + otherErrs.get(0);
		}

		return errMsg;
	}

	/**
	 * Returns one message per row where no item's before and after values differ under the
	 * changeNo rule; real-card items are ignored in the other entry. Row numbers are 1-based and
	 * count every row, including rows without a card.
	 */
	private List<String> checkEntryCardChange(String entryName) {
		List<String> result = new ArrayList<>();
		List<ChangeTypeItem> changeTypeItems = this.getChangeTypeItemsByCache(entryName);
		int index = 1;
		String changeNo = getPageCache().get("changeNo");
		Iterator<DynamicObject> entryIterator = this.getModel().getEntryEntity(entryName).iterator();

		while (entryIterator.hasNext()) {
			DynamicObject dy = entryIterator.next();
			boolean isChangeFlag = false;
			Iterator<ChangeTypeItem> itemIterator = changeTypeItems.iterator();

			while (itemIterator.hasNext()) {
				ChangeTypeItem changeTypeItem = itemIterator.next();
				// real card items are not checked on the secondary book entry
				if (!changeTypeItem.formMeta.equals("fa_card_real")
						|| !entryName.equals("other_changebillentry")) {
					String befProperty = changeTypeItem.mapFields.get(0);
					Object beforeValue = FaUtils.getValueFromDy(dy, befProperty);
					String aftProperty = changeTypeItem.mapFields.get(1);
					Object afterValue = FaUtils.getValueFromDy(dy, aftProperty);
					Boolean changeStatus = FaBizUtils.checkChangeStatus(beforeValue, afterValue,
							Boolean.parseBoolean(changeNo));
					if (changeStatus) {
						isChangeFlag = true;
						break;
					}
				}
			}

			if (!isChangeFlag) {
				String errMsg = "main_changebillentry".equals(entryName) ?
						String.format(
						ResManager.loadKDString("主账簿未发生变更（行号：%d）。", "FaChangeBillChangeTypeEditPlugin_16",
								"fi-fa-formplugin", new Object[0]),
						new Object[] { index })
						: String.format(
						ResManager.loadKDString("副账簿未发生变更（行号：%d）。", "FaChangeBillChangeTypeEditPlugin_17",
								"fi-fa-formplugin", new Object[0]),
						new Object[] { index });
				result.add(errMsg);
			}

			++index;
		}

		return result;
	}


    /**
     * 校验分录中变更类型是否满足,主副账簿分开校验的规则
     */
    private List<String> checkEntityChangeStatus(String entityName) {
        List<String> result = new ArrayList<>();
        IDataModel model = this.getModel();
        String changeNo = this.getPageCache().get("changeNo");
        Date changeDate = (Date) model.getValue("changedate");
        String cardKey = "main_changebillentry".equals(entityName) ? "m_realcard" : "o_realcard";
        String depreuseKey = "main_changebillentry".equals(entityName) ? "m_depreuse" : "o_depreuse";
        String isAdjustKey = "main_changebillentry".equals(entityName) ? "m_isadjustdepre" : "o_isadjustdepre";
        String bizDateKey = "main_changebillentry".equals(entityName) ? "m_bizdate" : "o_bizdate";
        List<ChangeTypeItem> changeTypeItems = getChangeTypeItemsByCache(entityName);
        int rowPos = 0;
        SimpleDateFormat datePattern = new SimpleDateFormat("yyyy-MM-dd");
        changeDate = DateUtil.getDateFormat(changeDate, true);
        for (DynamicObject dy : model.getEntryEntity(entityName)) {
            rowPos++;
            // rowPos is counted before empty-card rows are skipped, so messages keep the grid's
            // 1-based row numbers.
            if(dy.getDynamicObject(cardKey) == null){continue;}
            DynamicObject realCard =dy.getDynamicObject(cardKey);
            DynamicObject depreuse =dy.getDynamicObject(depreuseKey);
            boolean isAdjust =dy.getBoolean(isAdjustKey);
            QFilter qmasterId = new QFilter("realcard","=", realCard.getLong("masterid"));
            QFilter qdepreuse =new QFilter("depreuse","=",depreuse.getPkValue());
            // Looked up once per row by the card's master id and this use, and used by the adjust
            // check below.
            DynamicObject isDynamic = BusinessDataServiceHelper.loadSingle("fa_card_dynamic", "id", new QFilter[]{qmasterId,qdepreuse});
            boolean isAccdate = FaChangeBillUtil.getIsAccdate(realCard.getLong("masterid"));
            // 保证每个卡片至少存在一个变更信息
            Boolean isChangeFlag = Boolean.FALSE;
            // 增加是否符合条件存在不允许互转的工作量法flag
            Boolean errorDepre = Boolean.FALSE;
            // 增加是否符合条件存在不允许互转的按日折旧法flag
            Boolean errorDayDepreChange = Boolean.FALSE;
            // 增加是否符合条件存在变更后日期晚于变更单记账日期flag
            Boolean errorEndDate = Boolean.FALSE;
            // 变更后日期不能早于账簿适用会计期间类型中最小会计年度的起始日
            Boolean errorStartDate = Boolean.FALSE;
            for (ChangeTypeItem changeTypeItem : changeTypeItems) {
                // 副账簿分录跳过实物卡片上的变更类型
                if (changeTypeItem.formMeta.equals("fa_card_real") && entityName.equals("other_changebillentry")) {
                    continue;
                }

                String befProperty = changeTypeItem.mapFields.get(0);
                Object beforeValue = FaUtils.getValueFromDy(dy, befProperty);
                String aftProperty = changeTypeItem.mapFields.get(1);
                Object afterValue = FaUtils.getValueFromDy(dy, aftProperty);
                String bizdateStr = (String) FaUtils.getValueFromDy(dy, bizDateKey);
                Date bizdate = new Date();
                Date realaccountdate = realCard.getDate("realaccountdate");
                // The card's entry date is formatted to yyyy-MM-dd and parsed back, so comparisons
                // below work at day precision.
                String time = datePattern.format(realaccountdate);
                try {
                    bizdate = datePattern.parse(bizdateStr);
                    realaccountdate = datePattern.parse(time);
                } catch (ParseException e1) {
                    log.error(e1);
                }

                DynamicObject org = realCard.getDynamicObject("org");
                // 获取资产账簿
                DynamicObject assetMainbook = FaBizUtils.getAsstBookByOrg(org.getLong("id"));
                Long curperiodId = assetMainbook.getLong("curperiod");
                DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriod(curperiodId, 1);
                nextPeriod.getDate("enddate");

                if (befProperty.indexOf("depremethod") > -1) {
                    // 工作量法与非工作量法不能互转
                    Long befDepre = (Long) beforeValue;
                    Long afterDepre = (Long) afterValue;
                    Set<Object> allWorkLoad = FaChangeBillUtil.getAllTypeIsWorkLoad();
                    // Before method 1 in the workload set and after method 2 fails; equal methods
                    // pass even when both are workload methods.
                    if ((allWorkLoad.contains(befDepre) || allWorkLoad.contains(afterDepre)) && !befDepre.equals(afterDepre)) {
                        errorDepre = Boolean.TRUE;
                        break;
                    }

                    // 按日折旧法与非按日折旧法不能互转
                    Set<Object> allDayDepreIds = FaChangeBillUtil.getAllTypeIsDayDepre();
                    // Fails when the methods differ and exactly one of them is a day-based method.
                    if (!befDepre.equals(afterDepre) && (allDayDepreIds.contains(befDepre) && !allDayDepreIds.contains(afterDepre) ||
                            (!allDayDepreIds.contains(befDepre) && allDayDepreIds.contains(afterDepre)))) {
                        errorDayDepreChange = Boolean.TRUE;
                        break;
                    }
                }

                // 卡片已使用追溯调整时，启用日期的变更不可未来适用
                if(isAccdate && befProperty.indexOf("realaccountdate") > -1){
                    String errStr = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("第%d行主账簿的卡片已使用“追溯调整”，不可进行“未来适用”。",
                            "FaChangeBillChangeTypeEditPlugin_6", "fi-fa-formplugin", new Object[0]), rowPos) :
                        String.format(ResManager.loadKDString("第%d行副账簿的卡片已使用“追溯调整”，不可进行“未来适用”。",
                            "FaChangeBillChangeTypeEditPlugin_7", "fi-fa-formplugin", new Object[0]), rowPos);
                    result.add(String.valueOf(errStr));
                    break;
                }else{
                    boolean canAdjust = ChangeBillUtils.canAdjustDepre(befProperty);
                    boolean isDynamicCanAdjust = false;
                    // 卡片已有未来适用记录时，涉及折旧的变更类型不可进行追溯调整
                    if (isDynamic != null && !isAdjust && canAdjust) {
                        isDynamicCanAdjust = true;
                    }

                    if (isDynamicCanAdjust) {
                        String errStr = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("第%d行主账簿的卡片已使用“未来适用”，不可进行“追溯调整”。",
                            "FaChangeBillChangeTypeEditPlugin_8", "fi-fa-formplugin", new Object[0]), rowPos) :
                            String.format(ResManager.loadKDString("第%d行副账簿的卡片已使用“未来适用”，不可进行“追溯调整”。",
                                "FaChangeBillChangeTypeEditPlugin_9", "fi-fa-formplugin", new Object[0]), rowPos);
                        result.add(String.valueOf(errStr));
                        break;
                    }else {
                        if (befProperty.indexOf("realaccountdate") > -1) {
                            // Each book contributes the earliest begin date of its period type,
                            // and the limit is the latest of those: if one book's periods start a
                            // year before another's, the later start is the limit.
                            List<DynamicObject> assetbooks = FaBizUtils.getAsstBooksByOrg(org.getLong("id"));
                            List<Date> periodTypes = new LinkedList<>();
                            for (DynamicObject assetbook : assetbooks) {
                                Date compareDate = null;
                                QFilter qPeriodType = new QFilter("periodtype", "=", assetbook.get("periodtype"));
                                DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", "id,begindate", new QFilter[]{qPeriodType});
                                for(DynamicObject period : periods){
                                    Date temp = period.getDate("begindate");
                                    if (compareDate == null) {
                                        compareDate = temp;
                                    } else {
                                        if (temp.before(compareDate)) {
                                            compareDate = temp;
                                        }
                                    }
                                }
                                periodTypes.add(compareDate);
                            }
                            Date compareDate = null;
                            for (Date date : periodTypes) {
                                Date temp = date;
                                if (compareDate == null) {
                                    compareDate = temp;
                                } else {
                                    if (temp.after(compareDate)) {
                                        compareDate = temp;
                                    }
                                }
                            }
                            Date afterDepre = new Date();
                            try {
                                afterDepre = datePattern.parse(afterValue.toString());
                            } catch (ParseException e2) {
                            }
                            // The after value is compared only when it is not empty.
                            if (afterDepre.before(compareDate)&&StringUtils.isNotEmpty(afterValue.toString())) {
                                errorStartDate = Boolean.TRUE;
                                break;
                            }
                        }
                    }
                }
                if (befProperty.indexOf("realaccountdate") > -1) {
                    Date afterDepre = new Date();
                    try {
                        afterDepre = datePattern.parse(afterValue.toString());
                    } catch (ParseException e2) {
                    }
                    // An entry date after the change date fails too; this runs independently of
                    // the branch above.
                    if(changeDate.compareTo(afterDepre) < 0 && StringUtils.isNotEmpty(afterValue.toString())) {
                        errorEndDate = Boolean.TRUE;
                        break;
                    }
                }
                // Any changed item marks the row as changed.
                Boolean changeStatus = FaBizUtils.checkChangeStatus(beforeValue, afterValue, Boolean.parseBoolean(changeNo));
                if (!isChangeFlag && changeStatus) {
                    isChangeFlag = Boolean.TRUE;
                }
            }
            if (errorStartDate) {
                String errStr = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("主账簿%d行存在：变更后日期不能早于账簿适用会计期间类型中最小会计年度的起始日，请检查。",
                    "FaChangeBillChangeTypeEditPlugin_10", "fi-fa-formplugin", new Object[0]), rowPos) :
                    String.format(ResManager.loadKDString("副账簿%d行存在：变更后日期不能早于账簿适用会计期间类型中最小会计年度的起始日，请检查。",
                        "FaChangeBillChangeTypeEditPlugin_11", "fi-fa-formplugin", new Object[0]), rowPos);
                result.add(String.valueOf(errStr));
                return result;
            }
            if (errorEndDate) {
                String errStr = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("主账簿%d行存在：变更后日期不能晚于变更单记账日期，请检查。",
                    "FaChangeBillChangeTypeEditPlugin_12", "fi-fa-formplugin", new Object[0]), rowPos) :
                    String.format(ResManager.loadKDString("副账簿%d行存在：变更后日期不能晚于变更单记账日期，请检查。",
                        "FaChangeBillChangeTypeEditPlugin_13", "fi-fa-formplugin", new Object[0]), rowPos);
                result.add(String.valueOf(errStr));
                return result;
            }
            // 提示类型 工作量法与非工作量法不能互转  (出现一条就不提示了)
            if (errorDepre) {
                String errStr = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("主账簿%d行存在工作量法与非工作量法相互转换。", "FaChangeBillChangeTypeEditPlugin_14", "fi-fa-formplugin", new Object[0]), rowPos) :
                        String.format(ResManager.loadKDString("副账簿%d行存在工作量法与非工作量法相互转换。", "FaChangeBillChangeTypeEditPlugin_15", "fi-fa-formplugin", new Object[0]), rowPos);
                result.add(String.valueOf(errStr));
                return result;
            }
            if (errorDayDepreChange) {
                String errStr = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("主账簿第%d行，存在按日折旧法与非按日折旧法相互转换。", "FaChangeBillChangeTypeEditPlugin_20", "fi-fa-formplugin", new Object[0]), rowPos) :
                        String.format(ResManager.loadKDString("副账簿第%d行，存在按日折旧法与非按日折旧法相互转换。", "FaChangeBillChangeTypeEditPlugin_21", "fi-fa-formplugin", new Object[0]), rowPos);
                result.add(String.valueOf(errStr));
                return result;
            }
            if (!isChangeFlag) {
                // 该行没有检测到任何变更
                String errMsg = "main_changebillentry".equals(entityName) ? String.format(ResManager.loadKDString("主账簿未发生变更（行号：%d）。", "FaChangeBillChangeTypeEditPlugin_16", "fi-fa-formplugin", new Object[0]), rowPos) :
                        String.format(ResManager.loadKDString("副账簿未发生变更（行号：%d）。", "FaChangeBillChangeTypeEditPlugin_17", "fi-fa-formplugin", new Object[0]), rowPos);
                result.add(errMsg);
            }
        }
        return result;
    }

    /**
     * Maps "cardPk_usePk" (use 0 when empty) to the row index in row order; a later row with the
     * same pair overwrites the index. Rows without a card are counted but not mapped.
     */
    private Map<String, Integer> getCardIndexMap(String entityName) {
        IDataModel model = this.getModel();
        Map<String, Integer> result = new LinkedHashMap<>();
        String cardKey = "main_changebillentry".equals(entityName) ? "m_realcard" : "o_realcard";
        String depreuseKey = "main_changebillentry".equals(entityName) ? "m_depreuse" : "o_depreuse";
        int pos = 0;
        for (DynamicObject dy : model.getEntryEntity(entityName)) {
            DynamicObject realCard = dy.getDynamicObject(cardKey);
            DynamicObject depreuse = dy.getDynamicObject(depreuseKey);
            if (realCard != null) {
                Object depruseId = depreuse == null ? 0L : depreuse.getPkValue();
                result.put(String.format("%s_%s", realCard.getPkValue(), depruseId), pos);
            }
            pos++;
        }
        return result;
    }

    /**
     * Caches the bill's card and use pairs as "cardPk_usePk" strings: from fieldentry when both
     * entries are empty, else from both entries. Nothing is written when no pair is found, so an
     * earlier cached value stays.
     */
    private void setOprationCardCache() {
        IDataModel model = this.getModel();
        Set<Object> realCardIds = new HashSet<>();
        if (model.getEntryRowCount("main_changebillentry") <= 0 && model.getEntryRowCount("other_changebillentry") <= 0) {
            for (DynamicObject dy : model.getEntryEntity("fieldentry")) {
                DynamicObject realCard = dy.getDynamicObject("realcard1");
                DynamicObject depreuse = dy.getDynamicObject("depreuse1");
                if (realCard != null) {
                    Object depruseId = depreuse == null ? 0L : depreuse.getPkValue();
                    realCardIds.add(String.format("%s_%s", realCard.getPkValue(), depruseId));
                }
            }
        } else {
            for (DynamicObject dy : model.getEntryEntity("main_changebillentry")) {
                DynamicObject realCard = dy.getDynamicObject("m_realcard");
                DynamicObject depreuse = dy.getDynamicObject("m_depreuse");
                if (realCard != null) {
                    Object depruseId = depreuse == null ? 0L : depreuse.getPkValue();
                    realCardIds.add(String.format("%s_%s", realCard.getPkValue(), depruseId));
                }
            }
            for (DynamicObject dy : model.getEntryEntity("other_changebillentry")) {
                DynamicObject realCard = dy.getDynamicObject("o_realcard");
                DynamicObject depreuse = dy.getDynamicObject("o_depreuse");
                if (realCard != null) {
                    Object depruseId = depreuse == null ? 0L : depreuse.getPkValue();
                    realCardIds.add(String.format("%s_%s", realCard.getPkValue(), depruseId));
                }
            }
        }
        if (realCardIds.size() > 0) {
            // 序列化
            String realCardsStr = SerializationUtils.serializeToBase64(realCardIds);
            this.getPageCache().put("cacherealcardopration", realCardsStr);
        }
    }


    /**
     * 加载真实卡片到数据改面数据
     */
    private void loadReal2Entity() {
        boolean changeNo = Boolean.parseBoolean(getPageCache().get("changeNo"));
        IDataModel model = this.getModel();
        Map<String, ChangeBillEntry> mainEntry = new LinkedHashMap<String, ChangeBillEntry>();
        Map<String, ChangeBillEntry> otherEntry = new LinkedHashMap<String, ChangeBillEntry>();
        List<AssetBook> mainAssetBooks = getAssetBookByEntity("main_changebillentry");
        List<Long> mainDepreuses = mainAssetBooks.stream().map(book -> Long.parseLong(book.depreuse))
                .collect(Collectors.toList());
        Long defmDepreuseId = mainDepreuses.size() > 0 ? mainDepreuses.get(0) : Long.valueOf(0L);

        List<Object> cardAndDepeuses = new ArrayList<Object>();
        for (DynamicObject dy : this.getModel().getEntryEntity("fieldentry")) {
            // Every field row must hold a real card.
            Long realCardId = dy.getDynamicObject("realcard1").getLong("id");// 实物卡片
            Long finCardId = getDyPkValue(dy, "fincard1");
            Long depreuseId = getDyPkValue(dy, "depreuse1");// 折旧用途
            // A field row without a use is counted under the first main book's use; with no main
            // book it stays 0.
            if (depreuseId == 0L && mainDepreuses.size() > 0) {
                depreuseId = defmDepreuseId;
            }
            String realAndDep = String.format("%s_%s", realCardId, depreuseId);
            if ((!cardAndDepeuses.contains(realAndDep))) {
                cardAndDepeuses.add(realAndDep);
            }
            Long baseCurrencyId = getDyPkValue(dy, "basecurrency1");
            String fieldName = dy.getString("field");// 修改字段
            String beforeStr = dy.getString("beforevalue");// 修改前
            String afterStr = dy.getString("aftervalue");// 修改后
            afterStr = changeNo && StringUtils.isEmpty(afterStr) ? null : afterStr;// changeNo 为真且修改后为空时置为 null

            String reasonStr = dy.getString("reason");// 修改原因
            DynamicObject changeMode = dy.getDynamicObject("changemode");// 变更方式
            DynamicObject deleteMode = dy.getDynamicObject("deletemode");// 减少方式
            DynamicObject addMode = dy.getDynamicObject("addmode");// 增加方式
            String isAdjustdepre = dy.getString("isadjustdepre1");
            Date date = dy.getDate("bizdate1");// 业务日期
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");// 格式化日期

            // Rows without a finance card store their flag and date under the key "0", shared by
            // all such rows.
            getPageCache().put(String.valueOf(finCardId), isAdjustdepre);
            getPageCache().put(finCardId + "_date", date == null ? "" : sdf.format(date));

            if (mainDepreuses.contains(depreuseId)) {
                this.addField2ChangeEntry(mainEntry, realCardId, finCardId, depreuseId, baseCurrencyId, fieldName,
                        beforeStr, afterStr, reasonStr, changeMode, deleteMode, addMode);
            } else {
                this.addField2ChangeEntry(otherEntry, realCardId, finCardId, depreuseId, baseCurrencyId, fieldName,
                        beforeStr, afterStr, reasonStr, changeMode, deleteMode, addMode);
            }
        }

        // The pairs are cached as a set, so duplicate field rows collapse.
        String cardsStr = SerializationUtils.serializeToBase64(new HashSet<>(cardAndDepeuses));
        getPageCache().put("cacherealcardopration", cardsStr);// 缓存实物卡片与折旧用途

        List<Long> cardIds = new ArrayList<Long>(cardAndDepeuses.size());
        for (Object idStr : cardAndDepeuses) {
            // The card id is the part before the first underscore of each "card_use" key; ids keep
            // their first-seen order.
            Long cardId = Long.valueOf(idStr.toString().split("_")[0]);
            if (!cardIds.contains(cardId)) {
                cardIds.add(Long.valueOf(idStr.toString().split("_")[0]));
            }
        }

        if (cardIds.size() == 0) {
            return;
        }
        model.beginInit();
        // An unsaved bill passes null so every current finance card is kept and abandoned other
        // books are dropped; a saved bill restricts finance cards to its stored pairs.
        List<Object> usedCardAndDepeuses = model.getDataEntity().getLong("id") == 0L ? null : cardAndDepeuses;

        if (mainOtherEntryAllEmpty()) {
            // 插入选中行
            insertSelectRow(cardIds, usedCardAndDepeuses);

            // Stored values are applied only after the rows exist, overwriting the card defaults
            // insertSelectRow set.
            this.loadEntryModel(mainEntry, "main_changebillentry", defmDepreuseId, changeNo);
            this.loadEntryModel(otherEntry, "other_changebillentry", defmDepreuseId, changeNo);
        } else {
            fieldEntryConvert2MainOtherEntry(usedCardAndDepeuses);
        }
        model.endInit();

        EntryGrid mainEntryGrid = this.getControl("main_changebillentry");
        EntryGrid otherEntryGrid = this.getControl("other_changebillentry");
        FaChangeBillUtil.setEntryCellStyleChange(changeNo, true, this.getModel(), mainEntryGrid, "changeitem",
                "main_changebillentry", "m_", null, null);
        FaChangeBillUtil.setEntryCellStyleChange(changeNo, true, this.getModel(), otherEntryGrid, "changeitem",
                "other_changebillentry", "o_", null, null);
        this.getView().updateView("main_changebillentry");
        this.getView().updateView("other_changebillentry");
    }

    /**
     * True only when neither entry has rows.
     */
    private boolean mainOtherEntryAllEmpty() {
        DynamicObjectCollection mainEntries = this.getModel().getEntryEntity("main_changebillentry");
        DynamicObjectCollection otherEntries = this.getModel().getEntryEntity("other_changebillentry");
        return CollectionUtils.isEmpty(mainEntries) && CollectionUtils.isEmpty(otherEntries);
    }

    // 取基础资料主键，为空时返回0
    private Long getDyPkValue(DynamicObject dy, String propertyName) {
        // Returns 0 instead of null when the base-data field is empty.
        Long id = 0L;
        if (dy.getDynamicObject(propertyName) != null) {
            id = dy.getDynamicObject(propertyName).getLong("id");
        }
        return id;
    }

    /**
     * Groups field rows by "cardId_useId". The first row for a key fixes the group's finance card,
     * currency, reason and modes; later rows only add their field with its before and after
     * values.
     */
    private void addField2ChangeEntry(Map<String, ChangeBillEntry> changeEntryMap, Long realCardId, Long finCardId,
                                      Long depreuseId, Long baseCurrencyId, String fieldName, String beforeStr, String afterStr, String reasonStr,
                                      DynamicObject changeMode, DynamicObject deleteMode, DynamicObject addMode) {
        String keyStr = String.format("%s_%s", realCardId, depreuseId);
        ChangeBillEntry changeEntryMapV = changeEntryMap.get(keyStr);// 如果不存在该实物卡片则创建改面数据
        if (changeEntryMapV != null) {
            FieldEntry curEntry = getFieldEntry(fieldName, beforeStr, afterStr);
            changeEntryMapV.fieldEntryList.add(curEntry);// 每次添加都是添加到对应实物的修改字段中，一个实物对应多个修改字段
        } else {
            ChangeBillEntry changeEntry = new ChangeBillEntry();
            changeEntry.realCard = realCardId;// 实物卡片
            changeEntry.finCard = finCardId;// 财务卡片
            changeEntry.depreuse = depreuseId;// 折旧用途
            changeEntry.basecurrent = baseCurrencyId;// 本位币
            changeEntry.reason = reasonStr;
            changeEntry.changeMode = changeMode;
            changeEntry.deleteMode = deleteMode;
            changeEntry.addMode = addMode;
            List<FieldEntry> fieldEntrys = new ArrayList<FieldEntry>();
            FieldEntry curEntry = getFieldEntry(fieldName, beforeStr, afterStr);
            fieldEntrys.add(curEntry);
            changeEntry.fieldEntryList = fieldEntrys;
            changeEntryMap.put(keyStr, changeEntry);
        }
    }

    /**
     * 根据字段构建字段结构，字段名形如 表单.字段 时拆分出表单标识
     *
     * @param fieldName 字段名称
     * @param beforeStr 修改前的值
     * @param afterStr  修改后的值
     * @return 字段结构
     */
    FieldEntry getFieldEntry(String fieldName, String beforeStr, String afterStr) {
        FieldEntry fieldEntry = new FieldEntry();
        fieldEntry.beforeValue = beforeStr;
        fieldEntry.afterValue = afterStr;
        // "fa_card_fin.originalval" gives form fa_card_fin and field originalval; "usestatus"
        // gives an empty form and field usestatus. A name with more dots keeps only its second
        // segment as the field.
        String[] filedArr = fieldName.split("\\.");
        fieldEntry.filedName = filedArr.length == 1 ? filedArr[0] : filedArr[1];
        fieldEntry.formMeta = filedArr.length == 1 ? "" : filedArr[0];
        return fieldEntry;
    }

    /**
     * 给变更单改面赋值
     *
     * @param changeEntryMap
     * @param entityName 表体名称
     */
    private void loadEntryModel(Map<String, ChangeBillEntry> changeEntryMap, String entityName, Long defmDepreuseId,
                                boolean changeNo) {
        IDataModel model = this.getModel();
        boolean mainEntity = "main_changebillentry".equals(entityName) ? true : false;
        // 表体是主表还是其他表
        String cardKey = mainEntity ? "m_realcard" : "o_realcard";
        String depreuseKey = mainEntity ? "m_depreuse" : "o_depreuse";
        String reasonKey = mainEntity ? "m_reason" : "o_reason";
        String changeModeKey = mainEntity ? "m_changemode" : "o_changemode";
        String deleteModeKey = mainEntity ? "m_deletemode" : "o_deletemode";
        String addModeKey = mainEntity ? "m_addmode" : "o_addmode";
        String prefixStr = mainEntity ? "m" : "o";
        String originalChg = mainEntity ? "m_originalval_chg" : "o_originalval_chg";
        // 变更项目
        List<ChangeTypeItem> changeTypeItems = getChangeTypeItemsByCache(entityName);
        // 赋值之处修改的字段名称
        String beforeFiledName = "";
        String afterFiledName = "";
        // 检查一下变更单，是否有变更项
        Boolean hasChangeItem = this.checkChangeItem(entityName, changeTypeItems);
        if (!hasChangeItem) {
            return;
        }
        // 遍历表体行
        for (int rowIndex = 0; rowIndex < model.getEntryRowCount(entityName); rowIndex++) {
            // Every row must hold a real card here.
            DynamicObject realDy = (DynamicObject) model.getValue(cardKey, rowIndex);// 获取真实卡片
            DynamicObject depreuseDy = (DynamicObject) model.getValue(depreuseKey, rowIndex);
            Object depreuseId = depreuseDy == null ? defmDepreuseId : depreuseDy.getPkValue();
            String keyStr = String.format("%s_%s", realDy.getPkValue(), depreuseId);
            // 判断是否修改了实物加行
            if (changeEntryMap.containsKey(keyStr)) {
                ChangeBillEntry changeRow = changeEntryMap.get(keyStr);
                model.setValue(reasonKey, changeRow.reason, rowIndex);// 原因
                model.setValue(changeModeKey, changeRow.changeMode, rowIndex);// 变更方式
                model.setValue(deleteModeKey, changeRow.deleteMode, rowIndex);// 减少方式
                model.setValue(addModeKey, changeRow.addMode, rowIndex);// 增加方式
                // 加载改面数据
                Collections.reverse(changeRow.fieldEntryList);

                // The stored field list was reversed in place just above, so fields are applied
                // last-stored first, and the group's list stays reversed afterwards.
                for (FieldEntry fieldEntry : changeRow.fieldEntryList) {
                    // 修改前
                    beforeFiledName = addPerfixKey(prefixStr, "bef", fieldEntry.filedName);

                    // A stored "0" goes through processBaseDataShow, which empties base-data
                    // fields and writes "0" to other fields.
                    if ("0".equals(fieldEntry.beforeValue)) {
                        processBaseDataShow(beforeFiledName, fieldEntry, rowIndex);
                    } else {
                        IDataEntityProperty propType = model.getProperty(beforeFiledName);
                        if (!(propType instanceof ItemClassProp || propType instanceof QtyProp)) {
                            model.setValue(beforeFiledName, fieldEntry.beforeValue, rowIndex);
                        }
                    }

                    // 修改后
                    afterFiledName = addPerfixKey(prefixStr, "aft", fieldEntry.filedName);
                    if ("0".equals(fieldEntry.afterValue)) {
                        processBaseDataShow(afterFiledName, fieldEntry, rowIndex);
                    } else {
                        IDataEntityProperty propType = model.getProperty(afterFiledName);
                        if (!(propType instanceof ItemClassProp || propType instanceof QtyProp)) {
                            model.setValue(afterFiledName, fieldEntry.afterValue, rowIndex);
                        }
                    }

                    // 计算“原值增减”变更项的值
                    if ("originalval".equals(fieldEntry.filedName)) {
                        String beforeValue = fieldEntry.beforeValue;
                        String afterValue = fieldEntry.afterValue;
                        BigDecimal befValue = (beforeValue == null) ? BigDecimal.ZERO : new BigDecimal(beforeValue);
                        BigDecimal aftValue = (afterValue == null) ? BigDecimal.ZERO : new BigDecimal(afterValue);
                        // Before "1000" and after "1200" store 200 in the original value change
                        // column; an absent value counts as zero.
                        model.setValue(originalChg, aftValue.subtract(befValue), rowIndex);
                    }
                }

                // 弹性域与数量字段依赖其他字段，单独再赋值一次
                for (FieldEntry fieldEntry : changeRow.fieldEntryList) {
                    // 修改前
                    beforeFiledName = addPerfixKey(prefixStr, "bef", fieldEntry.filedName);
                    IDataEntityProperty befPropType = model.getProperty(beforeFiledName);
                    if (befPropType instanceof ItemClassProp) {
                        ItemClassProp itemClassField = (ItemClassProp)befPropType;
                        String typeFieldName = itemClassField.getTypePropName();
                        Object typeFieldValue = model.getValue(typeFieldName, rowIndex);
                        if (typeFieldValue != null && !StringUtils.isEmpty(typeFieldValue.toString())) {
                            model.setValue(beforeFiledName, fieldEntry.beforeValue, rowIndex);
                        }
                    }
                    if (befPropType instanceof QtyProp) {
                        model.setValue(beforeFiledName, fieldEntry.beforeValue, rowIndex);
                    }
                    
                    // 修改后
                    afterFiledName = addPerfixKey(prefixStr, "aft", fieldEntry.filedName);
                    IDataEntityProperty aftPropType = model.getProperty(afterFiledName);
                    if (aftPropType instanceof ItemClassProp) {
                        ItemClassProp itemClassField = (ItemClassProp)aftPropType;
                        String typeFieldName = itemClassField.getTypePropName();
                        Object typeFieldValue = model.getValue(typeFieldName, rowIndex);
                        // With changeNo false and no after type, the after type is copied from the
                        // before type field, found by replacing the first "aft" in its name with
                        // "bef".
                        if (!changeNo && typeFieldValue == null) {
                            String befTypeFieldName = typeFieldName.replaceFirst("aft", "bef");
                            typeFieldValue = model.getValue(befTypeFieldName, rowIndex);
                            model.setValue(typeFieldName, typeFieldValue, rowIndex);
                        }
                        if (typeFieldValue != null && !StringUtils.isEmpty(typeFieldValue.toString())) {
                            model.setValue(afterFiledName, fieldEntry.afterValue, rowIndex);
                        }
                    }
                    if (aftPropType instanceof QtyProp) {
                        model.setValue(afterFiledName, fieldEntry.afterValue, rowIndex);
                    }
                }
            }
        }
    }

    /**
     * Shows a stored "0": a base-data property gets null and anything else gets "0". The form's
     * property list is cached per thread under "changebilledit" plus the form id, so rows of one
     * form look it up once.
     */
    private void processBaseDataShow(String showFiledName, FieldEntry fieldEntry, int rowIndex) {

        String filedName = fieldEntry.filedName;
        String formMeta = fieldEntry.formMeta;
        DataEntityPropertyCollection properties = ThreadCache.get("changebilledit" + formMeta,
                () -> EntityMetadataCache.getDataEntityType(formMeta).getProperties(), true);

        if (properties.get(filedName) instanceof BasedataProp) {
            getModel().setValue(showFiledName, null, rowIndex);
        } else {
            getModel().setValue(showFiledName, "0", rowIndex);
        }
    }

    /**
     * 初始化变更项
     */
    private void initChangeItems() {
        IDataModel model = this.getModel();
        // 变更类型
        DynamicObject changeType = (DynamicObject) model.getValue("changetype");
        // 变更项
        DynamicObjectCollection changeItems = model.getDataEntity().getDynamicObjectCollection("changeitem");

        if (changeType != null && CollectionUtils.isEmpty(changeItems)) {
            DynamicObjectCollection entries = changeType.getDynamicObjectCollection("changetypeentry");
            List<Object> changeItemsPK = new ArrayList<>(entries.size());

            for (DynamicObject entry : entries) {
                DynamicObject changeItem = entry.getDynamicObject("changeitem");
                changeItemsPK.add(changeItem.getPkValue());
            }

            this.getModel().setValue("changeitem", changeItemsPK.toArray(new Object[] {}));

            String selectFieldStr = "changeitem.id,changeitem.name,changeitem.number,changeitem.topic,issystem,masterid,name,number";
            // A cached load of the change type with its item entries supplies the number, name and
            // topic for each column.
            DynamicObject changeTypeDy =
                    BusinessDataServiceHelper.loadSingleFromCache(changeType.getPkValue(), "fa_change_type", selectFieldStr);

            List<ChangeTypeItem> mainChangeTypeItems = getChangeTypeItems(changeTypeDy, "main_changebillentry");
            this.showDyanamicEntity("main_changebillentry", mainChangeTypeItems);
            List<ChangeTypeItem> otherChangeTypeItems = getChangeTypeItems(changeTypeDy, "other_changebillentry");
            this.showDyanamicEntity("other_changebillentry", otherChangeTypeItems);
        } else if (!CollectionUtils.isEmpty(changeItems)) {
            initChangeItems(changeItems);

        } else {
            log.warn("变更单数据异常,变更项不正确");
        }
    }

    /**
     * Builds main and other item lists from the selected items, with columns like
     * "m_bef_originalval" and "o_aft_originalval", caches and draws them, and sets the other-book
     * panel: hidden without a finance-card item, shown when a non-main, non-tax book of the
     * organization has a status other than "D". With a finance-card item but no such book the
     * panel is left as it was.
     */
    private void initChangeItems(DynamicObjectCollection changeItems) {
        if (changeItems == null || changeItems.size() == 0) {
            return;
        }
        IDataModel model = this.getModel();
        List<ChangeTypeItem> mainChangeItems = new ArrayList<>();
        List<ChangeTypeItem> otherChangeItems = new ArrayList<>();
        // 是否包含财务卡片修改信息
        boolean hasFinItem = false;
        for (DynamicObject baseData : changeItems) {
            // 变更项基础资料
            DynamicObject baseItemDy = baseData.getDynamicObject("fbasedataid");
            String number = baseItemDy.getString("number");
            String topic = baseItemDy.getString("topic");
            if (!hasFinItem) {
                if ("fa_card_fin".equalsIgnoreCase(topic)) {
                    hasFinItem = true;
                }
            }

            List<String> mainFields = new ArrayList<>(2);
            String before = addPerfixKey("m", "bef", number);
            String after = addPerfixKey("m", "aft", number);
            mainFields.add(before);
            mainFields.add(after);

            List<String> otherFields = new ArrayList<>(2);
            before = addPerfixKey("o", "bef", number);
            after = addPerfixKey("o", "aft", number);
            otherFields.add(before);
            otherFields.add(after);
            ChangeTypeItem mainItem = convert2ChangeTypeItem(baseItemDy, mainFields);
            ChangeTypeItem otherItem = convert2ChangeTypeItem(baseItemDy, otherFields);

            mainChangeItems.add(mainItem);
            otherChangeItems.add(otherItem);
        }
        this.showDyanamicEntity("main_changebillentry", mainChangeItems);
        this.showDyanamicEntity("other_changebillentry", otherChangeItems);

        // Finance-card items decide the panel because real-card items get no columns in the other
        // entry.
        if (!hasFinItem) {
            AdvContainer othercontainAp = this.getView().getControl("other_advconap_info");
            othercontainAp.setCollapse(true);// 收缩折叠屏
            this.getView().setVisible(Boolean.FALSE, new String[] {"other_advconap_info"});// 隐藏其他账簿面板
        } else {
            DynamicObject org = (DynamicObject) model.getValue("org");
            if (org != null) {
                QFilter[] filters = new QFilter[] {new QFilter("org", "=", Long.valueOf(org.getLong("id"))),
                        new QFilter("ismainbook", "=", Boolean.FALSE), new QFilter("status", "!=", "D"),
                        new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", Boolean.valueOf(false))};
                boolean exists = QueryServiceHelper.exists("fa_assetbook", filters);
                if (exists) {
                    AdvContainer othercontainAp = this.getView().getControl("other_advconap_info");
                    othercontainAp.setCollapse(false);// 展开
                    this.getView().setVisible(Boolean.TRUE, new String[] {"other_advconap_info"});// 显示其他账簿面板
                }
            }
        }
    }

    /**
     * Replaces the selected items with those of the new change type; clearing the type clears
     * them, and a type that cannot be loaded leaves them alone.
     */
    private void setDefaultChangeItem(ChangeData changeData) {
        DynamicObject changeType = (DynamicObject) changeData.getNewValue();

        if (changeType == null) {
            this.getModel().setValue("changeitem", null);
            return;
        }

        String selectFieldStr = "changeitem.id,changeitem.name,changeitem.number,changeitem.topic,issystem,masterid,name,number";
        DynamicObject changeTypeDy =
                BusinessDataServiceHelper.loadSingleFromCache(changeType.getPkValue(), "fa_change_type", selectFieldStr);
        if (changeTypeDy == null) {
            return;
        }

        DynamicObjectCollection entries = changeTypeDy.getDynamicObjectCollection("changetypeentry");

        List<Object> changeItems = new ArrayList<>(entries.size());

        for (DynamicObject entry : entries) {
            DynamicObject changeItem = entry.getDynamicObject("changeitem");
            changeItems.add(changeItem.getPkValue());
        }
        this.getModel().setValue("changeitem", changeItems.toArray(new Object[] {}));
    }

    /** 初始化业务日期控制范围 */
    private void setBizDateRange() {
        DynamicObject changeType = (DynamicObject) this.getModel().getValue("changetype");
        if (FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType)) {
            DateEdit mBizDateEdit = (DateEdit) this.getView().getControl("m_bizdate");
            DateEdit oBizDateEdit = (DateEdit) this.getView().getControl("o_bizdate");
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(Long.valueOf(org.getLong("id")));
            Long curPeriodId = mainBook.getLong("curperiod");
            DynamicObject curPeriod = PeriodUtil.getPeriodDynById(curPeriodId);
            if (curPeriodId != null) {
                mBizDateEdit.setMinDate(curPeriod.getDate("begindate"));
                mBizDateEdit.setMaxDate(curPeriod.getDate("enddate"));
                oBizDateEdit.setMinDate(curPeriod.getDate("begindate"));
                oBizDateEdit.setMaxDate(curPeriod.getDate("enddate"));
            }
        }
    }

    /**
     * The new value of the multi-select field is passed straight to the column builder.
     */
    private void changeItemAction(ChangeData changeData) {
        DynamicObjectCollection changeItems = (DynamicObjectCollection) changeData.getNewValue();
        this.initChangeItems(changeItems);
    }

    /**
	 * 之前删除的行对应的真实卡片，对应的操作需要删除保存值的CLASS
	 * @param rows
	 */
	private void SetBefDeleteCardPKsCache(int[] rows){
		if(rows == null || rows.length == 0){
			return;
		}
		Set<Object> realCardIds = new HashSet<Object>();
		IDataModel model = this.getModel();
		for (int i : rows) {
			DynamicObject realCard = (DynamicObject) model.getValue("m_realcard", i);
			if(realCard != null){
				realCardIds.add(realCard.getPkValue());
			}
		}
		Set<Object> cardIds = new HashSet<Object>();
		String cardsStr =getPageCache().get("cacherealcardopration");
		if(StringUtils.isNotEmpty(cardsStr)){
			cardIds = (Set)SerializationUtils.deSerializeFromBase64(cardsStr);
		Iterator<Object> iterator = cardIds.iterator();
		while (iterator.hasNext()) {
			String operCard = iterator.next().toString();
			Object operCardId = Long.valueOf(operCard.split("_")[0]);
			if(realCardIds.contains(operCardId)){
				iterator.remove();
			}
		}
		String realCardsStr = SerializationUtils.serializeToBase64(cardIds);
		getPageCache().put("cacherealcardopration", realCardsStr);
		}
		String pkStr = SerializationUtils.serializeToBase64(realCardIds);
		getPageCache().put("cachedeleterealcardPK",pkStr);
	}
  
	/**
	 * Draws the columns and caches the item list under the entry name in both caches;
	 * getChangeTypeItemsByCache reads that entry later.
	 */
	private void showDyanamicEntity(String entityName,List<ChangeTypeItem> changeTypeItems) {
		reDrawGrid(entityName, changeTypeItems);
		String pkStr = SerializationUtils.serializeToBase64(changeTypeItems);
		getPageCache().put(entityName,pkStr);
		objLocalCache.put(entityName, changeTypeItems);

	}
	/**
	 * Groups item keys by source form across both entries, so the finance card queries can add the
	 * fa_card_fin keys to their fields.
	 */
	private Map<String, Set<String>> getAllChangeTypeItems() {
		Map<String, Set<String>> result = new HashMap<String, Set<String>>();
		List<ChangeTypeItem> mainChangeItems = getChangeTypeItemsByCache("main_changebillentry");
		List<ChangeTypeItem> otherChangeItems = getChangeTypeItemsByCache("other_changebillentry");
		for (ChangeTypeItem changeItem : mainChangeItems) {
			if (result.containsKey(changeItem.formMeta)) {
				result.get(changeItem.formMeta).add(changeItem.itemKey);
			} else {
				Set<String> items = new HashSet<String>();
				items.add(changeItem.itemKey);
				result.put(changeItem.formMeta, items);
			}
		}
		for (ChangeTypeItem changeItem : otherChangeItems) {
			if (result.containsKey(changeItem.formMeta)) {
				result.get(changeItem.formMeta).add(changeItem.itemKey);
			} else {
				Set<String> items = new HashSet<String>();
				items.add(changeItem.itemKey);
				result.put(changeItem.formMeta, items);
			}
		}
		return result;
	}
	/**
	 * objLocalCache first, then the page cache; an empty list when neither holds the entry.
	 */
	private List<ChangeTypeItem> getChangeTypeItemsByCache(String entityname) {
		List<ChangeTypeItem> changeItems = new ArrayList<ChangeTypeItem>();
		Object obj=this.objLocalCache.get(entityname);
		if(obj!=null){
			return (List<ChangeTypeItem>) obj;
		}
		String cacheObj = getPageCache().get(entityname);
		if(cacheObj == null){
			return changeItems;
		}
		changeItems = (List<ChangeTypeItem>)SerializationUtils.deSerializeFromBase64(cacheObj);
		return changeItems;
	}

	/**
	 * Builds one item per change type entry with before and after column names for the entry
	 * prefix; a null type gives an empty list.
	 */
	private List<ChangeTypeItem> getChangeTypeItems(DynamicObject changeType, String entiryName) {
		List<ChangeTypeItem> result = new ArrayList<ChangeTypeItem>();
		if (changeType == null) {
			return result;
		}

		DynamicObjectCollection changeItemDys = changeType.getDynamicObjectCollection("changetypeentry");
		String prefixStr=entiryName.equals("main_changebillentry")?"m":"o";
		for (DynamicObject itemDy : changeItemDys) {
			List<String> fields = new ArrayList<String>();
			DynamicObject baseItemDy = itemDy.getDynamicObject("changeitem");
			String number = baseItemDy.getString("number");
			String before = addPerfixKey(prefixStr,"bef",number);
			String after = addPerfixKey(prefixStr,"aft",number);
			fields.add(before);
			fields.add(after);
			ChangeTypeItem curItem = convert2ChangeTypeItem(baseItemDy, fields);
			result.add(curItem);
		}
		return result;
	}

	/**
	 * mapFields holds the before column at index 0 and the after column at index 1, an order the
	 * checkers and detail writers rely on.
	 */
	private ChangeTypeItem convert2ChangeTypeItem(DynamicObject baseItemDy, List<String> fields) {
		ChangeTypeItem changeItem = new ChangeTypeItem();
		changeItem.itemKey = baseItemDy.getString("number");
		changeItem.itemName = baseItemDy.getString("name");
		changeItem.mapFields = fields;
		changeItem.formMeta = baseItemDy.getString("topic");
		return changeItem;
	}

	/**
	 * Collects the columns to show for the entry: per item, its extra columns, then its before and
	 * after columns with localized headers built from the item name. Real-card items are skipped
	 * in the other entry. Columns are only shown here, never hidden.
	 */
	private void reDrawGrid(String entityName, List<ChangeTypeItem> changeTypeItems) {
		List<String> showFields = new ArrayList<String>();
		EntryGrid grid = this.getView().getControl(entityName);
		// 根据变更项目变更列表
		for (ChangeTypeItem item : changeTypeItems) {
			if(item.formMeta.equals("fa_card_real") && entityName.equals("other_changebillentry")){
				continue;
			}
			showExtraFields(item.itemKey, entityName, showFields);
			String beforeName = String.format(ResManager.loadKDString("变更前%1$s", "FaChangeBillChangeTypeEditPlugin_18", "fi-fa-formplugin", new Object[0]), item.itemName);
			String afterName = String.format(ResManager.loadKDString("变更后%1$s", "FaChangeBillChangeTypeEditPlugin_19", "fi-fa-formplugin", new Object[0]), item.itemName);
			grid.setColumnProperty(item.mapFields.get(0), "header", new LocaleString(beforeName));
			grid.setColumnProperty(item.mapFields.get(1), "header", new LocaleString(afterName));
			showFields.addAll(item.mapFields);
		}
		setfieldVisible(entityName, true, showFields, this.getView());
	}

	/**
	 * Adds extra columns per item. Items listed in SHOW_IS_ADJUSTDEPRE add the adjust flag and
	 * business date; originalval also adds the change mode and value change columns; assetcat adds
	 * the decrease and increase modes; entry date and use status lock the adjust column instead.
	 */
	private void showExtraFields(String itemKey, String entityName, List<String> showFields) {
		boolean mainEntity = "main_changebillentry".equals(entityName);
		boolean otherEntity = "other_changebillentry".equals(entityName);
		if (mainEntity) {
			if (Arrays.asList(SHOW_IS_ADJUSTDEPRE).contains(itemKey)) {
				addIfNotExist(showFields, "m_isadjustdepre");
				addIfNotExist(showFields, "m_bizdate");
			}
			if ("originalval".equals(itemKey)) {
				addIfNotExist(showFields, "m_changemode");
				addIfNotExist(showFields, "m_originalval_chg");
			}else if("assetcat".equals(itemKey)){
				addIfNotExist(showFields, "m_deletemode");
				addIfNotExist(showFields, "m_addmode");
			}else if("realaccountdate".equals(itemKey)||"usestatus".equals(itemKey)){
				this.getView().setEnable(false, -1, "m_isadjustdepre");
			}
		} else if (otherEntity) {
			if (Arrays.asList(SHOW_IS_ADJUSTDEPRE).contains(itemKey)) {
				addIfNotExist(showFields, "o_isadjustdepre");
				addIfNotExist(showFields, "o_bizdate");
			}
			if ("originalval".equals(itemKey)) {
				addIfNotExist(showFields, "o_changemode");
				addIfNotExist(showFields, "o_originalval_chg");
			}else if("assetcat".equals(itemKey)){
				addIfNotExist(showFields, "o_deletemode");
				addIfNotExist(showFields, "o_addmode");
			}else if("realaccountdate".equals(itemKey)||"usestatus".equals(itemKey)){
				this.getView().setEnable(false, -1, "o_isadjustdepre");
			}
		}
	}

	private void addIfNotExist(List<String> fields, String field) {
		if (!fields.contains(field)) {
			fields.add(field);
		}
	}

	/**
	 * Wraps one key in a list for the batch overload.
	 */
	public static void setfieldVisible(String entityName, Boolean vi, String key, IFormView view) {
		List<String> keyList = new ArrayList<String>();
		keyList.add(key);
		setfieldVisible(entityName, vi, keyList, view);
	}

	/**
	 * 批量遍历字段设置显示和隔藏
	 * 
	 * @param entityName
	 * @param vi
	 * @param keys
	 */
	public static void setfieldVisible(String entityName, Boolean vi, List<String> keys, IFormView view) {
		// 构建客户端需要的map类型
		List<Map<String, Object>> allfieldMap = new ArrayList<>(keys.size());
		// Each key becomes a map with "k" for the field and "vi" for the visibility, sent to the
		// grid's client "visible" method in a single call.
		for (String key : keys) {
			Map<String, Object> fieldMap = new HashMap<>();
			fieldMap.put("k", key);
			fieldMap.put("vi", vi);
			allfieldMap.add(fieldMap);
		}
		// 传入客服端的值
		Map<String, Object> fieldMaps = new HashMap<>();
		fieldMaps.put("v", allfieldMap);
		fieldMaps.put("o", "126");
		// 把fieldMap放入数组
		Object[] fieldArr = new Object[] { fieldMaps };
		// 获取执行方法的客户端代理对象
		IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
		// 执行控件的方法。方法名：visible；fieldArr:visible方法需要的参数
		clientViewProxy.invokeControlMethod(entityName, "visible", new Object[] { fieldArr });
	}

	/**
	 * 获取动态属性字段集合
	 */
	List<String> getDynamicFields(String entityName) {
		// Collects property names of the entry that contain "_bef_" or "_aft_", plus the fixed
		// flag, date and mode columns; "m_bef_originalval" qualifies and "m_realcard" does not.
		List<String> result = new ArrayList<String>();
		DynamicObjectType dyTypes = getModel().getDataEntity().getDynamicObjectCollection(entityName)
				.getDynamicObjectType();
		Set<String> keyNameSet = new HashSet<String>(4);
		keyNameSet.add("m_isadjustdepre");
		keyNameSet.add("o_isadjustdepre");
		keyNameSet.add("m_bizdate");
		keyNameSet.add("o_bizdate");
		keyNameSet.add("m_changemode");
		keyNameSet.add("m_deletemode");
		keyNameSet.add("m_addmode");
		keyNameSet.add("o_changemode");
		keyNameSet.add("o_deletemode");
		keyNameSet.add("o_addmode");
		keyNameSet.add("m_originalval_chg");
		keyNameSet.add("o_originalval_chg");
		for (IDataEntityProperty property : dyTypes.getProperties()) {
			String name = property.getName();
			String befPrefixStr=String.format("_%s_", "bef");
			String aftPrefixStr=String.format("_%s_", "aft");
			if (name.contains(befPrefixStr)||name.contains(aftPrefixStr)||keyNameSet.contains(name)) {
				result.add(name);
			}
		}
		return result;
	}
 
	/**
	 * 设置变更明细
	 */
	private void setAllChangeFieldDetail() {
		IDataModel model = getModel();
		model.deleteEntryData("fieldentry");
		model.deleteEntryData("realentry");
		setChangeFieldDetail("main_changebillentry");
		setChangeFieldDetail("other_changebillentry");
		setRealCardDetailByEntry();
	}
	private void setChangeFieldDetail(String entityName) {
		IDataModel model = getModel();
		int rowCount = model.getEntryRowCount(entityName);
		if (rowCount == 0) {
			return;
		}
		setChangeFieldDetailByEntry(entityName);
	}

	/**
	 * 根据主实体或附实体设置明细
	 * 
	 * @param entityName
	 */
	private void setChangeFieldDetailByEntry(String entityName) {
		// 根据变更类型添加变更项
		IDataModel model = getModel();
		// Writes one fieldentry row per changed item per entry row, storing the field as
		// "form.item" and the values as text. Under the workload change type an accumulated
		// depreciation item is written even when unchanged.
		DynamicObject changeType = (DynamicObject) model.getValue("changetype");
		boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType);
		String changeNo = this.getPageCache().get("changeNo");
		boolean mainEntity = "main_changebillentry".equals(entityName);
		String cardKey = mainEntity ? "m_realcard" : "o_realcard";
		String finKey = mainEntity ? "m_fincard" : "o_fincard";
		String reasonKey = mainEntity ? "m_reason" : "o_reason";
		String depreuseKey = mainEntity ? "m_depreuse" : "o_depreuse";
		String changeModeKey = mainEntity ? "m_changemode" : "o_changemode";
		String deleteModeKey = mainEntity ? "m_deletemode" : "o_deletemode";
		String addModeKey = mainEntity ? "m_addmode" : "o_addmode";
		List<ChangeTypeItem> changeTypeItems = getChangeTypeItemsByCache(entityName);
		List<AssetBook>curAssetBook=getAssetBookByEntity(entityName);
		Map<Long, AssetBook> assetBookMap = new HashMap<Long,AssetBook>(curAssetBook.size());
		// Books of this entry keyed by id; a row whose finance card belongs to another book is
		// skipped entirely below.
		for(AssetBook assetBook:curAssetBook)
		assetBookMap.put(Long.parseLong(assetBook.assetBookId), assetBook);
		Map<Long,DynamicObject> finId2AftWorkloadUnitMap = getFinId2AftWorkloadUnitMap(entityName);
		model.beginInit();
		for (DynamicObject dy : model.getEntryEntity(entityName)) {
			if (dy.getDynamicObject(cardKey) == null) {
				continue;
			}
			Long realCardId = dy.getDynamicObject(cardKey).getLong("id");
			Object assetnumber = dy.getDynamicObject(cardKey).get("number");
			Long baseCurrencyId = 0L;
			Long finCardId = 0L;
			Long currencyId = 0L;
			Long depreuseId = dy.getDynamicObject(depreuseKey) == null ? 0L : dy.getDynamicObject(depreuseKey).getLong("id");
			boolean isAdjustDepre = false;
			String bizdate="";
			DynamicObject aftWorkloadUnitDy = null;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			if (mainEntity) {
				isAdjustDepre = dy.getBoolean("m_isadjustdepre");
				Date date=dy.getDate("m_bizdate");
				bizdate=date!=null?sdf.format(date):"";
			} else if ("other_changebillentry".equals(entityName)) {
				isAdjustDepre = dy.getBoolean("o_isadjustdepre");
				Date date=dy.getDate("o_bizdate");
				bizdate=date!=null?sdf.format(date):"";
			} else {
				log.info("无匹配值： entityName ： "+entityName);
			}
			DynamicObject finDy = dy.getDynamicObject(finKey);
			if (finDy != null) {
				Long assetbookId=finDy.getDynamicObject("assetbook").getLong("id");
				if(!assetBookMap.containsKey(assetbookId))continue;
				baseCurrencyId = Long.parseLong(assetBookMap.get(assetbookId).basecurrent);
				finCardId = finDy.getLong("id");
				currencyId = finDy.getDynamicObject("currency").getLong("id");
				// 缓存是否重新计提折旧标识及业务日期
				this.getPageCache().put(String.valueOf(finCardId), isAdjustDepre ? "1" : "0");
				this.getPageCache().put(finCardId+"_date", bizdate);
				aftWorkloadUnitDy = finId2AftWorkloadUnitMap.get(finCardId);
			}
			String reason = dy.getString(reasonKey);
			DynamicObject changeMode = dy.getDynamicObject(changeModeKey);
			DynamicObject deleteMode = dy.getDynamicObject(deleteModeKey);
			DynamicObject addMode = dy.getDynamicObject(addModeKey);
			for (ChangeTypeItem changeTypeItem : changeTypeItems) {
				if(changeTypeItem.formMeta.equals("fa_card_real") && entityName.equals("other_changebillentry")){
					continue;
				}
				String befProperty = changeTypeItem.mapFields.get(0);
				Object beforeValue = FaUtils.getValueFromDy(dy, befProperty);
				String aftProperty = changeTypeItem.mapFields.get(1);
				Object afterValue = FaUtils.getValueFromDy(dy, aftProperty);
				Boolean changeStatus = FaBizUtils.checkChangeStatus(beforeValue, afterValue, Boolean.parseBoolean(changeNo));
				// 未变更的字段跳过，工作量法下的计提折旧金额除外
				if (!changeStatus && (!isSysPreDepreMethod4Workload || !"depredamount".equals(changeTypeItem.itemKey))) {
					continue;
				}
				if (aftWorkloadUnitDy != null
						&& ("preusingamount".equals(changeTypeItem.itemKey) || "depredamount".equals(changeTypeItem.itemKey))) {
					// 按照工作量原值摊销，且变更字段为预计使用量、计提折旧金额时，变更后精度根据变更后工作量单位精度精确
					int unitPrecision = aftWorkloadUnitDy.getInt("precision");
					// After amounts of usage and accumulated depreciation are rounded half up to
					// the after workload unit's precision: 12.3456 with precision 2 becomes 12.35.
					afterValue = ((BigDecimal) afterValue).setScale(unitPrecision, BigDecimal.ROUND_HALF_UP);
				}
				if (beforeValue instanceof BigDecimal) {
					// Decimals are stored with toPlainString, so 1E+3 is stored as "1000".
					beforeValue = ((BigDecimal) beforeValue).toPlainString();
				}
				if (afterValue instanceof BigDecimal) {
					afterValue = ((BigDecimal) afterValue).toPlainString();
				}
				int rowIndex = model.createNewEntryRow("fieldentry");
				model.setValue("realcard1", realCardId, rowIndex);
				model.setValue("assetnumber", assetnumber, rowIndex);
				model.setValue("fincard1", finCardId, rowIndex);
				model.setValue("currency1", currencyId, rowIndex);
				model.setValue("basecurrency1", baseCurrencyId, rowIndex);
				model.setValue("depreuse1", depreuseId, rowIndex);
				// For example "fa_card_fin.originalval", which getFieldEntry splits again when the
				// bill is loaded.
				String fieldStr = String.format("%s.%s", changeTypeItem.formMeta, changeTypeItem.itemKey);
				model.setValue("field", fieldStr, rowIndex);
				model.setValue("beforevalue", beforeValue, rowIndex);
				model.setValue("aftervalue", afterValue, rowIndex);
				model.setValue("reason", reason, rowIndex);
				model.setValue("isadjustdepre1", isAdjustDepre ? "1" : "0", rowIndex);
				model.setValue("bizdate1", StringUtils.isEmpty(bizdate) ? "" : bizdate, rowIndex);
				model.setValue("changemode", changeMode, rowIndex);
				model.setValue("deletemode", deleteMode, rowIndex);
				model.setValue("addmode", addMode, rowIndex);
			}
		}
		model.endInit();
		this.getView().updateView("fieldentry");
	}
 
	/**
	 * For the workload change type only, maps each row's finance card id to the row's after
	 * workload unit; other types get an empty map, so no rounding happens.
	 */
	private Map<Long, DynamicObject> getFinId2AftWorkloadUnitMap(String entryName) {
		Map<Long, DynamicObject> finId2AftWorkloadUnitMap = new HashMap<Long, DynamicObject>(16);
		boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload((DynamicObject) this.getModel().getValue("changetype"));
		if (!isSysPreDepreMethod4Workload) {
			return finId2AftWorkloadUnitMap;
		}
		String finKey = "main_changebillentry".equals(entryName) ? "m_fincard" : "o_fincard";
		String aftWorkloadUnitKey = "main_changebillentry".equals(entryName) ? "m_aft_workloadunit" : "o_aft_workloadunit";
		for (DynamicObject dy : this.getModel().getEntryEntity(entryName)) {
			DynamicObject finDy = dy.getDynamicObject(finKey);
			DynamicObject aftWorkloadUnitDy = dy.getDynamicObject(aftWorkloadUnitKey);
			if (finDy != null && aftWorkloadUnitDy != null) {
				finId2AftWorkloadUnitMap.put(finDy.getLong("id"), aftWorkloadUnitDy);
			}
		}
		return finId2AftWorkloadUnitMap;
	}


    /**
     * Rebuilds realentry and its finance rows. Without any finance card, each main-entry card gets
     * one realentry row. Otherwise each card number gets one realentry row, with a finance row for
     * each finance card whose use appears in fieldentry for that card, carrying its currency, use,
     * cached adjust flag ("1" means true) and cached date.
     */
    private void setRealCardDetailByEntry() {
        IDataModel model = this.getModel();
        Map<String, Long> number2RealIdMap = new HashMap<>();
        Long orgId = (Long) model.getValue("org_id");

        Map<String, List<DynamicObject>> changeCardMap = getAllReal2FinMap(orgId, number2RealIdMap);
        model.beginInit();
        if (changeCardMap.size() == 0) {
            Set<Object> realCardIds = getReadCardIDByEntity("main_changebillentry", null);
            for (Object realCardId : realCardIds) {
                int rRowIndex = model.createNewEntryRow("realentry");
                model.setEntryCurrentRowIndex("realentry", rRowIndex);
                model.setValue("realcard", realCardId, rRowIndex);
            }
        } else {
            // 整合前台已选择的真实卡片和账簿
            Map<Long, Set<Long>> realCardAndDepre = new HashMap<>();
            DynamicObjectCollection fields = model.getEntryEntity("fieldentry");
            for (DynamicObject field : fields) {
                long realCardId = field.getDynamicObject("realcard1").getLong("id");
                // Every field row is expected to hold a real card and a use here.
                long depreuseId = field.getDynamicObject("depreuse1").getLong("id");
                if (realCardAndDepre.containsKey(realCardId)) {
                    Set<Long> depreuseSet = realCardAndDepre.get(realCardId);
                    depreuseSet.add(depreuseId);
                    realCardAndDepre.put(realCardId, depreuseSet);
                } else {
                    Set<Long> depreuseSet = new HashSet<>();
                    depreuseSet.add(depreuseId);
                    realCardAndDepre.put(realCardId, depreuseSet);
                }
            }

            for (Map.Entry<String, List<DynamicObject>> realMap : changeCardMap.entrySet()) {
                String number = realMap.getKey();
                // 设置真实卡片
                int rRowIndex = model.createNewEntryRow("realentry");
                model.setEntryCurrentRowIndex("realentry", rRowIndex);
                model.setValue("realcard", number2RealIdMap.get(number), rRowIndex);
                for (DynamicObject finDy : realMap.getValue()) {
                    Long deperuseId = finDy.getDynamicObject("depreuse").getLong("id");
                    Long realCardId = number2RealIdMap.get(number);
                    Set<Long> depreuseSet = realCardAndDepre.get(realCardId);
                    if (depreuseSet == null || !depreuseSet.contains(deperuseId)) {
                        continue;
                    }
                    Long currencyId = finDy.getDynamicObject("assetbook").getDynamicObject("basecurrency").getLong("id");
                    // 读取页面缓存中当前卡片的未来适用
                    String iAdjust = this.getPageCache().get(String.valueOf(finDy.getLong("id")));
                    boolean isAdjustDepre = "1".equals(iAdjust);
                    String date = this.getPageCache().get(finDy.getLong("id") + "_date");
                    int fRowIndex = model.createNewEntryRow("finentry");
                    // The trailing index puts the finance row under the realentry row just
                    // created.
                    model.setValue("fincard", finDy.getPkValue(), fRowIndex, rRowIndex);
                    // 设置币别
                    model.setValue("currency", currencyId, fRowIndex, rRowIndex);
                    // 设置会计账簿信息
                    model.setValue("depreuse", deperuseId, fRowIndex, rRowIndex);
                    // 未来适用
                    model.setValue("isadjustdepre", isAdjustDepre, fRowIndex, rRowIndex);
                    // A finance card with no cached date gets no business date.
                    if (date != null) {
                        model.setValue("bizdate", date, fRowIndex, rRowIndex);
                    }
                }
            }
        }
        model.endInit();
        this.getView().updateView("realentry");
        this.getView().updateView("finentry");
    }

    /**
     * Groups finance cards by card number; number2RealIdMap is filled as a side effect so callers
     * can map each number back to a card id.
     */
    Map<String, List<DynamicObject>> getAllReal2FinMap(Long orgId, Map<String, Long> number2RealIdMap) {
        Map<String, List<DynamicObject>> result = new HashMap<>();
        Map<String, DynamicObject> finMap = getFinCardByReal(orgId, number2RealIdMap);
        for (Map.Entry<String, DynamicObject> entry : finMap.entrySet()) {
            DynamicObject fin = entry.getValue();
            String number = fin.getString("number");
            List<DynamicObject> finList = result.get(number);
            if (finList == null) {
                finList = new ArrayList<DynamicObject>(3);
                result.put(number, finList);
            }
            finList.add(entry.getValue());
        }
        return result;
    }

    /**
     * Strips the entry's before or after prefix: "m_bef_originalval" for the main entry with
     * isbefore true gives "originalval"; a name without that prefix comes back unchanged.
     */
    String getPropertyName(String entityName, String fieldName, Boolean isbefore) {
        String result = fieldName;
        String prefixStr = entityName.equals("main_changebillentry") ? "m" : "o";
        String beffixStr = isbefore ? "bef" : "aft";
        String fixStr = String.format("%s_%s_", prefixStr, beffixStr);
        int pos = fieldName.indexOf(fixStr);
        if (pos > -1) {
            result = fieldName.substring(fixStr.length());
        }
        return result;
    }

    /**
     * Linear search of the object's properties by exact name; null when absent.
     */
    private IDataEntityProperty getPropertyType(DynamicObject dy, String propertyName) {
        DataEntityPropertyCollection propertys = dy.getDataEntityType().getProperties();
        for (IDataEntityProperty property : propertys) {
            String name = property.getName();
            if (name.equals(propertyName)) {
                return property;
            }
        }
        return null;
    }

    /**
     * 查询指定实物卡片集合实物卡片
     *
     * @param realCardPKSet 实物卡片ID集合
     */
    public Map<String, DynamicObject> queryRealCards(List<Long> realCardPKSet) {
        Set<Long> realCardPKTemp = new HashSet<>();
        int i = 0;
        Map<String, DynamicObject> realCardMap = new HashMap<>();
        for (Long realCardPK : realCardPKSet) {
            if (i == BATCH_SELECT_NUM) {
                DynamicObject[] realCards = BusinessDataServiceHelper.load(realCardPKTemp.toArray(),
                        EntityMetadataCache.getDataEntityType("fa_card_real"));
                for (DynamicObject realCard : realCards) {
                    String realCardId = realCard.getPkValue().toString();
                    realCardMap.put(realCardId, realCard);
                }
                realCardPKTemp = new HashSet<>();
                realCardPKTemp.add(realCardPK);
                i = 1;
            } else {
                realCardPKTemp.add(realCardPK);
                i++;
            }

        }
        if (realCardPKTemp.size() > 0) {
            DynamicObject[] realCards = BusinessDataServiceHelper.load(realCardPKTemp.toArray(),
                    EntityMetadataCache.getDataEntityType("fa_card_real"));
            for (DynamicObject realCard : realCards) {
                String realCardId = realCard.getPkValue().toString();
                realCardMap.put(realCardId, realCard);
            }
        }

        return realCardMap;
    }

    /**
     * Same batching, but loads the base-data shape of m_realcard so the objects fit the entry's
     * card fields; keyed by id string.
     */
    public Map<String, DynamicObject> queryRefRealBaseCards(List<Long> realCardPKSet) {
        Set<Long> realCardPKTemp = new HashSet<>();
        int i = 0;
        Map<String, DynamicObject> refRealBaseCardsMap = new HashMap<>();
        BasedataProp realBaseProp = (BasedataProp) this.getModel().getProperty("m_realcard");
        DynamicObjectType realBaseDt = realBaseProp.getComplexType(realBaseProp.getBaseEntityId());
        for (Long realCardPK : realCardPKSet) {
            if (i == BATCH_SELECT_NUM) {
                DynamicObject[] refRealBaseCards = BusinessDataServiceHelper.load(realCardPKTemp.toArray(),
                        realBaseDt);
                for (DynamicObject dobj : refRealBaseCards) {
                    refRealBaseCardsMap.put(dobj.getString("id"), dobj);
                }
                realCardPKTemp = new HashSet<>();
                realCardPKTemp.add(realCardPK);
                i = 1;
            } else {
                realCardPKTemp.add(realCardPK);
                i++;
            }
        }
        if (realCardPKTemp.size() > 0) {
            DynamicObject[] refRealBaseCards = BusinessDataServiceHelper.load(realCardPKTemp.toArray(), realBaseDt);
            for (DynamicObject dobj : refRealBaseCards) {
                refRealBaseCardsMap.put(dobj.getString("id"), dobj);
            }
        }

        return refRealBaseCardsMap;
    }

    /**
     * Loads finance cards in the m_fincard base-data shape, batching the ids of the map values,
     * and keys them by card number and use id.
     */
    public Map<String, DynamicObject> queryRefFinBaseCards(Map<String, DynamicObject> finCardsMap) {
        Set<Long> finCardPKTemp = new HashSet<>();
        int i = 0;
        Map<String, DynamicObject> refFinBaseCardsMap = new HashMap<>();
        BasedataProp finBaseProp = (BasedataProp) this.getModel().getProperty("m_fincard");
        DynamicObjectType finBaseDt = finBaseProp.getComplexType(finBaseProp.getBaseEntityId());
        for (Map.Entry<String, DynamicObject> finCard : finCardsMap.entrySet()) {
            if (i == BATCH_SELECT_NUM) {
                DynamicObject[] refFinBaseCards = BusinessDataServiceHelper.load(finCardPKTemp.toArray(), finBaseDt);
                for (DynamicObject dobj : refFinBaseCards) {
                    String readCardNumber = dobj.getString("number");
                    String depreuseStr = dobj.getDynamicObject("depreuse").getPkValue().toString();
                    String keyStr = String.format("%s_%s", readCardNumber, depreuseStr);
                    refFinBaseCardsMap.put(keyStr, dobj);
                }
                finCardPKTemp = new HashSet<>();
                finCardPKTemp.add(finCard.getValue().getLong("id"));
                i = 1;
            } else {
                finCardPKTemp.add(finCard.getValue().getLong("id"));
                i++;
            }
        }
        if (finCardPKTemp.size() > 0) {
            DynamicObject[] refFinBaseCards = BusinessDataServiceHelper.load(finCardPKTemp.toArray(), finBaseDt);
            for (DynamicObject dobj : refFinBaseCards) {
                String readCardNumber = dobj.getString("number");
                String depreuseStr = dobj.getDynamicObject("depreuse").getPkValue().toString();
                String keyStr = String.format("%s_%s", readCardNumber, depreuseStr);
                refFinBaseCardsMap.put(keyStr, dobj);
            }
        }

        return refFinBaseCardsMap;
    }



    /**
     * Queries finance cards for the cards in the organization, adding every fa_card_fin item key
     * to the query fields, and keys them by card number and use id; a later card with the same key
     * replaces the earlier one.
     */
    Map<String, DynamicObject> getFinCardByReal(Long orgId, Set<Object> realCards, Map<String, Long> number2RealIdMap) {
        // 需要制定查询的字段
        Set<String> fieldSet = new HashSet<>();
        Map<String, Set<String>> changeItems = getAllChangeTypeItems();
        if (changeItems != null && changeItems.get("fa_card_fin") != null) {
            fieldSet.addAll(changeItems.get("fa_card_fin"));
        }
        List<DynamicObject> finCardLst = FaUtils.queryFinCardList(realCards, fieldSet, number2RealIdMap, orgId);
        Map<String, DynamicObject> finCardMap = new HashMap<>(finCardLst.size());
        for (DynamicObject finCard : finCardLst) {
            String readCardNumber = finCard.getString("number");
            String depreuseStr = finCard.getDynamicObject("depreuse").getPkValue().toString();
            String keyStr = String.format("%s_%s", readCardNumber, depreuseStr);
            finCardMap.put(keyStr, finCard);
        }
        return finCardMap;
    }

    /**
     * 查询指定实物卡片、有效账簿的指定期间财务卡片
     *
     * @param realCardIDs     实物卡片ID集合
     * @param realCardsMap    实物卡片Map集合
     * @param cardAndDepeuses 为空时缓存其他明细的有效账簿
     */
    Map<String, DynamicObject> getFinCardByReal_optimize(List<Long> realCardIDs, Map<String, DynamicObject> realCardsMap, List<Object> cardAndDepeuses) {
        // 需要制定查询的字段
        Set<String> fieldSet = new HashSet<>();
        Map<String, Set<String>> changeItems = getAllChangeTypeItems();
        if (changeItems != null && changeItems.get("fa_card_fin") != null) {
            fieldSet.addAll(changeItems.get("fa_card_fin"));
        }
        // When no pairs are given, abandoned other books are removed from the cached list itself,
        // so later lookups in this plugin instance also skip them.
        if (cardAndDepeuses == null) {
            //把其他明细账簿的所有有效账簿缓存下来
            List<AssetBook> oAssetBooks = getAssetBookByEntity("other_changebillentry");
            oAssetBooks.removeIf(v -> v.isAbandon);
            objLocalCache.put("cacheotherassetbook", oAssetBooks);
        }
        // First pass: finance cards matching each book's current period.
        List<AssetBook> allAssetBooks = getAssetBookFromCache();
        List<DynamicObject> finCardLst = queryFinCardList_optimize(realCardIDs, fieldSet, allAssetBooks);
        Map<String, DynamicObject> finCardMap = new HashMap<>(finCardLst.size());
        for (DynamicObject finCard : finCardLst) {
            String number = finCard.getString("number");
            String depreuseStr = finCard.getDynamicObject("depreuse").getPkValue().toString();
            String keyStr = String.format("%s_%s", number, depreuseStr);
            finCardMap.put(keyStr, finCard);
        }

        Set<String> finCardMapKeys = finCardMap.keySet();
        // 循环判断所有的会计账簿
        for (AssetBook book : allAssetBooks) {
            Map<String, String> number2RealIdMap = new HashMap<>();
            for (Long realCardID : realCardIDs) {
                // Every card id must be present in realCardsMap.
                DynamicObject realDy = realCardsMap.get(realCardID + "");
                if (!finCardMapKeys.contains(realDy.getString("number") + "_" + book.depreuse)) {
                    number2RealIdMap.put(realDy.getString("number"), realCardID + "");
                }
            }
            if (number2RealIdMap.size() == 0) {
                continue;
            }

            Set<String> fieldSet2 = new HashSet<>(FaUtils.getFinCommonQueryField());
            if (fieldSet != null) {
                fieldSet2.addAll(fieldSet);
            }
            String selector = String.join(",", fieldSet2);
            // 获取指定期间的财务卡片记录ID
            SqlBuilder queryNewFinIdSql = new SqlBuilder();
            queryNewFinIdSql.append("SELECT fid ");
            queryNewFinIdSql.append("FROM t_fa_card_fin WHERE ");
            queryNewFinIdSql.appendIn("fnumber", number2RealIdMap.keySet().toArray());
            queryNewFinIdSql.append("and fdepreuseid = ?", Long.valueOf(book.depreuse));
            queryNewFinIdSql.append("and forg = ?", Long.valueOf(book.orgId));
            queryNewFinIdSql.append("and fendperiodid = ?", 99999999999L);

            List<Long> newFinIds = new ArrayList<>(number2RealIdMap.size());
            // The data set is closed by try-with-resources.
            try (DataSet dsFins = DB.queryDataSet("getFinCardByReal_queryNewFinIdSql", new DBRoute("fa"), queryNewFinIdSql);) {
                for (Row fin : dsFins) {
                    Long finId = fin.getLong("fid");
                    newFinIds.add(finId);
                }
            }

            // 取指定会计账簿的财务卡片
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", newFinIds)};
            DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, null);
            for (DynamicObject finCard : finCards) {
                String number = finCard.getString("number");
                String depreuseStr = finCard.getDynamicObject("depreuse").getPkValue().toString();
                String keyStr = String.format("%s_%s", number, depreuseStr);
                finCardMap.put(keyStr, finCard);
            }
        }
        return finCardMap;
    }

    /**
     * 按主明细和其他明细中的真实卡片查询财务卡片
     *
     * @param orgId
     * @param number2RealIdMap
     */
    Map<String, DynamicObject> getFinCardByReal(Long orgId, Map<String, Long> number2RealIdMap) {
        Map<String, DynamicObject> result = new HashMap<>();
        // 获取所有的真实卡片ID
        Set<Object> realCardIds = new HashSet<>();
        Set<Object> mRealCardIds = getReadCardIDByEntity("main_changebillentry", number2RealIdMap);
        Set<Object> oRealCardIds = getReadCardIDByEntity("other_changebillentry", number2RealIdMap);
        realCardIds.addAll(mRealCardIds);
        realCardIds.addAll(oRealCardIds);
        result = getFinCardByReal(orgId, realCardIds, number2RealIdMap);
        return result;
    }

    /**
     * Joins with underscores: ("m", "bef", "originalval") gives "m_bef_originalval".
     */
    String addPerfixKey(String perfix, String key, String pos) {
        return String.format("%s_%s_%s", perfix, key, pos);
    }

    /**
     * Collects the primary keys of non-empty cards in the entry and, when a map is given, records
     * each card number with its id.
     */
    Set<Object> getReadCardIDByEntity(String entityName, Map<String, Long> number2RealIdMap) {
        IDataModel model = this.getModel();
        Set<Object> realCardIds = new HashSet<>();
        String cardKey = "main_changebillentry".equals(entityName) ? "m_realcard" : "o_realcard";
        int rowcount = model.getEntryRowCount(entityName);
        for (int i = 0; i < rowcount; i++) {
            DynamicObject realCard = (DynamicObject) model.getValue(cardKey, i);
            if (realCard != null) {
                realCardIds.add(realCard.getPkValue());
                if (number2RealIdMap != null) {
                    // 记录每个真实卡片对应的键值关系
                    number2RealIdMap.put(realCard.getString("number"), realCard.getLong("id"));
                }
            }
        }
        return realCardIds;
    }

    /**
     * 判断是否使用状态变更（fa_card_real）
     */
    private boolean isUseStatusChange() {
        IDataModel model = this.getModel();
        MulBasedataDynamicObjectCollection changeItems = (MulBasedataDynamicObjectCollection) model
                .getValue("changeitem");
        if (changeItems == null || changeItems.isEmpty()) {
            log.info("判断是否使用状态变更 -> 变更项为空，返回默认值false");
            return false;
        }

        for (DynamicObject row : changeItems) {
            DynamicObject item = row.getDynamicObject("fbasedataid");
            String topic = item.getString("topic");
            String number = item.getString("number");
            if ("fa_card_real".equals(topic) && "usestatus".equals(number)) {
                return true;
            }
        }
        log.info("判断是否使用状态变更 -> 不包含使用状态变更，返回默认值false");
        return false;
    }

    /**
     * 获取未来适用默认值
     *
     * @param isAdjustDepreKey
     */
    private boolean getAdjustDepreDefaultValue(String isAdjustDepreKey) {
        MulBasedataDynamicObjectCollection changeItems = (MulBasedataDynamicObjectCollection) getModel()
                .getValue("changeitem");
        if (changeItems == null || changeItems.isEmpty()) {
            log.info("获取未来适用默认值 -> 冗余的变更项为空，返回默认值：false");
            return false;
        }

        List<String> changeItemNumber = new ArrayList<>(changeItems.size());
        for (DynamicObject row : changeItems) {
            DynamicObject item = row.getDynamicObject("fbasedataid");
            String topic = item.getString("topic");
            String number = item.getString("number");
            changeItemNumber.add(Fa.dot(topic, number));
        }

        boolean enableModify = FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.containsAll(changeItemNumber);
        if (!enableModify) {
            log.info(String.format(
                    "获取未来适用默认值 -> 拿到的可变更项（%s）不允许修改“未来适用”，返回默认值：false",
                    changeItemNumber));
            return false;
        }

        BooleanProp isAdjustDepreProp = (BooleanProp) this.getModel().getDataEntityType().getAllFields().get(isAdjustDepreKey);
        if (isAdjustDepreProp == null) {
            log.error(String.format("获取未来适用默认值 -> 变更单元数据实体中，未获取到字段：%s，返回默认值：false", isAdjustDepreKey));
            return false;
        }
        return (Boolean) isAdjustDepreProp.getDefValue();
    }

    /**
     * 查询指定实物卡片、有效账簿的指定期间财务卡片
     */
    public static List<DynamicObject> queryFinCardList_optimize(List<Long> realCardPKSet, Set<String> curstoms, List<AssetBook> allAssetBooks) {
        Set<String> fieldSet = new HashSet<>(FaUtils.getFinCommonQueryField());
        if (curstoms != null) {
            fieldSet.addAll(curstoms);
        }

        Map<String, AssetBook> bookMap = new HashMap<>(2);
        for (AssetBook assetBook : allAssetBooks) {
            // Books are keyed by id string to match the text form of each card's assetbook_id.
            bookMap.put(assetBook.assetBookId + "", assetBook);
        }
        String selector = String.join(",", fieldSet);
        List<DynamicObject> reFinCards = new ArrayList<>(realCardPKSet.size());

        Set<Long> realCardPKTemp = new HashSet<>();
        int i = 0;
        for (Long realCardPK : realCardPKSet) {
            if (i == BATCH_SELECT_NUM) {
                QFilter[] filters = new QFilter("realcardmasterid", "in", realCardPKTemp).toArray();
                DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, null);
                for (DynamicObject fincard : finCards) {
                    AssetBook assetBook = bookMap.get(fincard.get("assetbook_id") + "");
                    if (assetBook != null) {
                        // 过滤出符合当前期间的财务卡片
                        Boolean isright = FaUtils.filterFinCards(assetBook.curPeriod, fincard);
                        if (isright) {
                            reFinCards.add(fincard);
                        }
                    }
                }
                realCardPKTemp = new HashSet<>();
                realCardPKTemp.add(realCardPK);
                i = 1;
            } else {
                realCardPKTemp.add(realCardPK);
                i++;
            }

        }
        if (realCardPKTemp.size() > 0) {
            QFilter[] filters = new QFilter("realcardmasterid", "in", realCardPKTemp).toArray();
            DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, null);
            for (DynamicObject fincard : finCards) {
                AssetBook assetBook = bookMap.get(fincard.get("assetbook_id") + "");
                if (assetBook != null) {
                    // 过滤出符合当前期间的财务卡片
                    Boolean isright = FaUtils.filterFinCards(assetBook.curPeriod, fincard);
                    if (isright) {
                        reFinCards.add(fincard);
                    }
                }
            }
        }
        return reFinCards;
    }
}

package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.utils.FaF7CostCenterUtils;
import kd.fi.fa.utils.FaF7DeptUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Edit plugin for the asset change bill. It keeps a main-business entry (prefix "m") and an
 * other-business entry (prefix "o") whose fields pair before ("bef") and after ("aft") values.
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
    private static final String[] ARRAY_KEY_M_CHG_FIELDS = new String[]{"m_leasedebtorigin_chg", "m_leasedebtpresent_chg", "m_noconfirmfincost_chg"};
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
    private static final String[] SHOW_IS_ADJUSTDEPRE = {"preusingamount", "depremethod", "originalval",
            "preresidualval", "realaccountdate", "usestatus"};
    private static final String[] CAN_IS_ADJUSTDEPRE = {"preusingamount", "depremethod", "originalval",
            "preresidualval", "realaccountdate", "usestatus"};
    // 实物卡片的字段
    private static final String[] REALFIELDARR = new String[]{"id", "usestatus", "headusedept", "headuseperson",
            "storeplace", "isstoraged", "realaccountdate", "assetcat"};
    public static final String CHANG_TYPE_USESTATUS = "005";
    private final Map<String, Object> objLocalCache = new HashMap<>();
    private static final int BATCH_SELECT_NUM = 999;
    private static final String CHANGE_MAP_CACHE = "change_map_cache";
    long curTime = 0L;
    private static final List<String> AFT_FIN_CARRY_FIELDS = Arrays.asList("m_aft_originalval",
            "m_aft_preresidualval", "o_aft_originalval", "o_aft_preresidualval", "m_aft_preusingamount",
            "o_aft_preusingamount", "m_aft_depredamount", "o_aft_depredamount");
    private static final String GET_ADJUSTDEPRE_DEFAULTVALUE = "getAdjustDepreDefaultValue";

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
        // The org used to filter cost centers is the one read when the listeners are registered.
        inCostCenter.addBeforeF7SelectListener(evt -> FaF7CostCenterUtils.beforeCostCenterSelect(evt, org));
    }

    private void registerDept(DynamicObject org, String deptField) {
        BasedataEdit inUserDept = this.getControl(deptField);
        inUserDept.addBeforeF7SelectListener(evt -> {

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_MAIN_CHANGEBILL_ENTITY);
            // The row being edited comes from the main entry. Departments are filtered by the org
            // and by the asset unit of that row's real card.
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

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setInitValue();
        // The main book's current period is cached both for new bills and again on every data
        // bind.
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
        // Records the start time of this bind.
        curTime = System.currentTimeMillis();
        super.afterBindData(e);

        IDataModel model = this.getModel();

        setMainBookCurPeriodCache();

        String sourceType = (String) model.getDataEntity().getString("sourcetype");
        // Bills of source type "3" cannot have rows added to or deleted from either entry.
        if ("3".equals(sourceType)) {
            getView().setEnable(false, KEY_MAIN_ADD_ROW);
            getView().setEnable(false, "main_deleterow");
            getView().setEnable(false, "advconbaritemap1");
            getView().setEnable(false, "other_deleterow");
            getView().setEnable(false, "advconbaritemap11");

            long createTime = ((Date) model.getValue("createtime")).getTime();
            long modifyTime = ((Date) model.getValue("modifytime")).getTime();
            // A bill whose modify time still equals its create time has never been edited since it
            // was generated. That flag is cached as a string under GET_ADJUSTDEPRE_DEFAULTVALUE.
            boolean botpPush = modifyTime == createTime;
            getView().getPageCache().put(GET_ADJUSTDEPRE_DEFAULTVALUE, String.valueOf(botpPush));
        }

        DynamicObject org = (DynamicObject) model.getValue("org");
        List<Long> orgIdList = new ArrayList<>(1);
        if (org != null) {
            setCacheAssetBook((long) org.getLong("id"));
            orgIdList.add(org.getLong("id"));
        }
        Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList);
        // With no org selected, the change-empty parameter is treated as off. The result is cached
        // as a string and read back by setVal4UsufructAssetsChg.
        boolean changeNo = org != null ? (Boolean) changeEmptyParam.get(org.getLong("id")) : false;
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
            loadReal2Entity();
            setVisible4UsufructAssetsChg(true);
            // A saved bill always ends with the default-value flag set to false, overriding the
            // value cached for source type "3" above.
            getView().getPageCache().put(GET_ADJUSTDEPRE_DEFAULTVALUE, Boolean.FALSE.toString());
        }

        // 缓存变更类型映射中的卡片变动项目
        DynamicObjectCollection changeItemMaps = QueryServiceHelper.query("fa_change_map",
                "id,leasechgitem,cardchgitem", new QFilter[0]);
        // Page cache holds only strings, so the set of mapped card change items is serialized to
        // Base64 before it is stored.
        Set<Object> cardChangeMapItems = (Set<Object>) changeItemMaps.stream().map(t -> t.get("cardchgitem"))
                .collect( Collectors.toSet());
        // 加入实物卡片入账日期对应的变动项目
        Long realAccountDataChangeItemId = this.getRealAccountDataChangeItemId();
        // The change item for the real card's accounting date is added to the set on top of the
        // mapped items.
        cardChangeMapItems.add(realAccountDataChangeItemId);

        String cacheString = SerializationUtils.serializeToBase64(cardChangeMapItems);
        getPageCache().put(CHANGE_MAP_CACHE, cacheString);
        // Clearing the dirty flag keeps the values written during binding from counting as user
        // edits.
        model.setDataChanged(false);
    }

    /**
     * Shows the lease-related _chg fields of both entries only for the preset right-of-use change
     * type, and hides them otherwise.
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

        // Values are computed only when the change type is the preset right-of-use change and the
        // caller asks for them. Main and other entries are processed separately.
        if (systemPreUsufructAssetsChg && needSetVal) {
            setVal4UsufructAssetsChg(true);
            setVal4UsufructAssetsChg(false);
        }
    }

    private void setVal4UsufructAssetsChg(boolean isMainEntry) {
        // A missing cache entry parses as false.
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

        // With no rows there is nothing to recalculate, and the grid is not refreshed.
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
                // When the org's change-empty parameter is off, a blank or zero after-value means
                // "not changed": the after-value takes the before-value and the change becomes 0.
                // When the parameter is on, a zero after-value is kept. For example, before 1000
                // and after 0 give a change of 0 with the parameter off and -1000 with it on.
                if (!changeNo && (aftVal == null || aftVal.compareTo(new BigDecimal("0")) == 0)) {
                    aftVal = befVal;
                }

                // The change is the after-value minus the before-value. For example, before 1000
                // and after 1200 store 200 in the _chg field.
                BigDecimal chgVal = aftVal.subtract(befVal);
                row.set(chgField, chgVal);
            }
        }

        // Rows were changed directly on the entry collection, so the grid has to be refreshed to
        // show the new values.
        if (isMainEntry) {
            getView().updateView(KEY_MAIN_CHANGEBILL_ENTITY);
        } else {
            getView().updateView(KEY_OTHER_CHANGEBILL_ENTITY);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String type = ((AbstractOperate) args.getSource()).getOperateKey();
        // 保存、提交前校验卡片变更
        if ("save".equals(type) || "saveandnew".equals(type)
                || "submit".equals(type)) {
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
            // A voucher flag of "A" means the bill needs no bookkeeping, so voucher preview and
            // generation are cancelled. The placeholder in the message is filled with an empty
            // string.
            if (flag != null && "A".equals(flag.toString())) {
                String logMessage = ResManager.loadKDString("当前变更单{0}无需记账。",
                        "FaChangeBillChangeTypeEditPlugin_1", "fi-fa-formplugin");

                getView().showTipNotification(MessageFormat.format(logMessage, ""));
                args.cancel = true;
                return;
            }

        }

        List<String> doOperateType = Arrays.asList("save", "submit", "submitandnew", "unsubmit", "audit",
                "unaudit");

        // For these operations the operated real cards are cached. Change-field details are
        // collected only for save, submit and submit-and-new. "saveandnew" is not in this list and
        // reaches the logging branch.
        if (doOperateType.contains(type)) {
            // 提交相关的把关联实物卡片临时记录
            setOprationCardCache();
            List<String> saveOperateType = Arrays.asList("save", "submit", "submitandnew");
            if (saveOperateType.contains(type)) {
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

            // Card data is reloaded only once the bill has a nonzero id.
            if (model.getDataEntity().getLong("id") != 0) {
                loadReal2Entity();
            }
            model.setDataChanged(false);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the main entry's add-row button opens the real-card selection.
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
            // Only the first selected row index is passed on to deleteRow.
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
}

/*
 * Drives the edit form of an asset dispatch bill that moves real cards from an out asset unit and
 * accounting org to an in asset unit and accounting org. registerListener wires the F7 filters and
 * button clicks. afterCreateNewData fills defaults, taking the out asset unit from the parent page
 * cache on first open and deriving each accounting org through setOrgByAssetUnit. propertyChanged
 * and closedCallBack keep entry rows, orgs, currency and the user labels in step as values change.
 * The import hooks turn card numbers into ids and fill unit and quantity. A "faconfirm" operation
 * checks both orgs' books and saves the data as an in bill before it runs.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.DispatchtypeEnum;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeModeConfUtil;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaF7CostCenterUtils;
import kd.fi.fa.utils.FaF7DeptUtils;
import kd.fi.fa.utils.FaQFilter;
import kd.fi.fa.utils.FaUserUtil;

/**
 * 资产调拨单插件
 */
public class FaDispatchBillEditPlugin extends FaBillBaseFormPlugin implements BeforeF7SelectListener {

    /**
     * 初始化标识
     */
    private static final String CACHE_INIT_FLAG = "cache_init_flag";

    /**
     * Wires every listener this plugin needs. The F7 handlers read the model when the picker
     * opens, not when they are registered, so they always filter by the current asset units and
     * orgs.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册按钮点击事件
        addItemClickListeners(new String[]{"tbmain"});
        // Both user buttons are handled in click(), which opens a user list whose result returns
        // through closedCallBack.
        addClickListeners(new String[]{"changeapplier"});
        addClickListeners(new String[]{"changeapplierin"});

        // The realcard picker's result is routed to closedCallBack under "cardF7CallBack", so a
        // multi-card selection is checked and turned into rows there rather than written straight
        // into one cell.
        BasedataEdit realcardEdit = (BasedataEdit)this.getView().getControl("realcard");
        realcardEdit.addBeforeF7SelectListener(v -> {
            v.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "cardF7CallBack"));
            FaQFilter.realCardQFilter(getModel(), v);
        });
        // 调出资产组织：业务活动资产主体的都可选
        BasedataEdit outAssetUnit = (BasedataEdit) this.getControl("assetunit");
        // The out asset unit list is limited to permitted asset units, minus the current in asset
        // unit.
        outAssetUnit.addBeforeF7SelectListener(this::beforeOutAssetUnitF7Select);
        // 调入资产组织f7：业务活动资产主体的都可选
        BasedataEdit inAssetUnit = (BasedataEdit) this.getControl("inassetunit");
        // The in asset unit list is limited to leaf asset orgs, minus the current out asset unit,
        // so the two sides cannot match.
        inAssetUnit.addBeforeF7SelectListener(this::beforeInAssetUnitF7Select);
        // 调入使用部门
        registerDept("inusedept");
        // 调入管理部门
        registerDept("inmgtdept");
        // The in cost center field is filtered only when the bill entity is "fa_dispatch_in"; its
        // filter reads inorg each time the F7 opens.
        String entityName = this.getModel().getDataEntity().getDataEntityType().getName();
        if ("fa_dispatch_in".equals(entityName)){
            BasedataEdit inCostCenter = (BasedataEdit) this.getControl("incostcentrer");
            inCostCenter.addBeforeF7SelectListener(evt ->
                    FaF7CostCenterUtils.beforeCostCenterSelect(evt, this.getModel().getDataEntity().getDynamicObject("inorg")));
        }
        // 调入核算组织及调出核算组织过滤
        OrgEdit inOrg = (OrgEdit) this.getControl("inorg");
        // Both accounting org pickers go to this class's beforeF7Select, which tells them apart by
        // property name.
        inOrg.addBeforeF7SelectListener(this);
        OrgEdit org = (OrgEdit) this.getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    /*
     * 根据调出/调入资产组织过滤可选的调出/调入核算组织
     *
     * @see kd.bos.form.field.events.BeforeF7SelectListener#beforeF7Select(kd.bos.form.field.events.BeforeF7SelectEvent)
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The property name picks which asset unit limits the accounting org list: inassetunit for
        // "inorg", assetunit for "org".
        String name = evt.getProperty().getName();
        if ("inorg".equals(name)) { // 过滤可选的调入核算组织
            DynamicObject inAssetUnit = (DynamicObject) this.getModel().getValue("inassetunit");
            // "1 != 1" matches no row, so the picker shows nothing until an asset unit is chosen
            // and has at least one accounting org.
            QFilter qFilter = QFilter.of("1 != 1");
            if(inAssetUnit != null){
            long assetUnitId = inAssetUnit.getLong("id");
                // Uses the same lookup and flags as setOrgByAssetUnit, so the default org that is
                // filled in is always one of the choices offered here.
                List<Long> fromOrgList = FaUserUtil.getAccountingIdsByAssetUnit(assetUnitId, true, true, true);
                if (!fromOrgList.isEmpty()) {
                    qFilter = new QFilter("id", "in", fromOrgList);
                }
            }
            evt.getCustomQFilters().add(qFilter);
        }
        else if ("org".equals(name)) { // 过滤可选的调出核算组织
            DynamicObject outAssetUnit = (DynamicObject) this.getModel().getValue("assetunit");
            // Same rule for the out side: no out asset unit, or no accounting org for it, leaves
            // the list empty.
            QFilter qFilter = QFilter.of("1 != 1");
            if(outAssetUnit != null){
                long assetUnitId = outAssetUnit.getLong("id");
                List<Long> fromOrgList = FaUserUtil.getAccountingIdsByAssetUnit(assetUnitId, true, true, true);
                if (!fromOrgList.isEmpty()) {
                    qFilter = new QFilter("id", "in", fromOrgList);
                }
            }
            evt.getCustomQFilters().add(qFilter);
        }
    }

    /**
     * 注册调入部门f7过滤
     * @param deptField 部门字段标识
     */
    private void registerDept(String deptField) {
        // 以下信息用于在部门弹屏中根据调入组织过滤部门
        BasedataEdit inDept = (BasedataEdit) this.getControl(deptField);
        // The lambda re-reads the in org and in asset unit from the model each time the F7
        // opens.
        inDept.addBeforeF7SelectListener(evt -> {
            // The department list is narrowed by the current in org and in asset unit, both read
            // at the moment the F7 opens.
            FaF7DeptUtils.beforeDeptSelect(evt, (DynamicObject) this.getModel().getValue("inorg"),
                    (DynamicObject) this.getModel().getValue("inassetunit"));
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Single selection is forced because each row holds one department.
            listShowParameter.setMultiSelect(Boolean.FALSE);
        });

    }

    /**
     * 取上级页面缓存中的组织,且有权限的资产主体为[默认选入]的值.若无，则选登录组织.若登录组织无权限，则选第一个组织
     *
     * @param model 模型
     * @param pageCache 页面缓存
     * @param entityName 单据实体属性名
     */
    private void selectDefaultOrg(IDataModel model, IPageCache pageCache, String entityName) {
        // Runs only when the model already has an out asset unit, so this method replaces an
        // existing default and never fills an empty field.
        DynamicObject assetUnit = (DynamicObject) this.getModel().getValue("assetunit");
        if(assetUnit == null) return;
        // Asset units the user may use for "fa_dispatch" under the given permission key; the list
        // decides the fallback choices below.
        List<Long> orgIds = FaPermissionUtils.getAllPermissionAssetUnitsV2(
                this.getView().getPageId(), "fa_dispatch", "47156aff000000ac");

        // Without an asset unit, a permitted asset unit or a parent page cache, the model is left
        // unchanged.
        if(orgIds.isEmpty()) return;
        if(pageCache == null) return;
        // The parent page stores the asset unit id as a string under "assetunit".
        String defaultOrg = pageCache.get("assetunit");

        if (defaultOrg != null && !StringUtils.isEmpty(defaultOrg)) {
            // The cached id is loaded from "bos_org"; when no org is found, the first permitted
            // asset unit is used.
            DynamicObject orgObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(defaultOrg), "bos_org");
            if (null == orgObject) {
                model.setValue("assetunit", orgIds.get(0));
            } else {
                model.setValue("assetunit", orgObject.get("id"));
            }
            // After any change of asset unit, the out accounting org is derived again from it.
            setOrgByAssetUnit(true);
            return;
        }

        // With no cached value, the login org wins if it is permitted, else the first permitted
        // unit. Example: permitted [10, 20] and login org 20 gives 20; login org 30 gives 10.
        Long orgId = RequestContext.get().getOrgId();
        if(orgIds.contains(orgId)){
            model.setValue("assetunit",orgId);
        }else{
            model.setValue("assetunit",orgIds.get(0));
        }
        setOrgByAssetUnit(true);
    }

    /**
     * Order matters here: users and labels first, then the asset unit, then the accounting org
     * derived from it, and only then the currency and rate taken from that org's main book.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 加载默认
        super.afterCreateNewData(e);
        // 处理默认值
        final IDataModel model = getModel();
        // The current user becomes both applicant and out user; setUserName then copies the name
        // into the label.
        Long userId = ContextUtil.getUserId();
        model.setValue("dispatchdate", new Date());
        model.setValue("appliant", userId);
        model.setValue("outuser", userId);
        setUserName();

        // The in side always starts empty, so the user has to pick the in asset unit and, through
        // it, the in org.
        getModel().setValue("inassetunit", null);

        // 从上级页面拿缓存
        IFormView parentView = getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        // CACHE_INIT_FLAG marks that this page has already taken its default from the parent.
        // Later new-data events skip the parent cache and only derive the org again from the
        // current asset unit.
        String isInit = this.getPageCache().get(CACHE_INIT_FLAG);
        if (StringUtils.isBlank(isInit) && parentView != null) { // 当前页面没有打开过则取上级页面缓存
            selectDefaultOrg(getModel(), parentView.getService(IPageCache.class), "fa_dispatch");
            this.getPageCache().put(CACHE_INIT_FLAG, "true");

            // An empty org here means no accounting org could be derived, so change mode, currency
            // and date setup are skipped.
            if (this.getModel().getValue("org") == null) return; // 此处代表上级页面传递的组织无权限

        } else if (StringUtils.isNotBlank(isInit)) {
            // On later creations the asset unit stays as it is and only the out accounting org is
            // refreshed.
            setOrgByAssetUnit(true);
            if (this.getModel().getValue("org") == null) return; // 此处代表上级页面传递的组织无权限
        }

        // The change mode default depends on the out asset unit, so it is set only when one is
        // present.
        DynamicObject assetUnit = (DynamicObject) model.getValue("assetunit");
        if(assetUnit != null){
            long assetunitId = assetUnit.getLong("id");
            model.setValue("changemode",FaChangeModeConfUtil.getChangeModeDefaultValue(assetunitId, "fa_dispatch"));
        }

        DynamicObject mainAssetBook;
        // A failed main-book lookup, including one with no org set, is caught and shown as a tip,
        // and the add-row panel is disabled so no entries can be added without a book.
        try {
            mainAssetBook = FaAssetBookDaoFactory.getInstance().queryMainBookByOrg(((DynamicObject)this.getModel().getValue("org")).getPkValue());
        }catch (Exception e1){
            this.getView().showTipNotification(e1.getMessage());// 活动组织为空或当前核算组织找不到主账簿，默认选择为空
            // 禁用增行按钮
            setButtonEnable(false);
            return;
        }
        // 恢复增行按钮
        setButtonEnable(true);
        // The bill currency is the base currency of the out org's main book, and a new bill's rate
        // starts at 1.
        Long currencyId = mainAssetBook.getDynamicObject("basecurrency").getLong("id");
        model.setValue("currency",currencyId);
        BigDecimal exchangeRate = BigDecimal.valueOf(1.0);
        model.setValue("currencyrate",exchangeRate);

        // Fills "dptnames" with the creator's main department id; the value is 0 when the creator
        // has no main department entry.
        DynamicObject creator = (DynamicObject) getModel().getValue("creator");
        if(creator != null){
            Long creatorId = creator.getLong("id");
            Map<String, Object> dpt = getDptNameByUserId(creatorId);
            model.setValue("dptnames",dpt.get("dpt"));
        }
        // Sets up the dispatch date field from the current view; the same call runs again in
        // propertyChanged when org changes.
        FaBizUtils.setDate(this.getView(), "dispatchdate", (DateEdit) this.getControl("dispatchdate"), false, true);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Loaded bills need the user labels filled too, because the labels are not bound fields.
        setUserName();
        // 已生效单据设置为审核状态
        setBillStatus();
    }

    /**
     * Copies user names into the two text labels. The out label is written only when outuser is
     * set, while the in label is cleared when inuser is empty.
     */
    private void setUserName() {
        IFormView formView = this.getView();
        DynamicObject outuser = (DynamicObject) this.getModel().getValue("outuser");
        if (outuser != null) {
            ((Label) formView.getControl("outusername")).setText(outuser.getString("name"));
        }
        DynamicObject inuser = (DynamicObject) this.getModel().getValue("inuser");
        if (inuser != null) {
            ((Label) formView.getControl("inusername")).setText(inuser.getString("name"));
        } else {
            ((Label) formView.getControl("inusername")).setText(null);
        }
    }

    /**
     * Returns a map with "dpt" (default 0L) and "dptName" (default null) for a user's main job.
     */
    public static Map<String, Object> getDptNameByUserId(Long creatorId) {
        Map<String, Object> userDpt = new HashMap<>();
        userDpt.put("dpt", 0L);
        userDpt.put("dptName", null);

        String selectField = "id,entryentity.dpt,entryentity.ispartjob,entryentity.dpt.name,name";
        QFilter idFilter = new QFilter("id", "=", creatorId);
        // Because entry fields are selected, the query returns one row per job entry of the user,
        // not one row per user.
        DynamicObjectCollection collection = QueryServiceHelper.query("bos_user", selectField, new QFilter[]{idFilter}, "");
        if(collection.isEmpty()){
            return userDpt;
        }
        // The first entry that is not part-time wins. Example: rows (part-time, dept 5) and (main,
        // dept 7) give dpt 7; if every entry is part-time, the defaults stay.
        for (DynamicObject userObj : collection) {
            boolean ispartjob = userObj.getBoolean("entryentity.ispartjob");
            if (!ispartjob) {
                userDpt.put("dpt", userObj.get("entryentity.dpt"));
                userDpt.put("dptName", userObj.getString("entryentity.dpt.name"));
                return userDpt;
            }
        }
        return userDpt;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // Each button opens the same user list; only the callback id differs, and closedCallBack
        // uses it to choose outuser or inuser.
        if ("changeapplier".equals(key)) {
            ListShowParameter show = ShowFormHelper.createShowListForm("bos_user", false, 2, true);
            show.setShowFilter(true);
            show.setShowQuickFilter(true);
            show.setCloseCallBack(new CloseCallBack(this, "changeouteruser"));
            this.getView().showForm(show);
        }
        if ("changeapplierin".equals(key)) {
            ListShowParameter show = ShowFormHelper.createShowListForm("bos_user", false, 2, true);
            show.setShowFilter(true);
            show.setShowQuickFilter(true);
            show.setCloseCallBack(new CloseCallBack(this, "changeouteruserin"));
            this.getView().showForm(show);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The checks below run only for "faconfirm" and only when the model holds unsaved changes.
        String type = ((AbstractOperate)args.getSource()).getOperateKey();
        if("faconfirm".equals(type) && this.getModel().getDataChanged()){
            // 调出组织的资产账簿不能关账
            Long orgId = (Long)this.getModel().getValue("org_id");
            DynamicObject[] assetBookObjs = FaAssetBookDaoFactory.getInstance().queryAllBookByOrg(orgId);
            // If any book of the out org is closed for the current period, a tip is shown and the
            // remaining steps, including the in bill save, are skipped.
            boolean outClose = FaBizUtils.checkOrgBookCloseStatus(assetBookObjs);
            if (outClose) {
                this.getView().showTipNotification(ResManager.loadKDString("调出组织当前期间已关账，不能做调拨确认，请反关账后操作。", "FaDispatchBillEditPlugin_3", "fi-fa-formplugin"));
                return;
            }

            // 调入组织的资产账簿不能关账
            Long inOrgId = (Long)this.getModel().getValue("inorg_id");
            // The same close check is made for the in org's books.
            DynamicObject[] inOrgBooks = FaAssetBookDaoFactory.getInstance().queryAllBookByOrg(inOrgId);
            boolean inClose = FaBizUtils.checkOrgBookCloseStatus(inOrgBooks);
            if (inClose) {
                this.getView().showTipNotification(ResManager.loadKDString("调入组织当前期间已关账，不能做调拨确认，请反关账后操作。", "FaDispatchBillEditPlugin_4", "fi-fa-formplugin"));
                return;
            }
            // 调拨确认前先保存调入单，失败时抛出错误信息
            DynamicObject dispatchInDy = this.getModel().getDataEntity(Boolean.TRUE);
            OperationResult result = OperationServiceHelper.executeOperate("save", "fa_dispatch_in"
                    , new DynamicObject[]{dispatchInDy}, null);
            if(!result.isSuccess()){
                List<IOperateInfo> allError = result.getAllErrorOrValidateInfo();
                result.getAllErrorInfo();
                // The message is the fixed prefix, then the result message, then every error or
                // validation message joined with nothing between them.
                StringBuilder errorInfo = new StringBuilder();
                if (!CollectionUtils.isEmpty(allError)) {
                    for (IOperateInfo in : allError) {
                        errorInfo.append(in.getMessage());
                    }
                }
                String msg = new LocaleString(String.format("%s%s%s", ResManager.loadKDString("保存调入单失败。", "FaDispatchBillEditPlugin_0", "fi-fa-formplugin"),
                        result.getMessage(), errorInfo.toString())).toString();
                    // Throwing from beforeDoOperation stops the confirm operation and shows the
                    // text to the user.
                    throw new KDBizException(msg);
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id set when each form was opened says which field the returned selection
        // belongs to.
        String callBack = closedCallBackEvent.getActionId();
        IDataModel dataModel = this.getModel();
        if("changeouteruser".equalsIgnoreCase(callBack)){
            ListSelectedRowCollection userId = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (userId != null) {
                // Only the first selected user is used; a closed list with no selection returns
                // null and leaves the field alone.
                dataModel.setValue("outuser", userId.get(0).getPrimaryKeyValue());
            }
        }
        if("changeouteruserin".equalsIgnoreCase(callBack)){
            ListSelectedRowCollection userId = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (userId != null) {
                dataModel.setValue("inuser", userId.get(0).getPrimaryKeyValue());
            }
        }
        if("cardF7CallBack".equals(callBack)){
            Object returnData = closedCallBackEvent.getReturnData();
            if(returnData instanceof ListSelectedRowCollection){
                ListSelectedRowCollection returnDataList = (ListSelectedRowCollection)returnData;
                if(!returnDataList.isEmpty()){
                    // The date and out org used for the card check are the ones on the bill when
                    // the picker closes.
                    Date date = (Date)dataModel.getValue("dispatchdate");
                    long orgId = (Long)dataModel.getValue("org_id");
                    // Primary keys are turned into Longs so they can be compared with the card ids
                    // returned by the check.
                    Set<Long> cardIds = Arrays.stream(returnDataList.getPrimaryKeyValues()).map(id->Long.parseLong(id.toString())).collect(Collectors.toSet());
                    // Returns the subset of the chosen cards that are valid for this org on the
                    // dispatch date, checked under REAL_FIN_CHG.
                    Set<Long> existCards = FaUtils.getCurRealCard(date, orgId, false, cardIds, BusyTypeDetailEnum.REAL_FIN_CHG, null );
                    List<Object> canUseCards = new ArrayList<>(10);
                    List<String> hasFutureBizCards = new ArrayList<>(existCards.size());
                    for (ListSelectedRow listSelectedRow : returnDataList) {
                        Object cardId = listSelectedRow.getPrimaryKeyValue();
                        // Cards missing from the valid set are gathered by number, to be reported
                        // together.
                        if(!existCards.contains(cardId)){
                            String number = listSelectedRow.getNumber();
                            hasFutureBizCards.add(number);
                            continue;
                        }
                        canUseCards.add(cardId);
                    }
                    // One invalid card blocks the whole selection. Example: picking A and B with B
                    // invalid shows one message naming B, and no rows are added.
                    if(hasFutureBizCards.size() > 0){
                        FaUtils.showErrorRealCardMsg(hasFutureBizCards.size(),String.join(",", hasFutureBizCards),null,this.getView());
                        return;
                    }
                    AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
                    TableValueSetter setter = new TableValueSetter();
                    setter.addField("realcard");
                    setter.addField("measurement");
                    setter.addField("dispatchqty");
                    // beginInit and endInit wrap the batch so rows are created without per-field
                    // change events, which is why measurement and quantity are written directly
                    // with the card.
                    model.beginInit();
                    Map<Object, DynamicObject> cardMap = BusinessDataServiceHelper.loadFromCache(canUseCards.toArray(), "fa_card_real_base");
                    for (int i = 0; i < canUseCards.size(); i++) {
                        // Each row holds the card id, the card's unit id and its asset amount as
                        // the dispatch quantity, in the field order added to the setter.
                        DynamicObject realcard = cardMap.get(canUseCards.get(i));
                        setter.addRow(new Object[]{realcard.getPkValue(),realcard.getDynamicObject("unit").getPkValue(),realcard.getBigDecimal("assetamount")});
                    }
                    model.batchCreateNewEntryRow("dispatchentry", setter);
                    // Drops empty rows, such as the blank starting row, left behind by the batch
                    // insert.
                    model.clearNoDataRow();
                    model.endInit();
                    // The entry grid has to be refreshed by hand because the init block stops the
                    // usual view updates.
                    this.getView().updateView("dispatchentry");
                }

            }
        }
    }

    private void setBillStatus() {
        // The property lookup guards against entities without a billstatus field; only the value
        // "D" switches the view to audit status.
        final IDataEntityProperty property = this.getModel().getProperty("billstatus");
        if (property != null) {
            final String value = (String) this.getModel().getValue("billstatus");
            if ("D".equals(value)) {
                ((IBillView) getView()).setBillStatus(BillOperationStatus.AUDIT);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel dataModel = this.getModel();
        String propertyName = e.getProperty().getName();
        if("realcard".equals(propertyName)){
            // One event can carry changes to several rows, each with its own row index.
            ChangeData[] changeDatas = e.getChangeSet();
            for (ChangeData changeData : changeDatas) {
                int changeRowIndex = changeData.getRowIndex();
                DynamicObject card = changeData.getDataEntity().getDynamicObject("realcard");
                if(card != null){
                    Date date = (Date)dataModel.getValue("dispatchdate");
                    long orgId = (Long)dataModel.getValue("org_id");
                    Set<Long> cardIds = new HashSet<>(1);
                    cardIds.add(card.getLong("id"));
                    // A non-empty message means a card's business status blocks it; the row's unit
                    // and quantity are cleared, and the return skips the remaining rows and
                    // setUserName.
                    String msg = FaUtils.checkRealCardBizStatus(cardIds);
                    if (!msg.isEmpty()) {
                        dataModel.setValue("measurement", null, changeRowIndex);
                        dataModel.setValue("dispatchqty", null, changeRowIndex);
                        this.getView().showErrorNotification(msg);
                        return;
                    }
                    Set<Long> existCards = FaUtils.getCurRealCard(date, orgId, false, cardIds, BusyTypeDetailEnum.REAL_FIN_CHG, null );
                    // A card that is not valid on the dispatch date is removed by deleting its row
                    // and adding one blank row in its place, so the row count stays the same.
                    if(!existCards.containsAll(cardIds)){
                        this.getModel().deleteEntryRow("dispatchentry",changeRowIndex);
                        this.getModel().batchCreateNewEntryRow("dispatchentry",1);
                        FaUtils.showErrorRealCardMsg(1, null, card, this.getView());
                        return;
                    }
                    // A valid card fills the row's unit and quantity, matching what the
                    // multi-select callback writes.
                    dataModel.setValue("measurement", card.getDynamicObject("unit").get("id"), changeRowIndex);
                    dataModel.setValue("dispatchqty", card.get("assetamount"), changeRowIndex);
                }else{
                    // Clearing the card also clears its unit and quantity.
                    dataModel.setValue("measurement", null, changeRowIndex);
                    dataModel.setValue("dispatchqty", null, changeRowIndex);
                }
            }
        }
        if("assetunit".equals(propertyName)){
            // Asset unit changes derive the matching accounting org again: true for the out side,
            // false for the in side.
            setOrgByAssetUnit(true);
        }
        if("inassetunit".equals(propertyName)){
            setOrgByAssetUnit(false);
        }
        // Any org change resets the dispatch type to A and zeroes every entry's evaluate value,
        // then hides that column. It is shown again below only when both orgs are set and differ.
        if ("org".equals(propertyName) || "inorg".equals(propertyName)) {
            // 调拨类型默认为A
            dataModel.setValue("dispatchtype", DispatchtypeEnum.A.name());
            // 更换调入核算组织或调出核算组织时，汇率设置为0，隐藏汇率列
            DynamicObjectCollection entries = dataModel.getEntryEntity("dispatchentry");
            for (int i = 0; i < entries.size(); i++) {
                dataModel.setValue("evaluate", BigDecimal.ZERO, i);
            }
            this.getView().setVisible(Boolean.FALSE, "evaluate");
            DynamicObject org = (DynamicObject) dataModel.getValue("org");
            DynamicObject inorg = (DynamicObject) dataModel.getValue("inorg");
            // 调出组织未录入，不处理后续逻辑
            if(org == null || org.getLong("id") == 0){
                return;
            }
            DynamicObject mainAssetBook;
            try {
                // As in afterCreateNewData, a failed main-book lookup disables the add-row panel
                // and skips the rest, so currency follows the out org's main book.
                mainAssetBook = FaAssetBookDaoFactory.getInstance().queryMainBookByOrg(((DynamicObject)this.getModel().getValue("org")).getPkValue());
            }catch (Exception e1){
                // 活动组织为空或当前核算组织找不到主账簿
                this.getView().showTipNotification(e1.getMessage());
                // 禁用增行按钮
                setButtonEnable(false);
                return;
            }
            // 恢复增行按钮
            setButtonEnable(true);
            Long currencyId = mainAssetBook.getDynamicObject("basecurrency").getLong("id");
            this.getModel().setValue("currency",currencyId);
            FaBizUtils.setDate(this.getView(), "dispatchdate", (DateEdit) this.getControl("dispatchdate"), false, true);
            if (inorg == null || inorg.getLong("id") == 0) {
                return; // 调入组织未录入，不处理后续逻辑
            }
            // 调入和调出组织同为一个组织, 不显示汇率列， 并且调拨类型设置为A且不能修改
            long orgId = org.getLong("id");
            long inorgId = inorg.getLong("id");
            // Example: org 100 and inorg 200 make the type editable and show evaluate; org 100 and
            // inorg 100 fix the type at "A" and lock it.
            if (orgId != inorgId) {
                this.getView().setEnable(Boolean.TRUE, "dispatchtype");
                this.getView().setVisible(Boolean.TRUE, "evaluate");
            } else {
                this.getModel().setValue("dispatchtype", "A");
                this.getView().setEnable(Boolean.FALSE, "dispatchtype");
            }
        }
        // 调入使用人变化且调入使用部门为空时，带出调入使用部门
        if ("inassetsuser".equals(propertyName)) {
            dataModel.getEntryEntity("dispatchentry");
            ChangeData[] changeDatas = e.getChangeSet();
            for (ChangeData changeData : changeDatas) {
                int changeRowIndex = changeData.getRowIndex();
                // Values are read from the changed row's own entity, so each row is judged by its
                // own user and department.
                DynamicObject inassetsuser = changeData.getDataEntity().getDynamicObject("inassetsuser");
                DynamicObject inusedept = changeData.getDataEntity().getDynamicObject("inusedept");
                // 资产使用人为空时，不处理
                DynamicObject inorg = (DynamicObject) this.getModel().getValue("inorg");
                // The in department is filled only when a user is set and the department is empty,
                // so a department entered by hand is kept. Nothing is filled while inassetunit is
                // empty.
                if(!ObjectUtils.isEmpty(inassetsuser) && ObjectUtils.isEmpty(inusedept)
                        && dataModel.getValue("inassetunit") != null){
                    Long inassetunitId = ((DynamicObject) dataModel.getValue("inassetunit")).getLong("id");
                    // Fills "inusedept" on the changed row from the user, the in org and the in
                    // asset unit id.
                    FaF7DeptUtils.getUseDeptByUsePerson(dataModel, inassetsuser, inorg, "inusedept", inassetunitId, changeRowIndex);
                }
            }
        }
        // 变更调出人或调入人后，对应的文本框显示的名字需要改变
        setUserName();
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        // For each imported bill, every entry row with a realcard gets its unit number and
        // dispatch quantity filled from the card record.
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        sourceDataList.stream().forEach(v -> {
            List<Map<String, Object>> entry = (List<Map<String, Object>>) v.get("dispatchentry");
            Object org = v.get("org");
            entry.stream().forEach(c -> {
                Object realcard = c.get("realcard");
                if (realcard != null) {
                    Object num = ((Map<String, Object>) realcard).get("number");
                    Object id = ((Map<String, Object>) realcard).get("id");
                    // A given card id is used on its own, and no org filter is applied to it.
                    if (id != null) {
                        DynamicObject[] cards = BusinessDataServiceHelper.load("fa_card_real_base", "assetamount,unit.number", new QFilter[]{
                                new QFilter("id", "=", id)});
                        if (cards.length > 0) {
                            Map<String, Object> mea = new HashMap<>(1);
                            DynamicObject card = cards[0];
                            mea.put("number", card.get("unit.number"));
                            c.put("measurement", mea);
                            c.put("dispatchqty", card.get("assetamount"));
                        }
                    } else if (num != null && org != null){
                        Object orgnum = ((Map<String, Object>) org).get("number");
                        Object orgid = ((Map<String, Object>) org).get("id");
                        QFilter filterorg = orgid != null ? new QFilter("org.id", "=", orgid) : new QFilter("org.number", "=", orgnum);
                        QFilter filter = new QFilter("number", "=", num);
                        QFilter qFilter = new QFilter("isbak", "=", "0");
                        DynamicObject[] cards = BusinessDataServiceHelper.load("fa_card_real_base", "assetamount,unit.number", new QFilter[]{filterorg, filter, qFilter});
                        // The first matching card fills the row's measurement as a {number} map
                        // and its quantity; with no match, the row is left as it is.
                        if (cards.length > 0) {
                            Map<String, Object> mea = new HashMap<>(1);
                            DynamicObject card = cards[0];
                            mea.put("number", card.get("unit.number"));
                            c.put("measurement", mea);
                            c.put("dispatchqty", card.get("assetamount"));
                        }
                    }
                }
            });
        });
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Numbers are turned into ids before the base class runs, so the base import sees card
        // ids.
        this.importNumberToId(e);
        super.beforeImportData(e);
    }

    /**
     * <p>选取对应主单、调拨单分录数据，按卡片编码直接导入ID</p>
     */
    private void importNumberToId(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceDataMap = e.getSourceData();
        // fastjson's JSONObject(Map) wraps the given map, so the puts made through these wrappers
        // change the source rows being imported.
        JSONObject sourceData = new JSONObject(sourceDataMap);

        // 调出资产组织编码
        String assetUnitNumber = sourceData.getJSONObject("assetunit")
                .getString("number");
        // 调出核算组织编码
        String orgNumber = sourceData.getJSONObject("org")
                .getString("number");
        // 调拨单分录，该部分数据需转换ID属性
        JSONArray entry = sourceData.getJSONArray("dispatchentry");
        // 卡片编码set
        Set<String> numberSet = new HashSet<>(entry.size());
        // Gathers the distinct card numbers of all entry rows, so a single query can serve them
        // all.
        for (Object row :entry) {
            JSONObject jsonObj = new JSONObject((Map) row);
            String realCardNum = jsonObj.getJSONObject("realcard").getString("number");
            numberSet.add(realCardNum);
        }
        // 预置卡片数量，避免HashMap扩容带来的性能损耗
        Map<String, Long> numAndIdMap = new HashMap<>(numberSet.size());
        String selectFields = String.join(", ",
                "id", "number");

        // 当前筛选状态为：卡片主表标识的数据，且可用的卡片资产
        QFilter[] filters = {
                new QFilter("number", "in", numberSet),
                new QFilter("id", "=", "masterid", true),
                new QFilter(Fa.dot("assetunit", "number"), "=", assetUnitNumber),
                new QFilter(Fa.dot("org", "number"), "=", orgNumber),
                new QFilter("bizstatus", "=", "READY"),
                new QFilter("billstatus", "=", "C")};

        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", selectFields, filters);
        // Maps each number to its id; if two records share a number, the later one wins.
        for (DynamicObject realCard : realCards) {
            String number = realCard.getString("number");
            long id = realCard.getLong("id");
            numAndIdMap.put(number, id);
        }
        // 转换ID
        for (Object row :entry) {
            JSONObject jsonObj = new JSONObject((Map) row);
            JSONObject realCard = jsonObj.getJSONObject("realcard");
            String realCardNum = realCard.getString("number");
            // 直接刷入ID和指定ID类型
            realCard.put("importprop", "id");
            realCard.put("id", numAndIdMap.get(realCardNum));
        }
    }

    /**
     * 根据资产组织取到对应的核算组织赋值
     * @param isOutOrg 是否为调出核算组织
     */
    private void setOrgByAssetUnit(boolean isOutOrg){
        // 恢复按钮
        setButtonEnable(true);
        DynamicObject assetUnit;
        if(isOutOrg){
            assetUnit = (DynamicObject) this.getModel().getValue("assetunit");
        }else{
            assetUnit = (DynamicObject) this.getModel().getValue("inassetunit");
        }
        // 未选择资产组织时，取消核算组织的设置
        if(assetUnit == null){
            // Clearing an asset unit also clears its accounting org.
            if(isOutOrg){
                this.getModel().setValue("org", null);
            }else{
                this.getModel().setValue("inorg", null);
            }
            return;
        }

        long assetUnitId = assetUnit.getLong("id");
        String assetUnitName = assetUnit.getLocaleString("name").toString();
        // Same lookup and flags as the F7 filter in beforeF7Select.
        List<Long> fromOrgList = FaUserUtil.getAccountingIdsByAssetUnit(assetUnitId, true, true, true);
        // The first accounting org is used. Example: ids [301, 302] set the org to 301.
        if (!fromOrgList.isEmpty()) {
            // 有对应核算组织时，选择第一个
            Long fromOrg = fromOrgList.get(0);
            if(isOutOrg){
                this.getModel().setValue("org", fromOrg);
            }else{
                this.getModel().setValue("inorg", fromOrg);
            }
        } else {
            // 未找到资产组织对应的核算组织时，提示并禁用增行按钮
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("资产组织【%s】无法找到对应的核算组织。", "FaDispatchBillEditPlugin_2", "fi-fa-formplugin"), assetUnitName));
            // With no accounting org, the org field keeps its old value, an error names the asset
            // unit, and adding rows is blocked.
            setButtonEnable(false);
        }

    }

    /**
     * 禁用/恢复增行按钮
     *
     * @param enable true-恢复，false-禁用
     */
    private void setButtonEnable(boolean enable) {
        // 禁用调拨分录增行按钮
        getView().setEnable(enable, "titlepanelflex");
    }

    /**
     * 过滤可选的调出资产组织（去除调入资产组织）
     */
    private void beforeOutAssetUnitF7Select(BeforeF7SelectEvent evt){
        // 在 调拨单 维度，取有权限的资产组织
        List<Long> permissionOrgIds = FaPermissionUtils.getAllPermissionAssetUnitsV2(
                this.getView().getPageId(), "fa_dispatch", "47156aff000000ac");
        // 资产组织不能相同
        DynamicObject inAssetUnit = (DynamicObject) this.getModel().getValue("inassetunit");
        // The long argument is boxed to Long, so List.remove(Object) takes the value out of the
        // list rather than an index.
        if(inAssetUnit != null){
            long inAssetUnitId = inAssetUnit.getLong("id");
            permissionOrgIds.remove(inAssetUnitId);
        }
        ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
        // The filter is added to the list filters of the picker being opened, so only this opening
        // is affected.
        qFilters.add(new QFilter("id", "in", permissionOrgIds));
    }

    /**
     * 过滤可选的调入资产组织（去除调出资产组织,且不能是虚拟资产组织）
     */
    private void beforeInAssetUnitF7Select(BeforeF7SelectEvent evt){
        // 取所有资产组织
        List<Long> allAssetOrgId = OrgUnitServiceHelper.getAllOrgByViewNumber("09",false);
        // 调入资产组织过滤掉虚拟主体
        List<Long> allLeafOrgId = FaPermissionUtils.getLeafOrgs(allAssetOrgId, "09");
        // 资产组织不能相同
        DynamicObject outAssetUnit = (DynamicObject) this.getModel().getValue("assetunit");
        if(outAssetUnit != null){
            long outAssetUnitId = outAssetUnit.getLong("id");
            // As in the out picker, the boxed Long removes the out asset unit by value.
            allLeafOrgId.remove(outAssetUnitId);
        }
        ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("id", "in", allLeafOrgId));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After confirmation, each entry's in cost center id is copied into "incostcentrer_id" on
        // the form's data entity; rows without a cost center are left alone.
        if("faconfirm".equals(operateKey)){
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObjectCollection dispatchEntry = dataEntity.getDynamicObjectCollection("dispatchentry");
            for (DynamicObject entry : dispatchEntry) {
                DynamicObject inCostCenter = entry.getDynamicObject("incostcentrer");
                if(inCostCenter != null){
                    // 手动设置调入成本中心ID
                    long inCostCenterId = entry.getDynamicObject("incostcentrer").getLong("id");
                    entry.set("incostcentrer_id", inCostCenterId);
                }
            }
        }
    }
}

/*
 * Drives a fixed-asset portal home page that runs in one of two modes, chosen by the fap_params
 * flag that isNewVersion reads. In the older mode, afterCreateNewData fills the entry grid with
 * the current user's asset cards and writes counts of their open requests into labels. In the
 * newer mode, the grid-container portal shows instead, and the m_assetunit field is preset to one
 * of the orgs the user manages. The model value "ismanager" and the page-cache keys
 * "pgCache_currentScheme" and "fap_person_scheme" are shared by clientCallBack, refreshsc,
 * itemClick and confirmCallBack. Together they record which portal scheme is shown and whether the
 * manager controls panel "controlap" is visible. Clicks open new bill forms or bill lists, and the
 * row buttons pass along the selected card's context.
 */
package kd.fi.fa.formplugin.myasset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.portal.pluginnew.GridContainerPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.constants.FaAssetDrawback;
import kd.fi.fa.business.constants.FaAssetTranfer;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.fap.FaManageAssetsUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.utils.FapHomeUtil;
import kd.fi.fa.utils.FapUtils;

public class FapAssetHomePagePlugin extends GridContainerPlugin implements TabSelectListener {
    /**
     * Keys of the new-request controls that click switches on; only APPLY_ASSET opens a form.
     */
    private static final String APPLY_ASSET = "apply_asset";
    private static final String TRANSFER_ASSET = "transfer_asset";
    private static final String DRAWBACK_ASSET = "drawback_asset";

    /**
     * Keys of the labels that loadDoingData and setMyAssetCount fill with counts.
     */
    private static final String LAB_MYASSET_CNT = "lab_myasset_cnt";
    private static final String LAB_APPLY_CNT = "lab_apply_cnt";
    private static final String LAB_DRAWBACK_CNT = "lab_drawback_cnt";
    private static final String LAB_TRANSFER_CNT = "lab_transfer_cnt";
    private static final String LAB_INVENTORY_CNT = "lab_inventory_cnt";
    private static final String LAB_REPAIRING_CNT = "lab_repairing_cnt";
    private static final String HOVER_ASSETNAME = "hov_assetname";
    private static final String HOVER_NUMBER = "hov_number";
    private static final String HOVER_MODEL = "hov_model";
    private static final String HOVER_TIME = "hov_time";
    private static final String ASSET_NAME = "assetname";
    private static final String ASSET_IMG = "assetimg";
    /**
     * Field keys of entryentity rows; click reads them at the current row and hands them to
     * showBillForm.
     */
    private static final String ASSET_ID = "realcardid";
    private static final String ASSET_STATUS = "cardstatus";
    private static final String ASSET_UNIT = "assetunit";
    private static final String ASSET_STOREPLACE = "storeplace";
    /**
     * Row-level buttons that open a transfer, drawback or repair bill for the selected card.
     */
    private static final String BTN_TRANS = "btn_trans";
    private static final String BTN_DRAWBACK = "btn_drawback";
    private static final String BTN_REPAIR = "btn_repair";


    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as listener of the "_submaintab_" tab, so tabSelected runs on each
        // tab switch.
        Tab apptabs = this.getView().getControl("_submaintab_");
        apptabs.addTabSelectListener(this);
        super.registerListener(e);
        addClickListeners(new String[]{APPLY_ASSET, TRANSFER_ASSET, DRAWBACK_ASSET,
                LAB_APPLY_CNT, LAB_DRAWBACK_CNT, LAB_TRANSFER_CNT, BTN_TRANS, BTN_DRAWBACK, BTN_REPAIR, LAB_INVENTORY_CNT});
        BasedataEdit assetUnit = (BasedataEdit) getControl("m_assetunit");
        // Limits the asset-unit picker to orgs the user manages. When the user lacks all-org
        // permission on fa_card_real for the given permission arguments, the filter is further cut
        // to the orgs where they hold it.
        assetUnit.addBeforeF7SelectListener(evt -> {
            long userId = UserServiceHelper.getCurrentUserId();
            HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(
                    userId,
                    "09",
                    "fa",
                    "fa_card_real",
                    "47150e89000000ac");
            List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
            QFilter qFilter = new QFilter("id", "in", FaManageAssetsUtils.getManagedOrgIds(userId));
            // With all-org permission only the managed-org filter applies. Otherwise both apply,
            // so managed {1,2,3} and permitted {2,3,4} leave {2,3}.
            if(!allPermOrgs.hasAllOrgPerm()) {
                qFilter.and("id", "in", hasPermOrgs);
            }
            evt.getCustomQFilters().add(qFilter);
        });
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        // Stays 0 for the non-row cases; the row buttons overwrite it with the current entry row.
        int index = 0;
        switch (source.getKey()) {
            case APPLY_ASSET:
                // A new apply bill gets no card context; showBillForm then sends null ids and an
                // empty unit id.
                showBillForm(this.getView(), "fa_asset_apply", null, null, null, null);
                break;
            case TRANSFER_ASSET:
                break;
            case DRAWBACK_ASSET:
                break;
            case LAB_APPLY_CNT:
                showBillListForm(this.getView(), "fa_asset_apply");
                break;
            case LAB_DRAWBACK_CNT:
                showBillListForm(this.getView(), "fa_asset_drawback");
                break;
            case LAB_TRANSFER_CNT:
                showBillListForm(this.getView(), "fa_asset_transfer");
                break;
            case LAB_INVENTORY_CNT:
                showBillListForm(this.getView(), "fa_inventory_backlog");
                break;
            case BTN_TRANS:
                // Every row button reads id, unit, store place and status from the same current
                // row, so the opened bill gets one card's data.
                index = this.getModel().getEntryCurrentRowIndex("entryentity");//当前行
                showBillForm(this.getView(), "fa_asset_transfer", this.getModel().getValue(ASSET_ID, index),
                        (DynamicObject) this.getModel().getValue(ASSET_UNIT, index),
                        this.getModel().getValue(ASSET_STOREPLACE, index),
                        this.getModel().getValue(ASSET_STATUS, index));
                break;
            case BTN_DRAWBACK:
                index = this.getModel().getEntryCurrentRowIndex("entryentity");//当前行
                showBillForm(this.getView(), "fa_asset_drawback", this.getModel().getValue(ASSET_ID, index),
                        (DynamicObject) this.getModel().getValue(ASSET_UNIT, index),
                        this.getModel().getValue(ASSET_STOREPLACE, index),
                        this.getModel().getValue(ASSET_STATUS, index));
                break;
            case BTN_REPAIR:
                index = this.getModel().getEntryCurrentRowIndex("entryentity");//当前行
                showBillForm(this.getView(), "fa_apply_repair", this.getModel().getValue(ASSET_ID, index),
                        (DynamicObject) this.getModel().getValue(ASSET_UNIT, index),
                        this.getModel().getValue(ASSET_STOREPLACE, index),
                        this.getModel().getValue(ASSET_STATUS, index));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Manager controls start hidden; only clientCallBack and refreshsc make them visible
        // again.
        this.getView().setVisible(false, new String[]{"controlap"});
        if (isNewVersion()) {
            this.getView().setVisible(false, new String[]{"flexpanelap1", "flexpanelap2"});
            long userId = UserServiceHelper.getCurrentUserId();
            List<Long> orgIds = FaManageAssetsUtils.getManagedOrgIds(userId);
            // The user's default org wins when it is among the managed orgs; otherwise the first
            // managed org is used. An empty list leaves m_assetunit unset.
            if (!orgIds.isEmpty()) {
                long userDefaultOrgID = UserServiceHelper.getUserDefaultOrgID(userId);
                for (Long orgId : orgIds) {
                    // Long is unboxed here, so values are compared, not references.
                    if (orgId == userDefaultOrgID) {
                        this.getModel().setValue("m_assetunit", userDefaultOrgID);
                        // 1L marks that a match was set, so the fallback below is skipped.
                        // Example: managed [5,7] and default 7 set 7; default 9 sets 5.
                        userDefaultOrgID = 1L;
                    }
                }
                if (userDefaultOrgID != 1L) {
                    this.getModel().setValue("m_assetunit", orgIds.get(0));
                }
            }
        } else {
            // Older mode fills the grid and counters, then hides the portal containers that the
            // newer mode uses.
            this.loadAssetData();
            this.loadDoingData();
            this.getView().setVisible(false, new String[]{"gridcontainerap", "cardcontainer"});
        }

    }

    /**
     * Reads the flag from the fap_params row found with no filter. No row, or a value that is
     * neither Boolean nor String, gives false.
     */
    private boolean isNewVersion() {
        List<QFilter> qFilters = new ArrayList<>(0);
        DynamicObject params = FaBillParamUtils.queryOne("fap_params", qFilters);
        if (params == null) {
            return false;
        } else if (!(params.get("value") instanceof Boolean) && !(params.get("value") instanceof String)) {
            return false;
        } else {
            return params.getBoolean("value");
        }
    }

    /**
     * Counts the current user's open items. Apply bills count in status A or B; transfers and
     * drawbacks count when submitted or temporary. Each count is written into its label.
     */
    private void loadDoingData() {
        Long userId = RequestContext.get().getCurrUserId();
        //我的申请
        int assetApplyCount = FapUtils.findFaAssetApplyByApplyerIdAndBillStatus(userId, BillStatus.A, BillStatus.B);
        //我的调拨
        int assetTransferCount = FapUtils.findFaAssetTransferByApplyerIdAndBizStatus(userId, FaAssetTranfer.BizStatusEnum.SUBMITTED, FaAssetTranfer.BizStatusEnum.TEMPORARY);
        //我的退库
        int assetDrawbackCount = FapUtils.findFaAssetDrawbackByApplyerIdAndBizStatus(userId, FaAssetDrawback.BizStatusEnum.SUBMITTED, FaAssetDrawback.BizStatusEnum.TEMPORARY);
        int assetInventoryCount = FapUtils.getInventoryCount(userId);
        //维修申请
        int repairingCount = FapUtils.countFaAssetRepairingByApplyerIdAndBizStatus(userId);
        Label label_ap = this.getView().getControl(LAB_APPLY_CNT);
        label_ap.setText(String.valueOf(assetApplyCount));
        Label label_tr = this.getView().getControl(LAB_TRANSFER_CNT);
        label_tr.setText(String.valueOf(assetTransferCount));
        Label label_db = this.getView().getControl(LAB_DRAWBACK_CNT);
        label_db.setText(String.valueOf(assetDrawbackCount));
        Label label_it = this.getView().getControl(LAB_INVENTORY_CNT);
        label_it.setText(String.valueOf(assetInventoryCount));
        Label label_repair = this.getView().getControl(LAB_REPAIRING_CNT);
        label_repair.setText(String.valueOf(repairingCount));
    }

    /**
     * Queries the user's cards with getQfilters, then lets FapHomeUtil.loadData fill the model.
     * updateView pushes entryentity to the client.
     */
    private void loadAssetData() {
        List<QFilter> qFilters = getQfilters();
        DynamicObjectCollection loadsCollection = QueryServiceHelper.query("fa_card_real", "id,assetunit,storeplace,number,assetname,model,picturefield,bizstatus", qFilters.toArray(new QFilter[0]));
        DynamicObject[] loads = loadsCollection.toArray(new DynamicObject[0]);

        List<Object> realcardIds = new LinkedList<>();
        Stream.of(loads).forEach(load -> {
            realcardIds.add(load.getPkValue());
        });

        FapHomeUtil.loadData(this.getModel());
        this.getView().updateView("entryentity");
        // The shown count is the number of rows from this query, not the number of entry rows
        // loaded.
        this.setMyAssetCount(loads.length);
    }

    /**
     * Selects cards whose head user is the current user and that are not backups, not in storage
     * and not deleted. The cards must also have bill status C.
     */
    private List<QFilter> getQfilters() {
        List<QFilter> qFilters = new LinkedList<>();
        qFilters.add(new QFilter("headuseperson", "=", ContextUtil.getUserId()));
        qFilters.add(new QFilter("isbak", "=", false));
        qFilters.add(new QFilter("isstoraged", "=", false));
        qFilters.add(new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.toString()));
        qFilters.add(new QFilter("billstatus", "=", BillStatus.C.toString()));
        return qFilters;
    }

    private void setMyAssetCount(int length) {
        Label label = this.getView().getControl(LAB_MYASSET_CNT);
        label.setText(String.valueOf(length));
    }

    /**
     * Opens the bos_list page for the given bill form in a new main tab. A custom "status"
     * parameter carries ["A","B"]. The form is shown through this plugin's own view.
     */
    private void showBillListForm(IFormView view, String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String[] statusList = {"A", "B"};
        parameter.getCustomParams().put("status", Arrays.asList(statusList));
        parameter.setBillFormId(formId);
        this.getView().showForm(parameter);
    }

    /**
     * Passes the card context as custom parameters of the opened bill. The unit is sent as its
     * primary key in string form, for example pk 100 becomes "100", and as "" when null.
     */
    private void showBillForm(IFormView view, String formId, Object realcardId, DynamicObject assetunit, Object storeplaceid, Object cardstatus) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.getCustomParams().put("realcardid", realcardId);
        showParameter.getCustomParams().put("cardstatus", cardstatus);
        showParameter.getCustomParams().put("assetunitid", assetunit == null ? "" : String.valueOf(assetunit.getPkValue()));
        showParameter.getCustomParams().put("storeplaceid", storeplaceid);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The cast unboxes "ismanager", so the field must hold a boolean value.
        boolean ismanager = (boolean) this.getModel().getValue("ismanager");
        if ("m_assetunit".equals(e.getProperty().getName()) && ismanager) {

            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                return;
            }
            refreshGridContainer();
        }
    }

    /**
     * 监听TabPage切换
     */
    @Override
    public void tabSelected(TabSelectEvent e) {
        String key = e.getTabKey();
        // Only these two tab keys trigger a refresh; other tabs are ignored.
        if (key.equals("appmiantab") || key.equals("tabpageap")) {
            refreshView();
        }
    }

    /**
     * 刷新当前页面
     */
    private void refreshView() {
        // Data is recreated in the older mode, or when not in manager mode. A manager in the newer
        // mode keeps the current page state.
        boolean isNewVersion = isNewVersion() ? true : false;
        Object value = this.getModel().getValue("ismanager");
        if (!isNewVersion || Boolean.FALSE.equals(value)) {
            this.getModel().createNewData();
        }
    }


    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Brings "ismanager" and the controls panel in line with the scheme in the page cache.
        // Only the scheme id that refreshsc loads for manager mode counts as manager; any other id
        // turns manager mode off.
        if ("showAllCardForm".equals(e.getName())) {
            String cacheId = getPageCache().get("pgCache_currentScheme");
            // A missing cache entry becomes 0, which never equals the manager scheme id.
            Long id = cacheId == null ? 0L : Long.parseLong(cacheId);
            boolean ismanager = (boolean) this.getModel().getValue("ismanager");
            if (id == 2147966692729542656L && !ismanager) {
                this.getModel().setValue("ismanager", true);
                this.getView().setVisible(true, new String[]{"controlap"});
            } else if (2147966692729542656L != id && ismanager) {
                this.getModel().setValue("ismanager", false);
                this.getView().setVisible(false, new String[]{"controlap"});
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("refreshsc".equals(operateKey)) {
            //判断用户是资产管理员还是业务 设置一个参数用缓存的传递
            refreshsc();
        }
    }

    /**
     * Switches between manager mode and personal mode. Requires "pgCache_currentScheme" in the
     * page cache, because it is parsed without a null check.
     */
    private void refreshsc() {
        boolean isManager = (boolean) this.getModel().getValue("ismanager");
        Long curSchemeId = Long.parseLong(getPageCache().get("pgCache_currentScheme"));
        if (isManager) {//当前是管理员  二次刷新 业务
            this.getView().setVisible(false, new String[]{"controlap"});
            // When switching back, the personal scheme saved during the earlier switch is
            // reloaded. If none was saved, only the controls are hidden and "ismanager" stays
            // true.
            String cacheValue = getPageCache().get("fap_person_scheme");
            if (cacheValue != null) { //从缓存中获取方案，将方案刷新
                Long personSchemeId = Long.parseLong(getPageCache().get("fap_person_scheme"));
                DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(personSchemeId, "portal_scheme");
                this.getModel().setValue("ismanager", false);//最后改变业务状态
                refreshGridContainer(schemeObj);
            }
        } else {//当前是业务 二次刷新管理员
            // Switching to manager mode needs at least one managed org. The unit is chosen like in
            // afterCreateNewData: the default org if managed, else the first managed one.
            long userId = UserServiceHelper.getCurrentUserId();
            List<Long> managedOrgIds = FaManageAssetsUtils.getManagedOrgIds(userId);
            if (!managedOrgIds.isEmpty()) {//有资产管理权限
                long assetUnitId = 0;
                long userDefaultOrgId = UserServiceHelper.getUserDefaultOrgID(userId); //用户默认组织执行
                for (Long orgId : managedOrgIds) {
                    if (Objects.equals(orgId, userDefaultOrgId)) {
                        assetUnitId = orgId;
                        break;
                    }
                }
                // 0 means no managed org matched the default. Example: managed [5,7] with default
                // 9 gives 5.
                if (assetUnitId == 0) {
                    assetUnitId = managedOrgIds.get(0);//设置第一个有权限的Id
                }
                this.getModel().setValue("m_assetunit", assetUnitId);
                //方案更新
                getPageCache().put("fap_person_scheme", curSchemeId.toString());
                DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(2147966692729542656L, "portal_scheme");
                this.getModel().setValue("ismanager", true);
                refreshGridContainer(schemeObj);//最后改变当前资产状态
                this.getView().setVisible(true, new String[]{"controlap"});
            } else {//当前用户暂无资产管理员角色配置
                // Without managed orgs only a tip is shown; mode, scheme and controls stay
                // unchanged.
                String msg = ResManager.loadKDString("当前用户暂无资产管理员角色配置。", "FapAssetHomePagePlugin_1", "fi-fa-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Marks the show parameter with isFreshClick before refreshing. For one of the three
        // listed scheme ids, the portal reloads that scheme explicitly; every other id goes
        // through clickFreshGridContainer.
        if ("refresh_fap".equals(evt.getItemKey())) {
            this.getView().getFormShowParameter().setCustomParam("isFreshClick", Boolean.TRUE);
            String curSchemeId = getPageCache().get("pgCache_currentScheme");
            Set<String> managedSchemeIds = new HashSet<>();
            managedSchemeIds.add("2147966692729542656");
            managedSchemeIds.add("2158973000685618176");
            managedSchemeIds.add("2158979463831261184");
            // A missing cache entry is null, which the set does not contain, so it takes the else
            // branch.
            if (managedSchemeIds.contains(curSchemeId)) {
                // 获取管理员或者业务主页方案
                DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle("portal_scheme", new QFilter[]{new QFilter("id", "=", Long.parseLong(curSchemeId))});
                // If no portal_scheme row has this id, nothing is refreshed.
                if (schemeObj != null) {
                    refreshGridContainer(schemeObj);
                    refreshGridContainer();
                }
            } else {
                clickFreshGridContainer();
            }


        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        MessageBoxResult result = e.getResult();
        String callBackId = e.getCallBackId();
        // Only a Yes on the "personalWorkbench" message box loads the scheme id given here and
        // leaves manager mode. Any other answer or callback id is ignored.
        if ("personalWorkbench".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(2158973000685618176L, "portal_scheme");
            this.getModel().setValue("ismanager", false);//最后改变业务状态
            refreshGridContainer(schemeObj);
        }
    }
}

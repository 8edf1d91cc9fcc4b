/*
 * Builds the user's mobile asset home page and sends each tap to the matching form or list. When
 * the page data is created, it counts the real asset cards the current user uses and their open
 * apply, drawback, transfer and repair documents, and fills the inventory task card entry. Each
 * count goes to a label through setText, which also puts the value in the page cache; checkValue
 * later reads that cache before a list may open. Forms and lookup lists open floating with a close
 * callback whose action id tells closedCallBack what to do next: refresh counts, open a bill form
 * with the chosen cards, or report a scan result. Scanning asks the client app to read a QR code,
 * and the text comes back through customEvent into handleQRCode.
 */
package kd.fi.fa.formplugin.myasset.mobile.home;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.SelectedDisplayField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.ClientMethod;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.constants.FaAssetDrawback;
import kd.fi.fa.business.constants.FaAssetTranfer;
import kd.fi.fa.utils.FapUtils;

/**
 * 我的资产 移动端首页
 *
 */
public class FapMobileHomePlugin extends AbstractMobFormPlugin implements RowClickEventListener {

    /**
     * The class name is used as the algorithm key for the direct SQL query in standardListJump.
     */
    private static final String ALG_KEY = FapMobileHomePlugin.class.getName();

    /**
     * Each key registered here is handled in click, and row clicks on the inventory task card
     * entry are handled in entryRowClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("myassetap", "applyap", "drawbackap", "transferap",
                "repairap", "apply", "withdraw", "repair", "transfer", "scan", "historybtn");
        // 盘点任务卡片分录
        CardEntry entry = this.getControl("entryentity");
        entry.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {

        RowClickEventListener.super.entryRowClick(evt);

        //点击当前的行坐标
        int rowIndex = evt.getRow();
        // The clicked row's "inventtask" field holds the task reference that loadInventingTask
        // wrote into that row, so its id identifies the inventory task to open.
        DynamicObject row = (DynamicObject) this.getModel().getValue("inventtask", rowIndex);

        Object id = row.get("id");
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        // 设置自定义参数
        parameter.setCustomParam("taskid", id);
        parameter.getOpenStyle().setShowType(ShowType.Floating);

        //打开单据
        parameter.setFormId("fa_mobile_inventpage");
        this.getView().showForm(parameter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // All counters and the task entry are filled once, when the page data is created;
        // afterwards closedCallBack refreshes only the counts a closed form may have changed.
        super.afterCreateNewData(e);
        // 获取我的资产总数
        DynamicObjectCollection myAssetCollection = QueryServiceHelper.query(
                "fa_card_real",
                "id",
                getQfilters().toArray(new QFilter[0])
        );
        // The count is the number of rows the query returns; for example, three matching cards
        // show as "3".
        this.setText("assetcount", String.valueOf(myAssetCollection.size()));
        List<Object> ids = new ArrayList<>(myAssetCollection.size());
        myAssetCollection.forEach(v -> ids.add(v.get("id")));
        IPageCache pageCache = this.getView().getPageCache();
        // The card ids are cached as a JSON array under "myAssetIds"; nothing in this class reads
        // them back.
        pageCache.put("myAssetIds", JSON.toJSONString(ids));

        // The same current-user id is passed to the four document-count helpers below.
        long userId = UserServiceHelper.getCurrentUserId();
        // 获取资产申请单数量
        this.setText(
                "applycount",
                String.valueOf(FapUtils.findFaAssetApplyByApplyerIdAndBillStatus(
                        userId, BillStatus.A, BillStatus.B
                ))
        );
        // 获取资产退库数量
        this.setText(
                "drawbackcount",
                String.valueOf(FapUtils.findFaAssetDrawbackByApplyerIdAndBizStatus(
                        userId,
                        FaAssetDrawback.BizStatusEnum.SUBMITTED,
                        FaAssetDrawback.BizStatusEnum.TEMPORARY
                ))
        );
        // 获取资产调拨数量
        this.setText(
                "transfercount",
                String.valueOf(FapUtils.findFaAssetTransferByApplyerIdAndBizStatus(
                        userId,
                        FaAssetTranfer.BizStatusEnum.SUBMITTED,
                        FaAssetTranfer.BizStatusEnum.TEMPORARY
                ))
        );
        // 获取固定资产维修数量
        this.setText(
                "repaircount",
                String.valueOf(FapUtils.countFaAssetRepairingByApplyerIdAndBizStatus(userId))
        );
        // Runs last, after every counter label and its cache entry has been set.
        loadInventingTask();
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        // The control key picks the action; a registered key with no case here does nothing.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            // 资产申请-弹出表单
            case "apply":
                MobileFormShowParameter parameter = new MobileFormShowParameter();
                parameter.setFormId("fa_assetapply_mob");
                parameter.getOpenStyle().setShowType(ShowType.Floating);
                // The "assetApply" callback lets closedCallBack refresh the apply count when the
                // form returns TRUE.
                parameter.setCloseCallBack(new CloseCallBack(this, "assetApply"));
                this.getView().showForm(parameter);
                break;
            // 资产调拨
            case "transfer":
                // The action id is also the callback id, and closedCallBack maps it to the bill
                // form to open with the chosen cards.
                f7ListJump("mobF7_transfer");
                break;
            // 资产退库-F7
            case "withdraw":
                f7ListJump("mobF7_withdraw");
                break;
            // 固定资产维修
            case "repair":
                f7ListJump("mobF7_repair");
                break;
            // 扫一扫
            case "scan":
                scan();
                break;
            // 资产申请-列表
            case "applyap":
                // The second argument is the label and cache key whose count checkValue tests
                // before the list is opened.
                standardListJump("fa_asset_apply", "applycount");
                break;
            // 资产调拨-列表
            case "transferap":
                standardListJump("fa_asset_transfer", "transfercount");
                break;
            // 资产退库-列表
            case "drawbackap":
                standardListJump("fa_asset_drawback", "drawbackcount");
                break;
            // 固定资产维修-列表
            case "repairap":
                standardListJump("fa_apply_repair", "repaircount");
                break;
            case "historybtn":
                // Opened with no parameters, but mobFormJump still sets the "addBill" callback, so
                // closing it refreshes the drawback, transfer and repair counts.
                mobFormJump("fa_mobile_invettask", null);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The action id is the one passed to CloseCallBack when the child form was opened.
        String actionId = evt.getActionId();
        switch (actionId) {
            // 资产申请
            case "assetApply":
                // Only a return value of Boolean.TRUE refreshes the count; null, FALSE or any
                // other value leaves the label unchanged.
                if (Boolean.TRUE.equals(evt.getReturnData())) {
                    long userId = UserServiceHelper.getCurrentUserId();
                    // 获取资产申请单数量
                    this.setText(
                            "applycount",
                            String.valueOf(FapUtils.findFaAssetApplyByApplyerIdAndBillStatus(
                                    userId, BillStatus.A, BillStatus.B
                            ))
                    );
                }
                break;
            // 资产调拨
            case "mobF7_transfer":
                // The params map is non-null only when rows were picked. The transfer form then
                // gets the card ids and asset unit, and its own close returns here as "addBill".
                Map<String, Object> params = getParams(evt, true);
                if (params != null) {
                    mobFormJump("fa_asset_transfer_mob", params);
                }
                break;
            // 资产退库-F7
            case "mobF7_withdraw":
                params = getParams(evt, true);
                if (params != null) {
                    mobFormJump("fa_asset_drawback_mob", params);
                }
                break;
            // 固定资产维修
            case "mobF7_repair":
                params = getParams(evt, true);
                if (params != null) {
                    mobFormJump("fa_apply_repair_mob", params);
                }
                break;
            // Every form opened through mobFormJump returns here. The apply count is not
            // refreshed, because apply forms use their own "assetApply" callback.
            case "addBill":
                {
                    long userId = UserServiceHelper.getCurrentUserId();
                    // 获取资产退库数量
                    this.setText(
                            "drawbackcount",
                            String.valueOf(FapUtils.findFaAssetDrawbackByApplyerIdAndBizStatus(
                                    userId,
                                    FaAssetDrawback.BizStatusEnum.SUBMITTED,
                                    FaAssetDrawback.BizStatusEnum.TEMPORARY
                            ))
                    );
                    // 获取资产调拨数量
                    this.setText(
                            "transfercount",
                            String.valueOf(FapUtils.findFaAssetTransferByApplyerIdAndBizStatus(
                                    userId,
                                    FaAssetTranfer.BizStatusEnum.SUBMITTED,
                                    FaAssetTranfer.BizStatusEnum.TEMPORARY
                            ))
                    );
                    // 获取固定资产维修数量
                    this.setText(
                            "repaircount",
                            String.valueOf(FapUtils.countFaAssetRepairingByApplyerIdAndBizStatus(userId))
                    );
                }
                break;
            case "scanResult":
                // The card view opened by showRealCard returns FALSE when the scanned asset is
                // neither one of the user's assets nor one they manage, and a tip is shown. Other
                // return values are ignored.
                Object returnData = evt.getReturnData();
                if (Boolean.FALSE.equals(returnData)) {
                    String msg = ResManager.loadKDString("资产不在我的资产和我管理的资产范围内，无权查看资产信息。",
                            "FapMobileHomePlugin_6", "fi-fa-formplugin");
                    this.getView().showTipNotification(msg);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取"确定"返回的参数
     */
    private Map<String, Object> getParams(final ClosedCallBackEvent evt, boolean withOrg) {
        // Returns null when the lookup result is not a ListSelectedRowCollection (for example when
        // the user cancels), when nothing was selected, or when the card query returns null.
        // Otherwise it returns "ids" with the selected primary keys, plus "assetunit" when withOrg
        // is set.
        Map<String, Object> params = null;//params是将id和组织分开传递的
        if (evt.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection collection = (ListSelectedRowCollection) evt.getReturnData();
            if (collection.isEmpty()) {
                return null;
            }
            List<Object> ids = new ArrayList<>(collection.size());
            for (ListSelectedRow row : collection) {
                // The primary keys come from the fa_card_real_base lookup and are reused as ids in
                // fa_card_real.
                Object pk = row.getPrimaryKeyValue();
                ids.add(pk);
            }

            params = new HashMap<>(1);
            params.put("ids", ids);

            if (withOrg) {//根据返回的真实卡片的主键,去取该资产的资产组织
                QFilter qFilter = new QFilter("id", "in", ids);
                DynamicObjectCollection realCards = QueryServiceHelper.query(
                        "fa_card_real",
                        "assetunit",
                        qFilter.toArray()
                );
                if (realCards == null) {
                    return null;
                }
                // Only the first returned card's asset unit is passed, so the opened form gets one
                // organization for all selected ids.
                params.put("assetunit", realCards.get(0).get("assetunit"));
            }
        }
        return params;
    }

    /**
     * 加载盘点任务
     */
    private void loadInventingTask() {
        // The map is keyed by inventory task id. Each inner map holds "inventcnt" and "cnt", which
        // become the progress text below.
        long userId = UserServiceHelper.getCurrentUserId();
        Map<Long, Map<String, Integer>> inventoryCntMap = FapUtils.getInventoryCntMap(userId);
        // When the helper returns null, the entry keeps its rows and updateView is not called.
        if (inventoryCntMap == null) {
            return;
        }

        QFilter idFilter = new QFilter("id", "in", inventoryCntMap.keySet());
        // Only tasks whose ids are keys of the count map are loaded, with their scheme and scope
        // references.
        DynamicObject[] inventoryTasks = BusinessDataServiceHelper.load("fa_inventory_task",
                "id,number,inventschemeid,inventsscopeid", new QFilter[]{idFilter});

        // When no tasks load, the "tipap" element stays visible and the entry is refreshed
        // unchanged.
        if (inventoryTasks != null && inventoryTasks.length > 0) {
            this.getView().setVisible(false, "tipap");
            //创建行,获取行标号
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // The entry is cleared first so that the rows are rebuilt from scratch instead of
            // added to any that already exist.
            entryEntity.clear();
            for (DynamicObject task : inventoryTasks) {
                int rowIndex = this.getModel().createNewEntryRow("entryentity");
                // Each row stores its own index in "rowindex".
                this.getModel().setValue("rowindex", rowIndex, rowIndex);
                this.getModel().setValue("inventtask", task.getPkValue(), rowIndex);

                DynamicObject inventScheme = task.getDynamicObject("inventschemeid"); // 方案
                if (inventScheme != null) {
                    this.getModel().setValue("inventscheme", inventScheme.getPkValue(), rowIndex);
                    String titleName = inventScheme.getLocaleString("name").getLocaleValue(); // 名称
                    Map<String, Integer> rateMap = inventoryCntMap.get(task.getLong("id"));
                    // For example, inventcnt 2 and cnt 5 give "(2/5)". The %1$s conversion prints
                    // a missing count as "null".
                    String rate = String.format("(%1$s/%2$s)", rateMap.get("inventcnt"), rateMap.get("cnt")); // 进度
                    this.getModel().setValue("title", titleName, rowIndex);
                    this.getModel().setValue("process", rate, rowIndex);
                }

                DynamicObject inventScope = task.getDynamicObject("inventsscopeid"); // 范围
                if (inventScope != null) {
                    // The end date comes from the scope's "finaccountdate", and the asset unit
                    // from the scope's "assetunit_id".
                    this.getModel().setValue("enddate", inventScope.getDate("finaccountdate"), rowIndex); // 截止日期
                    this.getModel().setValue("assetunit", inventScope.getLong("assetunit_id"), rowIndex); // 资产组织
                }
            }
        }
        this.getView().updateView("entryentity");
    }

    private List<QFilter> getQfilters() {

        // A card is counted only when all of these conditions hold: the current user is the user,
        // it is not a backup card, it is not stored, it is not deleted, and its bill status is C.
        List<QFilter> qFilters = new LinkedList<>();
        //实物卡片
        // 获取到当前用户id
        long userId = UserServiceHelper.getCurrentUserId();
        // 使用人 = 当前登录用户
        qFilters.add(new QFilter("headuseperson", "=", userId));
        // 非备卡
        qFilters.add(new QFilter("isbak", "=", false));
        // 未入库
        qFilters.add(new QFilter("isstoraged", "=", false));
        // 业务状态 != 已删除
        qFilters.add(new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.toString()));
        // 数据状态 = 审核
        qFilters.add(new QFilter("billstatus", "=", BillStatus.C.toString()));

        return qFilters;
    }

    private void setText(String labelKey, String value) {
        // If the label does not exist, neither the label nor the cache is updated. checkValue then
        // finds no cache value and reports that there are no open documents.
        Label label = this.getControl(labelKey);

        if (label != null) {
            label.setText(String.valueOf(value));
            // The cached string is what checkValue compares with "0".
            this.getView().getPageCache().put(labelKey, value);
        }
    }

    private void f7ListJump(final String actionId) {
        // Opens a multi-select lookup list over fa_card_real_base, limited to cards the current
        // user uses. The selection comes back to closedCallBack under the given action id.
        MobileListShowParameter mobF7Parameter = new MobileListShowParameter();
        mobF7Parameter.setMultiSelect(true);
        mobF7Parameter.setLookUp(true);
        mobF7Parameter.setFormId("bos_moblisttabf7");
        mobF7Parameter.setBillFormId("fa_card_real_base");
        mobF7Parameter.getOpenStyle().setShowType(ShowType.Floating);
        mobF7Parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        //附加自定义过滤条件
        List<QFilter> qFilters = mobF7Parameter.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("headuseperson", "=", UserServiceHelper.getCurrentUserId()));//使用人=当前登录用户
        if (!"mobF7_repair".equals(actionId)) {
            // Transfer and withdraw list only cards in READY status. Repair takes any card that is
            // not deleted, minus cards already on an open repair bill.
            qFilters.add(new QFilter("bizstatus", "=", BizStatusEnum.READY.toString()));// 业务状态=已就绪
        } else {
            qFilters.add(new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.toString()));//业务状态!=已删除
            // 维修:排除已在单据状态为A、B的维修单中的卡片
            QFilter repairQfilter = new QFilter("billstatus", "in", new String[]{"A", "B"});
            // Queries every repair bill in status A or B, not only the current user's. Each entry
            // line yields one row, so a bill with three cards gives three card ids.
            DynamicObjectCollection repairBills = QueryServiceHelper.query(
                    "fa_apply_repair",
                    "id,entryentity.realcard",
                    repairQfilter.toArray()
            );

            List<Long> realIds = new ArrayList<>(repairBills.size());
            for (DynamicObject bill : repairBills) {
                realIds.add(bill.getLong("entryentity.realcard"));
            }

            // Card ids on open repair bills are removed from the choices, so a card cannot be
            // picked for a second open repair.
            qFilters.add(new QFilter("id", "not in", realIds));
        }
        SelectedDisplayField selectedDisplayField = new SelectedDisplayField();
        selectedDisplayField.setMainField("assetname");
        mobF7Parameter.setSelectedDisplayField(selectedDisplayField);
        // Combined with setMustInput, the lookup requires a selection before confirming.
        mobF7Parameter.setMustInput(true);
        // 标识此次列表来源自移动工作台
        mobF7Parameter.setCustomParam("fapMobileHome", true);
        this.getView().showForm(mobF7Parameter);

    }

    /**
     * 跳转到当前用户在办单据的列表
     */
    private void standardListJump(final String billFormId, final String checkKey) {
        // The list opens only when the cached count for checkKey is present and not "0"; otherwise
        // checkValue shows a tip.
        if (checkValue(checkKey)) {
            MobileListShowParameter parameter = new MobileListShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Floating);
            parameter.setBillFormId(billFormId);

            // Placeholders: %1$s is the header table, %2$s its entry table, and %3$s the user id.
            // Documents match through their entry lines' real cards, whose user must be the
            // current user, and only status A or B counts.
            String sql = "select a.fid from %1$s a left join %2$s b on a.fid = b.fid left join t_fa_card_real c on b.frealcardid = c.fid "
                    + "where a.fbillstatus in('B','A') and c.fheadusepersonid = %3$s";
            switch (billFormId) {
                case "fa_asset_transfer":
                    sql = String.format(sql, "t_fa_assettransfer", "t_fa_assettransfer_entry", UserServiceHelper.getCurrentUserId());
                    break;
                case "fa_asset_drawback":
                    sql = String.format(sql, "t_fa_assetdrawback", "t_fa_assetdrawback_entry", UserServiceHelper.getCurrentUserId());
                    break;
                case "fa_apply_repair":
                    sql = String.format(sql, "t_fa_apply_repair", "t_fa_apply_repair_entry", UserServiceHelper.getCurrentUserId());
                    break;
                case "fa_asset_apply":
                    // Asset apply documents have no card entry join; they match on the header's
                    // "fapplyusername" against the current user id.
                    sql = "select fid from t_fa_asset_apply where fbillstatus in('A','B') and fapplyusername = " + UserServiceHelper.getCurrentUserId();
                    break;
                default:
                    // An unknown form id returns without opening anything.
                    return;
            }
            // The DataSet is closed by try-with-resources after the ids are read.
            try (DataSet dataSet = DB.queryDataSet(ALG_KEY, DBRoute.of("fa"), sql)) {
                // 去重,因为一张单据可以有多行卡, 而同一张卡也可能在不同的单据里存在.. 所以根据id进行去重
                Set<Object> pkIds = new HashSet<>(10);
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    pkIds.add(row.get("fid"));
                }
                // The standard list is limited to the collected document ids, so it shows the same
                // set of documents that was queried.
                parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", pkIds));
                this.getView().showForm(parameter);
            }
        }
    }

    private void mobFormJump(final String formId, final Map<String, Object> params) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setFormId(formId);
        // Every form opened here reports back as "addBill", whatever its form id.
        parameter.setCloseCallBack(new CloseCallBack(this, "addBill"));
        if (params != null) {
            parameter.setCustomParams(params);
        }
        this.getView().showForm(parameter);
    }

    private boolean checkValue(final String key) {
        // Reads the value that setText cached under the same key as the label.
        String s = this.getView().getPageCache().get(key);
        // A missing or "0" value blocks the jump with a tip. Any other string, such as "3", allows
        // it.
        if (s == null || "0".equals(s)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有在办单据。", "FapMobileHomePlugin_2", "fi-fa-formplugin"));
            return false;
        } else {
            return true;
        }
    }

    private void scan() {
        MobileFormView view = (MobileFormView) this.getView();
        // The scan is started on the client app; the result does not come back here but arrives
        // later in customEvent.
        view.callClientAppMethod(ClientMethod.ScanQRCode, null);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventName = e.getEventName();
        // Only events named after the ScanQRCode client method are treated as scan results.
        if (ClientMethod.ScanQRCode.getValue().equals(eventName)) {
            String result = e.getEventArgs();
            handleQRCode(result);
        }
    }

    private void handleQRCode(String result) {
        // A null scan result shows the "no ID recognized" tip and stops.
        if (result == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未识别到ID。", "FapMobileHomePlugin_3", "fi-fa-formplugin"));
            return;
        }

        // First the whole scanned text is tried as a barcode among non-backup cards.
        QFilter qFilter = new QFilter("barcode", "=", result);
        qFilter.and("isbak", "=", "0");
        DynamicObject realCard = QueryServiceHelper.queryOne("fa_card_real", "id,headuseperson,assetunit", qFilter.toArray());
        if (realCard == null) {
            // If that fails, the text is split into lines, and the first line containing "ID:" or
            // the full-width "ID：" gives the keyword. Both markers are three characters long, so
            // "+ 3" skips the marker; for example, "ID:A001" gives "A001".
            String[] split = result.split("\n");
            String keywords = null;
            for (String item : split) {
                if (item.contains("ID:")) {
                    keywords = item.substring(item.indexOf("ID:") + 3);
                    break;
                } else if (item.contains("ID：")) {
                    keywords = item.substring(item.indexOf("ID：") + 3);
                    break;
                }
            }
            // No line with either marker means the QR code's content is not in the expected form,
            // so a tip is shown.
            if (keywords == null) {
                String msg = String.format(ResManager.loadKDString("二维码设置有误，请联系管理员。",
                        "FapMobileHomePlugin_4", "fi-fa-formplugin"));
                this.getView().showTipNotification(msg);
                return;
            }
            qFilter = new QFilter("barcode", "=", keywords);
            qFilter.and("isbak", "=", "0");
            realCard = QueryServiceHelper.queryOne("fa_card_real", "id,headuseperson,assetunit", qFilter.toArray());
            if (realCard != null) {
                showRealCard(realCard);
                return;
            }
            // The marker was found but no card has that barcode, and the tip names the extracted
            // keyword.
            String msg = String.format(ResManager.loadKDString("未找到条形码为“%1$s”的资产。",
                    "FapMobileHomePlugin_5", "fi-fa-formplugin"),
                    keywords);
            this.getView().showTipNotification(msg);
            return;
        }

        showRealCard(realCard);

    }

    private void showRealCard(DynamicObject realCard) {
        // Opens the card's mobile view read-only, marked with the "scanResult" parameter. Its
        // close returns to closedCallBack as "scanResult", where a FALSE return reports that the
        // asset is out of the user's scope.
        Long id = realCard.getLong("id");
        MobileBillShowParameter parameter = new MobileBillShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setFormId("fa_card_real_base_mob");
        parameter.setCustomParam("scanResult", true);
        parameter.setPkId(id);
        parameter.setCloseCallBack(new CloseCallBack(this, "scanResult"));
        parameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(parameter);
    }
}

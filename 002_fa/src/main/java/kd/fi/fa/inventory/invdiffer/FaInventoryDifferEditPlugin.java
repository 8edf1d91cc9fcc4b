/*
 * Drives the edit form of an inventory difference bill: it narrows the org, scheme, change-mode
 * and department pickers, and shows or locks buttons and fields by bill status. It also fills the
 * difference entry from inventory records picked in a modal scheme/task form. The new-entry button
 * opens that form; its close callback loads the matching inventory records and hands them to
 * fillInvdiffererentry. fillInvdiffererentry rebuilds the whole entry, prices loss rows from
 * financial cards of the org's current period, and then recomputes the header loss total. Changing
 * org or scheme clears the entry, and changing org also resets the currency.
 */
package kd.fi.fa.inventory.invdiffer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.common.util.TypeConverUtil;
import kd.fi.fa.utils.FaF7DeptUtils;

/**
 * @description 盘点差异单编辑页
 */
public class FaInventoryDifferEditPlugin extends AbstractBillPlugIn {

    private static final String INVENTORYDIFFERTOOL = "inventorydiffertool"; // 新增
    private static final String INVENTORYDIFFERADD = "inventorydifferadd"; // 新增
    private static final String BATCHFILLENTRY = "batchfillentry"; // 批量录入
    private static final String FA_INVDIFFER_SCHEME_TASK = "fa_invdiffer_scheme_task"; // 盘点方案和任务的表单标识
    private static final String CALL_BACK_KEY_INVDIFFER_INFO = "call_back_key_invdiffer_info"; // 盘点方案和任务表单的回调标识
    private static final String BTN_CONFIRM = "btn_confirm"; // 生成差异按钮
    private static final String BAR_DEL = "bar_del"; // 删除
    /**
     * Fields loaded from each inventory record; realCard supplies unit, store place, department
     * and the card key used to look up the financial card that prices a loss.
     */
    private static final String INVENTORY_RECORDS = "number,barcode,name,model,bookquantity,inventoryquantity," +
            "difference,inventoryuser,inventorystate,inventoryway,billstate,inventorytime,reason,inventschemeentry," +
            "inventorytask,billstatus,realCard";
    /**
     * Only these financial card fields are read: the card master key matches rows to entries and
     * originalval is the base for the per-unit loss amount.
     */
    private static final String FIN_CARD_PROPERTIES = "realcardmasterid,originalval,currency";
    /**
     * Header fields disabled when the bill is in status D or E, and after a successful audit.
     */
    String[] lockStirng = new String[] { "inventscheme", "billno", "inventorylossamount","org", "billstatus" };

    /**
     * Hooks run when the picker opens, so every filter uses the values on the form at that moment
     * rather than at load.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // 新增
        BasedataEdit inventscheme;
        addItemClickListeners(INVENTORYDIFFERTOOL);
        addClickListeners(BTN_CONFIRM);

        //盘点方案F7仅选择方案明细中包含当前核算组织下属组织的盘点方案
        inventscheme = (BasedataEdit) this.getControl("inventscheme");
        inventscheme.addBeforeF7SelectListener(evt -> {
            // The org and its derived org set are read when the picker opens, so a later change
            // of org is followed.
            Object valueOrg = this.getModel().getValue("org");
            Long orgId = valueOrg == null ? null : ((DynamicObject) valueOrg).getLong("id");
            // With no org the set is empty, so the "in" filter below offers no scheme at all until
            // an org is chosen.
            List<Long> allToOrg = orgId == null ? new ArrayList<>() : OrgUnitServiceHelper.getAllToOrg("10", "09", orgId, true);
            Set<Long> orgSet = new HashSet<>();
            orgSet.addAll(allToOrg);
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();

            // Only schemes whose billstate is A and whose detail rows hold an asset unit from the
            // org set are offered.
            filters.add(new QFilter("billstate", "=","A"));
            filters.add(new QFilter("entryentity.assetunit", "in", orgSet));
        });

        BasedataEdit changemode = (BasedataEdit) this.getView().getControl("changemode");
        changemode.addBeforeF7SelectListener(evt -> {
            IDataModel model = this.getModel();
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            // The row's difference direction picks the change-mode type (A gives ADD, B gives
            // REDUCE); any other value adds no filter, so every mode is listed.
            if ("A".equals(model.getValue("inventorydiffer",evt.getRow()))) {
                filters.add(new QFilter("type","=","ADD"));
            } else if ("B".equals((model.getValue("inventorydiffer",evt.getRow())))) {
                filters.add(new QFilter("type","=","REDUCE"));
            }
        });

        BasedataEdit deptF7 = (BasedataEdit) this.getControl("headusedept");
        // The row index of the event picks the entry row whose asset unit, together with the
        // header org, drives the department filter.
        deptF7.addBeforeF7SelectListener(evt -> {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fa_invdiffererentry");
            DynamicObject selectRow = entryEntity.get(evt.getRow());
            DynamicObject assetUnit = selectRow.getDynamicObject("assetunit");
            FaF7DeptUtils.beforeDeptSelect(evt, org, assetUnit);
            //部门F7单选
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setMultiSelect(Boolean.FALSE);
        });

        BasedataEdit orgF7 = (BasedataEdit) this.getControl("org");
        orgF7.addBeforeF7SelectListener(evt -> {
            // Orgs are limited to those FaPermissionUtils returns for this page and the
            // fa_invdiffer form.
            List<Long> orgs = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_invdiffer", "47156aff000000ac");
            QFilter qFilter = new QFilter("id", "in", orgs);
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            filters.add(qFilter);
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // 新增
        if (INVENTORYDIFFERADD.equals(itemKey)) {
            showInventoryDifferInfoForm();
        }
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        // A new bill gets its currency from the org already on it; with no org an error
        // notification is shown instead.
        this.setCurrency();
    }

    @Override
    public void beforeBindData(EventObject event) {
        Object value = this.getModel().getValue("billstatus");
        // The delete button starts hidden on every bind and is shown again only in status A below.
        this.getView().setVisible(false, new String[] {BAR_DEL});
        if (value != null) {
            String s = String.valueOf(value);
            // Statuses D and E show the handle and cancel buttons and the track-down entry, hide
            // save and submit, and lock the header and add controls; status A undoes most of this.
            if ("D".equals(s) || "E".equals(s)) {
                this.getView().setVisible(true, new String[] {"inventoryhandle"});
                this.getView().setVisible(true, new String[] {"inventorycancle"});

                this.getView().setVisible(false, new String[] {"bar_save"});
                this.getView().setVisible(false, new String[] {"bar_submit"});

                this.getView().setVisible(true, new String[] {"trackdown"});
                //单据状态部分不可编辑
                this.getView().setEnable(false, lockStirng);
                this.getView().setEnable(false, new String[] {INVENTORYDIFFERADD, BATCHFILLENTRY});
            } else {
                this.getView().setVisible(false, new String[] {"trackdown"});
            }

            //新增状态
            if ("A".equals(s)){
                this.getView().setVisible(false, new String[] {"inventoryhandle"});
                this.getView().setVisible(false, new String[] {"inventorycancle"});

                //新增状态才显示的删除、保存和提交
                this.getView().setVisible(true, new String[] {BAR_DEL});

                this.getView().setVisible(true, new String[] {"bar_save"});
                this.getView().setVisible(true, new String[] {"bar_submit"});
                //新增状态可编辑
                this.getView().setEnable(true, new String[] {"inventscheme", "billno", INVENTORYDIFFERADD, BATCHFILLENTRY});
            }
            //单据提交状态下
            if ("B".equals(s)){
                this.getView().setVisible(false, new String[] {"inventoryhandle"});
                this.getView().setVisible(false, new String[] {"inventorycancle"});
            }
        }
    }

    /**
     * 操作完成
     *
     * @param afterDoOperationEventArgs 事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // A null result counts as failure, so no visibility change is made.
        boolean success = result != null && result.isSuccess();
        if (success) {
            //审核后，显示"处理""取消"按钮
            if ("audit".equals(operateKey)) {
                this.getView().setVisible(true, new String[] {"inventoryhandle"});
                this.getView().setVisible(true, new String[] {"inventorycancle"});
                //单据状态部分不可编辑
                this.getView().setEnable(false, lockStirng);
            }
            if ("unaudit".equals(operateKey) ||
                    "deletetarget".equals(operateKey)) {
                // Unaudit and delete-target change the bill status on the server, so the view is
                // refreshed to rerun binding.
                this.getView().updateView();
            }
        }
    }

    /**
     * 设置默认币别
     */
    private void setCurrency() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org != null) {
            Long currency = this.getMainBookCurrencyByOrgId((Long)org.getPkValue());
            // Zero is the marker from getMainBookCurrencyByOrgId for "no book found", so it yields
            // the same error as a missing org.
            if (currency.longValue() == 0L) {
                this.getView().showErrorNotification(ResManager.loadKDString("获取核算组织主账簿的币别失败，请检查核算组织是否为空或相关配置是否有误。", "FaInventoryDifferEditPlugin_0", "fi-fa-formplugin", new Object[0]));
            } else {
                this.getModel().setValue("currency", currency);
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("获取核算组织主账簿的币别失败，请检查核算组织是否为空或相关配置是否有误。", "FaInventoryDifferEditPlugin_0", "fi-fa-formplugin", new Object[0]));
        }
    }

    /**
     * 获取核算组织主账簿的本位币
     *
     * @param orgId 核算组织
     * @return 本位币id，无主账簿时为0
     */
    private Long getMainBookCurrencyByOrgId(long orgId) {
        // Reads basecurrency from the book that FaBizUtils.getAsstBookByOrg returns for the org; a
        // null book maps to 0.
        DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(orgId, "basecurrency");
        return mainBook == null ? 0L : mainBook.getLong("basecurrency");
    }

    /**
     * 查询盘点方案和任务
     */
    private void showInventoryDifferInfoForm() {
        FormShowParameter parameter = new FormShowParameter();
        // 设置唯一标识
        parameter.setFormId(FA_INVDIFFER_SCHEME_TASK);
        OpenStyle openStyle = parameter.getOpenStyle();

        // 设置弹窗
        openStyle.setShowType(ShowType.Modal);

        // Org and scheme are both required before the picker opens; each check stops with a tip
        // and no form is shown.
        Object org = this.getModel().getDataEntity().get("org.id");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“核算组织”。", "FaInventoryDifferEditPlugin_1", "fi-fa-formplugin",
                    new Object[0]));
            return;
        }

        Long orgId = TypeConverUtil.ObjToLong(org);

        Object inventscheme = this.getModel().getDataEntity().get("inventscheme.id");

        if (inventscheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“盘点方案”。", "FaInventoryDifferEditPlugin_2", "fi-fa-formplugin",
                    new Object[0]));
            return;
        }

        Long inventschemeId = TypeConverUtil.ObjToLong(inventscheme);
        // The popup reads the scheme id, the org id and the task ids already in the entry from
        // this map, sent as a JSON string.
        Map rsMap = new HashMap();
        rsMap.put("inventscheme", inventschemeId);
        rsMap.put("org", orgId);

        // 传入已选择的盘点任务，避免重复选择
        DynamicObjectCollection differerentryDyns = this.getModel().getDataEntity(true).getDynamicObjectCollection("fa_invdiffererentry");
        // Task keys from existing rows are collected into a set, so a task used by several rows is
        // sent once.
        Set taskIds = new HashSet();
        for (DynamicObject dynamicObject : differerentryDyns) {
            if (dynamicObject.getDynamicObject("inventorytask") != null) {
                taskIds.add(dynamicObject.getDynamicObject("inventorytask").getPkValue());
            }
        }
        rsMap.put("inventorytask", taskIds);

        // 序列化参数传给弹出的表单
        parameter.setCustomParam("jsonstringschemetaskform", SerializationUtils.toJsonString(rsMap));
        // The callback key lets closedCallBack route the popup's return data to
        // setInvdiffererentry.
        parameter.setCloseCallBack(new CloseCallBack(this, CALL_BACK_KEY_INVDIFFER_INFO));

        // 打开盘点方案-盘点任务
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        // Other action ids are left to the base class.
        if (CALL_BACK_KEY_INVDIFFER_INFO.equals(key)) {
            setInvdiffererentry(evt);
        }
    }

    private void setInvdiffererentry(ClosedCallBackEvent evt) {
        // 返回已选盘点方案和盘点任务（1对N）
        List<Map<String, Object>> returnDatas = (List) evt.getReturnData();
        if (returnDatas == null) {
            return;
        }

        List<Map<String, Object>> allTasks = new ArrayList<>();
        // 循环盘点方案，取出盘点记录
        for (Map<String, Object> data : returnDatas) {
            // For each pair, records with billstate C whose inventorystate is not C are loaded for
            // that scheme entry and task.
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("billstate", "=", "C"));
            qFilters.add(new QFilter("inventorystate", "!=", "C"));
            qFilters.add(new QFilter("inventschemeentry", "=", data.get("inventscheme")));
            qFilters.add(new QFilter("inventorytask", "=", data.get("inventorytask")));
            DynamicObject[] inventoryTasks =
                    BusinessDataServiceHelper.load("fa_inventory_record", INVENTORY_RECORDS, qFilters.toArray(new QFilter[0]));

            // Each record is wrapped with the asset unit of its pair, so fillInvdiffererentry can
            // set the row's asset unit without another query.
            Arrays.stream(inventoryTasks).forEach(
                    (record -> {
                        Map<String, Object> rsMap = new HashMap<>();
                        rsMap.put("dyn", record);
                        rsMap.put("assetunit", data.get("assetunit"));
                        allTasks.add(rsMap);
                    })
            );
        }

        this.fillInvdiffererentry(allTasks);
    }

    public void fillInvdiffererentry(List<Map<String, Object>> allTasks) {
        // The currency's amtprecision is used as the scale for both the quantity difference and
        // the amount, e.g. 2 gives 0.01.
        int currencyInt = ((DynamicObject)this.getModel().getValue("currency")).getInt("amtprecision");
        // The entry is cleared first, so each fill replaces earlier rows instead of appending to
        // them.
        this.getModel().deleteEntryData("fa_invdiffererentry");
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // beginInit is closed by endInit on both branches at the end.
        model.beginInit();
        TableValueSetter setter = new TableValueSetter(new String[0]);

        // The iterator's remove drops records whose raw difference is exactly zero from allTasks
        // before any row is built, so row indexes match list positions.
        Iterator<Map<String, Object>> iteratorTask = allTasks.iterator();
        while (iteratorTask.hasNext()) {
            Map<String, Object> next = iteratorTask.next();
            DynamicObject dyn = (DynamicObject)next.get("dyn");
            BigDecimal bookquantity = dyn.getBigDecimal("bookquantity");
            BigDecimal inventoryquantity = dyn.getBigDecimal("inventoryquantity");
            BigDecimal differquantity = inventoryquantity.subtract(bookquantity);
            int differ  = differquantity.compareTo(BigDecimal.ZERO);
            //差异数量为0，移除该盘点记录，不生成差异
            if (differ ==0){
                iteratorTask.remove();
            }
        }

        // The current period of the org's main asset book, loaded from cache, limits which
        // financial cards below count.
        Long orgId = ((DynamicObject)this.getModel().getValue("org")).getLong("id");

        QFilter orgFilter = new QFilter("org", "=", orgId);

        QFilter mainFilter = new QFilter("ismainbook", "=", Boolean.valueOf(true));

        DynamicObject assetBook = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook", new QFilter[] {orgFilter, mainFilter});

        long periodPk = assetBook.getLong("curperiod.id");


        // 按行填充数据;和盘点记录一对一
        Map<Object, ThreeTuple<BigDecimal, BigDecimal,Integer>> realCardPKs = new HashMap<>(16);
        for (int i = 0; i < allTasks.size(); i++) {
            setter.set("assetunit", allTasks.get(i).get("assetunit"), i);
            DynamicObject dyn = (DynamicObject)allTasks.get(i).get("dyn");
            setter.set("number", dyn.get("number"), i);
            setter.set("barcode", dyn.get("barcode"), i);
            setter.set("name", dyn.get("name"), i);
            setter.set("bookquantity", dyn.get("bookquantity"), i);
            setter.set("inventoryquantity", dyn.get("inventoryquantity"), i);
            BigDecimal bookquantity = dyn.getBigDecimal("bookquantity");
            BigDecimal inventoryquantity = dyn.getBigDecimal("inventoryquantity");
            // The difference is rounded here but not in the removal loop above, so with scale 2 a
            // raw 0.004 stays in the list yet rounds to 0.00 and gets direction C.
            BigDecimal differquantity = inventoryquantity.subtract(bookquantity).setScale(currencyInt, RoundingMode.HALF_UP);
            setter.set("differquantity", differquantity, i);
            setter.set("inventorytime", dyn.get("inventorytime"), i);
            setter.set("inventoryway", dyn.get("inventoryway"), i);
            // Direction is A for a gain (e.g. book 2, counted 3), B for a loss, and C when the
            // rounded difference is zero.
            int differ  = differquantity.compareTo(BigDecimal.ZERO);
            if (differ > 0) {
                setter.set("inventorydiffer", "A", i);
            } else if (differ < 0) {
                setter.set("inventorydiffer", "B", i);
            } else {
                setter.set("inventorydiffer", "C", i);
            }

            DynamicObject realCardDyn = dyn.getDynamicObject("realCard");
            if (realCardDyn != null) {
                setter.set("unit", realCardDyn.getDynamicObject("unit").getPkValue(),i);
                // Store place defaults to 0L when the card has none, so the cell is still set;
                // department is set only when present.
                Object storePlaceId=0L;
                DynamicObject storePlaceObj = realCardDyn.getDynamicObject("storeplace");
                if (Objects.nonNull(storePlaceObj)){
                    storePlaceId = storePlaceObj.getPkValue();
                }
                setter.set("storeplace",storePlaceId,i);
                DynamicObject headuseDept = realCardDyn.getDynamicObject("headusedept");
                if (Objects.nonNull(headuseDept)){
                    setter.set("headusedept",headuseDept.getPkValue(),i) ;
                }
                setter.set("realcard", realCardDyn.getPkValue(),i);
            }


            //非盘盈时其余字段不可改
            if (differ <=0) {
                this.getView().setEnable(false , i, new String[] {"unit", "storeplace", "headusedept",});
            }

            // The row keeps the record key, linking it back to its inventory record.
            setter.set("inventoryrecord", dyn.getPkValue(),i);
            //盘亏情况处理差异金额
            if ((differ == -1) &&(realCardDyn != null)){
                realCardPKs.put(realCardDyn.getPkValue(),new ThreeTuple(bookquantity,differquantity,i));
            }

            //实物盘亏，盘盈后账面数量为负数的（无需先处理），无需申请处理，可以直接审核提交、不参与处理。
            //盘盈后账面为0的，无需先处理，直接生成新卡
            int status = 0;
            // Status codes: loss gives 3, gain on a positive book gives 2, gain on a negative book
            // gives 1; zero difference or a gain on a zero book gives 0, e.g. book 0, counted 1
            // yields 0.
            if (differ == -1) {
                status=3;
            } else if (differ == 1 && bookquantity.compareTo(BigDecimal.ZERO) > 0) {
                status=2;
            } else if (differ == 1 && bookquantity.compareTo(BigDecimal.ZERO) < 0) {
                status=1;
            }
            setter.set("inventorydifferstatus", status,i);

            //剩余数量默认为1
            setter.set("assetqtyleft",1,i);

            // The task key comes from the record, so the next popup can exclude this task.
            setter.set("inventorytask", dyn.getDynamicObject("inventorytask").getPkValue(),i);
        }

        // Financial cards are loaded only when at least one loss row has a real card.
        if (!realCardPKs.isEmpty()){
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("realcardmasterid","in",realCardPKs.keySet()));
            qFilters.add(new QFilter("depreuse.default","=","1"));
            // A card counts when its bizperiod is at or before the current period, its endperiod
            // is after it, and it is either uncleared (clearperiod 0) or its bizperiod is before
            // its clearperiod.
            qFilters.add(new QFilter("endperiod",">",periodPk));
            qFilters.add(new QFilter("bizperiod","<=",periodPk));
            qFilters.add(new QFilter("bizperiod", "<", "clearperiod", true).
                    or(new QFilter("clearperiod", "=", 0L)));
            DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", FIN_CARD_PROPERTIES, qFilters.toArray(new QFilter[0]));
            for (DynamicObject finCard : finCards) {
                BigDecimal originalval = finCard.getBigDecimal("originalval");
                // Cards whose master key is not in the map are skipped.
                ThreeTuple<BigDecimal, BigDecimal, Integer> value = realCardPKs.get(finCard.get("realcardmasterid"));
                if (value == null) {
                    continue;
                }
                BigDecimal bookquantity= value.item1;
                BigDecimal differquantity= value.item2;
                int i = value.item3;
                // Unit value times the signed difference, e.g. originalval 1000, book 3,
                // difference -1 at scale 2: 1000/3 = 333.33, then -333.33.
                BigDecimal differAmount = originalval.divide(bookquantity,currencyInt, RoundingMode.HALF_UP).multiply(differquantity).setScale(currencyInt, RoundingMode.HALF_UP);
                setter.set("differamount",differAmount,i);
            }
        }

        // An empty setter means every record was dropped or none was loaded, so a message is shown
        // and no rows are created.
        if (setter.getCount() == 0) {
            model.endInit();
            this.getView().showMessage(ResManager.loadKDString("盘点差异生成失败，请检查是否有未审核的盘点记录或盘点记录中无盘点差异。",
                    "FaInventoryDifferEditPlugin_3",
                    "fi-fa-formplugin",
                    new Object[0]));
        } else {
            // Rows are created in one batch from the setter, then the entry grid is refreshed and
            // the header loss total recomputed from the new rows.
            model.batchCreateNewEntryRow("fa_invdiffererentry", setter);
            model.endInit();
            this.getView().updateView("fa_invdiffererentry");
            this.calInventoryamount();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Org and scheme both clear the entry, because its rows belong to one org and one scheme.
        String propName = args.getProperty().getName();
        if (propName.equals("org") || propName.equals("inventscheme")) {
            this.getModel().deleteEntryData("fa_invdiffererentry");
        }
        if ("org".equals(propName)) {
            this.setCurrency();
        }else if ("changemode".equals(propName)) {
            // Only the first change in the set is checked, and its old value is restored when the
            // mode's type does not fit the row's direction, e.g. a REDUCE mode on an A row.
            int rowIndex = args.getChangeSet()[0].getRowIndex();
            String inventoryDiffer = (String) this.getModel().getValue("inventorydiffer", rowIndex);
            DynamicObject changemodeDyn = (DynamicObject) this.getModel().getValue("changemode", rowIndex);
            if (changemodeDyn != null && "A".equals(inventoryDiffer) && !"ADD".equals(changemodeDyn.getString("type"))) {
                this.getModel().setValue("changemode", args.getChangeSet()[0].getOldValue(),rowIndex);
            } else if (changemodeDyn != null && "B".equals(inventoryDiffer) && !"REDUCE".equals(changemodeDyn.getString("type"))) {
                this.getModel().setValue("changemode", args.getChangeSet()[0].getOldValue(),rowIndex);
            }
        }else if ("billstatus".equals(propName)) {
            Object value = this.getModel().getValue("billstatus");
            String s = String.valueOf(value);
            // Only D shows the handle and cancel buttons here; other statuses change nothing until
            // the next bind.
            if ("D".equals(s)) {
                this.getView().setVisible(true, new String[] {"inventoryhandle"});
                this.getView().setVisible(true, new String[] {"inventorycancle"});
            }
        }
    }

    /**
     * Adds differamount over rows with direction B and writes the absolute value at currency
     * precision, e.g. -333.33 and -50.00 give 383.33.
     */
    private void calInventoryamount() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        int currencyInt = dataEntity.getDynamicObject("currency").getInt("amtprecision");
        DynamicObjectCollection invdiffers = dataEntity
                .getDynamicObjectCollection("fa_invdiffererentry");
        BigDecimal differAmount = new BigDecimal(0);
        for (DynamicObject invdifferDyn: invdiffers) {
             if ( "B".equals(invdifferDyn.getString("inventorydiffer"))){
                 differAmount = differAmount.add(invdifferDyn.getBigDecimal("differamount"));
             }
        }
        this.getModel().setValue("inventorylossamount", differAmount.setScale(currencyInt).abs());
    }

}

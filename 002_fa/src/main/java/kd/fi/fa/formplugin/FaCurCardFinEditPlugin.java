/*
 * Backs the financial asset card edit page. It checks rows before a bulk import updates existing
 * cards, sets up F7 filters, hyperlinks and a hidden shortcut button, and keeps derived fields in
 * step with user edits: net worth, net amount, residual value, currency rate, periods and field
 * precision. Binding runs initData, which uses the asset policy and the linked real card to decide
 * which fields are editable and what their defaults are. Changing the depreciation use swaps the
 * whole model for another card with the same number and org. beforePropertyChanged,
 * propertyChanged and confirmCallBack coordinate this swap through the page-cache keys depreuse,
 * befDepreUse and aftDepreUse. When the page is opened from an asset card form, the real card and
 * the alternative cards come from the parent view and its serialized depreUseCard cache.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.calc.DataModelWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.enums.lease.LeaseContractDepreTypeEnum;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaOperateLogUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.formplugin.importhandler.FinCardImportHandler;
import kd.fi.fa.utils.AddUpYearDepreUtils;
import kd.fi.fa.utils.FaFinEditUtils;

/**
 * Registers itself as the hyperlink listener on every business-record entry grid, so
 * hyperLinkClick must have a branch for each link field registered in registerListener.
 */
public class FaCurCardFinEditPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {
    /**
     * Key of the panel that setFinDate disables when the book's current period cannot be resolved,
     * and re-enables once the entry date has been set up.
     */
    private static final String title = "titlepanelflex";
    private static final Log logger = LogFactory.getLog(FaCurCardFinEditPlugin.class);
    /**
     * Holds the originaldata flag as text, so that getFinCard keeps querying the same kind of card
     * across successive depreciation-use switches, even after createNewData has replaced the
     * model.
     */
    private static final String CACHE_KEY_QUERYORIDATA = "query_ori_data"; // 缓存查询原始数据 Key

    /**
     * A new card whose end period reads as null or 0 is given the fixed id 99999999999L; a nonzero
     * end period already present is written back unchanged.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel thisModel = this.getModel();
        Long endPeriodId = thisModel.getDataEntity().getLong("endperiod_id");
        if (endPeriodId == null || endPeriodId == 0L) {
            endPeriodId = 99999999999L;
        }
        thisModel.setValue("endperiod_id", endPeriodId);
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        BillModel model = (BillModel) e.getSource();
        // 允许录入早期资产数据
        boolean m0AndAccumdepreE0 = FaBizUtils.getCacheParam("allowDepredAmountM0AndAccumdepreE0");
        String entityKey = model.getDataEntityType().getName();
        boolean isInitCard = "fa_initcard_fin".equals(entityKey);
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();

        // 1.批量查询，减少多次重复查询
        // 内码集合
        Set<Long> finCardIds = new HashSet<>(sourceDataList.size());
        // 收集工作量单位
        Set<String> workLoadUnitNumbers = new HashSet<>(16);
        // First pass: collects every row id and workload unit number, so that one card query and
        // one unit query serve the whole batch instead of one query per row.
        for (Map<String, Object> sourceData : sourceDataList) {
            Long id = (Long)sourceData.get("id");
            if (id != null) {
                finCardIds.add(id);
            }
            Object workLoadUnit = sourceData.get("workloadunit");

            if (Objects.nonNull(workLoadUnit)) {
                Map workLoadUnitMap = (Map)workLoadUnit;
                String number = (String)workLoadUnitMap.get("number");
                if (!StringUtils.isBlank(number)) {
                    workLoadUnitNumbers.add(number);
                }
            }
            sourceData.put("m0AndAccumdepreE0", m0AndAccumdepreE0);
            Object preResidualValObj = sourceData.get("preresidualval");
            // Only a row with no preresidualval key value gets calpreresidualval set to TRUE; a
            // row that supplies any value, even zero, is left without the flag.
            if (preResidualValObj == null) {
                sourceData.put("calpreresidualval", Boolean.TRUE);
            }

        }

        // 是否存在的单位
        Set<String> existsWorkLoadUnits = this.getExistsUnitNumberMap(workLoadUnitNumbers);
        String selectFields = "id, org.number, depreuse.number, number, billstatus";
        // Loads only the fields the later checks compare: org number, depreciation-use number,
        // asset number and bill status.
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", selectFields,
            new QFilter("id", "in", finCardIds).toArray());
        // 转成方便高效查询的map
        Map<String, DynamicObject> finCardMap =
            (Map)finCards.stream().collect(Collectors.toMap(v -> v.getString("id"), v -> v));

        // Second pass: each failed check adds its own cancel message for row index i, so one row
        // can collect several messages. Only a missing id skips the remaining checks for that row.
        for (int i = 0; i < sourceDataList.size(); i++) {
            Map<String, Object> sourceData = sourceDataList.get(i);
            // 2、判断财务卡片引入更新是否存在内码
            if (sourceData.get("id") == null) {
                e.addCancelMessage(i, 0, 0, ResManager.loadKDString("财务卡片引入更新缺少内码。", "FaCurCardFinEditPlugin_18",
                    "fi-fa-formplugin", new Object[0]));
                continue;
            }
            String id = sourceData.get("id").toString();
            // When the id does not exist in fa_card_fin, finCard is null: the number, org and use
            // values then only have to be present, and the comparison, status and
            // year-depreciation checks are skipped.
            DynamicObject finCard = finCardMap.get(id);

            // 3、判断是否存在"资产编码"
            String number = (String)sourceData.get("number");
            // The message is formatted with the blank number itself, so it carries no usable asset
            // code.
            if (StringUtils.isBlank(number)) {
                e.addCancelMessage(i, 0, 0, String.format(
                    ResManager.loadKDString("%s：请填写“资产编码”。", "FaCurCardFinEditPlugin_0",
                        "fi-fa-formplugin", new Object[0]),
                    number));
            } else if (finCard != null) {
                String cardNumber = finCard.getString("number");
                if (!number.equals(cardNumber)) {
                    e.addCancelMessage(i, 0, 0, String.format(
                        ResManager.loadKDString("%s：“资产编码”不允许修改。", "FaCurCardFinEditPlugin_1",
                            "fi-fa-formplugin", new Object[0]),
                        number));
                }
            }

            // 4、判断是否存在"核算组织"
            Object org = sourceData.get("org");
            if (org == null) {
                e.addCancelMessage(i, 0, 0, String.format(ResManager.loadKDString("%s：请填写“核算组织”。",
                    "FaCurCardFinEditPlugin_2", "fi-fa-formplugin", new Object[0]), number));
            } else if (finCard != null) {
                String importOrgNumber = (String)((Map)org).get("number");
                String cardOrgNumber = finCard.getString("org.number");
                // An org map without a number fails just like a differing one. For example, import
                // org "01" against card org "02" is rejected, and so is an empty import org
                // number.
                if (StringUtils.isEmpty(importOrgNumber) || !importOrgNumber.equals(cardOrgNumber)) {
                    e.addCancelMessage(i, 0, 0, String.format(
                        ResManager.loadKDString("%s：“核算组织”不允许修改。", "FaCurCardFinEditPlugin_3",
                            "fi-fa-formplugin", new Object[0]),
                        number));
                }
            }

            // 5、判断是否存在"折旧用途"
            Object depreUse = sourceData.get("depreuse");
            if (depreUse == null) {
                e.addCancelMessage(i, 0, 0, String.format(ResManager.loadKDString("%s：请填写“折旧用途”。",
                    "FaCurCardFinEditPlugin_4", "fi-fa-formplugin", new Object[0]), number));
            } else if (finCard != null) {
                String importDepreUseNum = (String)((Map)depreUse).get("number");
                String cardDepreUseNum = finCard.getString("depreuse.number");
                if (StringUtils.isEmpty(importDepreUseNum) || !importDepreUseNum.equals(cardDepreUseNum)) {
                    e.addCancelMessage(i, 0, 0, String.format(
                        ResManager.loadKDString("%s：“折旧用途”不允许修改。", "FaCurCardFinEditPlugin_5",
                            "fi-fa-formplugin", new Object[0]),
                        number));
                }
            }

            // 6、判断单据状态是否为暂存
            if (!isInitCard && finCard != null) {
                // 判断单据状态是否为暂存
                String billStatus = finCard.getString("billstatus");
                if (!"A".equals(billStatus)) {
                    e.addCancelMessage(
                        i, 0, 0, String.format(ResManager.loadKDString("%s：只能更新暂存状态的财务卡片。",
                            "FaCurCardFinEditPlugin_6", "fi-fa-formplugin", new Object[0]),
                            number));
                }

                // 判断是否存在“本年累计折旧”，存在且不为0时，报错
                Object yearDepreObj = sourceData.get("addupyeardepre");
                // The value is parsed from its text form, so a non-numeric cell throws
                // NumberFormatException here and does not become a cancel message.
                BigDecimal yearDepre = (yearDepreObj == null) ? null : new BigDecimal(yearDepreObj.toString());
                // compareTo ignores scale, so "0" and "0.00" both pass, while "0.01" is rejected.
                if (yearDepre != null && BigDecimal.ZERO.compareTo(yearDepre) != 0) {
                    e.addCancelMessage(i, 0, 0,
                        ResManager.loadKDString("资产卡片、财务卡片不支持引入本年累计折旧。", "FaCurCardFinEditPlugin_7",
                            "fi-fa-formplugin", new Object[0]));
                }

            }

            // 8、工作量单位校验工作量单位：对应的单位必须存在于系统中
            Object workLoadUnit = sourceData.get("workloadunit");
            // A row without a workload unit has the key set explicitly to null and skips the unit
            // check, which is the last check in the loop.
            if (Objects.isNull(workLoadUnit)) {
                sourceData.put("workloadunit", null);
                continue;
            }
            String workLoadUnitNumber = (String)((Map)workLoadUnit).get("number");
            // A blank unit number passes; a nonblank number is rejected only if the batch lookup
            // did not find it in bd_measureunits.
            if (!StringUtils.isBlank(workLoadUnitNumber) && !existsWorkLoadUnits.contains(workLoadUnitNumber)) {
                e.addCancelMessage(i, 0, 0,
                    String.format(ResManager.loadKDString("工作量单位：%s 不存在。", "FaCurCardFinEditPlugin_8",
                        "fi-fa-formplugin", new Object[0]), workLoadUnitNumber));
            }
        }
    }

    /**
     * Returns the subset of the given unit numbers that exist in bd_measureunits. An empty input
     * returns an empty set without any query.
     */
    private Set<String> getExistsUnitNumberMap(Set<String> workLoadUnitNumbers) {
        Set<String> existsWorkLoadUnits = new HashSet<>(workLoadUnitNumbers.size());
        if (workLoadUnitNumbers.size() > 0) {
            QFilter[] qFilters = {new QFilter("number", "in", workLoadUnitNumbers)};
            String selectProperties = Fa.comma("number");

            // 从缓存加载，缓存的更新不及时，会影响数据的正确性，但是查询速度快
            Map<Object, DynamicObject> map =
                BusinessDataServiceHelper.loadFromCache("bd_measureunits", selectProperties, qFilters);
            existsWorkLoadUnits =
                map.values().stream().map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toSet());

        }
        return existsWorkLoadUnits;
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // 导入下载错误清单，归集数据
        new FinCardImportHandler().handleImport((BillModel)this.getModel(), e);
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Keys listed here reach itemClick or hyperLinkClick; the hyperlink field names must match
        // the branches in hyperLinkClick.
        addClickListeners(new String[] {"buttonap", "spli_billno", "spli_afternumber", "changebillnumber",
            "clearbillnumber", "dispatchbillnumber", "devaluebillno", "depreadjustbillno", "merge_billno", "sm_billno"});

        Tab bizTab = this.getControl("tb_bissinessrecord");
        // The depreciation-forecast data is loaded only when its tab is selected, not during
        // binding.
        bizTab.addTabSelectListener(this::tabSelected);

        IDataModel model = this.getModel();
        BasedataEdit depreuseF7 = (BasedataEdit)this.getControl("depreuse");
        // Each time the use F7 opens, it reads the current org_id, collects the depreuse of every
        // asset book of that org, and adds an id-in filter. The list may contain repeated ids,
        // which the in-filter tolerates. The filter is added to the list's existing filters rather
        // than replacing them.
        depreuseF7.addBeforeF7SelectListener(e -> {
            // 根据核算组织设置用途，用途过滤只允许显示本组织下的用途
            long org = (Long)model.getValue("org_id");
            QFilter orgf = new QFilter("org", "=", org);
            DynamicObjectCollection depreuses =
                QueryServiceHelper.query("fa_assetbook", "depreuse", new QFilter[] {orgf});
            List<Object> depreuseidList = new ArrayList<>();
            for (DynamicObject depu : depreuses) {
                Object depreuseid = depu.get("depreuse");
                depreuseidList.add(depreuseid);
            }
            QFilter filter = new QFilter("id", "in", depreuseidList);

            ListShowParameter listShowp = (ListShowParameter)e.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowp.getListFilterParameter();
            listFilterParameter.getQFilters().add(filter);

        });

        BasedataEdit bd_depremethod = (BasedataEdit)this.getControl("depremethod");
        // Reads the "0"/"1" flag that afterBindData puts in the page cache. When the flag is "0",
        // it replaces the list's filters with one that excludes methods of type "51", the type
        // that isDayDepre checks.
        bd_depremethod.addBeforeF7SelectListener(click -> {
            // 产品开关控制财务卡片不支持天折旧
            String noLeaseCardWithDayDepreStr = this.getPageCache().get("NO_LEASE_CARD_WITH_DAY_DEPRE");
            if (noLeaseCardWithDayDepreStr.equals("0")) {
                ListShowParameter showParam = (ListShowParameter)click.getFormShowParameter();
                ListFilterParameter filterParam = showParam.getListFilterParameter();
                List<QFilter> filters = new ArrayList<>();
                QFilter typeEqu = new QFilter("type", "!=", "51");
                filters.add(typeEqu);
                filterParam.setQFilters(filters);
            }

        });

        FaUtils.showDepreAnalyzeButton(this, "depre_entry");
        // 注册超链事件
        EntryGrid entrysplibill = this.getControl("entrysplibill");
        entrysplibill.addHyperClickListener(this);

        EntryGrid entryChangeBill = this.getControl("entrychangebill");
        entryChangeBill.addHyperClickListener(this);

        EntryGrid entryClearBill = this.getControl("entryclearbill");
        entryClearBill.addHyperClickListener(this);

        EntryGrid dispatchEntry = this.getControl("dispatch_entry");
        dispatchEntry.addHyperClickListener(this);

        EntryGrid devalueBillNo = this.getControl("entrydevalbill");
        devalueBillNo.addHyperClickListener(this);

        EntryGrid depreAdjustEntry = this.getControl("depreadjustentry");
        depreAdjustEntry.addHyperClickListener(this);
        // 合并超链
        EntryGrid mergeEntry = this.getControl("merge_entry");
        mergeEntry.addHyperClickListener(this);

        EntryGrid splitMergeEntry = this.getControl("split_merge_entry");
        splitMergeEntry.addHyperClickListener(this);
    }

    /**
     * Pushes a client action that registers a keyUp shortcut; the matching "shortCuts" custom
     * event is handled in customEvent.
     */
    private void setShortCuts() {
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);
        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // 监听快捷键事件
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            String key = e.getEventArgs();
            if ("[16,77]".equals(key)) {// 快捷键shift+m，与注册相匹配
                this.getView().setVisible(Boolean.TRUE, new String[] {"fetchdepreinfo"});
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Opens fa_deprehelp in a new window with the book id and a one-element set holding this
        // card's real-card masterid.
        if ("fetchdepreinfo".equals(itemKey)) {
            IDataModel model = this.getModel();
            DynamicObject dataEntity = model.getDataEntity();
            // 账簿
            long bookid = dataEntity.getLong("assetbook_id");
            // masterid
            Object masterId = dataEntity.get("realcard.masterid");

            Set<Object> masterIdSet = new HashSet<>();
            masterIdSet.add(masterId);

            // 打开折旧辅助界面
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("fa_deprehelp");
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            // 传参数
            Map data = new HashMap<>();

            data.put("assetBookId", bookid);
            data.put("masterids", masterIdSet);

            parameter.setCustomParam("data", data);
            this.getView().showForm(parameter);

        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Fills the business-record section before any fields are bound.
        BusinessRecordSectionHandler businessRecordSectionHandler = new BusinessRecordSectionHandler(this, getView());
        businessRecordSectionHandler.handle();

        // The shortcut is re-registered and the fetch button hidden on every bind, so the button
        // shows only after the shortcut is pressed on the current view.
        setShortCuts();
        this.getView().setVisible(Boolean.FALSE, new String[] {"fetchdepreinfo"});

        // 受产品开关控制是否加载折旧预测信息
        if (ProductSettingServiceHelper.hasBlackFeature("fa", "depre_forecast")) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"tab_depreforcast"});
        }
        // Uses the same visibility switch as the depremethod branch of propertyChanged, so a
        // loaded card and an edited card show the same fields.
        if (workLoadDepreMethod()) {
            // 此方法是工作量折旧方法时，隐藏本月增加折旧数，显示工作量
            this.getView().setVisible(Boolean.FALSE, "monthaddidepreamount");
            this.getView().setVisible(Boolean.TRUE, "workload", "entry_sumworkload");
        } else {
            this.getView().setVisible(Boolean.FALSE, "workload", "entry_sumworkload");
            this.getView().setVisible(Boolean.TRUE, "monthaddidepreamount");
        }

        IDataModel model = this.getModel();
        DynamicObject dynObj = model.getDataEntity();
        DynamicObject currency = dynObj.getDynamicObject("currency");
        DynamicObject basecurrency = dynObj.getDynamicObject("basecurrency");
        // showcurrency is only ever set to TRUE here, and only when both currencies exist and
        // their primary keys differ. The write is wrapped in beginInit/endInit so that it is made
        // as initialization; otherwise the showcurrency branch of propertyChanged could run and
        // replace currency with basecurrency.
        if (currency != null && basecurrency != null && !currency.getPkValue().equals(basecurrency.getPkValue())) {
            model.beginInit();
            model.setValue("showcurrency", Boolean.TRUE);
            model.endInit();
        }

        // 初始化时传进的期间
        Long periodId = null;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A queryPeriodId custom parameter takes priority and is parsed from its string form.
        // Without one, the book's current period is used. If neither yields an id,
        // handleAddUpYearDepre logs and does nothing.
        if (formShowParameter instanceof BaseShowParameter) {
            BaseShowParameter baseShowParameter = (BaseShowParameter)formShowParameter;
            Object queryPeriodId = baseShowParameter.getCustomParam("queryPeriodId");
            if (Objects.nonNull(queryPeriodId)) {
                periodId = Long.parseLong(queryPeriodId.toString());
            }
        }
        // 未传入期间时取账簿当前期间
        if (Objects.isNull(periodId)) {
            DynamicObject finCardDynObject = this.getModel().getDataEntity();
            DynamicObject assetBook = finCardDynObject.getDynamicObject("assetbook");
            if (Objects.nonNull(assetBook)) {
                DynamicObject curPeriodDynObj = assetBook.getDynamicObject("curperiod");
                if (Objects.nonNull(curPeriodDynObj) && Objects.nonNull(curPeriodDynObj.getPkValue())) {
                    periodId = (Long)curPeriodDynObj.getPkValue();
                }
            }
        }

        // 初始化本年累计折旧
        String formId = this.getView().getFormShowParameter().getFormId();
        // The year-to-date depreciation adjustment applies only to the fa_card_fin and
        // fa_asset_card_fin forms.
        if ("fa_card_fin".equals(formId) || "fa_asset_card_fin".equals(formId)) {
            handleAddUpYearDepre(periodId);
        }

    }

    /**
     * Gathers the book's start period and the card's business, end and accounting period ids, and
     * lets AddUpYearDepreUtils decide. The method can only zero addupyeardepre and never sets any
     * other value.
     */
    private void handleAddUpYearDepre(Long periodId) {
        if (Objects.isNull(periodId)) {
            logger.info("财务卡片编辑页面处理本年累计折旧, 期间入参为空");
            return;
        }
        DynamicObject finCardDynObject = this.getModel().getDataEntity();
        // 账簿
        DynamicObject assetBook = finCardDynObject.getDynamicObject("assetbook");
        if (Objects.isNull(assetBook)) {
            return;
        }
        // Assumes that a book which is present always has a start period; getPkValue is read
        // without a null check.
        long assetBookStartPeriod = (Long)assetBook.getDynamicObject("startperiod").getPkValue();
        Long bizPeriodId = finCardDynObject.getLong(Fa.id("bizperiod"));
        Long endPeriodId = finCardDynObject.getLong(Fa.id("endperiod"));
        long finCardPeriodId = finCardDynObject.getLong(Fa.id("period"));
        boolean isSetAddUpYearDepreZero = AddUpYearDepreUtils.isSetAddUpYearDepreZero(bizPeriodId, endPeriodId,
            assetBookStartPeriod, periodId, finCardPeriodId);
        if (isSetAddUpYearDepreZero) {
            this.getModel().setValue("addupyeardepre", BigDecimal.ZERO);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // A card linked to a real card gets fa_card_fin_realmsg embedded in its cardinformation
        // container. The dirty flag is then cleared, so loading alone never triggers the
        // unsaved-changes prompt.
        IDataModel model = this.getModel();
        DynamicObject dynObj = model.getDataEntity();
        DynamicObject realCurCard = (DynamicObject)dynObj.get("realcard");
        if (!StringUtils.isBlank(realCurCard)) {
            FormShowParameter showParamter = new FormShowParameter();
            showParamter.setFormId("fa_card_fin_realmsg");
            showParamter.getOpenStyle().setShowType(ShowType.InContainer);
            // 将图标插件放在卡片信息页签中
            showParamter.getOpenStyle().setTargetKey("cardinformation");
            this.getView().showForm(showParamter);
        }
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Any Throwable from initData or the steps below disables the whole content panel, logs
        // the error and shows its message, instead of failing the page open.
        try {
            this.initData(e);
            // 判断是否原始数据，如果不是，则不给保存、提交、审核权限
            String curFormId = this.getView().getFormShowParameter().getFormId();
            // Only fa_card_fin with current-period splitting enabled for the org is affected: the
            // save, submit, audit and AP bar items are shown for original-data cards and hidden
            // for all others.
            if ("fa_card_fin".equals(curFormId)) {
                // 期间分割逻辑
                Long orgId = (Long)this.getModel().getDataEntity().getLong(Fa.id("org"));
                boolean isCurPeriodSplit = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgId);
                if (isCurPeriodSplit) {
                    boolean isOriginData = (boolean)this.getModel().getValue("originaldata");
                    if (isOriginData) {
                        this.getView().setVisible(true, new String[] {"bar_save", "bar_submit", "bar_audit", "baritemap"});
                    } else {
                        this.getView().setVisible(false, new String[] {"bar_save", "bar_submit", "bar_audit", "baritemap"});
                    }
                }
            }
            // 财务卡片使用FaBillParamUtils取得产品开关数据，控制是否支持天折旧
            Boolean noLeaseCardWithDayDepre = FaBillParamUtils.getBooleanValue(null, null, null, "NO_LEASE_CARD_WITH_DAY_DEPRE");
            String noLeaseCardWithDayDepreStr = "0";
            if (noLeaseCardWithDayDepre) {
                noLeaseCardWithDayDepreStr = "1";
            }
            this.getPageCache().put("NO_LEASE_CARD_WITH_DAY_DEPRE", noLeaseCardWithDayDepreStr);
        } catch (Throwable e1) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"contentpanel"});
            logger.info(ThrowableHelper.toString(e1));
            this.getView().showErrorNotification(e1.getMessage());
        }

    }

    private void initData(EventObject e) {
        IDataModel thisModel = this.getModel();
        // The business-record panel is visible only when billstatus is C.
        if (null != this.getModel().getValue("billstatus")
            && BillStatus.C.toString().equals(this.getModel().getValue("billstatus").toString())) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"flex_bissinessrecord"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"flex_bissinessrecord"});
        }

        Long assetBookId = 0L;
        Long assetCatId = 0L;
        boolean fromDatabase = thisModel.getDataEntity().getDataEntityState().getFromDatabase();
        // A saved card re-reads its book and category ids from the database row, so unsaved edits
        // to those fields do not affect the policy applied here; a new card uses the in-memory
        // values.
        if (fromDatabase) {
            // 若是从数据库中加载,直接获取
            DynamicObject finCard =
                QueryServiceHelper.queryOne("fa_card_fin", Fa.join(",", "assetbook_id", "assetcat_id"),
                    new QFilter("id", "=", thisModel.getDataEntity().getLong("id")).toArray());
            assetBookId = finCard.getLong("assetbook_id");
            assetCatId = finCard.getLong("assetcat_id");
        } else {
            // 若是新建数据,临时获取
            assetBookId = thisModel.getDataEntity().getLong("assetbook_id");
            assetCatId = thisModel.getDataEntity().getLong("assetcat_id");
        }
        // Both ids must be nonzero before the asset policy for that book and category is looked
        // up.
        if (assetBookId != 0 && assetCatId != 0) {
            DynamicObject assetPolicyEntry = AssetPolicyUtil.getByBookAndCat(assetBookId, assetCatId);
            thisModel.setValue("netresidualvalrate", assetPolicyEntry.get("netresidualvalrate"));
            String decPolicy = assetPolicyEntry.getString("decpolicy");
            boolean noDepre = assetPolicyEntry.getBoolean("nodepre");
            // Policy decpolicy "1" locks decval at 0. nodepre locks both depredamount and
            // accumdepre at 0; otherwise all three fields are re-enabled.
            if ("1".equals(decPolicy)) {
                this.getView().setEnable(Boolean.FALSE, new String[] {"decval"});
                this.getModel().setValue("decval", new BigDecimal("0"));
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] {"decval"});
            }
            if (noDepre) {
                this.getModel().setValue("depredamount", new BigDecimal("0"));
                this.getModel().setValue("accumdepre", new BigDecimal("0"));
                this.getView().setEnable(Boolean.FALSE, new String[] {"depredamount"});
                this.getView().setEnable(Boolean.FALSE, new String[] {"accumdepre"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] {"depredamount"});
                this.getView().setEnable(Boolean.TRUE, new String[] {"accumdepre"});
            }
        }
        setCurrencyRateEditable();

        // Only zero values are recalculated, so stored nonzero net worth and net amount are kept.
        // A null value makes compareTo throw; that error, like any failure of the calculations, is
        // wrapped in a KDBizException, which afterBindData's catch turns into a notification and a
        // disabled panel.
        try {
            BigDecimal netWorth = (BigDecimal)thisModel.getValue("networth");
            if (BigDecimal.ZERO.compareTo(netWorth) == 0) {
                this.setNetWorth();
            }
            BigDecimal netAmount = (BigDecimal)thisModel.getValue("netamount");
            if (BigDecimal.ZERO.compareTo(netAmount) == 0) {
                this.setNetAmount();
            }
        } catch (Throwable e1) {
            throw new KDBizException(new ErrorCode("UNKNOWN_ERR", String
                .format(ResManager.loadKDString("“%s”，设置“净值”、“净额”失败。", "FaCurCardFinEditPlugin_9",
                    "fi-fa-formplugin", new Object[0]), e1.getMessage())),
                new Object[0]);
        }
        dynamicModifyDepreField();// 如果更改了折旧方法，需要变更单位

        // The form id comes from the view that raised the event; the parent form id comes from the
        // show parameter and is null when there is no parent form.
        String formId = ((BillView)e.getSource()).getFormId();
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        // 资产拆分的时候 进入到卡片页面 财务信息页签 财务入账日期 不用带出账簿当期期初的时间 因为参数来源于拆分单页面
        if ("A".equals(this.getModel().getValue("billstatus")) && !formId.equals("fa_initcard_fin")
            && !formId.equals("fa_asset_cardinit_fin") && !"fa_split_asset_cards".equals(parentFormId)) {
            setFinDate();
        }
        DynamicObject realCard = this.getRealCard();
        if (realCard != null) {
            // INITLEASECONTRACT cards lock the amount and depreciation fields, including
            // depredamount, accumdepre and addupyeardepre. LEASECONTRACT cards lock a smaller set
            // that leaves those three depreciation fields editable.
            if (SourceFlagEnum.INITLEASECONTRACT.name().equals(realCard.getString("sourceflag"))) {
                this.getView().setEnable(Boolean.FALSE,
                    new String[] {"originalval", "preusingamount", "depredamount", "accumdepre", "addupyeardepre",
                        "depreuse", "leasedebtorigin", "leasedebtpresent", "noconfirmfincost"});
            } else if (SourceFlagEnum.LEASECONTRACT.name().equals(realCard
                .getString("sourceflag"))) {// 租赁合同生成
                this.getView().setEnable(Boolean.FALSE, new String[] {"originalval", "preusingamount", "depreuse",
                    "leasedebtorigin", "leasedebtpresent", "noconfirmfincost"});
            }

            String sourceFlag = realCard.getString("sourceflag");
            // For non-lease cards, the contract section is hidden and the three lease amounts are
            // forced to zero on every bind. For lease cards, showcurrency is forced off and
            // locked, and a contract with day-type depreciation also locks depremethod.
            if (!SourceFlagEnum.LEASECONTRACT.name().equals(sourceFlag)
                && !SourceFlagEnum.INITLEASECONTRACT.name().equals(sourceFlag)) {
                getView().setVisible(Boolean.FALSE, new String[] {"contract_info"});
                getModel().setValue("leasedebtorigin", BigDecimal.ZERO);
                getModel().setValue("leasedebtpresent", BigDecimal.ZERO);
                getModel().setValue("noconfirmfincost", BigDecimal.ZERO);
            } else {
                getModel().setValue("showcurrency", false);
                getView().setEnable(false, new String[] {"showcurrency"});
                long srcContractId = realCard.getLong("srcbillid");
                DynamicObject contract = QueryServiceHelper.queryOne("fa_lease_contract", "depretype",
                    new QFilter[] {new QFilter("id", "=", srcContractId)});
                if (contract != null) {
                    String depreType = contract.getString("depretype");
                    if (LeaseContractDepreTypeEnum.DAY.getValue().equals(depreType)) {
                        getView().setEnable(Boolean.FALSE, new String[] {"depremethod"});
                    }
                }
                getView().setVisible(Boolean.TRUE, new String[] {"contract_info"});
            }

        }

        // The setValue calls above would otherwise mark a freshly opened card as changed.
        this.getModel().setDataChanged(false);
    }

    /**
     * Public entry point that sets the allowed minimum entry date from the book's current period,
     * moves the date up to that minimum when needed, then applies any initial-lease-contract
     * limits.
     */
    public void setFinDate() {
        IDataModel model = this.getModel();
        DateEdit dateEndEdit = (DateEdit)getControl("finaccountdate");
        DynamicObject book = (DynamicObject)model.getValue("assetbook");

        if (book != null) {
            // 根据账簿当前期间确定入账日期的最小值
            DynamicObject curperiod = book.getDynamicObject("curperiod");
            DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate",
                new QFilter[] {new QFilter("id", "=", curperiod.get("id"))});
            // Both failure paths disable the title panel and return before the lease-contract
            // limits are applied and before the panel is re-enabled.
            if (period == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s未找到账簿绑定的期间，请确认账簿当前期间是否正确。",
                    "FaCurCardFinEditPlugin_10", "fi-fa-formplugin", new Object[0]),
                    ((DynamicObject)model.getValue("org")).getString("name")));
                this.getView().setEnable(Boolean.FALSE, new String[] {title});
                return;
            }
            Date begindate = (Date)period.get("begindate");
            if (begindate == null) {

                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "%s账簿的当前期间的开始日期为空，请检查账簿当前期间是否异常。", "FaCurCardFinEditPlugin_11",
                    "fi-fa-formplugin", new Object[0]),
                    ((DynamicObject)model.getValue("org")).getString("name")));
                this.getView().setEnable(Boolean.FALSE, new String[] {title});
                return;
            }
            DynamicObject mxClosePeriod = book.getDynamicObject("mxcloseperiod");

            if (mxClosePeriod != null) {
                long mxClosePeriodId = mxClosePeriod.getLong("id");
                // When the latest closed period id is at or beyond the current period id, the
                // minimum moves to the start of the period after the closed one. For example, with
                // current period id 10 and closed period id 10, dates in period 10 are no longer
                // allowed.
                if (mxClosePeriodId >= curperiod.getLong("id")) {
                    // 取关账期间的下一个期间
                    DynamicObject bizMinPeriod = PeriodUtil.getNextPeriod(mxClosePeriodId, false);
                    begindate = bizMinPeriod.getDate("begindate");
                }
            }
            dateEndEdit.setMinDate(begindate);
            Date finaccountdate = (Date)model.getValue("finaccountdate");
            // 没有选择入账日期或者入账日期小于当前期间的期初
            if (finaccountdate == null || finaccountdate.before(begindate)) {
                model.setValue("finaccountdate", begindate);
            }
        }

        // Runs after the period-based minimum, so for initial-lease-contract cards its minimum and
        // maximum override it.
        this.initLeaseContractFinAccountDate();

        this.getView().setEnable(Boolean.TRUE, new String[] {title});
    }

    /**
     * Applies only to cards whose real card has source flag INITLEASECONTRACT. It limits the entry
     * date to the start and end dates of the period that contains the contract's switch date.
     */
    private void initLeaseContractFinAccountDate() {
        DynamicObject realCard = this.getRealCard();
        if (Objects.isNull(realCard)) {
            return;
        }
        String sourceFlag = realCard.getString("sourceflag");
        if (!SourceFlagEnum.INITLEASECONTRACT.name().equals(sourceFlag)) {
            return;
        }

        DateEdit dateEndEdit = (DateEdit)getControl("finaccountdate");
        // 没有入账日期控件时不处理
        if (Objects.isNull(dateEndEdit)) {
            return;
        }
        long initLeaseContractId = realCard.getLong("srcbillid");
        String selectFields = Fa.comma("sysswitchdate");
        QFilter[] filters = new QFilter[] {new QFilter("id", "=", initLeaseContractId)};
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("fa_lease_contract", selectFields, filters);
        // A missing source contract is a hard error. A null switch date, a missing book or an
        // unresolved period only leave the date limits unchanged.
        if (Objects.isNull(dynamicObject)) {
            throw new KDBizException(ResManager.loadKDString("查询不到来源单据“初始化租赁合同”。", "FaCurCardFinEditPlugin_23",
                "fi-fa-formplugin", new Object[0]));
        }

        Date sysSwitchDate = dynamicObject.getDate("sysswitchdate");
        Object assetBook = this.getModel().getValue("assetbook");
        if (Objects.isNull(sysSwitchDate) || Objects.isNull(assetBook)) {
            return;
        }

        long periodTypeId = ((DynamicObject)assetBook).getLong("periodtype_id");
        // 根据转资日期所在期间修改控件的最小日期和最大日期，保证只能选择转资日期所在期间的入账日期
        DynamicObject periodFullObjByDate = PeriodUtil.getPeriodFullObjByDate(sysSwitchDate, periodTypeId);
        if (Objects.isNull(periodFullObjByDate)) {
            return;
        }

        Date startDate = periodFullObjByDate.getDate("begindate");
        Date endDate = periodFullObjByDate.getDate("enddate");

        dateEndEdit.setMinDate(startDate);
        dateEndEdit.setMaxDate(endDate);
    }

    /**
     * 根据原币和法定币是否相等，设置是否可以修改记账汇率。
     */
    private void setCurrencyRateEditable() {
        IDataModel thisModel = this.getModel();
        DynamicObject dynObj = thisModel.getDataEntity();
        DynamicObject currencyObj = (DynamicObject)thisModel.getValue("currency");
        DynamicObject assetBookDO = dynObj.getDynamicObject("assetbook");
        if (assetBookDO == null) {
            return;
        }

        DynamicObject baseCurrency = FaAssetBookDaoFactory.getInstance().queryCurrencyByBook(assetBookDO.getPkValue());
        if (baseCurrency == null) {
            return;
        }

        // Compared by currency number against the book's currency from the DAO. A null card
        // currency leaves the rate editable.
        if (currencyObj != null && currencyObj.getString("number").equals(baseCurrency.getString("number"))) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"currencyrate"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[] {"currencyrate"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        IDataModel thisModel = this.getModel();

        // The workload unit supplies the scale and rounding for preusingamount and depredamount.
        // With no unit, the defaults are scale 0, HALF_UP and an empty label.
        if ("workloadunit".equals(propName)) {
            // 工作量单位的精度服务于本期工作量、累计实际工作量
            // 历次计提累计数无法根据工作量单位影响，无须管
            IFormView formView = this.getView();
            DynamicObject workLoadUnit = (DynamicObject)formView.getModel().getValue("workloadunit");
            // 默认精度为0，保留整数
            int precision = 0;
            String name = "";
            // 默认四舍五入
            RoundingMode roundingMode = RoundingMode.HALF_UP;
            if (Objects.nonNull(workLoadUnit)) {
                precision = (int)workLoadUnit.get("precision");
                name = workLoadUnit.getString("name");
                String precisionaccount = workLoadUnit.getString("precisionaccount");
                // 直接舍去
                if ("2".equals(precisionaccount)) {
                    roundingMode = RoundingMode.DOWN;
                }
                // 进位
                else if ("3".equals(precisionaccount)) {
                    roundingMode = RoundingMode.UP;
                }
            }
            Label labelControl = (Label)formView.getControl("labelap6");
            labelControl.setText(name);
            // 改精度后，实际工作量
            Object preUsingaMount = formView.getModel().getValue("preusingamount");
            if (Objects.nonNull(preUsingaMount)) {
                BigDecimal preUsingaMountBigDecimal = (BigDecimal)preUsingaMount;
                preUsingaMountBigDecimal = preUsingaMountBigDecimal.setScale(precision, roundingMode);
                formView.getModel().setValue("preusingamount", preUsingaMountBigDecimal);
            }
            Object depredAmount = formView.getModel().getValue("depredamount");
            if (Objects.nonNull(depredAmount)) {
                BigDecimal depredAmountBigDecimal = (BigDecimal)depredAmount;
                depredAmountBigDecimal = depredAmountBigDecimal.setScale(precision, roundingMode);
                formView.getModel().setValue("depredamount", depredAmountBigDecimal);
            }

            // The "sc" metadata sets the displayed scale of both controls so it matches the values
            // just rounded.
            Map<String, Object> item = new HashMap<>();
            Map<String, Object> sc = new HashMap<>();
            sc.put("sc", String.valueOf(precision));
            item.put("item", sc);
            formView.updateControlMetadata("depredamount", item);
            formView.updateControlMetadata("preusingamount", item);

        }

        if (!FaUtils.isFieldEmpty(thisModel, "billstatus") && thisModel.getValue("billstatus").toString()
            .equals(BillStatus.A.toString())
            && "accumdepre".equalsIgnoreCase(propName)) {
        }
        // Read on every property change, including those that do not use it; getRealCard may come
        // from the parent view.
        DynamicObject realcard = this.getRealCard();
        // 入账币为法定币的卡片 切换原币提示
        if ("showcurrency".equalsIgnoreCase(propName)) {
            // Unless the real card's source flag is "PURCHASE", toggling showcurrency resets
            // currency to basecurrency, and originalval stays editable only while showcurrency is
            // false.
            if (!"PURCHASE".equals(realcard.get("sourceflag"))) {
                thisModel.setValue("currency", thisModel.getValue("basecurrency"));
                boolean showcurrency = (boolean)thisModel.getValue("showcurrency");
                getView().setEnable(!showcurrency, "originalval");
            }

        } else if ("currency".equalsIgnoreCase(propName)) {
            this.setCurrencyRate();
        } else if ("currencyrate".equalsIgnoreCase(propName) || "originalamount".equalsIgnoreCase(propName)) {
            this.setPurOriginalValue();
        } else if ("currency".equalsIgnoreCase(FaUtils.removeString_id(propName))) {
            // 设置预计残值
            this.setPreResidualVal();
        } else if ("originalval".equalsIgnoreCase(propName)) {
            // 设置原值、净值、预计残值
            this.setNetWorth();
            this.setPreResidualVal();
            // While showcurrency is off, originalamount mirrors originalval, so the
            // original-currency amount equals the local amount.
            boolean showcurrency = (boolean)this.getModel().getValue("showcurrency");
            if (!showcurrency) {
                // 维护原币金额
                thisModel.setValue("originalamount", this.getModel().getValue("originalval"));
            }
        } else if ("accumdepre".equalsIgnoreCase(propName)) {
            // 设置净值
            this.setNetWorth();
        } else if ("networth".equalsIgnoreCase(propName) || "decval".equalsIgnoreCase(propName)) {
            // 设置净额
            this.setNetAmount();
        } else if ("depremethod".equalsIgnoreCase(propName)) {
            // Updates the workload versus monthly-amount visibility, re-derives unit labels and
            // precision, and then refills preusingamount from the asset policy.
            if (workLoadDepreMethod()) {// 当修改为工作量折旧法时
                // 此方法是工作量折旧方法时，显示工作量、工作量单位,隐藏本月折旧数
                this.getView().setVisible(true, "workload", "entry_sumworkload");
                this.getView().setVisible(false, "monthaddidepreamount");
            } else {
                this.getView().setVisible(false, "workload", "entry_sumworkload");
                this.getView().setVisible(true, "monthaddidepreamount");
            }
            dynamicModifyDepreField();// 如果更改了折旧方法，需要变更单位
            setDefaultPreusingamount();
        } else if ("finaccountdate".equals(propName)) {
            // The period type comes from the book; the cast assumes the book is present. The
            // period is looked up before the checks below run.
            long periodType = ((DynamicObject)thisModel.getValue("assetbook")).getLong("periodtype.id");
            // 获取到当前入账日期
            Object finAccountDate = thisModel.getValue("finaccountdate");
            if (finAccountDate == null) {
                return;
            }

            DynamicObject pd = PeriodUtil.getPeriodByDate((Date)finAccountDate, "id", periodType);
            Long perioid = (Long)thisModel.getValue("period_id");
            Long bizPeriod = (Long)thisModel.getValue("bizperiod_id");
            // 会计期间、业务期间均未设置时不处理
            if (perioid == 0 && bizPeriod == 0) {
                return;
            }

            // 根据入账日期查询不到期间时，恢复为修改前的日期并提示
            if (pd == null) {
                // When no period matches the new date, the old value from the change set is
                // restored and the user is told to maintain the period.
                thisModel.setValue("finaccountdate", e.getChangeSet()[0].getOldValue());
                this.getView().showTipNotification(ResManager.loadKDString("请维护入账日期对应的期间。",
                    "FaCurCardFinEditPlugin_12", "fi-fa-formplugin", new Object[0]));
                return;
            }
            // The accounting and business periods are both set to the period that contains the new
            // date.
            thisModel.setValue("period", pd.get("id"));
            // 业务期间修改
            thisModel.setValue("bizperiod", pd.get("id"));
            // 记账汇率要根据新的期间汇率表来查询
            this.setCurrencyRate();
        } else if ("depreuse".equals(propName)) {
            // beforePropertyChanged stores the id to restore under "depreuse" when a change must
            // be undone; an empty string there means nothing is restored.
            String depreuse = this.getPageCache().get("depreuse");
            if (depreuse != null && !depreuse.equals("")) {
                thisModel.setValue("depreuse", Long.parseLong(this.getPageCache().get("depreuse")));
            }

        }

    }

    /**
     * Needs both the asset category and the book. The policy entry is found by the book's
     * depreciation system and the category's long number. A null policy entry or a null result
     * leaves preusingamount unchanged.
     */
    private void setDefaultPreusingamount() {
        IDataModel thisModel = this.getModel();
        Object assetObj = thisModel.getValue("assetcat");
        if (assetObj == null) {
            return;
        }

        String assetcatLnNew = ((DynamicObject)assetObj).getString("longnumber");
        DynamicObject assetbook = (DynamicObject)thisModel.getValue("assetbook");
        if (assetbook == null) {
            return;
        }

        DynamicObject assetPolicyEntry =
            this.getAssetPolicyEntryByBook(assetbook.getLong("depresystem_id"), assetcatLnNew);
        if (assetPolicyEntry != null) {
            DynamicObject finObj = thisModel.getDataEntity();
            Integer preUsingAmount =
                FaFinEditUtils.getPreDepreAmountAssetPolicy(assetbook, assetPolicyEntry, finObj, this.getView());
            if (preUsingAmount != null) {
                thisModel.setValue("preusingamount", preUsingAmount);
            }

        }
    }

    /**
     * 根据折旧方法调整工作量单位、单位标签、本期折旧字段标题及精度
     */
    private void dynamicModifyDepreField() {
        IFormView formView = this.getView();
        Map<String, Object> item = new HashMap<>();
        Map<String, Object> sc = new HashMap<>();

        // Default caption used for methods that are neither workload nor day-based.
        String monthAddiDepreAmountCaption = ResManager.loadKDString("本期折旧期数",
            "FaCurCardFinEditPlugin_20", "fi-fa-formplugin", new Object[0]);
        // For the workload method, the unit field is shown, labelap7 is cleared, labelap6 shows
        // the unit name, and the scale follows the unit's precision (0 when there is no unit).
        if (workLoadDepreMethod()) {
            formView.setVisible(Boolean.TRUE, new String[] {"workloadunit"});
            DynamicObject workloadunit = (DynamicObject)formView.getModel().getValue("workloadunit");
            int precision = 0;
            String name = "";
            if (workloadunit != null) {
                precision = (int)workloadunit.get("precision");
                name = workloadunit.getString("name");
            }

            sc.put("sc", String.valueOf(precision));
            Label label7 = (Label)formView.getControl("labelap7");
            label7.setText("");
            Label label6 = (Label)formView.getControl("labelap6");
            label6.setText(name);
            monthAddiDepreAmountCaption = ResManager.loadKDString("本期工作量",
                "FaCurCardFinEditPlugin_22", "fi-fa-formplugin", new Object[0]);
        } else {
            // For any other method, the unit is hidden and cleared. Both labels show the day or
            // period word depending on isDayDepre, and the scale is fixed at 0.
            formView.setVisible(Boolean.FALSE, new String[] {"workloadunit"});
            formView.getModel().setValue("workloadunit", null);

            String showLabelName = "";
            if (this.isDayDepre()) {
                showLabelName = ResManager.loadKDString("天", "FaCurCardFinEditPlugin_19",
                    "fi-fa-formplugin", new Object[0]);
                // 把本期折旧期数调整为本期折旧天数
                monthAddiDepreAmountCaption = ResManager.loadKDString("本期折旧天数",
                    "FaCurCardFinEditPlugin_21", "fi-fa-formplugin", new Object[0]);
            } else {
                showLabelName =
                    ResManager.loadKDString("期", "FaCurCardFinEditPlugin_13", "fi-fa-formplugin", new Object[0]);
            }
            Label label7 = (Label)formView.getControl("labelap7");
            label7.setText(showLabelName);

            Label label6 = (Label)formView.getControl("labelap6");
            label6.setText(showLabelName);

            sc.put("sc", "0");
        }
        DecimalEdit control1 = (DecimalEdit)formView.getControl("monthaddidepreamount");
        control1.setCaption(new LocaleString(monthAddiDepreAmountCaption));

        item.put("item", sc);
        // 更新实际工作量和累计折旧小数位数
        formView.updateControlMetadata("depredamount", item);
        formView.updateControlMetadata("preusingamount", item);

    }

    /**
     * True only when the selected method's type is exactly "5"; a missing method or missing type
     * gives false.
     */
    private boolean workLoadDepreMethod() {
        DynamicObject depreDynamic = (DynamicObject)this.getModel().getValue("depremethod");
        String depreMethodType = null;
        if (depreDynamic != null) {
            depreMethodType = depreDynamic.getString("type");
        }
        if (depreMethodType != null) {
            return "5".equals(depreMethodType);
        }
        return false;
    }

    /**
     * True only for method type "51", compared ignoring case; a missing method gives false.
     */
    private boolean isDayDepre() {
        DynamicObject depreDynamic = (DynamicObject)this.getModel().getValue("depremethod");
        if (depreDynamic != null) {
            String depreMethodType = depreDynamic.getString("type");
            return "51".equalsIgnoreCase(depreMethodType);
        }
        return false;
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        if ("depreuse".equals(propName)) {
            Object aftDepreUse = e.getChangeSet()[0].getNewValue();
            DynamicObject befDepreUse = (DynamicObject)e.getChangeSet()[0].getOldValue();
            String billstatus = (String)this.getModel().getValue("billstatus");
            // When the use is cleared, the old id goes into the "depreuse" cache key so that
            // propertyChanged writes it back.
            if (aftDepreUse == null) {
                this.getPageCache().put("depreuse", befDepreUse.getString("id"));
                return;
            }

            // The new value can arrive as a Long id, a numeric string or a DynamicObject,
            // depending on how it was set.
            long aftId = 0l;
            if (aftDepreUse instanceof Long) {
                aftId = (Long)aftDepreUse;
            } else if (aftDepreUse instanceof String) {
                aftId = Long.parseLong((String)aftDepreUse);
            } else {
                aftId = ((DynamicObject)aftDepreUse).getLong("id");
            }
            String oldDepre = this.getPageCache().get("befDepreUse");
            // Recognizes the revert that confirmCallBack issues after No or a failed lookup. For
            // example, after a switch from 1 to 2 is refused, befDepreUse is "1" and the incoming
            // id is 1, so the cache keys are cleared and the change is allowed through.
            if (oldDepre != null && oldDepre.length() > 0 && oldDepre.equals(String.valueOf(aftId))) {
                this.getPageCache().put("befDepreUse", null);
                this.getPageCache().put("aftDepreUse", null);
                return;
            }

            // With no old value, or the same id as before, there is nothing to switch, so
            // "depreuse" is emptied and propertyChanged writes nothing back.
            if (befDepreUse == null || befDepreUse.getLong("id") == aftId) {
                this.getPageCache().put("depreuse", "");
                return;
            }
            String parentFormId = this.getView().getFormShowParameter().getParentFormId();
            // When opened from an asset card form, the current card's state is saved in the parent
            // cache under the old use id before the page leaves it, so switching back restores
            // those edits.
            if ("fa_asset_card".equals(parentFormId)
                || "fa_asset_initcard".equals(parentFormId)
                || "fa_split_asset_cards".equals(parentFormId)) {
                updateCacheFinCardForAssetCard(befDepreUse);
            }

            // A card with billstatus A, whose parent form is neither fa_asset_card nor
            // fa_split_asset_cards, asks for confirmation and records both ids for
            // confirmCallBack. All other cases swap at once.
            if ("A".equals(billstatus) && !"fa_asset_card".equals(parentFormId)
                && !"fa_split_asset_cards".equals(parentFormId)) {
                getPageCache().put("befDepreUse", befDepreUse.getString("id"));
                getPageCache().put("aftDepreUse", String.valueOf(aftId));
                this.getView().showConfirm(ResManager.loadKDString("切换折旧用途视为退出并重新打开新的财务卡片，确定要切换吗？",
                    "FaCurCardFinEditPlugin_14", "fi-fa-formplugin", new Object[0]), "", MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener("changeDepreUse", this));
            } else {
                // A direct swap replaces the model with the card for the new use; under the
                // split-cards parent the view is forced into EDIT status. If no card is found, the
                // old id is cached so that propertyChanged restores the previous use.
                DynamicObject finCard = getFinCard(aftId);
                // 切换成功
                if (finCard != null) {
                    model.createNewData(finCard);
                    if ("fa_split_asset_cards".equals(parentFormId)) {
                        this.getView().setStatus(OperationStatus.EDIT);
                    }
                    this.getView().updateView();
                    return;
                }
                getPageCache().put("depreuse", befDepreUse.getString("id"));
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        IDataModel model = this.getModel();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("changeDepreUse".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // Yes loads the card for the new use. If no card is found, the old use is restored
                // and the method returns before the keys are cleared; the restore itself then
                // reaches beforePropertyChanged, which clears them.
                long depreuse = Long.parseLong(this.getPageCache().get("aftDepreUse"));
                DynamicObject fincard = getFinCard(depreuse);
                if (fincard == null) {
                    model.setValue("depreuse", this.getPageCache().get("befDepreUse"));
                    return;
                }
                // The model data is replaced wholesale by the card for the new use, and the view
                // is refreshed to show it.
                model.createNewData(fincard);
                this.getView().updateView();
            } else {
                // 恢复原来用途
                model.setValue("depreuse", this.getPageCache().get("befDepreUse"));
            }
            // Clears both keys after a successful switch or a No answer, so a later change is not
            // mistaken for a revert.
            this.getPageCache().put("befDepreUse", null);
            this.getPageCache().put("aftDepreUse", null);
        }

    }

    private DynamicObject getFinCard(Long depreuse) {
        IFormView view = getView();
        String parentFormId = view.getFormShowParameter().getParentFormId();
        // Under an asset card parent, the card comes from the parent's base64-serialized map keyed
        // by use id, and a use missing from that map yields null.
        if ("fa_asset_card".equals(parentFormId) || "fa_asset_initcard".equals(parentFormId)
            || "fa_split_asset_cards".equals(parentFormId)) {
            IFormView parentView = view.getParentView();

            String cacheDepreUseCard = parentView.getPageCache().get("depreUseCard");
            Map<Long, DynamicObject> depreUseCardMap =
                (Map<Long, DynamicObject>)SerializationUtils.deSerializeFromBase64(cacheDepreUseCard);
            return depreUseCardMap.get(depreuse);
        } else {

            String number = (String)getModel().getValue("number");
            DynamicObject org = (DynamicObject)getModel().getValue("org");
            long orgid = org.getLong("id");

            // 查询原始数据标记缓存
            String queryOriDataCacheStr = this.getPageCache().get(CACHE_KEY_QUERYORIDATA);
            Boolean queryOriData;
            // The first call caches the current originaldata value; later calls reuse it, even
            // after createNewData has loaded a card whose flag differs.
            if (StringUtils.isEmpty(queryOriDataCacheStr)) {
                queryOriData = (Boolean)getModel().getValue("originaldata");
                this.getPageCache().put(CACHE_KEY_QUERYORIDATA, String.valueOf(queryOriData));
            } else {
                queryOriData = Boolean.parseBoolean(queryOriDataCacheStr);
            }

            DynamicObject finCard;
            if (queryOriData) {
                // 查询原始数据
                finCard = FaUtils.getOriFinCardByNumberOrgAndDepreuse(number, orgid, depreuse);
            } else {
                // 查询原卡片
                finCard = FaUtils.getFinCardByNumberOrgAndDepreuse(number, orgid, depreuse);
            }

            if (finCard != null) {
                // The query returns only an id; the full object is then loaded for this page's own
                // entity type so that createNewData receives every field.
                DynamicObject fin = BusinessDataServiceHelper.loadSingle(finCard.getLong("id"),
                    this.getModel().getDataEntityType().getName());
                return fin;
            }
            return null;

        }

    }

    /**
     * Stores the current full card, stamped with the old use, in the parent's depreUseCard map
     * under that use id. It replaces any earlier entry for the same use and writes the
     * reserialized map back.
     */
    private void updateCacheFinCardForAssetCard(DynamicObject befDepreUse) {
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        List<String> assetCardNames =
            Arrays.asList("fa_asset_card", "fa_asset_initcard", "fa_split_asset_cards");
        if (!assetCardNames.contains(parentFormId)) {
            return;
        }

        IFormView parentView = this.getView().getParentView();
        DynamicObject finCard = this.getModel().getDataEntity(true);
        finCard.set("depreuse", befDepreUse);
        String cacheDepreUseCard = parentView.getPageCache().get("depreUseCard");
        Map<Long, DynamicObject> depreUseCardMap =
            (Map<Long, DynamicObject>)SerializationUtils.deSerializeFromBase64(cacheDepreUseCard);
        depreUseCardMap.put(befDepreUse.getLong("id"), finCard);
        cacheDepreUseCard = SerializationUtils.serializeToBase64(depreUseCardMap);
        parentView.getPageCache().put("depreUseCard", cacheDepreUseCard);
    }

    /**
     * 如果是卡片界面打开财务卡片，从父界面获取真实卡片，财务卡片单独打开时，获取realcard字段
     * 
     * @return realcard
     */
    protected DynamicObject getRealCard() {
        IFormView view = this.getView();
        String parentFormId = view.getFormShowParameter().getParentFormId();
        if ("fa_asset_card".equals(parentFormId) || "fa_asset_initcard".equals(parentFormId)
            || "fa_split_asset_cards".equals(parentFormId)) {
            IFormView parentView = view.getParentView();
            // getDataEntity(true) is requested on the parent model, so the returned real card is
            // the parent's full data entity.
            return parentView.getModel().getDataEntity(true);
        } else {
            return (DynamicObject)this.getModel().getValue("realcard");
        }
    }

    /**
     * Protected so a subclass can change how the policy entry is found. setDefaultPreusingamount
     * calls it by depreciation system and category long number.
     */
    protected DynamicObject getAssetPolicyEntryByBook(long depresystemId, String assetCatLongNumber) {
        return FaFinEditUtils.getAssetPolicyEntryByBook(depresystemId, assetCatLongNumber);
    }

    private BigDecimal setPurOriginalValue() {
        // Each calculation wraps the live model, so FinCardCalc reads and writes the form fields
        // directly and the value it returns is also already set on the form.
        IObjWrapper objWrapper = new DataModelWrapper(this.getModel());
        return FinCardCalc.setPurOriginalValue(objWrapper);
    }

    private void setCurrencyRate() {
        IObjWrapper objWrapper = new DataModelWrapper(this.getModel());
        // A true result means the currencies match, so the rate is locked; a false result unlocks
        // it.
        boolean isBaseCurrency = FinCardCalc.setCurrencyRate(objWrapper);
        if (isBaseCurrency) {
            // 控制法定币和记账本位币相等，使得记账汇率时不可修改
            this.getView().setEnable(false, new String[] {"currencyrate"});
        } else {
            this.getView().setEnable(true, new String[] {"currencyrate"});
        }
    }

    private BigDecimal setPreResidualVal() {
        IObjWrapper objWrapper = new DataModelWrapper(this.getModel());
        DynamicObject basecurrency = (DynamicObject)this.getModel().getValue("basecurrency");

        // A null result means no asset policy was found for the category; the form is left as it
        // is and the user is warned.
        BigDecimal preResidualVal = FinCardCalc.setPreResidualVal(objWrapper, true, basecurrency);
        if (preResidualVal == null) {
            this.getView().showMessage(
                ResManager.loadKDString("注意：根据资产类别找不到对应的资产政策，无法确定残值率进而计算预计净残值。",
                    "FaCurCardFinEditPlugin_15", "fi-fa-formplugin", new Object[0]));
        }
        return preResidualVal;
    }

    private BigDecimal setNetWorth() {
        IObjWrapper objWrapper = new DataModelWrapper(this.getModel());
        return FinCardCalc.setNetWorth(objWrapper);
    }

    private BigDecimal setNetAmount() {
        IObjWrapper objWrapper = new DataModelWrapper(this.getModel());
        return FinCardCalc.setNetAmount(objWrapper);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // A view opened in VIEW status or a card with billstatus C, compared ignoring case, closes
        // without the unsaved-changes check.
        OperationStatus s = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.equals(s)) {
            e.setCheckDataChange(false);
        }

        String billstatus = (String)this.getModel().getValue("billstatus");
        if ("C".equalsIgnoreCase(billstatus)) {
            e.setCheckDataChange(false);
        }

    }

    /**
     * Every branch reads the bill id from the clicked row, opens nothing when the id is null or 0,
     * and opens the target bill read-only in a new main tab.
     */
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String linkField = e.getFieldName();
        // 从分录字段取数据
        if ("spli_billno".equals(linkField)) {
            Long id = this.getModel().getEntryEntity("entrysplibill").get(e.getRowIndex())
                .getLong("spli_billid");
            if (id != null && id != 0) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId("fa_assetsplitbill");
                parameter.setPkId(id);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        } else if ("spli_afternumber".equals(linkField)) {
            Long id = this.getModel().getEntryEntity("entrysplibill").get(e.getRowIndex())
                .getLong("spli_afterid");
            if (id != null && id != 0) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId("fa_card_real");
                parameter.setPkId(id);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        } else if ("changebillnumber".equals(linkField)) {
            Long id = this.getModel().getEntryEntity("entrychangebill").get(e.getRowIndex())
                .getLong("changebillid");
            if (id != null && id != 0) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId("fa_change_dept");
                parameter.setPkId(id);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        } else if ("clearbillnumber".equals(linkField)) {
            Long id = this.getModel().getEntryEntity("entryclearbill").get(e.getRowIndex())
                .getLong("clearbillid");
            String sourceBill = this.getModel().getEntryEntity("entryclearbill").get(e.getRowIndex())
                .getString("clearsourcebill");
            if (id != null && id != 0) {
                BillShowParameter parameter = new BillShowParameter();
                // The form is chosen by the row's clearsourcebill; any other value leaves the form
                // id unset before showForm is called.
                if ("fa_clearbill".equals(sourceBill)) {
                    parameter.setFormId("fa_clearbill");
                } else if ("fa_restartrealbill".equals(sourceBill)) {
                    parameter.setFormId("fa_restartrealbill");
                }

                parameter.setPkId(id);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        } else if ("dispatchbillnumber".equals(linkField)) {
            Long id = this.getModel().getEntryEntity("dispatch_entry").get(e.getRowIndex())
                .getLong("dispatchbillid");
            if (id != null && id != 0) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId("fa_dispatch_in");
                parameter.setPkId(id);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        } else if ("devaluebillno".equals(linkField)) {
            Long id = this.getModel().getEntryEntity("entrydevalbill").get(e.getRowIndex())
                .getLong("devalueid");
            if (id != null && id != 0) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId("fa_asset_devalue");
                parameter.setPkId(id);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        } else if ("depreadjustbillno".equals(linkField)) {// 折旧调整单据超链
            Long id = this.getModel().getEntryEntity("depreadjustentry").get(e.getRowIndex())
                .getLong("depreadjustid");
            if (id != null && id != 0) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId("fa_depreadjustbill");
                parameter.setPkId(id);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        } else if ("merge_billno".equals(linkField)) {
            Long id =
                this.getModel().getEntryEntity("merge_entry").get(e.getRowIndex()).getLong("mergebillid");
            if (id != null && id != 0) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId("fa_mergebill");
                parameter.setPkId(id);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        } else if ("sm_billno".equals(linkField)) {
            Long id = this.getModel().getEntryEntity("split_merge_entry").get(e.getRowIndex())
                .getLong("sm_billid");
            String type = this.getModel().getEntryEntity("split_merge_entry").get(e.getRowIndex())
                .getString("sm_billtype");
            if (id != null && id != 0) {
                BillShowParameter parameter = new BillShowParameter();
                // Rows whose type is MERGING open the merge bill; every other type opens the split
                // bill.
                if (BizStatusEnum.MERGING.name().equals(type)) {
                    parameter.setFormId("fa_mergebill");
                } else {
                    parameter.setFormId("fa_assetsplitbill");
                }
                parameter.setPkId(id);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        }

    }

    private void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        // 选中折旧预测页签时加载折旧预测数据
        if ("tab_depreforcast".equals(tabKey) && fromDatabase) {
            DynamicObject realCard = this.getRealCard();
            if (realCard == null) {
                logger.info("FaCurCardFinEditPlugin: real card is null");
                return;
            }
            long masterId = realCard.getLong("masterid");
            // Collects every real card that shares the master id, so the forecast covers all
            // versions of the asset for this org and use.
            DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", "id",
                new QFilter("masterid", "=", masterId).toArray());

            List<Long> realCardIds = realCards.stream().map(v -> v.getLong("id")).collect(Collectors.toList());

            long orgId = (long)this.getModel().getValue(Fa.id("org"));
            long depreUseId = (long)this.getModel().getValue(Fa.id("depreuse"));
            BusinessRecordSectionHandler businessRecordSectionHandler = new BusinessRecordSectionHandler(this, getView());
            businessRecordSectionHandler.fillDepreForcastTab(realCardIds, depreUseId, orgId);
            this.getView().updateView("depreforecast_entry");
        }
    }

    /**
     * 反审核、删除前校验卡片是否本期新增，并记录非法操作日志
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        try {
            FormOperate operate = (FormOperate)args.getSource();
            String operateType = operate.getType();
            // Only unaudit and delete operation types are checked. When period and business period
            // differ, the operation is cancelled if the accounting period is not the book's
            // current period. For example, period 5, business period 6 and book current 5 is
            // allowed, while book current 6 is cancelled.
            if (operateType.equals("unaudit") || operateType.equals("delete")) {
                IDataModel thisModel = this.getModel();
                Long perioid = (Long)thisModel.getValue("period_id");
                Long bizPeriod = (Long)thisModel.getValue("bizperiod_id");
                String entityId = operate.getEntityId();
                String operateKey = operate.getOperateKey();
                String orgId = thisModel.getValue("org_id") + "";
                String number = (String)thisModel.getValue("number");
                if (perioid.longValue() != bizPeriod.longValue()) {

                    Long bookId = (Long)thisModel.getValue("assetbook_id");
                    QFilter[] bookFilters = new QFilter[] {new QFilter("id", "=", bookId)};
                    DynamicObject bookDy = QueryServiceHelper.queryOne("fa_assetbook", "curperiod", bookFilters);
                    Long curBookId = bookDy.getLong("curperiod");
                    if (perioid.longValue() != curBookId.longValue()) {
                        this.getView()
                            .showMessage(String.format(
                                ResManager.loadKDString("资产编码“%s”非本期新增，不能做反审核、删除类型操作。",
                                    "FaCurCardFinEditPlugin_16", "fi-fa-formplugin", new Object[0]),
                                number));
                        args.setCancel(true);
                    }
                } else {

                    // When the periods are equal, nothing is cancelled; the operation is only
                    // written to the illegal-operation log. That applies to a fa_card_fin
                    // operation whose key is not "unaudit", and to any such operation on
                    // fa_initcard_fin.
                    if (entityId.equals("fa_card_fin") && !operateKey.equals("unaudit")) {
                        // 非法操作
                        String logStr = String.format(
                            ResManager.loadKDString(
                                "非法财务卡片操作：对单据%1$s采取非标准产品操作%2$s，对应的资产编码为%3$s。",
                                "FaCurCardFinEditPlugin_17", "fi-fa-formplugin", new Object[0]),
                            entityId, operateKey, number);
                        FaOperateLogUtil.insetFaIllegalOperateLog(orgId, entityId, operateKey, logStr);
                    } else if (entityId.equals("fa_initcard_fin")) {
                        // 非法操作
                        String logStr = String.format(
                            ResManager.loadKDString(
                                "非法财务卡片操作：对单据%1$s采取非标准产品操作%2$s，对应的资产编码为%3$s。",
                                "FaCurCardFinEditPlugin_17", "fi-fa-formplugin", new Object[0]),
                            entityId, operateKey, number);
                        FaOperateLogUtil.insetFaIllegalOperateLog(orgId, entityId, operateKey, logStr);
                    }

                }
            }
        } catch (Exception e) {
            // Any exception in this check is logged and swallowed, so the operation continues
            // uncancelled.
            logger.error("illegal:" + ThrowableHelper.toString(e));
        }
    }

}

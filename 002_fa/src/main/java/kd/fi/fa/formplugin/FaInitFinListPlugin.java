/*
 * Backs the list of initial-period financial asset cards and drives the asset-book actions run
 * from it. setFilter limits the list to business period 0, caches the selected organization and
 * depreciation uses, and refreshes the toolbar. getFilter and switchDynamicMethod later rebuild
 * asset-book filters from that cache, so setFilter must run with a main-organization filter before
 * any book action. Closing initialization reconciles each book, checks card master ids, runs the
 * close operation and refreshes buttons, while reversal skips reconciliation. The filter panel
 * takes its defaults from custom parameters, the init guide, link-query organizations or the
 * user's permitted organizations.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.business.model.ReconciliationParam;
import kd.fi.fa.business.utils.FaCardBotpUtil;
import kd.fi.fa.business.utils.FaOperateLogUtil;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.batch.BatchResult;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.utils.FaFormUtils;

/**
 * @Descriptions 固定资产初始化-列表
 *
 */
public class FaInitFinListPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(FaInitFinListPlugin.class);
    /**
     * Page-cache flag set to "yes" by filterContainerSearchClick once a search carries an org.id
     * value; while it is empty, filterContainerInit applies the computed default organization.
     */
    private static final String IS_CLICK_ORG = "isClickOrg";
    /**
     * Holds one organization id as text, written by setFilter and parsed with Long.parseLong by
     * getFilter, switchDynamicMethod and handleBatchResult.
     */
    private static final String PAGECACHE_ORG_ID = "pagecache.orgId";
    /**
     * Holds one depreciation-use id or several joined by DEPRE_USE_ID_SEPARATOR, for example
     * "11,12"; null means no depreciation-use restriction.
     */
    private static final String PAGECACHE_DEPREUSE_ID = "pagecache.depreuseId";
    /**
     * Callback id passed to the reconciliation confirm dialog; confirmCallBack opens the result
     * tab only for this id.
     */
    private static final String CALL_BACK_RECONCILIATION = "call_back_reconciliation";
    /**
     * Page-cache key for the reconciliation service's JSON result, written by reconciliation and
     * read by showReconciliationTab.
     */
    private static final String CACHE_RECONCILIATION_RES = "cache_reconciliation_res";
    private static final String DEPRE_USE_ID_SEPARATOR = ",";
    private static final String OP_TRACKUPREAL = "trackupreal";
    /**
     * Operation keys dispatched by afterDoOperation; CLOSEINIT and ANTICLOSEINIT are also the
     * toolbar items that setBarStarus enables or disables.
     */
    private static final String ANTICLOSEINIT = "anticloseinit";
    private static final String CLOSEINIT = "closeinit";
    private static final String SWITCH = "switch";
    /**
     * Toolbar items hidden on every data bind and shown only after the shortcut event.
     */
    private static final String[] HIDE_BTN = {"btn_delsysbotp"};

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        //去掉空的过滤条件
        qFilters.removeIf(Objects::isNull);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        // Only records whose bizperiod is 0 are listed, which keeps this list to initial-period
        // cards.
        qFilters.add(new QFilter("bizperiod", "=", 0L));
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        if (mainOrgQFilter != null) {
            List orgIds = (List) mainOrgQFilter.getValue();
            Object depreuseId = null;
            // The first depreuse.id filter wins; its value is a Long for a single choice or a List
            // for several.
            for (QFilter filter : qFilters) {
                //取当前过滤条件中的折旧用途
                if ("depreuse.id".equals(filter.getProperty())) {
                    depreuseId = filter.getValue();
                    break;
                }
            }
            IPageCache pageCache = this.getPageCache();
            // Only the first organization is cached, so later book lookups target a single
            // organization even when several were selected.
            pageCache.put(PAGECACHE_ORG_ID, orgIds.get(0).toString());
            if (null != depreuseId) {
                if (depreuseId instanceof Long) {
                    pageCache.put(PAGECACHE_DEPREUSE_ID, depreuseId.toString());
                } else if (depreuseId instanceof List) {
                    // A List such as [11, 12] is stored as "11,12" and split back into a set by
                    // getFilter and switchDynamicMethod.
                    String depreUserIdStr = Fa.join((List<Object>) depreuseId, DEPRE_USE_ID_SEPARATOR);
                    pageCache.put(PAGECACHE_DEPREUSE_ID, depreUserIdStr);
                }
            } else {
                // Clearing the key makes getFilter and switchDynamicMethod add no depreciation-use
                // condition.
                pageCache.put(PAGECACHE_DEPREUSE_ID, null);
            }
        }
        // A masterId custom parameter restricts the list to cards with those realcardmasterid
        // values.
        if (null != paramMap.get("masterId")) {
            qFilters.add(new QFilter("realcardmasterid", "in", paramMap.get("masterId")));
        }
        // Passing null makes setBarStarus query book statuses with the cache just written, so this
        // call must stay after the cache updates.
        this.setBarStarus(null);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case OP_TRACKUPREAL:
                this.showInitRealCardList();
                break;
            case ANTICLOSEINIT:
                this.antiCloseInitMethod();
                break;
            case CLOSEINIT:
                this.closeInitMethod();
                break;
            case SWITCH:
                this.switchDynamicMethod();
                break;
        }
    }

    /**
     * 切换动态折旧
     */
    private void switchDynamicMethod() {
        IPageCache pageCache = this.getPageCache();
        String depreUseIdStr = pageCache.get(PAGECACHE_DEPREUSE_ID);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org.id", "=", Long.parseLong(pageCache.get(PAGECACHE_ORG_ID))));
        if (depreUseIdStr != null) {
            String[] splitDepreUseId = depreUseIdStr.split(DEPRE_USE_ID_SEPARATOR);
            Set<Long> depreUseIdSet = Arrays.stream(splitDepreUseId).map(v -> Long.parseLong(v)).collect(Collectors.toSet());
            filters.add(new QFilter("depreuse.id", "in", depreUseIdSet));
        }
        DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", "id,startperiod,curperiod,ismainbook", filters.toArray(new QFilter[0]));
        DynamicObject assetBook = assetBooks.size() == 0 ? null : assetBooks.get(0);
        if (assetBooks != null) {
            for (DynamicObject book : assetBooks) {
                if (book.getBoolean("ismainbook")) {
                    assetBook = book;
                    break;
                }
            }
        }
        if (assetBook == null) {
            throw new KDBizException(ResManager.loadKDString("选中的核算组织和折旧用途找不到对应的账簿。",
                "FaInitFinListPlugin_0", "fi-fa-formplugin"));
        }
        if (assetBook.getLong("startperiod") != assetBook.getLong("curperiod")) {
            throw new KDBizException(ResManager.loadKDString("对应账簿已结束初始化，不允许操作。",
                "FaInitFinListPlugin_1", "fi-fa-formplugin"));
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fa_dyndepre");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("bookid", assetBook.get("id"));
        this.getView().showForm(param);
    }

    /**
     * Reconciles every loaded book first; the first book that fails or does not balance ends the
     * method, so no book is closed. The organizations of all books are then checked for unset
     * master ids before the close operation runs. closeInit throws on failure, so the buttons and
     * the billlistap control are only refreshed after a successful close.
     */
    private void closeInitMethod() {
        DynamicObject[] assetBooks = getAssetBookDy();
        Set<Long> orgIdSet = new HashSet<>(4);
        for (DynamicObject assetBook : assetBooks) {
            Object assetBookPk = assetBook.get("id");
            boolean res = reconciliation(assetBookPk, true);
            if (!res) {
                return;
            }
            // Fa.id("org") gives the key used to read the organization id from each loaded book.
            orgIdSet.add(assetBook.getLong(Fa.id("org")));
        }
        this.checkFinRealCardMasterId(orgIdSet);
        this.closeInit(assetBooks);
        this.setBarStarus(assetBooks);
        this.getView().updateView("billlistap");
    }

    private void checkFinRealCardMasterId(Set<Long> orgIds) {
        // Blocks the close when any fa_card_fin row in these organizations still has
        // realcardmasterid 0.
        boolean exist = QueryServiceHelper.exists("fa_card_fin", new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("realcardmasterid", "=", 0)});
        if (exist) {
            String msg = ResManager.loadKDString("财务卡片的“卡片主数据ID”字段未成功升级，请先升级。",
                "FaInitFinListPlugin_2", "fi-fa-formplugin");
            throw new KDBizException(msg);
        }
    }

    private void antiCloseInitMethod() {
        // Unlike closing, reversal runs no reconciliation check and no master-id check before the
        // operation.
        DynamicObject[] assetBooks = getAssetBookDy();
        this.antiCloseInit(assetBooks);
        this.setBarStarus(assetBooks);
        this.getView().updateView("billlistap");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs filtercontainerinitargs) {
        super.filterContainerInit(filtercontainerinitargs);
        List<FilterColumn> listFilterColumns = filtercontainerinitargs.getFilterContainerInitEvent().getCommonFilterColumns();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        if (null != paramMap.get("trackDownInitFin")) {
            //重写设置所属组织过滤和设置初始化固定资产范围过滤的数据在前台
            for (FilterColumn lastf7panel : listFilterColumns) {
                CommonFilterColumn commFilter = (CommonFilterColumn) lastf7panel;
                String field = commFilter.getFieldName();
                if ("org.name".equals(field)) {
                    // An orgId list parameter selects those organizations directly and skips the
                    // permission-based choices.
                    List<Object> orgIdList = (List<Object>) paramMap.get("orgId");
                    if (orgIdList != null && orgIdList.size() > 0) {
                        commFilter.setDefaultValues(orgIdList);
                    } else {
                        String billFormID = ((FilterContainer) filtercontainerinitargs.getFilterContainerInitEvent().getSource()).getEntityId();
                        List<ComboItem> comboItems = FaPermissionUtils.getAllBookAndPermissionOrgsCombosV2(this.getView().getPageId(), billFormID);
                        commFilter.setComboItems(comboItems);
                        if (null != comboItems && comboItems.size() > 0) {
                            String defaultOrgid = FaUtils.getDefaultOrgId(comboItems);
                            this.getPageCache().put("org", defaultOrgid);
                            //首次打开界面设置默认值为用户缺省核算组织，后续查询则默认为上一次查询后的默认值。（即：第一次默认为所属组织1，如果第二次查询条件切换为了所属组织2，则点击查询后，再进入此界面时所属组织默认为所属组织2）
                            if (StringUtils.isEmpty(this.getPageCache().get(IS_CLICK_ORG))) {
                                commFilter.setDefaultValue(defaultOrgid);
                                commFilter.setDefValue(defaultOrgid);
                            }
                        }
                        // An explicit org parameter overrides the default chosen above.
                        String orgFilterObjId = (String) paramMap.get("org");
                        if (orgFilterObjId != null)
                            commFilter.setDefaultValue(orgFilterObjId);
                    }
                } else if ("depreuse.name".equals(field)) { //折旧用途
                    // A single depreUseId parameter becomes the only default; without it every
                    // depreciation-use choice is selected.
                    Object depreUseId = paramMap.get("depreUseId");
                    if (depreUseId != null) {
                        commFilter.setDefaultValues(new Object[]{depreUseId.toString()});
                    } else {
                        List<Object> depreusesList = new ArrayList<>(16);
                        List<ComboItem> depreuses = commFilter.getComboItems();
                        for(ComboItem comboItem : depreuses) {
                            depreusesList.add(comboItem.getValue());
                        }
                        commFilter.setDefaultValues(depreusesList);
                    }
                }
                // This fast-filter pass runs once for each common filter column, copying any
                // finNumber values into the number field's defaults.
                List<FilterColumn> listFastFilterColumns = filtercontainerinitargs.getFilterContainerInitEvent().getFastFilterColumns();
                for (FilterColumn lastFilter : listFastFilterColumns) {
                    //外部条件传递
                    String fastField = lastFilter.getFieldName();
                    switch (fastField) {
                        case "number":
                            List<Object> contractNumber = (List<Object>) paramMap.get("finNumber");
                            if (contractNumber != null && contractNumber.size() > 0) {
                                lastFilter.setDefaultValues(contractNumber);
                            }
                            break;
                    }
                }
            }
        } else {

            for (FilterColumn lastf7panel : listFilterColumns) {
                CommonFilterColumn commFilter = (CommonFilterColumn) lastf7panel;
                //设置所属组织过滤
                String field = commFilter.getFieldName();
                if ("org.id".equals(field) || "org.name".equals(field) || "org.number".equals(field)) {
                    // An init-guide organization becomes the only choice, its default and a
                    // required value, so the user cannot switch organizations.
                    Object initGuideOrgId = this.getView().getFormShowParameter().getCustomParam("initGuide.orgId");
                    if (initGuideOrgId != null) {
                        // The organization name is read only to caption the single choice item.
                        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", new QFilter("id", "=", initGuideOrgId).toArray());
                        ComboItem c = new ComboItem();
                        c.setValue(initGuideOrgId.toString());
                        c.setCaption(new LocaleString(org.getString("name")));
                        commFilter.setComboItems(Collections.singletonList(c));
                        commFilter.setDefaultValue(initGuideOrgId.toString());
                        commFilter.setDefValue(initGuideOrgId.toString());
                        commFilter.setMustInput(true);
                    } else {
                        //联查传递内部组织过滤
                        List<Long> linkQueryOrgIds = FaFormUtils.getLinkQueryId(this.getPageCache(), "org", "fa_initcard_fin");
                        if (linkQueryOrgIds.size() > 0) {
                            commFilter.setComboItems(FaPermissionUtils.getLeafOrgCombos(linkQueryOrgIds));
                            // The first link-query organization becomes the default so the list
                            // opens on the linked data.
                            commFilter.setDefaultValue(linkQueryOrgIds.get(0).toString()); //设置默认所属组织信息与联查所属组织一致
                        } else {
                            String billFormID = ((FilterContainer) filtercontainerinitargs.getFilterContainerInitEvent().getSource()).getEntityId();
                            List<ComboItem> comboItems = FaPermissionUtils.getAllBookAndPermissionOrgsCombosV2(this.getView().getPageId(), billFormID);
                            commFilter.setComboItems(comboItems);
                            if (null != comboItems && comboItems.size() > 0) {
                                String defaultOrgid = FaUtils.getDefaultOrgId(comboItems);
                                this.getPageCache().put("org", defaultOrgid);
                                //首次打开界面设置默认值为用户缺省核算组织，后续查询则默认为上一次查询后的默认值。（即：第一次默认为所属组织1，如果第二次查询条件切换为了所属组织2，则点击查询后，再进入此界面时所属组织默认为所属组织2）
                                if (StringUtils.isEmpty(this.getPageCache().get(IS_CLICK_ORG))) {
                                    commFilter.setDefaultValue(defaultOrgid);
                                    commFilter.setDefValue(defaultOrgid);
                                }
                            }
                        }
                        //外部条件传递
                        String orgFilterObjId = (String) paramMap.get("org");
                        if (orgFilterObjId != null)
                            commFilter.setDefaultValue(orgFilterObjId);
                    }

                } else if ("depreuse.name".equals(field)) {
                    //设置折旧用途过滤
                    List<ComboItem> depreuses = commFilter.getComboItems();
                    // The first depreciation-use item is selected by default in this branch,
                    // unlike the track-down branch which selects all items.
                    commFilter.setDefaultValue(depreuses.get(0).getValue());
                }
            }

        }
    }

    /**
     * 这个配置的是过滤面板中的内容
     *
     * @param args
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        //获取筛选条件Map
        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        List<Map<String, List<Object>>> fastlist = map.get("fastfilter");
        if (customlist != null) {
            if (customlist.size() == 0) {
                return;
            }
            for (int i = 0; i < customlist.size(); i++) {
                Map<String, List<Object>> map1 = customlist.get(i);
                List<Object> listValue = map1.get("Value");
                List<Object> listFieldName = map1.get("FieldName");
                for (int j = 0; j < listFieldName.size(); j++) {
                    //遍历查询条件，只有组织不是默认时
                    if (listFieldName.get(j).equals("org.id")) {
                        // The value is cached as the user's organization, and the flag stops
                        // filterContainerInit from resetting it to the default.
                        String key = (String) listValue.get(j);
                        this.getPageCache().put("org", key);
                        this.getPageCache().put(IS_CLICK_ORG, "yes");
                        //若所属组织第一次不是用户缺省核算组织，则打此标识，首次打开界面设置默认值为用户缺省核算组织，后续查询则默认为上一次查询后的默认值。（即：第一次默认为所属组织1，如果第二次查询条件切换为了所属组织2，则点击查询后，再进入此界面时所属组织默认为所属组织2）
                    }
                }
            }
        } else if (schemelist != null) {
            if (schemelist.size() == 0) {
                return;
            }
        } else if (fastlist != null) {
            if (fastlist.size() == 0) {
                return;
            }
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
        String formId = parameter.getBillFormId();
        if ("org.id".equals(field) || "org.number".equals(field) || "org.name".equals(field)) {
            List<Long> orgIds = FaPermissionUtils.getAllBookAndPermissionOrgsV2(this.getView().getPageId(), formId);
            e.getQfilters().add(new QFilter("id", "in", orgIds));

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("reconciliation".equals(evt.getItemKey())) {
            Object assetBookPk = this.getAssetBookPk();
            this.reconciliation(assetBookPk, false);
        } else if ("btn_delsysbotp".equals(evt.getItemKey())) {
            deleteBotp4InitFinCard();
        }
    }

    private void deleteBotp4InitFinCard() {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        // The primary keys of every selected row are passed on; an empty selection gives an empty
        // array.
        Object[] finCardIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        FaCardBotpUtil.deleteBotp4InitFinCard(finCardIds);
    }

    /**
     * 联查初始化前实物卡片
     */
    private void showInitRealCardList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        // The cast requires the list's primary keys to be Long values.
        List<Long> finCardIds = selectedRows.stream().map(v -> (Long) v.getPrimaryKeyValue()).collect(Collectors.toList());

        QFilter filter = new QFilter("id", "in", finCardIds);
        DynamicObjectCollection initFinCards = QueryServiceHelper.query("fa_initcard_fin", "id,org,number,realcard,realcard.assetunit assetunit, sourcetype,realcardmasterid", filter.toArray());

        List<Long> realCardIdList = initFinCards.stream().map(v -> v.getLong("realcard")).collect(Collectors.toList());
        Set<String> assetUnitList = initFinCards.stream().map(v -> v.getString("assetunit")).collect(Collectors.toSet());
        List<Long> realCardMasterIds = initFinCards.stream().map(v -> v.getLong("realcardmasterid")).collect(Collectors.toList());
        parameter.getCustomParams().put("realCard", realCardIdList);
        parameter.getCustomParams().put("realCardMaster", realCardMasterIds);
        parameter.getCustomParams().put("assetunit", assetUnitList);
        parameter.getCustomParams().put("trackDownInitFin", true);

        Set<String> sourceTypes = initFinCards.stream().map(card -> card.getString("sourcetype")).collect(Collectors.toSet());
        if(sourceTypes.contains("SYNC")) {
            parameter.setBillFormId("fa_card_real");
            LinkQueryPkIdCollection linkQueryPkIds = new LinkQueryPkIdCollection();
            for (Long id: realCardIdList) {
                linkQueryPkIds.addLinkQueryPkId(id);
            }
            parameter.setLinkQueryPkIdCollection(linkQueryPkIds);
        } else {
            parameter.setBillFormId("fa_initcard_real");
        }
        // The target list is opened with rights already granted, so the track-down does not depend
        // on a separate permission check for it.
        parameter.setHasRight(true);
        this.getView().showForm(parameter);
    }

    /**
     * 按钮状态设置
     */
    private void setBarStarus(DynamicObject[] assetbooks) {
        List<QFilter> qfList = getFilter();
        if (assetbooks == null) {
            assetbooks = QueryServiceHelper.query(
                "fa_assetbook",
                "status",
                qfList.toArray(new QFilter[0])).toArray(new DynamicObject[0]);
        }

        this.getView().setEnable(Boolean.FALSE, new String[]{CLOSEINIT});
        this.getView().setEnable(Boolean.FALSE, new String[]{ANTICLOSEINIT});

        for (DynamicObject assetbook : assetbooks) {
            if ("B".equals(assetbook.get("status"))) {
                this.getView().setEnable(Boolean.TRUE, new String[]{CLOSEINIT});
            }

            if ("C".equals(assetbook.get("status"))) {
                this.getView().setEnable(Boolean.TRUE, new String[]{ANTICLOSEINIT});
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult evtResult = evt.getResult();
        if (MessageBoxResult.Yes == evtResult && CALL_BACK_RECONCILIATION.equals(callBackId)) {
            //跳转对账结果窗体
            this.showReconciliationTab();

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setShortCuts();
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            String key = e.getEventArgs();
            if ("[16,77]".equals(key)) {
                this.getView().setVisible(true, HIDE_BTN);
            }
        }
    }

    /**
     * Sends the client a setShortCuts action whose argument nests one list holding one keyUp entry
     * for shift+m.
     */
    private void setShortCuts() {
        this.getView().setVisible(Boolean.FALSE, HIDE_BTN);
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

    /**
     * Returns the id of one book matching getFilter, used by the manual reconciliation button;
     * when no book matches, the lookup throws a business exception.
     */
    private Object getAssetBookPk() {
        List<QFilter> qfList = getFilter();
        DynamicObject assetBook = QueryServiceHelper.queryOne("fa_assetbook", "id", qfList.toArray(new QFilter[0]));
        if (assetBook == null) {
            throw new KDBizException(ResManager.loadKDString("选中的核算组织和折旧用途找不到对应的账簿。", "FaInitFinListPlugin_0", "fi-fa-formplugin"));
        }
        return assetBook.get("id");
    }

    /**
     * Builds the book filter from the page cache. For cached org "100" and depreciation uses
     * "11,12" it yields org.id = 100, depreuse.id in {11, 12} and status != D. A missing
     * organization or depreciation-use entry drops that condition, and the status condition is
     * always added.
     */
    private List<QFilter> getFilter() {
        IPageCache pageCache = this.getPageCache();
        // 折旧用途可以多选 id,...
        String depreUseIdStr = pageCache.get(PAGECACHE_DEPREUSE_ID);
        List<QFilter> qfList = new ArrayList<>(1);
        String orgIdStr = pageCache.get(PAGECACHE_ORG_ID);
        if (orgIdStr != null) {
            QFilter qfOrg = new QFilter("org.id", "=", Long.parseLong(orgIdStr));
            qfList.add(qfOrg);
        }
        if (depreUseIdStr != null) {
            String[] splitDepreUseId = depreUseIdStr.split(DEPRE_USE_ID_SEPARATOR);
            Set<Long> depreUseIdSet = Arrays.stream(splitDepreUseId).map(v -> Long.parseLong(v)).collect(Collectors.toSet());
            QFilter qfDepreuse = new QFilter("depreuse.id", "in", depreUseIdSet);
            qfList.add(qfDepreuse);
        }
        qfList.add(new QFilter("status", "!=", BillStatus.D));
        return qfList;
    }

    /**
     * Writes an operation log against fa_initcard_fin for the cached organization and tells the
     * user the outcome. On any failure, the log and message carry the summary plus per-item
     * details keyed by each object's name; otherwise a success notification is shown. The list is
     * refreshed whenever at least one item succeeded, even when others failed.
     */
    private void handleBatchResult(BatchResult<DynamicObject, Void> result, String actionName) {
        if (result.hasFailure()) {
            FaOperateLogUtil.addLog(
                "fa_initcard_fin",
                Long.parseLong(getPageCache().get(PAGECACHE_ORG_ID)),
                actionName,
                result.getMessage(actionName) + "; " + result.getDetailMessage(v -> v.getString("name")));

            this.getView().showMessage(
                result.getMessage(actionName),
                result.getDetailMessage(v -> v.getString("name")),
                MessageTypes.Default);
        } else {
            FaOperateLogUtil.addLog(
                "fa_initcard_fin",
                Long.parseLong(getPageCache().get(PAGECACHE_ORG_ID)),
                actionName,
                actionName);
            this.getView().showSuccessNotification(result.getMessage(actionName));
        }
        if (result.hasSuccess()) {
            ((IListView) this.getView()).refresh();
        }
    }

    /**
     * 账簿的对账
     * @param assetBookId
     * @param showTipsWindow 在出现不平的情况下，是否显示询问窗口。true显示，false不显示，直接跳出对账汇总表。
     * @return 返回true表示无需对账或者平，false不平。
     */
    private boolean reconciliation(Object assetBookId, boolean showTipsWindow) {
        // The book's organization, id and start period fill an initialization-mode
        // ReconciliationParam for the "fa" application.
        DynamicObject assetBook = QueryServiceHelper.queryOne("fa_assetbook", "id,org.id org,startperiod.id startperiod,name", new QFilter[]{
            new QFilter("id", "in", new Object[]{assetBookId})
        });
        ReconciliationParam param = new ReconciliationParam();
        param.setInit(true);
        param.setAppNumber("fa");
        param.setOrgId(assetBook.getLong("org"));
        param.setBizBookId(assetBook.getLong("id"));
        param.setPeriodId(assetBook.getLong("startperiod"));
        String paramJson = JSONObject.toJSONString(param);
        String result = "";
        try {
            // The result is cached before anything reads it, so showReconciliationTab and the
            // confirm callback can open it later.
            result = (String) DispatchServiceHelper.invokeBizService("fi", "frm", "ReconciliationService", "execute", new Object[]{paramJson});
            this.getPageCache().put(CACHE_RECONCILIATION_RES, result);
        } catch (Exception e) {
            logger.info("固定资产初始化对账检查异常", e);
            // Error code "2" marks an unbalanced result whose payload is in the first exception
            // argument. It is cached and either offered through a confirm dialog or opened
            // directly, and the method returns false in both cases.
            if (e instanceof KDBizException) {
                KDBizException kdex = (KDBizException) e;
                //如果代码是2，特殊处理
                if ("2".equals(kdex.getErrorCode().getCode())) {
                    result = kdex.getArgs()[0].toString();
                    this.getPageCache().put(CACHE_RECONCILIATION_RES, result);
                    if (showTipsWindow) {
                        this.getView().showConfirm(ResManager.loadKDString("对账检查", "FaInitFinListPlugin_3", "fi-fa-formplugin"), String.format(ResManager.loadKDString("%s，请检查是否需要联查对账汇总表。", "FaInitFinListPlugin_4", "fi-fa-formplugin"), kdex.getMessage()), MessageBoxOptions.OKCancel, ConfirmTypes.Fail, new ConfirmCallBackListener(CALL_BACK_RECONCILIATION));
                        return false;
                    } else {
                        this.showReconciliationTab();
                        return false;
                    }
                } else if ("7".equals(kdex.getErrorCode().getCode())) {
                    this.getView().showMessage(ResManager.loadKDString("对账检查", "FaInitFinListPlugin_3", "fi-fa-formplugin"),
                        assetBook.getString("name") + ":" + kdex.getArgs()[0].toString(),
                        MessageTypes.Default
                    );
                    return false;
                } else {
                    this.getView().showMessage(ResManager.loadKDString("对账检查", "FaInitFinListPlugin_3", "fi-fa-formplugin"), assetBook.getString("name") + ":" + kdex.getErrorCode().getMessage(), MessageTypes.Default);
                    return false;
                }
            } else {
                // Non-business exceptions are shown as their full string form and also return
                // false.
                this.getView().showMessage(ResManager.loadKDString("对账检查", "FaInitFinListPlugin_3", "fi-fa-formplugin"), ThrowableHelper.toString(e), MessageTypes.Default);
                return false;
            }
        } finally {
            // The finally block logs the result on every path, including the early returns in the
            // catch block, so failures log an empty string.
            logger.info("固定资产初始化对账检查结果：" + result);
        }
        // Reached only when the service call succeeded; a null result there is reported as needing
        // no reconciliation instead of opening the tab.
        if (!showTipsWindow) {
            //不显示询问窗口的话，直接弹出对账汇总表
            if (result != null) {
                this.showReconciliationTab();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("无需对账。", "FaInitFinListPlugin_5", "fi-fa-formplugin"));
            }
        }
        return true;
    }

    /**
     * 从CACHE中读取对账结果，然后跳转对账汇总表窗体界面。
     * @see CACHE_RECONCILIATION_RES
     */
    private void showReconciliationTab() {
        String reconciliationRes = this.getPageCache().get(CACHE_RECONCILIATION_RES);
        if (StringUtils.isNotBlank(reconciliationRes)) {
            FormShowParameter showParam = new FormShowParameter();
            showParam.setFormId("ai_reconciliation_rst_fst");
            showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParam.setCustomParam("model", reconciliationRes);
            this.getView().showForm(showParam);
        }
    }

    /**
     * Loads full book entities matching getFilter, since the close and reversal operations receive
     * these objects directly. When no book matches, a business exception stops the caller before
     * anything runs.
     */
    private DynamicObject[] getAssetBookDy() {
        List<QFilter> qfList = getFilter();
        DynamicObject[] assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "id,org,status,depreuse,depreuse.taxdepre,ismainbook,startperiod,curperiod,mxcloseperiod", qfList.toArray(new QFilter[0]));
        if (assetBooks.length == 0) {
            throw new KDBizException(ResManager.loadKDString("选中的核算组织和折旧用途找不到对应的账簿。", "FaInitFinListPlugin_0", "fi-fa-formplugin"));
        }
        return assetBooks;
    }

    /**
     * Runs facloseinit on all books in one call. On failure, every error or validation message is
     * appended with no separator into one exception. The exception propagates, so closeInitMethod
     * skips its button and view refresh.
     */
    private void closeInit(DynamicObject[] assetbook) {
        OperationResult closeinitResult = OperationServiceHelper.executeOperate("facloseinit", "fa_assetbook", assetbook);
        if (!closeinitResult.isSuccess()) {
            List<IOperateInfo> allError = closeinitResult.getAllErrorOrValidateInfo();
            closeinitResult.getAllErrorInfo();
            StringBuilder errorInfo = new StringBuilder();
            if (!CollectionUtils.isEmpty(allError)) {
                for (IOperateInfo in : allError) {
                    errorInfo.append(in.getMessage());
                }
            }
            throw new KDBizException(new LocaleString(String.format(ResManager.loadKDString("结束初始化失败：%s", "FaInitFinListPlugin_6", "fi-fa-formplugin"), errorInfo.toString())).toString());
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("结束初始化成功。", "FaInitFinListPlugin_7", "fi-fa-formplugin"));
        }
    }

    /**
     * Mirrors closeInit with the faanticloseinit operation and a null option argument; a failure
     * throws with the concatenated messages.
     */
    private void antiCloseInit(DynamicObject[] assetbook) {
        OperationResult closeinitResult = OperationServiceHelper.executeOperate("faanticloseinit", "fa_assetbook", assetbook, null);
        if (!closeinitResult.isSuccess()) {
            List<IOperateInfo> allError = closeinitResult.getAllErrorOrValidateInfo();
            closeinitResult.getAllErrorInfo();
            StringBuilder errorInfo = new StringBuilder();
            if (!CollectionUtils.isEmpty(allError)) {
                for (IOperateInfo in : allError) {
                    errorInfo.append(in.getMessage());
                }
            }
            throw new KDBizException(new LocaleString(String.format(ResManager.loadKDString("反初始化失败，失败原因：%s", "FaInitFinListPlugin_8", "fi-fa-formplugin"), errorInfo.toString())).toString());
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("反初始化成功。", "FaInitFinListPlugin_9", "fi-fa-formplugin"));
        }
    }

}

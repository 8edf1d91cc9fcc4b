/*
 * Form plugin for the depreciation allocation report, which sets up and checks the filter panel
 * and then fills in each result row before display. When the report is created, afterCreateNewData
 * picks an accounting organization the user may view and that has an asset book. It then calls
 * changeFilterPanel to set the depreciation use and limit both period pickers to that book's open
 * range; propertyChanged runs the same path whenever the organization or depreciation use changes.
 * verifyQuery blocks a query until organization, use and both periods are set, the book exists and
 * the periods are in order. processRowData fills each row with card fields and turns the
 * allocation dimension ids of its detail entry into display text, using queryDimInfoMap and then
 * getDimValues.
 */
package kd.fi.fa.report.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.PermissonType;
import kd.fi.fa.report.AbstractFaRptFormPlugin;

/**
 * 折旧分摊表
 */
public class FaDepreciationAssignPlugin extends AbstractFaRptFormPlugin {

    private static final Log logger = LogFactory.getLog(FaDepreciationAssignPlugin.class);
    /**
     * Key of the filter grid control; it is also the substring that setFilterFields looks for in
     * custom parameter keys.
     */
    private static final String FILTER_GRID_AP = "filtergridap";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The grid's fields are set here, before data binding, so the filter panel shows the full
        // field list from its first render.
        FilterGrid filterGrid = this.getControl(FILTER_GRID_AP);
        setFilterFields(filterGrid);
    }

    private void setFilterFields(FilterGrid filterGrid) {
        // 卡片编码、卡片分类、其他分类维度
        filterGrid.setEntityNumber("fa_depresplitdetail");
        Set<String> filterFiledSet = new HashSet<>(10);
        filterFiledSet.add("copyrealcard.number");//卡片编号
        filterFiledSet.add("copyrealcard.assetcat.number");//资产类别

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String keyLike = FILTER_GRID_AP;
        // A custom parameter counts when its key contains the grid key anywhere; "filtergridap_1"
        // and "xfiltergridap" both match.
        Set<String> mapValueSet = getMapValueSetByLikeKey(customParams, keyLike);
        //获取key包含FILTER_GRID_AP的值，该值为逗号分隔的分摊维度字段
        if (mapValueSet.size() > 0) {
            for (String value : mapValueSet) {
                // Each value is a comma-separated list of field keys; for example "a, b" adds "a"
                // and "b" after trimming. The set removes duplicates, including repeats of the two
                // base fields.
                Arrays.stream(value.split(",")).forEach(v -> {
                    filterFiledSet.add(v.trim());
                });
            }
        }
        // The list is built from a HashSet, so the order of the filter fields is not fixed.
        filterGrid.setFilterFieldKeys(new ArrayList<>(filterFiledSet));
    }

    /**
     * Returns the values of all entries whose key contains keyLike; a null or empty map gives an
     * empty set. Each matching value is cast to String, so a non-string value throws
     * ClassCastException.
     */
    private Set<String> getMapValueSetByLikeKey(Map<String, Object> map, String keyLike) {
        if (map == null || map.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> set = new HashSet<>();
        for (Map.Entry<String, Object> entity : map.entrySet()) {
            // 判断 key 是否包含指定内容
            if (entity.getKey().contains(keyLike)) {
                set.add((String) entity.getValue());
            }
        }
        // 返回所有key包含指定内容的value值
        return set;
    }

    /**
     * 分组字段增加其他分摊维度字段
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // An empty page skips both lookups, so no SQL or base data query runs for it.
        if (rowData.isEmpty()) {
            return;
        }
        //查询分摊明细表,找出每行对应的分摊维度信息
        Map<Long, Map<String, String>> dimInfoMap = queryDimInfoMap(rowData);

        //查询维度的名称、编码...
        HashMap<String, HashMap<String, String>> dimValues = getDimValues(dimInfoMap);

        // The row type is read once so that each dimension can be checked against the columns this
        // page actually has.
        DynamicObjectType rowType = rowData.getDynamicObjectType();
        //填充分摊维度值
        for (DynamicObject row : rowData) {
            //折旧分摊表中没有卡片分类的数据，需要从上层分录关联带出
            fillRealCardInfo(row);
            long entryId = row.getLong("entryid");
            Map<String, String> dimInfo = dimInfoMap.get(entryId);
            if (dimInfo == null) {
                continue;//查询不到分摊维度信息，跳出循环，此时分录节点应该汇总节点
            }
            //此时应该是具体的分摊维度，不是汇总节点
            //更新折旧分摊表对应的字段。
            for (Map.Entry<String, String> entry : dimInfo.entrySet()) {
                // Worked example: entry 1001 has type T with id "55", and dimValues holds T ->
                // {"55" -> "A01"}. The code then writes "A01" into column "tp__T" of that row.
                String assType = entry.getKey();
                String assId = entry.getValue();
                HashMap<String, String> dimIdNameMap = dimValues.get(assType);
                if (dimIdNameMap == null) {
                    logger.info(String.format("折旧分摊表表单插件==>未获取到分摊维度[%1$s]的相关数据，entryId[%2$s]，折旧分摊明细的子分录有分摊数据。可能的情况：1.分摊方案配了这个维度，但卡片上这个维度对应的字段是空的，分摊明细子分录中，纬度值id是0；2.卡片实际的分摊维度没存到折旧汇总冗余的分摊维度分录中；3.计提分摊过，又删了相关的数据（卡片、分摊设置/方案等），需要重新分摊。可以排查一下", assType, entryId));
                    // A missing type only logs and skips, so the other dimensions of the same row
                    // are still filled.
                    continue;
                }
                //assType在实际绑定数据的字段名称由前缀“tp__”构成
                String fieldKey = "tp__" + assType;
                //看看此卡片有这个维度没，没有则跳出循环
                if (rowType.getProperty(fieldKey) == null) {
                    logger.info(String.format("折旧分摊表表单插件==>未找到对应的维度列[%1$s]，entryId[%2$s]，折旧分摊明细的子分录有分摊数据，但没有构造对应的维度列（构造的维度列由折旧汇总冗余的维度分录确定）。可能的情况：1.卡片实际的分摊维度没存到折旧汇总冗余的分摊维度分录中；2.计提分摊过，又删了相关的数据（卡片、分摊设置/方案等），需要重新分摊。可以排查一下", assType, entryId));
                    // The row type has no column for this dimension, so it is skipped; calling set
                    // on an unknown property would fail.
                    continue;
                }
                // If this id is absent from the loaded values, the column is set to null.
                String dimName = dimIdNameMap.get(assId);
                row.set(fieldKey, dimName);
            }
        }
    }

    /**
     * 多F7过滤
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgEdit = this.getControl("q_org");

        // Toolbar clicks reach itemClick only because of this registration.
        this.addItemClickListeners("toolbarap");
        //核算组织f7框
        orgEdit.addBeforeF7SelectListener(evt -> {
            // The cast assumes the organization picker opens a list form.
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();//客户端过滤
        	List<QFilter> qFilters = param.getListFilterParameter().getQFilters();//默认过滤
            // Any default list filter whose string form is exactly "id = -1" is dropped, and all
            // other filters are kept. The remaining organization limit is the one set through
            // setQFilters in afterCreateNewData.
            List<QFilter> collect = qFilters.stream().filter(f-> !"id = -1".equals(f.toString())).collect(Collectors.toList());
            param.getListFilterParameter().setQFilters(collect);
        });
        FilterGrid filterGrid = this.getControl(FILTER_GRID_AP);
        filterGrid.addBeforeF7SelectListener(this::beforeSelect);
    }

    /**
     * Only the card number field is narrowed; F7 pickers for other filter fields keep their
     * default filters.
     */
    private void beforeSelect( BeforeFilterF7SelectEvent evt) {
        List<QFilter> filters = evt.getQfilters();
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject)model.getValue("q_org");
        //卡片编码增加核算组织过滤
        if ("copyrealcard.number".equals(evt.getFieldName())) {
            if (org != null) {
                // The organization filter is added only when one is selected, but the billstatus
                // "C" condition always applies to the card picker.
                filters.add(new QFilter("org", "=", org.getPkValue()));
            }
            filters.add(new QFilter("billstatus", "=", "C"));
        }
    }

    /**
     * 新增数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //隐藏轻分析按钮
        this.getView().setVisible(Boolean.FALSE, new String[]{"qinganalysisap"});

        Long curLoginOrg = RequestContext.get().getOrgId();//登录用户的组织

        //核算组织权限控制
        String pageId = this.getView().getPageId();
        String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
        // The view permission is checked for this app and report entity, so the set of
        // organizations can differ between apps.
        HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), appId, this.getView().getEntityId(), PermissonType.VIEW.getPermId());
        List<Long> orgIds = permOrgRs.getHasPermOrgs();
        Set<Long> ids = new HashSet<>();
        BasedataEdit orgBd = this.getControl("q_org");
        List<QFilter> list = new ArrayList<>();
        //没有任何有权限的组织
        if (orgIds.isEmpty() && !permOrgRs.hasAllOrgPerm()) {
            list.add(new QFilter("id", "in", new ArrayList<>()));
            orgBd.setQFilters(list);
            this.getView().showTipNotification(ResManager.loadKDString("未找到有权限的核算组织。", "FaDepreciationAssignPlugin_0", "fi-fa-report", new Object[0]));
            return;
        }
        //拥有全部权限
        if (permOrgRs.hasAllOrgPerm()) {
            // A user with all-organization rights gets every book that has an organization, a
            // start period and a current period. Depreciation use is not checked in this branch.
            DynamicObject[] assetBooks = BusinessDataServiceHelper.load("fa_assetbook"
                    , "org,startperiod,curperiod", null);
            for (DynamicObject assetBook : assetBooks) {
                if ((assetBook.getDynamicObject("org") != null) && (assetBook.getDynamicObject("startperiod")) != null && (assetBook.getDynamicObject("curperiod") != null)) {
                    ids.add((Long) (assetBook.getDynamicObject("org").getPkValue()));
                }
            }
            // This early return keeps the all-rights branch from continuing with an empty set. The
            // check below covers the permitted-organization branch.
            if (ids.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("未找到有折旧用途的核算组织。", "FaDepreciationAssignPlugin_1", "fi-fa-report", new Object[0]));
                return;
            }
        } else {
            //获取拥有资产台账（折旧用途）的组织
            DynamicObject[] assetBooks = BusinessDataServiceHelper.load("fa_assetbook"
                    , "id,org,startperiod,depreuse,curperiod", new QFilter[]{new QFilter("org", "in", orgIds)});
            for (DynamicObject assetBook : assetBooks) {
                if ((assetBook.getDynamicObject("depreuse") != null) && (assetBook.getDynamicObject("startperiod")) != null && (assetBook.getDynamicObject("curperiod") != null) && (assetBook.getDynamicObject("org") != null)) {
                    ids.add((Long) (assetBook.getDynamicObject("org").getPkValue()));
                }
            }
        }
        if (ids.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到有折旧用途的核算组织。", "FaDepreciationAssignPlugin_1", "fi-fa-report", new Object[0]));
            return;
        }
        list.add(new QFilter("id", "in", ids));
        orgBd.setQFilters(list);
        // The login organization is kept when it qualifies; otherwise the first element in the
        // set's iteration order is taken, which is not a fixed choice.
        if (!ids.contains(curLoginOrg)) {
            curLoginOrg = new ArrayList<>(ids).get(0);
        }
        //设置组织
        this.getModel().setValue("q_org", curLoginOrg);
        //获取赋值过后的当前账簿
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingle("fa_assetbook", "id,org,startperiod,depreuse,curperiod", new QFilter[]{new QFilter("org", "in", curLoginOrg)});
        //设置折旧用途
        this.getModel().setValue("depreuse", assetBook.getDynamicObject("depreuse").getPkValue());
        //设置起始结束默认期间
        changeFilterPanel(assetBook);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterCondition = queryParam.getFilter();//获取当前过滤面板保存后的数据包装实体
        IFormView view = this.getView();
        //增加customParam值，用于其他插件处理
        Map<String, Object> customParam = queryParam.getCustomParam();
        String pageId = view.getPageId();
        customParam.put("pageId", pageId);

        IAppCache appCache = AppCache.get("fa");
        // The cache key starts with the page id, so clearing it affects only this page's stored
        // total, and it is cleared before any check can reject the query.
        appCache.remove(pageId + "fa_rpt_depre_assgin.totalAmount");//删除本次的汇总数据
        // The checks run in a fixed order and stop at the first missing value, so the user sees
        // one message at a time.
        if (filterCondition.getDynamicObject("q_org") == null) {
            view.showTipNotification(ResManager.loadKDString("请选择核算组织。", "FaDepreciationAssignPlugin_2", "fi-fa-report", new Object[0]));
            return false;
        }
        if (filterCondition.getDynamicObject("depreuse") == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择折旧用途。", "FaDepreciationAssignPlugin_3", "fi-fa-report", new Object[0]));
            return false;
        }
        if (filterCondition.getDynamicObject("period_start") == null) {
            view.showTipNotification(ResManager.loadKDString("请选择起始期间。", "FaDepreciationAssignPlugin_4", "fi-fa-report", new Object[0]));
            return false;
        }
        if (filterCondition.getDynamicObject("period_end") == null) {
            view.showTipNotification(ResManager.loadKDString("请选择结束期间。", "FaDepreciationAssignPlugin_5", "fi-fa-report", new Object[0]));
            return false;
        }
        // The book lookup reads the model rather than the filter snapshot; the two are assumed to
        // agree at query time.
        DynamicObject org = (DynamicObject) this.getModel().getValue("q_org");
        DynamicObject depreuse = (DynamicObject) this.getModel().getValue("depreuse");
        QFilter forg = new QFilter("org", "=", Long.parseLong(String.valueOf(org.getPkValue())));
        QFilter fdepreuse = new QFilter("depreuse", "=", Long.parseLong(String.valueOf(depreuse.getPkValue())));
        //根据核算组织、折旧用途找到对应的账簿信息
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook", "id", new QFilter[]{forg, fdepreuse});
        if (assetBook == null) {
            view.showTipNotification(ResManager.loadKDString("该资产账簿不存在。", "FaDepreciationAssignPlugin_6", "fi-fa-report", new Object[0]));
            return false;
        }
        DynamicObject periodStart = filterCondition.getDynamicObject("period_start");
        DynamicObject periodEnd = filterCondition.getDynamicObject("period_end");
        // compare2period returning 1 is taken to mean that the start period is after the end
        // period, and the query is rejected.
        if (periodStart != null && periodEnd != null && FaPeriodUtils.compare2period((Long) periodStart.getPkValue(), (Long) periodEnd.getPkValue()) == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("查询的开始期间晚于查询的结束期间，请重新选择。", "FaDepreciationAssignPlugin_7", "fi-fa-report", new Object[0]));
            return false;
        }

        // All local checks pass before the base class check runs; its result becomes the final
        // answer.
        return super.verifyQuery(queryParam);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each branch handles one filter field, and any other property change is ignored.
        String propName = e.getProperty().getName();//属性标识获取
        IDataModel model = this.getModel();
        if (propName.equals("q_org")) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("q_org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "FaDepreciationAssignPlugin_8", "fi-fa-report", new Object[0]));
                return;
            }
            QFilter forg = new QFilter("org", "=", Long.parseLong(String.valueOf(org.getPkValue())));
            //根据核算组织找到对应的账簿信息
            DynamicObject assetBook = BusinessDataServiceHelper.loadSingle("fa_assetbook", "id,org,startperiod,depreuse,curperiod", new QFilter[]{forg});
            changeFilterPanel(assetBook);
        } else if (propName.equals("depreuse")) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("q_org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "FaDepreciationAssignPlugin_8", "fi-fa-report", new Object[0]));
                return;
            }
            DynamicObject depreuse = (DynamicObject) this.getModel().getValue("depreuse");
            if (depreuse == null) {
                this.getView().showTipNotification(ResManager.loadKDString("折旧用途不能为空。", "FaDepreciationAssignPlugin_9", "fi-fa-report", new Object[0]));
                return;
            }
            QFilter forg = new QFilter("org", "=", Long.parseLong(String.valueOf(org.getPkValue())));
            QFilter fdepreuse = new QFilter("depreuse", "=", Long.parseLong(String.valueOf(depreuse.getPkValue())));
            //根据核算组织、折旧用途找到对应的账簿信息
            DynamicObject assetBook = BusinessDataServiceHelper.loadSingle("fa_assetbook", "id,org,startperiod,depreuse,curperiod", new QFilter[]{forg, fdepreuse});
            changeFilterPanel(assetBook);
        } else if (propName.equals("period_start")) {
            DynamicObject startPeriod = (DynamicObject) model.getValue("period_start");
            DynamicObject endPeriod = (DynamicObject) model.getValue("period_end");
            if (startPeriod == null || endPeriod == null) {
                return;
            }
            // When the start moves past the end, the end is pulled up to the start. For example,
            // start 2024-06 with end 2024-03 sets end to 2024-06.
            if (FaPeriodUtils.compare2period((Long) startPeriod.getPkValue(), (Long) endPeriod.getPkValue()) == 1) {
                model.setValue("period_end", startPeriod.getPkValue());
            }
        } else if (propName.equals("period_end")) {
            DynamicObject startPeriod = (DynamicObject) model.getValue("period_start");
            DynamicObject endPeriod = (DynamicObject) model.getValue("period_end");
            if (startPeriod == null || endPeriod == null) {
                return;
            }
            // This mirrors the start branch: an end set before the start pulls the start back to
            // the end, so the pair always stays ordered.
            if (FaPeriodUtils.compare2period((Long) startPeriod.getPkValue(), (Long) endPeriod.getPkValue()) == 1) {
                model.setValue("period_start", endPeriod.getPkValue());
            }
        }
    }

    /**
     * Resets the filter panel from one book: it limits both period pickers, defaults both periods
     * and the depreciation use, and sets whether the use field is shown. A null book only shows a
     * notice and leaves the panel as it was.
     */
    private void changeFilterPanel(DynamicObject assetbook) {
        IDataModel model = this.getModel();
        if (assetbook == null) {
            this.getView().showTipNotification(ResManager.loadKDString("该资产账簿不存在。", "FaDepreciationAssignPlugin_6", "fi-fa-report", new Object[0]));
            return;
        }
        DynamicObject enablePeriod = assetbook.getDynamicObject("startperiod");
        DynamicObject currentPeriod = assetbook.getDynamicObject("curperiod");
        if (enablePeriod != null && enablePeriod.getPkValue() != null) {
            // The current period is read without a null check, so this branch expects a book that
            // has both its start and its current period.
            Long currentPeriodPk = Long.valueOf(currentPeriod.getPkValue().toString());
            //获取启用期间 - 当前期间范围内的所有期间
            List<Long> periodIds = FaPeriodUtils.getPeriodIdByRange(Long.parseLong(enablePeriod.getPkValue().toString()), currentPeriodPk);
            BasedataEdit start = this.getControl("period_start");
            BasedataEdit end = this.getControl("period_end");
            start.setQFilter(new QFilter("id", "in", periodIds));
            end.setQFilter(new QFilter("id", "in", periodIds));
            // Both periods default to the current period, so the default query covers one period
            // only.
            model.setValue("period_start", currentPeriodPk);
            model.setValue("period_end", currentPeriodPk);
            //设置折旧用途
            this.getModel().setValue("depreuse", assetbook.getDynamicObject("depreuse").getPkValue());

            DynamicObject org = assetbook.getDynamicObject("org");
            DynamicObject[] depreUses = BusinessDataServiceHelper.load("fa_assetbook", "depreuse", new QFilter[]{new QFilter("org", "=", Long.parseLong(String.valueOf(org.getPkValue())))});
            // The depreciation use field is hidden only when the organization has exactly one
            // book, because no other choice exists; zero or several books leave it shown.
            this.getView().setVisible(depreUses.length != 1, new String[]{"depreuse"});
            return;
        }
        this.getView().showTipNotification(ResManager.loadKDString("该资产账簿未设置启用期间。", "FaDepreciationAssignPlugin_10", "fi-fa-report", new Object[0]));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        // Other toolbar items fall through with no action.
        if ("tool_qing".equals(itemKey)) {
            IReportView view = this.getView();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fa_qing_assgin");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The query parameter and the grid columns are sent as Base64 strings under the keys
            // "queryparam" and "columns", so the opened form works on the same query and column
            // layout.
            showParameter.setCustomParam("queryparam", SerializationUtils.serializeToBase64(this.getQueryParam()));

            ReportList reportList = this.getControl("reportlistap");
            List<AbstractReportColumn> columns = reportList.getColumns();
            showParameter.setCustomParam("columns", SerializationUtils.serializeToBase64(columns));
            view.showForm(showParameter);
        }
    }

    /**
     * Rows with no card are summary rows. Only those with summarytype "1" get the localized total
     * label, and other cardless rows are left unchanged.
     */
    private void fillRealCardInfo(DynamicObject row) {
        DynamicObject realCard = row.getDynamicObject("realcard");
        if (realCard == null) {
            String sumFlag = row.getString("summarytype");
            if ("1".equals(sumFlag)) {
                row.set("realnumber", ResManager.loadKDString("合计", "FaDepreciationAssignPlugin_11", "fi-fa-report", new Object[0]));
            }
            return;
        }
        // Category, using department, bill number, card number and name are copied from the linked
        // card, since the allocation data does not carry them.
        row.set("assetcat", realCard.getDynamicObject("assetcat"));
        row.set("headusedept", realCard.getDynamicObject("headusedept"));
        row.set("billno", realCard.getString("billno"));
        row.set("realnumber", realCard.getString("number"));
        row.set("realcardname", realCard.getString("assetname"));
    }

    //查询分摊维度信息，key：折旧汇总明细分录id，value：维度类型->维度id
    private Map<Long, Map<String, String>> queryDimInfoMap(DynamicObjectCollection rowData) {
        // Entry ids that have no detail subentries get no map entry, which processRowData treats
        // as a summary node.
        Map<Long, Map<String, String>> result = new HashMap<>(200, 1);
        if (rowData == null || rowData.isEmpty()) {
            return result;
        }
        // The list is typed as Object to match what appendIn takes.
        List<Object> entryIds = rowData.stream().map(v -> v.getLong("entryid")).collect(Collectors.toList());
        if (entryIds.isEmpty()) {
            return result;
        }
        //查询分摊明细表
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fentryid, fasstype, fassid from t_fa_depredetailsubentry where ");
        // appendIn turns the id list into a parameterized IN condition, so there is one round trip
        // per page.
        sql.appendIn("fentryid", entryIds);

        try (DataSet subEntry = DB.queryDataSet("FaDepreciationAssignPlugin.queryDimInfoMap", DBRoute.of("fa"), sql)) {
            for (Row row : subEntry) {
                Long entryId = row.getLong("fentryid");
                String assType = row.getString("fasstype");
                String assId = row.getString("fassid");
                // If an entry has two subentries of the same dimension type, the later row read
                // replaces the earlier id.
                Map<String, String> dimInfoMap = result.computeIfAbsent(entryId, v -> new HashMap<>(8));
                dimInfoMap.put(assType, assId);
            }
        }
        return result;
    }

    /**
     * Resolves dimension value ids to display text in two passes: types that match an entity id in
     * bos_entityobject are loaded from that entity, and all other types are treated as assistant
     * data group ids. The text form comes from asstshowtype, where "1" gives the number, "2" gives
     * "number,name" (for example "A01,Beijing"), and any other value gives the name.
     */
    private HashMap<String, HashMap<String, String>> getDimValues(Map<Long, Map<String, String>> dimInfoMap) {
        FilterInfo filterCondition = this.getQueryParam().getFilter();
        String showType = "";
        // A null show type is left as the empty string, which falls to the default case and shows
        // the name.
        if(null != filterCondition.getFilterItem("asstshowtype").getValue()){
            showType = filterCondition.getFilterItem("asstshowtype").getValue().toString();//显示类型
        }
        String switchShowType = showType;

        //先按照维度类型，各自过滤需要的数据
        String selectProps;
        switch (showType){
            case "1":
                selectProps = "id,number";
                break;
            case "2":
                selectProps = "id,number,name";
                break;
            default:
                selectProps = "id,name";
                break;
        }
        Map<String, List<Long>> assTypeMap = new HashMap<>(8);
        for (Map<String, String> map : dimInfoMap.values()) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String assType = entry.getKey();
                // Ids are collected per type across all entries, so each type is queried once per
                // page. The parse expects numeric ids and throws NumberFormatException otherwise.
                List<Long> assValueList = assTypeMap.computeIfAbsent(assType, v -> new ArrayList<>());
                assValueList.add(Long.parseLong(entry.getValue()));
            }
        }
        Set<String> assTypeSet = assTypeMap.keySet();

        LinkedList<String> baseDimIds = new LinkedList<>();
        //依次查找
        DynamicObject[] basDimNames = BusinessDataServiceHelper.load("bos_entityobject", selectProps, new QFilter[]{new QFilter("id", "in", assTypeSet.toArray(new String[]{}))});
        for (DynamicObject dimName : basDimNames) {
            baseDimIds.add(dimName.getString("id"));
        }
        //维度id-id-name值
        HashMap<String, HashMap<String, String>> dimValues = new HashMap<>(8);
        //直接根据实体标识查询相关的值
        baseDimIds.forEach(entityName -> {
            if (StringUtils.isEmpty(entityName)) {
                return;
            }
            //如果是预置维度，查询相应表的name，预置维度id类型为：long
            QFilter filter = new QFilter("id", "in", assTypeMap.get(entityName));
            // Each matched entity is loaded from cache, filtered to only the ids found on this
            // page.
            Map<Object, DynamicObject> baseNameMap = BusinessDataServiceHelper.loadFromCache(entityName, selectProps, filter.toArray());
            Collection<DynamicObject> baseNames = baseNameMap.values();
            for (DynamicObject baseName : baseNames) {
                HashMap<String, String> baseValues1 = dimValues.computeIfAbsent(entityName, k -> new HashMap<>(8));
                switch (switchShowType){
                    case "1":
                        baseValues1.put(baseName.getString("id"), baseName.getString("number"));
                        break;
                    case "2":
                        baseValues1.put(baseName.getString("id"), baseName.getString("number") + "," + baseName.getLocaleString("name").toString());
                        break;
                    default:
                        baseValues1.put(baseName.getString("id"), baseName.getLocaleString("name").toString());
                        break;
                }
            }
        });

        //查找bos_assistantdata_detail表的name
        assTypeSet.removeAll(baseDimIds);
        Set<Long> groupIds = new HashSet<>(assTypeSet.size(), 1);
        for (String assType : assTypeSet) {
            // Empty or literal "null" type strings are skipped because they cannot be parsed as
            // long.
            if (StringUtils.isEmpty(assType) || "null".equals(assType)) {
                continue;//避免Long.parseLong抛出异常
            }
            groupIds.add(Long.parseLong(assType));
        }
        // The group field is added to the selected fields because the results are grouped under
        // their group id, which matches the type key used in processRowData.
        Map<Object, DynamicObject> assDimNameMap = BusinessDataServiceHelper.loadFromCache("bos_assistantdata_detail", selectProps + ",group", new QFilter[]{new QFilter("group", "in", groupIds)});
        Collection<DynamicObject> assDimNames = assDimNameMap.values();
        for (DynamicObject assDimName : assDimNames) {
            DynamicObject group = assDimName.getDynamicObject("group");
            String groupId = group.getString("id");
            HashMap<String, String> baseValues = dimValues.computeIfAbsent(groupId, k -> new HashMap<>(8));
            switch (showType){
                case "1":
                    baseValues.put(assDimName.getString("id"), assDimName.getString("number"));
                    break;
                case "2":
                    baseValues.put(assDimName.getString("id"), assDimName.getString("number") + "," + assDimName.getLocaleString("name").toString());
                    break;
                default:
                    baseValues.put(assDimName.getString("id"), assDimName.getLocaleString("name").toString());
                    break;
            }
        }
        return dimValues;
    }
}

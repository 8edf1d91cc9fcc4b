/*
 * Drives the filter panel, query checks and row links of a fixed-asset record report. When the
 * report opens, it limits the org picker to permitted orgs whose asset books carry start and
 * current periods, picks one default org, and fills the period and depreciation-use fields for it.
 * Later edits to org, depreciation use or periods re-derive those defaults and the periods that
 * can be picked. The page-cache key "orgchange" is set while changeFilterPanel writes depreuse, so
 * the depreuse branch of propertyChanged skips its reload for that write. verifyQuery gates each
 * query, processRowData blanks the category on type-1 rows, and toolbar and hyperlink clicks open
 * an analysis form or vouchers.
 */
package kd.fi.fa.report.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.PermissonType;
import kd.fi.fa.report.AbstractFaRptFormPlugin;

/**
 * 资产记录报表
 */
public class FaAssetRecordPlugin extends AbstractFaRptFormPlugin implements HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(FaBlocListPlugin.class);

    /**
     * Delegates to setFilterFields, so the filter grid's field list is rebuilt on every data bind.
     */
    @Override
    public void beforeBindData(final EventObject e) {
        /**
         * 设置选择过滤的字段；其余显示字段在自定义参数中，filterFiledSet只放置固定字段。
         * 后期如果加了字段在这里加上就可以了。
         */
        setFilterFields();
    }

    /**
     * Builds the filter grid's field list on fa_card_fin from three fixed field keys plus every
     * comma-separated key found in custom parameters whose key contains "filtergridap". For
     * example, a parameter value "a, b" adds "a" and "b". The set drops duplicates, so the final
     * order follows HashSet iteration, not insertion order.
     */
    private void setFilterFields() {
        FilterGrid filterGrid = this.getControl("filtergridap");
        filterGrid.setEntityNumber("fa_card_fin");
        // 过滤显示的列，
        Set<String> filterFiledSet = new HashSet<>();
        filterFiledSet.add("realcard.originmethod.name");
        filterFiledSet.add("number");
        filterFiledSet.add("realcard.assetname");

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        final String keyLike = "filtergridap";
        Set<String> mapValueSet = this.getMapValueSetByLikeKey(customParams, keyLike);
        // 从自定义参数中取值。
        if (mapValueSet.size() > 0) {
            for (String value : mapValueSet) {
                // Each piece is trimmed, so spaces after commas in the parameter value do not end
                // up in the field key.
                Arrays.stream(value.split(",")).forEach(v -> filterFiledSet.add(v.trim()));
            }
        }
        filterGrid.setFilterFieldKeys(new ArrayList<>(filterFiledSet));
    }

    /**
     * Returns an empty immutable set for a null or empty map. Otherwise it collects the value of
     * each entry whose key contains keyLike anywhere, so both "filtergridap_1" and "xfiltergridap"
     * match. A value that is not a String makes the cast throw ClassCastException.
     */
    private Set<String> getMapValueSetByLikeKey(Map<String, Object> map, String keyLike) {
        // 提取map中key包含keyLike字符串的value，放入Set中
        if (map == null || map.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> set = new HashSet<>();
        for (Map.Entry<String, Object> entity : map.entrySet()) {
            if (entity.getKey().contains(keyLike)) {
                // 这里要自己强转类型
                set.add((String) entity.getValue());
            }
        }
        return set;
    }

    /**
     * Wires toolbar item clicks to itemClick, filter-grid lookups to beforeFilterF7SelectEvent,
     * and report-list hyperlink cells to hyperLinkClick. The base class registration runs first.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        // 控制选择项目的范围
        FilterGrid filterGrid = this.getControl("filtergridap");
        filterGrid.addBeforeF7SelectListener(this::beforeFilterF7SelectEvent);

        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    /**
     * Narrows only the asset-name lookup in the filter grid, and leaves every other filter field's
     * lookup unchanged. Each selected org row gives its org id through the fbasedataid_id
     * property.
     */
    private void beforeFilterF7SelectEvent(BeforeFilterF7SelectEvent evt) {
        DynamicObjectCollection orgDynObjList =
            (DynamicObjectCollection) this.getModel().getValue("q_org");
        Set<Long> orgIdSet = new HashSet<>(orgDynObjList.size());
        for (DynamicObject orgDynObj : orgDynObjList) {
            // 核算单位 改成id
            Long orgId = orgDynObj.getLong("fbasedataid_id");
            orgIdSet.add(orgId);
        }
        final List<QFilter> filters = evt.getQfilters();
        final String fieldName = evt.getFieldName();
        if (fieldName.equals("realcard.assetname")) {

            // Looks up ids of fa_card_real records that belong to any selected org. An id-in
            // filter on those ids is then appended to the event's own filter list, which is
            // changed in place.
            DynamicObjectCollection faCardRealDynObjList = QueryServiceHelper.query("fa_card_real", "id",
                new QFilter[] {new QFilter("org", "in", orgIdSet)});
            Set<Long> realCardIdSet =
                faCardRealDynObjList.stream().map(dynamicObject -> dynamicObject.getLong("id"))
                    .collect(Collectors.toSet());

            filters.add(new QFilter("id", QCP.in, realCardIdSet));
        }
    }

    /**
     * Clears assetcat on each row whose trimmed rowtype equals "1", and leaves all other rows
     * exactly as the query returned them.
     */
    @Override
    public void processRowData(final String gridPK, final DynamicObjectCollection rowData,
        final ReportQueryParam queryParam) {
        for (DynamicObject row : rowData) {
            if ("1".equals(row.getString("rowtype").trim())) {
                row.set("assetcat", "");
            }
        }
    }

    /**
     * Runs the checks in a fixed order, and the first failure shows a tip and returns false. The
     * order is: an org is selected, a start period is set, an end period is set, a depreciation
     * use is set, at least one asset book matches the orgs and that use, all such books share one
     * period type, and the start period id is not above the end period id.
     */
    @Override
    public boolean verifyQuery(final ReportQueryParam queryParam) {
        // 折旧用途，期间，期间类型 不为空
        FilterInfo filterCondition = queryParam.getFilter();
        IFormView view = this.getView();
        DynamicObjectCollection orgs = filterCondition.getDynamicObjectCollection("q_org");
        if (orgs != null && orgs.size() > 0) {
            // Org ids come straight from each selected row's primary key value and feed the
            // asset-book filter below.
            List<Object> orgIds = new LinkedList<>();
            for (DynamicObject org : orgs) {
                orgIds.add(org.getPkValue());
            }

            // 开始期间
            if (filterCondition.getFilterItem("period_start").getValue() == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("未选择开始期间。", "FaAssetRecordPlugin_1", "fi-fa-report", new Object[0]));
                return false;
            }
            // 结束期间
            if (filterCondition.getFilterItem("period_end").getValue() == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("未选择结束期间。", "FaAssetRecordPlugin_2", "fi-fa-report", new Object[0]));
                return false;
            }
            // 选择的核算组织是否有相应的折旧用途。
            // 折旧用途
            if (filterCondition.getDynamicObject("depreuse") == null) {
                view.showTipNotification(
                    ResManager.loadKDString("请先选择折旧用途。", "FaAssetRecordPlugin_3", "fi-fa-report", new Object[0]));
                return false;
            }
            // Books must match any selected org and exactly the chosen depreciation use, and only
            // their periodtype is loaded.
            QFilter qorg = new QFilter("org", QCP.in, orgIds);
            QFilter qdepreUse = new QFilter("depreuse", QCP.equals, filterCondition.getDynamicObject("depreuse").getPkValue());
            DynamicObject[] assetBookDynObjArray =
                BusinessDataServiceHelper.load("fa_assetbook", "periodtype", new QFilter[] {qorg, qdepreUse});

            if (assetBookDynObjArray == null || assetBookDynObjArray.length == 0) {
                view.showTipNotification(
                    ResManager.loadKDString("不存在此资产账簿。", "FaAssetRecordPlugin_4", "fi-fa-report", new Object[0]));

                return false;
            } else {
                // The set collapses equal period types. For example, three books on the same
                // period type give size 1 and pass, while books on two different types give size 2
                // and block the query.
                Set<Long> periodTypeId = new HashSet<>(assetBookDynObjArray.length);
                for (DynamicObject assetBookDynObj : assetBookDynObjArray) {
                    DynamicObject dynamicObject = assetBookDynObj.getDynamicObject("periodtype");
                    periodTypeId.add((Long)dynamicObject.getPkValue());
                }
                if (periodTypeId.size() > 1){   // 如果选中的折旧用途的会计期间类型不一致时，不允许查询。
                    view.showTipNotification(
                        ResManager.loadKDString("查询失败，会计期间类型不一致。", "FaAssetRecordPlugin_5", "fi-fa-report",
                            new Object[0]));
                    return Boolean.FALSE;
                }
            }

            // 判断结束期间是否在开始期间之前
            DynamicObject periodStart = filterCondition.getDynamicObject("period_start");
            DynamicObject periodEnd = filterCondition.getDynamicObject("period_end");
            if (periodStart != null && periodEnd != null) {
                // Period order is judged purely by comparing id values. For example, start id 12
                // and end id 10 fail this check.
                if (periodStart.getLong("id") > periodEnd.getLong("id")) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("查询的开始期间晚于查询的结束期间，请重新选择。",
                            "FaAssetRecordPlugin_6", "fi-fa-report", new Object[0]));
                    return false;
                }
            }

            return true;
        } else {
            view.showTipNotification(
                ResManager.loadKDString("请先选择核算组织。", "FaAssetRecordPlugin_0", "fi-fa-report", new Object[0]));
            return false;
        }
    }

    /**
     * Runs when the report opens. It asks the permission service which orgs the user may view for
     * this app and form, then keeps only orgs with suitable asset books. It restricts q_org to
     * those orgs, selects one default org, and builds the period and depreciation-use panel for
     * that org.
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        Long curLoginOrg = RequestContext.get().getOrgId();

        // 核算组织带权限，默认当前登录组织
        String pageId = this.getView().getPageId();
        // The app id comes from the form show parameter stored in the session for this page, not
        // from the view itself.
        FormShowParameter formShowParameter = SessionManager.getCurrent().getFormShowParameter(pageId);
        String appId = formShowParameter.getAppId();

        HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), appId,
            this.getView().getEntityId(), PermissonType.VIEW.getPermId());
        // 获取已分配数据权限的组织
        List<Long> orgIds = permOrgRs.getHasPermOrgs();
        // 根据权限设置核算组织
        Set<Long> ids = new HashSet<>();

        // 获取核算单位字段，进行过滤
        BasedataEdit orgBd = this.getControl("q_org");
        List<QFilter> list = new ArrayList<>();

        // When there are no permitted orgs and no all-org permission, the picker gets an empty
        // id-in filter and the method stops. No default org, periods or depreciation use are set
        // in that case.
        if (orgIds.isEmpty() && !permOrgRs.hasAllOrgPerm()) {
            list.add(new QFilter("id", "in", new ArrayList<>()));
            orgBd.setQFilters(list);
            this.getView().showTipNotification(
                ResManager.loadKDString("未找到有权限的核算组织。", "FaAssetRecordPlugin_7", "fi-fa-report", new Object[0]));
            return;
        }

        // With all-org permission, every asset book is loaded without a filter. An org qualifies
        // when its book has an org, a start period and a current period; depreuse is not tested in
        // this branch.
        if (permOrgRs.hasAllOrgPerm()) {
            // 若拥有全部权限
            DynamicObject[] assetBooks = BusinessDataServiceHelper.load("fa_assetbook",
                "org,startperiod,curperiod", null);
            for (DynamicObject assetBook : assetBooks) {
                if (assetBook.getDynamicObject("org") != null
                    && assetBook.getDynamicObject("startperiod") != null
                    && assetBook.getDynamicObject("curperiod") != null) {
                    ids.add((Long)assetBook.getDynamicObject("org").getPkValue());
                }
            }
            if (ids.size() == 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("未找到有折旧用途的核算组织。", "FaAssetRecordPlugin_8", "fi-fa-report", new Object[0]));
            }
        } else {
            // 有部分权限 或 只有一个核算组织，且该核算组织有折旧用途，需要有资产账簿数据。

            DynamicObject[] assetBooks = BusinessDataServiceHelper.load("fa_assetbook",
                "id,org,startperiod,depreuse,curperiod", new QFilter[] {new QFilter("org", "in", orgIds)});
            for (final DynamicObject assetBook : assetBooks) {
                if (assetBook.getDynamicObject("depreuse") != null
                    && assetBook.getDynamicObject("startperiod") != null
                    && assetBook.getDynamicObject("curperiod") != null) {
                    ids.add((Long)assetBook.getDynamicObject("org").getPkValue());
                }
            }
        }

        if (ids.size() == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("未找到有折旧用途的核算组织。", "FaAssetRecordPlugin_8", "fi-fa-report", new Object[0]));
            return;
        }

        // 添加核算组织过滤
        list.add(new QFilter("id", "in", ids));
        orgBd.setQFilters(list);

        // 当前登录组织有权限，默认显示在核算单位上。
        if (!ids.contains(curLoginOrg)) {
            curLoginOrg = new ArrayList<>(ids).get(0);
        }

        this.getModel().setValue("q_org", new Long[] {curLoginOrg});

        // Books are loaded for the chosen default org only, so the initial period window and
        // depreciation use reflect that single org.
        DynamicObject[] assetBook = BusinessDataServiceHelper.load("fa_assetbook",
            "id,org,startperiod,depreuse,curperiod", new QFilter[] {new QFilter("org", "in", curLoginOrg)});
        this.getModel().setValue("q_org", new Long[] {curLoginOrg});
        /*
         * 为了在资产组织修改时能改变过滤面板，需要调用changeFilterPanel，这里是为了能在第一次进入初始化时有过滤面板。
         */
        changeFilterPanel(assetBook);
    }

    /**
     * Handles four filter fields. An org change rebuilds the panel through orgChangeFilterPanel,
     * which merges the period windows of all selected orgs. A depreciation-use change reloads the
     * books for the orgs and that use and calls changeFilterPanel. A change to either period keeps
     * start no later than end by moving the other period.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        if (propName.equals("q_org")) {
            DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue("q_org");
            if (orgs == null || orgs.size() <= 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("核算组织不能为空。", "FaAssetRecordPlugin_9", "fi-fa-report", new Object[0]));
                return;
            }
            List<Object> orgIds = new LinkedList<>();
            for (DynamicObject org : orgs) {
                // Each multi-select row holds the org object under fbasedataid, and its primary
                // key is the org id.
                orgIds.add(org.getDynamicObject("fbasedataid").getPkValue());
            }
            QFilter forg = new QFilter("org", QCP.in, orgIds);
            // ismainbook is loaded here because orgChangeFilterPanel uses it to choose a default
            // depreciation use.
            DynamicObject[] assetBook = BusinessDataServiceHelper.load("fa_assetbook",
                "id,org,startperiod,depreuse,curperiod, ismainbook", new QFilter[] {forg});

            orgChangeFilterPanel(assetBook);
        } else if (propName.equals("depreuse")
            && null == this.getPageCache().get("orgchange")) // 折旧用途改变时，其他过滤条件都改变。
        {
            DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue("q_org");
            if (orgs == null || orgs.size() <= 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("核算组织不能为空。", "FaAssetRecordPlugin_9", "fi-fa-report", new Object[0]));
                return;
            }
            DynamicObject depreuse = (DynamicObject) model.getValue("depreuse");
            if (depreuse == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("折旧用途不能为空。", "FaAssetRecordPlugin_10", "fi-fa-report", new Object[0]));
                return;
            }
            List<Object> orgIds = new LinkedList<>();
            for (DynamicObject org : orgs) {
                orgIds.add(org.getDynamicObject("fbasedataid").getPkValue());
            }
            QFilter forg = new QFilter("org", QCP.in, orgIds);
            QFilter fdepreuse = new QFilter("depreuse", QCP.equals, depreuse.getPkValue());
            DynamicObject[] assetBook = BusinessDataServiceHelper.load("fa_assetbook",
                "id,org,startperiod,depreuse,curperiod", new QFilter[] {forg, fdepreuse});
            changeFilterPanel(assetBook);
        } else if (propName.equals("period_start")) {
            // 判断开始期间是否在结束期间之后
            DynamicObject startPeriod = (DynamicObject) model.getValue("period_start");
            DynamicObject endPeriod = (DynamicObject) model.getValue("period_end");

            if (startPeriod == null || endPeriod == null) {
                return;
            }

            // Example: start id 12 and end id 10 sets the end period to 12, so both fields then
            // hold the same period.
            if (startPeriod.getLong("id") > endPeriod.getLong("id")) {
                model.setValue("period_end", startPeriod.getPkValue());
            }
        } else if (propName.equals("period_end")) {
            // 判断结束期间是否在开始期间之前
            DynamicObject startPeriod = (DynamicObject) model.getValue("period_start");
            DynamicObject endPeriod = (DynamicObject) model.getValue("period_end");

            if (startPeriod == null || endPeriod == null) {
                return;
            }

            // Example: start id 15 and end id 9 sets the start period to 9, the mirror of the
            // start-period branch.
            if (startPeriod.getLong("id") > endPeriod.getLong("id")) {
                model.setValue("period_start", endPeriod.getPkValue());
            }
        }
    }

    /**
     * For each book, it adds every period id from the book's start period to its current period
     * into the allowed set. It also sets both period fields to the book's current period and sets
     * depreuse to the book's use, so with several books the last book's values remain. A book
     * without a start period clears both periods, blocks both pickers and returns before the
     * visibility and range are set.
     */
    private void changeFilterPanel(final DynamicObject[] assetbook) {
        IDataModel model = this.getModel();
        if (assetbook == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("该资产账簿不存在。", "FaAssetRecordPlugin_11", "fi-fa-report", new Object[0]));
            return;
        }

        BasedataEdit start = this.getControl("period_start");
        BasedataEdit end = this.getControl("period_end");
        Set<Long> periodIdSet = new HashSet<>(1);
        // 按组织收集全部折旧用途，用于判断过滤面板是否显示折旧用途。
        Set<Long> orgIds = Arrays.stream(assetbook).map(x -> x.getLong("org.id")).collect(Collectors.toSet());
        DynamicObject[] books = BusinessDataServiceHelper.load("fa_assetbook", "org,depreuse",
            new QFilter[] {new QFilter("org", QCP.in, orgIds)});
        Map<Long, Set<Long>> depreUseMap = new HashMap<>();
        for (DynamicObject book : books) {
            depreUseMap.computeIfAbsent(book.getLong("org.id"), k -> new HashSet<>())
                .add(book.getLong("depreuse.id"));
        }
        Set<Long> depreUseSet = new HashSet<>(1);
        for (DynamicObject book : assetbook) {
            DynamicObject enablePeriod = book.getDynamicObject("startperiod");
            if (enablePeriod == null) {
                start.setQFilter(new QFilter("id", QCP.equals, null));
                end.setQFilter(new QFilter("id", QCP.equals, null));
                model.setValue("period_start", null);
                model.setValue("period_end", null);
                this.getView().showTipNotification(
                    ResManager.loadKDString("该资产账簿未设置启用期间。", "FaAssetRecordPlugin_12", "fi-fa-report", new Object[0]));
                return;
            }

            DynamicObject currentPeriod = book.getDynamicObject("curperiod");
            long currentPeriodPk = (long) currentPeriod.getPkValue();
            // FaPeriodUtils.getPeriodIdByRange returns the ids from the enable period to the
            // current period. Their union across books becomes the only choices offered by both
            // period pickers.
            List<Long> periodIds = FaPeriodUtils.getPeriodIdByRange((long) enablePeriod.getPkValue(),
                currentPeriodPk);
            periodIdSet.addAll(periodIds);

            model.setValue("period_start", currentPeriodPk);
            model.setValue("period_end", currentPeriodPk);
            // The orgchange key is put before depreuse is written and removed after the loop.
            // While it is set, propertyChanged skips its depreuse reload.
            this.getPageCache().put("orgchange", "orgchange");
            model.setValue("depreuse", book.getLong(FaDaoOrmImpl.id("depreuse")));
            depreUseSet.addAll(depreUseMap.get(book.getLong("org.id")));

        }
        // 仅有一个折旧用途，折旧用途不可见
        if (depreUseSet.size() == 1) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"depreuse"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"depreuse"});
        }
        start.setQFilter(new QFilter("id", QCP.in, periodIdSet));
        end.setQFilter(new QFilter("id", QCP.in, periodIdSet));
        this.getPageCache().remove("orgchange");
    }

    /**
     * Merges all given books into one period window: the earliest start period and the latest
     * current period. Ids are compared after subtracting FaPeriodUtils.retainPeriodType of each
     * id, so b replaces a as the start when b - retainPeriodType(b) < a - retainPeriodType(a).
     * Both pickers are then limited to the range between the two.
     */
    private void orgChangeFilterPanel(final DynamicObject[] assetbook) {
        IDataModel model = this.getModel();
        if (assetbook == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("该资产账簿不存在。", "FaAssetRecordPlugin_11", "fi-fa-report", new Object[0]));
            return;
        }

        BasedataEdit start = this.getControl("period_start");
        BasedataEdit end = this.getControl("period_end");
        Set<Long> periodIdSet = new HashSet<>(1);
        Long enablePeriodId = null;
        Long currentPeriodId = null;
        for (final DynamicObject book : assetbook) {
            // A book with no start period resets enablePeriodId to null. The check below then
            // clears both periods, blocks both pickers and ends the method, even if earlier books
            // had start periods.
            if (book.getDynamicObject("startperiod") == null) {
                enablePeriodId = null;
            } else if (null == enablePeriodId) {
                enablePeriodId = book.getDynamicObject("startperiod").getLong("id");
            } else {
                long periodId = book.getDynamicObject("startperiod").getLong("id");
                if (periodId - FaPeriodUtils.retainPeriodType(periodId) < enablePeriodId
                    - FaPeriodUtils.retainPeriodType(enablePeriodId)) {
                    enablePeriodId = periodId;
                }
            }

            if (enablePeriodId == null) {
                start.setQFilter(new QFilter("id", QCP.equals, null));
                end.setQFilter(new QFilter("id", QCP.equals, null));
                model.setValue("period_start", null);
                model.setValue("period_end", null);
                this.getView().showTipNotification(
                    ResManager.loadKDString("该资产账簿未设置启用期间。", "FaAssetRecordPlugin_12", "fi-fa-report", new Object[0]));
                return;
            }

            // The current period keeps the latest value across books, using the same
            // subtract-retainPeriodType comparison but in the opposite direction.
            if (null == currentPeriodId) {
                currentPeriodId = book.getDynamicObject("curperiod").getLong("id");
            } else {
                long curPeriodId = book.getDynamicObject("curperiod").getLong("id");
                if (currentPeriodId - FaPeriodUtils.retainPeriodType(currentPeriodId) < curPeriodId
                    - FaPeriodUtils.retainPeriodType(curPeriodId)) {
                    currentPeriodId = curPeriodId;
                }
            }
        }

        Set<Long> periodIds = new HashSet<>(1);
        // The range is computed only when both ends were found. With no books, the loop never runs
        // and the allowed set stays empty.
        if (enablePeriodId != null && currentPeriodId != null) {

            List<Long> periodIdByRange = FaPeriodUtils.getPeriodIdByRange(enablePeriodId, currentPeriodId);
            periodIds.addAll(periodIdByRange);
        }

        periodIdSet.addAll(periodIds);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject filterDepreUse = dataEntity.getDynamicObject("depreuse");
        // If no depreciation use is chosen, nothing is set. A chosen use is kept only when at
        // least one loaded book carries it; otherwise it is replaced on the data entity itself
        // rather than through model.setValue.
        if (filterDepreUse != null) {
            long depreUseId = filterDepreUse.getLong("id");
            Set<Long> depreUseIdSet =
                Arrays.stream(assetbook).map(v -> v.getLong(Fa.id("depreuse")))
                    .collect(Collectors.toSet());
            if (!depreUseIdSet.contains(depreUseId)) {
                /** 折旧用途默认取主账簿（ismainbook）的折旧用途，没有主账簿时取最后一个账簿的折旧用途 */
                DynamicObject depreUse = null;
                // Example: for books [A, B] where A is the main book, the loop stops at A and A's
                // use is chosen. If neither is the main book, B's use remains.
                for (final DynamicObject book : assetbook) {
                    depreUse = book.getDynamicObject("depreuse");
                    if (book.getBoolean("ismainbook")) {
                        break;
                    }
                }
                dataEntity.set("depreuse", depreUse);
            }
        }

        // Visibility here follows the book count, not distinct uses. One book hides depreuse,
        // while zero or several books show it.
        if (assetbook.length == 1) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"depreuse"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"depreuse"});
        }

        start.setQFilter(new QFilter("id", QCP.in, periodIdSet));
        end.setQFilter(new QFilter("id", QCP.in, periodIdSet));
        this.getPageCache().remove("orgchange");
    }

    /**
     * Reacts only to tool_qing. It serializes the current query parameter and the report list's
     * columns to Base64 and opens fa_asset_record_qing in a new main tab. When the query's custom
     * params contain isNotData, a tip is shown and no form opens.
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("tool_qing".equals(itemKey)) {

            IReportView view = this.getView();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fa_asset_record_qing");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("queryparam", SerializationUtils.serializeToBase64(getQueryParam()));
            Map<String, Object> customParam = getQueryParam().getCustomParam();
            if (customParam.containsKey("isNotData")) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以轻分析。",
                    "FaAssetRecordPlugin_13", "fi-fa-report", new Object[0]));
                return;
            }
            ReportList reportList = this.getControl("reportlistap");
            List<AbstractReportColumn> columns = reportList.getColumns();
            showParameter.setCustomParam("columns", SerializationUtils.serializeToBase64(columns));
            view.showForm(showParameter);
        }

    }

    /**
     * Only vouchernumber cells react. The clicked row's voucherids field holds comma-separated
     * voucher ids, so "11" opens that voucher directly in view mode and "11,12" opens a voucher
     * list.
     */
    @Override
    public void hyperLinkClick(final HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        // 获取字段标识
        String fieldName = evt.getFieldName();
        if ("vouchernumber".equals(fieldName)) {
            // 获取当前报表种类
            ReportList reportList = (ReportList) evt.getSource();
            IReportListModel reportModel = reportList.getReportModel();
            // 获取点击当前行的数据
            DynamicObject rowData = reportModel.getRowData(rowIndex);
            // hidden字段为凭证ID
            String voucherIds = rowData.getString("voucherids");
            if (StringUtils.isEmpty(voucherIds)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("凭证ID不存在。", "FaAssetRecordPlugin_14", "fi-fa-report", new Object[0]));
                return;
            }
            List<Long> voucherIdList =
                Arrays.stream(voucherIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
            // 如果只有一张凭证点击后直接跳转详情页
            if (voucherIdList.size() == 1) {
                Long voucherId = voucherIdList.get(0);
                String title = ResManager.loadKDString("凭证", "FaAssetRecordPlugin_15", "fi-fa-report", new Object[0]);
                FaUtils.showTabForm("gl_voucher", title, voucherId, this.getView(), OperationStatus.VIEW, true);
            } else {
                // 拼接动态表单的信息
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("gl_voucher");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);
                showParameter.getCustomParams().put("org", "");
                showParameter.getCustomParams().put("booktype", "");
                voucherIdList.forEach(showParameter::addLinkQueryPkId);
                // 展示动态表单
                this.getView().showForm(showParameter);
            }
        }
    }
}

/*
 * Shows fixed-asset books (row keys are fa_assetbook ids) so the user can close or reopen each
 * book's current period. Rows come from a custom data provider and are limited to permitted
 * organisations and to books whose status is not D. The filter panel's organisation and
 * depreciation-use defaults come from page-cache selections, a computed default or an "org"
 * parameter passed by the opening form. Close and reopen clicks are cancelled in
 * beforeDoOperation, which shows a confirmation listing the selected books. On OK, confirmCallBack
 * runs the same operation key on fa_closeopenbooks and refreshes the list. The result-column link
 * opens the newest matching closing record for the book.
 */
package kd.fi.fa.formplugin.closingbooks;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.utils.FaFormPermissionUtil;
import kd.fi.fa.utils.FaFormUtils;

/**
 * 工作台-固定资产-关账作业单据列表界面
 */
public class ClosingBooksListPlugin extends AbstractListPlugin implements ClickListener {

    /**
     * Records filter-cache parse failures and the start and end of each close or reopen run.
     */
    private static final Log logger = LogFactory.getLog(ClosingBooksListPlugin.class);
    //关、反关账权限
    private static final String PERM_CLOSE = "4730fc9f000001ae";

    //字段
    private static final String KEY_LINK_TO = "linktoresult";
    //按钮
    private static final String OP_CLOSE_BOOK = "faclosebook";
    /**
     * The operation keys also serve as confirmation callback ids, so confirmCallBack can hand the
     * callback id straight to executeOperate.
     */
    private static final String OP_OPEN_BOOK = "faopenbook";
    //缓存字段
    private static final String IS_CLICK_ORG="isClickOrg";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 使用自定义列表数据提供者
        CloseBooksListDataProvider provider = new CloseBooksListDataProvider();
        // The provider is swapped in before the list loads any data, so every page of rows comes
        // from CloseBooksListDataProvider.
        args.setListDataProvider(provider);
    }


    /**
     * 列表设置默认过滤条件
     *
     * @param e 参数
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // A permitted-org filter is built only when the framework supplied no main-org filter;
        // getBookOrgFilter returns null when the permitted list is empty, which leaves the list
        // unrestricted by organisation.
        if (e.getMainOrgQFilter() == null) {
            QFilter filter = getBookOrgFilter();
            e.setMainOrgQFilter(filter);
        }
        //过滤已禁用的账簿
        e.getQFilters().add(new QFilter("status", "!=", "D"));
    }

    /**
     * 过滤面板单据体打开F7过滤
     *
     * @param e 选择参数
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        // The id and name columns of the organisation filter both open an organisation picker, so
        // both are limited to the same permitted-org list that getBookOrgFilter uses.
        if ("org.id".equals(field)
                || "org.name".equals(field)) {
            List<Long> orgIdList = FaPermissionUtils.getAllBookAndPermissionOrgsV2(getView().getPageId(), getView().getEntityId());
            e.getQfilters().add(new QFilter("id", "in", orgIdList));
        }
    }

    /**
     *过滤条件查询事件
     * @param args
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // The shared helper is given this page's cache, which is the same cache that
        // filterContainerInit reads the org and depreuse selections from.
        FaFormPermissionUtil.filterContainerSearchClick(args,this.getPageCache());
    }

    /**
     * 过滤条件初始化界面
     * @param filtercontainerinitargs
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs filtercontainerinitargs){
        super.filterContainerInit(filtercontainerinitargs);

        // Empty sets mean there is no cached selection; they stay empty when the cache returns
        // blank JSON or when parsing throws an IOException.
        Set<String> orgSet = new HashSet<>();
        Set<String> depreuseSet = new HashSet<>();
        try {
            //联动ORG 如果选中组织，联动显示折旧用途
            String orgFilterJson=FaFormUtils.linkOrgContainerInit(this.getPageCache(),getView(),"org");
            if (StringUtils.isNotBlank(orgFilterJson)){
                // Each cached value is a JSON array that is read into a raw Set of strings.
                orgSet = (Set<String>) SerializationUtils.fromJsonString(orgFilterJson,Set.class);
            }
            String depreuseFilterJson=FaFormUtils.linkOrgContainerInit(this.getPageCache(),getView(),"depreuse");
            if (StringUtils.isNotBlank(depreuseFilterJson)){
                depreuseSet = (Set<String>) SerializationUtils.fromJsonString(depreuseFilterJson,Set.class);
            }

        } catch (IOException e) {
            // A parse failure is only logged, so initialisation goes on and the filters fall back
            // to the defaults computed below.
            logger.error(ThrowableHelper.toString(e));
        }

        List<FilterColumn> listFilterColumns = filtercontainerinitargs.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn listFilter : listFilterColumns) {
            // Every common filter column is cast to CommonFilterColumn; any other column type
            // would throw a ClassCastException here.
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            String field = commFilter.getFieldName();

            //打开单据的formid
            String billFormID=((FilterContainer) (filtercontainerinitargs.getFilterContainerInitEvent().getSource())).getEntityId();
            // Defaults are applied in order: permitted-org combo items first, then either the
            // cached selection or a computed default org, and last any org passed in by the
            // opening form, which wins because it is set last.
            if ("org.id".equals(field)) {
                //设置同权限方案查询出来的账簿
                List<ComboItem> comboItems = FaPermissionUtils.getAllBookAndPermissionOrgsCombosV2(
                        getView().getPageId(), billFormID);
                commFilter.setComboItems(comboItems);

                // With no permitted organisations there are no combo items, and no default is set.
                if (null != comboItems && comboItems.size()>0){
                    //如果没std缓存值
                    if (orgSet.size() == 0){
                        //设置缺省
                        String defaultOrgid = FaUtils.getDefaultOrgId(comboItems);
                        // The computed default org is stored in the cache under "org" whether or
                        // not it is applied to the filter below.
                        this.getPageCache().put("org",defaultOrgid);
                        // If the cache holds an isClickOrg value, the computed default is not
                        // forced back onto the filter; turning mustInput off lets the user clear
                        // the field.
                        if (StringUtils.isEmpty(this.getPageCache().get(IS_CLICK_ORG))) {
                            commFilter.setDefaultValue(defaultOrgid);
                            commFilter.setDefValue(defaultOrgid);
                            commFilter.setMustInput(false);
                        }
                        //如果有std值
                    }else {
                        // A cached multi-selection replaces the computed default and is restored
                        // exactly as it was.
                        commFilter.setDefaultValues(Arrays.asList(orgSet.toArray()));
                    }
                }

                //跳转传递参数
                FormShowParameter formShowParameter=this.getView().getFormShowParameter();
                Map<String,Object> paramMap =formShowParameter.getCustomParams();
                // The custom parameter is cast to String, so a value of any other type there would
                // throw a ClassCastException.
                String orgFilterObjId=(String)paramMap.get("org");
                //判断跳转参数中是否有组织字段值
                if (orgFilterObjId!=null){
                    //覆盖以上设置的默认值
                    commFilter.setDefaultValue(orgFilterObjId);
                }
            }else  if ("depreuse.id".equals(field) && depreuseSet!=null && depreuseSet.size()>0){
                //如果有std值
                commFilter.setDefaultValues(Arrays.asList(depreuseSet.toArray()));
            }
        }

    }


    /**
     * 结果列字段超链接点击事件
     *
     * @param args 超链接点击参数
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only the result column is handled here; clicks on other hyperlink fields keep their
        // default behaviour.
        if (StringUtils.equals(KEY_LINK_TO, args.getFieldName())) {
            //当前关账处理的关账处理表FOCUS行主键
            Object pk = getFocusRowPkId();
            //获取当前关账处理表的FocusRow对应账簿期间
            String bookFields = "id, curperiod.id, createtime";
            // The focus row key is an asset book id, and the book is loaded only to read its
            // current period.
            DynamicObject bookObj = BusinessDataServiceHelper.loadSingle(pk, "fa_assetbook", bookFields);

            //查询关联账簿 业务期间 的最新一条关账处理表的ID
            QFilter[] filters = new QFilter[]{
                    new QFilter("assetbook", "=", pk),
                    new QFilter("closedperiod", "=", bookObj.get("curperiod.id")),
                    new QFilter("optstatus", "!=", Character.valueOf('2'))
            };
            // The sort is createtime descending with a limit of 1, so at most one key is returned:
            // the newest record for this book and current period whose optstatus is not '2'.
            List<Object> pks = QueryServiceHelper.queryPrimaryKeys("fa_closeopenbookrecord", filters, "createtime desc",1);
            //查询的关账处理表如果不为空则打开第一条展示
            if (!ObjectUtils.isEmpty(pks)) {
                // When no record matches, nothing opens, but the default hyperlink action is still
                // cancelled below.
                BillShowParameter params = new BillShowParameter();
                params.setFormId("fa_closeopenbookrecord");
                params.setCaption(ResManager.loadKDString("关账结果","ClosingBooksListPlugin_5","fi-fa-formplugin"));
                params.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                params.setStatus(OperationStatus.VIEW);
                params.setPkId(pks.get(0));

                //以新页签方式打开关账处理表
                this.getView().showForm(params);
            }

            //取消超链接的默认动作
            args.setCancel(true);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The event source is assumed to be a FormOperate so that its operation key can be read.
        FormOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();
        //如果操作是关闭或者打开账簿的操作
        if (OP_CLOSE_BOOK.equals(opKey)
                || OP_OPEN_BOOK.equals(opKey)) {
            // 校验用户所选单据是否存在
            ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
            // An empty selection shows an error and cancels the operation before any confirmation
            // is built.
            if (selectedRows.isEmpty()) {
                getView().showErrorNotification(ResManager.loadKDString("请至少选择一条数据。","ClosingBooksListPlugin_0","fi-fa-formplugin"));
                args.setCancel(true);
                return;
            }
            String noteMsg = "";
            if (OP_CLOSE_BOOK.equals(opKey)) {
                noteMsg = ResManager.loadKDString("下列账簿将进行关账，请确认是否继续？","ClosingBooksListPlugin_1","fi-fa-formplugin");
            } else {
                noteMsg = ResManager.loadKDString("下列账簿将反关账当前期间及后续期间，请确认是否继续？","ClosingBooksListPlugin_2","fi-fa-formplugin");
            }
            StringBuilder confirmMsg = getConfirmMsg(opKey);
            // The current operation is always cancelled; the real operation runs from
            // confirmCallBack only after OK, and the operation key passed as the callback id tells
            // it which operation to run.
            this.getView().showConfirm(noteMsg, confirmMsg.toString(),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(opKey));
            args.setCancel(true);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After either book operation, the billlistap list control is reloaded.
        if (OP_CLOSE_BOOK.equals(operateKey) || OP_OPEN_BOOK.equals(operateKey)) {
            //获取账簿清单列表控件 刷新当前账簿清单列表界面
            BillList billlist_ap = getControl("billlistap");
            billlist_ap.refresh();
        }
    }

    /**
     * 生成关反关账确认信息
     *
     * @param opKey 关反关操作标识
     * @return 确认信息字符窜
     */
    private StringBuilder getConfirmMsg(String opKey) {
        //确认信息模板
        String msgTemplate = "";
        // The close template takes three arguments (organisation, depreciation use, current
        // period), while the reopen template takes two, which matches the two format calls below.
        if (OP_CLOSE_BOOK.equals(opKey)) {
            msgTemplate = ResManager.loadKDString("核算组织“%1$s ”，折旧用途“%2$s” ，将关闭%3$s。","ClosingBooksListPlugin_3","fi-fa-formplugin");
        } else {
            msgTemplate = ResManager.loadKDString("核算组织: %1$s 折旧用途：%2$s","ClosingBooksListPlugin_4","fi-fa-formplugin");
        }
        //拼接信息字符窜
        StringBuilder confirmMsg = new StringBuilder();
        //选中列
        ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
        // Each primary key is cast to long, so the selected rows must carry Long keys; any
        // duplicate keys collapse into one entry in the set.
        Set<Long> billIds = new HashSet<>(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            long primaryKey = (long) selectedRow.getPrimaryKeyValue();
            billIds.add(primaryKey);
        }

        QFilter[] filters = new QFilter[] {
                new QFilter("id", "in", billIds)};

        //查询所选账簿
        String bookFields = "id, name, org.name, depreuse.name, curperiod.name";
        // The DataSet is closed by try-with-resources; no sort order is given, so the lines appear
        // in query order, one per selected book.
        try (DataSet ds = QueryServiceHelper.queryDataSet("fa_assetbook",
                "fa_assetbook", bookFields, filters, "")) {
            while (ds.hasNext()) {
                Row r = ds.next();
                // 获取账簿的组织、折旧用途及当前期间名称
                String orgName = r.getString("org.name");
                String depreUseName = r.getString("depreuse.name");
                String curPeriodName = r.getString("curperiod.name");
                String rowMsg = "";
                if (OP_CLOSE_BOOK.equals(opKey)) {
                    // For example, closing a book with organisation O1, depreciation use U1 and
                    // current period P1 produces one line that names O1, U1 and P1; each line then
                    // gets a CRLF.
                    rowMsg = String.format(msgTemplate, orgName, depreUseName, curPeriodName);
                } else {
                    rowMsg = String.format(msgTemplate, orgName, depreUseName);
                }
                confirmMsg.append(rowMsg);
                confirmMsg.append("\r\n");
            }
        }
        // This is never called with an empty selection, because beforeDoOperation returns earlier
        // in that case.
        return confirmMsg;
    }

    /**
     * 关、反关账提示确认回调事件
     * 
     * @param messageBoxClosedEvent 提示确认事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Any result other than Yes does nothing, not even a refresh.
        if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            // 获取用户所选单据
            ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
            // The ids are read again from the current selection when the callback runs.
            Object[] ids = selectedRows.stream().map(p -> p.getPrimaryKeyValue()).toArray();
            //执行相关操作
            OperationResult result = null;
            // Both branches make the same call, keyed by the callback id, on fa_closeopenbooks
            // with null options; an unknown callback id leaves the result null.
            switch (callBackId) {
                case ClosingBooksListPlugin.OP_CLOSE_BOOK:
                    logger.info("关账: 开始调用账簿上的关账操作进行关账  ");
                    result = OperationServiceHelper.executeOperate(callBackId, "fa_closeopenbooks", ids, null);
                    logger.info("关账: 关账结束 ");
                    break;
                case ClosingBooksListPlugin.OP_OPEN_BOOK:
                    logger.info("反关账: 开始调用账簿上的关账操作进行反关账  ");
                    result = OperationServiceHelper.executeOperate(callBackId, "fa_closeopenbooks", ids, null);
                    logger.info("反关账: 反关账结束 ");
                    break;
                default:
                    break;
            }

            //提示错误信息
            if (result != null && !result.isSuccess()) {
                // Only a failed result is shown, so a successful or null result produces no
                // message.
                getView().showOperationResult(result);
            }
            // The list refresh runs after every confirmed callback, whether the operation
            // succeeded or failed.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 构建账簿初始过滤
     * 
     * @return 过滤条件
     */
    private QFilter getBookOrgFilter() {
        // This is the same permitted-org lookup that filterContainerBeforeF7Select uses; if the
        // list is empty, null is returned, meaning no org restriction.
        List<Long> orgIdList = FaPermissionUtils.getAllBookAndPermissionOrgsV2(getView().getPageId(), getView().getEntityId());
        QFilter qFilter = null;
        //如果以上权限都没有，默认不过滤
        if (CollectionUtils.isNotEmpty(orgIdList)) {
            qFilter = new QFilter("org", "in", orgIdList);
        }
        return qFilter;
    }
}

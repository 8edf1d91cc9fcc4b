/*
 * Drives a depreciation console: lists the asset books the user may see with their current-period
 * depreciation state, starts depreciation or split repair for selected rows, and follows started
 * books until they settle. refreshPage rebuilds the grid by SQL, scoped by org, use and status
 * sets that the default scheme or a search stores as JSON in the page cache. Starting depreciation
 * saves each book's row index, adds its id to the page-cache set "idcollection" and runs the
 * "fadepreciate" operation per org on a pool. Progress ticks call getparam, which reads each
 * followed book's newest log or failure mark and updates its row.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.JSONUtils;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.depretask.DepreStatusEnum2;
import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.business.utils.FaDisDepreLogUtils;
import kd.fi.fa.business.utils.FaOperationLogUtils;
import kd.fi.fa.common.batch.PartitionSplits;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.po.FaFinCardPo;

/**
 * Form plugin that handles toolbar clicks, grid hyperlinks and double-clicks, filter-panel setup
 * and search, progress ticks, and confirm or close callbacks for this console. Instances share the
 * static pool below, while per-view state lives in the page cache and error text that crosses
 * threads lives in the "fa" app cache.
 */
public class FaDepreEditPlugin extends AbstractFormPlugin implements ProgresssListener, HyperLinkClickListener, CellClickListener, FilterContainerInitListener, SearchClickListener, BeforeFilterF7SelectListener {
    private static final Log logger = LogFactory.getLog(FaDepreEditPlugin.class);
    private static final String ORG = "org";
    private static final String START_PERIOD = "startperiod";
    private static final String CUR_PERIOD = "curperiod";
    private static final String ENTRYENTITY = "entryentity";
    private static final String STATUS="status";
    private static final String DEPRE_STATUS = "deprestatus";
    private static final String DEPRE_AMOUNT = "depreamount";

    private static final String ALL_DEPREAMOUNT = "alldepreamount";
    private static final String DEPRE_TIME = "depretime";
    private static final String PROGRESSBARAP = "progressbarap";
    private static final String ASSETBOOKID = "assetbookid";
    private static final String DEPREUSE = "depreuse";
    private static final String AUDITOR = "auditor";
    private static final String AUDITDATE = "auditdate";
    private static final String BOOKSTATUS="status";
    private static final String DISLOGID = "dislogid";
    /**
     * Application cache for the "fa" app. Under the key bookId + "DailyDepreImpl_cacheKey" it
     * holds a map whose "errMsg" entry is written by depreciate on failure, removed by
     * changeStatus before a new run, and read by getparam to show the failure text.
     */
    IAppCache cache = AppCache.get("fa");
    /**
     * Used both as the name of the fixed thread pool and as the tag of the card query in
     * checkWorkLoadIsEnterByBookId.
     */
    private static final String ALGO = "kd.fi.fa.formplugin.FaDepreEditPlugin";
    /**
     * Toolbar items hidden when the form opens in afterCreateNewData and shown again through the
     * custom shortcut event; billparam is hidden and shown separately with its own shortcut.
     */
    private static final String[] hideBtns = new String[]{"redepre", "viewlog", "bd_ksql_query_function", "btn_resplit", "btn_resplit_multi", "btn_showid", "btn_repair"};
    /**
     *定义线程池ThreadPool
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool(ALGO, DailyDepreImpl.THREAD_SIZE);
    /**
     * Custom-parameter key under which showView passes the serialized check result of a log to the
     * validation form.
     */
    private static final String CACHE_DEPRE_CHECK = "cacheDepreCheck";

    /**
     * Dispatches toolbar clicks by item key. tbldepre goes through the workload check before
     * depreciation, btnrefresh rebuilds the grid, several keys open a list or form in a new tab or
     * window, the two split-repair keys act on the selected rows, and btn_showid shows ids of the
     * selected rows. Keys not matched here do nothing.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        IDataModel m = getModel();
        if("tbldepre".equals(key)){
            tbldepreMethod_wkAlert(m);
        }else if("btnrefresh".equals(key)){
            // Rebuilds the grid from the filter sets already in the page cache, so a refresh keeps
            // the scope of the last search.
            refreshPage(true);
        }else if ("depresplitsetup".equals(key)) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("fa_depresplitsetup");
            parameter.setFormId("bos_list");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(parameter);
        } else if ("viewlog".equals(key)) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("fa_disdepre_log");
            parameter.setFormId("bos_list");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(parameter);
        }

        else if ("bd_ksql_query_function".equals(key)) {
            // 不做处理
        }
        else if("btn_resplit".equals(key)){
            reSplit(m);
        }else if("btn_resplit_multi".equals(key)){
            reSplit4Multi(m);
        }
        else if("btn_showid".equals(key)){
            // For every selected row, appends the org, depreciation use, book id and current
            // period id to one plain message; with no selection the message body is empty.
            EntryGrid eg = this.getControl(ENTRYENTITY);
            int[] rows = eg.getSelectRows();

            DynamicObjectCollection entities = m.getEntryEntity(ENTRYENTITY);
            DynamicObject assetBook = null;

            StringBuilder sb = new StringBuilder();
            for (int i : rows) {
                assetBook = entities.get(i);
                sb.append("org:").append(assetBook.getString("org.name")).append(",ID:").append(assetBook.getLong("org.id")).append(";");
                sb.append("\r\n");
                sb.append("depreuse:").append(assetBook.getString("depreuse.name")).
                        append(",ID:").append(assetBook.getLong("depreuse.id")).append(";");
                sb.append("\r\n");
                sb.append("assetBookId:").append(assetBook.get(ASSETBOOKID)).append(";");
                sb.append("\r\n");
                sb.append("period:").append(assetBook.getLong("curperiod.id")).append(";");
                sb.append("\r\n");
            }
            this.getView().showMessage("ID", sb.toString(), MessageTypes.Default);
        }
        else if("btn_repair".equals(key)){
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("fa_fetchdepredata");
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            getView().showForm(parameter);
        }

        // 表单预定义动态算法卡片
        else if ("dynamicalgorithmcard".equals(key)){
            pageForwardParam("fa_card_dynamic", "bos_list", ShowType.MainNewTabPage ,this.getView());
        }
        else if("billparam".equals(key)){
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("fa_billparam");
            parameter.setFormId("bos_list");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCustomParam("bizcloud", "83bfebc8000002ac");
            parameter.setCustomParam("bizapp", "83bfebc800001aac");
            this.getView().showForm(parameter);
            return;
        }
    }

    /**
     * 重新分摊
     * <p>
     * 对选中的账簿进行重新分摊
     *
     * @param m 数据模型
     */
    private void reSplit(IDataModel m) {

        EntryGrid eg = this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();

        DynamicObjectCollection entities = m.getEntryEntity(ENTRYENTITY);
        String assetBookIdStr;
        // Selected rows become a set of book ids, so a book selected twice is loaded and repaired
        // once. The grid holds the id as text, hence the parse; a non-numeric value throws before
        // any task is submitted.
        Set<Object> set = new HashSet(rows.length);
        for (int i : rows) {
            assetBookIdStr = (String) entities.get(i).get(ASSETBOOKID);
            set.add(Long.parseLong(assetBookIdStr));
        }
        //「核算账簿 用途表多批量」
        DynamicObject[] books = BusinessDataServiceHelper.load(set.toArray(), EntityMetadataCache.getDataEntityType("fa_assetbook"));

        // One task is submitted per book and the method returns without waiting, so the grid is
        // not refreshed here and errors show up only through the operation log and the page-cache
        // mark.
        for (DynamicObject assetBook : books) {
            ThreadPools.executeOnceIncludeRequestContext("FA_RESPLIT_THREAD", () -> {
                Long depreId = assetBook.getLong(DEPREUSE + "_id");
                Long orgId = assetBook.getLong(ORG + "_id");
                Long curperiodId = assetBook.getLong(CUR_PERIOD + "_id");
                String orgName = assetBook.getString(Fa.dot("org" ,"name"));
                String depreUseName = assetBook.getString(Fa.dot("depreuse" ,"name"));
                String assetBookName = assetBook.getString("name");
                String periodName = assetBook.getString(Fa.dot(CUR_PERIOD, "name"));
                // Ids and names are read inside the task from the loaded book; the names feed only
                // the failure log entry.
                try {
                    DepreSplitSum splitSum = new DepreSplitSum();
                    // The repair is driven by org, depreciation use and current period rather than
                    // by the book id itself.
                    splitSum.repairDepreSplit(orgId, depreId, curperiodId);
                } catch (Exception e) {
                    FaDepreEditPlugin.logger.error("重新分摊", e);
                    //保存日志
                    String prams = "FaDepreEditPlugin.reSplit -> " + String.format(ResManager.loadKDString("组织: %1$s, 折旧用途：%2$s, 期间：%3$s", "FaDepreEditPlugin_0", "fi-fa-formplugin", new Object[0]), orgId, depreId, curperiodId);
                    // On failure a FAILED operation log of type RESPLIT is written with the
                    // formatted ids, and the book is marked "true" in the page cache; getparam
                    // turns that mark into a failed row only for books it is still following in
                    // "idcollection".
                    FaOperationLogInsertPo insertPo = new FaOperationLogInsertPo(orgName, depreUseName, assetBookName, periodName, 0, "fa_fetchdepredata", prams, FaOperationOpTypeEnum.RESPLIT);
                    FaOperationLogUtils.insertOperationLog(insertPo, FaOperationStatusEnum.FAILED, ThrowableHelper.toString(e));

                    dealCommonException(assetBook, assetBook.getPkValue(), e, "true");
                }
            });
        }


    }

    /**
     * 重新分摊
     * <p>
     * 对选中的账簿按多分摊方式进行重新分摊
     *
     * @param m 数据模型
     */
    private void reSplit4Multi(IDataModel m) {

        // Same flow as reSplit, differing only in calling repairDepreSplit4Multi and in the method
        // name recorded in the failure log parameters.
        EntryGrid eg = this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();

        DynamicObjectCollection entities = m.getEntryEntity(ENTRYENTITY);
        String assetBookIdStr;
        Set<Object> set = new HashSet(rows.length);
        for (int i : rows) {
            assetBookIdStr = (String) entities.get(i).get(ASSETBOOKID);
            set.add(Long.parseLong(assetBookIdStr));
        }
        //「核算账簿 用途表多批量」
        DynamicObject[] books = BusinessDataServiceHelper.load(set.toArray(), EntityMetadataCache.getDataEntityType("fa_assetbook"));

        for (DynamicObject assetBook : books) {
            ThreadPools.executeOnceIncludeRequestContext("FA_RESPLIT_THREAD", () -> {
                Long depreId = assetBook.getLong(DEPREUSE + "_id");
                Long orgId = assetBook.getLong(ORG + "_id");
                Long curperiodId = assetBook.getLong(CUR_PERIOD + "_id");
                String orgName = assetBook.getString(Fa.dot("org" ,"name"));
                String depreUseName = assetBook.getString(Fa.dot("depreuse" ,"name"));
                String assetBookName = assetBook.getString("name");
                String periodName = assetBook.getString(Fa.dot(CUR_PERIOD, "name"));
                try {
                    DepreSplitSum splitSum = new DepreSplitSum();
                    splitSum.repairDepreSplit4Multi(orgId, depreId, curperiodId);
                } catch (Exception e) {
                    FaDepreEditPlugin.logger.error("重新分摊", e);
                    //保存日志
                    String prams = "FaDepreEditPlugin.reSplit4Multi -> " + String.format(ResManager.loadKDString("组织: %1$s, 折旧用途：%2$s, 期间：%3$s", "FaDepreEditPlugin_0", "fi-fa-formplugin", new Object[0]), orgId, depreId, curperiodId);
                    FaOperationLogInsertPo insertPo = new FaOperationLogInsertPo(orgName, depreUseName, assetBookName, periodName, 0, "fa_fetchdepredata", prams, FaOperationOpTypeEnum.RESPLIT);
                    FaOperationLogUtils.insertOperationLog(insertPo, FaOperationStatusEnum.FAILED, ThrowableHelper.toString(e));

                    dealCommonException(assetBook, assetBook.getPkValue(), e, "true");
                }
            });
        }


    }

    /**
     * Runs the workload check for each selected book before depreciation. Books whose check
     * returns card numbers add their org name to one confirm message; confirming resumes through
     * confirmCallBack, cancelling does nothing. With no such book depreciation starts at once. The
     * books are loaded here and again in tbldepreMethod, which rereads the grid selection.
     */
    private void tbldepreMethod_wkAlert(IDataModel m){
        EntryGrid eg = this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();

        DynamicObjectCollection entities = m.getEntryEntity(ENTRYENTITY);

        String assetBookIdStr;
        Set<Object> set = new HashSet(rows.length);
        for (int i : rows) {

            assetBookIdStr = (String) entities.get(i).get(ASSETBOOKID);
            set.add(Long.parseLong(assetBookIdStr));
        }
        //「核算账簿 用途表多批量」
        DynamicObject[] loads = BusinessDataServiceHelper.load(set.toArray(),
                EntityMetadataCache.getDataEntityType("fa_assetbook"));
        Set<DynamicObject> noEnterWkSet = new HashSet<>();
        StringBuilder noEnterWkOrgNames = new StringBuilder();
        for(DynamicObject assetbook:loads){
            Set<String> checkResult = checkWorkLoadIsEnterByBookId(assetbook);
            if(checkResult.size()>0){
                noEnterWkSet.add(assetbook);
                noEnterWkOrgNames.append(assetbook.getString("org.name")).append("、");
            }
        }
        if(noEnterWkSet.size()>0){
            // Drops the separator appended after the last org name, e.g. "A、B、" becomes "A、B".
            noEnterWkOrgNames.delete(noEnterWkOrgNames.length()-1,noEnterWkOrgNames.length());
            //你待折旧的账簿中存在如下卡片，未录入工作量，请确定是否继续计提？
            this.getView().showConfirm(String.format(ResManager.loadKDString("核算组织“%s”，本期存在没有维护工作量的卡片，请确定是否继续计提。", "FaDepreEditPlugin_1", "fi-fa-formplugin", new Object[0]),
                            noEnterWkOrgNames.toString()),
                    MessageBoxOptions.OKCancel,new ConfirmCallBackListener("confirmWorkLoad", this));
        } else {
            tbldepreMethod(m);
        }
    }

    /**
     * Either Yes or OK starts depreciation of the rows selected at the time of the answer; the
     * workload confirm offers OK and Cancel.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String resultName = messageBoxClosedEvent.getResult().name();
        if(resultName.equals(MessageBoxResult.Yes.name()) || resultName.equals(MessageBoxResult.OK.name()) ){
            IDataModel m = getModel();
            tbldepreMethod(m);
        }
    }

    /**
     * 点击计提按钮
     *
     * @param m
     */
    private void tbldepreMethod(IDataModel m){
        // The progress bar is started first so that onProgress begins polling; getparam stops it
        // once no followed book remains in the grid.
        ProgressBar pro = this.getControl(PROGRESSBARAP);
        pro.start();
        EntryGrid eg = this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        DynamicObjectCollection entities = m.getEntryEntity(ENTRYENTITY);

        String assetBookIdStr;
        Set<Object> set = new HashSet(rows.length);
        for (int i : rows) {

            assetBookIdStr = (String) entities.get(i).get(ASSETBOOKID);
            set.add(Long.parseLong(assetBookIdStr));
            // Maps the book id text to its grid row index; changeStatus reads this entry to find
            // the row to reset and cannot parse a row index if it is missing. The key must equal
            // the text of the book's primary key. Example: book 1001 on row 3 stores "1001" ->
            // "3".
            this.getPageCache().put(entities.get(i).getString(ASSETBOOKID), i + "");
        }
        //「核算账簿 用途表多批量」
        DynamicObject[] loads = BusinessDataServiceHelper.load(set.toArray(),
                EntityMetadataCache.getDataEntityType("fa_assetbook"));

        // The loaded books become a set; the grouping below keys on the org id text, so books of
        // one org run in one operation call.
        Set<DynamicObject> canDepres = Arrays.stream(loads).collect(Collectors.toSet());

        // 按组织分组账簿，每个组织启动一个计提任务
        Map<String, Set<DynamicObject>> org2DepreBookMap = new HashMap<>(canDepres.size());

        for (DynamicObject load : canDepres) {
            String orgId = load.getString("org.id");
            Set<DynamicObject> depreBookList = org2DepreBookMap.get(orgId);
            // Creates the org's group on first sight; e.g. books 1 and 2 of org 10 and book 3 of
            // org 20 give two groups and so two tasks.
            if (depreBookList == null) {
                depreBookList = new HashSet<>(3);
                org2DepreBookMap.put(orgId, depreBookList);
            }
            depreBookList.add(load);

            // Each book is added to the followed set and its row reset to status "B" before any
            // task runs, so the first progress tick already sees it.
            changeStatus((Long) load.getPkValue(), "B", m);
        }
        // 计提
        for (Set<DynamicObject> depreBooks : org2DepreBookMap.values()) {
            // Tasks are handed to a pool and not awaited; results arrive only through logs and
            // cache marks read by getparam.
            depreciateByThread(depreBooks);
        }
        // 标示计提任务已全部提交
        getPageCache().put("end", "true");
    }

    /**
     * 检查卡片是否都已经录入工作量，本期没有工作量的卡片都要提示用户，用户选择是否继续操作
     */
    private Set<String> checkWorkLoadIsEnterByBookId(DynamicObject bookObj){
        //核算组织id
        long bookOrgId = bookObj.getLong("org_id");
        //折旧用途id
        long bookDepreuseId = bookObj.getLong("depreuse_id");
        //本期期间id
        long bookCurperiodId = bookObj.getLong("curperiod_id");
        //查询工作量折旧方法
        QFilter[] depreMethodFilters = {new QFilter("type", "=", "5")};
        // Loads depreciation methods with type "5", the type the comments call workload-based; the
        // loop below checks the type again and keeps their ids.
        Map<Object, DynamicObject> depremethodCacheMap = BusinessDataServiceHelper.loadFromCache("fa_depremethod", depreMethodFilters);

        // 查询含有工作量折旧方法的id，存入到Set中
        Set<Long> depremethodId_isWorkLoadSet = new HashSet<>();
        for(DynamicObject depremethod:depremethodCacheMap.values()){
            String type = depremethod.getString("type");
            // 工作量折旧方法
            if (type.equals("5")) {
                depremethodId_isWorkLoadSet.add((Long)depremethod.getPkValue());
            }
        }

        // Cards of those methods keyed by card number; a repeated number keeps the last row, while
        // the real-card id list keeps every row.
        Map<String,FaFinCardPo> number_FinCardPoMap = new HashMap<>();
        // 用来存放 入参卡片id，然后使用算法查询下，是否录入工作量
        List<Long> realcardIdList = new ArrayList<>();
        // Selects financial cards with bill status "C" of the book's org and use that are live in
        // the current period: end period after it, booked before it or booked in it with
        // fisneeddepre '1', and either not cleared or cleared in this period. All four period
        // placeholders get the same current-period id.
        String sql = "SELECT fid id,frealcardid realcardid, fnumber number ,fdepremethodid depremethodId " +
                "FROM T_FA_CARD_FIN " +
                "WHERE fbillstatus=? and forg = ? and fdepreuseid=? and fendperiodid > ? " +
                "and (fbizperiodid < ? or (fbizperiodid = ? and fisneeddepre='1')) " +
                "and (fclearperiodid = 0 or fclearperiodid = ?)";
        try (DataSet ds = DB.queryDataSet(ALGO, DBRoute.of("fa"),
                sql, new Object[]{"C", bookOrgId,
                        // 获取折旧用途id
                        bookObj.get(DEPREUSE+".id"),
                        bookCurperiodId,
                        bookCurperiodId,
                        bookCurperiodId,
                        bookCurperiodId})){
            for (Row row : ds) {
                // 只保留使用工作量折旧方法的卡片
                Long depremethodId=row.getLong("depremethodId");
                if (depremethodId_isWorkLoadSet.contains(depremethodId)) {
                    FaFinCardPo faFinCardPo = new FaFinCardPo();
                    faFinCardPo.setRealcardId(row.getLong("realcardid"));
                    faFinCardPo.setDepremethodId(row.getLong("depremethodId"));
                    faFinCardPo.setNumber(row.getString("number"));
                    number_FinCardPoMap.put(row.getString("number"), faFinCardPo);
                    realcardIdList.add(row.getLong("realcardid"));
                }
            }
        }

        Set<String> noEnterWkNumberSet = new HashSet<>(100);
        // With no workload-method card there is nothing to check, so the empty set is returned and
        // the caller treats the book as ready.
        if (realcardIdList.size() == 0){
            return noEnterWkNumberSet;
        }
        // 卡片id分批查询工作量
        List<List<Long>> partitions = PartitionSplits.partition(realcardIdList);
        List<OrmInput> inputs = new ArrayList<>(partitions.size());
        partitions.forEach(inputIds -> {
            QFilter[] filters = {new QFilter("period", "=", bookCurperiodId),
                    new QFilter("org", "=", bookOrgId),
                    new QFilter("depreuse", "=", bookDepreuseId),
                    new QFilter("realcard", "in", inputIds)};
            OrmInput ormInput = new OrmInput("fi.fa.Partition", "fa_workload", Fa.comma("realcard", "period"), filters);
            inputs.add(ormInput);
        });
        Set<String> realCardId_periodIdSet = new HashSet<>(realcardIdList.size());
        Algo algo = Algo.create("fi.fa.Partition");

        try (DataSet fa_workload_dbmap = algo.createDataSet(inputs.toArray(new Input[0]))) {
            for (Row row : fa_workload_dbmap) {

                Long realCardId = row.getLong("realcard");
                Long periodId = row.getLong("period");
                // Each workload row becomes a "realcard_period" key, e.g. real card 101 in period
                // 9 gives "101_9".
                StringBuilder sb = new StringBuilder(realCardId.toString());
                String key = sb.append("_").append(periodId.toString()).toString();

                realCardId_periodIdSet.add(key);
            }
        }

        // A card lacks workload when no key from its real-card id and the book's current period
        // exists; its number is then collected. Since the query already filtered on that period,
        // this asks whether the card has any workload row at all.
        for(FaFinCardPo faFinCardPo:number_FinCardPoMap.values()){
            Long realCardId = faFinCardPo.getRealcardId();
            StringBuilder sb = new StringBuilder(realCardId.toString());
            String key = sb.append("_").append(bookCurperiodId).toString();

            if (!realCardId_periodIdSet.contains(key)){
                noEnterWkNumberSet.add(faFinCardPo.getNumber());
            }
        }

        if(noEnterWkNumberSet.size()>0){
            logger.info(String.format("bookOrgId:%s,bookDepreuseId:%s,bookCurperiodId:%s有如下卡片没有录入工作量:%s",
                    bookOrgId,bookDepreuseId,bookCurperiodId,noEnterWkNumberSet.toString()));
        }

        return noEnterWkNumberSet;
    }

    /**
     * Wires toolbar item clicks, progress ticks, grid hyperlink and cell events, and the filter
     * search button to this plugin; the filter init and F7 listeners are added in initialize
     * instead.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("tbldepre");
        ProgressBar pro = this.getControl(PROGRESSBARAP);
        pro.addProgressListener(this);
        EntryGrid entryGridd = this.getControl(ENTRYENTITY);
        entryGridd.addHyperClickListener(this);
        entryGridd.addCellClickListener(this);
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.addSearchClickListener(this);

    }

    /**
     * 修改折旧状态
     *
     * @param bookId  账簿id
     * @param status  折旧状态
     * @param m
     */
    private void changeStatus(Long bookId, String status, IDataModel m) {
        // Reads, extends and rewrites the JSON set of followed book ids shared with getparam,
        // which removes books as they settle. Duplicate ids collapse, so restarting a book keeps
        // one entry.
        Set<Long> set;

        if(getPageCache().get("idcollection") == null){
            set = new HashSet();
            set.add(bookId);
        } else {
            set = SerializationUtils.fromJsonString(getPageCache().get("idcollection"), Set.class);
            set.add(bookId);
        }

        getPageCache().put("idcollection", SerializationUtils.toJsonString(set));
        // Clears state of a previous run so an old error text or failure mark does not show for
        // the new run.
        cache.remove(bookId + "DailyDepreImpl_cacheKey");
        getPageCache().put(bookId + "failed", null);
        // The row index comes from the entry tbldepreMethod wrote under the book id; the status is
        // set and the amount, count and time columns are blanked.
        m.setValue("deprestatus", status, Integer.parseInt(getPageCache().get(bookId.toString())));
        m.setValue(DEPRE_AMOUNT, "", Integer.parseInt(getPageCache().get(bookId.toString())));
        m.setValue(ALL_DEPREAMOUNT, "", Integer.parseInt(getPageCache().get(bookId.toString())));
        m.setValue(DEPRE_TIME, "", Integer.parseInt(getPageCache().get(bookId.toString())));
    }


    /**
     * On open, scopes the grid by the user's default filter scheme for fa_new_depre, or by status
     * "C" alone when there is none or it cannot be read. The scheme filter is rewritten to
     * book-level properties and run through setOrgAndDepreuse, whose org, use and status sets are
     * cached for refreshPage. The grid is refreshed unless that query found no book, in which case
     * it is already empty. Then shortcuts are registered and maintenance buttons hidden.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Boolean flag = false;
        // 获取默认过滤方案，无默认时，就显示全部
        FilterScheme scheme = null;
        Set<Object> statusSet = new HashSet<>();
        // Any failure reading the scheme is swallowed and handled as having no default scheme.
        try {
            // 获取默认过滤方案
            scheme = FilterServiceHelper.getDefaultScheme("fa_new_depre");
        } catch (Throwable throwable) {
            // 获取失败时按无默认方案处理
        }
        if (scheme != null) {
            // 解析成过滤条件
            QFilter filter = FilterServiceHelper.getQFilterByFilterScheme(scheme, "fa_new_depre", null);
            if(filter != null) {
                List<QFilter.QFilterNest> nests = filter.getNests(true);
                // 原生查询中setOrgAndDepreuse会使用filter条件，此时filter前缀带有entryentity.，需要去除
                String pre_property = filter.getProperty();
                if (pre_property.contains("entryentity.")) {
                    filter.__setProperty(pre_property.substring(pre_property.indexOf(".") + 1));
                }

                for (QFilter.QFilterNest nest : nests) {
                    String property = nest.getFilter().getProperty();
                    if (property.contains("entryentity.")) {
                        nest.getFilter().__setProperty(property.substring(property.indexOf(".") + 1));
                    }
                    // Nests that filter on the bare entry are removed; the test uses the property
                    // text read before stripping.
                    if (property.equals("entryentity")) {
                        nest.remove();
                    }
                }
                logger.info("过滤条件为：", filter);

                Set<Object> orgSet = new HashSet<>();
                Set<Object> depreuseSet = new HashSet<>();
                // True means no book matched and the grid was already cleared, so the refresh
                // below is skipped.
                flag = setOrgAndDepreuse(filter.toArray(), orgSet, depreuseSet,statusSet);
                getPageCache().put("orgSet", SerializationUtils.toJsonString(orgSet));
                getPageCache().put("depreuseSet", SerializationUtils.toJsonString(depreuseSet));
            }
        } else {
            // Without a scheme the status set holds "C", so at first only books with that status
            // are listed.
            statusSet.add("C");
        }
        getPageCache().put("statusSet", SerializationUtils.toJsonString(statusSet));


        if(!flag){
            refreshPage(true);
        }

        this.setShortCuts();
        // 页面打开时隐藏维护按钮，通过快捷键显示
        this.getView().setVisible(false,hideBtns);
        this.getView().setVisible(false,"billparam");
    }


    /**
     * Registers two keyUp shortcuts with the client in one "setShortCuts" action; the array of
     * items is wrapped in an outer array as the action payload. Presses come back as the
     * "shortCuts" custom event handled in customEvent.
     */
    private void setShortCuts() {
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);// 增加快捷键shift+m
        //参数配置
        JSONObject item4Param = new JSONObject();
        item4Param.put("type", "keyUp");
        item4Param.put("shortCuts", "shift+p");
        arrayItem.add(item4Param);// 增加快捷键shift+p
        // 绑定快捷键
        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }

    /**
     * Handles shortcut presses sent back by the client. The event args are compared as exact
     * strings; the first recognised value reveals the hidden maintenance buttons and the second
     * the parameter button. Other values are ignored.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            String key = e.getEventArgs();
            if ("[16,77]".equals(key)) {
                this.getView().setVisible(true,hideBtns);
            }
            else if("[16,80]".equals(key)){
                this.getView().setVisible(true,"billparam");
            }
        }

    }


    /**
     * 获取缓存数据并存入传入的Set中--使用缓存数据来定位出需要查询的范围
     * @param flag 标志位
     * @param result 存放数据的Set
     */
    private void getSet(String flag,Set result){
        // Values come back from JSON with whatever type the serializer gives, so each is turned to
        // text first. Blank entries are skipped; "statusSet" keeps text and other keys parse to
        // Long, e.g. ["12", "", 34] gives {12, 34}. A missing key leaves the result untouched.
        if(getPageCache().get(flag) != null){
            Set<Object> set = SerializationUtils.fromJsonString(getPageCache().get(flag), Set.class);
            for(Object obj:set){
                String s = String.valueOf(obj);
                if(StringUtils.isEmpty(s))continue;
                if("statusSet".equals(flag)){
                    result.add(s);
                }else {
                    result.add(Long.parseLong(s));
                }
            }
        }
    }

    /**
     * 刷新页面
     * <p>
     * 将符合用户权限的应折旧账簿都定位出来，并拿到其最后一次折旧的结果
     */
    private void refreshPage(boolean isManualRefresh) {
        // Rebuilds the whole grid. Scope comes from the page-cache sets written by the scheme or a
        // search, intersected with the user's permitted orgs. The status of a book prefers the
        // newest manual log from this form and falls back to the newest audited depreciation
        // record; failed books get their latest log result as text.
        long startTime = System.currentTimeMillis();
        Set<Long> orgSet = new HashSet<>(2);
        Set<Long> depreuseSet = new HashSet<>(2);
        Set<String> statusSet = new HashSet<>(2);
        // An empty set means that column is not filtered.
        getSet("orgSet",orgSet);
        getSet("depreuseSet",depreuseSet);
        getSet("statusSet",statusSet);

        SqlBuilder sql = new SqlBuilder();
        sql.append("select a.fid, a.forgid, a.fdepreuse, a.fenableperiodid, a.fcurrentperiodid, b.fdeprestatus, b.fauditdate, b.fauditorid from t_fa_assetbook a left join t_fa_depre b on a.fid = b.fassetbookid and a.fdepreuse = b.fdepreuseid and a.fcurrentperiodid = b.fperiodid");

        String q = "";

        //根据用户的权限获取该用户可以访问的组织（有可能获取不到组织，即该用户没有分配任何组织）
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "10", this.getView().getFormShowParameter().getAppId(), "fa_new_depre", "/KT7BBQL51C7");
        // A null list means the user has permission on all orgs, so permissions add no org
        // restriction.
        List<Long> orgIds = null;
        if(!permOrgs.hasAllOrgPerm()){
            orgIds = permOrgs.getHasPermOrgs();
        }


        //查询账簿当期已审核的折旧记录
        SqlBuilder sql2 = new SqlBuilder();
        // Reads depreciation records of each book's current period that have an auditor; the left
        // join also yields a row with null record columns for books without one.
        sql2.append("select a.fid, a.fcurrentperiodid, b.fdeprestatus, b.fcreatetime, b.fcreatorid from t_fa_assetbook a left join t_fa_depre b on a.fid = b.fassetbookid and a.fdepreuse = b.fdepreuseid and a.fcurrentperiodid = b.fperiodid and b.fauditorid != 0");

        // 一个账簿一个期间可能有多条折旧记录，取创建时间最新的作为最终折旧状态
        Map<String,Object[]> bookIdPeriodId2DepreInfo = new HashMap<>(128);

        try (DataSet finDS = DB.queryDataSet("queryFaDepre", FaConstants.faDBRoute, sql2)) {
            for(Row row:finDS){
                Long bookId = row.getLong("fid");
                Long periodId = row.getLong("fcurrentperiodid");
                String bookIdPeriodId = bookId+"_"+periodId;
                // Keeps one record per "bookId_periodId": a later row replaces the stored one when
                // its create time is non-null and the stored time is null or earlier. Example:
                // times t1 then t2 with t1 before t2 keep t2; a null time never replaces.
                Object[] depreInfoArr = bookIdPeriodId2DepreInfo.get(bookIdPeriodId);
                if(depreInfoArr==null){
                    depreInfoArr= new Object[3];
                    depreInfoArr[0] = row.get("fdeprestatus");
                    depreInfoArr[1] = row.getDate("fcreatetime");
                    depreInfoArr[2] = row.getLong("fcreatorid");
                    bookIdPeriodId2DepreInfo.put(bookIdPeriodId,depreInfoArr);
                }else {
                    Date depreVoCreateDate = (Date) depreInfoArr[1];
                    Date auditDate = row.getDate("fcreatetime");
                    if (auditDate != null && (depreVoCreateDate == null || depreVoCreateDate.before(auditDate))) {
                        depreInfoArr= new Object[3];
                        depreInfoArr[0] = row.get("fdeprestatus");
                        depreInfoArr[1] = row.getDate("fcreatetime");
                        depreInfoArr[2] = row.getLong("fcreatorid");
                        bookIdPeriodId2DepreInfo.put(bookIdPeriodId,depreInfoArr);
                    }
                }
            }
        }


        SqlBuilder sql3 = new SqlBuilder();

        // Main query: every book with its enable and current period and status, joined to manual
        // logs from fa_new_depre flagged new for the current period. A book with several such logs
        // appears once per log.
        sql3.append("select a.fid, a.forgid, a.fdepreuse, a.fenableperiodid, a.fcurrentperiodid, a.fstatus bookstatus, b.fstatus, b.fcreatetime, b.fcreatorid, b.fid logId from t_fa_assetbook a left join t_fa_disdepre_log b on a.fid = b.fassetbookid and a.fcurrentperiodid = b.fperiodid and b.fismanual = '1' and b.ffromentityname = 'fa_new_depre' and fisnew = '1'");

       // Permitted orgs are narrowed by the searched orgs; if none remain the grid is cleared and
       // no query runs. retainAll changes the list returned by the permission service.
       if(orgIds != null){
            // 再与过滤条件中的组织取交集
            if(!orgSet.isEmpty()) orgIds.retainAll(orgSet);
            // 比对后如果为空，就不需要查询
            if(orgIds.isEmpty()) {
                AbstractFormDataModel m = (AbstractFormDataModel)this.getModel();
                m.setValue("depreusecount", 0);
                m.deleteEntryData("entryentity");
                this.getView().updateView("entryentity");
                return;
            }
            sql3.appendIn(" where a.forgid", orgIds.toArray());
        } else if(!orgSet.isEmpty()){
           sql3.appendIn(" where a.forgid", orgSet.toArray());
        }

        // Each later condition checks whether a where clause already exists to choose between "
        // where " and " and ". Example: no org filter, uses {5} and statuses {"C"} give where
        // a.fdepreuse in (...) and a.fstatus in (...).
        if (!depreuseSet.isEmpty()) {
            if(sql3.toString().contains("where")){
                q = " and ";
            }else{
                q = " where ";
            }
            sql3.appendIn(q+" a.fdepreuse", depreuseSet.toArray());
        }

        if (!statusSet.isEmpty()) {
            if(sql3.toString().contains("where")){
                q = " and ";
            }else{
                q = " where ";
            }
            sql3.appendIn(q+" a.fstatus ", statusSet.toArray());
        }

        // Rows come newest log first; the map below still compares times, so the outcome does not
        // rest on this order.
        sql3.append(" order by b.fcreatetime desc");


        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fa"), sql3);

        //判断是否有数据
        if (dataSet.isEmpty()) {
            dataSet.close();
            AbstractFormDataModel m = (AbstractFormDataModel)this.getModel();
            m.setValue("depreusecount", 0);
            m.deleteEntryData("entryentity");
            this.getView().updateView("entryentity");
            return;
        }

        // One DepreVo per book, chosen as in the record map above: a row with a non-null, later
        // create time replaces the stored one.
        Map<Long, DepreVo> assetBookToRow = new HashMap<>();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long assetBookId = row.getLong("fid");
            DepreVo depreVo = assetBookToRow.get(assetBookId);
            if (depreVo == null) {
                assetBookToRow.put(assetBookId, rowToDepreVo(row,bookIdPeriodId2DepreInfo));
            } else {
                // 取操作时间最新的最新的折旧
                Date depreVoCreateDate = depreVo.getCreateDate();
                Date createDate = row.getDate("fcreatetime");
                if (createDate != null && (depreVoCreateDate == null || depreVoCreateDate.before(createDate))) {
                    assetBookToRow.put(assetBookId, rowToDepreVo(row,bookIdPeriodId2DepreInfo));
                }
            }
        }
        dataSet.close();

        // 填写失败时的明细
        Map<Long, Set<Long>> periodIdBookIdsMap4Failed= new HashMap<>(16);
        for (Map.Entry<Long, DepreVo> entry : assetBookToRow.entrySet()) {
            DepreVo depreVo = entry.getValue();
            String depreStatus = depreVo.getDepreStatus();
            if(! DepreStatusEnum2.FAI.getValue().equals(depreStatus)){
                continue;
            }
             //按期间分组折旧失败的账簿
            Long bookId = depreVo.getAssetBookId();
            Long periodId = depreVo.getCurPeriodId();
            Set<Long> bookIds = periodIdBookIdsMap4Failed.get(periodId);
            if(bookIds==null){
                bookIds = new HashSet<>();
                periodIdBookIdsMap4Failed.put(periodId,bookIds);
            }
            bookIds.add(bookId);
        }


        Map<Long, DynamicObject> assetBookDisLogMap4Failed = FaDisDepreLogUtils.queryLatestDepreLog4Batch(periodIdBookIdsMap4Failed, "result");

        // Grid rows are created in one batch between beginInit and endInit and the view is updated
        // once. Row order follows HashMap iteration, which is why getparam finds rows by book id
        // rather than by stored index.
        AbstractFormDataModel m =(AbstractFormDataModel)this.getModel();
        m.setValue("depreusecount", assetBookToRow.size());
        m.deleteEntryData("entryentity");
        m.beginInit();
        int row = 0;
        TableValueSetter tvs = new TableValueSetter();

        for (Map.Entry<Long, DepreVo> entry : assetBookToRow.entrySet()) {
            DepreVo depreVo = entry.getValue();
            Object bookId = depreVo.getAssetBookId();
            Long disDepreLogId = depreVo.getDisDepreLogId();
            tvs.set(DISLOGID, disDepreLogId, row);
            tvs.set(ORG, depreVo.getOrgId(), row);
            tvs.set(START_PERIOD, depreVo.getStartPeriodId(), row);
            tvs.set(CUR_PERIOD, depreVo.getCurPeriodId(), row);
            Date createDate = depreVo.getCreateDate();
            String depreStatus = depreVo.getDepreStatus();
            // Books with neither a log status nor an audited record show status "A".
            if (depreStatus == null) {
                depreStatus = "A";
            }
            tvs.set(DEPRE_STATUS, depreStatus, row);
            tvs.set(BOOKSTATUS, depreVo.getBookStatus(), row);
            String depreAmountView = "";
            // The amount text depends on status: empty for "A" or "B", the localized
            // view-depreciation link for "C", the latest log result for "D", and the localized
            // unfinished-business text for the re-depreciation status. showView matches on these
            // same texts, so they must stay in step.
            if (depreStatus.equals("A") || depreStatus.equals("B")) {
                depreAmountView="";
            } else if (depreStatus.equals("C")) {
                depreAmountView = ResManager.loadKDString("联查折旧", "FaDepreEditPlugin_2", "fi-fa-formplugin", new Object[0]);
            } else if (depreStatus.equals("D")) {
                DynamicObject newDisDepreLog = assetBookDisLogMap4Failed.get(bookId);
                if(newDisDepreLog!=null){
                    depreAmountView = newDisDepreLog.getString("result");
                }
            } else if (DepreStatusEnum2.NEED_RE_DEPRE.getValue().equals(depreStatus)) {
                depreAmountView = ResManager.loadKDString("存在未完成的业务","FaDepreEditPlugin_3", "fi-fa-formplugin", new Object[0]);
            }
            tvs.set(DEPRE_AMOUNT, depreAmountView, row);
            tvs.set(ASSETBOOKID, bookId, row);
            tvs.set(DEPREUSE, depreVo.getDepreUseId(), row);
            tvs.set(AUDITDATE, createDate, row);
            tvs.set(AUDITOR, depreVo.getCreatorId(), row);
            row++;
        }
        m.batchCreateNewEntryRow(ENTRYENTITY, tvs);
        m.endInit();
        this.getView().updateView(ENTRYENTITY);
        logger.info("refreshPage cost [{}] ms", (System.currentTimeMillis() - startTime));
        return;

    }

    /**
     * 获取组织id和name的映射
     *
     * @return id和组织name的映射
     */
    private Map<Long, String> getOrgIdAndNames(){
        //授权的组织
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(),
                "10", this.getView().getFormShowParameter().getAppId(),
                "fa_new_depre", "/KT7BBQL51C7");

        // Uses the same permission call as refreshPage. Org ids come from books, so an org with no
        // book is absent and an org with several books appears once. With limited permission and
        // an empty org list the map is empty.
        Map<Long, String> idAndNames = new HashMap<>();
        DynamicObject[] assetBooks = null;
        //没有组织权限的账簿下拉框选择为空
        if(!permOrgs.hasAllOrgPerm()){
            List<Long> orgIds = permOrgs.getHasPermOrgs();
            if(!orgIds.isEmpty()){
                assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "org.id, org.name", new QFilter[]{new QFilter("org", "in", orgIds)});
            }
        } else {
            assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "org.id, org.name", null);
        }
        if(assetBooks != null){
            for(DynamicObject assetBook:assetBooks){
                idAndNames.put(assetBook.getLong("org.id"), assetBook.getString("org.name"));
            }
        }
        return idAndNames;
    }

    /**
     * Gathers the clicked row's amount text, period, org, use, period type, book id and log id and
     * hands them to showView, which decides from the text what opens.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        int selectRow = e.getRowIndex();
        String depreamountDeal = getModel().getEntryRowEntity("entryentity", selectRow).getString(DEPRE_AMOUNT);
        Long curperiodId = getModel().getEntryRowEntity("entryentity", selectRow).getDynamicObject("curperiod").getLong("id");
        Long ordId = getModel().getEntryRowEntity("entryentity", selectRow).getDynamicObject("org").getLong("id");
        Long depreuseId = getModel().getEntryRowEntity("entryentity", selectRow).getDynamicObject("depreuse").getLong("id");
        Long periodTypeId = getModel().getEntryRowEntity("entryentity", selectRow).getDynamicObject("curperiod").getDynamicObject("periodtype").getLong("id");
        Object assetbookid = getModel().getEntryRowEntity("entryentity", selectRow).get(ASSETBOOKID);
        Long disDepreLog = getModel().getEntryRowEntity("entryentity", selectRow).getLong("dislogid");
        this.showView(assetbookid, depreamountDeal, curperiodId, ordId, depreuseId, periodTypeId, disDepreLog);
    }

    /**
     * 打开页面
     *
     * @param assetbookid   账簿id
     * @param depreamount   计提明细字段值
     * @param curperiodId   期间id
     * @param ordId         组织id
     * @param depreuseId    折旧用途
     * @param periodTypeId  期间类型
     * @param disDepreLogId 折旧日志id
     */
    private void showView(Object assetbookid, String depreamount, Long curperiodId, Long ordId, Long depreuseId, Long periodTypeId,Long disDepreLogId) {

        // Opens the depreciation report for the row's org, use and a single period when the link
        // text is the view-depreciation text.
        if(depreamount.equals(ResManager.loadKDString("联查折旧", "FaDepreEditPlugin_2", "fi-fa-formplugin", new Object[0]))){
            FilterInfo filter = new FilterInfo();
            filter.addFilterItem("q_org", ordId);
            filter.addFilterItem("depreuse", depreuseId);
            filter.addFilterItem("period_start", curperiodId);
            filter.addFilterItem("period_end", curperiodId);
            filter.addFilterItem("periodtype", periodTypeId);
            filter.addFilterItem("card_range", "select_1");
            ReportQueryParam queryParam = new ReportQueryParam();
            queryParam.setFilter(filter);
            ReportShowParameter parameter = new ReportShowParameter();
            parameter.setFormId("fa_rpt_depreciation");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setQueryParam(queryParam);
            parameter.setCustomParam("q_org", ordId);
            parameter.setCustomParam("depreuse", depreuseId);
            parameter.setCustomParam("fromDepreEditPage", true);
            getView().showForm(parameter);
        } else if(depreamount.equals(ResManager.loadKDString("存在未完成的业务","FaDepreEditPlugin_3", "fi-fa-formplugin", new Object[0]))){
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("fa_depre_validate_deal");
            HashMap<String, Object> map = new HashMap<>();
            map.put("asssetbookId", assetbookid);
            map.put("curperiodId",curperiodId);
            map.put("ordId",ordId);
            map.put("depreuseId",depreuseId);
            DynamicObject disLogObj = QueryServiceHelper.queryOne("fa_disdepre_log", "result_tag", new QFilter[]{
                    new QFilter("id", "=", disDepreLogId)
            });
            String curBookDepreCheckStr = disLogObj.getString("result_tag");
            Map<String, Object[]> cacheDepreCheckMap = SerializationUtils.fromJsonString(curBookDepreCheckStr, Map.class);
            if(StringUtils.isBlank(cacheDepreCheckMap) || CollectionUtils.isEmpty(cacheDepreCheckMap)){
                throw new KDBizException(ResManager.loadKDString("计提查看跳转传递参数为空。","FaDepreEditPlugin_4", "fi-fa-formplugin", new Object[0]));
            }
            try{
                map.put(CACHE_DEPRE_CHECK, JSONUtils.toString(cacheDepreCheckMap));
            }catch(IOException e){
                throw new KDBizException(e.getMessage());
            }

            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParams(map);
            parameter.setCloseCallBack(new CloseCallBack(this, "viewdeprevalidate"));
            getView().showForm(parameter);
        }
    }


    /**
     * A returned "depreAgain" restarts depreciation for the rows selected now. Otherwise the
     * return data is treated as a map; when non-empty its "pageId" and serialized "filter" open a
     * filtered list. That branch refreshes the grid whatever the map held.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
       super.closedCallBack(e);
        Object depreAgain = e.getReturnData();
        if("depreAgain".equals(depreAgain+"")) {
            IDataModel m = getModel();
            tbldepreMethod(m);
        }
        else{
            Map<String,String> resultMap =(Map<String,String>)depreAgain;
            if(!CollectionUtils.isEmpty(resultMap)){
                ListShowParameter parameter = new ListShowParameter();
                parameter.setFormId("bos_list");
                String filter = resultMap.get("filter");
                parameter.setCustomParam("filter",resultMap.get("filter"));
                parameter.setBillFormId(resultMap.get("pageId"));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getListFilterParameter().getQFilters().add(QFilter.fromSerializedString(filter+""));
                getView().showForm(parameter);
            }
            refreshPage(true);
        }

    }

    /**
     * 计提每个账簿
     *
     * @param assetBookSet 批量账簿
     */
    private void depreciateByThread(Set<DynamicObject> assetBookSet) {
        //是否启用平台公共线程池
        boolean enablePlatformThreadPool=FaBillParamUtils.getBooleanValue(null,null,null,"enableplatformthreadpool");

        // The bill parameter decides between the platform thread service and this class's fixed
        // pool; either way the call returns at once and depreciate runs in the background.
        if(enablePlatformThreadPool){
            ThreadService.execute(()->depreciate(assetBookSet), TaskType.FA_DEPRE_EDIT);

        }
        else{
            THREAD_POOL.execute(()->depreciate(assetBookSet));
        }



    }

    /**
     * Runs the "fadepreciate" operation on fa_assetbook for one org's books with the option
     * fromFaDepreEditPlugin set to "true". Any exception, from the call or from an unsuccessful
     * result, marks every book of the group failed in the page cache and stores its message in the
     * app cache, so the whole group shows the same error.
     */
    private void depreciate(Set<DynamicObject> assetBookSet){
        try {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("fromFaDepreEditPlugin", "true");
            OperationResult executeOperate = OperationServiceHelper.executeOperate("fadepreciate", "fa_assetbook",
                    assetBookSet.stream().map(DataEntityBase::getPkValue).toArray(), operateOption);
            // Error messages are joined with a comma after each, e.g. "a" and "b" give "a,b,", and
            // thrown so the catch below handles them like any other exception.
            if (!executeOperate.isSuccess()) {  // 汇总错误信息后抛出
                StringBuilder sb = new StringBuilder();
                for (OperateErrorInfo errorInfo : executeOperate.getAllErrorInfo()) {
                    sb.append(errorInfo.getMessage()).append(",");
                }
                throw new KDBizException(sb.toString());
            }
        } catch (Exception e) {
            FaDepreEditPlugin.logger.error("折旧", e);

            dealCommonException(assetBookSet, e, "true");

            Map<String, String> map = new HashMap<>();
            map.put("errMsg", e.getMessage());
            for(DynamicObject assetBook : assetBookSet){
                Object assetBookId = assetBook.getPkValue();
                cache.put(assetBookId + "DailyDepreImpl_cacheKey", map);
            }
        }
    }

    /**
     * 公共的异常处理
     */
    private void dealCommonException(Set<DynamicObject> assetBookSet, Exception e, String type){
        // Marks each book of the set through the single-book overload below.
        for (DynamicObject assetBook : assetBookSet) {
            Object pkValue = assetBook.getPkValue();
            dealCommonException(assetBook, pkValue, e, type);
        }
    }

    /**
     * Writes the failure mark under pk + "failed"; getparam treats only "true" as final and reads
     * the error text from the app cache.
     */
    private void dealCommonException(DynamicObject assetBook, Object pkValue, Exception e, String type){
        String failKey = pkValue + "failed";
        this.getPageCache().put(failKey, type);
    }

    /**
     * Called on each progress tick: polls the followed books through getparam and reports a fixed
     * value of 60, so the bar does not reflect real completion.
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        int value = 60;
        getparam();
        evt.setProgress(value);
    }

    /**
     * Called on every progress tick. It updates the rows of the books still tracked in
     * "idcollection" from each book's latest disdepre log. A book leaves tracking once it reaches
     * a final state: success, failure, interrupt, need for re-depreciation, or a "true" failure
     * mark in the page cache. INIT and DOING keep it tracked. Books without a log or a mark yet are
     * skipped and checked again on the next tick. The reduced set is written back at the end.
     */
    private void getparam() {
        String idcollection = getPageCache().get("idcollection");
        if(idcollection == null) return;
        Set<Long> bookids = SerializationUtils.fromJsonString(idcollection,Set.class);
        // A refresh or search rebuilds the rows in another order, so each book's row is found by
        // its id; a book no longer listed is no longer followed.
        Map<String, Integer> bookRows = new HashMap<>();
        for (int i = 0; i < getModel().getEntryRowCount(ENTRYENTITY); i++) {
            bookRows.put(String.valueOf(getModel().getValue(ASSETBOOKID, i)), i);
        }
        bookids.removeIf(bookId -> !bookRows.containsKey(bookId.toString()));
        // The bar is stopped when nothing is left to follow; the method carries on and writes back
        // the empty set.
        if(bookids.isEmpty()) {
            ProgressBar pro = this.getControl(PROGRESSBARAP);
            pro.stop();
        }
        // 批量获取关联折旧日志
        Map<Long, Set<Long>> periodIdBookIdsMap = new HashMap<>(bookids.size());
        IDataModel model = getModel();
        for(Long bookId : bookids){
            int row = bookRows.get(bookId.toString());
            Long periodId = ((DynamicObject) model.getValue(CUR_PERIOD, row)).getLong("id");
            Set<Long> groupBookIds = periodIdBookIdsMap.get(periodId);
            if (groupBookIds == null) {
                groupBookIds = new HashSet<>();
                periodIdBookIdsMap.put(periodId, groupBookIds);
            }
            groupBookIds.add(bookId);
        }

        String queryFields = Fa.comma("id","assetbook","allcount","depredcount","creator","createtime","finishtime","status","result","result_tag");
        Map<Long, DynamicObject> assetBookDisLogMap = FaDisDepreLogUtils.queryLatestDepreLog4Batch(periodIdBookIdsMap, queryFields);

        IDataModel m = getModel();
        int row;
        Iterator<Long> iterator = bookids.iterator();
        while(iterator.hasNext()){

            Long bookid = iterator.next();
            row = bookRows.get(bookid.toString());
            DynamicObject period = (DynamicObject) m.getValue("curperiod", row);

            DynamicObject newDisDepreLog = assetBookDisLogMap.get(bookid);
            String cacheFailed = getPageCache().get(bookid + "failed");
            // Skipped books stay followed and are checked again on the next tick.
            if(newDisDepreLog==null && cacheFailed==null){
                continue;
            }

            // The row keeps the id of its latest log so hyperLinkClick can pass it on.
            if(newDisDepreLog!=null) m.setValue(DISLOGID, newDisDepreLog.getLong("id"),row);

            // A failure mark takes precedence over the log status. Any mark other than "true"
            // leaves the book tracked and the row unchanged. A run that fails before writing a log
            // has only the mark.
            if (cacheFailed != null) {
                if (cacheFailed.equalsIgnoreCase("true")) {
                    m.setValue(DEPRE_STATUS, "D", row);
                    Map<String, Object> cacheMap = cache.get(bookid + "DailyDepreImpl_cacheKey", Map.class);
                    // The failure text comes from the app-cache map that depreciate wrote under
                    // the same book id.
                    m.setValue(DEPRE_AMOUNT, cacheMap.get("errMsg"), row);
                    iterator.remove();
                }
            } else{

                // allcount is the card total and depredcount the cards finished so far; e.g. DOING
                // with 40 of 100 shows a run count of 40 and a total of 100.
                int cardSize = newDisDepreLog.getInt("allcount");
                int finish = newDisDepreLog.getInt("depredcount");
                String taskStatus = newDisDepreLog.getString("status");

                DepreStatusEnum2 statusEm = DepreStatusEnum2.fromString(taskStatus);

                // Success shows the no-cards message when the total is zero, otherwise the
                // view-depreciation link, and fills total, creator and time from the log.
                if(DepreStatusEnum2.SUC == statusEm){
                    // 卡片数量为0
                    if(cardSize==0){
                        m.setValue(DEPRE_AMOUNT, ResManager.loadKDString("本期不存在需要计提折旧的卡片。", "FaDepreEditPlugin_5", "fi-fa-formplugin", new Object[0]),row);
                    }else {
                        m.setValue(DEPRE_AMOUNT, ResManager.loadKDString("联查折旧", "FaDepreEditPlugin_2", "fi-fa-formplugin", new Object[0]), row);
                    }
                    m.setValue(DEPRE_STATUS, "C", row);
                    m.setValue(ALL_DEPREAMOUNT, cardSize, row);
                    m.setValue(AUDITOR, newDisDepreLog.getString("creator"), row);
                    m.setValue(AUDITDATE, newDisDepreLog.getDate("createtime"), row);
                    iterator.remove();
                }else  if(DepreStatusEnum2.INIT == statusEm){
                    // 初始状态，不做操作
                } else if(DepreStatusEnum2.DOING == statusEm){

                    // While running, only the finished count and total change and the book stays
                    // followed.
                    m.setValue(DEPRE_AMOUNT,String.format(ResManager.loadKDString("本次折旧卡片数：%s。", "FaDepreEditPlugin_6", "fi-fa-formplugin", new Object[0]),finish),row);
                    m.setValue(ALL_DEPREAMOUNT, cardSize, row);
                }else  if(DepreStatusEnum2.FAI == statusEm){
                    // Failure and interrupt both copy the log result into the amount column and
                    // stop following the book; they differ only in status, "D" versus "E".
                    m.setValue(DEPRE_STATUS, "D", row);
                    m.setValue(DEPRE_AMOUNT, newDisDepreLog.getString("result"), row);
                    iterator.remove();
                }else  if(DepreStatusEnum2.INTERRUPT == statusEm){
                    m.setValue(DEPRE_STATUS, "E", row);
                    m.setValue(DEPRE_AMOUNT, newDisDepreLog.getString("result"), row);
                    iterator.remove();
                }else if(DepreStatusEnum2.NEED_RE_DEPRE == statusEm){
                    // Re-depreciation uses the enum's own value as status and shows the
                    // unfinished-business text that showView links to the validation form.
                    m.setValue(DEPRE_STATUS, statusEm.getValue(), row);
                    m.setValue(DEPRE_AMOUNT, ResManager.loadKDString("存在未完成的业务", "FaDepreEditPlugin_3", "fi-fa-formplugin", new Object[0]), row);
                    m.setValue(AUDITOR, newDisDepreLog.getString("creator"), row);
                    m.setValue(AUDITDATE, newDisDepreLog.getDate("createtime"), row);
                    iterator.remove();
                }
            }
        }

        // Writes back the reduced set; books still INIT, DOING, without a log or with a mark other
        // than "true" remain.
        getPageCache().put("idcollection", SerializationUtils.toJsonString(bookids));
    }

    /**
     * 获取折旧日志表中的折旧状态
     *@param deprestatus 折旧状态
     * @return 从折旧日志表中实现折旧状态的转换，计提明细字段的状态显示问题
     */
    private String getDepreStatus(Object deprestatus){
        // Maps the depreciation record status to the grid code: "1" to "B", "2" to "C", "3" to
        // "D"; null or any other value gives "A".
        if(deprestatus == null) return "A";
        switch (String.valueOf(deprestatus)){
            case "1":
                return "B";
            case "2":
                return "C";
            case "3":
                return "D";
            default:
                return "A";
        }
    }

    /**
     * Single clicks need no handling; the method exists for the listener interface.
     */
    public void cellClick(CellClickEvent cellClickEvent) {
    }


    /**
     * Double-clicking the org cell of the first row reveals the viewlog button on its own, apart
     * from the shortcut that shows all maintenance buttons.
     */
    public void cellDoubleClick(CellClickEvent evt){
            String fieldKey = evt.getFieldKey();
            int rowInt = evt.getRow();
            if ("org".equals(fieldKey)&&rowInt==0){
                getView().setVisible(Boolean.TRUE,"viewlog");
            }

    }

    /**
     * 单据跳转到列表/清单界面
     * @param billEntityId 跳转到的列表/清单的表单id
     * @param formId 列表/清单的id(bos_list)
     * @param showType 打开列表/清单的方式,这里一般都为展示在主页面,ShowType.MainNewTabPage
     * @param view 当前的view对象
     */

    private void pageForwardParam(String billEntityId, String formId, ShowType showType, IFormView view){
        // Shared helper that opens a list view with the given bill form and show type; used for
        // the dynamic card list.
        ListShowParameter  parameter = new ListShowParameter();
        //单据表单id
        parameter.setBillFormId(billEntityId);
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        view.showForm(parameter);
    }

    /**
     * Fills the org filter options with the orgs of books the user may see and clears default
     * selections, so the filter starts with nothing chosen.
     */
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        CommonFilterColumn orgfilterap = (CommonFilterColumn)this.getControl("orgfilterap");
        List<ComboItem> comboItems = getOrgCombos(getOrgIdAndNames());
        orgfilterap.setComboItems(comboItems);
        orgfilterap.setDefaultValues(new ArrayList());
    }

    /**
     * Each org becomes an option whose value is the id as text and whose caption is the org name.
     */
    private List<ComboItem> getOrgCombos(Map<Long, String> idAndNames){
        List<ComboItem> orgCombos = new ArrayList<>(idAndNames.size());
        for(Map.Entry<Long, String> entry : idAndNames.entrySet()){
            ComboItem c = new ComboItem();
            c.setValue(entry.getKey().toString());
            c.setCaption(new LocaleString(entry.getValue()));
            orgCombos.add(c);
        }
        return orgCombos;
    }

    /**
     * 根据传递的QFilter 条件从数据库中定位出查询的范围
     * @param qFilters qFilters
     * @param orgSet orgSet
     * @param depreuseSet 折旧用途depreuseSet
     * @param statusSet 状态set集合
     */
    private Boolean setOrgAndDepreuse(QFilter[] qFilters, Set<Object> orgSet, Set<Object> depreuseSet,Set<Object> statusSet){
        // Runs the given filters on books and adds the org, use and status of each match to the
        // caller's sets. Returns true after clearing the grid and count when nothing matches, so
        // callers skip caching and refreshing; false otherwise.
        DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", "org, depreuse, status", qFilters);
        if(assetBooks == null || assetBooks.isEmpty()){
            AbstractFormDataModel m = (AbstractFormDataModel)this.getModel();
            m.setValue("depreusecount", 0);
            m.deleteEntryData("entryentity");
            this.getView().updateView("entryentity");
            return true;
        }
        for(DynamicObject assetbook:assetBooks){
            Long orgId = assetbook.getLong("org");
            Long depreuseId = assetbook.getLong("depreuse");
            String status = assetbook.getString("status");
            orgSet.add(orgId);
            depreuseSet.add(depreuseId);
            statusSet.add(status);
        }
        return false;
    }

    /**
     * Builds the org, use and status sets from the search. Common filter entries pair field names
     * with values; when a name is org.id, depreuse.id or status, the entry's whole value list is
     * added. Scheme filters are resolved to books through setOrgAndDepreuse into the same sets.
     * The sets replace the cached ones and the grid is refreshed; with no filter the sets are
     * empty and only permissions limit the list.
     */
    public void click(SearchClickEvent searchClickEvent) {
        Set<Object> orgSet = new HashSet<>();
        Set<Object> depreuseSet = new HashSet<>();
        Set<Object> statusSet = new HashSet<>();
        Map<String, List<Map<String, List<Object>>>> filterValues = searchClickEvent.getFilterValues();
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();
        List<Map<String, List<Object>>> customlist = filterValues.get("customfilter");
        List<Map<String, List<Object>>> schemelist = filterValues.get("schemefilter");
        //过滤条件为普通过滤
        if(customlist != null){
            for(int i=0;i<customlist.size();i++){
                Map<String, List<Object>> map1 = customlist.get(i);
                List<Object> listValue = map1.get("Value");
                List<Object> listFieldName = map1.get("FieldName");
                for(int j=0;j<listFieldName.size();j++) {
                    if (listFieldName.get(j).equals("org.id")) {
                        orgSet.addAll(listValue);
                    }
                    if(listFieldName.get(j).equals("depreuse.id")){
                        depreuseSet.addAll(listValue);
                    }
                    if(STATUS.equals(listFieldName.get(j))){
                        statusSet.addAll(listValue);
                    }
                }
            }
        }
        if(schemelist != null){
            List<QFilter> qFilters = filterParameter.getQFilters();
            Boolean flag = setOrgAndDepreuse(qFilters.toArray(new QFilter[0]), orgSet, depreuseSet,statusSet);
            // The grid is already empty here and the previously cached sets stay in place.
            if(flag){//方案查询条件查询不到账簿直接返回即可
                return;
            }
        }
        getPageCache().put("orgSet", SerializationUtils.toJsonString(orgSet));
        getPageCache().put("depreuseSet", SerializationUtils.toJsonString(depreuseSet));
        getPageCache().put("statusSet", SerializationUtils.toJsonString(statusSet));
        refreshPage(true);
    }

    /**
     * Binds the filter container to fa_depre for field metadata and to fa_new_depre as the bill,
     * and points the org, use and status columns at book-level fields: plain fields for the common
     * filters and names for the scheme filters. The init and F7 listeners are registered here.
     */
    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.setEntityId("fa_depre");
        CommonFilterColumn orgfilterap = this.getControl("orgfilterap");
        //此处fieldName走的是账簿的组织，可以传递“org”
        orgfilterap.setFieldName(ORG);
        CommonFilterColumn depreusefilterap = this.getControl("depreusefilterap");
        //此处fieldName走的是账簿的用途，可以传递“depreuse”
        depreusefilterap.setFieldName(DEPREUSE);
        CommonFilterColumn statusFilterAp = this.getControl("statusfilterap");
        //此处fieldName走的是账簿状态
        statusFilterAp.setFieldName(STATUS);
        SchemeFilterColumn orgfilterschemeap = this.getControl("orgfilterschemeap");
        //此处fieldName走的是账簿的组织，传递“org.name”
        orgfilterschemeap.setFieldName(ORG+".name");
        SchemeFilterColumn depreusefilterschemeap = this.getControl("depreusefilterschemeap");
        //此处fieldName走的是账簿的用途，可以传递“depreuse.name”
        depreusefilterschemeap.setFieldName(DEPREUSE+".name");
        SchemeFilterColumn statusFilterColumnAp = this.getControl("statusfiltercolumnap");
        //此处fieldName走的是账簿状态，传递“status”
        statusFilterColumnAp.setFieldName(STATUS);
        filterContainer.setBillFormId("fa_new_depre");
        filterContainer.addFilterContainerInitListener(this);
        filterContainer.addBeforeF7SelectListener(this);
    }
    /**
     * An F7 whose field name contains "org" is limited to orgs that own a book the user may see,
     * using the same permission lookup as the org filter options.
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
        String fieldName = beforeFilterF7SelectEvent.getFieldName();
        if(fieldName.contains(ORG)){
            List<Long> orgIds = new ArrayList<>(this.getOrgIdAndNames().keySet());
            List<QFilter> qfilters = beforeFilterF7SelectEvent.getQfilters();
            qfilters.add(new QFilter("id","in", orgIds));
        }
    }
    /**
     * Per-book row data chosen in refreshPage; setters return the object so rowToDepreVo can chain
     * them.
     */
    static class DepreVo{
        private Long assetBookId;//账簿id
        private Long orgId;//组织id
        private Long depreUseId;//用途id
        private Long disDepreLogId;//折旧日志
        private Long startPeriodId;//启用期间
        private Long curPeriodId;//当前期间
        private String depreStatus;//折旧状态
        private Long creatorId;//最后一次折旧的操作人
        private Date createDate;//折旧时间
        /**
         * Book status from the main query, written to the status column of the grid.
         */
        private String bookStatus;
        public String getBookStatus() {
            return bookStatus;
        }

        public DepreVo setBookStatus(String bookStatus) {
            this.bookStatus = bookStatus;
            return this;
        }

        public DepreVo setAssetBookId(Long assetBookId) {
            this.assetBookId = assetBookId;
            return this;
        }

        public DepreVo setOrgId(Long orgId) {
            this.orgId = orgId;
            return this;
        }

        public DepreVo setDepreUseId(Long depreUseId) {
            this.depreUseId = depreUseId;
            return this;
        }

        public DepreVo setStartPeriodId(Long startPeriodId) {
            this.startPeriodId = startPeriodId;
            return this;
        }

        public DepreVo setCurPeriodId(Long curPeriodId) {
            this.curPeriodId = curPeriodId;
            return this;
        }

        public DepreVo setDepreStatus(String depreStatus) {
            this.depreStatus = depreStatus;
            return this;
        }

        public DepreVo setCreatorId(Long creatorId) {
            this.creatorId = creatorId;
            return this;
        }

        public DepreVo setCreateDate(Date createDate) {
            this.createDate = createDate;
            return this;
        }

        public DepreVo setDisDepreLogId(Long disDepreLogId) {
            this.disDepreLogId = disDepreLogId;
            return this;
        }

        public Long getDisDepreLogId() {
        	return disDepreLogId;
        }

        public Long getAssetBookId() {
            return assetBookId;
        }

        public Long getOrgId() {
            return orgId;
        }

        public Long getDepreUseId() {
            return depreUseId;
        }

        public Long getStartPeriodId() {
            return startPeriodId;
        }

        public Long getCurPeriodId() {
            return curPeriodId;
        }

        public String getDepreStatus() {
            return depreStatus;
        }

        public Long getCreatorId() {
            return creatorId;
        }

        public Date getCreateDate() {
            return createDate;
        }
    }

    /**
     * 数据集中每一行行转化为折旧对象
     *
     * @param row
     * @return
     */
    private DepreVo rowToDepreVo(Row row,Map<String,Object[]> bookIdPeriodId2DepreInfo) {
        // Fills a DepreVo from a main-query row; the log columns are null when the book has no
        // matching log.
        DepreVo vo = new DepreVo()
                .setAssetBookId(row.getLong("fid"))
                .setOrgId(row.getLong("forgid"))
                .setDepreUseId(row.getLong("fdepreuse"))
                .setDisDepreLogId(row.getLong("logId"))
                .setStartPeriodId(row.getLong("fenableperiodid"))
                .setCurPeriodId(row.getLong("fcurrentperiodid"))
                .setDepreStatus(row.getString("fstatus"))
                .setCreatorId(row.getLong("fcreatorid"))
                .setCreateDate(row.getDate("fcreatetime"))
                .setBookStatus(row.getString("bookstatus"));

        // 折旧日志中没有状态时，取折旧记录中的状态
        if(vo.getDepreStatus()==null){
            // Without a log status the audited record of the same book and period supplies status,
            // time and creator; e.g. record status "2" gives "C". With neither, the status stays
            // null and refreshPage shows "A".
            String key = vo.getAssetBookId()+"_"+vo.getCurPeriodId();
            Object[] depreInfo = bookIdPeriodId2DepreInfo.get(key);
            if(depreInfo!=null){
                String depreStatus = getDepreStatus(depreInfo[0]);
                vo.setDepreStatus(depreStatus);
                vo.setCreateDate((Date) depreInfo[1]);
                vo.setCreatorId((Long) depreInfo[2]);
            }
        }

        return vo;
    }


}

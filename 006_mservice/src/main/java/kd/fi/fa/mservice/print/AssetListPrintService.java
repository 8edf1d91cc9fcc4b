/*
 * Produces printable output for asset card reports by driving the fa_rpt_card report form without
 * a user interface. printCardListRpt normalizes the organization parameter, loads the depreciation
 * use, period type and period, and looks up the chosen template's type. simulateReportSearch then
 * builds the report view, fills its filter fields and triggers a search, returning the page id;
 * getExportAllReportModel registers the query for that page and submits it. The page id is handed
 * to the PDF service or the print service, and the collected file locations are returned. Every
 * early exit returns an empty set.
 */
package kd.fi.fa.mservice.print;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.print.NotePrintService;

/**
 * 卡片打印，需要模拟报表搜索的过程
 */
public class AssetListPrintService {

    private static final Log logger = LogFactory.getLog(AssetListPrintService.class);

    /**
     * 批量打印固定资产卡片。以报表为打印模板
     * @param params 参数封装
     * @return 打印文件下载链接
     */
    public Set<String> printCardListRpt(Map<String, Object> params) {
        // 1. 获得参数
        String formId = "fa_rpt_card";
        // The org parameter may take three forms. A Collection is added as-is. A comma-separated
        // string such as "1,2" is parsed to 1L and 2L, and a non-numeric part throws
        // NumberFormatException. A Long array is added element by element. Any other type, or no
        // ids at all, ends printing with an empty set.
        Object orgParam = params.get("org");
        List<Object> orgIds = new ArrayList<>(5);
        if (orgParam instanceof Collection) {
            orgIds.addAll((Collection<?>) orgParam);
        } else if (orgParam instanceof  String && StringUtils.isNotEmpty((String) orgParam)) {
            String[] split = ((String) orgParam).split(",");
            for (String id : split) {
                orgIds.add(Long.parseLong(id));
            }
        } else if (orgParam instanceof Long[]) {
            orgIds.addAll(Arrays.asList((Long[])orgParam));
        }
        if (orgIds.isEmpty()) {
            return Collections.emptySet();
        }
        // Each of the three ids must resolve to a cached record. Otherwise a KDBizException naming
        // the missing id is thrown before any report work starts.
        Long depreuseId = (Long) ObjectConverter.convert(params.get("depreuseId"), Long.class, true);
        Long periodTypeId = (Long) ObjectConverter.convert(params.get("periodTypeId"), Long.class, true);
        Long periodId = (Long) ObjectConverter.convert(params.get("periodId"), Long.class, true);
        DynamicObject depreuse = BusinessDataServiceHelper.loadSingleFromCache(depreuseId, "fa_depreuse");
        if (depreuse == null) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("折旧用途不存在，ID=%s", "AssetListPrintService_2",
                    "fi-fa-mservice", new Object[0]), depreuseId));
        }
        DynamicObject periodType = BusinessDataServiceHelper.loadSingleFromCache(periodTypeId, "bd_period_type");
        if (periodType == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("会计期间类型不存在，ID=%s",
                    "AssetListPrintService_3", "fi-fa-mservice", new Object[0]), periodTypeId));
        }
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        if (period == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("会计期间不存在，ID=%s",
                    "AssetListPrintService_4", "fi-fa-mservice", new Object[0]), periodId));
        }
        // templateId must be present, and it is cast to String in both output paths below.
        Object defaultTemplateId = params.get("templateId"); // 指定打印模板，可能不是默认模板
        if (Objects.isNull(defaultTemplateId)) {
            throw new KDBizException(ResManager.loadKDString("打印报表失败。未设置默认打印模板。",
                    "AssetListPrintService_5", "fi-fa-mservice", new Object[0]));
        }
        Set<String> urlSet = new HashSet<>(2);

        // 2. 查找打印模板
        QFilter qFilter  = new QFilter("printtplid", "=", defaultTemplateId);
        // If no bos_manageprinttpl record matches the template id, nothing is printed and the
        // empty set is returned.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_manageprinttpl", "id,type", qFilter.toArray());
        if (dynamicObject != null) {
            // 3. 模拟报表搜索过程
            String rptPageId = simulateReportSearch(params, orgIds, depreuse, periodType, period);
            String printLang = (String) params.get("printlang");
            // An empty page id is how simulateReportSearch reports that the report found no rows.
            if (StringUtils.isEmpty(rptPageId)) {
                logger.warn("报表打印失败");
                return urlSet;
            }

            // 4. 打印
            String type = dynamicObject.getString("type");
            // Type A yields one PDF URL. Type B yields one file path per attachment the print
            // service returns. Any other type leaves the set empty.
            if ("A".equals(type)) {
                // 打印pdf
                NotePrintService notePrintService = new NotePrintService();
                //  创建PDF
                String samplePdfUrl = notePrintService.createPdfUrl(rptPageId, formId, (String)defaultTemplateId,
                        null, null);
                urlSet.add(samplePdfUrl);
            } else if ("B".equals(type)) {
                // 调用打印服务生成附件
                PrintWork work = new PrintWork();
                work.setPageId(rptPageId);
                work.setPrintLang(printLang);
                work.setExpType("1");
                PrintTask task = new PrintTask();
                task.setFormId(formId);
                task.setPageId(rptPageId);
                task.setPrintType("report");
                task.setTplId((String)defaultTemplateId);

                // pageIDForPrint and printAll are passed in the work's extension parameters,
                // alongside the page id already set on the work and the task.
                Map<String,Object> extParam = new HashMap<>(2);
                extParam.put("pageIDForPrint", rptPageId);
                extParam.put("printAll", true);
                work.setExtParam(extParam);

                work.add(task);
                PrtAttach prtAttach = BosPrintServiceHelper.execPrint(work);
                List<PrtAttach.AttachDetail> attachDetails = prtAttach.getAttachDetail();
                for (PrtAttach.AttachDetail attachDetail : attachDetails) {
                    urlSet.add(attachDetail.getFilePath());
                }
            }

        }
        return urlSet;
    }

    /**
     * 模拟报表搜索过程
     */
    private String simulateReportSearch(Map<String, Object> params, List<Object> orgIds,
                                        DynamicObject depreuse, DynamicObject periodType, DynamicObject period) {
        FormConfig config = FormMetadataCache.getFormConfig("fa_rpt_card");
        ReportView view = null;
        String pageId = null;

        // 模拟创建报表视图
        ReportShowParameter report = new ReportShowParameter();
        report.beginInit();
        report.setFormId("fa_rpt_card");
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        report.setFormConfig(config);
        report.setCustomParam("bos_reportConcurrencyQueryLimit", "false");
        // The page id is captured between beginInit and endInit. It is reused for the page cache,
        // the report cache and the print calls, so all of them refer to the same report instance.
        pageId = report.getPageId();
        String reportJson = FormShowParameter.toJsonString(report);
        report.endInit();
        //获取表单的实现类,通过参数实现类型可以是表单FormShowParameter和报表ReportShowParameter
        view = (ReportView) report.createView();
        // The serialized show parameter is put into the view's page cache under the
        // FormShowParameter simple name before initialize is called.
        PageCache page = new PageCache(pageId);
        view.addService(IPageCache.class,page);
        page.put(FormShowParameter.class.getSimpleName(),reportJson);
        view.initialize(report);

        // 模拟设置过滤条件
        IDataModel model = view.getModel();
        model.beginInit();
        // A fresh data row is created before the filter values are set, and all values are set
        // between beginInit and endInit.
        model.createNewData();
        model.setValue("depreuse", depreuse);
        model.setValue("periodtype", periodType);
        model.setValue("q_period", period);
        // Only organizations that bos_org returns are added, so unknown ids are dropped silently.
        // Each new entry of the multi-select q_org collection holds both the org object and its
        // id.
        Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org", new QFilter[]{new QFilter("id", "in", orgIds)});
        DynamicObjectCollection orgColls = (DynamicObjectCollection) model.getValue("q_org");
        orgColls.clear();
        DynamicObjectType objType = orgColls.getDynamicObjectType();
        for (Map.Entry<Object, DynamicObject> entry : orgs.entrySet()) {
            DynamicObject orgItem = new DynamicObject(objType);
            orgItem.set("fbasedataid", entry.getValue());
            orgItem.set("fbasedataid_id", entry.getKey());
            orgColls.add(orgItem);
        }
        model.setValue("q_org", orgColls);
        // The two flags are set only when their keys are present. Otherwise the filter keeps the
        // model's default values.
        if (params.containsKey("includeClearCard")) {
            Boolean includeClearCard = (Boolean) ObjectConverter.convert(params.get("includeClearCard"), Boolean.class, true);
            model.setValue("list_clearcard", includeClearCard);
        }
        if (params.containsKey("includeUnAudit")) {
            Boolean includeUnAudit = (Boolean) ObjectConverter.convert(params.get("includeUnAudit"), Boolean.class, true);
            model.setValue("list_unaduit", includeUnAudit);
        }
        model.endInit();

        // 模拟点击搜索
        ReportFilter filter = (ReportFilter) view.getControl("reportfilterap");
        // search runs the report with the filter values set above. The query parameters are then
        // read from the report list's model.
        filter.search();

        // 查询报表模型
        ReportListModel listModel = this.getExportAllReportModel(view, view.getReportList(), pageId);
        // A report with no rows returns an empty string instead of the page id.
        if (listModel.getRowCount() < 1) {
            logger.warn("报表未查询到有效数据行");
            return "";
        }
        return pageId;
    }

    /**
     *  获取打印的报表模型
     * @return 报表模型
     */
    private ReportListModel getExportAllReportModel(ReportView view, ReportList reportList, String pageId) {
        // The query parameter is taken from the list passed in, while the task is submitted on the
        // reportlistap control. The parameter is stored in the report cache keyed by pageId, the
        // same id later passed to the print calls.
        ReportQueryParam queryParam = reportList.getReportModel().getReportQueryParam();
        ReportList list = (ReportList) view.getControl("reportlistap");
        String traceId = RequestContext.get().getTraceId();
        IReportCache reportCache = ReportCacheManager.getInstance().getCache();
        reportCache.setReportQueryParam(pageId, queryParam);
        ReportListModel reportModel = (ReportListModel)list.getReportModel();
        reportModel.setPageId(pageId);
        // The query is submitted as an asynchronous task tagged with the request's traceId, and
        // the model is returned right after submission.
        list.setAsynQuery(true);
        list.submitTask(queryParam, traceId);
        return reportModel;
    }


}

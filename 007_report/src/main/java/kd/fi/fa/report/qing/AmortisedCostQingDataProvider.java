/*
 * Feeds a Qing analysis page with amortised cost report data in two steps keyed by the page id.
 * getMeta must run first: it reads the query parameters and column list from the page cache, runs
 * the cost query, and stores the cached data set id and the built QingMeta in the "fa" app cache.
 * getData reads both back, pages through the cached rows and fills each row's cells, replacing
 * amount fields with use-right, form-calculated and range values from FaAmortisedCostPlugin.
 * Columns are matched to data set fields by lowercase key throughout.
 */
package kd.fi.fa.report.qing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.FractionalType;
import kd.bos.algo.datatype.IntegralType;
import kd.bos.algo.datatype.NullType;
import kd.bos.algo.datatype.TimestampType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.report.formplugin.FaAmortisedCostPlugin;
import kd.fi.fa.report.query.FaCostListQuery;

public class AmortisedCostQingDataProvider implements IQingDataProvider {
    public final static String QING_PAGE = "fa_qing_amortised_cost";
    /**
     * Page-cache keys written by the calling page; COLUMNS is also rewritten by getMeta with the
     * columns resolved for the filter.
     */
    public final static String CACHE_QUERY_PARAM = "queryparam";
    public final static String COLUMNS = "columns";
    /**
     * App-cache key prefixes; the page id is appended so each Qing page keeps its own cache id and
     * meta.
     */
    private final static String CACHE_ID = "AmortisedCostQingDataProvider_cacheID";
    private final static String QING_META = "AmortisedCostQingDataProvider_qingMeta";
    private final static Log logger = LogFactory.getLog(AmortisedCostQingDataProvider.class);

    @Override
    public QingData getData(String pageId, int startRow, int limit) {
        IAppCache appCache = AppCache.get("fa");
        IPageCache pageCache = this.getPageCache(pageId);
        // Both values are stored by getMeta as Base64-serialized objects; without a prior getMeta
        // call for this pageId the cache id is null and no rows are returned.
        QingMeta qingMeta = (QingMeta) SerializationUtils.deSerializeFromBase64(appCache.get(QING_META + pageId, String.class));
        String cacheId = (String) SerializationUtils.deSerializeFromBase64(appCache.get(CACHE_ID + pageId, String.class));
        String filterStr = pageCache.get(CACHE_QUERY_PARAM);
        ReportQueryParam queryParam = (ReportQueryParam)SerializationUtils.deSerializeFromBase64(filterStr);
        FilterInfo filterInfo = queryParam.getFilter();

        DynamicObject queryPeriod = filterInfo.getDynamicObject("q_period_select");
        // Reloads the selected period by id with begindate, enddate, periodtype, periodnumber and
        // periodyear, which are passed to the FaAmortisedCostPlugin helpers below.
        queryPeriod = BusinessDataServiceHelper.loadSingle("bd_period","begindate,enddate,periodtype,periodnumber,periodyear",new QFilter("id","=",queryPeriod.getLong("id")).toArray());
        DynamicObjectCollection filterOrg =  filterInfo.getDynamicObjectCollection("q_org");
        List<Long> orgIds = filterOrg.stream().map(r->r.getLong("id")).collect(Collectors.toList());

        QingData qingData = new QingData();
        Map<String,Integer> fieldMap = this.buildQingDataIndexMap(qingMeta);
        List<Object[]> rowList = new ArrayList<>();
        if (cacheId != null) {
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
            int rowCount = cacheDataSet.getRowCount();
            List<Row> list;
            // startRow is 1-based: with 100 cached rows, startRow 101 gives index 100, past the
            // end, so the page is empty instead of reading out of range.
            if (startRow - 1 >= rowCount) {
                list = new ArrayList<>(0);
            } else {
                list = cacheDataSet.getList(startRow - 1, limit);
            }
            Set<Map.Entry<String, Integer>> entrySet = fieldMap.entrySet();
            int size  = entrySet.size();
            Set<Long> leaseIdSet = new HashSet<>(list.size());
            Set<Long> masterIds = new HashSet<>(list.size());
            // Contract and master ids are collected from this page only, so the helper queries
            // below cover just the rows being returned.
            for (Row row : list){
                leaseIdSet.add(row.getLong("leasecontract"));
                masterIds.add(row.getLong("masterid"));
            }
            FaAmortisedCostPlugin faAmortisedCostPlugin = new FaAmortisedCostPlugin();
            // 获取主账簿
            Map<Long,DynamicObject> mainBookMap = this.getMainBook(orgIds);
            Map<String, Map<String, Object>> useRightMap = faAmortisedCostPlugin.queryUseRightData(orgIds,masterIds,mainBookMap,queryPeriod);
            // Passes a copy of the page rows. The use-right map is keyed by master id; the form
            // and range results are looked up by "masterId_split_fieldName".
            Map<String, Object> formCalData = faAmortisedCostPlugin.getFormCalData(orgIds,queryPeriod,new ArrayList<>(list),true);
            Map<String,BigDecimal> rangeValues = faAmortisedCostPlugin.getRangeData(queryParam,orgIds, leaseIdSet,queryPeriod);
            // 装填每行数据
            for(Row row : list){
                Object[] data = new Object[size];
                // Rows from the cached data set are cast to PersistedArrayRow to reach their field
                // types.
                RowMeta rowMeta = ((PersistedArrayRow)row).getRowMeta();
                String masterId = row.getString("masterid");
                Map<String, Object> useRight = useRightMap.get(masterId);
                // 无使用权数据时默认为零
                BigDecimal startnetamount = BigDecimal.ZERO;
                BigDecimal monthdepre = BigDecimal.ZERO;
                BigDecimal endnetamount = BigDecimal.ZERO;
                BigDecimal addupyeardepre = BigDecimal.ZERO;
                BigDecimal accumdepre = BigDecimal.ZERO;
                if(useRight != null){
                    startnetamount = (BigDecimal) useRight.get("startnetamount");
                    monthdepre = (BigDecimal) useRight.get("monthdepre");
                    endnetamount = (BigDecimal)useRight.get("endnetamount");
                    addupyeardepre = (BigDecimal) useRight.get("addupyeardepre");
                    accumdepre = (BigDecimal)useRight.get("accumdepre");
                }

                for (Map.Entry<String,Integer> entry : entrySet) {
                    String fieldName = entry.getKey();
                    int columnIndex = entry.getValue();
                    Object fieldValue = null;
                    DataType dataType = rowMeta.getField(fieldName).getDataType();
                    // Dates and timestamps go out as epoch milliseconds from getTime(); null dates
                    // stay null.
                    if(DataType.DateType.equals(dataType) || DataType.TimestampType.equals(dataType)){
                        Date date = row.getDate(fieldName);
                        if(date != null){
                            fieldValue = date.getTime();
                        }
                    } else {
                        fieldValue = row.get(fieldName);
                    }
                    // 用使用权数据替换部分原始字段
                    if(fieldName.equals("startnetamount")){
                        fieldValue = startnetamount;
                    } else if(fieldName.equals("monthdepre")){
                        fieldValue = monthdepre;
                    } else if(fieldName.equals("endnetamount")){
                        fieldValue = endnetamount;
                    } else if(fieldName.equals("addupyeardepre")){
                        fieldValue = addupyeardepre;
                    } else if(fieldName.equals("accumdepre")){
                        fieldValue = accumdepre;
                    }
                    // Precedence for one cell: raw value, then the use-right amount for the five
                    // fields above, then a range value if its key exists (null becoming zero),
                    // otherwise a form-calculated value if present. E.g. key
                    // "1001_split_monthdepre" in rangeValues overrides the use-right monthdepre of
                    // master 1001.
                    String key = masterId + "_split_" + fieldName;
                    if(rangeValues.containsKey(key)){
                        fieldValue = rangeValues.get(key);
                        fieldValue = fieldValue == null ? BigDecimal.ZERO : fieldValue;
                    } else if (formCalData.containsKey(key)){
                        fieldValue = formCalData.get(key);
                    }

                    // 处理空值
                    if(fieldValue == null && DataType.BigDecimalType.equals(dataType)){
                        fieldValue = BigDecimal.ZERO;
                    }
                    // columnIndex comes from the QingMeta column order, so each cell lands in the
                    // position the meta declares.
                    data[columnIndex] = fieldValue;
                }
                // 添加到行数据
                rowList.add(data);
            }
        }
        // With no cache id the index map is still set and the rows stay empty.
        qingData.setDataindex(fieldMap);
        qingData.setRows(rowList);
        return qingData;
    }

    /**
     * Maps each meta column's lowercased key to its position; the LinkedHashMap keeps meta order,
     * e.g. columns Number and OrgName give number→0, orgname→1.
     */
    private Map<String, Integer> buildQingDataIndexMap(QingMeta qingMeta) {
        Map<String,Integer> qingDataIndexMap = new LinkedHashMap<>(qingMeta.getColumns().size());
        int columnSeqNo = 0;
        for(Field col : qingMeta.getColumns()){
            qingDataIndexMap.put(col.getKey().toLowerCase(), columnSeqNo++);
        }
        return qingDataIndexMap;
    }

    @Override
    public QingMeta getMeta(String pageId) {
        IAppCache appCache = AppCache.get("fa");
        IPageCache pageCache = this.getPageCache(pageId);
        String filterStr = pageCache.get(CACHE_QUERY_PARAM);
        String columns = pageCache.get(COLUMNS);
        ReportQueryParam queryParam = (ReportQueryParam)SerializationUtils.deSerializeFromBase64(filterStr);
        List<AbstractReportColumn> columnLst = (List<AbstractReportColumn>)SerializationUtils.deSerializeFromBase64(columns);
        Map<String,ReportColumn> columnMap = new HashMap<>(columnLst.size());
        List<String> otherRealFields = new ArrayList<>(15);
        // Columns are flattened into columnMap: a group contributes only its children, whose
        // captions become "group-child" per locale, e.g. group "Rent" and child "Paid" give
        // "Rent-Paid". Only one level of nesting is handled, and children are cast to
        // ReportColumn.
        for(AbstractReportColumn abstractColumn : columnLst){
            if(abstractColumn instanceof ReportColumnGroup){
                //这里暂时支持两层分组显示
                for(AbstractReportColumn abstractChildrenColumn : ((ReportColumnGroup)abstractColumn).getChildren()){
                    ReportColumn columnChildren = (ReportColumn)abstractChildrenColumn;
                    LocaleString groupLs = abstractColumn.getCaption();
                    LocaleString childrenLs = columnChildren.getCaption();
                    for(Map.Entry<String,String> entry : childrenLs.entrySet()){
                        String key = entry.getKey();
                        String value = entry.getValue();
                        String groupValue = groupLs.get(key);
                        childrenLs.setItem(key, groupValue + "-" + value);
                    }
                    this.columnOp(columnChildren, columnMap, otherRealFields);
                }
            } else {
                this.columnOp(abstractColumn, columnMap, otherRealFields);
            }
        }

        //添加额外查询字段
        otherRealFields.add("number");
        otherRealFields.add("sysswitchdate");
        otherRealFields.add("settlesharesrcid");
        otherRealFields.add("addupyearrent");
        otherRealFields.add("addupyearinterest");
        otherRealFields.add("accumrent");
        otherRealFields.add("accuminterest");

        // 查询数据
        FaCostListQuery faCostListQuery = new FaCostListQuery();
        DataSet dataSet = faCostListQuery.query(queryParam,otherRealFields);
        try{
            // Columns are re-resolved for the filter and written back to the page cache; a failure
            // here is logged and raised as a business exception.
            columnLst = faCostListQuery.getColumns(columnLst,queryParam); //根据过滤条件获取列
            String columnJson = SerializationUtils.serializeToBase64(columnLst);
            pageCache.put(COLUMNS, columnJson);
        } catch (Throwable e){
            logger.error("调用报表查询插件时出现异常", e);
            throw new KDBizException(ResManager.loadKDString("调用报表查询插件时出现异常，请在monitor查看详细信息。", "AmortisedCostQingDataProvider_0"  ,"fi-fa-report"));
        }
        // Adds empty columns for the amounts that getData fills from use-right data, so they exist
        // in the row meta and thus in the Qing meta.
        dataSet = dataSet.addNullField("startleaseliab","leaseamountchg","startnetamount","monthdepre","endnetamount","addupyeardepre","accumdepre");

        // Only the group keyed undue_group is processed here; its children are prefixed with the
        // group caption and registered in columnMap.
        for(AbstractReportColumn column : columnLst){
            if(!(column instanceof ReportColumnGroup)){
                continue;
            }
            ReportColumnGroup columnGroup = (ReportColumnGroup)column;
            String columnGroupFieldKey = columnGroup.getFieldKey();
            if(!"undue_group".equals(columnGroupFieldKey))
                continue;
            for(AbstractReportColumn abstractChildrenCol : columnGroup.getChildren()){
                ReportColumn childrenCol = (ReportColumn)abstractChildrenCol;
                LocaleString groupLs = columnGroup.getCaption();
                LocaleString childrenLs = childrenCol.getCaption();
                for(Map.Entry<String,String> entry : childrenLs.entrySet()) {
                    String key = entry.getKey();
                    // The field added is named by the child caption read before the prefix is
                    // applied, one field per locale entry.
                    String value = childrenLs.get(key);
                    String groupValue = groupLs.get(key);
                    childrenLs.setItem(key, groupValue + "-" + value);
                    // 增加分组列
                    dataSet = dataSet.addNullField(value);
                }
                this.columnOp(childrenCol, columnMap, otherRealFields);
            }
        }

        // 缓存数据，需要进行多次调用，要进行缓存
        CachedDataSet cachedDataSet = dataSet.cache(CacheHint.getDefault());
        String cacheId = cachedDataSet.getCacheId();
        appCache.put(CACHE_ID + pageId, SerializationUtils.serializeToBase64(cacheId));

        // 构建QingMeta
        RowMeta rowMeta = dataSet.getRowMeta();
        kd.bos.algo.Field[] fields = rowMeta.getFields();
        QingMeta qingMeta = new QingMeta();
        // Only data set fields with a matching entry in columnMap become Qing columns; others,
        // such as sysswitchdate unless a column uses it, are left out.
        for (kd.bos.algo.Field field : fields){
            String fieldName = field.getName().toLowerCase();
            ReportColumn reportColumn = columnMap.get(fieldName);
            if(reportColumn != null){
                kd.bos.entity.qing.Field qingField = new kd.bos.entity.qing.Field();
                qingField.setKey(fieldName);
                qingField.setName(reportColumn.getCaption());
                qingField.setHide(reportColumn.isHide());
                // leasecontract is always hidden; its visible text comes through number, which
                // columnOp maps to the same column.
                if("leasecontract".equals(fieldName)){
                    qingField.setHide(true);
                }
                DataType dataType = field.getDataType();
                // Null-added fields have no real type, so they are declared as BigDecimal and
                // typed from that.
                if(dataType instanceof NullType){
                    dataType = DataType.BigDecimalType;
                }
                qingField.setFieldType(getQingTypeByAlgoType(dataType).toNumber());
                qingMeta.addColumn(qingField);
            }
        }
        // Stored for getData, which takes its column order from it.
        appCache.put(QING_META + pageId, SerializationUtils.serializeToBase64(qingMeta));
        return qingMeta;
    }

    private void columnOp(AbstractReportColumn abstractColumn,
                          Map<String,ReportColumn> columnMap, List<String> otherRealFields){
        // When the column shows a property of the referenced leasecontract, the display property
        // is what gets queried and keyed; otherwise the field key is used.
        ReportColumn column = (ReportColumn)abstractColumn;
        if(column.getRefBasedataProp() != null && "leasecontract".equals(column.getRefBasedataProp())){
            String realRefField = column.getDisplayProp(); //输出引用基础资料字段名称
            realRefField = realRefField.toLowerCase();
            otherRealFields.add(realRefField);
            columnMap.put(realRefField, column);
        } else {
            columnMap.put(column.getFieldKey().toLowerCase(), column);
            // The leasecontract column is also registered under number, so the queried number
            // field is shown with its caption.
            if(column.getFieldKey().equals("leasecontract")){
                columnMap.put("number", column);
            }
        }
    }

    // 获取主账簿
    private Map<Long,DynamicObject> getMainBook(List<Long> orgIds){
        String selectFields = Fa.comma("org","depreuse","startperiod.periodyear","periodtype","curperiod");
        QFilter[] filters = new QFilter[]{new QFilter("org", "in", orgIds),new QFilter("ismainbook","=",true)};
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", selectFields, filters);
        // One main book per organization; if an org has several, the later row wins.
        return books.stream().collect(Collectors.toMap(v ->v.getLong("org"), v-> v, (v1, v2)-> v2));
    }

    private IPageCache getPageCache(String pageId) {
        // Resolves the form view for the page id from the current session and uses its page cache,
        // where the calling page stored the query parameters and columns.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        return view.getService(IPageCache.class);
    }

    private QingFieldType getQingTypeByAlgoType(DataType algoType) {
        // Checked in order; any type not matched by these checks maps to String.
        if(algoType instanceof FractionalType) {
            return QingFieldType.Number;
        } else if(algoType instanceof IntegralType) {
            return QingFieldType.Int;
        } else if(algoType instanceof DateType) {
            return QingFieldType.Date;
        } else if(algoType instanceof TimestampType) {
            return QingFieldType.DateTime;
        } else if(algoType instanceof BooleanType) {
            return QingFieldType.Boolean;
        } else {
            return QingFieldType.String;
        }
    }
}

/*
 * Builds the data source for a Qing analysis of the asset card list. getMeta reads the serialized
 * query parameter and report columns from the page cache and runs FaCardListQuery. It caches the
 * resulting dataset and stores the cache id and the built QingMeta in the "fa" app cache, keyed by
 * page id. getData reads both back, so getMeta must run first for a page. getData then returns one
 * page of rows, filling the depreciation setup message column separately through
 * CardDepreSplitDimInfoProcessor.
 */
package kd.fi.fa.report.qing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.FractionalType;
import kd.bos.algo.datatype.IntegralType;
import kd.bos.algo.datatype.TimestampType;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.fi.fa.business.enums.AssetCatApplyTypeEnum;
import kd.fi.fa.report.query.FaCardListQuery;
import kd.fi.fa.report.util.CardDepreSplitDimInfoProcessor;
import kd.fi.fa.report.util.Rpt;

/**
 * 卡片列表 - 轻分析, 获取数据源.
 *
 */
public class FaQingAssetListDataProvider implements IQingDataProvider {

    public static final String QING_PAGE = "fa_qing_asset_list";

    /**
     * Page cache keys for the serialized ReportQueryParam and column list;
     * FaQingAssginFormPlugin.initialize writes these same literal keys from the form's custom
     * parameters.
     */
    public static final String CACHE_QUERY_PARAM = "queryparam";
    public static final String COLUMNS = "columns";

    /**
     * Prefixes joined with the page id, so each analysis page has its own app cache entries for
     * the dataset cache id and the serialized metadata.
     */
    private static final String CACHE_ID = "FaQingAssetListDataProvider_cacheID";
    private static final String QING_META = "FaQingAssetListDataProvider_qingMeta";

    public static final String algoKey = "FaQingAssetListDataProvider";

    /**
     * Returns rows from the dataset cached by getMeta, laid out in the column order of the cached
     * QingMeta; when no cache id is stored, the row list is left empty.
     */
    @Override
    public QingData getData(String pageId, int offset, int limit) {

        IAppCache appCache = AppCache.get("fa");
        QingMeta qingMeta = (QingMeta) SerializationUtils.deSerializeFromBase64(
                appCache.get(QING_META + pageId, String.class));
        String cacheId = (String) SerializationUtils.deSerializeFromBase64(appCache.get(CACHE_ID + pageId, String.class));

        QingData qingData = new QingData();
        // The map's insertion order fixes each field's slot in every row array, and the same map
        // is sent as the data index.
        Map<String, Integer> fieldMap = this.buildQingDataIndexMap(qingMeta);
        List<Object[]> rowList = new ArrayList<>();
        if(cacheId == null){
            //缓存ID为空 不抛异常  返回空数据集
        }else {
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
            int rowCount = cacheDataSet.getRowCount();
            List<Row> list;
            // Offset is treated as 1-based: offset 1 with limit 100 reads rows 0 to 99, and an
            // offset past the last row gives an empty page instead of calling getList.
            if (offset - 1 >= rowCount) {
                list = new ArrayList<>(0);
            } else {
                list = cacheDataSet.getList(offset - 1, limit);
            }

            Set<Map.Entry<String, Integer>> entrySet = fieldMap.entrySet();
            int size = entrySet.size();
            for (Row row : list) {
                Object[] data = new Object[size];
                for (Map.Entry<String, Integer> entry : entrySet) {
                    String fieldName = entry.getKey();
                    int columnIndex = entry.getValue();
                    // The stored apply type value is turned into its display name through
                    // AssetCatApplyTypeEnum.
                    if("realcard.assetcat.applytype".equals(fieldName)){
                        data[columnIndex] = AssetCatApplyTypeEnum.getNameByValue(row.get(fieldName));
                    }else if("depresetupmsg".equals(fieldName)) {
                        continue;
                    } else {
                        data[columnIndex] = row.get(fieldName);
                    }
                }
                rowList.add(data);
            }
            // Filling the message needs the "depreuse" and "q_period" filter values from the
            // cached query parameter, both read as base data with an id.
            if(fieldMap.containsKey("depresetupmsg")) {
                String filterStr = getPageCache(pageId).get(CACHE_QUERY_PARAM);
                ReportQueryParam queryParam = (ReportQueryParam) SerializationUtils.deSerializeFromBase64(filterStr);
                FilterInfo filterCondition = queryParam.getFilter();
                DynamicObject depreUse = filterCondition.getDynamicObject("depreuse");
                DynamicObject period = filterCondition.getDynamicObject("q_period");
                // Only the ids of the rows on this page are collected, and the sets drop
                // duplicates, so the processor queries just this page.
                Set<Object> realCardIdSet = new HashSet<>(list.size());
                Set<Object> fincardIds = new HashSet<>(list.size());
                //收集实物卡片和财务卡片ID
                for(Row row : list){
                    Long realCardId = row.getLong("realcard");
                    Long finCardId = row.getLong("fid");
                    realCardIdSet.add(realCardId);
                    fincardIds.add(finCardId);
                }

                //获取分摊维度信息
                CardDepreSplitDimInfoProcessor processor = new CardDepreSplitDimInfoProcessor(depreUse.getLong("id"), period.getLong("id"));
                processor.setDatas(realCardIdSet, fincardIds);
                // queryDimInfo runs after setDatas and before any getDepresetUpMsg call, so the
                // lookups use the ids just collected.
                processor.queryDimInfo();
                Integer derpresetUpSeq = fieldMap.get("depresetupmsg");
                Integer realcardSeq = fieldMap.get("realcard");
                // The realcard, fid and assetbook values are read back from the built rows as
                // Long, so those fields must be in the metadata whenever depresetupmsg is.
                for (Object[] row : rowList) {
                    Long realCardId = (Long) row[realcardSeq];
                    Long finCardId = (Long) row[fieldMap.get("fid")];
                    Long orgId = (Long) row[fieldMap.get("assetbook")];
                    row[derpresetUpSeq] = processor.getDepresetUpMsg(orgId, realCardId, finCardId);
                }
            }

        }

        qingData.setDataindex(fieldMap);
        qingData.setRows(rowList);
        return qingData;

    }


    /**
     * 构建metadata字段和数据索引映射
     */
    private Map<String, Integer> buildQingDataIndexMap(QingMeta qingMeta) {

        // Keys are lowercased and only the first occurrence is kept, so indexes stay consecutive;
        // for columns "A", "a", "B" the map is a=0, b=1.
        Map<String, Integer> qingDataIndexMap = new LinkedHashMap<>(qingMeta.getColumns().size());
        int columnSeqNo = 0;
        for (Field col : qingMeta.getColumns()) {
            if (!qingDataIndexMap.containsKey(col.getKey().toLowerCase())) {
                qingDataIndexMap.put(col.getKey().toLowerCase(), columnSeqNo++);
            }
        }
        return qingDataIndexMap;
    }

    /**
     * Runs the card query for the page's filter, caches its dataset, and derives the Qing fields
     * from the dataset's row meta.
     */
    @Override
    public QingMeta getMeta(String pageId) {

        IAppCache appCache = AppCache.get("fa");
        IPageCache pageCache = getPageCache(pageId);
        String filterStr = pageCache.get(CACHE_QUERY_PARAM);
        String columns = pageCache.get(COLUMNS);
        ReportQueryParam queryParam = (ReportQueryParam) SerializationUtils.deSerializeFromBase64(filterStr);
        // The deserialized column list is extended in place with the financial category column
        // before it is passed to FaReportQingUtils.
        List<AbstractReportColumn> columnLst = (List<AbstractReportColumn>) SerializationUtils.deSerializeFromBase64(columns);

        // 增加财务分类字段
        columnLst.add(Rpt.createColumn(new LocaleString(ResManager.loadKDString("财务分类", "FaQingAssetListDataProvider_0", "fi-fa-report", new Object[0])), "realcard.assetcat.applytype","text"));

        //单独构造折旧设置信息字段
        ReportColumn depresetupmsgCol = null;
        //映射需要更改名字的字段
        Map<String, ReportColumn> columnMap = new HashMap<>();
        // 实物卡片相关字段
        Set<String> otherRealFields = new HashSet<>(16);
        // columnMap links each dataset field name (lowercase) to the report column whose caption
        // and hide flag it takes; otherRealFields collects the extra fields the query must return.
        for (AbstractReportColumn columnField : columnLst) {
            ReportColumn column = (ReportColumn) columnField;
            // Columns that reference the real card are queried as "realcard." plus their display
            // property, while columns that reference the financial card use the display property
            // alone.
            if (column.getRefBasedataProp() != null && "realcard".equals(column.getRefBasedataProp())) {
                String realRefField = "realcard." + column.getDisplayProp();
                realRefField = realRefField.toLowerCase();
                otherRealFields.add(realRefField);
                columnMap.put(realRefField, column);
            }
            else if (column.getRefBasedataProp() != null && "fid".equals(column.getRefBasedataProp())) {
                String finRefField = column.getDisplayProp();
                finRefField = finRefField.toLowerCase();
                otherRealFields.add(finRefField);
                columnMap.put(finRefField, column);
            }
            else if("depresetupmsg".equals(column.getFieldKey())){
                depresetupmsgCol = Rpt.createColumn(column.getCaption(), "depresetupmsg", "text");
            }
            else {
                columnMap.put(column.getFieldKey().toLowerCase(), column);
                // 增加额外字段信息
                if (column.getFieldKey().equals("realcard")) {
                    columnMap.put("realcard.assetname", column);
                }
                if (column.getFieldKey().equals("assetcat")) {
                    columnMap.put("realcard.assetcat.name", column);
                }
                if (column.getFieldKey().equals("assetbook")) {
                    columnMap.put("realcard.org.name", column);
                }
                if (column.getFieldKey().equals("depremethod")) {
                    columnMap.put("depremethod.name", column);
                }
            }
        }

        // These fields are queried on every call, whatever columns were chosen.
        otherRealFields.add("realcard.assetname");
        otherRealFields.add("realcard.assetcat.name");
        otherRealFields.add("realcard.assetcat.level");
        otherRealFields.add("realcard.assetcat.applytype");
        otherRealFields.add("realcard.org.name");
        otherRealFields.add("depremethod.name");

        DataSet dataSet = (new FaCardListQuery()).qingQuery(queryParam, otherRealFields);
        //去除币别字段
        dataSet = dataSet.removeFields("currency");

        // The returned dataset replaces the queried one, and the fields that are cached and
        // described below come from it.
        dataSet = FaReportQingUtils.getAssetLevelDs(dataSet, "FaQingAssetListDataProvider", "assetcat", "realcard.assetcat.level", "assetbook", columnLst, columnMap);

        // The cache id is stored in the app cache so that a later getData call for the same page
        // can reopen this dataset.
        CachedDataSet cachedDataSet = dataSet.cache(CacheHint.getDefault());
        String cacheId = cachedDataSet.getCacheId();
        // 缓存起来
        appCache.put(CACHE_ID + pageId, SerializationUtils.serializeToBase64(cacheId));

        RowMeta rowMeta = dataSet.getRowMeta();
        kd.bos.algo.Field[] fields = rowMeta.getFields();

        QingMeta qingMeta = new QingMeta();

        for (kd.bos.algo.Field field : fields) {
            kd.bos.entity.qing.Field qingField = new kd.bos.entity.qing.Field();
            String fieldName = field.getName().toLowerCase();
             ReportColumn reportColumn = columnMap.get(fieldName);
            // Dataset fields with no mapped report column are left out of the metadata, and
            // getData then never reads them.
            if(Objects.isNull(reportColumn)){
                continue;
            }
            qingField.setKey(fieldName);
            qingField.setName(reportColumn.getCaption());
            qingField.setHide(reportColumn.isHide());
            //真实卡片、基本属性信息对用户隐藏
            if("realcard".equals(fieldName)){
                qingField.setHide(true);
            }
            if("assetcat".equals(fieldName)){
                qingField.setHide(true);
            }
            if("assetbook".equals(fieldName)){
                qingField.setHide(true);
            }
            if("depremethod".equals(fieldName)){
                qingField.setHide(true);
            }

            qingField.setFieldType(getQingTypeByAlgoType(field.getDataType()).toNumber());
            // Timestamp fields are reported as String, overriding the DateTime type that the
            // mapping gives.
            if (field.getDataType() instanceof TimestampType) {
                qingField.setFieldType(QingFieldType.String.toNumber());
            }

            qingMeta.addColumn(qingField);
        }

        //折旧设置信息字段单独处理
        if(depresetupmsgCol != null){
            kd.bos.entity.qing.Field qingField = new kd.bos.entity.qing.Field();
            qingField.setKey(depresetupmsgCol.getFieldKey());
            qingField.setName(depresetupmsgCol.getCaption());
            qingField.setFieldType(getQingTypeByAlgoType(DataType.StringType).toNumber());
            qingMeta.addColumn(qingField);
        }

        appCache.put(QING_META + pageId, SerializationUtils.serializeToBase64(qingMeta));
        return qingMeta;
    }

    /**
     * Resolves the page cache through the current session's view for this page id, so the page
     * must belong to a view open in that session.
     */
    private IPageCache getPageCache(String pageId) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        return view.getService(IPageCache.class);
    }

    /**
     * 将算法数据类型映射为轻分析字段类型
     */
    private QingFieldType getQingTypeByAlgoType(DataType algoType) {

        if (algoType instanceof FractionalType) {
            return QingFieldType.Number;
        } else if (algoType instanceof IntegralType) {
            return QingFieldType.Int;
        } else if (algoType instanceof DateType) {
            return QingFieldType.Date;
        } else if (algoType instanceof TimestampType) {
            return QingFieldType.DateTime;
        } else if (algoType instanceof BooleanType) {
            return QingFieldType.Boolean;
        }
        return QingFieldType.String;
    }

}

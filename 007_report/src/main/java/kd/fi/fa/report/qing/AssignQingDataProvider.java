/*
 * Supplies Qing analysis meta and paged rows for a report over depreciation split detail rows,
 * built from SQL over the split detail tables. getMeta reads the serialized query filter and
 * column list from the page cache. It runs getResultDataSet to join the detail entries with a
 * per-entry pivot of assistant values, and lets setAssTypeName add one text column per assistant
 * type and cache its id-to-text maps. It then caches the dataset and the Qing meta in the fa app
 * cache under keys suffixed with the page id. getData reads those entries back for the same page
 * id, so getMeta must run first; it pages the cached rows, translates assistant ids, fills card
 * fields and swaps base data ids for names.
 */
package kd.fi.fa.report.qing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.report.util.Rpt;

/**
 * 轻分析数据提供插件
 **/
public class AssignQingDataProvider implements IQingDataProvider {

	private static final Log log = LogFactory.getLog(AssignQingDataProvider.class);
	/**
	 * App cache key prefix, joined with the page id, under which getMeta stores the
	 * Base64-serialized id of the cached result dataset that getData pages through.
	 */
	private static final String CACHE_ID = "AccBalQingDataProvider_cacheId";
	/**
	 * Key prefix for the per-type map from assistant value id to display text; unlike the other
	 * entries it is stored as the map itself, and getData reads it back as a HashMap.
	 */
	private static final String DIM_NAMES_CACHE_ID = "dim_Names_cacheId";
	private static final String CACHE_QUERY_PARAM = "queryparam";
	private static final String COLUMNS = "columns";
	private static final String QING_META = "AccBalQingDataProvider_qingMeta";
	public static final String algoKey = "AssignQingDataProvider";
	/**
	 * Maps each assistant type found by the query to its dataset column name, tp__ followed by the
	 * type; cleared and rebuilt by getResultDataSet and read by setAssTypeName to add one text
	 * column per type.
	 */
	private final HashMap<String, String> type_showTypes = new HashMap<>();
	/**
	 * Type id to a map of value id to display text, filled by setAssTypeName; dim_Names holds type
	 * id to type caption. The shown code only adds to these two maps.
	 */
	private final HashMap<String, HashMap<String, String>> dimValues = new HashMap<>();
	private final HashMap<String, String> dim_Names = new HashMap<>();
	/**
	 * Per-thread set of assistant type ids, seeded with the placeholder dataid; getResultDataSet
	 * resets and fills it and setAssTypeName consumes it, so both must run on the same thread in
	 * that order.
	 */
	private final static ThreadLocal<Set<String>> asstypeSets = new ThreadLocal<>();

	@Override
	public QingMeta getMeta(String pageId) {
		// 从Session的Cache中获取lastquery
		final IPageCache pageCache = getPageCache(pageId);

		// Both entries are Base64 strings that must already be in the page cache for this page id
		// before getMeta runs.
		final String filterStr = pageCache.get(CACHE_QUERY_PARAM);
		final String columns = pageCache.get(COLUMNS);

		final ReportQueryParam queryParam = (ReportQueryParam) SerializationUtils.deSerializeFromBase64(filterStr);
		final List<AbstractReportColumn> columnList = (List<AbstractReportColumn>) SerializationUtils
				.deSerializeFromBase64(columns);

		// 辅助数据
		Map<String, ReportColumn> columnMap = new HashMap<>(16);

		Map<String, String> otherCardFieldMap = new HashMap<>(16);
		// Hidden columns are skipped here only; they still reach createQingMeta, which skips them
		// again.
		for (AbstractReportColumn columnField : columnList) {
			final ReportColumn column = (ReportColumn) columnField;

			// 隐藏单列，则不处理
			if (column.isHide()) {
				continue;
			}

			// 1. 其它卡片字段处理
			// 真实卡片字段处理
			if (column.getRefBasedataProp() != null && "realcard".equals(column.getRefBasedataProp())) {
				 // A real-card column maps to the path realcard.<displayProp> in lower case, for
				 // example display prop Number gives realcard.number; the report key maps to that
				 // path in otherCardFieldMap and the path maps back to the column in columnMap.
				 String realRefField = "realcard" + "." + column.getDisplayProp();
				 realRefField = realRefField.toLowerCase();
				 otherCardFieldMap.put(column.getFieldKey(), realRefField);

				 columnMap.put(realRefField, column);
				 continue;
			}
			// 财务卡片字段处理
			if (column.getRefBasedataProp() != null && "fid".equals(column.getRefBasedataProp())) {
				// A financial-card column uses its display prop alone in lower case, so it names a
				// field of fa_card_fin directly when getData queries the cards.
				String finRefField = column.getDisplayProp();
				finRefField = finRefField.toLowerCase();
				otherCardFieldMap.put(column.getFieldKey(), finRefField);

				columnMap.put(finRefField, column);
				continue;
			}
		}

		final IAppCache appCache = AppCache.get("fa");

		// Written only when at least one card column exists; getData treats a missing entry as no
		// card fields to fill.
		if (!otherCardFieldMap.isEmpty()) {
			appCache.put("CACHE_OTHER_FIELDS" + pageId, SerializationUtils.serializeToBase64(otherCardFieldMap));
		}

		//得到要展示的数据
		DataSet dataSet = getResultDataSet(queryParam);


		// Adds a meta column for the monthdepre field, which getResultDataSet selects from the
		// split amount, so Qing sees it with the amount type.
		ReportColumn childColumn_monthDepre = new ReportColumn();
		childColumn_monthDepre.setCaption(new LocaleString(ResManager.loadKDString("本期分摊金额" ,"AssignQingDataProvider_7", "fi-fa-report", new Object[0])));
		childColumn_monthDepre.setFieldKey("monthdepre");
		childColumn_monthDepre.setFieldType("amount");

		columnList.add(childColumn_monthDepre);

		// Must follow getResultDataSet, which fills the thread's asstypeSets and type_showTypes
		// that this call reads to append one text column per assistant type.
		setAssTypeName(columnList, appCache, pageId);

		// 资产类别级别
		dataSet = FaReportQingUtils.getAssetLevelDs(dataSet,algoKey,"assetcat", "assetcatLevel", "org", columnList, columnMap);

		// 补齐未统计到的字段（用来执行过滤条件）
		dataSet = dataSet.addNullField(otherCardFieldMap.values().toArray(new String[0]));

		// The dataset is cached so that later getData calls can page through it by id instead of
		// running the queries again.
		final CachedDataSet cachedDataSet = dataSet.cache(CacheHint.getDefault());

		final String cacheId = cachedDataSet.getCacheId();
		appCache.put(CACHE_ID + pageId, SerializationUtils.serializeToBase64(cacheId));

		// Group columns are flattened first, so the meta lists leaf columns only, including the
		// monthdepre and tp__ columns appended above.
		final List<ReportColumn> allReportColumns = getAllReportColumns(columnList, null);
		final QingMeta qingMeta = createQingMeta(allReportColumns);

		// getData reads this meta back to fix the position of every column in each row.
		appCache.put(QING_META + pageId, SerializationUtils.serializeToBase64(qingMeta));

		return qingMeta;
	}

	/**
	 * Builds, for every assistant type in asstypeSets, a map from value id to the text chosen by
	 * the asstshowtype filter, stores those maps in the app cache and appends a text column per
	 * type. Types whose id matches a bos_entityobject record are loaded as base data entities; the
	 * rest are read as numeric group ids of bos_assistantdata_detail.
	 */
	private void setAssTypeName(List<AbstractReportColumn> columns, IAppCache appCache, String pageId){
		// 从Session的Cache中获取lastquery
		final IPageCache pageCache = getPageCache(pageId);

		//  获取参数对象
		final String filterStr = pageCache.get(CACHE_QUERY_PARAM);
		final ReportQueryParam queryParam = (ReportQueryParam) SerializationUtils.deSerializeFromBase64(filterStr);

		FilterInfo filterCondition = queryParam.getFilter();
		// showType picks the cell text: 0 gives the name, 1 the number, 2 number and name joined
		// by a comma (number 001 with name Office gives 001,Office) and any other value the name.
		String showType = filterCondition.getFilterItem("asstshowtype").getValue().toString();

		// 去掉关联用的dataid列
		if (null != asstypeSets.get()) {
			asstypeSets.get().remove("dataid");
		}

		//  设置辅助资料的类别数据
		//  基础资料
		LinkedList<String> baseDimIds =  new LinkedList<>();
		DynamicObject[] basDimNames = BusinessDataServiceHelper.load("bos_entityobject", "id,name",
				new QFilter[]{new QFilter("id", "in", asstypeSets.get().toArray(new String[0]))});
		for (DynamicObject dim_Name : basDimNames) {
			dim_Names.put(dim_Name.getString("id"),dim_Name.getString("name"));
			baseDimIds.add(dim_Name.getString("id"));
		}

		baseDimIds.stream().forEach(entityName -> {

			if (StringUtils.isEmpty(entityName)) {
				return;
			}
			// Loads every record of the entity with no filter, so the map covers any value id the
			// rows may hold.
			DynamicObject[] baseNames = BusinessDataServiceHelper.load(entityName, "id,number,name", null);
			for (DynamicObject baseName : baseNames) {
				HashMap<String, String> baseValues = dimValues.get(entityName);
				if (baseValues == null) {
					baseValues = new HashMap<>();
				}
				dimValues.put(entityName, baseValues);

				switch (showType) {
					case "0":
						baseValues.put(baseName.getString("id"), baseName.getLocaleString("name").toString());
						break;
					case "1":
						baseValues.put(baseName.getString("id"), baseName.getString("number"));
						break;
					case "2":
						baseValues.put(baseName.getString("id"), baseName.getString("number") + "," + baseName.getLocaleString("name").toString());
						break;
					default:
						baseValues.put(baseName.getString("id"), baseName.getLocaleString("name").toString());
						break;
				}
			}
		});
		// Removing the base data entities leaves only assistant data group ids in the set.
		asstypeSets.get().removeAll(baseDimIds);

		// 设置显示的类别的数据
		Set<Long> groupIds = new HashSet<>(asstypeSets.get().size(), 1);
		for (String assType : asstypeSets.get()) {
			// Blank entries and the literal text null are skipped; any other entry must parse as a
			// long, or parseLong throws.
			if (!StringUtils.isEmpty(assType) && !"null".equals(assType))
				groupIds.add(Long.parseLong(assType));
		}

		DynamicObject[] assDimNames = BusinessDataServiceHelper.load("bos_assistantdata_detail", "id,number,name,group", new QFilter[]{new QFilter("group", "in", groupIds)});
		for (DynamicObject assDimName : assDimNames) {
			// The detail's group supplies both the key of the value map and the caption stored in
			// dim_Names.
			DynamicObject group = assDimName.getDynamicObject("group");
			String groupId = group.getString("id");
			String groupName = group.getString("name");
			dim_Names.put(groupId,groupName);
			HashMap<String, String> baseValues = dimValues.get(groupId);
			if (baseValues == null) {
				baseValues = new HashMap<>();
			}
			dimValues.put(groupId, baseValues);
			switch (showType) {
				case "0":
					baseValues.put(assDimName.getString("id"), assDimName.getLocaleString("name").toString());
					break;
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
		// 为qing添加辅助字段
		for (Map.Entry<String, String> dim : type_showTypes.entrySet()) {
			// key:asstype,value:tp__+asstype
			String dimKey = dim.getKey();
			// Each type found by getResultDataSet gets a text column keyed tp__<type>, captioned
			// with the name gathered above for that type.
			ReportColumn childColumn = new ReportColumn();
			String dimName = dim_Names.get(dimKey);
			childColumn.setCaption(new LocaleString(dimName));
			childColumn.setFieldKey(dim.getValue());
			childColumn.setFieldType("text");
			columns.add(childColumn);
		}
		// Stored as the map itself, so getData looks up the same structure by type id to translate
		// tp__ cells.
		appCache.put(DIM_NAMES_CACHE_ID + pageId, dimValues);
	}

	/**
	 * Pivots the assistant rows so each detail entry has one long column per assistant type, then
	 * left-joins that onto the detail entries. For example rows (entry 10, type A, id 5), (10, B,
	 * 7) and (11, A, 6) give columns dataid, tp__A, tp__B and rows [10,5,7] and [11,6,0]; the
	 * order of the tp__ columns follows set iteration.
	 */
	private DataSet getResultDataSet(ReportQueryParam queryParam){
		FilterInfo filterCondition = queryParam.getFilter();
		DynamicObject org = filterCondition.getDynamicObject("q_org");
		DynamicObject depreUse = filterCondition.getDynamicObject("depreuse");
		DynamicObject periodStart = filterCondition.getDynamicObject("period_start");
		DynamicObject periodEnd = filterCondition.getDynamicObject("period_end");

		DataSet result = null;
		DataSet subEntryDataSet = getAssignDetailSubEntryDataSet(periodStart.getPkValue(), periodEnd.getPkValue(), org, depreUse);

		HashMap<Long,Map<String,Long>> dataid_assDatas = new HashMap<>();
		HashMap<Long,Object[]> objectDatas = new HashMap<>();
		// The thread-local is reset on every query so types from an earlier run on this thread do
		// not reach the new columns.
		asstypeSets.remove();
		asstypeSets.set(new HashSet<>(2));
		asstypeSets.get().add("dataid");
		while(subEntryDataSet.hasNext()){
			Row row = subEntryDataSet.next();
			long dataid = row.getLong("dataid");
			String asstype = row.getString("asstype");
			asstypeSets.get().add(asstype);
			long assid = row.getLong("assid");
			// A repeated type for the same entry overwrites the earlier id, so only the last assid
			// read per entry and type is kept.
			if(dataid_assDatas.get(dataid) == null){
				HashMap<String,Long> asstype_assids = new HashMap<>();
				asstype_assids.put(asstype,assid);

				dataid_assDatas.put(dataid,asstype_assids);
			}else{
				HashMap<String,Long> asstype_assids = (HashMap<String,Long>) dataid_assDatas.get(dataid);
				asstype_assids.put(asstype,assid);
			}
		}
		int asstypeCount = asstypeSets.get().size();
		String[] oriAsstypes = asstypeSets.get().toArray(new String[0]);
		LinkedList<String> assTypeShowList = new LinkedList<>();
		assTypeShowList.add("dataid");
		type_showTypes.clear();
		// Runs over every set element and skips the dataid placeholder, so assTypeShowList ends
		// with dataid plus one tp__ name per type, exactly asstypeCount names.
		for (int i = 1; i <= (asstypeCount); i++) {
			if ("dataid".equals(oriAsstypes[i-1])) {
				continue;
			}
			assTypeShowList.add("tp__" + oriAsstypes[i - 1]);
			type_showTypes.put(oriAsstypes[i - 1], "tp__" + oriAsstypes[i - 1]);
		}

		String[] asstypes = assTypeShowList.toArray(new String[0]);
		for(Map.Entry<Long,Map<String,Long>> dataid_assData :dataid_assDatas.entrySet()) {
			LinkedList<Object> datas = new LinkedList<>();
			datas.add(dataid_assData.getKey());
			for (String asstype : asstypes) {
				if ("dataid".equals(asstype)) {
					continue;
				}
				// Recovers the type from the tp__ column name; an entry with no value for that
				// type gets 0.
				String asstypeTemp = asstype.split("__")[1];
				Map<String,Long> type_ids = dataid_assData.getValue();
				if(type_ids.get(asstypeTemp) == null ){
					datas.add(0L);
				}else {
					datas.add(type_ids.get(asstypeTemp));
				}

			}
			objectDatas.put(dataid_assData.getKey(), datas.toArray());
		}

		asstypeCount = asstypeSets.get().size();

		List<DataType> dataTypeList = new LinkedList<>();
		// One long type per column; asstypeCount equals the column count because the set still
		// includes dataid.
		for(int i=0;i<asstypeCount;i++){
			dataTypeList.add(DataType.LongType);
		}
		RowMeta rowmeta = new RowMeta(asstypes,dataTypeList.toArray(new DataType[0]));

		// Rows come from the map values, one per entry id, in hash order.
		DataSet asstype_ids = Algo.create("").createDataSet(objectDatas.values().iterator(),rowmeta);
		DataSet entryDataSet = getAssignDetailEntryDataSet(periodStart.getPkValue(), periodEnd.getPkValue(), org, depreUse);
		// Both select lists come from getFieldsByDataSet, which leaves out dataid, so the result
		// has no dataid column; entries with no assistant rows get null in the tp__ columns
		// through the left join.
		result = entryDataSet.leftJoin(asstype_ids).on("dataid","dataid").select(getFieldsByDataSet(entryDataSet).toArray(new String[0]),getFieldsByDataSet(asstype_ids).toArray(new String[0])).finish();
		return result;
	}

	/**
	 * Lists the alias of every field except dataid (compared ignoring case); a null dataset gives
	 * an empty list.
	 */
	private List<String> getFieldsByDataSet(DataSet dataSet) {
		final List<String> selFields = new ArrayList<>(12);
		if (dataSet == null) {
			return selFields;
		}
		final RowMeta rowMeta = dataSet.getRowMeta();
		Field[] fields = rowMeta.getFields();
		for (Field field : fields) {
			if("dataid".equalsIgnoreCase(field.getName()))
				continue;
				selFields.add(field.getAlias());
		}
		return selFields;
	}

	/**
	 * Reads one row per assistant entry, giving its type, value id and owning detail entry,
	 * limited to the filter's org, depreciation use and period range.
	 */
	private DataSet getAssignDetailSubEntryDataSet(Object periodStart,Object periodEnd,DynamicObject org,DynamicObject depreUse) {
		String selectFileds = "B.fasstype as asstype,B.fassid as assid,A.fentryid as dataid";
		String sql = "select " + selectFileds +" from t_fa_depredetailsubentry  B" +
				" left join t_fa_depredetailentry  A on B.fentryid = A.fentryid" +
				" left join t_fa_depresplitdetail C on C.fdetailsid = A.fdetailsid " +
				" where C.FPERIODID<= ? and C.FPERIODID>= ? and C.forgid = ? and C.fdepreuseid = ?";
		// The period range is inclusive; the end period is passed first because the first
		// placeholder is the upper bound.
		return DB.queryDataSet("fa_depre_sum.depresplitsum", DBRoute.of("fa"), sql, new Object[]{periodEnd, periodStart, org.getPkValue(), depreUse.getPkValue()});
	}

	/**
	 * Reads the detail entries with the card, category level, period, org, duty and split amount
	 * fields that the report columns and getData address by alias.
	 */
	private DataSet getAssignDetailEntryDataSet(Object periodStart,Object periodEnd,DynamicObject org,DynamicObject depreUse) {
		String selectFileds = "A.fentryid as dataid,C.frealcardid as realcardid,D.fbillno as billno,"+
				"D.fnumber as realnumber,D.fassetname as realcardname,A.forgdutyid as orgduty,A.fsplitamount as monthdepre," +
				"C.fsplitdeptid as headusedept,C.fassetcatid as assetcat,E.flevel as assetcatLevel,"+
				"C.FPERIODID as assperiod,C.forgid as org,C.fdepreuseid as depreuse,C.ffincardid as fid";

		String sql = "select " + selectFileds +" from t_fa_depredetailentry  A" +
				" left join t_fa_depresplitdetail C on C.fdetailsid = A.fdetailsid " +
				" left join t_fa_card_real D on D.fid = C.frealcardid " +
				" left join t_fa_assetcategory E on E.fid = C.fassetcatid " +
				" where C.FPERIODID<= ? and C.FPERIODID>= ? and C.forgid = ? and C.fdepreuseid = ?";
		return DB.queryDataSet("fa_depre_sum.depresplitsum", DBRoute.of("fa"), sql, new Object[]{periodEnd, periodStart, org.getPkValue(), depreUse.getPkValue()});
	}

	/**
	 * 获取页面cache；
	 *
	 * @return
	 */
	private IPageCache getPageCache(String pageId) {
		// Resolves the page cache through the view registered for pageId in the current session.
		IFormView view = SessionManager.getCurrent().getView(pageId);
		return view.getService(IPageCache.class);
	}

	/**
	 * 获取实体属性
	 *
	 * @param entityId
	 * @param propPath
	 * @return
	 */
	private DynamicProperty getEntityProp(String entityId, String propPath) {
		// Walks a dotted path one segment at a time: for x.y, if x is a base data property the
		// rest is resolved on its base entity, otherwise a TextProp is returned; a path without a
		// dot is looked up directly on the entity.
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
		int splitIndex = propPath.indexOf('.');
		if (splitIndex > 0) {
			String curProp = propPath.substring(0, splitIndex);
			String nextProp = propPath.substring(splitIndex + 1);
			DynamicProperty property = entityType.getProperty(curProp);
			if (property instanceof BasedataProp) {
				BasedataProp bdType = (BasedataProp) property;
				return getEntityProp(bdType.getBaseEntityId(), nextProp);
			}
			// 非基础资料属性时按文本属性处理
			return new TextProp();
		}

		return entityType.getProperty(propPath);
	}

	/**
	 * 根据报表列构建轻分析元数据
	 *
	 * @param columns
	 * @return
	 */
	private QingMeta createQingMeta(List<ReportColumn> columns) {
		QingMeta qingMeta = new QingMeta();

		for (AbstractReportColumn column : columns) {
			final ReportColumn reportColumn = (ReportColumn) column;

			if (reportColumn.isHide()) {
				continue;
			}

			final String fieldKey = reportColumn.getFieldKey();
			final LocaleString caption = reportColumn.getCaption();
			final String fieldType = reportColumn.getFieldType();
			// Card-referencing columns and basedata columns keep this initial type; a card column
			// turns to Number only when its resolved property is a DecimalProp.
			int qingType = 1;
			if (reportColumn.getRefBasedataProp() != null) {
				String refBasedataProp = reportColumn.getRefBasedataProp();

				String displayProp = reportColumn.getDisplayProp();

				DynamicProperty property = null;

				if ("realcard".equals(refBasedataProp)) {
					property = this.getEntityProp("fa_card_real_base", displayProp);
				} else if ("fid".equals(refBasedataProp)) {
					property = this.getEntityProp("fa_card_fin_base", displayProp);
				}

				if (property instanceof DecimalProp) {
					qingType = QingFieldType.Number.toNumber();
				}
			} else if (!"basedata".equals(fieldType)) {
				qingType = this.getQingType(fieldType);
			}

			String entity = "";

			// Only the assgrp column is marked hidden, and every column gets an empty entity.
			qingMeta.addColumn(
					this.createFieldObj(fieldKey, caption, qingType, "assgrp".equals(fieldKey), entity));
		}
		return qingMeta;
	}

	/**
	 * 获取轻分析数据类型
	 * @param fieldType
	 * @return
	 */
	private int getQingType(String fieldType) {
		// Maps a report field type name to a Qing type number; any name not listed keeps 0.
		int qingType = 0;

		switch (fieldType) {
			case "basedata":
				qingType = QingFieldType.Int.toNumber();
				break;
			case "amount":
			case "price":
			case "qty":
				qingType = QingFieldType.Number.toNumber();
				break;
			case "text":
				qingType = QingFieldType.String.toNumber();
				break;
			case "integer":
				qingType = QingFieldType.Int.toNumber();
				break;
			case "date":
				qingType = QingFieldType.Date.toNumber();
				break;
		}

		return qingType;
	}

	/**
	 * Constructor Field object
	 *
	 * @param key
	 * @param name
	 * @param fieldType
	 * @param hide
	 * @param entity
	 * @return
	 */
	private kd.bos.entity.qing.Field createFieldObj(final String key, final LocaleString name, final int fieldType, final boolean hide,
			final String entity) {
		final kd.bos.entity.qing.Field field = new kd.bos.entity.qing.Field();
		field.setKey(key);
		field.setName(name);
		field.setFieldType(fieldType);
		field.setHide(hide);
		field.setEntity(entity);
		return field;
	}

	/**
	 * 获取所有的报表列
	 *
	 * @param columns
	 * @param parentName
	 * @return
	 */
	private List<ReportColumn> getAllReportColumns(List<AbstractReportColumn> columns, String parentName) {
		// Flattens column groups depth first, keeping order. A leaf inside a group has its caption
		// rewritten in place as group-leaf, so Depreciation and Amount give Depreciation-Amount;
		// only the immediate group's caption is used, since a nested group passes its own caption
		// unprefixed.
		List<ReportColumn> list = new ArrayList<>();
		for (AbstractReportColumn column : columns) {
			if (column instanceof ReportColumn) {
				if (parentName != null) {
					column.setCaption(new LocaleString(parentName + "-" + column.getCaption().getLocaleValue()));
				}
				list.add((ReportColumn) column);
			} else if(column instanceof ReportColumnGroup) {
				ReportColumnGroup group = (ReportColumnGroup) column;
				list.addAll(getAllReportColumns(group.getChildren(), group.getCaption().getLocaleValue()));
			}
		}
		return list;
	}

	/**
	 * Reads one page of the cached dataset from a zero-based row and builds Qing rows whose
	 * positions follow the cached meta. Assistant columns are translated to text, card columns are
	 * filled from fa_card_fin, and base data ids are replaced by names at the end. The meta and
	 * cache id come from the app cache, so getMeta must have run for this pageId.
	 */
	private QingData getDataStartFromZero(String pageId, int startRow, int limit) {
		final IAppCache appCache = AppCache.get("fa");

		// 获取缓存Meta
		final QingMeta qingMeta = (QingMeta) SerializationUtils
				.deSerializeFromBase64(appCache.get(QING_META + pageId, String.class));

		// 获取缓存ID
		final String cacheId = (String) SerializationUtils
				.deSerializeFromBase64(appCache.get(CACHE_ID + pageId, String.class));

		final QingData qingData = new QingData();

		// 定位列
		Map<String, Integer> fieldMap = buildQingDataIndexMap(qingMeta);
		int size = fieldMap.size();

		List<Object[]> rowList = new ArrayList<>();

		// 基础资料（需要取数据的）
		Map<String, Set<Long>> baseDataMap = initBaseDataMap(fieldMap);

		// Without a cache id the result carries the column index but no rows.
		if (cacheId != null) {
			final CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
			int rowCount = cacheDataSet.getRowCount();
			List<Row> list;
			// A start at or past the last row yields an empty page without asking the cached
			// dataset for rows.
			if (startRow >= rowCount) {
				list = new ArrayList<>(0);
			} else {
				list = cacheDataSet.getList(startRow, limit);
			}

			String otherCardFields = appCache.get("CACHE_OTHER_FIELDS" + pageId, String.class);

			Map<String, String> otherCardFieldMap = new HashMap<>();
			Map<Long, DynamicObject> cardInfoMap = new HashMap<>(4);
			if (!StringUtils.isEmpty(otherCardFields)) {
				otherCardFieldMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(otherCardFields);

				// 获取财务卡片ID
				Set<Long> finCardIds = list.stream().map(r -> r.getLong("fid")).collect(Collectors.toSet());

				// 获取所有的字段名称
				List<String> fields = new ArrayList<>(otherCardFieldMap.values());
				// id is added to the query so each loaded card can be keyed by it below.
				fields.add("id");

				// 加载卡片
				DynamicObjectCollection cardInfos = QueryServiceHelper.query("fa_card_fin",
						String.join(",", fields.toArray(new String[0])),
						new QFilter[] {new QFilter("id", "in", finCardIds)});

				// Cards are keyed by id so each row finds its card through its fid column.
				cardInfoMap = cardInfos.stream()
						.collect(Collectors.toMap(card -> card.getLong("id"), card -> card));
			}

			String[] fieldNames = cacheDataSet.getRowMeta().getFieldNames();
			// Loaded on the first tp__ cell and reused for the rest of the page.
			HashMap<String, HashMap<String, String>> dimValuesAppCache = null;
			for (Row row : list) {
				// Ids of the base data columns are gathered across the page so their names are
				// fetched once per column after the loop.
				for (Map.Entry<String, Set<Long>> entry : baseDataMap.entrySet()) {
					String key = entry.getKey();
					Set<Long> ids = entry.getValue();
					ids.add(row.getLong(key));
				}

				// 获取财务卡片字段
				Long fid = row.getLong("fid");

				Object[] data = new Object[size];

				for (String fieldName : fieldNames) {
					// Dataset fields are matched to meta keys in lower case; fields with no meta
					// column are dropped.
					Integer idx = fieldMap.get(fieldName.toLowerCase());
					if (idx == null) {
						continue;
					}
					// A tp__ cell holds a value id; it is replaced by the text cached for its
					// type, giving an empty string and an error log when the type has no map and
					// null when the id has no entry.
					if(fieldName.startsWith("tp__")){
						String assetType = fieldName.substring(4);
						if (dimValuesAppCache == null) {
							dimValuesAppCache = appCache.get(DIM_NAMES_CACHE_ID
									+ pageId, HashMap.class);
						}
						HashMap<String, String> id_name = dimValuesAppCache.get(assetType);
						String asstypeid = row.getString(fieldName);
						if (id_name == null) {
							data[idx] = "";
							log.error("qing_no_assetType:" + assetType);
						} else {
							data[idx] = id_name.get(asstypeid);
						}
					}else{
						data[idx] = row.get(fieldName);
					}
				}

				// Card values are written after the dataset fields into the report column's slot;
				// a row whose card was not loaded keeps what the dataset gave and logs a warning.
				for (Map.Entry<String, String> fieldNameEntry : otherCardFieldMap.entrySet()) {
					String rptFldKey = fieldNameEntry.getKey();
					String cardFldKey = fieldNameEntry.getValue();

					Integer idx = fieldMap.get(rptFldKey.toLowerCase());
					if (idx == null) {
						continue;
					}

					DynamicObject card = cardInfoMap.get(fid);
					if (card == null) {
						log.warn("卡片不存在ID = {}", fid);
						continue;
					}

					data[idx] = card.get(cardFldKey);
				}

				rowList.add(data);
			}
		}

		// 需要处理基础资料
		this.setBaseDataName(rowList, fieldMap, baseDataMap);

		// The index map tells Qing which position in each row belongs to which column key.
		qingData.setDataindex(fieldMap);
		qingData.setRows(rowList);
		return qingData;
	}

	@Override
	public QingData getData(String pageId, int startRow, int limit) {
		// startRow is treated as one-based: startRow 1 with limit 100 reads rows 0 to 99 of the
		// cached dataset.
		return getDataStartFromZero(pageId, startRow - 1, limit);
	}

	/**
	 * 给基础资料赋名称。
	 *
	 * @param rowList   rows
	 * @param fieldMap  key:index
	 * @param baseDataMap key：list存储基础资料ID
	 */
	private void setBaseDataName(List<Object[]> rowList, Map<String, Integer> fieldMap, Map<String, Set<Long>> baseDataMap) {

		// key为字段，value为实体id
		Map<String, String> keyToTypeMap = new HashMap<>();
		// Only these four fields are translated; each field key maps to the entity whose names
		// Rpt.getBaseDataMap looks up.
		keyToTypeMap.put("headusedept", "bos_org");
		keyToTypeMap.put("assetcat", "fa_assetcategory");
		keyToTypeMap.put("assperiod", "bd_period");
		keyToTypeMap.put("orgduty", "bos_org_duty");

		for (Map.Entry<String, Set<Long>> entry : baseDataMap.entrySet()) {
			String key = entry.getKey();

			Integer idx = fieldMap.get(key);

			Set<Long> ids = entry.getValue();

			String entityId = keyToTypeMap.get(key);

			// 1.通过Id取到对应的name
			Map<Long, String> baseDataIdNameMap = Rpt.getBaseDataMap(entityId, ids);

			// 2.改变对应的值
			for (Object[] obj : rowList) {
				// Every row must hold a non-null id in the column, since toString is called on it;
				// an id with no name found becomes null.
				Long id = Long.parseLong(obj[idx].toString());
				String name = baseDataIdNameMap.get(id);
				obj[idx] = name;
			}
		}
	}

	/**
	 * key为字段
	 * value为Set,用于存储基础资料的Id
	 *
	 * @param fieldMap key:index
	 * @return
	 */
	private Map<String, Set<Long>> initBaseDataMap(Map<String, Integer> fieldMap) {

		// key为字段名称
		Map<String, Set<Long>> result = new HashMap<>();
		// Only the base data fields that also appear as meta columns get an id set, so
		// setBaseDataName leaves every other column as it is.
		String baseDataStr = "assetcat,assperiod,headusedept,orgduty";
		for (String str : baseDataStr.split(",")) {

			Integer idx = fieldMap.get(str);

			if (idx != null) {
				result.put(str, new HashSet<>());
			}
		}

		return result;
	}

	private static Map<String, Integer> buildQingDataIndexMap(QingMeta qingMeta) {
		// Positions follow the order of the meta columns; a repeated key would keep its last
		// position.
		Map<String, Integer> qingDataIndexMap = new LinkedHashMap<>(qingMeta.getColumns().size());
		int columnSeqNo = 0;
		for (kd.bos.entity.qing.Field col : qingMeta.getColumns()) {
			qingDataIndexMap.put(col.getKey(), columnSeqNo++);
		}
		return qingDataIndexMap;
	}
}

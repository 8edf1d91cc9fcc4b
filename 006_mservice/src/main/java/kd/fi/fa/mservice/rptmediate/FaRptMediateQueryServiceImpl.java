/*
 * Builds one asset-change dataset for a set of organizations, a depreciation use and a period
 * range by merging depreciation-report rows with rows read from fa_rpt_mediate. getDataSet first
 * normalizes orgIds to Long[] and fixes showExceptZero and the extra finance fields. It then pulls
 * depreciation data through checkAndInitParam and DepreciationRptQueryServiceHelper, and mediate
 * rows through a QFilter query. Both sources are projected to RPT_FIELDS so they can be unioned,
 * and the union is left-joined with in-memory lookups for source flag and source type names and
 * with bd_period for period number and year. getDataMap drains that dataset into maps, replaces
 * changetype with localized increase/decrease labels, and closes the dataset.
 */
package kd.fi.fa.mservice.rptmediate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.card.DepreciationRptQueryServiceHelper;
import kd.fi.fa.business.constants.FaRptMediateBill;
import kd.fi.fa.business.enums.rpt.FaRptSourceBillEnum;

public class FaRptMediateQueryServiceImpl {
	/**
	 * Algo key passed to every queryDataSet and Algo.create call in this class.
	 */
	private static final String Algo_key = FaRptMediateQueryServiceImpl.class.getName();
	private static final Log logger = LogFactory.getLog(FaRptMediateQueryServiceImpl.class);
	private static final String DEPRE_API_FIELDS = "id,"
			+ "accumulated_depre_end_1,"
			+ "fid,"
			+ "depreusename,"
			+ "masterid,"
			+ "depreciation_method.name,"
			+ "depreusenumber,"
			+ "assetcat.level,"
			+ "prepare_use_amount,"
			+ "realcard.assetcat,"
			+ "number,"
			+ "bizperiod,"
			+ "realcard,"
			+ "clearperiod,"
			+ "assetnumber,"
			+ "endperiod,"
			+ "basecurrency,"
			+ "year,"
			+ "assetcatname,"
			+ "assetcatnumber,"
			+ "realcard.assetname,"
			+ "original_value_end_1,"
			+ "currencynumber,"
			+ "period.number,"
			+ "depreciation_method,"
			+ "depreciation_amount,"
			+ "assetbook,"
			+ "orgnumber,"
			+ "accountperiod,"
			+ "orgname,"
			+ "currencyname,"
			+ "assetcat.number,"
			+ "org,"
			+ "category,"
			+ "depre_adjust,"
			+ "accumulated_depre_adjust,"
			+ "original_adjust,"
			+ "actual_depreciation,"
			+ "year_depreciation,"
			+ "original_value_end,"
			+ "accumulated_depre_end,"
			+ "depre_reserves_end,"
			+ "net_value_end,"
			+ "net_amount_end,"
			+ "depreciation_rate,"
			+ "summarytype,"
			+ "original_value_begin,"
			+ "accumulated_depre_begin,"
			+ "net_value_begin,"
			+ "depre_reserves_begin,"
			+ "net_amount_begin,"
			+ "period,"
			+ "period_1_number,"
			+ "bef_adjust_depreciation,"
			+ "aft_adjust_depreciation,"
			+ "realcard.sourceflag sourceflag,"
			+ "org.number orgnumber,"
			+ "depreuse.name depreusename,"
			+ "depreuse.number depreusenumber,"
			+ "basecurrency.number currencynumber,"
			+ "basecurrency.name currencyname,"
			+ "realcard.assetcat.number assetcatnumber,"
			+ "realcard.assetcat.name assetcatname,"
			+ "realcard.number assetnumber";
	/**
	 * Shared column list and order that both sources are reduced to before the union; a column
	 * added here must be produced by both getDatasetFromDepre and getDatasetFromRptMediate.
	 */
	private static final String RPT_FIELDS = "period,"
			+ "org,"
			+ "orgnumber,"
			+ "orgname,"
			+ "realcard,"
			+ "assetnumber,"
			+ "assetname,"
			+ "assetcat,"
			+ "assetcatnumber,"
			+ "assetcatname,"
			+ "sourcetypecode,"
			+ "sourceflagcode,"
			+ "changetype,"
			+ "originalvalchg,"
			+ "addupdepre,"
			+ "decvalchg,"
			+ "depreuse,"
			+ "depreusename,"
			+ "depreusenumber,"
			+ "currency,"
			+ "currencyname,"
			+ "currencynumber,"
			+ "changemode,"
			+ "changemodename,"
			+ "changemodenumber,"
			+ "sourceid";

	/**
	 * 获取数据集
	 *
	 * @param param 业务查询参数
	 * @return {@link DataSet}
	 */
	public DataSet getDataSet(Map<String, Object> param) {
		// 将orgIds统一转换为Long[]
		Object orgIdsParam = param.get("orgIds");
		// orgIds may arrive as a List, a long[] or a Long[], but checkAndInitParam and
		// getDatasetFromRptMediate only accept Long[], so the first two forms are converted in
		// place. A List element that is not a Long makes the cast at the assignment throw
		// ClassCastException.
		if (orgIdsParam instanceof List) {
			// 入参为List时，转换成Long[]
			List orgList = (List) param.get("orgIds");
			Long[] array = new Long[orgList.size()];
			for (int i = 0; i < orgList.size(); i++) {
				array[i] = (Long) orgList.get(i);
			}
			// The converted array replaces the entry in the caller's own map, so the caller sees
			// the Long[] afterwards.
			param.put("orgIds", array);
		} else if (orgIdsParam instanceof long[]) {
			// 入参为long[]时，转换成Long[]，例如：(long)1->(Long)1
			long[] orgIdPrimitives = (long[]) param.get("orgIds");
			// Each primitive is autoboxed, e.g. long[]{5, 7} becomes Long[]{5L, 7L}.
			Long[] orgIds = new Long[orgIdPrimitives.length];
			for (int i = 0; i < orgIdPrimitives.length; i++) {
				orgIds[i] = orgIdPrimitives[i];
			}
			param.put("orgIds", orgIds);
		}
		// 默认带出为零的行
		param.put("showExceptZero", Boolean.FALSE);
		// 其它需查询的会计字段
		param.put("otherFinFields", new String[]{
				"realcard.sourceflag sourceflagcode",
				"org.number orgnumber",
				"depreuse.name depreusename",
				"depreuse.number depreusenumber",
				"basecurrency.number currencynumber",
				"basecurrency.name currencyname",
				"realcard.assetcat.number assetcatnumber",
				"realcard.assetcat.name assetcatname",
				"realcard.number assetnumber",
		});
		// The depreciation side runs first, and its checkAndInitParam throws KDBizException for
		// any invalid parameter before the mediate table is queried.
		DataSet depreDataSet = getDatasetFromDepre(param);
		// Null here means the mediate query threw; the error was logged and only depreciation rows
		// can be returned.
		DataSet rptDataSet = getDatasetFromRptMediate(param);
		if (rptDataSet != null) {
			// The two sources build changetype from different expressions (actual_depreciation>0
			// and changetype="2"), so a side whose field is not boolean is recomputed as
			// changetype = 1 to give the union matching types.
			Field rptChangeTypeField = rptDataSet.getRowMeta().getField("changetype");
			if (!DataType.BooleanType.equals(rptChangeTypeField.getDataType())) {
				// 统一changetype为布尔类型
				rptDataSet = rptDataSet.updateField("changetype", "changetype = 1");
			}
			if (depreDataSet != null) {
				Field depreChangeTypeField = depreDataSet.getRowMeta().getField("changetype");
				if (!DataType.BooleanType.equals(depreChangeTypeField.getDataType())) {
					// 同上
					depreDataSet = depreDataSet.updateField("changetype", "changetype = 1");
				}
			}
			// Union stacks the depreciation rows under the mediate rows; both already have the
			// RPT_FIELDS layout.
			rptDataSet = rptDataSet.union(depreDataSet);
		} else if (depreDataSet != null) {
			rptDataSet = depreDataSet;
		} else {
			// With neither source available, getDataSet returns null to its caller.
			return null;
		}
		// 关联来源标识、来源单据类型名称
		String[] fieldNamesBeforeFlag = rptDataSet.getRowMeta().getFieldNames();
		rptDataSet = rptDataSet.leftJoin(getSourceFlagDataSet())
				.on("sourceflagcode", "sourceflagcode")
				.select(fieldNamesBeforeFlag, "sourceflag".split(","))
				.finish();

		// Same pattern as the flag join: keep all current columns and add only the sourcetype
		// display name.
		String[] fieldNamesBeforeType = rptDataSet.getRowMeta().getFieldNames();
		rptDataSet = rptDataSet.leftJoin(getSourceTypeDataSet())
				.on("sourcetypecode", "sourcetypecode")
				.select(fieldNamesBeforeType, "sourcetype".split(","))
				.finish();

		// 关联期间编码和年度
		Long startPeriodId = (Long) param.get("startPeriodId");
		Long endPeriodId = (Long) param.get("endPeriodId");
		// bd_period rows are limited to ids between startPeriodId and endPeriodId inclusive, the
		// same id bounds used to filter the mediate table.
		QFilter qFilter = new QFilter("id", "<=", endPeriodId).and("id", ">=", startPeriodId);
		DataSet bdPeriod = QueryServiceHelper.queryDataSet(Algo_key, "bd_period", "id,number periodnumber,periodyear", qFilter.toArray(), "id");
		// Joining period to bd_period.id adds periodnumber and periodyear; a row whose period is
		// not among the loaded ids keeps nulls in both.
		rptDataSet = rptDataSet.leftJoin(bdPeriod)
				.on("period", "id")
				.select(rptDataSet.getRowMeta().getFieldNames(), new String[]{"periodnumber", "periodyear"})
				.finish();
		return rptDataSet;
	}


	/**
	 * Flattens getDataSet into one map per row, keyed by the names in fields.
	 */
	public List<Map<String, Object>> getDataMap(Map<String, Object> param) {
		DataSet dataSet = getDataSet(param);
		List<Map<String, Object>> result = new ArrayList<>(1000);
		// Output keys include sourceflag, sourcetype, periodyear and periodnumber, which exist
		// only after the joins in getDataSet.
		String fields = "sourceid,"
				+ "depreuse,"
				+ "currency,"
				+ "period,"
				+ "org,"
				+ "realcard,"
				+ "assetcat,"
				+ "sourceflag,"
				+ "sourceflagcode,"
				+ "sourcetype,"
				+ "sourcetypecode,"
				+ "changetype,"
				+ "originalvalchg,"
				+ "addupdepre,"
				+ "decvalchg,"
				+ "assetnumber,"
				+ "assetname,"
				+ "orgnumber,"
				+ "orgname,"
				+ "depreusename,"
				+ "depreusenumber,"
				+ "currencyname,"
				+ "currencynumber,"
				+ "assetcatname,"
				+ "assetcatnumber,"
				+ "periodyear,"
				+ "periodnumber,"
				+ "changemode,"
				+ "changemodename,"
				+ "changemodenumber";
		try {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Map<String, Object> map = new HashMap<>(20);
				for (String field : fields.split(",")) {
					Object value = row.get(field);
					// changetype arrives as a boolean, so its string form is compared: "true"
					// yields the localized "increase" label and anything else the "decrease"
					// label.
					if ("changetype".equals(field)) {
						String addStr = ResManager.loadKDString("增加", "FaRptMediateQueryServiceImpl_0", "fi-fa-mservice");
						String dupStr = ResManager.loadKDString("减少", "FaRptMediateQueryServiceImpl_1", "fi-fa-mservice");
						value = value.toString().equals("true") ? addStr : dupStr;
					}
					map.put(field, value);
				}
				result.add(map);
			}
		} finally {
			// The dataset is closed in finally so it is released even when reading a row throws.
			dataSet.close();
		}
		return result;
	}

	/**
	 * 从折旧报表查询中获取折旧数据
	 */
	private DataSet getDatasetFromDepre(Map<String, Object> param) {
		// depreUseId is inlined as a literal column value in selectFields, e.g. id 123 gives the
		// expression "123 depreuse" on every row.
		Long depreUseId = (Long) param.get("depreUseId");
		Set<String> otherFields = new HashSet<>(16);
		// checkAndInitParam validates the map, builds the report filters and fills otherFields
		// from otherFinFields, which supplies the aliased columns such as sourceflagcode and
		// orgnumber read below.
		ReportQueryParam rptParam = checkAndInitParam(param, otherFields);
		rptParam.getCustomParam().put("enableSum", "false");
		DataSet dataSet = DepreciationRptQueryServiceHelper.queryFullDepreciationData(Algo_key, rptParam, otherFields);
		// Reshapes depreciation rows into the mediate layout: a constant sourcetypecode of
		// "fa_rpt_depreciation", zero originalvalchg and decvalchg, addupdepre equal to
		// actual_depreciation, and changetype true only when it is positive. For example, 150
		// gives changetype true and addupdepre 150, while -20 gives false and -20.
		String selectFields = depreUseId + " depreuse," +
				"basecurrency currency," +
				"period," +
				"org," +
				"realcard," +
				"realcard.assetcat assetcat," +
				"\"fa_rpt_depreciation\" sourcetypecode," +
				"sourceflagcode," +
				"actual_depreciation>0 changetype," +
				"0 originalvalchg," +
				"actual_depreciation addupdepre," +
				"0 decvalchg," +
				"assetnumber," +
				"realcard.assetname assetname, " +
				"orgnumber," +
				"orgname," +
				"depreusename," +
				"depreusenumber," +
				"currencyname," +
				"currencynumber," +
				"assetcatnumber," +
				"assetcatname," +
				"changemode," +
				"changemodename," +
				"changemodenumber," +
				"fid sourceid";
		// The depreciation data has no change-mode columns, so null fields are added first so that
		// selectFields can name them.
		dataSet = dataSet.addNullField(new String[]{"changemode", "changemodenumber", "changemodename"});
		// The second select puts the columns in RPT_FIELDS order to match the mediate side.
		return dataSet.select(selectFields).select(RPT_FIELDS);
	}

	/**
	 * 从报表中间表获取数据(其他业务单据)
	 */
	private DataSet getDatasetFromRptMediate(Map<String, Object> param) {
		Long[] orgIds = (Long[]) param.get("orgIds");
		Long startPeriodId = (Long) param.get("startPeriodId");
		Long endPeriodId = (Long) param.get("endPeriodId");
		// Mediate rows are kept when their org is in orgIds and their period id lies between the
		// start and end ids inclusive.
		QFilter qFilter = new QFilter("org", "in", orgIds);
		qFilter.and("period", ">=", startPeriodId);
		qFilter.and("period", "<=", endPeriodId);
		StringBuilder fields = new StringBuilder();
		for (String field : FaRptMediateBill.rptMediateFields) {
			fields.append(field).append(",");
		}
		// The last character, the trailing comma from the loop, is cut off before the aliased
		// lookup columns are appended.
		String selectFields = fields.substring(0, fields.length() - 1) +
				",realcard.assetname assetname," +
				"org.number orgnumber," +
				"org.name orgname," +
				"depreuse.name depreusename," +
				"depreuse.number depreusenumber," +
				"currency.name currencyname," +
				"currency.number currencynumber," +
				"assetcat.number assetcatnumber," +
				"assetcat.name assetcatname," +
				"changemode.name changemodename," +
				"changemode.number changemodenumber";
		// String.replace rewrites every occurrence of the substring, so any field whose name
		// contains sourcetype, sourceflag or changetype is aliased too. changetype becomes a
		// boolean that is true only where the stored value is "2".
		selectFields = selectFields.replace("sourcetype", "sourcetype sourcetypecode");
		selectFields = selectFields.replace("sourceflag", "sourceflag sourceflagcode");
		selectFields = selectFields.replace("changetype", "changetype=\"2\" changetype");
		try {
			DataSet result = QueryServiceHelper.queryDataSet(Algo_key, "fa_rpt_mediate",
				selectFields,
				qFilter.toArray(), "id");
			return result.select(RPT_FIELDS);
		} catch (Exception e) {
			logger.error("query rptmediate data error,{}", e.getMessage());
		}
		return null;
	}

	/**
	 * 校验和初始化分析原值及累计折旧表查询参数
	 *
	 * @param queryParam      业务查询参数
	 * @param otherFinFieldSet 其它会计标识字段集合
	 * @return 分析报表查询参数
	 */
	private ReportQueryParam checkAndInitParam(Map<String, Object> queryParam, Set<String> otherFinFieldSet) {
		// Collects every validation problem into errInfo and throws once at the end, so the caller
		// sees all bad parameters together instead of only the first.
		ReportQueryParam rptQueryParam = new ReportQueryParam();
		List<String> errInfo = new ArrayList<>(10);
		FilterInfo filterInfo = new FilterInfo();
		rptQueryParam.setFilter(filterInfo);
		// 校验参数
		Object orgIdObj = queryParam.get("orgIds");

		// 组织集合
		if (orgIdObj == null) {
			errInfo.add(ResManager.loadKDString("请传入参数[orgIds]，类型为Long[]。", "FaDepreciationRptQueryServiceImpl_0", "fi-fa-mservice"));
		} else if (!(orgIdObj instanceof Long[])) {
			errInfo.add(ResManager.loadKDString("参数类型错误，请传入类型为Long[]的参数[orgIds]。", "FaDepreciationRptQueryServiceImpl_1", "fi-fa-mservice"));
		} else {
			Long[] orgIds = (Long[]) orgIdObj;
			if (orgIds.length == 0) {
				errInfo.add(ResManager.loadKDString("参数[orgIds]不能为空。", "FaDepreciationRptQueryServiceImpl_2", "fi-fa-mservice"));
			} else {
				// Organizations are loaded by id, and each requested id missing from the result is
				// reported separately.
				Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache(orgIds, "bos_org");

				Set<Object> existOrgIdSet = orgMap.keySet();
				boolean existOrgNotFind = false;
				for (Long orgId : orgIds) {
					if (!existOrgIdSet.contains(orgId)) {
						errInfo.add(String.format(ResManager.loadKDString("id为[%s]的组织不存在，请检查数据。", "FaDepreciationRptQueryServiceImpl_3", "fi-fa-mservice"), orgId));
						existOrgNotFind = true;
					}
				}

				// The q_org filter is set only when every requested organization was found;
				// otherwise the errors already recorded cause the throw below.
				if (!existOrgNotFind) {
					MainEntityType bosOrgType = EntityMetadataCache.getDataEntityType("bos_org");
					// The loaded organizations are wrapped in a collection typed as bos_org to
					// serve as the q_org filter value.
					DynamicObjectCollection orgList = new DynamicObjectCollection(bosOrgType, null);
					orgList.addAll(orgMap.values());
					filterInfo.addFilterItem("q_org", orgList);
				}
			}
		}

		// 折旧用途
		Object depreUseIdObj = queryParam.get("depreUseId");
		if (depreUseIdObj == null) {
			errInfo.add(ResManager.loadKDString("请传入参数[depreUseId]，类型为Long。", "FaDepreciationRptQueryServiceImpl_4", "fi-fa-mservice"));
		} else if (!(depreUseIdObj instanceof Long)) {
			errInfo.add(ResManager.loadKDString("参数类型错误，请传入类型为Long的参数[depreUseId]。", "FaDepreciationRptQueryServiceImpl_5", "fi-fa-mservice"));
		} else {

			// The loaded depreciation-use object, not the raw id, becomes the depreuse filter
			// item.
			DynamicObject depreUse = BusinessDataServiceHelper.loadSingleFromCache(depreUseIdObj, "fa_depreuse");
			if (depreUse == null) {
				errInfo.add(String.format(ResManager.loadKDString("id为[%s]的折旧用途不存在，请检查数据。", "FaDepreciationRptQueryServiceImpl_6", "fi-fa-mservice"),
						depreUseIdObj.toString()));
			} else {
				filterInfo.addFilterItem("depreuse", depreUse);
			}
		}

		// 期间，开始会计期间
		Object startPeriodIdObj = queryParam.get("startPeriodId");

		if (startPeriodIdObj == null) {
			errInfo.add(ResManager.loadKDString("请传入参数[startPeriodId]，类型为Long。", "FaDepreciationRptQueryServiceImpl_7", "fi-fa-mservice"));
		} else if (!(startPeriodIdObj instanceof Long)) {
			errInfo.add(ResManager.loadKDString("参数类型错误，请传入类型为Long的参数[startPeriodId]。", "FaDepreciationRptQueryServiceImpl_8", "fi-fa-mservice"));
		} else {
			// The start period must exist in bd_period; the loaded object is stored as
			// period_start.
			DynamicObject startPeriod = BusinessDataServiceHelper.loadSingleFromCache(startPeriodIdObj, "bd_period");
			if (startPeriod == null) {
				errInfo.add(String.format(ResManager.loadKDString("id为[%s]的会计期间不存在，请检查数据。", "FaDepreciationRptQueryServiceImpl_9", "fi-fa-mservice"),
						startPeriodIdObj.toString()));
			} else {
				filterInfo.addFilterItem("period_start", startPeriod);
			}
		}

		// 期间，结束会计期间
		Object endPeriodIdObj = queryParam.get("endPeriodId");

		if (endPeriodIdObj == null) {
			errInfo.add(ResManager.loadKDString("请传入参数[endPeriodId]，类型为Long。", "FaDepreciationRptQueryServiceImpl_10", "fi-fa-mservice"));
		} else if (!(endPeriodIdObj instanceof Long)) {
			errInfo.add(ResManager.loadKDString("参数类型错误，请传入类型为Long的参数[endPeriodId]。", "FaDepreciationRptQueryServiceImpl_11", "fi-fa-mservice"));
		} else {
			// End period is validated like the start period, reuses the same message key, and is
			// stored as period_end.
			DynamicObject endPeriod = BusinessDataServiceHelper.loadSingleFromCache(endPeriodIdObj, "bd_period");
			if (endPeriod == null) {
				errInfo.add(String.format(ResManager.loadKDString("id为[%s]的会计期间不存在，请检查数据。", "FaDepreciationRptQueryServiceImpl_9", "fi-fa-mservice"),
						endPeriodIdObj.toString()));
			} else {
				filterInfo.addFilterItem("period_end", endPeriod);
			}
		}

		// 是否显示等于0的行
		Object showExceptZeroObj = queryParam.get("showExceptZero");
		// getDataSet always puts Boolean.FALSE here before calling, so through that path this
		// check passes.
		if (showExceptZeroObj == null) {
			errInfo.add(ResManager.loadKDString("请传入参数[showExceptZero]，类型为Boolean。", "FaDepreciationRptQueryServiceImpl_12", "fi-fa-mservice"));
		} else if (!(showExceptZeroObj instanceof Boolean)) {
			errInfo.add(ResManager.loadKDString("参数类型错误，请传入类型为Boolean的参数[showExceptZero]。", "FaDepreciationRptQueryServiceImpl_13", "fi-fa-mservice"));
		} else {
			Boolean showExceptZero = (Boolean) showExceptZeroObj;
			filterInfo.addFilterItem("showexcept0", showExceptZero);
		}

		// 财务卡片过滤条件，类型为String
		Object finCardFilterObj = queryParam.get("finCardFilter");
		// Optional: when present, the string is parsed with QFilter.of and applied as the common
		// filter for fa_card_fin.
		if (finCardFilterObj != null) {
			if (!(finCardFilterObj instanceof String)) {
				errInfo.add(ResManager.loadKDString("参数类型错误，请传入类型为String的参数[finCardFilter]。", "FaDepreciationRptQueryServiceImpl_14", "fi-fa-mservice"));
			} else {
				String finCardFilterStr = (String) finCardFilterObj;
				QFilter finCardFilter = QFilter.of(finCardFilterStr);
				Map<String, QFilter> commFilter = new HashMap<>(1);
				commFilter.put("fa_card_fin", finCardFilter);
				filterInfo.setCommFilter(commFilter);
			}
		}

		// 其它会计标识字段，类型为String[]
		Object otherFinFieldsObj = queryParam.get("otherFinFields");
		// Optional: the extra finance field expressions are added to the set passed in by the
		// caller, which then hands them to the depreciation query.
		if (otherFinFieldsObj != null) {
			if (!(otherFinFieldsObj instanceof String[])) {
				errInfo.add(ResManager.loadKDString("参数类型错误，请传入类型为String[]的参数[otherFinFields]。", "FaDepreciationRptQueryServiceImpl_15", "fi-fa-mservice"));
			} else {
				String[] otherFinFields = (String[]) otherFinFieldsObj;
				otherFinFieldSet.addAll(Arrays.asList(otherFinFields));
			}
		}
		// All messages are joined with CRLF into one KDBizException.
		if (!errInfo.isEmpty()) {
			String msg = String.join("\r\n", errInfo);
			throw new KDBizException(msg);
		}
		return rptQueryParam;
	}

	/**
	 * 转换来源单据类型
	 */
	private DataSet getSourceTypeDataSet() {
		// In-memory lookup that maps each FaRptSourceBillEnum name (the code) to its value (the
		// display text), joined on sourcetypecode.
		RowMeta rowMeta = new RowMeta(new Field[]{
				new Field("sourcetypecode", DataType.StringType),
				new Field("sourcetype", DataType.StringType)
		});
		DataSetBuilder dataSetBuilder = Algo.create(Algo_key).createDataSetBuilder(rowMeta);
		for (FaRptSourceBillEnum e : FaRptSourceBillEnum.values()) {
			dataSetBuilder.append(new String[]{e.getName(), e.getValue()});
		}
		return dataSetBuilder.build();
	}

	/**
	 * In-memory lookup from source-flag code to SourceFlagEnum display name, joined on
	 * sourceflagcode.
	 */
	private DataSet getSourceFlagDataSet() {
		RowMeta rowMeta = new RowMeta(new Field[]{
				new Field("sourceflagcode", DataType.StringType),
				new Field("sourceflag", DataType.StringType)
		});
		DataSetBuilder dataSetBuilder = Algo.create(Algo_key).createDataSetBuilder(rowMeta);
		String[] codes = "ADD,PURCHASE,INITIAL,IMPORT,DISPATCH,SPLIT,COMBIN,INVENTORYPROFIT,ENGINEERINGTRANS,LEASECONTRACT,INITLEASECONTRACT,DATAASSET,SCAN,INVENTORY".split(",");
		// Codes are paired with enum constants by position, so SourceFlagEnum must list at least
		// 14 constants in the same order as the 14 codes above.
		for (int i = 0; i < 14; i++) {
			dataSetBuilder.append(new String[]{codes[i], SourceFlagEnum.values()[i].getName()});
		}
		return dataSetBuilder.build();
	}

}

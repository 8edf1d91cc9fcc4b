/*
 * Static report helpers that find the permitted subordinate orgs of one org, log the field names
 * and types of two datasets side by side, build a report column, and map base-data ids to names
 * with one query. The methods share no state and need no call order.
 */
package kd.fi.fa.report.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.ReportColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.report.query.FaBlocListQuery;
import kd.sdk.annotation.SdkDeprecated;

public class Rpt {

	/**
	 * This field uses the FaBlocListQuery log category; getRowMetaLog ignores it and writes to the
	 * logger it is given.
	 */
	private static final Log logger = LogFactory.getLog(FaBlocListQuery.class);
	private static final String FILTER_ORG = "q_org";
	private static final String FILTER_DEPRE_USE = "depreuse";
	private static final String FILTER_PERIOD = "q_period";
	private static final String FILTER_PERIOD_START = "period_start";
	private static final String FILTER_PERIOD_END = "period_end";


	/**
	 * Returns the subordinates found for orgId that also appear in FaPermissionUtils' org list for
	 * formId, so the result may be empty.
	 */
	public static List<Long> getPermissionLeafOrgs(Long orgId,String formId){
		List<Long> temps = new ArrayList<>();
		temps.add(orgId);
		temps = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(9L), temps, false);

		List<Long> leafOrgs = FaPermissionUtils.getAllEnableBookAndPermissionOrgs(formId);
		// retainAll keeps the order of the subordinate list and drops every org missing from
		// leafOrgs.
		temps.retainAll(leafOrgs);
		return temps;
	}
		/**
	 * 获取字段的类型信息
	 *
	 * @param dataSet1
	 * @param dataSet2
	 */
	@SdkDeprecated
	public static void getRowMetaLog(DataSet dataSet1, DataSet dataSet2,Log logger) {

		Field[] fields1 = null;
		Field[] fields2 = null;
		// Only the first dataset sets the loop count, so when dataSet1 is null nothing is appended
		// and an empty message is logged; fields of dataSet2 beyond its length are left out.
		int length = 0;
		if (dataSet1 != null) {
			fields1 = dataSet1.getRowMeta().getFields();
			length = fields1.length;
		}
		if (dataSet2 != null) {
			fields2 = dataSet2.getRowMeta().getFields();
		}

		// The length is only an initial capacity and does not limit the message.
		StringBuilder sBuilder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			if (fields1 != null) {
				sBuilder.append(fields1[i].getName()).append(':').append(fields1[i].getDataType()).append("----1----").append('\n');
			}
			// The bounds check skips dataSet2 entries once it runs out of fields, e.g. 5 fields
			// against 3 logs only 3 second-set lines.
			if (fields2 != null && i < fields2.length) {
				sBuilder.append(fields2[i].getName()).append(':').append(fields2[i].getDataType()).append("----2----").append('\n');
			}
		}
		logger.info(sBuilder.toString());
	}

	/**
	 * 报表设置列的简便方法
	 * @param caption
	 * @param fieldKey
	 * @param fieldType
	 * @return
	 */
	public static ReportColumn createColumn(LocaleString caption, String fieldKey, String fieldType) {
		ReportColumn column = new ReportColumn();
		column.setCaption(caption);
		column.setFieldKey(fieldKey);
		column.setFieldType(fieldType);
		return column;
	}

	/**
	 * 根据名称和ID集合，获取基础资料的 id+name 映射集合。使用简便方法，
	 * @param entityId
	 * @param ids
	 * @return
	 */
	public static Map<Long, String> getBaseDataMap(String entityId, Set<Long> ids) {
		Map<Long, String> result = new HashMap<>();
		// Only ids present in the set are matched, and ids with no record are absent from the
		// returned map.
		QFilter[] filter = { new QFilter("id", "in", ids) };
		// try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(Rpt.class.getName() + ".getIdNameMap", entityId, "id,name", filter, null)) {
			for (Row row : dataSet) {
				// If two rows share an id, the later row's name replaces the earlier one.
				result.put(row.getLong("id"), row.getString("name"));
			}
		}
		return result;
	}

}

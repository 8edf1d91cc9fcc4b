/*
 * Builds a group-level fixed-asset report that compares each asset category's original value and
 * accumulated depreciation in a chosen period against the same period one year earlier. query()
 * finds the asset book of each selected org under one depreciation use and caps the period at the
 * book's current period. For each org, queryLeafOrg() reads finance cards for both periods and
 * joins them by category, and by org name when showasset is set. operateResult() merges the
 * per-org results, adds category subtotals or re-merges categories, appends one total row, and
 * stamps the currency. The rowtype column marks rows as merged category rows (1), org detail rows
 * (4), category subtotals (2) or the grand total (3).
 */
package kd.fi.fa.report.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 集团资产报表查询插件
 */
public class FaBlocListQuery extends AbstractReportListDataPlugin {
	private static final Log logger = LogFactory.getLog(FaBlocListQuery.class);

	/**
	 * Algo key used only to build the zero-column data set returned when no asset book matches.
	 */
	private static final String algoXalgoKey = "kd.fi.fa.report.query.FaBlocListQuery";
	/**
	 * Overwritten from the custom parameter at the start of every query() call; String.valueOf
	 * turns a missing pageId into the text "null".
	 */
	private String pageId = null;
	private DataSet getEmptyDataSet() {
		RowMeta rowMeta = new RowMeta(new Field[0]);
		DataSetBuilder dataSetBuilder = Algo.create(algoXalgoKey).createDataSetBuilder(rowMeta);
		return dataSetBuilder.build();
	}

	/**
	 * Runs the whole report. It loads the books, rejects mixed base currencies, builds now and
	 * last-year card filters per org, queries each org separately, unions the results, then hands
	 * them to operateResult.
	 */
	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
		DataSet dataSet = null;

		FilterInfo filterInfo = param.getFilter();
		pageId = String.valueOf(param.getCustomParam().get("pageId"));
		// Chooses between per-org rows with category subtotals (true) and rows merged across orgs
		// per category (false); the same flag must reach queryLeafOrg and operateResult so the
		// columns line up.
		boolean showasset = (boolean) filterInfo.getFilterItem("showasset").getValue();

		DynamicObject searchPeriod = filterInfo.getDynamicObject("q_period");
		DynamicObject nowDepreuse = filterInfo.getDynamicObject("depreuse");
		Long nowDepreusePk = (Long) nowDepreuse.getPkValue();

		Long searchPeriodPk = (Long) searchPeriod.getPkValue();

		DynamicObjectCollection orgDynObjList = filterInfo.getDynamicObjectCollection("q_org_multiple");
		List<Long> orgIds = new ArrayList<Long>(orgDynObjList.size());
		for (DynamicObject orgDynObj : orgDynObjList) {
			orgIds.add((Long) orgDynObj.getPkValue());
		}

		//查询所选组织与折旧用途下的资产账簿
		QFilter qOrg = new QFilter("org", "in", orgIds);
		QFilter qDepreuse = new QFilter("depreuse", "=", nowDepreusePk);

		String selectAssetBookField = Fa.join(",", "id", "basecurrency", "periodtype", "curperiod", "startperiod", "org");
		// Only the loaded book values are used; the cache map's keys are ignored.
		Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook", selectAssetBookField, new QFilter[]{qOrg, qDepreuse});
		DynamicObject[] assetBooks = objectDynamicObjectMap.values().toArray(new DynamicObject[0]);

		Set<Long> currencyPks = new HashSet<>(16);
		// These three maps are keyed by org id, so only one book per org is kept; a later book for
		// the same org replaces an earlier one in all three.
		Map<Long, Long> assetBookOrg2FinalQueryPeriodMap = new HashMap<>(16);
		Map<Long, Long> assetBookOrg2FinalQueryLastPeriodMap = new HashMap<>(16);
		Map<Long, DynamicObject> assetBookOrg2AssetBookMap = new HashMap<>(16);
		//根据账簿的当前期间，取搜索期间与账簿的当前期间较早的期间，来进行查询
		for (DynamicObject assetBook : assetBooks) {
			long orgId = (Long) assetBook.getDynamicObject("org").getPkValue();
			long curPeriod = (Long) assetBook.getDynamicObject("curperiod").getPkValue();
			// For example, search period id 105 and book current period id 102 give 102, and the
			// prior-year period is then derived from 102 rather than 105.
			long finalQueryPeriodPk = Math.min(searchPeriodPk, curPeriod);
			assetBookOrg2FinalQueryPeriodMap.put(orgId, finalQueryPeriodPk);
			// The prior-year side uses the same period one year before the period actually
			// queried for this book.
			assetBookOrg2FinalQueryLastPeriodMap.put(orgId, getLastYearPeriod(finalQueryPeriodPk));
			DynamicObject currency = assetBook.getDynamicObject("basecurrency");
			currencyPks.add((Long) currency.getPkValue());
			assetBookOrg2AssetBookMap.put(orgId, assetBook);
		}
		// The check runs before any card query, so a mixed-currency selection fails fast; zero
		// books pass here and end in the empty data set below.
		if (currencyPks.size() > 1) {
			throw new KDBizException(ResManager.loadKDString("查询的组织币别不一致。", "FaBlocListQuery_0", "fi-fa-report"));
		}
		//处理资产卡片的查询条件
		Map<String, QFilter> commFilter = filterInfo.getCommFilter();
		// Card-level conditions from the common filter panel, or null when none were set, in which
		// case only the period, use and org filters apply.
		QFilter qFilter = commFilter.get("fa_card_fin");

		List<DataSet> result = new ArrayList<>(16);
		//每个组织下，账簿的开始期间不同，所以，每个组织的计算单独来做
		for (Map.Entry<Long, Long> map : assetBookOrg2FinalQueryPeriodMap.entrySet()) {
			Long orgId = map.getKey();
			DynamicObject assetBook = assetBookOrg2AssetBookMap.get(orgId);
			DynamicObject enablePeriod = assetBook.getDynamicObject("startperiod");
			Long finalLastPeriodPk = assetBookOrg2FinalQueryLastPeriodMap.get(orgId);
			// Only the prior-year filters receive the book's start period, so only the last-year
			// side can be limited to cards from the enable period onward.
			List<QFilter> lastQFilters = this.getLastQFilter(finalLastPeriodPk, nowDepreusePk, (Long) enablePeriod.getPkValue(), orgId);
			Long finalQueryPeriodId = map.getValue();
			List<QFilter> nowQFilters = this.getNowQFilter(finalQueryPeriodId, nowDepreusePk, orgId);

			// The same QFilter instance is appended to both lists.
			if (Objects.nonNull(qFilter)) {
				lastQFilters.add(qFilter);
				nowQFilters.add(qFilter);
			}

			dataSet = queryLeafOrg(nowQFilters.toArray(new QFilter[0]), lastQFilters.toArray(new QFilter[0]), showasset);
			result.add(dataSet);
		}

		// No book matched, so currencyPks is also empty and the findFirst below is never reached.
		if (result.size() == 0) {
			return getEmptyDataSet();
		}

		DataSet allDataSet;
		if (result.size() == 1) {
			allDataSet = result.get(0);
		} else {
			//合并所有资产账簿查询出来的数据
			allDataSet = result.get(0);
			// union needs identical columns; every element comes from queryLeafOrg with the same
			// showasset flag, so they match.
			for (int i = 1; i < result.size(); i++) {
				allDataSet = allDataSet.union(result.get(i));
			}
		}
		// currencyPks holds exactly one id here. At least one book was found, and more than one
		// currency is rejected above.
		return operateResult(allDataSet, currencyPks.stream().findFirst().get(), showasset);
	}

	/**
	 * 获取当前期间和组织：获取账簿起始期间和组织
	 */
	private Map<Long, List<String>> getPeriod_Org(Long nowDepreusePk, Long orgId) {
		List<Long> temps = new ArrayList<>();
		Map<Long, List<String>> period_Org = new HashMap<>();
		temps.add(orgId);
		temps = OrgUnitServiceHelper.getAllSubordinateOrgs(10l, temps, false);
		QFilter qdepreUse = new QFilter("depreuse", "=", nowDepreusePk);
		List<Long> leafOrgs = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(pageId,"fa_bloc");
		temps.retainAll(leafOrgs);
		QFilter qorg = new QFilter("org", "in", temps);

		DynamicObject[] books = BusinessDataServiceHelper.load(
				"fa_assetbook",
				"org,startperiod,basecurrency",
				new QFilter[]{qorg, qdepreUse});

		DynamicObject book = null;
		int size = books.length;
		for (int i = 0; i < size; i++) {
			DynamicObject period = books[i].getDynamicObject("startperiod");
			Long periodPk = (Long) period.getPkValue();
			DynamicObject org = books[i].getDynamicObject("org");
			String orgId2 = String.valueOf(org.getPkValue());

			book = books[i];

			//账簿的范围（即同期间的都算上）
			if (period_Org.containsKey(periodPk)) {
				List<String> orgIds = period_Org.get(periodPk);
				orgIds.add(orgId2);
			} else {
				List<String> orgIds = new LinkedList<String>();
				orgIds.add(orgId2);
				period_Org.put(periodPk, orgIds);
			}
		}
		if (book != null) {
			DynamicObject currency = book.getDynamicObject("basecurrency");
			period_Org.put((Long) currency.getPkValue(), null);
		} else {
			throw new KDBizException(ResManager.loadKDString("根据组织和折旧用途未找到资产账簿。", "FaBlocListQuery_1", "fi-fa-report"));
		}

		return period_Org;
	}

	/**
	 * 追加资产类别合计
	 */
	private DataSet operateResult(DataSet allDataSet, Long currencypk, boolean showasset) {
		if (showasset) {
			// Org and the three rates are summed from null expressions, so a subtotal row carries
			// only the summed amounts, with rowtype 2.
			DataSet littleallDataSet = allDataSet.groupBy(new String[]{"assetcatnumber", "assetcatId"})
					.sum("null", "org")
					.sum("originalval")
					.sum("accumdepre")
					.sum("lastoriginalval")
					.sum("lastaccumdepre")
					.sum("currentvalue")
					.sum("lastvalue")
					.sum("null", "originalvalrate")
					.sum("null", "accumdeprerate")
					.sum("null", "valuerate")
					.finish()
					.addField("2", "rowtype");

			// rowtype is dropped and re-added as 4 so the detail rows share the subtotal rows'
			// column set for union; the ordering groups each category's org rows and its subtotal
			// together.
			allDataSet = allDataSet.removeFields(new String[]{"rowtype"})
					.addField("4", "rowtype")
					.union(littleallDataSet)
					.orderBy(new String[]{"assetcatnumber", "assetcatId", "org"});
		} else {
			// This merges the rows of all orgs per category and recomputes the rates from the
			// summed values.
			allDataSet = allDataSet.groupBy(new String[]{"assetcatnumber", "assetcatId"})
					.sum("originalval")
					.sum("accumdepre")
					.sum("lastoriginalval")
					.sum("lastaccumdepre")
					.sum("currentvalue")
					.sum("lastvalue")
					.finish()
					.select(new String[]{"assetcatnumber", "assetcatId", "originalval", "accumdepre", "lastoriginalval", "lastaccumdepre",
					"currentvalue", "lastvalue",
                    "(case when lastoriginalval=0 or lastoriginalval is null then 100 else ((originalval-lastoriginalval)*100/lastoriginalval) end) as originalvalrate",
                    "(case when (lastaccumdepre=0 or lastaccumdepre is null) and accumdepre != 0 then 100 when (lastaccumdepre=0 or lastaccumdepre is null) and (accumdepre = 0 or accumdepre is null) then 0 else ((accumdepre-lastaccumdepre)*100/lastaccumdepre) end) as accumdeprerate",
                    "(case when ((lastoriginalval-lastaccumdepre)=0 or lastoriginalval is null or lastaccumdepre is null) then 100 else ((originalval-accumdepre)-(lastoriginalval-lastaccumdepre))*100/(lastoriginalval-lastaccumdepre) end) as valuerate"})
					.addField("1", "rowtype");
		}

		//合计本币
		DataSet sumCDataSet = querySum(allDataSet, showasset);

		//追加币别
		sumCDataSet = addCurrency(sumCDataSet, currencypk);
		return sumCDataSet;
	}

	/**
	 * 追加总计
	 */
	private DataSet querySum(DataSet allDataSet, boolean showasset) {
		//合计本币
		DataSet sumDataSet = null;
		if (showasset) {
			// Only the category subtotals (rowtype 2) are summed, so org detail rows are not
			// counted twice.
			sumDataSet = allDataSet.filter("rowtype=2")
					.removeFields(new String[]{"assetcatnumber", "assetcatId", "org"})
					.addNullField(new String[]{"assetcatnumber", "assetcatId", "org"})
					.groupBy(new String[]{"assetcatnumber", "assetcatId", "org"})
					.sum("originalval")
					.sum("accumdepre")
					.sum("lastoriginalval")
					.sum("lastaccumdepre")
					.sum("currentvalue")
					.sum("lastvalue")
					.sum("0", "originalvalrate")
					.sum("0", "accumdeprerate")
					.sum("0 ", "valuerate")
					.finish()
					.addField("3", "rowtype");
		} else {
			// Without showasset every row is a rowtype 1 category row, so all of them feed the
			// total.
			sumDataSet = allDataSet.removeFields(new String[]{"assetcatnumber", "assetcatId"})
					.addNullField(new String[]{"assetcatnumber", "assetcatId"})
					.groupBy(new String[]{"assetcatnumber", "assetcatId"})
					.sum("originalval")
					.sum("accumdepre")
					.sum("lastoriginalval")
					.sum("lastaccumdepre")
					.sum("currentvalue")
					.sum("lastvalue")
					.sum("0", "originalvalrate")
					.sum("0", "accumdeprerate")
					.sum("0 ", "valuerate")
					.finish()
					.addField("3", "rowtype");
		}

		allDataSet = allDataSet.union(sumDataSet);
		return allDataSet;
	}

	/**
	 * Both periods use the same select list, which the join in operateDataSet relies on to match
	 * column names.
	 */
	private DataSet queryLeafOrg(QFilter[] nowQFilters, QFilter[] lastQFilters, boolean showasset) {
		String selectFields =this.getSelectField(showasset);
		//查询本期数据
		DataSet nowDs = getNowDs(selectFields, nowQFilters);
		//查询上年同期数据
		DataSet lastDs = getLastDs(selectFields, lastQFilters);
		DataSet ds = operateDataSet(nowDs, lastDs, showasset);
		return ds;
	}

	private DataSet getLastDs(String selectFields, QFilter[] lastQFilters) {
		// The algo key is this class name and no ordering is requested; ordering happens later in
		// operateResult.
		DataSet lastDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fa_card_fin", selectFields, lastQFilters, null);

		return lastDs;
	}

	private DataSet getNowDs(String selectFields, QFilter[] nowQFilters) {
		DataSet nowDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fa_card_fin", selectFields, nowQFilters, null);

		return nowDs;
	}

	private DataSet addCurrency(DataSet sumCDataSet, Long currencypk) {
		// The currency id is added as a constant string column on every row, including subtotal
		// and total rows.
		sumCDataSet = sumCDataSet.addField(String.valueOf(currencypk), "currency");
		return sumCDataSet;
	}

	/**
	 * Aggregates card rows to category (and org) level on each side, then left-joins last year
	 * onto the current period. Categories present only last year are dropped; categories without
	 * last-year rows get null last values.
	 */
	private DataSet operateDataSet(DataSet nowDs, DataSet lastDs, boolean showasset) {
		DataSet allDataSet = null;
		if (showasset) {
			// Here org is the org name from getSelectField, so grouping and joining are by name.
			nowDs = nowDs.groupBy(new String[]{"assetcatnumber", "assetcatId", "org"})
					.sum("originalval")
					.sum("accumdepre")
					.finish();
			lastDs = lastDs.groupBy(new String[]{"assetcatnumber", "assetcatId", "org"})
					.sum("originalval")
					.sum("accumdepre")
					.finish();

			//进行本期与上期数据的合并
			DataSet dataSet = nowDs.join(lastDs, JoinType.LEFT)
					.on("org", "org")
					.on("assetcatnumber", "assetcatnumber")
					.select(new String[]{"assetcatnumber", "originalval", "accumdepre", "assetcatId", "org"}, new String[]{"originalval lastoriginalval", "accumdepre lastaccumdepre"})
					.finish();
			// Worked cases: lastoriginalval null or 0 gives originalvalrate 100; lastaccumdepre 0
			// with accumdepre 0 gives accumdeprerate 0, and with accumdepre 50 gives 100;
			// otherwise rate = (now-last)*100/last. A null last side also makes lastvalue null.
			allDataSet = dataSet.select(new String[]{"assetcatnumber", "assetcatId", "org", "originalval", "accumdepre", "lastoriginalval", "lastaccumdepre",
					"originalval-accumdepre currentvalue", "lastoriginalval-lastaccumdepre lastvalue",
                    "(case when lastoriginalval=0 or lastoriginalval is null then 100 else ((originalval-lastoriginalval)*100/lastoriginalval) end) as originalvalrate",
                    "(case when (lastaccumdepre=0 or lastaccumdepre is null) and accumdepre != 0 then 100 when (lastaccumdepre=0 or lastaccumdepre is null) and (accumdepre = 0 or accumdepre is null) then 0 else ((accumdepre-lastaccumdepre)*100/lastaccumdepre) end) as accumdeprerate",
                    "(case when ((lastoriginalval-lastaccumdepre)=0 or lastoriginalval is null or lastaccumdepre is null) then 100 else ((originalval-accumdepre)-(lastoriginalval-lastaccumdepre))*100/(lastoriginalval-lastaccumdepre) end) as valuerate"})
					.addField("1", "rowtype");

		} else {
			// Without showasset the select list has no org column, so grouping is by category
			// only.
			nowDs = nowDs.groupBy(new String[]{"assetcatnumber", "assetcatId"})
					.sum("originalval")
					.sum("accumdepre")
					.finish();
			lastDs = lastDs.groupBy(new String[]{"assetcatnumber", "assetcatId"})
					.sum("originalval")
					.sum("accumdepre")
					.finish();

			DataSet dataSet = nowDs.join(lastDs, JoinType.LEFT)
					.on("assetcatnumber", "assetcatnumber")
					.select(new String[]{"assetcatnumber", "originalval", "accumdepre", "assetcatId"}, new String[]{"originalval lastoriginalval", "accumdepre lastaccumdepre"})
					.finish();
			allDataSet = dataSet.select(new String[]{"assetcatnumber", "assetcatId", "originalval", "accumdepre", "lastoriginalval", "lastaccumdepre",
					"originalval-accumdepre currentvalue", "lastoriginalval-lastaccumdepre lastvalue",
                    "(case when lastoriginalval=0 or lastoriginalval is null then 100 else ((originalval-lastoriginalval)*100/lastoriginalval) end) as originalvalrate",
                    "(case when (lastaccumdepre=0 or lastaccumdepre is null) and accumdepre != 0 then 100 when (lastaccumdepre=0 or lastaccumdepre is null) and (accumdepre = 0 or accumdepre is null) then 0 else ((accumdepre-lastaccumdepre)*100/lastaccumdepre) end) as accumdeprerate",
                    "(case when ((lastoriginalval-lastaccumdepre)=0 or lastoriginalval is null or lastaccumdepre is null) then 100 else ((originalval-accumdepre)-(lastoriginalval-lastaccumdepre))*100/(lastoriginalval-lastaccumdepre) end) as valuerate"})
					.addField("1", "rowtype");
		}
		return allDataSet;
	}

	/**
	 * Prior-year card filters for one org; the book's start period is passed so getFinCardFilters
	 * can limit to cards from the enable period onward.
	 */
	private List<QFilter> getLastQFilter(Long lastPeriod, Long nowDepreusePk, Long enablePeriodPk, Long orgId) {
		QFilter[] lastQFilters = this.getFinCardFilters(lastPeriod, nowDepreusePk, enablePeriodPk).toArray(new QFilter[0]);
		List<QFilter> lastNewFilters = new ArrayList<>();
		lastNewFilters.addAll(Arrays.asList(lastQFilters));
		lastNewFilters.add(new QFilter("org.id", "=", orgId));
		return lastNewFilters;
	}

	/**
	 * Current-period card filters for one org; no enable period is passed, so no start-period
	 * restriction is added.
	 */
	private List<QFilter> getNowQFilter(Long nowPeriodPk, Long nowDepreusePk, Long orgId) {
		QFilter[] nowQFilters = this.getFinCardFilters(nowPeriodPk, nowDepreusePk, null).toArray(new QFilter[0]);
		List<QFilter> nowNewFilters = new ArrayList<>();
		nowNewFilters.addAll(Arrays.asList(nowQFilters));
		nowNewFilters.add(new QFilter("org.id", "=", orgId));
		return nowNewFilters;
	}

	private List<Long> StringChangeLong(List<String> list) {
		List<Long> result = new ArrayList<Long>(list.size());
		for (String str : list) {
			result.add(Long.valueOf(str == null ? 0l : Long.parseLong(str)));
		}
		return result;
	}

	/**
	 * 获取上一年的同期期间，
	 *
	 * @param currentPeriodPk 查询的期间pk
	 * @return 去年该期间的pk
	 */
	private Long getLastYearPeriod(Long currentPeriodPk) {
		return FaBizUtils.getPreviousYearSamePeriod(currentPeriodPk);
	}

	/***
	 *  获取资产卡片中，会计集团-明细的查询条件列表
	 */
	private List<QFilter> getFinCardFilters(Long nowPeriodPk, Long nowDepreusePk, Long enablePeriodPk) {
		List<QFilter> finCardFilters = new ArrayList<>();
		if (nowPeriodPk != null) {
			finCardFilters.add(new QFilter("endperiod", ">", nowPeriodPk));
			finCardFilters.add(new QFilter("bizperiod", "<=", nowPeriodPk));
			//如果查询期间早于账簿启用期间，则该卡片未生效。
			if (enablePeriodPk != null) {
				// Looks up the period one step before the enable period; the period restriction is
				// added only when that period's id is greater than the queried period id.
				DynamicObject enableLastPeriod = FaBizUtils.queryNeighborPeriod(enablePeriodPk, -1);
				if (enableLastPeriod != null && enableLastPeriod.getLong("id") > nowPeriodPk) {
					finCardFilters.add(new QFilter("period", ">=", enablePeriodPk));
				}
			}

			// The true flag makes clearperiod a field reference, so bizperiod is compared with
			// each row's own clearperiod; clearperiod 0 keeps rows with no clear period.
			finCardFilters.add(new QFilter("bizperiod", "<", "clearperiod", true)
					.or(new QFilter("clearperiod", "=", 0L)));
			finCardFilters.add(new QFilter("depreuse", "=", nowDepreusePk));
		} else {
			// With no period, the period and use conditions are replaced by a condition that
			// constrains ID to null.
			finCardFilters.add(new QFilter("ID", "=", null));
		}
		finCardFilters.add(new QFilter("billstatus", "=", BillStatus.C.toString()));
		return finCardFilters;
	}

	/**
	 * The showasset list adds the book's org name aliased as org. The column named assetcatId
	 * carries the category name, and assetcatnumber carries the category number.
	 */
	public String getSelectField(boolean showasset) {
		String selectFields = "originalval,accumdepre,period,realcard.assetcat.name assetcatId,assetcat.number assetcatnumber";
		if (showasset) {
			selectFields = "assetbook.org.name org,originalval,accumdepre,period,realcard.assetcat.name assetcatId,assetcat.number assetcatnumber";
		}
		return selectFields;
	}
}

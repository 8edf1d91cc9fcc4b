/*
 * Runs the fixed-asset depreciation forecast report: it sets up the query fields (accounting org,
 * depreciation use, start and end period, and a card filter grid), checks them before a query, and
 * fills each page of report rows from FaDepreForecastHelper. On a new form, afterCreateNewData
 * calls initQOrg, which picks a default org, then setQueryComponents, which picks a book and its
 * use, then setQPeriod, which sets both periods; propertyChanged repeats parts of this chain when
 * the user edits a field. The page cache is shared state: beforeQuery resets a count of removed
 * rows, processRowData adds to it, and beforeDoOperation reads it before an export.
 * setFloatButtomData fills the total row from cached sums or fresh helper sums.
 */
package kd.fi.fa.report.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.SummaryEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.report.FaDepreForecastHelper;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.PermissonType;
import kd.fi.fa.report.AbstractFaRptFormPlugin;
import kd.fi.fa.report.util.FaReportUtils;

public class FaDepreForecastPlugin extends AbstractFaRptFormPlugin implements CellClickListener {

	/**
	 * Used only in processRowData, to record which card numbers had no forecast and what was done
	 * with their rows.
	 */
	private static Log log = LogFactory.getLog(FaDepreForecastPlugin.class);

	/**
	 * Page cache key for the running count of report rows that processRowData removed; it is reset
	 * to "0" in beforeQuery and subtracted from the record total in the export check.
	 */
	private static final String CACHE_DELETE_TOTAL = "delete_total";

	/**
	 * 设置合计行的合计数据
	 * 
	 * @param summaryEvents 合计列表
	 */
	public void setFloatButtomData(List<SummaryEvent> summaryEvents) {
		// Null or empty input leaves nothing to fill, so the helper is never called.
		if (CollectionUtils.isEmpty(summaryEvents)) {
			return;
		}
		ReportQueryParam queryParam = this.getQueryParam();
		IPageCache pageCache = this.getPageCache();
		FilterInfo filterInfo = queryParam.getFilter();
		long orgId = filterInfo.getLong("q_org");
		long depreuseId = filterInfo.getLong("depreuse");
		final Long endPeriodId = filterInfo.getLong("q_period");
		Long startPeriodId = filterInfo.getLong("q_startperiod");

		// 从缓存中获取之前计算的合计数据值
		String cacheKey = "fa_rpt_depre_forecast_sumdata_" + orgId + "_" + depreuseId + "_" + startPeriodId + "_" + endPeriodId;
		// The key joins org, depreciation use, start and end period ids, so org 100, use 2 and
		// periods 5 to 8 read "fa_rpt_depre_forecast_sumdata_100_2_5_8"; any change to those four
		// fields reads a different entry.
		String forecastSumMapStr = this.getPageCache().get(cacheKey);

		Map<String, BigDecimal> forecastSumMap;
		// 判断是否也存在筛选项的情况
		QFilter commFilter = filterInfo.getCommFilter("fa_card_real");
		// A common filter on fa_card_real narrows the card set, so stored sums for that key are
		// not used; the helper recomputes them from the query and is also given the page cache.
		if (commFilter != null || StringUtils.isEmpty(forecastSumMapStr)) {
			// 存在筛选项或缓存中没有合计数据时，重新计算合计数据
			FaDepreForecastHelper helper = new FaDepreForecastHelper();
			forecastSumMap = helper.sumDepreForecast(queryParam, pageCache);
		} else {
			// 没有筛选项的情况，直接从缓存中取值
			forecastSumMap = SerializationUtils.fromJsonString(forecastSumMapStr, Map.class);
		}

		// With no sums the summary events keep their values; a column missing from the map gets
		// null, because Map.get returns null.
		if (forecastSumMap != null && !forecastSumMap.isEmpty()) {
			// The column name is the lookup key, and the same BigDecimal is set as both the raw
			// and the formatted summary value.
			summaryEvents.stream().forEach(t -> {
				t.setSrcSummaryValue(forecastSumMap.get(t.getColumnName()));
				t.setFormatSummaryValue(forecastSumMap.get(t.getColumnName()));
			});
		}
	}

	// 初始化过滤条件和查询条件
	@Override
	public void afterCreateNewData(EventObject e) {
		// Sets up the card filter grid first, then the org, depreciation use and periods.
		super.afterCreateNewData(e);
		// 隐藏帮助按钮
		this.getView().setVisible(false, new String[] { "deprehelp" });
		// 设置过滤类型下拉及其条件
		FilterGrid filterGrid = this.getControl("filtergridap");
		filterGrid.setEntityNumber("fa_card_real");// 必须设置主实体
		// Only these four card fields are offered in the filter grid; every other field of
		// fa_card_real is skipped.
		Set<String> fieldSet = new HashSet<>(Arrays.asList(new String[] { "billno", "number", "assetname", "assetcat" }));
		MainEntityType type = EntityMetadataCache.getDataEntityType("fa_card_real");
		Collection<IDataEntityProperty> values = type.getAllFields().values();
		List<FilterField> filterFields = new ArrayList<>();
		for (IDataEntityProperty iDataEntityProperty : values) {
			if (fieldSet.contains(iDataEntityProperty.getName()) && iDataEntityProperty instanceof IFieldHandle) {
				// The asset category base-data field makes several filter fields; only its number
				// and name are kept.
				if (iDataEntityProperty.getName().equals("assetcat")) {
					List<FilterField> createFilterFields = ((IFieldHandle) iDataEntityProperty).createFilterFields(type);
					for (FilterField filterField : createFilterFields) {
						if (!"assetcat.number".equals(filterField.getFieldName()) && !"assetcat.name".equals(filterField.getFieldName())) {
							continue;
						}
						filterFields.add(filterField);
					}
				} else {
					filterFields.addAll(((IFieldHandle) iDataEntityProperty).createFilterFields(type));
				}
			}
		}
		// Each kept filter field becomes a column map that the filter grid uses for its dropdown.
		List<Map<String, Object>> filterColumns = new ArrayList<>(filterFields.size());
		for (FilterField filterField : filterFields) {
			Map<String, Object> filterColumn = filterField.createFilterColumn();
			filterColumns.add(filterColumn);
		}
		filterGrid.setFilterColumns(filterColumns);

		// 初始化核算组织及查询条件
		long defaultOrgId = this.initQOrg();
		// initQOrg returns 0 when the user has no usable org; then no books are loaded, and the
		// depreciation use and periods stay empty.
		if (defaultOrgId == 0L) {
			return;
		}
		this.setQueryComponents(defaultOrgId);
	}

	@Override
	public void initialize() {
		super.initialize();
		// 过滤器的基础资料过滤监听
		FilterGrid filterGrid = this.getControl("filtergridap");
		// Every base-data selection in the filter grid goes through beforeDeptSelect.
		filterGrid.addBeforeF7SelectListener(evt -> this.beforeDeptSelect(evt));
	}

	/**
	 * Acts only on the asset category name and number fields: it adds a category filter built from
	 * the selected org's masterid. With no org chosen, no filter is added.
	 */
	private void beforeDeptSelect(BeforeFilterF7SelectEvent evt) {
		List<QFilter> filters = evt.getQfilters();
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("q_org");
		if (org != null && ("assetcat.name".equals(evt.getFieldName()) || "assetcat.number".equals(evt.getFieldName()))) {
			List<Long> orgIds = new ArrayList<>(1);
			orgIds.add(org.getLong("masterid"));
			filters.add(FaReportUtils.getAssetCateFilter(orgIds));
		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filterCondition = queryParam.getFilter();

		// The four presence checks run in order and each later failure overwrites errMsg, so with
		// org and end period both missing the end-period message is the one shown.
		String errMsg = null;
		if (filterCondition.getValue("q_org") == null) {
			errMsg = ResManager.loadKDString("请先选择核算组织。", "FaDepreForecastPlugin_0", "fi-fa-report", new Object[0]);
		}
		if (filterCondition.getValue("depreuse") == null) {
			errMsg = ResManager.loadKDString("请先选择折旧用途。", "FaDepreForecastPlugin_1", "fi-fa-report", new Object[0]);
		}
		if (filterCondition.getValue("q_startperiod") == null) {
			errMsg = ResManager.loadKDString("请先选择预测开始期间。", "FaDepreForecastPlugin_2", "fi-fa-report", new Object[0]);
		}
		if (filterCondition.getValue("q_period") == null) {
			errMsg = ResManager.loadKDString("请先选择预测结束期间。", "FaDepreForecastPlugin_3", "fi-fa-report", new Object[0]);
		}
		if (errMsg == null) {// 防止重复覆盖其它错误信息
			// Period comparisons run only once all four fields are present, so the casts below
			// never see null.
			DynamicObject endperiod = (DynamicObject) filterCondition.getValue("q_period");
			long endPeriodId = endperiod.getLong("id");
			DynamicObject startperiod = (DynamicObject) filterCondition.getValue("q_startperiod");
			long startPeriodId = startperiod.getLong("id");

			// The depreciation use is read from the form model, not from the filter; if it is
			// empty both periods are cleared and the query is refused without a message.
			DynamicObject depreuse = (DynamicObject) this.getModel().getValue("depreuse");
			if (depreuse == null) {
				this.getModel().setValue("q_startperiod", null);
				this.getModel().setValue("q_period", null);
				return false;
			}
			long depreuseId = depreuse.getLong("id");
			String selectFields = Fa.comma(new String[] { "id", "curperiod", "periodtype", "periodtype_id",
					"curperiod_id" });
			Long orgId = ((DynamicObject) this.getModel().getValue("q_org")).getLong("id");
			// The book found for this org and use gives the current period, which is the lowest
			// allowed start; its id is also written to the hidden "book" field.
			DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", selectFields,
					new QFilter[] { new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId) });
			this.getModel().setValue("book", book.get("id"));
			long curPeriodId = (Long) book.get("curperiod_id");

			// Periods are compared by raw id, so a start id of 40 against a current-period id of
			// 42 is rejected.
			if (startPeriodId < curPeriodId) {
				errMsg = ResManager.loadKDString("预测开始期间不能小于当前期间。", "FaDepreForecastPlugin_4", "fi-fa-report", new Object[0]);
			}
			// This check runs last, so when both period checks fail its message is the one shown.
			if (endPeriodId < startPeriodId) {
				errMsg = ResManager.loadKDString("预测结束期间不能早于开始期间。", "FaDepreForecastPlugin_5", "fi-fa-report", new Object[0]);
			}
		}
		if (errMsg != null) {
			this.getView().showTipNotification(errMsg);
			return false;
		}
		// Only a query that passed every check here reaches the parent class's verification.
		return super.verifyQuery(queryParam);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Whatever field changed, an empty org clears the use and both periods and stops there.
		String propName = e.getProperty().getName();
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("q_org");
		if (org == null) {
			this.getModel().setValue("depreuse", null);
			this.getModel().setValue("q_startperiod", null);
			this.getModel().setValue("q_period", null);
			return;
		}
		long orgId = org.getLong("id");
		if ("q_org".equals(propName)) {
			// The model is put in init mode while setQueryComponents writes the use, book and
			// periods, and those three fields are refreshed on the view afterwards.
			model.beginInit();
			this.setQueryComponents(orgId);
			model.endInit();
			this.getView().updateView("depreuse");
			this.getView().updateView("q_startperiod");
			this.getView().updateView("q_period");
		} else if ("depreuse".equals(propName)) {
			// A new depreciation use means a different book, so the book id is updated and both
			// periods reset to that book's current period.
			DynamicObject depreuse = (DynamicObject) model.getValue("depreuse");
			if (depreuse == null) {
				this.getModel().setValue("q_period", null);
				this.getModel().setValue("q_startperiod", null);
				return;
			}
			long depreuseId = depreuse.getLong("id");
			String selectFields = Fa.comma(new String[] { "id", "curperiod", "periodtype" });
			DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", selectFields, new QFilter[] {
					new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId) });
			// With no book for this org and use, the book and periods are left unchanged.
			if (book == null) {
				return;
			}
			model.setValue("book", book.get("id"));
			this.setQPeriod(book);
		} else if ("q_startperiod".equals(propName)) {
			// When compare2period returns 1 for (start, end), the end period is set to the start
			// period; that write comes back through the q_period branch.
			DynamicObject startPeriod = (DynamicObject) model.getValue("q_startperiod");
			DynamicObject endPeriod = (DynamicObject) model.getValue("q_period");
			if (startPeriod == null || endPeriod == null) {
				return;
			}
			if (1 == FaPeriodUtils.compare2period(((Long) startPeriod.getPkValue()).longValue(), ((Long) endPeriod.getPkValue()).longValue())) {
				model.setValue("q_period", startPeriod.getPkValue());
			}
		} else if ("q_period".equals(propName)) {
			DynamicObject startPeriod = (DynamicObject) model.getValue("q_startperiod");
			DynamicObject endPeriod = (DynamicObject) model.getValue("q_period");
			if (startPeriod == null || endPeriod == null) {
				return;
			}
			// Same rule the other way: an end period before the start pulls the start period back
			// to it.
			if (1 == FaPeriodUtils.compare2period(((Long) startPeriod.getPkValue()).longValue(), ((Long) endPeriod.getPkValue()).longValue())) {
				model.setValue("q_startperiod", endPeriod.getPkValue());
			}
		}
	}

	/**
	 * Loads every book of the org and limits the depreciation use selector to the uses found in
	 * them; an org with no book raises a business exception.
	 */
	private void setQueryComponents(long defaultOrgId) {
		String selectFields = Fa.comma(new String[] { "id", "depreuse", "ismainbook", "curperiod", "periodtype" });
		DynamicObjectCollection books =
				QueryServiceHelper.query("fa_assetbook", selectFields, new QFilter("org", "=", defaultOrgId).toArray());
		if (books.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("未找到该组织的账簿信息，请先维护资产账簿。", "FaDepreForecastPlugin_6", "fi-fa-report", new Object[0]));
		}
		Set<Object> depreuseIds = new HashSet<>();
		DynamicObject mainBook = null;
		for (DynamicObject book : books) {
			depreuseIds.add(book.get("depreuse"));
			// If several books are flagged as main, the last one in the query result is used.
			if (book.getBoolean("ismainbook")) {
				mainBook = book;
			}
		}
		// With no main book, the first book returned is used.
		if (mainBook == null) {
			mainBook = books.get(0);
		}
		BasedataEdit q_depreuse = this.getControl("depreuse");
		q_depreuse.setQFilter(new QFilter("id", "in", depreuseIds));
		assert mainBook != null;
		this.getModel().setValue("depreuse", mainBook.get("depreuse"));
		this.getModel().setValue("book", mainBook.get("id"));
		this.setQPeriod(mainBook);
	}

	/**
	 * Start and end both default to the book's current period, so the first forecast covers one
	 * period.
	 */
	private void setQPeriod(DynamicObject book) {
		Object defaultCurPeriodId = book.get("curperiod");
		this.getModel().setValue("q_startperiod", defaultCurPeriodId);
		this.getModel().setValue("q_period", defaultCurPeriodId);
	}

	/**
	 * Finds orgs the user may view in this app that have a book with a start and a current period,
	 * limits the org selector to them and picks a default. Returns 0 when none is found.
	 */
	private long initQOrg() {
		long defaultOrgId = 0L;
		String pageId = this.getView().getPageId();
		String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
		HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), appId, this.getView().getEntityId(),
				PermissonType.VIEW.getPermId());
		List<Long> orgIds = permOrgRs.getHasPermOrgs();
		Set<Long> ids = new HashSet<>();
		BasedataEdit q_org = this.getControl("q_org");
		List<QFilter> list;
		// With permission on all orgs every book is loaded without a filter; otherwise only books
		// of the permitted orgs. The all-org branch requires the book's org to be set, the other
		// branch requires its depreciation use to be set.
		if (!orgIds.isEmpty() || permOrgRs.hasAllOrgPerm()) {
			list = new ArrayList<>();
			DynamicObject[] assetBooks;
			if (permOrgRs.hasAllOrgPerm()) {
				assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "org,startperiod,curperiod,periodtype",
						null);
				for (DynamicObject assetBook : assetBooks) {
					if (assetBook.getDynamicObject("org") != null && assetBook.getDynamicObject("startperiod") != null
							&& assetBook.getDynamicObject("curperiod") != null) {
						ids.add((Long) assetBook.getDynamicObject("org").getPkValue());
					}
				}
			} else {
				assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "id,org,startperiod,depreuse,curperiod,periodtype",
						new QFilter[] { new QFilter("org", "in", orgIds) });
				for (DynamicObject assetBook : assetBooks) {
					if (assetBook.getDynamicObject("depreuse") != null && assetBook.getDynamicObject("startperiod") != null
							&& assetBook.getDynamicObject("curperiod") != null) {
						ids.add((Long) assetBook.getDynamicObject("org").getPkValue());
					}
				}
			}
			// Returns 0 with a tip, so afterCreateNewData skips setQueryComponents.
			if (ids.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("未找到有折旧用途的核算组织。", "FaDepreForecastPlugin_8", "fi-fa-report", new Object[0]));
				return defaultOrgId;
			}
			list.add(new QFilter("id", "in", ids));
			q_org.setQFilters(list);
			// The org of the current request is preferred when it is one of the found orgs.
			defaultOrgId = RequestContext.get().getOrgId();
			if (!ids.contains(defaultOrgId)) {
				// Otherwise the first org in the HashSet is taken, and HashSet order is not
				// defined, so this can be any found org.
				defaultOrgId = new ArrayList<>(ids).get(0);
			}
			this.getModel().setValue("q_org", defaultOrgId);
		} else {
			// Without any permitted org the selector is filtered by an empty id list, so it offers
			// no orgs.
			list = new ArrayList<>();
			list.add(new QFilter("id", "in", new ArrayList<>()));
			q_org.setQFilters(list);
			this.getView().showTipNotification(ResManager.loadKDString("未找到有权限的核算组织", "FaDepreForecastPlugin_7", "fi-fa-report", new Object[0]));
		}
		return defaultOrgId;
	}

	/**
	 * Shared by the start and end period selectors: the list is limited to periods of the book's
	 * period type, from the current period on, that are not adjusting periods.
	 */
	private void periodBeforeF7Listener(BeforeF7SelectEvent evt) {
		BasedataEdit base = (BasedataEdit) evt.getSource();
		String key = base.getKey();
		DynamicObject depreuse = (DynamicObject) this.getModel().getValue("depreuse");
		// With no depreciation use there is no book to filter by, so the field that opened the
		// selector is cleared.
		if (depreuse == null) {
			this.getModel().setValue(key, null);
			return;
		}
		long depreuseId = depreuse.getLong("id");
		String selectFields = Fa.comma(new String[] { "id", "curperiod", "periodtype", "periodtype_id",
				"curperiod_id" });
		Long orgId = ((DynamicObject) this.getModel().getValue("q_org")).getLong("id");
		DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", selectFields,
				new QFilter[] { new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId) });
		// When no book matches, the period list opens without the extra filter.
		if (book != null) {
			this.getModel().setValue("book", book.get("id"));
			Object defaultCurPeriodTypeId = book.get("periodtype_id");
			Object defaultCurPeriodId = book.get("curperiod_id");
			List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
			filters.add(new QFilter("periodtype", "=", defaultCurPeriodTypeId).and("id", ">=", defaultCurPeriodId).and("isadjustperiod", "=", false));
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// 注册单元格双击监听
		ReportList reportList = this.getControl("reportlistap");
		// Double-clicks on the report grid reach cellDoubleClick.
		reportList.addCellClickListener(this);
		// 注册工具条按钮点击监听器
		this.addItemClickListeners(new String[] { "toolbarap" });
		BasedataEdit startPeriodF7 = (BasedataEdit) this.getControl("q_startperiod");
		BasedataEdit endPeriodF7 = (BasedataEdit) this.getControl("q_period");
		// Both period selectors use the same listener; the event's source key tells them apart.
		startPeriodF7.addBeforeF7SelectListener(this::periodBeforeF7Listener);
		endPeriodF7.addBeforeF7SelectListener(this::periodBeforeF7Listener);
	}

	/**
	 * Required by CellClickListener; single clicks do nothing.
	 */
	@Override
	public void cellClick(CellClickEvent evt) {
	}

	/**
	 * A double-click on the sequence column of row 1 shows the depreciation help button hidden in
	 * afterCreateNewData.
	 */
	@Override
	public void cellDoubleClick(CellClickEvent evt) {
		// 双击第一行的序号列时显示帮助按钮
		if (evt.getFieldKey().equals("fseq") && evt.getRow() == 1) {
			this.getView().setVisible(true, new String[] { "deprehelp" });
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String itemKey = evt.getItemKey();
		ReportList reportList = this.getControl("reportlistap");

		// Collects the real card ids of the selected rows; row 0 (the total row) and rows whose id
		// is 0 are skipped, and with nothing collected no form opens.
		if ("deprehelp".equals(itemKey)) {
			int[] selectRows = reportList.getEntryState().getSelectedRows();
			IReportListModel reportModel = reportList.getReportModel();
			Set<Object> realCardIds = new HashSet<>();
			for (int selectRow : selectRows) {
				// 不能选中默认合计行
				if (selectRow >= 1) {
					DynamicObject rowData = reportModel.getRowData(selectRow);
					Object realCardId = rowData.get("realcard.id");
					if (!realCardId.equals(0L)) {
						realCardIds.add(realCardId);
					}
				}
			}

			if (realCardIds.isEmpty()) {
				return;
			}

			IDataModel model = this.getModel();
			DynamicObject org = (DynamicObject) model.getValue("q_org");
			DynamicObject depreuse = (DynamicObject) model.getValue("depreuse");
			DynamicObject period = (DynamicObject) model.getValue("q_period");
			// The book id, the cards' master ids and the end period id are what the help form
			// receives.
			DynamicObject bookObj = QueryServiceHelper.queryOne("fa_assetbook", "id",
					new QFilter[] { new QFilter("org", "=", org.get("id")), new QFilter("depreuse", "=", depreuse.get("id")) });

			// Selected real card ids are turned into their master ids, and duplicates merge in the
			// set.
			DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", "masterid", new QFilter[] { new QFilter("id", "in", realCardIds) });
			Set<Object> masterIdSet = realCards.stream().map(v -> v.get("masterid")).collect(Collectors.toSet());

			// 设置表单参数
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("fa_deprehelp");
			// 设置打开方式，以新窗口打开
			parameter.getOpenStyle().setShowType(ShowType.NewWindow);
			// 设置参数
			Map<String, Object> data = new HashMap<>();
			data.put("assetBookId", bookObj.get("id"));
			data.put("masterids", masterIdSet);
			data.put("depreEndPeriodId", period.get("id"));
			parameter.setCustomParam("data", data);
			// 打开页面
			this.getView().showForm(parameter);
		} else if ("tool_qing".equals(itemKey)) {
			IReportView view = this.getView();
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("fa_qing_depreforecast");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setCustomParam("queryparam", SerializationUtils.serializeToBase64(this.getQueryParam()));

			List<AbstractReportColumn> columns = reportList.getColumns();
			showParameter.setCustomParam("columns", SerializationUtils.serializeToBase64(columns));
			view.showForm(showParameter);
		}
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		// Totals are loaded asynchronously and the record count is hidden.
		ReportList reportList = this.getControl("reportlistap");
		reportList.setAsyncTotal(true);
		reportList.setShowCount(false);

		// 重置删除行数
		this.getPageCache().put(CACHE_DELETE_TOTAL, "0");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		// An export is cancelled when the records left after removals are 0 or fewer; 10 records
		// with 10 removed gives 0, so nothing is exported.
		if (operate.getType().equalsIgnoreCase("exportexcel")) {
			ReportList reportList = this.getControl("reportlistap");
			int total = reportList.getTotalRecords();

			// 没有预测结果的卡片数据行会被删除，所以这里要减出去
			String deleteTotalStr = this.getPageCache().get(CACHE_DELETE_TOTAL);
			int deleteTotal = (StringUtils.isEmpty(deleteTotalStr)) ? 0 : Integer.parseInt(deleteTotalStr);

			if (total - deleteTotal <= 0) {
				this.getView().showMessage(ResManager.loadKDString("没有可以导出的数据，请先查询后再导出。", "FaDepreForecastPlugin_9", "fi-fa-report",
						new Object[0]));
				args.setCancel(true);
				return;
			}
		}
	}

	/**
	 * 处理固定资产预测信息类，剔除不需要展示的行信息
	 * 
	 * @param gridPK 表格标识
	 * @param rowData 业务行单据
	 * @param queryParam 查询参数信息
	 */
	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		// Fills one page of rows with forecast values, then removes or zero-fills rows whose card
		// has no forecast, depending on a parameter.
		FaDepreForecastHelper helper = new FaDepreForecastHelper();

		if (rowData.isEmpty()) {
			return;
		}

		// 将数据加入到Map集合中
		Map<String, DynamicObject> finNumDyObjMap = new HashMap<>(rowData.size());
		for (DynamicObject row : rowData) {
			String cardNumber = row.getString("number");
			finNumDyObjMap.put(cardNumber, row);
		}
		// keySet is a live view of the map, so removing a number here also drops its map entry;
		// after the loop only numbers without a forecast remain in the map. The helper below also
		// receives this same live set.
		Set<String> noForecastFinNumSet = finNumDyObjMap.keySet();

		DataSet dataSet = helper.queryDataSet(queryParam, finNumDyObjMap.keySet());
		Iterator<Row> it = dataSet.iterator();
		while (it.hasNext()) {
			Row row = it.next();
			String cardNumber = row.getString("number");
			// Rows from the helper with an empty card number are ignored.
			if (StringUtils.isNotEmpty(cardNumber)) {
				DynamicObject rowObj = finNumDyObjMap.get(cardNumber);
				helper.setDyObjFieldsFromDataSet(rowObj, row);
				// 存在预测结果的卡片编号，则从“没有预测结果的卡片编号集合”中剔除
				noForecastFinNumSet.remove(cardNumber);
			}
		}
		// The data set is closed once fully read.
		dataSet.close();
		// The depreforecast.zero.show parameter decides whether cards without a forecast stay on
		// the page.
		boolean showZeroRow = FaBillParamUtils.getBooleanValue(null, null, null, "depreforecast.zero.show");
		// 没有预测结果的卡片编号集合，是否要组装数据，显示在界面上
		if (CollectionUtils.isNotEmpty(noForecastFinNumSet)) {
			if (!showZeroRow) {
				// 参数设置，没有预测结果的卡片，不显示在界面上
				log.info("卡片[{}]因为无折旧预测结果，且[depreforecast.zero.show]参数关闭，所以删除数据行。", noForecastFinNumSet.stream().collect(Collectors.joining(",")));
				for (String cardNum : noForecastFinNumSet) {
					DynamicObject noForecastCardObj = finNumDyObjMap.get(cardNum);
					// Rows without a forecast are removed from this page, and their count is added
					// to the page cache total. For example, 3 removed on one page and 2 on the
					// next leaves "5".
					rowData.remove(noForecastCardObj);
				}
				String deleteTotalStr = this.getPageCache().get(CACHE_DELETE_TOTAL);
				int deleteTotal = (StringUtils.isEmpty(deleteTotalStr)) ? 0 : Integer.parseInt(deleteTotalStr);
				deleteTotal += noForecastFinNumSet.size();
				this.getPageCache().put(CACHE_DELETE_TOTAL, String.valueOf(deleteTotal));
			} else {
				log.info("卡片[{}]因为无折旧预测结果，且[depreforecast.zero.show]参数开启，所以查询卡片最新一期数据进行展示（预测折旧额为0）。", noForecastFinNumSet.stream().collect(Collectors.joining(",")));
				// Cards without a forecast get their latest data from the helper; their rows stay
				// on the page, with a forecast depreciation of 0.
				DataSet zeroPredictDepreDataSet = helper.queryDataSet4ZeroPredictDepre(queryParam, noForecastFinNumSet);
				if (zeroPredictDepreDataSet != null && zeroPredictDepreDataSet.hasNext()) {
					Iterator<Row> iterator = zeroPredictDepreDataSet.iterator();
					while (iterator.hasNext()) {
						Row row = iterator.next();
						String cardNumber = row.getString("number");
						if (StringUtils.isNotEmpty(cardNumber)) {
							DynamicObject rowObj = finNumDyObjMap.get(cardNumber);
							helper.setDyObjFieldsFromDataSet(rowObj, row);
						}
					}
				}
				// Closed only when the helper returned a data set, including one with no rows.
				if (zeroPredictDepreDataSet != null) {
					zeroPredictDepreDataSet.close();
				}
			}
		}
	}
}

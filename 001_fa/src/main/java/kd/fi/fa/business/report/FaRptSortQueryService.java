/*
 * Produces the batch rows and the detail sort order used by asset reports. queryBatchBy crosses
 * the organizations from the org filter with the period ids from the start and end period filters.
 * When asked, it also crosses them with the asset categories of the cards that are live in each
 * period, and it flags the last batch of each organization. getUsedDetailBatchOrderString turns
 * the report's sortfields custom parameter into order-by fields. Both read only the
 * ReportQueryParam and the filter keys passed to the constructor, so those keys must name filters
 * that exist on the report.
 */
package kd.fi.fa.business.report;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 资产报表的分批与排序：按 组织 → 期间 →（可选）资产类别 分批；明细按报表的排序设置
 * （自定义参数 sortfields，逗号分隔，缺省为卡片编号）排序。
 */
public class FaRptSortQueryService {

  /**
   * These constants are the column names of the batch data set built by queryBatchBy.
   */
  public static final String BATCH_ORG = "batchorg";
  public static final String BATCH_ORGLAST = "batchorglast";
  public static final String BATCH_PERIOD = "batchperiod";
  public static final String BATCH_PERIODLAST = "batchperiodlast";
  public static final String BATCH_ASSETCAT = "batchassetcat";

  /**
   * reportId is used as the algo key and also chooses the default sort field.
   */
  private final String reportId;
  private final ReportQueryParam queryParam;
  private final String orgKey;
  private final String startPeriodKey;
  private final String endPeriodKey;

  /**
   * @param endPeriodKey 结束期间过滤字段，null 时只按开始期间一个期间分批
   */
  public FaRptSortQueryService(String reportId, ReportQueryParam queryParam, String orgKey, String startPeriodKey, String endPeriodKey) {
    this.reportId = reportId;
    this.queryParam = queryParam;
    this.orgKey = orgKey;
    this.startPeriodKey = startPeriodKey;
    this.endPeriodKey = endPeriodKey;
  }

  /**
   * 分批依据：每个 组织 + 期间（+ 资产类别）一行。
   *
   * @param byAssetCat 是否再按期间内卡片的资产类别分批（没有卡片时类别为 0）
   * @param cardEntity 取资产类别的卡片实体，空串为 fa_card_fin
   * @param cardFilter 取资产类别时附加的卡片过滤，可为 null
   */
  public DataSet queryBatchBy(boolean byAssetCat, String cardEntity, QFilter cardFilter) {
    DataSetBuilder builder = Algo.create(reportId).createDataSetBuilder(new RowMeta(new Field[] {
        new Field(BATCH_ORG, DataType.LongType), new Field(BATCH_PERIOD, DataType.LongType), new Field(BATCH_ASSETCAT, DataType.LongType),
        new Field(BATCH_PERIODLAST, DataType.BooleanType), new Field(BATCH_ORGLAST, DataType.BooleanType)}));
    // A null or empty card entity falls back to fa_card_fin.
    String entity = cardEntity == null || cardEntity.isEmpty() ? "fa_card_fin" : cardEntity;
    // Periods are computed once and reused for every organization. With no organization or no
    // start period, the loops add no rows and the data set is empty.
    List<Long> periodIds = getPeriodIds();
    for (Long orgId : getOrgIds()) {
      for (int p = 0; p < periodIds.size(); p++) {
        long periodId = periodIds.get(p);
        List<Long> catIds = new ArrayList<>();
        if (byAssetCat) {
          List<QFilter> filters = new ArrayList<>(4);
          filters.add(new QFilter("org", "=", orgId));
          // A card belongs to the period when bizperiod <= period < endperiod.
          filters.add(new QFilter("bizperiod", "<=", periodId));
          filters.add(new QFilter("endperiod", ">", periodId));
          if (cardFilter != null) {
            filters.add(cardFilter);
          }
          // Categories come back sorted by assetcat, and the LinkedHashSet drops duplicates while
          // keeping that order.
          Set<Long> cats = new LinkedHashSet<>();
          QueryServiceHelper.query(entity, "assetcat", filters.toArray(new QFilter[0]), "assetcat")
              .forEach(v -> cats.add(v.getLong("assetcat")));
          catIds.addAll(cats);
        }
        // Without category batching, or when no card matches, the period still gets one batch with
        // category 0.
        if (catIds.isEmpty()) {
          catIds.add(0L);
        }
        for (int c = 0; c < catIds.size(); c++) {
          // 组织的最后一批：最后一个期间的最后一个资产类别
          boolean last = c == catIds.size() - 1 && p == periodIds.size() - 1;
          builder.append(new Object[] {orgId, periodId, catIds.get(c), last, last});
        }
      }
    }
    return builder.build();
  }

  /**
   * 明细的排序字段：按报表排序设置；一批内含多个资产类别时（usedDetailBatch 为 false）先按资产类别排。
   */
  public String[] getUsedDetailBatchOrderString(boolean usedDetailBatch) {
    List<String> orders = new ArrayList<>(4);
    if (!usedDetailBatch) {
      orders.add("assetcat.number");
    }
    // For example, " number , assetcat.number " yields number and assetcat.number after trimming,
    // placed after the leading assetcat.number when usedDetailBatch is false.
    Object sortFields = queryParam.getCustomParam().get("sortfields");
    if (sortFields != null && !sortFields.toString().trim().isEmpty()) {
      for (String field : sortFields.toString().split(",")) {
        orders.add(field.trim());
      }
    } else {
      // 缺省按卡片编号；折旧分摊表的卡片编号取自分摊明细分录
      orders.add("fa_rpt_depre_assgin".equals(reportId) ? "assentry.copyrealcard.number" : "number");
    }
    return orders.toArray(new String[0]);
  }

  private List<Long> getOrgIds() {
    List<Long> orgIds = new ArrayList<>();
    FilterInfo filter = queryParam.getFilter();
    // The org filter value may be a single DynamicObject, an iterable of DynamicObjects, or any
    // value whose text parses as a long id; a null value yields no organizations.
    Object org = filter.getValue(orgKey);
    if (org instanceof DynamicObject) {
      orgIds.add(((DynamicObject) org).getLong("id"));
    } else if (org instanceof Iterable) {
      for (Object item : (Iterable<?>) org) {
        orgIds.add(((DynamicObject) item).getLong("id"));
      }
    } else if (org != null) {
      orgIds.add(Long.parseLong(org.toString()));
    }
    return orgIds;
  }

  /** 开始期间到结束期间（同一期间类型、不含调整期）的期间 id */
  private List<Long> getPeriodIds() {
    List<Long> periodIds = new ArrayList<>();
    DynamicObject start = queryParam.getFilter().getDynamicObject(startPeriodKey);
    // Without a start period no ids are returned, so queryBatchBy builds an empty data set.
    if (start == null) {
      return periodIds;
    }
    DynamicObject end = endPeriodKey == null ? null : queryParam.getFilter().getDynamicObject(endPeriodKey);
    // With no end key or no end value, the start period is the only period.
    if (end == null) {
      periodIds.add(start.getLong("id"));
      return periodIds;
    }
    // Only periods of the start period's type are listed; if the start period is not found, type 0
    // is used.
    DynamicObject startPeriod = QueryServiceHelper.queryOne("bd_period", "id, periodtype",
        new QFilter[] {new QFilter("id", "=", start.getLong("id"))});
    QueryServiceHelper.query("bd_period", "id,isadjustperiod", new QFilter[] {
        new QFilter("periodtype", "=", startPeriod == null ? 0L : startPeriod.getLong("periodtype")),
        new QFilter("id", ">=", start.getLong("id")), new QFilter("id", "<=", end.getLong("id"))}, "id")
        .forEach(v -> {
          // Adjustment periods are skipped, and the ids stay ascending because the query orders by
          // id.
          if (!v.getBoolean("isadjustperiod")) {
            periodIds.add(v.getLong("id"));
          }
        });
    return periodIds;
  }
}

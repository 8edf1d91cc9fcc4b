/*
 * Builds the depreciation report data set from financial cards. getBooks loads, once per instance,
 * one asset book per organization for the filtered depreciation use. queryRows walks each book's
 * periods within the query range, queries the cards live in each period, and turns each card into
 * a row through cardRow. build then wraps the rows in a data set with head, amount, summarytype
 * and extra columns. getQueryBatchBy and queryBatchData serve batched queries per organization,
 * queryAll serves the unbatched query, and both append a total row from totalRow when isSum allows
 * it. otherFieldTypes is filled while querying, so build must run after queryRows.
 */
package kd.fi.fa.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.report.SumFlagEnum;

/**
 * 折旧报表取数：按组织的资产账簿（过滤的折旧用途），在查询期间与账簿[启用期间, 当前期间]的交集内，
 * 逐期间取当期有效的财务卡片（bizperiod ≤ 期间 < endperiod，未在期间前清理），输出期初、本期变动、本期折旧与期末数。
 * 本期变动字段只在卡片业务期间等于该期间时计入；本年折旧在跨年后为0。
 * 过滤：q_org、depreuse、period_start、period_end、showexcept0（只显示非零行）、通用过滤 fa_card_fin；
 * 自定义参数 enableSum 为 "false" 时不出合计行。
 */
public class DepreciationRptQueryServiceImpl {

    /**
     * This is the batch column name; its values are the organization ids used as keys by getBooks.
     */
    public static final String BATCH_ORG = "org";

    /**
     * CARD_FIELD_SET lets queryRows tell extra columns apart from these standard ones.
     */
    private static final String CARD_FIELDS = "id,org,basecurrency,bizperiod,number,realcard,realcard.assetcat,"
            + "realcard.assetname,depremethod,monthdeprerate,preusingamount,depredamount,originalval,accumdepre,decval,"
            + "networth,netamount,monthorigvalchg,monthaccumdeprechg,monthdeprechg,curmonthdepre,monthdepre,addupyeardepre,org.name";

    private static final Set<String> CARD_FIELD_SET = new HashSet<>(Arrays.asList(CARD_FIELDS.split(",")));

    /**
     * HEAD_FIELDS follows the order of the head array in cardRow and of headTypes in build. Both
     * category and realcard.assetcat receive the card's asset category, and totalRow uses index 0
     * (currency) and index 5 (number).
     */
    private static final String[] HEAD_FIELDS = {"basecurrency", "org", "period", "category", "realcard.assetcat",
            "number", "realcard", "realcard.assetname", "fid", "depreciation_method", "depreciation_rate", "orgname"};

    /**
     * The order must match the amounts array in cardRow.
     */
    private static final String[] AMOUNT_FIELDS = {"prepare_use_amount", "depreciation_amount",
            "original_value_begin", "accumulated_depre_begin", "depre_reserves_begin", "net_value_begin",
            "original_adjust", "accumulated_depre_adjust", "depre_adjust", "bef_adjust_depreciation",
            "actual_depreciation", "year_depreciation", "original_value_end", "accumulated_depre_end",
            "depre_reserves_end", "net_value_end", "net_amount_end"};

    /** 期间id中年度的权重：期间id整除它得到年度 */
    private static final long YEAR_PERIOD = 10000L;

    /** 判断是否零行的金额（期初、变动、折旧、期末），即 AMOUNT_FIELDS 中第2个以后的字段 */
    private static final int FIRST_VALUE_INDEX = 2;

    private final String algoKey;
    private final ReportQueryParam queryParam;
    /**
     * When true, isSum returns false, so no total row is added.
     */
    private boolean fromQingAnaly;
    private Set<String> otherFinFields = Collections.emptySet();
    /**
     * Maps extra column names to their types in first-seen order. queryRows fills it from each
     * card data set, and cardRow, totalRow and build read it to size the rows.
     */
    private Map<String, DataType> otherFieldTypes = new LinkedHashMap<>();
    /**
     * Null until the first getBooks call, then cached for the life of the instance.
     */
    private Map<Long, DynamicObject> books;

    /**
     * largeData 与 select 为报表分批查询的上下文，取数不依赖它们。
     */
    public DepreciationRptQueryServiceImpl(String algoKey, ReportQueryParam queryParam, boolean largeData, Object select) {
        // largeData and select are not stored.
        this.algoKey = algoKey;
        this.queryParam = queryParam;
    }

    public void setFromQingAnaly(boolean fromQingAnaly) {
        this.fromQingAnaly = fromQingAnaly;
    }

    /**
     * 额外输出的财务卡片字段（可带别名，如 "realcard.sourceflag sourceflagcode"）。
     */
    public void setOtherFinFields(Set<String> otherFinFields) {
        // The extra fields are appended to the select list exactly as given.
        this.otherFinFields = otherFinFields;
    }

    /**
     * 分批依据：每个有账簿的组织一行（字段 org）。
     */
    public DataSet getQueryBatchBy() {
        DataSetBuilder builder = Algo.create(algoKey)
                .createDataSetBuilder(new RowMeta(new Field[]{new Field(BATCH_ORG, DataType.LongType)}));
        // One batch per organization that has a book, in the org order of the book query.
        for (Long orgId : getBooks().keySet()) {
            builder.append(new Object[]{orgId});
        }
        return builder.build();
    }

    /**
     * 一个分批行（组织）的折旧数据；最后一批在需要合计时追加全部组织的合计行。
     */
    public DataSet queryBatchData(Row batchRow, boolean lastBatch) {
        Long orgId = batchRow.getLong(BATCH_ORG);
        DynamicObject book = getBooks().get(orgId);
        // An organization without a book gives no rows, but the last batch can still receive the
        // total row.
        List<Object[]> rows = book == null ? new ArrayList<>() : queryRows(Collections.singletonMap(orgId, book));
        if (lastBatch && isSum()) {
            // The total re-queries rows for every organization, so it covers all batches and not
            // just the current one.
            rows.add(totalRow(queryRows(getBooks())));
        }
        return build(rows);
    }

    /**
     * 全部组织的折旧数据（不分批），需要合计时末尾为合计行。
     */
    public DataSet queryAll() {
        List<Object[]> rows = queryRows(getBooks());
        if (isSum()) {
            rows.add(totalRow(rows));
        }
        return build(rows);
    }

    private boolean isSum() {
        // String.valueOf turns a missing enableSum into "null", so only an explicit "false" turns
        // the total off.
        return !fromQingAnaly && !"false".equals(String.valueOf(queryParam.getCustomParam().get("enableSum")));
    }

    private FilterInfo filter() {
        return queryParam.getFilter();
    }

    private Map<Long, DynamicObject> getBooks() {
        // The result is memoized, so filter changes made on the same queryParam after the first
        // call are not seen.
        if (books != null) {
            return books;
        }
        books = new LinkedHashMap<>();
        DynamicObjectCollection orgs = filter().getDynamicObjectCollection("q_org");
        DynamicObject depreUse = filter().getDynamicObject("depreuse");
        // Without an org or depreuse filter the cache stays empty, so there are no batches and no
        // rows.
        if (orgs == null || depreUse == null) {
            return books;
        }
        List<Long> orgIds = new ArrayList<>(orgs.size());
        for (DynamicObject org : orgs) {
            orgIds.add((Long) org.getPkValue());
        }
        DynamicObjectCollection bookRows = QueryServiceHelper.query("fa_assetbook",
                "id,org,periodtype,startperiod,curperiod,basecurrency", new QFilter[]{new QFilter("org", "in", orgIds),
                        new QFilter("depreuse", "=", depreUse.getPkValue())}, "org");
        for (DynamicObject book : bookRows) {
            // Keyed by organization; if one organization has several books for the use, the last
            // one read wins.
            books.put(book.getLong("org"), book);
        }
        return books;
    }

    private List<Object[]> queryRows(Map<Long, DynamicObject> orgBooks) {
        List<Object[]> rows = new ArrayList<>();
        DynamicObject periodStart = filter().getDynamicObject("period_start");
        DynamicObject periodEnd = filter().getDynamicObject("period_end");
        if (periodStart == null || periodEnd == null || orgBooks.isEmpty()) {
            return rows;
        }
        long start = (Long) periodStart.getPkValue();
        long end = (Long) periodEnd.getPkValue();
        Object depreUseId = filter().getDynamicObject("depreuse").getPkValue();
        boolean exceptZero = Boolean.TRUE.equals(filter().getBoolean("showexcept0"));
        QFilter commFilter = filter().getCommFilter("fa_card_fin");
        String selectFields = otherFinFields.isEmpty() ? CARD_FIELDS : CARD_FIELDS + "," + String.join(",", otherFinFields);
        for (Map.Entry<Long, DynamicObject> entry : orgBooks.entrySet()) {
            DynamicObject book = entry.getValue();
            // The query range is clipped to the book's range. For example, a query of 5..12 and a
            // book running 8..10 gives 8..10; a book starting after 12 gives from > to and is
            // skipped.
            long from = Math.max(start, book.getLong("startperiod"));
            long to = Math.min(end, book.getLong("curperiod"));
            if (from > to) {
                continue;
            }
            // Periods of the book's period type are listed in ascending id order. Each period
            // queries cards separately, so a card yields one row for every period in which it is
            // live.
            for (DynamicObject period : QueryServiceHelper.query("bd_period", "id", new QFilter[]{
                    new QFilter("periodtype", "=", book.get("periodtype")), new QFilter("id", ">=", from),
                    new QFilter("id", "<=", to)}, "id")) {
                long periodId = period.getLong("id");
                List<QFilter> filters = new ArrayList<>(8);
                filters.add(new QFilter("org", "=", entry.getKey()));
                filters.add(new QFilter("depreuse", "=", depreUseId));
                filters.add(new QFilter("bizperiod", "<=", periodId));
                filters.add(new QFilter("endperiod", ">", periodId));
                // Keeps cards that are not cleared (clearperiod 0) or that were cleared in or
                // after this period.
                filters.add(new QFilter("clearperiod", "=", 0L).or(new QFilter("clearperiod", ">=", periodId)));
                filters.add(new QFilter("originaldata", "=", Boolean.FALSE));
                if (commFilter != null) {
                    filters.add(commFilter);
                }
                try (DataSet cards = QueryServiceHelper.queryDataSet(algoKey, "fa_card_fin", selectFields,
                        filters.toArray(new QFilter[0]), "number")) {
                    // Column names come from the result metadata, so an aliased extra field is
                    // keyed by its alias.
                    for (Field field : cards.getRowMeta().getFields()) {
                        if (!CARD_FIELD_SET.contains(field.getName())) {
                            otherFieldTypes.put(field.getName(), field.getDataType());
                        }
                    }
                    for (Row card : cards) {
                        Object[] row = cardRow(card, periodId);
                        // With showexcept0, a row is dropped when all its amounts from the begin
                        // values onward are zero.
                        if (!exceptZero || !isZeroRow(row)) {
                            rows.add(row);
                        }
                    }
                }
            }
        }
        return rows;
    }

    private Object[] cardRow(Row card, long periodId) {
        Long bizPeriodId = card.getLong("bizperiod");
        long bizPeriod = bizPeriodId == null ? 0L : bizPeriodId;
        // Changes and depreciation count only when the card's bizperiod is this period; otherwise
        // the begin values equal the end values and the changes are zero.
        boolean curChg = bizPeriod == periodId;
        // Integer division by YEAR_PERIOD compares years. For example, 1230005 and 1240001 give
        // 123 and 124, so year-to-date depreciation is 0.
        boolean sameYear = bizPeriod / YEAR_PERIOD == periodId / YEAR_PERIOD;
        BigDecimal originalEnd = amount(card, "originalval");
        BigDecimal accumEnd = amount(card, "accumdepre");
        BigDecimal decvalEnd = amount(card, "decval");
        BigDecimal originalAdjust = curChg ? amount(card, "monthorigvalchg") : BigDecimal.ZERO;
        BigDecimal accumAdjust = curChg ? amount(card, "monthaccumdeprechg") : BigDecimal.ZERO;
        BigDecimal decvalAdjust = curChg ? amount(card, "monthdeprechg") : BigDecimal.ZERO;
        BigDecimal depre = curChg ? amount(card, "monthdepre") : BigDecimal.ZERO;
        BigDecimal befAdjustDepre = curChg ? amount(card, "curmonthdepre") : BigDecimal.ZERO;
        BigDecimal originalBegin = originalEnd.subtract(originalAdjust);
        // Begin values back out this period's movement. For example, accumdepre 500, change 20 and
        // depreciation 30 give a begin of 450; net value begin is original begin minus accumulated
        // begin minus decval begin.
        BigDecimal accumBegin = accumEnd.subtract(accumAdjust).subtract(depre);
        BigDecimal decvalBegin = decvalEnd.subtract(decvalAdjust);
        Object[] head = {card.getLong("basecurrency"), card.getLong("org"), periodId, card.getLong("realcard.assetcat"),
                card.getLong("realcard.assetcat"), card.getString("number"), card.getLong("realcard"),
                card.getString("realcard.assetname"), card.getLong("id"), card.getLong("depremethod"),
                card.getBigDecimal("monthdeprerate"), card.getString("org.name")};
        Object[] amounts = {amount(card, "preusingamount"), amount(card, "depredamount"),
                originalBegin, accumBegin, decvalBegin, originalBegin.subtract(accumBegin).subtract(decvalBegin),
                originalAdjust, accumAdjust, decvalAdjust, befAdjustDepre, depre,
                sameYear ? amount(card, "addupyeardepre") : BigDecimal.ZERO,
                originalEnd, accumEnd, decvalEnd, amount(card, "networth"), amount(card, "netamount")};
        // The width is 12 head columns, 17 amounts, summarytype, and the extra fields known so
        // far; build pads rows made before later extra fields appeared.
        Object[] row = new Object[HEAD_FIELDS.length + AMOUNT_FIELDS.length + 1 + otherFieldTypes.size()];
        System.arraycopy(head, 0, row, 0, head.length);
        System.arraycopy(amounts, 0, row, head.length, amounts.length);
        // summarytype marks this as a detail row; totalRow writes TOTAL instead.
        row[head.length + amounts.length] = SumFlagEnum.NOT_SUM.getIndex();
        int i = head.length + amounts.length + 1;
        for (String field : otherFieldTypes.keySet()) {
            row[i++] = card.get(field);
        }
        return row;
    }

    private static BigDecimal amount(Row card, String field) {
        BigDecimal value = card.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }

    private static boolean isZeroRow(Object[] row) {
        // Scans only indexes 14 to 28, skipping prepare_use_amount and depreciation_amount, so a
        // row holding only usage amounts still counts as zero.
        for (int i = HEAD_FIELDS.length + FIRST_VALUE_INDEX; i < HEAD_FIELDS.length + AMOUNT_FIELDS.length; i++) {
            if (((BigDecimal) row[i]).signum() != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 合计行：金额求和；本位币一致时带出本位币，摘要为“合计”。
     */
    private Object[] totalRow(List<Object[]> rows) {
        Object[] total = new Object[HEAD_FIELDS.length + AMOUNT_FIELDS.length + 1 + otherFieldTypes.size()];
        // Only amount columns are summed. Head columns other than currency and number stay null,
        // as do the extra columns.
        for (int i = HEAD_FIELDS.length; i < HEAD_FIELDS.length + AMOUNT_FIELDS.length; i++) {
            BigDecimal sum = BigDecimal.ZERO;
            for (Object[] row : rows) {
                sum = sum.add((BigDecimal) row[i]);
            }
            total[i] = sum;
        }
        // The currency is kept only when every row shares it; two rows with different currencies,
        // or no rows at all, leave it null.
        Object currency = rows.isEmpty() ? null : rows.get(0)[0];
        for (Object[] row : rows) {
            if (!Objects.equals(currency, row[0])) {
                currency = null;
                break;
            }
        }
        total[0] = currency;
        // The total's label goes into the number column at index 5.
        total[5] = SumFlagEnum.TOTAL.getName();
        total[HEAD_FIELDS.length + AMOUNT_FIELDS.length] = SumFlagEnum.TOTAL.getIndex();
        return total;
    }

    private DataSet build(List<Object[]> rows) {
        List<Field> fields = new ArrayList<>();
        // Matched by index to HEAD_FIELDS.
        DataType[] headTypes = {DataType.LongType, DataType.LongType, DataType.LongType, DataType.LongType,
                DataType.LongType, DataType.StringType, DataType.LongType, DataType.StringType, DataType.LongType,
                DataType.LongType, DataType.BigDecimalType, DataType.StringType};
        for (int i = 0; i < HEAD_FIELDS.length; i++) {
            fields.add(new Field(HEAD_FIELDS[i], headTypes[i]));
        }
        for (String amountField : AMOUNT_FIELDS) {
            fields.add(new Field(amountField, DataType.BigDecimalType));
        }
        fields.add(new Field("summarytype", DataType.IntegerType));
        for (Map.Entry<String, DataType> other : otherFieldTypes.entrySet()) {
            fields.add(new Field(other.getKey(), other.getValue()));
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields.toArray(new Field[0])));
        for (Object[] row : rows) {
            // Rows built before later extra columns were found are shorter, and Arrays.copyOf pads
            // them with nulls.
            builder.append(row.length == fields.size() ? row : Arrays.copyOf(row, fields.size()));
        }
        return builder.build();
    }
}

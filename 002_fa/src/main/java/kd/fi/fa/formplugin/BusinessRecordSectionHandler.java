/*
 * Fills a financial card form's business-record entries and its depreciation forecast entry
 * through the view's model. handle clears every record entry, then for each RECORDS row queries
 * the approved bills that touch any version of the card's real card and adds rows to that row's
 * entry. Split and merge bills are also listed once more in split_merge_entry. fillDepreForcastTab
 * runs on its own: it collects period ids forward from the book's current period, asks
 * DailyDepreImpl for predictions up to the last one and writes one row per prediction.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 财务卡片的业务记录：涉及本卡片（同一 masterid 的各版本实物卡片）与本折旧用途的已审核业务单据，
 * 每类单据一个分录（单据编号 + 单据id），以及折旧预测页签（从账簿当前期间预测到卡片剩余使用期间结束）
 */
public class BusinessRecordSectionHandler {

    /**
     * The endperiod value of an open financial card version; fillDepreForcastTab only forecasts
     * cards carrying it.
     */
    private static final long END_PERIOD = 99999999999L;

    /**
     * 单据、卡片字段、折旧用途字段（null 为不分折旧用途）、已审核状态、分录、编号列、id列
     */
    private static final String[][] RECORDS = {
            {"fa_change_dept", "fieldentry.realcard1", "fieldentry.depreuse1", "C", "entrychangebill", "changebillnumber", "changebillid"},
            {"fa_clearbill", "detail_entry.realcard", "detail_entry.depreuse", "C", "entryclearbill", "clearbillnumber", "clearbillid"},
            {"fa_restartrealbill", "restartentity.realcard", "restartentity.entitydepreuse", "C", "entryclearbill", "clearbillnumber", "clearbillid"},
            {"fa_dispatch_in", "dispatchentry.realcard", null, "D", "dispatch_entry", "dispatchbillnumber", "dispatchbillid"},
            {"fa_asset_devalue", "changebillentry.realcard", "depreuse", "C", "entrydevalbill", "devaluebillno", "devalueid"},
            {"fa_depreadjustbill", "entryentity.realcard", "depreuse", "C", "depreadjustentry", "depreadjustbillno", "depreadjustid"},
            {"fa_mergebill", "realcard", "inentryentity.indepreuse", "C", "merge_entry", "merge_billno", "mergebillid"},
            {"fa_assetsplitbill", "split_realcard", "assetsplitentry.bef_depreuse", "C", "entrysplibill", "spli_billno", "spli_billid"}};

    private final IFormView view;

    /**
     * @param plugin 卡片的表单插件（业务记录只经由其视图读写）
     */
    public BusinessRecordSectionHandler(AbstractFormPlugin plugin, IFormView view) {
        // A non-null view is used as given; with a null view, plugin must be non-null and its view
        // is used.
        this.view = view == null ? plugin.getView() : view;
    }

    /**
     * 已保存的卡片才有业务记录；分录每次重填
     */
    public void handle() {
        IDataModel model = view.getModel();
        DynamicObject finCard = model.getDataEntity();
        DynamicObject realCard = finCard.getDynamicObject("realcard");
        // This return comes before any entry is deleted, so an unsaved card, or one without a real
        // card, keeps whatever rows its entries already hold.
        if (realCard == null || !finCard.getDataEntityState().getFromDatabase()) {
            return;
        }
        List<Long> realCardIds = getRealCardIds(realCard);
        long depreUseId = finCard.getLong(Fa.id("depreuse"));
        Set<String> entries = new HashSet<>();
        for (String[] record : RECORDS) {
            // Each entry is deleted once, before any filling. Deleting inside the fill loop would
            // wipe the clear bill rows when the restart bill reached entryclearbill.
            if (entries.add(record[4])) {
                model.deleteEntryData(record[4]);
            }
        }
        model.deleteEntryData("split_merge_entry");
        Set<Long> splitMergeBills = new HashSet<>();
        for (String[] record : RECORDS) {
            String entity = record[0];
            List<QFilter> filters = new ArrayList<>(3);
            filters.add(new QFilter(record[1], "in", realCardIds));
            filters.add(new QFilter("billstatus", "=", record[3]));
            if (record[2] != null) {
                filters.add(new QFilter(record[2], "=", depreUseId));
            }
            boolean split = "fa_assetsplitbill".equals(entity);
            // Split bills are read down to their sub-entries, so one bill returns a row per
            // after-split card, with that card's id and number under the aliases aftid and
            // aftnumber.
            String fields = split ? "id,billno,assetsplitentry.subassetsplitentry.aft_realcard aftid,"
                    + "assetsplitentry.subassetsplitentry.aft_realcard.number aftnumber" : "id,billno";
            DynamicObjectCollection bills = QueryServiceHelper.query(entity, fields, filters.toArray(new QFilter[0]), "id");
            DynamicObjectCollection rows = model.getEntryEntity(record[4]);
            // Keys are the bill id, or the bill id plus the after-card id for split bills. Split
            // bill 5 with after cards 8 and 9 yields keys 5_8 and 5_9, giving two rows, while any
            // other bill returned twice adds one row.
            Set<String> added = new HashSet<>();
            for (DynamicObject bill : bills) {
                long billId = bill.getLong("id");
                // 拆分单一张拆分后卡片一行，其余单据一张单据一行
                if (!added.add(billId + (split ? "_" + bill.getLong("aftid") : ""))) {
                    continue;
                }
                DynamicObject row = rows.addNew();
                row.set(record[5], bill.getString("billno"));
                row.set(record[6], billId);
                if (split) {
                    row.set("spli_afternumber", bill.getString("aftnumber"));
                    row.set("spli_afterid", bill.getLong("aftid"));
                }
                if ("entryclearbill".equals(record[4])) {
                    // Tells the shared entry's rows apart by source entity.
                    row.set("clearsourcebill", entity);
                }
                // splitMergeBills spans the whole loop, so a split bill with several after cards
                // still gets a single split_merge_entry row.
                if ((split || "fa_mergebill".equals(entity)) && splitMergeBills.add(billId)) {
                    DynamicObject smRow = model.getEntryEntity("split_merge_entry").addNew();
                    smRow.set("sm_billno", bill.getString("billno"));
                    smRow.set("sm_billid", billId);
                    smRow.set("sm_billtype", split ? BizStatusEnum.SPLIT.name() : BizStatusEnum.MERGING.name());
                }
            }
            // Each entry is refreshed after its bills are written; entryclearbill is refreshed
            // twice, the second time holding both bill kinds.
            view.updateView(record[4]);
        }
        view.updateView("split_merge_entry");
    }

    /**
     * 折旧预测：本组织本折旧用途下这些实物卡片的在用财务卡片，从账簿当前期间逐期预测到剩余使用期间
     * （预计使用期间 - 已折旧期间，至少一期）结束，每期一行
     */
    public void fillDepreForcastTab(List<Long> realCardIds, long depreUseId, long orgId) {
        IDataModel model = view.getModel();
        // The entry is cleared before the checks below, so with no open cards or no asset book the
        // tab is left empty.
        model.deleteEntryData("depreforecast_entry");
        QFilter[] cardFilters = {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                new QFilter("realcard", "in", realCardIds), new QFilter("endperiod", "=", END_PERIOD)};
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", "number,preusingamount,depredamount", cardFilters);
        DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "curperiod",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)});
        if (finCards.isEmpty() || book == null) {
            return;
        }
        Set<String> numbers = new HashSet<>();
        // remain starts at 1 so at least the current period is forecast, even when every card is
        // fully depreciated or its remainder is negative.
        int remain = 1;
        for (DynamicObject finCard : finCards) {
            numbers.add(finCard.getString("number"));
            BigDecimal left = finCard.getBigDecimal("preusingamount").subtract(finCard.getBigDecimal("depredamount"));
            // The remainder is rounded up and the largest over all cards wins: preusingamount 12
            // with depredamount 2.5 leaves 9.5, which gives 10 periods.
            remain = Math.max(remain, left.setScale(0, RoundingMode.UP).intValue());
        }
        List<Long> periodIds = new ArrayList<>();
        periodIds.add(book.getLong("curperiod"));
        // Walks forward one period at a time until remain ids are collected. If no next period
        // exists, the list stays shorter, so remain 10 with only 3 periods available yields 3.
        while (periodIds.size() < remain) {
            DynamicObject next = FaBizUtils.queryNeighborPeriod(periodIds.get(periodIds.size() - 1), 1);
            if (next == null) {
                break;
            }
            periodIds.add(next.getLong("id"));
        }
        DynamicObject endPeriod = BusinessDataServiceHelper.loadSingle(periodIds.get(periodIds.size() - 1), "bd_period");
        Map<String, Map<String, Map<String, Object>>> predict = new DailyDepreImpl(false, view.getEntityId())
                .predictPeriodDepe(orgId, depreUseId, endPeriod, true, true, numbers);
        DynamicObjectCollection rows = model.getEntryEntity("depreforecast_entry");
        for (Long periodId : periodIds) {
            // Results are keyed by org, use and period joined with underscores, such as
            // 100_1_202403. Periods absent from the result add no rows, and each value map inside
            // a period becomes one row.
            Map<String, Map<String, Object>> periodData = predict.get(orgId + "_" + depreUseId + "_" + periodId);
            if (periodData == null) {
                continue;
            }
            for (Map<String, Object> values : periodData.values()) {
                DynamicObject row = rows.addNew();
                row.set("predictperiod", BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period"));
                row.set("predictoriginalval", values.get("originalval"));
                row.set("predictdepre", values.get("monthdepre"));
                row.set("predictaccumdepre", values.get("accumdepre"));
                row.set("predictnetworth", values.get("networth"));
                row.set("predictdecval", values.get("decval"));
                row.set("predictnetamount", values.get("netamount"));
            }
        }
    }

    private static List<Long> getRealCardIds(DynamicObject realCard) {
        long masterId = realCard.getLong("masterid");
        List<Long> ids = new ArrayList<>();
        // masterid 0, or no stored version, falls back to the card's own id, so the bill filters
        // never get an empty in-list.
        if (masterId != 0L) {
            QueryServiceHelper.query("fa_card_real", "id", new QFilter("masterid", "=", masterId).toArray())
                    .forEach(v -> ids.add(v.getLong("id")));
        }
        if (ids.isEmpty()) {
            ids.add(realCard.getLong("id"));
        }
        return ids;
    }
}

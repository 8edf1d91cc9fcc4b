/*
 * Maintains report intermediate rows that record how bills change a card's original value,
 * accumulated depreciation and impairment. record builds rows from audited clearing and change
 * bills, and generateByAssetCardAudit builds them from audited financial cards. All three pass
 * through row, which copies card data and resolves the change mode. deleteByUnaudit removes rows
 * by source type and bill id, undoing rows that row tagged with the same billName and primary key.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.constants.FaRptMediateBill;

/**
 * 报表中间表 fa_rpt_mediate：审核时按卡片记录单据带来的原值、累计折旧、减值变动，反审核时删除。
 */
public class FaRptMediateUtil {

    /**
     * Change type code for decreases. Increases use FaRptMediateBill.CHANGETYPE_ADD.
     */
    private static final String CHANGETYPE_REDUCE = "1";

    /** 审核单据：清理单按清理明细记减少，变更单按财务卡片原值/累计折旧/减值的变动记增减 */
    public static void record(String billName, DynamicObject[] bills) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // Each clearing detail with a financial card becomes one decrease row in the bill's
            // clear period, carrying the entry's own cleared amounts.
            if ("fa_clearbill".equals(billName)) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("detail_entry")) {
                    DynamicObject fin = entry.getDynamicObject("fincard");
                    if (fin != null) {
                        rows.add(row(fin, billName, bill, bill.get("clearperiod"), CHANGETYPE_REDUCE, entry.getBigDecimal("originalval"),
                                entry.getBigDecimal("addupdepre"), entry.getBigDecimal("decval")));
                    }
                }
            } else if ("fa_change_dept".equals(billName)) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("fieldentry")) {
                    String field = entry.getString("field");
                    DynamicObject fin = entry.getDynamicObject("fincard1");
                    // Maps the changed field to an amount slot: originalval 0, accumdepre 1,
                    // decval 2. Any other field gets -1 and is skipped.
                    int i = "fa_card_fin.originalval".equals(field) ? 0 : "fa_card_fin.accumdepre".equals(field) ? 1
                            : "fa_card_fin.decval".equals(field) ? 2 : -1;
                    if (fin == null || i < 0) {
                        continue;
                    }
                    // Before and after values are stored as text. Blank or unparsable text counts
                    // as zero, and an unchanged value produces no row.
                    BigDecimal delta = toDecimal(entry.getString("aftervalue")).subtract(toDecimal(entry.getString("beforevalue")));
                    if (delta.signum() == 0) {
                        continue;
                    }
                    BigDecimal[] amounts = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
                    // Only the changed slot carries a value, as a positive magnitude, and the sign
                    // becomes the change type. For example, original value 1000 to 800 gives delta
                    // -200, so originalvalchg is 200 with a decrease.
                    amounts[i] = delta.abs();
                    // The period is the business period holding the change date for the card's org
                    // and depreciation use, loaded from cache.
                    rows.add(row(fin, billName, bill, BusinessDataServiceHelper.loadSingleFromCache(PeriodUtil.getBizPeriodPK(fin.getLong("org.id"),
                            bill.getDate("changedate"), fin.getLong("depreuse.id")), "bd_period"), delta.signum() > 0 ? FaRptMediateBill.CHANGETYPE_ADD
                            : CHANGETYPE_REDUCE, amounts[0], amounts[1], amounts[2]));
                }
            }
        }
        // Rows of all bills are saved in one call after the loop.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** 反审核：删除单据生成的中间表数据 */
    public static void deleteByUnaudit(String billName, DynamicObject[] bills) {
        List<Object> ids = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            ids.add(bill.getPkValue());
        }
        // Filtering by source type as well as id keeps rows of other bill types that share an id.
        DeleteServiceHelper.delete(FaRptMediateBill.ENTITYNAME, new QFilter[] {new QFilter("sourcetype", "=", billName),
                new QFilter("sourceid", "in", ids)});
    }

    /** 财务卡片审核：新增卡片记原值、累计折旧、减值的增加 */
    public static void generateByAssetCardAudit(Object[] finPks) {
        DynamicObject[] fins = BusinessDataServiceHelper.load(finPks, EntityMetadataCache.getDataEntityType("fa_card_fin"));
        List<DynamicObject> rows = new ArrayList<>(fins.length);
        for (DynamicObject fin : fins) {
            // The card itself is the source, in its own business period, with its full amounts
            // recorded as an increase.
            rows.add(row(fin, "fa_card_fin", fin, fin.get("bizperiod"), FaRptMediateBill.CHANGETYPE_ADD, fin.getBigDecimal("originalval"),
                    fin.getBigDecimal("accumdepre"), fin.getBigDecimal("decval")));
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private static DynamicObject row(DynamicObject fin, String sourceType, DynamicObject source, Object period, String changeType,
            BigDecimal originalVal, BigDecimal addupDepre, BigDecimal decVal) {
        DynamicObject realCard = fin.getDynamicObject("realcard");
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(FaRptMediateBill.ENTITYNAME);
        row.set("period", period);
        row.set("org", fin.get("org"));
        row.set("realcard", realCard);
        // Without a real card, the financial card's number is used as the asset number and the
        // source flag stays null.
        row.set("assetnumber", realCard == null ? fin.getString("number") : realCard.getString("number"));
        row.set("assetcat", fin.get("assetcat"));
        row.set("sourcetype", sourceType);
        row.set("sourceflag", realCard == null ? null : realCard.getString("sourceflag"));
        row.set("changetype", changeType);
        row.set("originalvalchg", originalVal);
        row.set("addupdepre", addupDepre);
        row.set("decvalchg", decVal);
        row.set("depreuse", fin.get("depreuse"));
        row.set("currency", fin.get("basecurrency"));
        // A source with no changemode property or value takes the default configured for the real
        // card's asset unit and the source type.
        Object changeMode = source.containsProperty("changemode") ? source.get("changemode") : null;
        if (changeMode == null && realCard != null && realCard.getDynamicObject("assetunit") != null) {
            changeMode = FaChangeModeConfUtil.getChangeModeDefaultValue((Long) realCard.getDynamicObject("assetunit").getPkValue(), sourceType);
        }
        row.set("changemode", changeMode);
        row.set("sourceid", source.getPkValue());
        return row;
    }

    private static BigDecimal toDecimal(String value) {
        try {
            return value == null || value.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}

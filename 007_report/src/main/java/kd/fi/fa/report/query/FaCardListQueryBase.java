/*
 * Shared helpers for fixed-asset card list reports. A subclass overrides query, which here returns
 * null, and uses these methods to build a financial-card query. getFinCardFilters turns the
 * report's filter options into QFilter conditions on period, audit and clearing state, then adds
 * any common filters given for fa_card_fin. getRptListField lists the names the report reads, and
 * getCurSelectedFields builds the aliased select string that produces each of those names. The two
 * lookup helpers read an org's asset book period ids and return 0 when there is none.
 */
package kd.fi.fa.report.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.enums.report.SumFlagEnum;

public class FaCardListQueryBase extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // Returns no data set; an overriding query supplies the rows.
        return null;
    }

    /**
     * Returns the pk of the book's curperiod for the org, or 0 when orgId is null, the map is null
     * or empty, or the org has no entry.
     */
    protected long getAssetBookCurPeriodId(Map<Long, DynamicObject> assetBookOrg2AssetBookMap, Long orgId) {
        if (!Objects.isNull(orgId) && assetBookOrg2AssetBookMap != null && assetBookOrg2AssetBookMap.size() != 0) {
            DynamicObject dynamicObject = assetBookOrg2AssetBookMap.get(orgId);
            if (Objects.isNull(dynamicObject)) {
                return 0;
            }
            return (long) dynamicObject.getDynamicObject("curperiod").getPkValue();
        }
        return 0;
    }

    /**
     * Same lookup as getAssetBookCurPeriodId, but reads the startperiod reference.
     */
    protected long getAssetBookEnablePeriodId(Map<Long, DynamicObject> assetBookOrg2AssetBookMap, Long orgId) {
        if (!Objects.isNull(orgId) && assetBookOrg2AssetBookMap != null && assetBookOrg2AssetBookMap.size() != 0) {
            DynamicObject dynamicObject = assetBookOrg2AssetBookMap.get(orgId);
            if (Objects.isNull(dynamicObject)) {
                return 0;
            }
            return (long) dynamicObject.getDynamicObject("startperiod").getPkValue();
        }
        return 0;
    }

    protected List<QFilter> getFinCardFilters(FilterInfo filterCondition, Object periodPk) {
        List<QFilter> finCardFilters = new ArrayList<>();
        // Initial-card mode skips the audit, period and clearing options and keeps only cards
        // whose bizperiod is 0.
        if (filterCondition.getBoolean("list_initcard")) {
            finCardFilters.add(new QFilter("bizperiod", "=", 0L));
        } else {
            // Unless unaudited cards are requested, only cards with billstatus C pass.
            if (!filterCondition.getBoolean("list_unaduit")) {
                finCardFilters.add(new QFilter("billstatus", "=", BillStatus.C.toString()));
            }
            // Together with the next line this keeps cards already started and not yet ended at
            // periodPk. With periodPk 5, a card with bizperiod 3 and endperiod 7 passes, but one
            // with endperiod 5 does not.
            finCardFilters.add(new QFilter("endperiod", ">", periodPk));
            finCardFilters.add(new QFilter("bizperiod", "<=", periodPk));
            // When cleared cards are excluded, a card passes if clearperiod is 0 or its bizperiod
            // comes before its own clearperiod field.
            if (!filterCondition.getBoolean("list_clearcard")) {
                finCardFilters.add(new QFilter("bizperiod", "<", "clearperiod", true).or(new QFilter("clearperiod", "=", 0L)));
            }
        }
        // Common filters for fa_card_fin are added after the built ones, and null entries are
        // skipped.
        Map<String, List<QFilter>> deFilterMap = filterCondition.getCommFilters();
        if (deFilterMap.get("fa_card_fin") != null) {
            List<QFilter> filters = deFilterMap.get("fa_card_fin");
            for (QFilter filter : filters) {
                if (filter != null) {
                    finCardFilters.add(filter);
                }
            }
        }
        return finCardFilters;
    }


    /**
     * 获取报表需要的字段
     */
    protected List<String> getRptListField(Set<String> otherRealFields) {
        List<String> result = new ArrayList<>(17);
        result.add("fid");
        result.add("assetbook");
        result.add("assetcat");
        result.add("assetcat.number");
        result.add("number");
        result.add("realcard");
        result.add("finaccountdate");
        result.add("depremethod");
        result.add("originalval");
        result.add("preusingamount");
        result.add("depredamount");
        result.add("accumdepre");
        result.add("preresidualval");
        result.add("networth");
        result.add("decval");
        result.add("netamount");
        result.add("summarytype");
        result.add("incometax");
        result.add("depreusename");
        result.add("currency");
        // Extra fields go after the fixed ones, in the set's iteration order.
        if(!otherRealFields.isEmpty()) {
            result.addAll(otherRealFields);
        }
        return result;
    }

    /**
     * 获取当前查询字段
     */
    protected String getCurSelectedFields(Set<String> otherRealFields) {
        // A new list is built on each call, so adding extras never changes later calls.
        List<String> result = buildCurSelectFieldLst();
        if(!otherRealFields.isEmpty()) {
            result.addAll(otherRealFields);
        }
        return String.join(",", result);
    }

    /**
     * 构造基本字段
     */
    private List<String> buildCurSelectFieldLst() {
        List<String> result = new ArrayList<>(25);
        // Aliases rename source fields to the names the report reads: id becomes fid, and org
        // becomes assetbook.
        result.add(String.format("%s as %s", "id", "fid"));
        result.add(String.format("%s as %s", "org", "assetbook"));
        result.add("assetcat");
        result.add("assetcat.number");
        result.add(String.format("%s as %s", "assetcat.level", "level"));
        result.add("number");
        result.add("realcard");
        result.add(String.format("%s as %s", "finaccountdate", "finaccountdate"));
        result.add(String.format("%s as %s", "depremethod", "depremethod"));

        result.add(String.format("%s as %s", "originalval", "originalval"));
        result.add(String.format("%s as %s", "preusingamount", "preusingamount"));
        result.add(String.format("%s as %s", "depredamount", "depredamount"));
        result.add(String.format("%s as %s", "accumdepre", "accumdepre"));
        result.add(String.format("%s as %s", "preresidualval", "preresidualval"));
        result.add(String.format("%s as %s", "networth", "networth"));
        result.add(String.format("%s as %s", "decval", "decval"));
        result.add(String.format("%s as %s", "netamount", "netamount"));
        // summarytype is a constant here, so every card row carries the NOT_SUM index.
        result.add(String.format("%s as %s", SumFlagEnum.NOT_SUM.getIndex(), "summarytype"));
        // clearperiod and bizperiod are selected even though getRptListField omits them; level,
        // addupyeardepre and monthdepre are also selected but not listed there.
        result.add(String.format("%s as %s", "clearperiod", "clearperiod"));
        result.add(String.format("%s as %s", "bizperiod", "bizperiod"));
        result.add(String.format("%s as %s", "incometax", "incometax"));
        result.add(String.format("%s as %s", "depreuse.name", "depreusename"));
        result.add(String.format("%s as %s", "basecurrency", "currency"));
        result.add("addupyeardepre");
        result.add("monthdepre");
        return result;
    }



    /**
     * Returns the given columns unchanged; a subclass can override this to adjust them.
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

}

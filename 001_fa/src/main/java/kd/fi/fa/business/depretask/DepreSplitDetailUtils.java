/*
 * Builds and removes depreciation split detail rows for one summary. genDepreDetailCards first
 * clears a batch's old details through removeDetails, which either deletes them or marks them
 * reversed and saves a negated copy. It then queries the approved fin cards that depreciated in
 * the period and turns each into one detail, whose entries come from splitBySetup or, when there
 * is no setup, from a single full-amount entry made by addEntry. The dimension maps passed in are
 * read for each card, and sumDimFieldMap is also written, so the caller learns of setup
 * dimensions. refreshSumAmount later rewrites each summary total from all of its detail rows.
 */
package kd.fi.fa.business.depretask;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.SplitMode;
import kd.fi.fa.business.utils.FaDepreUtil;

/**
 * 折旧分摊明细（fa_depresplitdetail）：每张卡片在一个折旧汇总（fa_depre_sum）中的本期折旧，
 * 按拆分设置（fa_depresplitsetup）的各行比例或拆分方案（fa_depresplitschema）取卡片上的维度值拆成分录 assentry，
 * 分录的维度在子分录 asssubentry（asstype 维度、assid 维度值）。
 */
public class DepreSplitDetailUtils {

    public static final String DETAIL = "fa_depresplitdetail";
    public static final String SUM = "fa_depre_sum";
    static final long ENDLESS_PERIOD = 99999999999L;

    /**
     * Header fields that reverseDetail copies unchanged onto a reversal detail; monthdepre, the
     * two flags and srcdetail are set separately.
     */
    private static final String[] HEAD_FIELDS = {"depresum", "billno", "org", "depreuse", "period", "assetbook", "realcard",
            "realcardmasterid", "fincard", "assetcat", "splitdept"};
    /**
     * Entry fields copied onto each reversal entry; splitamount is negated on its own, and
     * sub-entries are copied row by row.
     */
    private static final String[] ENTRY_FIELDS = {"copyorg", "copydepreuse", "copyperiod", "copyassetcat", "copyrealcard",
            "copyfincard", "orgduty", "percent"};
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 组织 + 折旧用途的拆分方案维度：核算维度（bd_asstacttype）→ 财务卡片上取维度值的字段（可带 fincard. 前缀），按方案分录顺序
     */
    public static Map<DynamicObject, String> queryDepreSplitSchema(long orgId, long depreUseId) {
        // LinkedHashMap keeps the schemes' entry order, which later fixes the dim0, dim1 aliases
        // and the stored dimension string.
        Map<DynamicObject, String> result = new LinkedHashMap<>();
        DynamicObject[] schemas = BusinessDataServiceHelper.load("fa_depresplitschema", "entryentity.asstype,entryentity.fieldkey",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)});
        for (DynamicObject schema : schemas) {
            for (DynamicObject row : schema.getDynamicObjectCollection("entryentity")) {
                DynamicObject assType = row.getDynamicObject("asstype");
                String field = row.getString("fieldkey");
                // Rows with no dimension or with a blank field name are skipped, so they add no
                // alias and no query column.
                if (assType != null && field != null && !field.trim().isEmpty()) {
                    result.put(assType, field.trim());
                }
            }
        }
        return result;
    }

    /** 维度键：基础资料为实体编码，辅助资料为辅助资料分组 id（与拆分设置子分录的 asstype 相同） */
    public static String assTypeKey(DynamicObject assType) {
        return "2".equals(assType.getString("valuetype")) ? assType.getString("assistanttype.id")
                : assType.getString("valuesource.number");
    }

    /** 方案字段在财务卡片查询中的字段路径（去掉 fincard. 前缀） */
    static String finCardPath(String field) {
        // For example "fincard.abc" becomes "abc"; a path without that prefix is returned as is
        // and read relative to fa_card_fin.
        return field.startsWith("fincard.") ? field.substring("fincard.".length()) : field;
    }

    /**
     * 生成一批卡片（realCardIds 为实物卡片 masterid）在汇总 depreSumId 中的分摊明细：先删除（或对已生成凭证的汇总冲销）原明细，
     * 再按期间内计提了折旧的财务卡片重新拆分。
     *
     * @param sumDimFieldMap    汇总的维度：维度键 → 维度名称，本批用到的拆分设置维度加进来
     * @param detailDimFieldMap 方案维度键 → 财务卡片查询中的别名
     * @param dimSumSql         原明细的查询字段
     * @param dimDetailSql      拆分设置的查询字段
     * @param schemaSql         财务卡片的查询字段（含方案维度别名）
     * @param generaSum         是否在全部线程结束后重算汇总（记入 splitSumIds）
     * @param reGenerateAll     重新生成：原明细一律删除，不冲销
     * @param generateAll       全部卡片重算（splitSchemaChanged 时也是）
     * @param reverseSumIds     已生成凭证、原明细需冲销的汇总
     */
    public static void genDepreDetailCards(long orgId, long depreUseId, long periodId, DynamicObject assetBook, Set<Long> realCardIds,
            long depreSumId, Map<String, String> sumDimFieldMap, Map<String, String> detailDimFieldMap, String dimSumSql,
            String dimDetailSql, String schemaSql, Map<DynamicObject, String> schemaFields, boolean generaSum,
            DepreSplitResult depreSplitResult, String billno, boolean reGenerateAll, boolean generateAll, boolean splitSchemaChanged,
            Set<Long> reverseSumIds, SplitMode splitMode, Set<Long> splitSumIds) {
        // 原明细：冲销时只取尚未冲销的原始明细，删除时连同以前的冲销明细一起删除
        boolean reverse = !reGenerateAll && splitMode == SplitMode.DETAILADDREVERSE && reverseSumIds.contains(depreSumId);
        // Reversal is chosen only in DETAILADDREVERSE mode outside a full regeneration, and only
        // when this summary is in reverseSumIds; otherwise the old details are deleted.
        List<QFilter> oldFilters = new ArrayList<>(4);
        oldFilters.add(new QFilter("depresum", "=", depreSumId));
        oldFilters.add(new QFilter("realcardmasterid", "in", realCardIds));
        // These filters leave out reversal rows and originals already reversed, so this path
        // reverses each original at most once.
        if (reverse) {
            oldFilters.add(new QFilter("isreverse", "=", Boolean.FALSE));
            oldFilters.add(new QFilter("reversed", "=", Boolean.FALSE));
        }
        DynamicObject[] oldDetails = BusinessDataServiceHelper.load(DETAIL, dimSumSql, oldFilters.toArray(new QFilter[0]));
        // Removal happens before new rows are built, so a card whose depreciation is now zero, or
        // that left the period, ends up with no detail at all.
        removeDetails(oldDetails, reverse);

        // Only approved fin cards are split: cards active in the period (start period at or before
        // it, end period after it), whose business period equals it and whose monthly depreciation
        // is not zero; cards outside the batch are untouched.
        QFilter[] finFilters = {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                new QFilter("realcardmasterid", "in", realCardIds), new QFilter("bizperiod", "=", periodId),
                new QFilter("period", "<=", periodId), new QFilter("endperiod", ">", periodId),
                new QFilter("billstatus", "=", "C"), new QFilter("monthdepre", "!=", BigDecimal.ZERO)};
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", schemaSql, finFilters);
        // Setups are keyed by real-card master id, which matches realcardmasterid on each fin
        // card.
        Map<Long, DynamicObject> setups = querySetups(orgId, depreUseId, periodId, realCardIds, dimDetailSql);
        Set<Long> depts = new HashSet<>();
        // Departments are gathered first so that deptDuty needs only one query for the whole
        // batch.
        finCards.forEach(v -> depts.add(v.getLong("headusedept")));
        Map<Long, Long> deptDuty = queryDeptDuty(depts);
        // Setup percentages are rounded to the book's base-currency amount precision.
        int precision = assetBook.getInt("basecurrency.amtprecision");

        List<DynamicObject> details = new ArrayList<>(finCards.size());
        for (DynamicObject finCard : finCards) {
            // One detail per fin card; the references set below carry only ids.
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(DETAIL);
            detail.set("depresum", depreSumId);
            detail.set("billno", billno);
            detail.set("org", ref("bos_org", orgId));
            detail.set("depreuse", ref("fa_depreuse", depreUseId));
            detail.set("period", ref("bd_period", periodId));
            detail.set("assetbook", assetBook);
            detail.set("realcard", ref("fa_card_real", finCard.getLong("realcard")));
            detail.set("realcardmasterid", finCard.getLong("realcardmasterid"));
            detail.set("fincard", ref("fa_card_fin", finCard.getLong("id")));
            detail.set("assetcat", ref("fa_assetcategory", finCard.getLong("assetcat")));
            detail.set("splitdept", ref("bos_org", finCard.getLong("headusedept")));
            BigDecimal amount = finCard.getBigDecimal("monthdepre");
            detail.set("monthdepre", amount);
            detail.set("isreverse", Boolean.FALSE);
            detail.set("reversed", Boolean.FALSE);
            // 卡片维度值（方案）：维度键 → 维度值 id
            Map<String, Long> cardDims = new LinkedHashMap<>();
            // cardDims follows detailDimFieldMap's order, so the sub-entries come out in scheme
            // order wherever no setup overrides them.
            detailDimFieldMap.forEach((key, alias) -> cardDims.put(key, finCard.getLong(alias)));
            DynamicObject setup = setups.get(finCard.getLong("realcardmasterid"));
            // Without a setup, the duty falls back to 0 when the department has no group-1 duty
            // relation.
            if (setup == null) {
                // 没有拆分设置：全额分摊到使用部门的部门属性，维度取方案
                addEntry(detail, deptDuty.getOrDefault(finCard.getLong("headusedept"), 0L), HUNDRED, amount, cardDims);
            } else {
                splitBySetup(detail, setup, amount, precision, cardDims, sumDimFieldMap);
            }
            details.add(detail);
        }
        // Saving is skipped for an empty batch, but the count and splitSumIds are still updated.
        if (!details.isEmpty()) {
            SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        }
        depreSplitResult.addDetailCount(details.size());
        // Only the summary id is recorded here; refreshSumAmount recomputes the total later over
        // splitSumIds.
        if (generaSum) {
            splitSumIds.add(depreSumId);
        }
    }

    /**
     * 按拆分设置各行比例拆分，最后一行取差额；设置中没有的方案维度按卡片值补上
     */
    private static void splitBySetup(DynamicObject detail, DynamicObject setup, BigDecimal amount, int precision,
            Map<String, Long> cardDims, Map<String, String> sumDimFieldMap) {
        DynamicObjectCollection rows = setup.getDynamicObjectCollection("assentry");
        BigDecimal rest = amount;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // A missing percent counts as zero, so that row gets a zero part unless it is the last
            // row.
            BigDecimal percent = row.getBigDecimal("percent") == null ? BigDecimal.ZERO : row.getBigDecimal("percent");
            // Every row but the last takes amount × percent / 100, rounded half-up to precision;
            // the last takes what is left, so the parts add up to amount exactly. Example: 10.00
            // at 33.33/33.33/33.34 gives 3.33, 3.33 and 10.00 − 6.66 = 3.34.
            BigDecimal part = i == rows.size() - 1 ? rest
                    : amount.multiply(percent).divide(HUNDRED, precision, RoundingMode.HALF_UP);
            rest = rest.subtract(part);
            Map<String, Long> dims = new LinkedHashMap<>();
            for (DynamicObject sub : row.getDynamicObjectCollection("asssubentry")) {
                // Setup values are put first, so for the same key they win over card values; each
                // setup dimension not yet known to the summary is registered with its key as its
                // name.
                dims.put(sub.getString("asstype"), sub.getLong("assid"));
                sumDimFieldMap.putIfAbsent(sub.getString("asstype"), sub.getString("asstype"));
            }
            // Scheme dimensions that the setup row lacks are filled from the card, without
            // replacing setup values.
            cardDims.forEach(dims::putIfAbsent);
            // idOf turns the duty reference into its id, which is 0 when the reference is empty.
            addEntry(detail, idOf(row.get("orgduty")), percent, part, dims);
        }
    }

    /**
     * Appends one entry that copies the header references and writes one sub-entry per map entry,
     * in map order; it does not check that percents or amounts add up.
     */
    private static void addEntry(DynamicObject detail, long orgDuty, BigDecimal percent, BigDecimal amount, Map<String, Long> dims) {
        DynamicObject entry = detail.getDynamicObjectCollection("assentry").addNew();
        entry.set("copyorg", detail.get("org"));
        entry.set("copydepreuse", detail.get("depreuse"));
        entry.set("copyperiod", detail.get("period"));
        entry.set("copyassetcat", detail.get("assetcat"));
        entry.set("copyrealcard", detail.get("realcard"));
        entry.set("copyfincard", detail.get("fincard"));
        entry.set("orgduty", ref("bos_org_duty", orgDuty));
        entry.set("percent", percent);
        entry.set("splitamount", amount);
        for (Map.Entry<String, Long> dim : dims.entrySet()) {
            DynamicObject sub = entry.getDynamicObjectCollection("asssubentry").addNew();
            sub.set("asstype", dim.getKey());
            sub.set("assid", dim.getValue());
        }
    }

    /** 期间内生效（开始期间 ≤ 期间 < 结束期间）的已审核拆分设置，实物卡片 masterid → 设置 */
    private static Map<Long, DynamicObject> querySetups(long orgId, long depreUseId, long periodId, Collection<Long> masterIds, String fields) {
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                new QFilter("realcard", "in", masterIds), new QFilter("status", "=", "C"),
                new QFilter("beginperiod", "<=", periodId), new QFilter("endperiod", ">", periodId)};
        Map<Long, DynamicObject> setups = new HashMap<>();
        for (DynamicObject setup : BusinessDataServiceHelper.load("fa_depresplitsetup", fields, filters)) {
            // If several approved setups cover the same card in the period, the one loaded last
            // replaces the others.
            setups.put(idOf(setup.get("realcard")), setup);
        }
        return setups;
    }

    /** 部门 → 部门属性（bos_org_dutyrelation 中第 1 组的职能） */
    private static Map<Long, Long> queryDeptDuty(Set<Long> depts) {
        Map<Long, Long> map = new HashMap<>(depts.size());
        QFilter[] filters = {new QFilter("org", "in", depts), new QFilter("orgduty.group", "=", 1)};
        for (DynamicObject row : QueryServiceHelper.query("bos_org_dutyrelation", "org.id org,orgduty.id orgduty", filters)) {
            // A department with several group-1 duties keeps the last one returned.
            map.put(row.getLong("org"), row.getLong("orgduty"));
        }
        return map;
    }

    /**
     * 去掉明细：reverse 时原明细标记已冲销并追加一条金额取反的冲销明细，否则删除。返回涉及的汇总
     */
    static Set<Long> removeDetails(DynamicObject[] details, boolean reverse) {
        Set<Long> sumIds = new HashSet<>();
        // An empty array returns before any save or delete call.
        if (details.length == 0) {
            return sumIds;
        }
        List<Object> ids = new ArrayList<>(details.length);
        // Sized for two saves per detail: the marked original and its reversal.
        List<DynamicObject> saves = new ArrayList<>(details.length * 2);
        for (DynamicObject old : details) {
            sumIds.add(old.getLong("depresum"));
            ids.add(old.getPkValue());
            if (reverse) {
                // The original stays in place, flagged so that later reversal queries skip it.
                old.set("reversed", Boolean.TRUE);
                saves.add(old);
                saves.add(reverseDetail(old));
            }
        }
        if (reverse) {
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        } else {
            // Deletion removes every row passed in, reversal rows included.
            DeleteServiceHelper.delete(DETAIL, ids.toArray());
        }
        return sumIds;
    }

    /**
     * Builds a reversal detail with the same header and dimensions and with monthdepre and
     * splitamount negated, nulls read as zero. It is flagged both isreverse and reversed, so the
     * reversal filters never pick it up, and it links back to the original through srcdetail.
     * Example: an original of 120.00 split 70.00/50.00 yields −120.00 with −70.00/−50.00.
     */
    private static DynamicObject reverseDetail(DynamicObject old) {
        DynamicObject rev = BusinessDataServiceHelper.newDynamicObject(DETAIL);
        for (String field : HEAD_FIELDS) {
            rev.set(field, old.get(field));
        }
        rev.set("monthdepre", nvl(old.getBigDecimal("monthdepre")).negate());
        rev.set("isreverse", Boolean.TRUE);
        rev.set("reversed", Boolean.TRUE);
        rev.set("srcdetail", old.getPkValue());
        for (DynamicObject entry : old.getDynamicObjectCollection("assentry")) {
            DynamicObject revEntry = rev.getDynamicObjectCollection("assentry").addNew();
            for (String field : ENTRY_FIELDS) {
                revEntry.set(field, entry.get(field));
            }
            revEntry.set("splitamount", nvl(entry.getBigDecimal("splitamount")).negate());
            for (DynamicObject sub : entry.getDynamicObjectCollection("asssubentry")) {
                DynamicObject revSub = revEntry.getDynamicObjectCollection("asssubentry").addNew();
                revSub.set("asstype", sub.get("asstype"));
                revSub.set("assid", sub.get("assid"));
            }
        }
        return rev;
    }

    /** 汇总的已生成凭证的，明细要冲销 */
    static Set<Long> querySumIdsWithVoucher(Collection<Long> sumIds) {
        // The result decides, for each summary, whether its details are reversed or deleted.
        return FaDepreUtil.getIds4HaveVouncher(sumIds, SUM);
    }

    /** 汇总的折旧总额 = 其全部明细（含冲销）之和 */
    static void refreshSumAmount(Collection<Long> sumIds) {
        // An empty set returns at once, which is the case when no batch asked for a recount.
        if (sumIds.isEmpty()) {
            return;
        }
        Map<Long, BigDecimal> totals = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(DETAIL, "depresum,monthdepre", new QFilter[]{new QFilter("depresum", "in", sumIds)})) {
            // Every row counts, reversals included: an original of 100, its reversal of −100 and a
            // new row of 80 total 80; null amounts count as zero.
            totals.merge(row.getLong("depresum"), nvl(row.getBigDecimal("monthdepre")), BigDecimal::add);
        }
        DynamicObject[] sums = BusinessDataServiceHelper.load(SUM, "id,totaldepreamount", new QFilter[]{new QFilter("id", "in", sumIds)});
        for (DynamicObject sum : sums) {
            // A summary with no detail rows left gets zero.
            sum.set("totaldepreamount", totals.getOrDefault(sum.getLong("id"), BigDecimal.ZERO));
        }
        SaveServiceHelper.save(sums);
    }

    /**
     * A new, unsaved object of the entity with only its id set, used as a reference value.
     */
    static DynamicObject ref(String entity, long id) {
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject(entity);
        ref.set("id", id);
        return ref;
    }

    /**
     * Accepts a DynamicObject (its primary key, resolved recursively), null (0) or any value whose
     * text is a long; any other text throws NumberFormatException.
     */
    static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return idOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}

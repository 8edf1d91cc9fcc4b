/*
 * Builds financial cards from physical asset cards and fills defaults from each card, its asset
 * book and the asset policy. generate lets the base class create the cards, then walks them one by
 * one. For each card it reads the book's period type, copies the using department into the
 * depreciation department, and sets the financial accounting date and period through
 * setFinAccountDate. It then looks up the policy to fill the workload unit and the expected usage
 * periods. A card whose category or book depreciation system is missing, or whose policy is not
 * found, keeps only the department and date defaults.
 */
package kd.fi.fa.business.cardgenerate.impl;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.cache.FaBusinessImportCardThreadCacheUtil;

/**
 * 由资产卡片（实物卡片）生成财务卡片，取与资产卡片界面联动相同的默认值：折旧部门 = 使用部门；
 * 财务入账日期为实物入账日期，但不早于默认日期（今天在账簿当前期间内取今天，否则取当前期间末日），期间随入账日期；
 * 资产政策的工作量单位，预计使用期间 = 预计使用年限 × 每年期间数（工作量法（类型5）取预计使用量）
 */
public class AssetCardToFinCardGenerate extends AbstractFinCardGenerate {

    @Override
    protected List<DynamicObject> generate(List<DynamicObject> dynamicInventory,
                                           Map<Object, DynamicObject[]> orgAssetbooksMap, MainEntityType finCardType,
                                           DynamicObjectType billHeadType, Long realCardTableId, Map<Object, Object> finCardAndrealCard) {
        List<DynamicObject> finCards = getFinCardDynamicObject(dynamicInventory, orgAssetbooksMap, finCardType, billHeadType,
                realCardTableId, finCardAndrealCard);
        // Keyed by asset book id, so the period type query runs once per distinct book instead of
        // once per card.
        Map<Long, Long> bookPeriodTypes = new HashMap<>(4);
        for (DynamicObject finCard : finCards) {
            DynamicObject realCard = finCard.getDynamicObject("realcard");
            DynamicObject book = finCard.getDynamicObject("assetbook");
            long periodTypeId = bookPeriodTypes.computeIfAbsent(book.getLong("id"), id -> QueryServiceHelper.queryOne(
                    "fa_assetbook", "periodtype", new QFilter[]{new QFilter("id", "=", id)}).getLong("periodtype"));
            setValToCard(finCard, "depredept", realCard.get("headusedept"));
            setFinAccountDate(finCard, realCard.getDate("realaccountdate"), periodTypeId);
            DynamicObject assetCat = finCard.getDynamicObject("assetcat");
            DynamicObject depreSystem = book.getDynamicObject("depresystem");
            // Both the category and the book's depreciation system are needed to find the policy;
            // if either is missing, the policy is treated as absent.
            DynamicObject policy = assetCat == null || depreSystem == null ? null
                    : getAssetPolicyEntryByBook(depreSystem.getLong("id"), assetCat);
            if (policy == null) {
                continue;
            }
            setValToCard(finCard, "workloadunit", policy.get("workloadunit"));
            DynamicObject depreMethod = policy.getDynamicObject("depremethod");
            BigDecimal expectUse = policy.getBigDecimal("expectuse");
            // Expected use is scaled to periods unless the method has type "5"; a policy with no
            // method is scaled too.
            if (depreMethod == null || !"5".equals(depreMethod.getString("type"))) {
                // Periods per year come from the current calendar year of the server clock, not
                // from the year of the accounting date. Example: expected use 5 with 12 periods
                // per year stores 60.
                int yearPeriods = FaBusinessImportCardThreadCacheUtil.getYearPeriodType(Calendar.getInstance().get(Calendar.YEAR), periodTypeId);
                expectUse = expectUse.multiply(new BigDecimal(yearPeriods));
            }
            setValToCard(finCard, "preusingamount", expectUse);
        }
        return finCards;
    }

    /**
     * Keeps the physical accounting date unless it is null or earlier than the default date. The
     * card's period and business period move to the period containing that date only when the
     * physical date is kept; when the default is used, the existing period stays.
     */
    private void setFinAccountDate(DynamicObject finCard, Date realAccountDate, long periodTypeId) {
        DynamicObject period = finCard.getDynamicObject("period");
        // With no period on the card no default can be worked out, so the physical date is copied
        // as it is, even when null.
        if (period == null) {
            setValToCard(finCard, "finaccountdate", realAccountDate);
            return;
        }
        // When the period object carries no begindate property, the full bd_period record is
        // loaded from cache so the begin and end dates can be read.
        if (!period.containsProperty("begindate")) {
            period = BusinessDataServiceHelper.loadSingleFromCache(period.getPkValue(), "bd_period");
        }
        // Today is cut to midnight. If it lies outside the card's period, the default becomes the
        // period end date; otherwise it is today.
        Date today = truncate(new Date());
        Date defaultDate = today.before(period.getDate("begindate")) || today.after(period.getDate("enddate"))
                ? truncate(period.getDate("enddate")) : today;
        if (realAccountDate == null || realAccountDate.before(defaultDate)) {
            setValToCard(finCard, "finaccountdate", defaultDate);
            return;
        }
        setValToCard(finCard, "finaccountdate", realAccountDate);
        // If the book's period type has no period for that date, the card keeps its current period
        // and business period.
        DynamicObject accountPeriod = PeriodUtil.getPeriodFullObjByDate(realAccountDate, periodTypeId);
        if (accountPeriod != null) {
            setValToCard(finCard, "period", accountPeriod);
            setValToCard(finCard, "bizperiod", accountPeriod);
        }
    }

    /**
     * Returns the same day with the hour, minute, second and millisecond cleared in the default
     * time zone.
     */
    private static Date truncate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}

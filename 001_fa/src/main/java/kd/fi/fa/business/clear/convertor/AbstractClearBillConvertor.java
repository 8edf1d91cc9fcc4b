/*
 * Turns a source bill and the real cards it names into the data of one clear bill. A subclass
 * loads its bill and calls build. build fills a head from the source bill, then adds one detail
 * row for each current audited financial card of each real card, grouped by the real card's
 * primary key. When none of the cards has such a financial card, build returns null, and the merge
 * and split convertors then return an empty list.
 */
package kd.fi.fa.business.clear.convertor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.clear.data.ClearBillData;
import kd.fi.fa.business.clear.data.ClearBillDetailData;
import kd.fi.fa.business.clear.data.ClearBillHeadData;
import kd.fi.fa.business.constants.FaClearSourceEnum;

/**
 * 把来源单据转换为清理单数据：每张要清理的实物卡片一组明细，每个折旧用途（当前版本的财务卡片）一行，全部清理
 */
public abstract class AbstractClearBillConvertor {

    /**
     * End period that marks the current version of a financial card; an older version ends in an
     * earlier period.
     */
    private static final long MAX_PERIOD = 99999999999L;

    /**
     * 来源单据 → 清理单数据（无需清理时为空列表）
     */
    public abstract List<ClearBillData> convert(Object billId, String entityName);

    /**
     * 清理单数据；卡片没有当前版本的已审核财务卡片时为 null
     */
    protected ClearBillData build(DynamicObject srcBill, Date clearDate, Long clearPeriodId, FaClearSourceEnum source,
                                  String reason, Collection<DynamicObject> realCards) {
        ClearBillHeadData head = new ClearBillHeadData();
        head.setOrgID(srcBill.getLong("org.id"));
        head.setSourceBillID(srcBill.getPkValue());
        head.setClearSource(source);
        head.setClearDate(clearDate);
        head.setClearPeriod(clearPeriodId);
        // The clear bill is built already in audited status C, and its creator is the user of the
        // current request.
        head.setBillStatus(BillStatus.C);
        head.setCreateTime(new Date());
        head.setCreatorId(RequestContext.get().getCurrUserId());
        head.setReason(reason);
        // Insertion-ordered and keyed by the real card's primary key, so the details keep the
        // order of the financial card query.
        Map<Object, List<ClearBillDetailData>> detailMap = new LinkedHashMap<>();
        Map<Long, DynamicObject> cardByMaster = new LinkedHashMap<>();
        for (DynamicObject card : realCards) {
            // Financial cards point at the real card through its master id. A card whose masterid
            // is 0 is its own master, so its own id is used. If two cards share a master, only the
            // last one is kept.
            cardByMaster.put(card.getLong("masterid") == 0L ? card.getLong("id") : card.getLong("masterid"), card);
        }
        // Reads only audited financial cards in their current version. One row comes back per
        // depreciation use, so a card booked in two uses gets two details.
        for (DynamicObject fin : QueryServiceHelper.query("fa_card_fin",
                "id,realcardmasterid,depreuse,basecurrency,originalval,accumdepre,decval,netamount,preresidualval",
                new QFilter[]{new QFilter("realcardmasterid", "in", cardByMaster.keySet()),
                        new QFilter("endperiod", "=", MAX_PERIOD), new QFilter("billstatus", "=", "C")})) {
            // The query is filtered on the keys of cardByMaster, so each returned row finds its
            // real card here.
            DynamicObject card = cardByMaster.get(fin.getLong("realcardmasterid"));
            ClearBillDetailData detail = new ClearBillDetailData();
            detail.setRealCardID(card.getPkValue());
            detail.setFinCardID(fin.getLong("id"));
            detail.setDepreuseID(fin.getLong("depreuse"));
            detail.setBaseCurrencyID(fin.getLong("basecurrency"));
            detail.setOriginalVal(fin.getBigDecimal("originalval"));
            detail.setAddupDepre(fin.getBigDecimal("accumdepre"));
            detail.setDecVal(fin.getBigDecimal("decval"));
            detail.setNetAmount(fin.getBigDecimal("netamount"));
            detail.setPreresidualval(fin.getBigDecimal("preresidualval"));
            // The real card's whole quantity is cleared with zero fare and zero income, and the
            // amounts are copied unchanged from the financial card.
            detail.setClearQty(card.getBigDecimal("assetamount"));
            detail.setClearFare(BigDecimal.ZERO);
            detail.setClearIncome(BigDecimal.ZERO);
            // When unit is empty or not held as an object, no measure unit is set.
            detail.setMeasureunit(card.get("unit") instanceof DynamicObject ? card.getDynamicObject("unit").getPkValue() : null);
            detail.setBizDate(clearDate);
            detail.setRemark(reason);
            detailMap.computeIfAbsent(card.getPkValue(), k -> new ArrayList<>()).add(detail);
        }
        ClearBillData data = new ClearBillData();
        data.setAssetOrgID(head.getOrgID());
        data.setHeadData(head);
        data.setDetailDataMap(detailMap);
        data.setSrcEntityName(srcBill.getDataEntityType().getName());
        // Null instead of a bill without details, so the caller can skip it.
        return detailMap.isEmpty() ? null : data;
    }
}

/*
 * Creates clear bills from a clearing application or from a lease contract termination, and
 * recalculates clear bill rows before save. Each generate method wraps a source-specific converter
 * in ClearBillHDGenerator, which turns the converter's ClearBillData into bills and runs save,
 * submit and audit. Both converters take the clearing period from the current period of the main
 * book of the source bill's organization. resetBeforeSave changes an existing bill in place: it
 * works out the clearing ratio and clear-all flag per row and, when asked, prorates the amounts
 * from the financial card.
 */
package kd.fi.fa.business.clear;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.clear.convertor.AbstractClearBillConvertor;
import kd.fi.fa.business.clear.data.ClearBillData;
import kd.fi.fa.business.clear.data.ClearBillDetailData;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.DateUtil;

/**
 * 清理单生成入口：由清理申请单、租赁合同终止生成清理单（保存、提交、审核），以及保存前重算清理单分录
 */
public class ClearBillGenerateFacade {

    /**
     * 清理申请单生成清理单：申请分录的卡片按申请数量清理，清理期间为主账簿当前期间
     *
     * @return 生成的清理单id
     */
    public List<Object> generateClearBillByApply(Object applyBillId) {
        // The converter returns no data when no application row references a card, and then this
        // returns an empty list.
        return new ClearBillHDGenerator(new ApplyBill2ClearBillConvertor()).generate(applyBillId, "fa_clearapplybill");
    }

    /**
     * 租赁合同终止生成清理单：合同生成的实物卡片全部清理，业务日期为终止日；
     * 清理日期为终止日，终止日早于主账簿当前期间时取当前期间开始日。合同没有卡片时不生成。
     *
     * @return 生成的清理单id
     */
    public List<Object> generateClearBillByLease(long contractId, long changeModeId, Date terminationDate) {
        return new ClearBillHDGenerator(new LeaseContract2ClearBillConvertor(changeModeId, terminationDate))
                .generate(contractId, "fa_lease_contract");
    }

    /**
     * 保存前重算分录：实物卡片主档id、资产数量、清理比例、是否全部清理（按价值部分清理"0"的行保留其清理比例）；
     * recalcAmount 为 true 时，原值、累计折旧、减值准备、净额、预计净残值按财务卡片乘清理比例重算
     */
    public void resetBeforeSave(DynamicObject clearBill, boolean recalcAmount) {
        // Rows without a physical card are left untouched.
        for (DynamicObject row : clearBill.getDynamicObjectCollection("detail_entry")) {
            DynamicObject realCard = row.getDynamicObject("realcard");
            if (realCard == null) {
                continue;
            }
            row.set("realcardmasterid", realCard.getLong("masterid"));
            BigDecimal assetQty = realCard.getBigDecimal("assetamount");
            BigDecimal clearQty = row.getBigDecimal("clearqty");
            // When the physical card's quantity is zero, the quantity already on the row is kept
            // and used for the ratio.
            if (assetQty.signum() != 0) {
                row.set("assetqty", assetQty);
            } else {
                assetQty = row.getBigDecimal("assetqty");
            }
            boolean byValue = "0".equals(row.getString("isclearall"));
            // Value-based rows ("0") keep their entered ratio. Otherwise a zero asset or clear
            // quantity gives 1, else the clear quantity is divided by the asset quantity at 15
            // decimals and capped at 1. Example: clearing 3 of 8 gives 0.375 and flag "2";
            // clearing 10 of 8 gives 1 and flag "1".
            BigDecimal clearRate = byValue ? row.getBigDecimal("clearrate") : assetQty.signum() == 0 || clearQty.signum() == 0 ? BigDecimal.ONE
                    : clearQty.divide(assetQty, 15, RoundingMode.HALF_UP).min(BigDecimal.ONE);
            row.set("clearrate", clearRate);
            row.set("isclearall", byValue ? "0" : clearRate.compareTo(BigDecimal.ONE) >= 0 ? "1" : "2");
            DynamicObject finCard = row.getDynamicObject("fincard");
            // Without recalcAmount or a financial card, only the quantities, the ratio and the
            // flag are refreshed.
            if (!recalcAmount || finCard == null) {
                continue;
            }
            DynamicObject currency = row.getDynamicObject("basecurrency");
            // Falls back to 2 decimals when the row has no base currency.
            int precision = currency == null ? 2 : currency.getInt("amtprecision");
            row.set("assetvalue", rate(finCard.getBigDecimal("originalval"), clearRate, precision));
            row.set("addupdepre", rate(finCard.getBigDecimal("accumdepre"), clearRate, precision));
            row.set("decval", rate(finCard.getBigDecimal("decval"), clearRate, precision));
            row.set("netamount", rate(finCard.getBigDecimal("netamount"), clearRate, precision));
            row.set("preresidualval", rate(finCard.getBigDecimal("preresidualval"), clearRate, precision));
        }
    }

    /**
     * Multiplies by the ratio and rounds half up to the precision. Example: 1000.00 times 0.375 at
     * precision 2 gives 375.00.
     */
    private static BigDecimal rate(BigDecimal value, BigDecimal clearRate, int precision) {
        return value.multiply(clearRate).setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * Returns null when the organization has no main book, which leaves the bill's clearing period
     * empty.
     */
    private static DynamicObject getMainBookCurPeriod(long orgId) {
        DynamicObject mainBook = FaUtils.loadMainBookByOrg(orgId);
        return mainBook == null ? null : mainBook.getDynamicObject("curperiod");
    }

    /**
     * 清理申请单 → 清理单
     */
    private static class ApplyBill2ClearBillConvertor extends AbstractClearBillConvertor {

        @Override
        public List<ClearBillData> convert(Object billId, String entityName) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityName);
            Map<Object, DynamicObject> cards = new LinkedHashMap<>();
            Map<Object, BigDecimal> clearQtyMap = new LinkedHashMap<>();
            // Collects distinct cards in row order and sums clear quantities per card. Example:
            // two rows of 2 and 3 for one card clear 5.
            for (DynamicObject row : bill.getDynamicObjectCollection("clrapplybill_entry")) {
                DynamicObject card = row.getDynamicObject("realcard");
                if (card != null) {
                    cards.put(card.getPkValue(), card);
                    clearQtyMap.merge(card.getPkValue(), row.getBigDecimal("clearqty"), BigDecimal::add);
                }
            }
            if (cards.isEmpty()) {
                return Collections.emptyList();
            }
            DynamicObject curPeriod = getMainBookCurPeriod(bill.getLong("org.id"));
            String reason = bill.getString("reason");
            // A blank reason is replaced by a localized text that names the application bill
            // number.
            if (reason == null || reason.isEmpty()) {
                reason = String.format(ResManager.loadKDString("清理申请单“%s”生成", "ClearBillGenerateFacade_0",
                        "fi-fa-business"), bill.getString("billno"));
            }
            ClearBillData data = build(bill, bill.getDate("cleardate"), curPeriod == null ? null : curPeriod.getLong("id"),
                    FaClearSourceEnum.APPLY, reason, cards.values());
            // A null result from build produces no bill.
            if (data == null) {
                return Collections.emptyList();
            }
            for (Map.Entry<Object, List<ClearBillDetailData>> entry : data.getDetailDataMap().entrySet()) {
                BigDecimal clearQty = clearQtyMap.get(entry.getKey());
                // The summed quantity replaces each detail's clear quantity only when it is
                // positive; otherwise the values from build stay.
                if (clearQty != null && clearQty.signum() > 0) {
                    entry.getValue().forEach(v -> v.setClearQty(clearQty));
                }
            }
            List<ClearBillData> list = new ArrayList<>(1);
            list.add(data);
            return list;
        }
    }

    /**
     * 租赁合同终止 → 清理单
     */
    private static class LeaseContract2ClearBillConvertor extends AbstractClearBillConvertor {

        private final long changeModeId;
        private final Date terminationDate;

        LeaseContract2ClearBillConvertor(long changeModeId, Date terminationDate) {
            this.changeModeId = changeModeId;
            this.terminationDate = terminationDate;
        }

        @Override
        public List<ClearBillData> convert(Object billId, String entityName) {
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(billId, entityName);
            List<Object> srcIds = new ArrayList<>(2);
            srcIds.add(contract.getPkValue());
            // Cards are searched by the contract id and also by its master id when that is set and
            // differs. The search is limited to the lease contract and initial lease contract
            // source flags.
            if (contract.getLong("masterid") != 0L && contract.getLong("masterid") != contract.getLong("id")) {
                srcIds.add(contract.getLong("masterid"));
            }
            QFilter filter = new QFilter("srcbillid", "in", srcIds);
            filter.and("sourceflag", "in", new String[]{SourceFlagEnum.LEASECONTRACT.name(), SourceFlagEnum.INITLEASECONTRACT.name()});
            List<DynamicObject> cards = new ArrayList<>(1);
            for (DynamicObject card : BusinessDataServiceHelper.load("fa_card_real", "id,masterid,assetamount,unit,isbak", filter.toArray())) {
                // Cards with isbak set are excluded; if none remain, no bill is produced.
                if (!card.getBoolean("isbak")) {
                    cards.add(card);
                }
            }
            if (cards.isEmpty()) {
                return Collections.emptyList();
            }
            long orgId = contract.getLong("org.id");
            DynamicObject curPeriod = getMainBookCurPeriod(orgId);
            Date clearDate = terminationDate;
            // The clear date is the termination date unless that falls before the start of the
            // current period, in which case the period start is used.
            if (curPeriod != null && DateUtil.compareShortDate(terminationDate, curPeriod.getDate("begindate")) < 0) {
                clearDate = curPeriod.getDate("begindate");
            }
            String reason = String.format(ResManager.loadKDString("租赁合同“%s”终止", "ClearBillGenerateFacade_1",
                    "fi-fa-business"), contract.getString("number"));
            ClearBillData data = build(contract, clearDate, curPeriod == null ? null : curPeriod.getLong("id"),
                    FaClearSourceEnum.LEASE_TERMINATION, reason, cards);
            if (data == null) {
                return Collections.emptyList();
            }
            // A zero change mode id means none, so the head gets null and no change mode is
            // loaded.
            data.getHeadData().setChangeModeID(changeModeId == 0L ? null : changeModeId);
            // Every detail row takes the actual termination date as its business date, even when
            // the clear date was moved to the period start.
            data.getDetailDataMap().values().forEach(list -> list.forEach(v -> v.setBizDate(terminationDate)));
            List<ClearBillData> list = new ArrayList<>(1);
            list.add(data);
            return list;
        }
    }
}

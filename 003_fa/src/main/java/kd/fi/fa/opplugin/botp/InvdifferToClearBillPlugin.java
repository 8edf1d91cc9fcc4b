/*
 * Runs after purchase-side data has been converted into clearance bills ("fa_clearbill") and works
 * on the first generated bill only. It moves that bill's clear date into the range given by the
 * organisation's asset book and sets the clear period to the book's current period. It then looks
 * up the financial cards for the real card on the first detail row. The first financial card fills
 * that row, and each further card adds a new row. Row amounts are scaled by a clear rate (clear
 * quantity ÷ asset quantity) in setPartValue. If no financial cards are found, the conversion
 * fails.
 */
package kd.fi.fa.opplugin.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpQueryUtils;

/**
 * @Description: 下推处理
 **/
public class InvdifferToClearBillPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();

        ExtendedDataEntity[] extendedDataEntityArr = targetExtDataEntitySet.FindByEntityKey("fa_clearbill");

        List<DynamicObject> clearBillObjs = Stream.of(extendedDataEntityArr).map(ext -> ext.getDataEntity()).collect(Collectors.toList());
        // An empty target set leaves nothing to adjust, so the method returns before any
        // asset-book lookup.
        if (clearBillObjs.size() == 0) {
            return;
        }
        DynamicObject clearBill = clearBillObjs.get(0);
        Date clearDate = clearBill.getDate("cleardate");
        long orgId = clearBill.getLong("org_id");
        DynamicObject assBook = FaBizUtils.getAsstBookByOrg(orgId);
        Date beginDate = assBook.getDate("begindate");
        Date endDate = assBook.getDate("enddate");
        // With the time stripped, the end date is used as a plain day boundary, both for the
        // comparison and as the replacement clear date.
        endDate=DateUtil.stripTime(endDate);

        // Both checks compare the original clear date, and the begin-date check runs second. If a
        // date were somehow outside both bounds, the begin date would be the value kept.
        if (clearDate.getTime() > endDate.getTime()) {
            clearBill.set("cleardate", endDate);
        }
        if (clearDate.compareTo(beginDate) < 0) {
            clearBill.set("cleardate", beginDate);
        }
        // The period is written through its id field, taking the book's current period id
        // directly.
        clearBill.set(Fa.id("clearperiod"), assBook.getLong("curperiod"));


        // 按首行分录的实物卡片查询财务卡片：第一张回填首行分录，其余各新增一行分录
        DynamicObjectCollection cleardetail_entry = clearBillObjs.get(0).getDynamicObjectCollection("detail_entry");
        Set<Object> realCardPKSet=new HashSet<>(16);
        // The first detail row must exist. Its real card id is the single key for the
        // financial-card query.
        long realcard = cleardetail_entry.get(0).getLong("realcard_id");
        realCardPKSet.add(realcard);
        Map<Long, List<DynamicObject>> finCardsMap = queryFinCardsMap(realCardPKSet);
         // The map is grouped by "realcardmasterid" and looked up here by the row's real card id.
         if(finCardsMap.size()>0){
             List<DynamicObject> fincards = finCardsMap.get(realcard);
             // Index 0 fills the existing first row and every later card appends a row. For
             // example, three financial cards give the first row plus new rows with seq 2 and 3.
             for (int  x=0;x<fincards.size();x++){
                 if(x>0){
                     setEntryRowByCard(cleardetail_entry,fincards.get(x),assBook,x);
                 }else{
                     setEntryRowByFinCard(cleardetail_entry, fincards.get(x), true,assBook);
                 }
             }
         }else{
            throw new KDBizException(ResManager.loadKDString("根据盘亏的实物卡片无法找到对应期间财务卡片，请确认是否为未来期间卡片。"
                   ,"InvdifferToClearBillPlugin_0","fi-fa-opplugin", new Object[0]));
         }
    }
    /**
     * 新增分录行并按财务卡片设置行值
     **/
    private void setEntryRowByCard(DynamicObjectCollection cleardetail_entry, DynamicObject fincard, DynamicObject assBook,int x) {
        // The new row takes its real card, number, name and depreciation use from the financial
        // card. Measure unit, business date and clear quantity are copied from the first row, so
        // every added row clears the same quantity as the first.
        DynamicObject realCardDy = fincard.getDynamicObject("realcard");
        DynamicObject entry = cleardetail_entry.addNew();
        entry.set("realcard", realCardDy.getLong("id"));
        entry.set("seq", x+1);
        entry.set("number", realCardDy.getString("number"));
        entry.set("assetname", realCardDy.getString("assetname"));
        entry.set("number", realCardDy.getString("number"));
        entry.set("assetname", realCardDy.getString("assetname"));
        entry.set("depreuse", fincard.getDynamicObject("depreuse"));
        entry.set("measureunit", cleardetail_entry.get(0).getDynamicObject("measureunit"));
        entry.set("bizdate", cleardetail_entry.get(0).getDate("bizdate"));
        entry.set("realcard_id", realCardDy.getLong("id"));
        entry.set("measureunit_id", cleardetail_entry.get(0).getDynamicObject("measureunit").getLong("id"));
        // The first row's measure-unit precision sets the scale of both quantities.
        int scal = cleardetail_entry.get(0).getDynamicObject("measureunit").getInt("precision");
        BigDecimal assetQty = realCardDy.getBigDecimal("assetamount");
        BigDecimal clearQty = cleardetail_entry.get(0).getBigDecimal("clearqty");
        // The rate keeps 15 decimals, rounded half-up. For example, a clear quantity of 2 out of 3
        // gives 0.666666666666667. An asset amount of zero makes the division throw
        // ArithmeticException.
        BigDecimal rate = clearQty.divide(assetQty,15, BigDecimal.ROUND_HALF_UP);
        // setScale without a rounding mode throws ArithmeticException if the value has more
        // decimals than the unit's precision.
        entry.set("assetqty", assetQty.setScale(scal));
        entry.set("clearqty", clearQty.setScale(scal));
        // 取财务卡片资产账簿的本位币
        DynamicObject baseCurrency = fincard.getDynamicObject(FaDaoOrmImpl.dot("assetbook", "basecurrency"));
        entry.set("basecurrency", baseCurrency);
        // Passing false marks a partial clear as "2" rather than "0".
        setPartValue(rate, fincard, false, entry);
        Date endDate = assBook.getDate("enddate");
        endDate=DateUtil.stripTime(endDate);
        // The first row's business date is compared because this row's date was copied from it
        // just above.
        if (cleardetail_entry.get(0).getDate("bizdate").getTime() > endDate.getTime()) {
            entry.set("bizdate", endDate);
        }
            entry.set("fincard", fincard);
    }
    /**
     * 按财务卡片设置首行分录的行值
     *  @param cleardetail_entry
     * @param fincard
     * @param initCard 是否回填首行分录的实物卡片
     * @param assBook
     */
    private void setEntryRowByFinCard(DynamicObjectCollection cleardetail_entry, DynamicObject fincard, Boolean initCard, DynamicObject assBook) {
        // The same per-row logic as for added rows, but applied in place to the first row. The
        // real card is only overwritten when initCard is true.
        DynamicObject realCardDy = fincard.getDynamicObject("realcard");
        if (initCard) {
            cleardetail_entry.get(0).set("realcard", realCardDy.getLong("id"));
        }
        cleardetail_entry.get(0).set("number", realCardDy.getString("number"));
        cleardetail_entry.get(0).set("assetname", realCardDy.getString("assetname"));
        cleardetail_entry.get(0).set("number", realCardDy.getString("number"));
        cleardetail_entry.get(0).set("assetname", realCardDy.getString("assetname"));
        cleardetail_entry.get(0).set("depreuse", fincard.getDynamicObject("depreuse"));
        int scal = cleardetail_entry.get(0).getDynamicObject("measureunit").getInt("precision");
        BigDecimal assetQty = realCardDy.getBigDecimal("assetamount");
        BigDecimal clearQty = cleardetail_entry.get(0).getBigDecimal("clearqty");
        BigDecimal rate = clearQty.divide(assetQty,15, BigDecimal.ROUND_HALF_UP);
        cleardetail_entry.get(0).set("assetqty", assetQty.setScale(scal));
        cleardetail_entry.get(0).set("clearqty", clearQty.setScale(scal));
        // 取财务卡片资产账簿的本位币
        DynamicObject baseCurrency = fincard.getDynamicObject(FaDaoOrmImpl.dot("assetbook", "basecurrency"));
        cleardetail_entry.get(0).set("basecurrency", baseCurrency);
        // Amounts are filled before the business date is clamped and the financial card is linked,
        // though none of them depend on each other.
        setPartValue(rate, fincard, false, cleardetail_entry.get(0));
        // 业务日期不晚于账簿当前期间的结束日期
        Date endDate = assBook.getDate("enddate");
        endDate=DateUtil.stripTime(endDate);
        if (cleardetail_entry.get(0).getDate("bizdate").getTime() > endDate.getTime()) {
            cleardetail_entry.get(0).set("bizdate", endDate);
        }
        cleardetail_entry.get(0).set("fincard", fincard);
    }

    private Map<Long, List<DynamicObject>> queryFinCardsMap(Set<Object> realCardPKSet) {
        List<DynamicObject> finCardLst = FaOpQueryUtils.queryFinCards(realCardPKSet);
        Map<Long, List<DynamicObject>> result = finCardslist2Map(finCardLst);
        return result;
    }

    /**
     * Financial cards are grouped by their "realcardmasterid", and each list keeps the query
     * order. An empty input gives an empty map, which afterConvert treats as "no cards found".
     */
    private Map<Long, List<DynamicObject>> finCardslist2Map(List<DynamicObject> finCards) {
        Map<Long, List<DynamicObject>> result = new HashMap<>();

        for (DynamicObject finCard : finCards) {
            Long readCardMasterId = finCard.getLong("realcardmasterid");
            List<DynamicObject> readCardIdV = result.get(readCardMasterId);
            if (readCardIdV != null) {
                readCardIdV.add(finCard);
            } else {
                List<DynamicObject> dys = new ArrayList<>();
                dys.add(finCard);
                result.put(readCardMasterId, dys);
            }
        }
        return result;
    }
    /**
     * 处理部分值
     *
     * @param rate 清理比例
     * @param fincard 财务卡片
     * @param assetVlue 为真时未全部清理标记为0，否则标记为2
     * @param entry
     */
    void setPartValue(BigDecimal rate, DynamicObject fincard, Boolean assetVlue, DynamicObject entry) {
        // The rate is stored as computed, with 15 decimals.
        entry.set("clearrate", rate);
        if (assetVlue) {
            // compareTo ignores scale, so a rate of 1.000000000000000 (for example, 3 cleared out
            // of 3) counts as one and marks the row as fully cleared ("1").
            entry.set("isclearall", rate.compareTo(BigDecimal.ONE) == 0 ? "1" : "0");
        } else {
            entry.set("isclearall", rate.compareTo(BigDecimal.ONE) == 0 ? "1" : "2");

        }
        DynamicObject currency = fincard.getDynamicObject("currency");
        // Every amount below is rounded to the currency's amount precision, so a card without a
        // currency stops the conversion with a business exception.
        if (currency == null) {
            throw new KDBizException(ResManager.loadKDString("下推清理单失败，财务卡片本位币为空。", "InvdifferToClearBillPlugin_1", "fi-fa-opplugin", new Object[0]));
        }
        int amtPrecision = currency.getInt("amtprecision");
        // Each card amount is multiplied by the rate and rounded half-up. For example, an original
        // value of 1000 at rate 0.666666666666667 with precision 2 gives 666.67.
        entry.set("assetvalue", fincard.getBigDecimal("originalval").multiply(rate).setScale(amtPrecision, RoundingMode.HALF_UP));
        entry.set("addupdepre", fincard.getBigDecimal("accumdepre").multiply(rate).setScale(amtPrecision, RoundingMode.HALF_UP));
        entry.set("decval", fincard.getBigDecimal("decval").multiply(rate).setScale(amtPrecision, RoundingMode.HALF_UP));
        entry.set("netamount", fincard.getBigDecimal("netamount").multiply(rate).setScale(amtPrecision, RoundingMode.HALF_UP));
        entry.set("preresidualval", fincard.getBigDecimal("preresidualval").multiply(rate).setScale(amtPrecision, RoundingMode.HALF_UP));
    }

}

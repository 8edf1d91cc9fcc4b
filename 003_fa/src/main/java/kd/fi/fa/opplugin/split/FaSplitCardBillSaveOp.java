/*
 * Saves an asset split bill: it registers the save validators, widens the loaded fields to every
 * pre-split and post-split entry column, and then recalculates the split rows inside the operation
 * transaction. In beginOperationTransaction, the stored copy of each bill is reloaded by primary
 * key so that the card status helper can run against it. Then processSplitBillCalc fills the
 * derived values of each split row, and the status helper runs again on the incoming bill. When
 * the split rows' local original values add up to the pre-split value, aftOriginalAmountCalc
 * reapportions the foreign-currency original amount across them using getScaleValue.
 */
package kd.fi.fa.opplugin.split;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.validator.SourceFlagDataAssetValidator;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.AbstractBizCtrOperationServicePlugIn;
import kd.fi.fa.opplugin.FaBizBaseValidator;
import kd.fi.fa.opplugin.changebill.validator.FaSourceFlagValidator;
import kd.fi.fa.opplugin.validator.FaChangeApplyValidator;
import kd.fi.fa.opplugin.validator.FaDayDepreValidator;
import kd.fi.fa.opplugin.validator.FaExitTaxEntriesValidator;
import kd.fi.fa.utils.FaOpUtils;

/**
 * 资产拆分单保存操作
 */
public class FaSplitCardBillSaveOp extends AbstractBizCtrOperationServicePlugIn {

    /**
     * Adds the save-time validators after the parent's. The source-flag validators are told which
     * entry (assetsplitentry) and which card reference fields (realcard, split_realcard) to
     * inspect.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaExitTaxEntriesValidator()); // 历史拆除数据校验
        e.addValidator(new FaBizBaseValidator());
        e.addValidator(new FaSplitBillDataChangeValidator()); // 单据变更校验
        e.addValidator(new FaSourceFlagValidator("assetsplitentry", "realcard"));
        e.addValidator(new FaSplitCardBillDevalueValidator()); // 拆分卡片是否存在减值校验
        e.addValidator(new FaSplitCardBillMergeValidator()); // 拆分卡片是否存在合并关系
        e.addValidator(new SourceFlagDataAssetValidator("assetsplitentry", "split_realcard", "realcard")); // 校验是否有来源标识
        e.addValidator(new FaSplitCardBillManualCodeValidator());
        e.addValidator(new FaChangeApplyValidator());
        e.addValidator(new FaDayDepreValidator()); // 中途日折旧期间卡片校验
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only the keys in this list are loaded onto the bill entities that later events receive,
        // so beginOperationTransaction and processSplitBillCalc depend on every field they read
        // being added here.
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("org");
        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
        fieldKeys.add("splittype");
        fieldKeys.add("splitdate");
        fieldKeys.add("splitperiod");
        fieldKeys.add("split_realcard");
        fieldKeys.add("ismanualcode");
        fieldKeys.add("isautocarry");
        fieldKeys.add(Fa.dot("split_realcard", "mergedcard"));
        fieldKeys.add("assetsplitentry");

        //拆分前分录初始化加载
        final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fa_assetsplitbill");
        // Every property of the assetsplitentry row type is read from the fa_assetsplitbill
        // metadata, so new entry columns are loaded without editing this list.
        final EntryProp befEntryProp = (EntryProp) dataEntityType.getProperties().get("assetsplitentry");
        final DataEntityPropertyCollection befProps = befEntryProp.getDynamicCollectionItemPropertyType().getProperties();
        for (IDataEntityProperty befProp : befProps) {
            fieldKeys.add(befProp.getName());
        }

        //拆分后分录初始化加载
        final EntryProp aftEntryProp = ((EntryProp) befProps.get("subassetsplitentry"));
        final DataEntityPropertyCollection aftProps = aftEntryProp.getDynamicCollectionItemPropertyType().getProperties();
        for (IDataEntityProperty aftProp : aftProps) {
            fieldKeys.add(aftProp.getName());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // When isTaxDepre is set, the whole step is skipped, including the parent's transaction
        // handling.
        if (isTaxDepre) {
            return;
        }
        super.beginOperationTransaction(e);

        // Entry master ids are refreshed from the chosen real cards before any status update or
        // calculation reads the bill.
        FaOpUtils.updateMasterIdByRealCard4Entries(e.getDataEntities(), "assetsplitentry", "realcard");

        DynamicObject[] bills = e.getDataEntities();
        // 更新拆分单下所选卡片业务流程状态，由“正在业务中”变更为“拆分中” ，拆分中的单据不能做其它业务操作
        Object[] pkArray = Stream.of(bills).map(DataEntityBase::getPkValue).toArray(Object[]::new);
        DynamicObject[] oldBills = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("fa_assetsplitbill"));
        for (DynamicObject oldBill : oldBills) {
            FaModiRealStatsUtils.update_splitbill_bizStatus(oldBill, BizStatusEnum.READY, BizStatusEnum.SPLIT);
        }

        // Each bill is recalculated first, and then the status helper runs with the two states in
        // reverse order on the incoming bill's own cards.
        for (DynamicObject bill : bills) {
            processSplitBillCalc(bill);
            FaModiRealStatsUtils.update_splitbill_bizStatus(bill, BizStatusEnum.SPLIT, BizStatusEnum.READY);
        }
    }

    /**
     * 计算拆后净值、拆后账面价值、当月原值变动额、当月累计折旧变动额、当月折旧额、拆后原币原值
     *
     * @param bill
     */
    private void processSplitBillCalc(DynamicObject bill) {

        DynamicObjectCollection befSplitEntry = bill.getDynamicObjectCollection("assetsplitentry");

        // Each pre-split row is handled on its own: its split rows get derived values, and their
        // local original values are summed to decide whether the foreign amounts are
        // reapportioned.
        for (DynamicObject befSplit : befSplitEntry) {
            BigDecimal befOriginalVal = befSplit.getBigDecimal("bef_originalval");
            BigDecimal befAccumDepre = befSplit.getBigDecimal("bef_accumdepre");
            BigDecimal befDecVal = befSplit.getBigDecimal("bef_decval");

            DynamicObjectCollection aftSplitEntry = befSplit.getDynamicObjectCollection("subassetsplitentry");
            BigDecimal aftOriginalValSum = BigDecimal.ZERO;
            BigDecimal aftOriginalAmountSum = BigDecimal.ZERO;
            for (DynamicObject aftSplit : aftSplitEntry) {
                //原值
                BigDecimal originalVal = aftSplit.getBigDecimal("aft_originalval") == null ? BigDecimal.ZERO : aftSplit.getBigDecimal("aft_originalval");
                aftOriginalValSum = aftOriginalValSum.add(originalVal);

                BigDecimal accumDep = aftSplit.getBigDecimal("aft_accumdepre") == null ? BigDecimal.ZERO : aftSplit.getBigDecimal("aft_accumdepre");
                BigDecimal decVal = aftSplit.getBigDecimal("aft_decval") == null ? BigDecimal.ZERO : aftSplit.getBigDecimal("aft_decval");
                //拆后净值
                aftSplit.set("aft_networth", originalVal.subtract(accumDep));
                // 拆后账面价值
                BigDecimal netAmount = originalVal.subtract(accumDep).subtract(decVal);
                // For original 600, accumulated depreciation 100 and impairment 20, the net value
                // is 500 and the book value is 480.
                aftSplit.set("aft_netamount", netAmount);
                //当月原值变动额、当年原值变动额、当月累计折旧变动额、当月折旧额
                if (aftSplit.getBoolean("issourcecard")) {
                    // 如果是来源卡片取与拆前的差额
                    aftSplit.set("aft_monthorigvalchg", originalVal.subtract(befOriginalVal));
                    // The year change uses the same difference as the month change. For example, a
                    // pre-split value of 1000 and a source row of 600 give -400 for both.
                    aftSplit.set("aft_yearorigvalchg", originalVal.subtract(befOriginalVal));
                    aftSplit.set("aft_monthaccumdeprechg", accumDep.subtract(befAccumDepre));
                    aftSplit.set("aft_monthdeprechg", decVal.subtract(befDecVal));
                } else {
                    // 不是来源卡片取拆后值
                    aftSplit.set("aft_monthorigvalchg", originalVal);
                    // Non-source rows record their full split values as the changes. With 1000
                    // split into 600 (source) and 400, this row gets 400, so the two original
                    // value changes sum to zero.
                    aftSplit.set("aft_yearorigvalchg", originalVal);
                    aftSplit.set("aft_monthaccumdeprechg", accumDep);
                    aftSplit.set("aft_monthdeprechg", decVal);
                }

                //拆后原币原值合计
                aftOriginalAmountSum = aftOriginalAmountSum.add(aftSplit.getBigDecimal("aft_originalamount"));
            }

            //拆前原值和拆后原值合计不一致，表示框架未改变拆后原值，本底不处理
            if (aftOriginalValSum.compareTo(befOriginalVal) == 0) {

                // Apportionment runs only when the rows' local original values add up exactly to
                // the pre-split value. The check uses compareTo, so a difference in scale alone,
                // such as 1000 against 1000.00, still counts as equal.
                aftOriginalAmountCalc(befSplit);
            }
        }
    }

    /**
     * 计算不拆原币的拆后原币原值 外币*拆分后本币原值/拆分前本币原值
     *
     * @param befSplit
     */
    private void aftOriginalAmountCalc(DynamicObject befSplit) {
        BigDecimal originalAmount = befSplit.getBigDecimal("bef_originalamount");
        // The currency comes from the pre-split financial card and is reloaded from cache to read
        // amtprecision. If the cached load returns null, 15 decimal places are used.
        DynamicObject currency = befSplit.getDynamicObject("bef_fincard").getDynamicObject("currency");
        currency = BusinessDataServiceHelper.loadSingleFromCache(currency.getPkValue(), currency.getDynamicObjectType());
        int curPrecision = currency == null ? 15 : currency.getInt("amtprecision");

        BigDecimal befOriginalVal = befSplit.getBigDecimal("bef_originalval");

        DynamicObjectCollection aftSplitEntry = befSplit.getDynamicObjectCollection("subassetsplitentry");

        // i tracks the row position so the last row can be recognised. Earlier rows get a prorated
        // amount and the last gets the remainder, so the rows always add up to bef_originalamount;
        // a single row receives the whole amount.
        int i = 0;
        int count = aftSplitEntry.size();
        BigDecimal originalAmountSum = BigDecimal.ZERO;
        BigDecimal originalAmountCalc;
        for (DynamicObject aftSplit : aftSplitEntry) {
            // 如果是最后一行，轧差
            if (i == count - 1) {
                // With 100 in foreign currency, 300 in local currency and three rows of 100 at
                // precision 2, the first two rows get 33.33 each and this row gets 100 - 66.66 =
                // 33.34.
                aftSplitEntry.get(i).set("aft_originalamount", originalAmount.subtract(originalAmountSum));
            } else {
                BigDecimal originalVal = aftSplit.getBigDecimal("aft_originalval");
                // 行原币原值 rowCurrencyAmount = totalCurrencyAmount×rowLocalAmount ÷ totalLocalAmount
                originalAmountCalc = getScaleValue(originalAmount, befOriginalVal, originalVal, curPrecision);
                originalAmountSum = originalAmountSum.add(originalAmountCalc);
                aftSplitEntry.get(i).set("aft_originalamount", originalAmountCalc);
            }
            i++;
        }
    }

    /**
     * Computes totalOriginalAmount × originalVal ÷ totalOriginalVal at scale precise. It returns
     * zero when either total is zero, which also keeps the division from failing.
     */
    private BigDecimal getScaleValue(BigDecimal totalOriginalAmount, BigDecimal totalOriginalVal, BigDecimal originalVal, int precise) {

        //判断精度是否可以满足，可以用HALF_UP否则只能用DOWN截取
        if (totalOriginalAmount.compareTo(BigDecimal.ZERO) == 0 || totalOriginalVal.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        } else {
            //行四舍五入
            BigDecimal rowHalfUpAvg = totalOriginalAmount.multiply(originalVal).divide(totalOriginalVal, precise, RoundingMode.HALF_UP);
            // The half-up quotient is kept when it times (totalOriginalVal - 1) does not exceed
            // the unrounded product; otherwise the truncated quotient is returned. For 100 × 200 ÷
            // 300 at scale 2, half-up gives 66.67, and 66.67 × 299 = 19934.33 ≤ 20000, so 66.67 is
            // kept.
            if (rowHalfUpAvg.multiply(totalOriginalVal.subtract(BigDecimal.ONE)).compareTo(totalOriginalAmount.multiply(originalVal)) <= 0) {
                return rowHalfUpAvg;
            } else {
                return totalOriginalAmount.multiply(originalVal).divide(totalOriginalVal, precise, RoundingMode.DOWN);
            }
        }
    }
}

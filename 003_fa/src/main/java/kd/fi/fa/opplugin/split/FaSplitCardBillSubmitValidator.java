/*
 * Validates an asset split bill on submit. It skips everything when the tax-depreciation switch
 * applies to the batch. Otherwise it checks each bill in turn: that the card exists in the
 * organization, that it is not locked by another operation, that the split date falls in the
 * book's current period, and that no blocking business exists for the card. Last come the
 * before/after split amounts. Every failure is added as an error message on the bill, so one bill
 * can collect several errors. The static block loads entry metadata once, and the amount checks
 * later use it for field display names.
 */
package kd.fi.fa.opplugin.split;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpQueryUtils;
import kd.fi.fa.utils.FaOpUtils;

/**
 * 资产拆分单提交校验器
 */
public class FaSplitCardBillSubmitValidator extends AbstractValidator {
    /**
     * Pairs of before/after amount field names for one split row. Only the second element of each
     * pair (the after field) is read, in checkAmount, to reject negative values.
     */
    private static final String[][] AMOUNT_FIELD_INFO_ARR = new String[][]{{"bef_originalval", "aft_originalval"}, {"bef_accumdepre", "aft_accumdepre"}, {"bef_decval", "aft_decval"}, {"bef_preresidualval", "aft_preresidualval"}, {"bef_networth", "aft_networth"}, {"bef_netamount", "aft_netamount"}};
    /**
     * Index 0 holds the before-split entry type and index 1 the after-split sub-entry type. The
     * static block below fills both at class load, and checkAmount reads index 1 to get a field's
     * display name.
     */
    private static final EntryType[] ENTRY_TYPE_ARR = new EntryType[2];

    @Override// 校验主入口
    public void validate() {
        // When the tax-depreciation switch holds for this batch, no bill in it is validated at
        // all.
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if(isTaxDepre){
            return;
        }
        // Read once for the whole batch. When true, the check that a row's net amount is not below
        // its residual value is skipped in checkAftSplitData.
        boolean lessNetResidualval = FaBizUtils.getCacheParam("allowNetAmountLessNetResidualval");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Each bill runs in its own try, so an exception on one bill becomes an error message
            // on that bill and the loop goes on to the next.
            try {
                DynamicObject splitBill = dataEntity.getDataEntity();
                DynamicObject realCard = splitBill.getDynamicObject("split_realcard");
                if (realCard == null) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("请填写被拆分卡片。", "FaSplitCardBillSubmitValidator_0", "fi-fa-opplugin"));
                } else {
                    // The remaining checks run only when a card is chosen, because each of them
                    // reads split_realcard without a null guard.
                    checkSplitCardInOrg(dataEntity);
                    //拆分前卡片不允许正在处于单据操作中
                    FaOpUtils.checkDoOperable(dataEntity.getDataEntity(), "assetsplitentry", Fa.dot("realcard", "masterid"), "fa_assetsplitbill");
                    // An empty string means every book of the organization contains the split
                    // date. Otherwise the returned book names are put into the message.
                    String bookNames = FaOpUtils.checkAssetBookDate(dataEntity.getDataEntity(), "org", "splitdate");
                    if (!bookNames.isEmpty()) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("拆分日期不在账簿当前期间：%s。", "FaSplitCardBillSubmitValidator_1", "fi-fa-opplugin"), bookNames));
                    }
                    checkDisableBiz(dataEntity);
                    checkSplitData(dataEntity,lessNetResidualval);
                }
            } catch (Exception e) {
                // Any runtime failure in the checks above, such as a null field read, is reported
                // with the exception message as an Error-level message rather than stopping the
                // batch.
                addMessage(dataEntity, e.getMessage(), ErrorLevel.Error);
            }
        }
    }

    //校验卡片当前核算组织下是否存在该实物卡片
    private void checkSplitCardInOrg(ExtendedDataEntity dataEntity) {
        // Confirms through a database existence check that the header card id is registered under
        // the bill's organization. Both the card and org must be non-null here.
        DynamicObject splitBill = dataEntity.getDataEntity();
        DynamicObject realCard = splitBill.getDynamicObject("split_realcard");
        Long realCardId = realCard.getLong("id");
        DynamicObject org = splitBill.getDynamicObject("org");
        Long orgId = org.getLong("id");
        QFilter[] filters = {new QFilter("id", "=", realCardId),
                new QFilter("org", "=", orgId)};
        boolean exist = QueryServiceHelper.exists("fa_card_real", filters);
        if (!exist) {
            String orgNumber = org.getString("number");
            String realCardNumber = realCard.getString("number");
            String msgCaption = String.format(ResManager.loadKDString("核算组织[%1$s]不存在卡片编码[%2$s]。", "FaSplitCardBillSubmitValidator_2", "fi-fa-opplugin"),
                    orgNumber, realCardNumber);
            addErrorMessage(dataEntity, msgCaption);
        }
    }

    static {
        // Runs once when the class loads. ENTRY_TYPE_ARR is declared earlier in the class, so the
        // array already exists when this block fills it.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fa_assetsplitbill");
        // The split bill's assetsplitentry holds before-split rows, and each before row holds
        // subassetsplitentry after-split rows. The entry types are read from this two-level
        // metadata.
        EntryType befEntryType = (EntryType) ((EntryProp) dataEntityType.getProperty("assetsplitentry")).getItemType();
        EntryType aftEntryType = (EntryType) ((EntryProp) befEntryType.getProperty("subassetsplitentry")).getItemType();
        ENTRY_TYPE_ARR[0] = befEntryType;
        ENTRY_TYPE_ARR[1] = aftEntryType;
    }

    /**
     * An empty before-split entry is reported as a single error, and the per-row checks are
     * skipped.
     */
    private void checkSplitData(ExtendedDataEntity dataEntity,boolean lessNetResidualval) {
        DynamicObject splitBill = dataEntity.getDataEntity();
        DynamicObjectCollection befRows = splitBill.getDynamicObjectCollection("assetsplitentry");
        if (befRows.isEmpty()) {
            addErrorMessage(dataEntity, ResManager.loadKDString("拆分前的卡片不能为空。", "FaSplitCardBillSubmitValidator_3", "fi-fa-opplugin"));
        } else {
            checkSplitDataByBef(dataEntity, befRows,lessNetResidualval);
        }
    }

    /**
     * Checks each before-split row: whether current-period cards may be split, that after-split
     * rows exist, and the expected row count. It then hands the after rows to checkAftSplitData.
     */
    private void checkSplitDataByBef(ExtendedDataEntity dataEntity, DynamicObjectCollection befRows,boolean lessNetResidualval) {
        DynamicObject splitBill = dataEntity.getDataEntity();
        DynamicObject splitRealCard = splitBill.getDynamicObject("split_realcard");
        BigDecimal assetAmount = splitRealCard.getBigDecimal("assetamount");
        String splitType = splitBill.getString("splittype");
        // Business type "A" expects exactly splitqty after rows; any other type expects one more.
        // For example, splitqty 3 gives 3 rows for "A" and 4 otherwise.
        boolean isPartSplit = "A".equals(splitBill.getString("biztype"));
        // 拆分后应有的分录行数
        int subEntryLine = isPartSplit ? splitBill.getInt("splitqty") : splitBill.getInt("splitqty") + 1;
        // 校验当前期间新增卡片是否禁止拆分
        boolean enableCurPeriodSplit = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(splitBill.getLong(Fa.id("org")));
        // The split period id is compared below with each financial card's period to detect cards
        // added in the split period.
        long splitPeriod = splitBill.getLong(Fa.id("splitperiod"));
        for (DynamicObject befRowDy : befRows) {
            DynamicObject realDy = befRowDy.getDynamicObject("realcard");
            // Rows with no card are skipped entirely, including their after-split checks.
            if (realDy == null) {
                continue;
            }
            String assetNumber = realDy.getString("number");
            // 开关为否,不允许拆分当期新增的卡片
            DynamicObject finDy = befRowDy.getDynamicObject("bef_fincard");
            // A missing bef_fincard throws here, and the exception ends up as the bill's error
            // message in validate.
            DynamicObject curPeriod = finDy.getDynamicObject("period");
            if (curPeriod != null) {
                long finPeriodId = curPeriod.getLong("id");
                if (finPeriodId == splitPeriod) {
                    // When the card's period equals the split period, the org switch decides. If
                    // it is on, the card is rejected only when any fa_change_dept row references
                    // it; the query has no status or date filter. If it is off, the card is always
                    // rejected.
                    if(enableCurPeriodSplit) {
                        // 当期新增卡片存在变更，不允许拆分
                        boolean existsChangeBill = QueryServiceHelper.exists("fa_change_dept",
                                new QFilter[]{new QFilter("fieldentry.realcard1", "=", realDy.getLong("id"))});
                        if (existsChangeBill) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%s”当期已存在变更业务，不支持拆分。", "FaSplitCardBillSubmitValidator_26", "fi-fa-opplugin"), assetNumber));
                        }
                    } else {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%s”不为当期之前新增的卡片，请检查。", "FaSplitCardBillSubmitValidator_4", "fi-fa-opplugin"), assetNumber));
                    }
                }
            }
            // A null or empty after-split collection means the split was never run for this row,
            // and the amount checks are skipped for it.
            DynamicObjectCollection aftSplitEntryColl = befRowDy.getDynamicObjectCollection("subassetsplitentry");
            if (aftSplitEntryColl == null || aftSplitEntryColl.isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%s”没有执行卡片拆分。", "FaSplitCardBillSubmitValidator_5", "fi-fa-opplugin"), assetNumber));
            } else {
                // 校验单台卡片拆分
                if (assetAmount.compareTo(BigDecimal.ONE) == 0 && "A".equalsIgnoreCase(splitType)) {
                    // Uses the header card's quantity rather than the row card's. A quantity split
                    // (split type "A") of a card with quantity exactly 1 is refused.
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%s”拆分前后的资产数量为1，不能进行数量拆分。", "FaSplitCardBillSubmitValidator_6", "fi-fa-opplugin"), assetNumber));
                }
                // 校验拆分后的卡片数量跟单据拆分卡片数量是否一致
                if (subEntryLine != aftSplitEntryColl.size()) {
                    // The row count must match the expected count from splitqty and business type,
                    // for example 4 rows when splitqty is 3 and the type is not "A".
                    String errStr = String.format(ResManager.loadKDString("卡片“%s”拆分后卡片数量和拆分卡片数量不一致，请重新执行拆分。", "FaSplitCardBillSubmitValidator_7", "fi-fa-opplugin"), assetNumber);
                    addErrorMessage(dataEntity, errStr);
                }
                // The amount checks still run after the errors above, so one row may produce
                // several messages.
                checkAftSplitData(dataEntity, befRowDy, aftSplitEntryColl,lessNetResidualval);
            }
        }
    }

    /**
     * Validates all after-split rows of one before row. It checks each row's values and
     * accumulates sums, then compares the sums with the before row's original value, accumulated
     * depreciation, impairment and input tax. Quantity is compared as well for quantity splits.
     */
    private void checkAftSplitData(ExtendedDataEntity dataEntity, DynamicObject befRowDy, DynamicObjectCollection aftSplitEntryColl,boolean lessNetResidualval) {
        DynamicObject splitBill = dataEntity.getDataEntity();
        DynamicObject splitRealCard = splitBill.getDynamicObject("split_realcard");
        String assetNumber = splitRealCard.getString("number");
        // Quantity and card number come from the header card, so every message here names the
        // header card.
        BigDecimal assetAmount = splitRealCard.getBigDecimal("assetamount");
        String splitType = splitBill.getString("splittype");
        String bizType = splitBill.getString("biztype");
        // These before-row totals are the targets that the after-row sums must equal exactly.
        BigDecimal totalOriginalVal = befRowDy.getBigDecimal("bef_originalval");
        BigDecimal totalAccumDepre = befRowDy.getBigDecimal("bef_accumdepre");
        BigDecimal totalDecVal = befRowDy.getBigDecimal("bef_decval");
        BigDecimal totalIncomeTax = befRowDy.getBigDecimal("bef_incometax");
        BigDecimal sumAssetAmount = BigDecimal.ZERO;
        BigDecimal sumOriData = BigDecimal.ZERO;
        BigDecimal sumAccumDepreData = BigDecimal.ZERO;
        BigDecimal sumDecValData = BigDecimal.ZERO;
        BigDecimal sumIncomeTax = BigDecimal.ZERO;
        // rowIndex is 1-based and restarts for each before row; it appears in the messages as the
        // row number.
        int rowIndex = 0;
        for (DynamicObject aftDy : aftSplitEntryColl) {
            rowIndex++;
            BigDecimal afterAssetAmount = aftDy.getBigDecimal("aft_assetamount");
            // A zero or negative quantity is an error, for example 0 or -1.
            if (afterAssetAmount.compareTo(BigDecimal.ZERO) <= 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("拆分后卡片第%s行数量必须大于0，请检查。", "FaSplitCardBillSubmitValidator_8", "fi-fa-opplugin"), rowIndex));
            }
            // Net worth and net amount are recalculated and written onto the row before
            // checkAmount. The negative checks for those two fields therefore see recalculated
            // values, not user input.
            calcNetWorthAndNetAmount(aftDy);
            // All six after fields are checked for negatives, each producing its own message.
            for (String[] fieldInfo : AMOUNT_FIELD_INFO_ARR) {
                checkAmount(dataEntity, assetNumber, aftDy, fieldInfo[1], rowIndex);
            }
            // Net amount is recomputed as original value minus accumulated depreciation minus
            // impairment. For example, 1000 - 300 - 50 = 650, which fails against a preset
            // residual of 700 unless the batch switch allows it.
            BigDecimal aftNetAmount = aftDy.getBigDecimal("aft_originalval").subtract(aftDy.getBigDecimal("aft_accumdepre")).subtract(aftDy.getBigDecimal("aft_decval"));
            BigDecimal aftPreResidualVal = aftDy.getBigDecimal("aft_preresidualval");
            DynamicObject depreUse = aftDy.getDynamicObject("aft_depreuse");
            String depreUseName = depreUse.getString("name");
            // The depreciation-use name read above is needed only for the error messages in this
            // loop.
            if(!lessNetResidualval) {
                if (aftNetAmount.compareTo(aftPreResidualVal) < 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s，卡片[ %2$s ] 拆分后卡片第%3$s行净额小于残值，请检查。", "FaSplitCardBillSubmitValidator_9", "fi-fa-opplugin"), depreUseName, assetNumber, rowIndex));
                }
            }
            // 减少数量方式下的原卡片不计入数量合计
            boolean ignoreFlag = "B".equalsIgnoreCase(bizType)
                    && aftDy.getBoolean("issourcecard");
            // For example, in business type "B" a source-card row with quantity 2 plus new rows of
            // 3 and 2 gives a sum of 5; the 2 is left out.
            if (!ignoreFlag) {
                sumAssetAmount = sumAssetAmount.add(aftDy.getBigDecimal("aft_assetamount"));
            }
            // The money sums include every row, source card or not, unlike the quantity sum.
            sumOriData = sumOriData.add(aftDy.getBigDecimal("aft_originalval"));
            sumAccumDepreData = sumAccumDepreData.add(aftDy.getBigDecimal("aft_accumdepre"));
            sumDecValData = sumDecValData.add(aftDy.getBigDecimal("aft_decval"));
            sumIncomeTax = sumIncomeTax.add(aftDy.getBigDecimal("aft_incometax"));

            // 校验本年累计折旧值需为0
            if (!aftDy.getBoolean("issourcecard") &&
                    aftDy.getBigDecimal("aft_addupyeardepre").compareTo(BigDecimal.ZERO) != 0) {
                // Only rows not flagged as the source card must carry zero year-to-date
                // depreciation; the source card row is exempt.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s，卡片[ %2$s ] 拆分后卡片第%3$s行本年累计折旧值不等于0，请检查。", "FaSplitCardBillSubmitValidator_25", "fi-fa-opplugin"), depreUseName, assetNumber, rowIndex));
            }
        }
        // Quantity balance is enforced only for split type "A". compareTo ignores scale, so 5 and
        // 5.00 match.
        if ("A".equalsIgnoreCase(splitType) && assetAmount.compareTo(sumAssetAmount) != 0) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("按数量拆分方式，卡片“%s”拆分前后的资产数量不一致，请检查。", "FaSplitCardBillSubmitValidator_11", "fi-fa-opplugin"), assetNumber));
        }
        // The sums must match the before row exactly. For example, rows of 600 and 400 against an
        // original value of 1000 pass, while 600 and 399.99 fail.
        if (sumOriData.compareTo(totalOriginalVal) != 0) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%s”拆分前后的资产原值不一致，请检查。", "FaSplitCardBillSubmitValidator_12", "fi-fa-opplugin"), assetNumber));
        }
        if (sumAccumDepreData.compareTo(totalAccumDepre) != 0) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%s”拆分前后的累计折旧不一致，请检查。", "FaSplitCardBillSubmitValidator_13", "fi-fa-opplugin"), assetNumber));
        }
        if (sumDecValData.compareTo(totalDecVal) != 0) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%s”拆分前后的减值准备不一致，请检查。", "FaSplitCardBillSubmitValidator_14", "fi-fa-opplugin"), assetNumber));
        }
        if (sumIncomeTax.compareTo(totalIncomeTax) != 0) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片“%s”拆分前后的进项税额不一致，请检查。", "FaSplitCardBillSubmitValidator_15", "fi-fa-opplugin"), assetNumber));
        }
    }

    //计算净值和净额
    private void calcNetWorthAndNetAmount(DynamicObject aftDy) {
        // Null amounts are treated as zero here, so a row with no impairment still gets a net
        // amount.
        BigDecimal originalVal = aftDy.getBigDecimal("aft_originalval") == null ? BigDecimal.ZERO : aftDy.getBigDecimal("aft_originalval");
        BigDecimal accumDep = aftDy.getBigDecimal("aft_accumdepre") == null ? BigDecimal.ZERO : aftDy.getBigDecimal("aft_accumdepre");
        BigDecimal decVal = aftDy.getBigDecimal("aft_decval") == null ? BigDecimal.ZERO : aftDy.getBigDecimal("aft_decval");
        // For example, original value 1000, accumulated depreciation 300 and impairment 50 give
        // net worth 700 and net amount 650.
        aftDy.set("aft_networth", originalVal.subtract(accumDep));
        aftDy.set("aft_netamount", originalVal.subtract(accumDep).subtract(decVal));
    }

    /**
     * Reports one error when the given after field is below zero; zero itself passes. The field's
     * localized display name comes from the sub-entry metadata in ENTRY_TYPE_ARR[1].
     */
    private void checkAmount(ExtendedDataEntity dataEntity, String assetNumber, DynamicObject aftDy, String afterField, int rowIndex) {
        BigDecimal afterAmount = aftDy.getBigDecimal(afterField);
        if (afterAmount.compareTo(BigDecimal.ZERO) < 0) {
            EntryType afterEntryType = ENTRY_TYPE_ARR[1];
            DynamicObject depreUse = aftDy.getDynamicObject("aft_depreuse");
            String depreUseName = depreUse.getString("name");
            // The display name is looked up only on failure, so the metadata is read only when a
            // message is built.
            String afterFieldDesc = afterEntryType.getProperty(afterField).getDisplayName().getLocaleValue();
            String errStr = String.format(ResManager.loadKDString("%1$s卡片“%2$s”拆分后卡片第%3$s行，%4$s不能小于0，请检查。", "FaSplitCardBillSubmitValidator_16", "fi-fa-opplugin"),
                    depreUseName, assetNumber, rowIndex, afterFieldDesc);
            addErrorMessage(dataEntity, errStr);
        }
    }

    /**
     * 资产拆分前校验当前期间是否存在禁用的业务
     */
    private void checkDisableBiz(ExtendedDataEntity dataEntity) {
        // Runs four independent lookups of blocking business for the header card. Each returns a
        // fragment or null, and all non-empty fragments are combined into one message.
        DynamicObject splitBill = dataEntity.getDataEntity();
        String errStr = null;
        // Collects the fragments in a fixed order: workload, clearing, change, depreciation
        // adjustment.
        List<String> errList = new ArrayList<>();
        DynamicObject realDy = splitBill.getDynamicObject("split_realcard");
        long realCardId = realDy.getLong("id");
        long orgId = splitBill.getLong(Fa.id("org"));
        // The asset book supplies the org, period dates, current period and period type that the
        // clearing, change and adjustment checks filter by.
        DynamicObject assetBookDy = FaBizUtils.getAsstBookByOrg(orgId);
        // 工作量维护单
        String workloadErrStr = checkWorkloadBiz(realCardId,splitBill);
        if (!StringUtils.isEmpty(workloadErrStr)) {
            errList.add(workloadErrStr);
        }
        // 清理单
        String clearErrStr = checkClearBiz(realCardId, assetBookDy);
        if (!StringUtils.isEmpty(clearErrStr)) {
            errList.add(clearErrStr);
        }
        // 变更单
        String changeErrStr = checkChangeBiz(realCardId, assetBookDy, splitBill);
        if (!StringUtils.isEmpty(changeErrStr)) {
            errList.add(changeErrStr);
        }
        // 折旧调整单
        String depAdjustErrStr = checkDepAdjustBiz(realCardId, assetBookDy);
        if (!StringUtils.isEmpty(depAdjustErrStr)) {
            errList.add(depAdjustErrStr);
        }
        // When no fragment was collected, errStr stays null and nothing is added.
        if (!errList.isEmpty()) {
            String formatStr = ResManager.loadKDString("卡片“%1$s”当期存在业务（%2$s），不支持卡片拆分。", "FaSplitCardBillSubmitValidator_17", "fi-fa-opplugin");
            // The fragments are joined with commas into one sentence, for example a clearing
            // fragment and a change fragment side by side.
            errStr = String.format(formatStr, realDy.getString("number"), String.join(",", errList));
        }
        if (!StringUtils.isEmpty(errStr)) {
            addErrorMessage(dataEntity, errStr);
        }
    }

    /**
     * 在所选拆分期间存在追溯调整或未来适用（即变更业务日期不在所选拆分期间内）的变更，则不允许拆分卡片。
     *
     * @param splitBill 卡片拆分单
     * @param realCardId 卡片ID
     * @return 错误信息
     */
    private String checkChangeBillDoIsAdjustDepre(DynamicObject splitBill, long realCardId) {
        // When the bill has no split period, the organization's main-book current period is used
        // instead.
        DynamicObject splitPeriod = splitBill.getDynamicObject("splitperiod");
        Long orgId = splitBill.getLong(Fa.dot("org", "id"));
        if (Objects.isNull(splitPeriod)) {
            // 未选择期间，取核算组织的当前期间
            DynamicObject mainBookByOrg = FaUtils.getMainBookDyByOrg(orgId);
            splitPeriod = mainBookByOrg.getDynamicObject("curperiod");
        }
        // The period is reloaded by its primary key so that its begindate and enddate are
        // available for the date filter below.
        splitPeriod = PeriodUtil.getPeriodDynById(splitPeriod.getPkValue());
        // 变更项为系统初始化折旧信息
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter billStatusFilter = new QFilter("billstatus", "=", BillStatus.C.name());
        QFilter realFilter = new QFilter(Fa.dot("fieldentry", "realcard1"), "=", realCardId);
        QFilter fieldFilter = new QFilter(Fa.dot("fieldentry", "field"), "in", FaChangeItem.SYS_INIT_DEPRE_ITEM);
        QFilter isAdjustdepreEqualsTrueQFilter = new QFilter("fieldentry.isadjustdepre1", "=", true);
        String bizDate = Fa.dot("fieldentry", "bizdate1");
        QFilter bizdateQFilter = new QFilter(bizDate, ">", splitPeriod.getDate("enddate")).or(new QFilter(bizDate, "<", splitPeriod.getDate("begindate")));
        QFilter isAdjustdepreEqualsFalseQFilter = new QFilter("fieldentry.isadjustdepre1", "=", false);
        // Matches change rows for this card that either adjust depreciation with a business date
        // outside the split period, or do not adjust depreciation but change one of the
        // system-initial depreciation items. The org and audited-status filters apply as well.
        QFilter filter = realFilter.and(isAdjustdepreEqualsTrueQFilter.and(bizdateQFilter).or(isAdjustdepreEqualsFalseQFilter.and(fieldFilter)));
        DynamicObjectCollection itemDys = QueryServiceHelper.query("fa_change_dept", "billno", new QFilter[]{filter, orgFilter, billStatusFilter});
        String errStr = null;
        if (itemDys != null && !itemDys.isEmpty()) {
            // Bill numbers are de-duplicated through a set, since one bill may match on several
            // rows; the joined order is not defined. The method returns null when nothing matches.
            Set<String> billSet = itemDys.stream().map(dy -> dy.getString("billno")).collect(Collectors.toSet());
            String formatStr = ResManager.loadKDString("变更业务[ %s ] 存在追溯调整的变更或未来适用到过去的变更", "FaSplitCardBillSubmitValidator_24", "fi-fa-opplugin");
            errStr = String.format(formatStr, String.join(",", billSet));
        }
        return errStr;
    }

    /**
     * 存在业务日期在拆分期间下一期间内的变更单，影响下期折旧。
     *
     * @param splitBill 卡片拆分单
     * @param realCardId 卡片ID
     * @return 错误信息
     */
    private String checkChangeBillDoNextPeriodDepBiz(DynamicObject splitBill, long realCardId) {
        // Uses the split period as read, or the main-book current period when none is selected; it
        // does not reload the period as the method above does.
        DynamicObject splitPeriod = splitBill.getDynamicObject("splitperiod");
        Long orgId = splitBill.getLong(Fa.dot("org", "id"));
        if (Objects.isNull(splitPeriod)) {
            // 未选择期间，取核算组织的当前期间
            DynamicObject mainBookByOrg = FaUtils.getMainBookDyByOrg(orgId);
            splitPeriod = mainBookByOrg.getDynamicObject("curperiod");
        }
        // 变更项为系统初始化折旧信息
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter billStatusFilter = new QFilter("billstatus", "=", BillStatus.C.name());
        QFilter realFilter = new QFilter(Fa.dot("fieldentry", "realcard1"), "=", realCardId);
        QFilter fieldFilter = new QFilter(Fa.dot("fieldentry", "field"), "in", FaChangeItem.SYS_INIT_DEPRE_ITEM);
        String errStr = null;
        // Looks up the period after the split period. When there is none, no query runs and null
        // is returned.
        DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriodByDo(splitPeriod, 1);
        if (Objects.nonNull(nextPeriod)) {
            String bizDate = Fa.dot("fieldentry", "bizdate1");
            // Both bounds are inclusive, so a business date on the next period's first or last day
            // matches.
            QFilter largeDateFilter = new QFilter(bizDate, ">=", nextPeriod.getDate("begindate"));
            QFilter lessDateFilter = new QFilter(bizDate, "<=", nextPeriod.getDate("enddate"));
            DynamicObjectCollection itemDys = QueryServiceHelper.query("fa_change_dept", "billno", new QFilter[]{orgFilter, billStatusFilter, largeDateFilter, lessDateFilter, realFilter, fieldFilter});
            if (itemDys != null && !itemDys.isEmpty()) {
                Set<String> billSet = itemDys.stream().map(dy -> dy.getString("billno")).collect(Collectors.toSet());
                String formatStr = ResManager.loadKDString("存在影响下期折旧的变更（变更单：%s）。", "FaSplitCardBillSubmitValidator_27", "fi-fa-opplugin");
                errStr = String.format(formatStr, String.join(",", billSet));
            }
        }
        return errStr;
    }

    /**
     * 校验相同核算组织当期工作量维护单
     */
    private String checkWorkloadBiz(long realCardId, DynamicObject splitBill) {
        // A missing split period reads as id 0 and triggers the fallback below.
        long periodId = splitBill.getLong(Fa.dot("splitperiod", "id"));
        Long orgId = splitBill.getLong(Fa.dot("org", "id"));
        // Without a period, the main-book period that contains the split date is used.
        if (periodId == 0) {
            // 未填写拆分期间
            Date splitDate = splitBill.getDate("splitdate");
            periodId = PeriodUtil.getMainBookBizPeriodPK(orgId, splitDate);
        }
        QFilter[] filters = new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("period", "=", periodId),
                new QFilter("realcard", "=", realCardId)
        };
        // Any workload record for this card in the period counts, whatever its status. The card
        // number is selected, so the set collapses to this one card's number.
        DynamicObjectCollection dynObjCollection = QueryServiceHelper.query("fa_workload", "realcard.number", filters);
        String errStr = null;
        if (Objects.nonNull(dynObjCollection) && !dynObjCollection.isEmpty()) {
            Set<String> billSet = dynObjCollection.stream().map(dy -> dy.getString("realcard.number")).collect(Collectors.toSet());
            String formatStr = ResManager.loadKDString("工作量维护资产编码“%s”", "FaSplitCardBillSubmitValidator_22", "fi-fa-opplugin");
            errStr = String.format(formatStr, String.join(",", billSet));
        }
        return errStr;
    }

    /**
     * 校验相同核算组织当期清理单
     */
    private String checkClearBiz(long realCardId, DynamicObject assetBookDy) {
        // Finds audited clearing bills for the card whose clear date lies within the book's
        // begindate to enddate, both inclusive; null means none.
        String errStr = null;
        QFilter orgFilter = new QFilter("org", "=", assetBookDy.getLong("org"));
        QFilter statusFilter = new QFilter("billstatus", "=", BillStatus.C.name());
        QFilter largeDateFilter = new QFilter("cleardate", ">=", assetBookDy.getDate("begindate"));
        QFilter lessDateFilter = new QFilter("cleardate", "<=", assetBookDy.getDate("enddate"));
        QFilter realFilter = new QFilter(Fa.dot("detail_entry", "realcard"), "=", realCardId);
        // The card is matched through the clearing bill's detail entry, so a bill clearing several
        // cards matches if any row names this one.
        DynamicObjectCollection itemDys = QueryServiceHelper.query("fa_clearbill", "billno", new QFilter[]{orgFilter, statusFilter, largeDateFilter, lessDateFilter, realFilter});
        if (itemDys != null && !itemDys.isEmpty()) {
            Set<String> billSet = itemDys.stream().map(dy -> dy.getString("billno")).collect(Collectors.toSet());
            String formatStr = ResManager.loadKDString("清理单号“%s”", "FaSplitCardBillSubmitValidator_18", "fi-fa-opplugin");
            errStr = String.format(formatStr, String.join(",", billSet));
        }
        return errStr;
    }

    /**
     * 校验相同核算组织当期变更单
     */
    private String checkChangeBiz(long realCardId, DynamicObject assetBookDy, DynamicObject splitBill) {
        // Finds audited change bills for the card that touch system-initial depreciation items,
        // using one of two rules chosen by the bill parameter read below.
        String errStr = null;
        QFilter orgFilter = new QFilter("org", "=", assetBookDy.getLong("org"));
        QFilter statusFilter = new QFilter("billstatus", "=", BillStatus.C.name());
        QFilter realFilter = new QFilter(Fa.dot("fieldentry", "realcard1"), "=", realCardId);
        QFilter fieldFilter = new QFilter(Fa.dot("fieldentry", "field"), "in", FaChangeItem.SYS_INIT_DEPRE_ITEM);
        // When true, only change bills whose change date lies inside the book's begindate to
        // enddate block the split. Otherwise the latest effective date of any matching bill is
        // compared with the split period.
        boolean enableOldVersionSplitBillSubmitCheckChangeBiz = FaBillParamUtils.getBooleanValue(null,null,null,"enableOldVersionSplitBillSubmitCheckChangeBiz");
        if (enableOldVersionSplitBillSubmitCheckChangeBiz) {
            // 旧版校验：变更日期在账簿当前期间内
            QFilter largeDateFilter = new QFilter("changedate", ">=", assetBookDy.getDate("begindate"));
            QFilter lessDateFilter = new QFilter("changedate", "<=", assetBookDy.getDate("enddate"));
            DynamicObjectCollection itemDys = QueryServiceHelper.query("fa_change_dept", "billno", new QFilter[]{orgFilter, statusFilter, largeDateFilter, lessDateFilter, realFilter, fieldFilter});
            if (itemDys != null && !itemDys.isEmpty()) {
                Set<String> billSet = itemDys.stream().map(dy -> dy.getString("billno")).collect(Collectors.toSet());
                String formatStr = ResManager.loadKDString("变更单号“%s”", "FaSplitCardBillSubmitValidator_19", "fi-fa-opplugin");
                errStr = String.format(formatStr, String.join(",", billSet));
            }
        } else {
            // 取发生日期最晚的变更单，其所在期间不早于拆分期间则不允许拆分
            String selectFields = Fa.comma("billno", "changedate", Fa.dot("fieldentry", "bizdate1"), Fa.dot("fieldentry", "isadjustdepre1"));
            // Without a date filter, every audited matching change row for the card is read, and
            // the latest one is picked in the loop.
            DynamicObjectCollection itemDys = QueryServiceHelper.query("fa_change_dept", selectFields,
                    new QFilter[]{orgFilter, statusFilter, realFilter, fieldFilter});
            String finalBillNo = null;
            Date finalMaxDate = null;
            if (itemDys != null && !itemDys.isEmpty()) {
                // Each row yields an effective date. For depreciation-adjusting changes it is the
                // later of business date and change date; otherwise it is the change date alone.
                // The row with the strictly latest date wins, and ties keep the first seen.
                for (DynamicObject dyObj : itemDys) {
                    Date bizDate = dyObj.getDate(Fa.dot("fieldentry", "bizdate1"));
                    Date changeDate = dyObj.getDate("changedate");
                    // Rows with neither date cannot be placed in time and are skipped.
                    if (Objects.isNull(bizDate) && Objects.isNull(changeDate)) {
                        continue;
                    }
                    boolean isAdjustDepre = dyObj.getBoolean(Fa.dot("fieldentry", "isadjustdepre1"));
                    // For non-adjusting changes the business date is ignored. If the change date
                    // is also null, getMaxDate returns null and the row is skipped below.
                    if (!isAdjustDepre) {
                        bizDate = changeDate;
                    }
                    // For example, change date March 10 and business date January 5 on an
                    // adjusting change give March 10.
                    Date maxDate = getMaxDate(bizDate, changeDate);
                    if (Objects.isNull(maxDate)) {
                        continue;
                    }
                    // The first dated row seeds the running maximum.
                    if (Objects.isNull(finalMaxDate)) {
                        finalMaxDate = maxDate;
                        finalBillNo = dyObj.getString("billno");
                        continue;
                    }
                    if (maxDate.compareTo(finalMaxDate) > 0) {
                        finalMaxDate = maxDate;
                        finalBillNo = dyObj.getString("billno");
                    }
                }
            }
            // When no row has a usable date, errStr stays null and the card is not blocked by this
            // rule.
            if (Objects.nonNull(finalBillNo) && Objects.nonNull(finalMaxDate)) {
                long periodType = assetBookDy.getLong("periodtype");
                DynamicObject splitPeriod = splitBill.getDynamicObject("splitperiod");
                Long orgId = splitBill.getLong(Fa.dot("org", "id"));
                if (Objects.isNull(splitPeriod)) {
                    // 未选择期间，取核算组织的当前期间
                    DynamicObject mainBookByOrg = FaUtils.getMainBookDyByOrg(orgId);
                    splitPeriod = mainBookByOrg.getDynamicObject("curperiod");
                }
                long splitPeriodId = (Long) splitPeriod.getPkValue();
                // Maps the latest date to a period of the book's period type. The card is blocked
                // when that period's id is not less than the split period's id.
                DynamicObject finalMaxDatePeriod = FaOpQueryUtils.getPeriodByDate(finalMaxDate, periodType);
                // For example, a latest change dated in the split period or after it produces the
                // change-bill fragment with that single bill number.
                if (finalMaxDatePeriod.getLong("id") >= splitPeriodId) {
                    String formatStr = ResManager.loadKDString("变更单号“%s”", "FaSplitCardBillSubmitValidator_19", "fi-fa-opplugin");
                    errStr = String.format(formatStr, finalBillNo);
                }
            }
        }
        return errStr;
    }

    /**
     * Returns the change date when the business date is null; otherwise it returns the later of
     * the two, with a tie giving the change date. When the business date is non-null, the change
     * date must be non-null.
     */
    private Date getMaxDate(Date bizDate, Date changeDate) {
        if (bizDate == null) {
            return changeDate;
        }
        if (changeDate.compareTo(bizDate) >= 0) {
            return changeDate;
        }
        return bizDate;
    }

    /**
     * 校验相同核算组织当期折旧调整单
     */
    private String checkDepAdjustBiz(long realCardId, DynamicObject assetBookDy) {
        // Finds audited depreciation adjustment bills of the book's current period whose entries
        // reference this card.
        String errStr = null;
        QFilter orgFilter = new QFilter("org", "=", assetBookDy.getLong("org"));
        QFilter statusFilter = new QFilter("billstatus", "=", BillStatus.C.name());
        QFilter periodFilter = new QFilter("period", "=", assetBookDy.getLong("curperiod"));
        // The card id is compared with the entry card's masterid rather than its own id.
        QFilter cardFilter = new QFilter(Fa.dot("entryentity", "realcard", "masterid"), "=", realCardId);
        DynamicObjectCollection itemDys = QueryServiceHelper.query("fa_depreadjustbill", "billno",
                new QFilter[]{orgFilter, statusFilter, periodFilter, cardFilter});
        if (itemDys != null && !itemDys.isEmpty()) {
            // Duplicate bill numbers from several matching entries collapse through the set, and
            // the joined order is not defined.
            Set<String> billSet = itemDys.stream().map(dy -> dy.getString("billno")).collect(Collectors.toSet());
            String formatStr = ResManager.loadKDString("折旧调整单号“%s”", "FaSplitCardBillSubmitValidator_21", "fi-fa-opplugin");
            errStr = String.format(formatStr, String.join(",", billSet));
        }
        return errStr;
    }
}

/*
 * Validates fixed-asset devalue bills (entity fa_asset_devalue) before save, submit, audit,
 * un-audit and import, and returns localized error messages instead of throwing. Import runs the
 * submit checks, and submit runs the save checks first; each public entry point stops at the first
 * check group that reports anything, and an empty list means the bill passed. Save checks look at
 * the bill's own rows and at related depreciation-adjustment, clear and change bills. Submit adds
 * checks against the enabled asset book, per-row policy and amount limits, and existing
 * depreciation vouchers. Audit and un-audit compare each row's stored value snapshot with the
 * current financial card and re-check vouchers and future real-card business. No state is shared
 * between calls; everything is read from the bill or queried on demand.
 */
package kd.fi.fa.business.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.depreciation.DepreBook;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.enums.assetpolicy.DevaluePolicy;
import kd.fi.fa.business.model.CompFieldsValuesPo;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.CompFieldsValuesUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.FaCurrencyUtil;
import kd.fi.fa.common.util.Tuple;

/**
 * 资产减值校验
 */
public class AssetDeValueValidator {

    /**
     * Used only by validateEntryRow, to log the three figures behind a rejected reversal under the
     * net-worth policy.
     */
    private final static Log logger = LogFactory.getLog(AssetDeValueValidator.class);

    /**
     * 保存前的数据校验
     *
     * @param bill 资产减值单据
     * @param enableSumMutilVoucher 是否启用汇总凭证汇总
     * @return 错误日志
     */
    public static List<String> validateForSave(DynamicObject bill, Boolean enableSumMutilVoucher) {
        // Required fields come first because every later check dereferences org, depreuse,
        // devalueperiod and each row's realcard. A missing one returns here, before those calls
        // could hit null.
        List<String> errorInfo = validateMustInput(bill);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        DynamicObjectCollection entry = bill.getDynamicObjectCollection("changebillentry");
        int entrySize = entry.size();
        // Every later check loops over the rows, so an empty entry would pass all of them. It has
        // to be rejected explicitly.
        if (entrySize == 0) {
            errorInfo.add(ResManager.loadKDString("\u51cf\u503c\u660e\u7ec6\u4e0d\u80fd\u4e3a\u7a7a\u3002", "AssetDeValueValidator_0", "fi-fa-business", new Object[0]));
            return errorInfo;
        }

        // 批量录入资产明细的实物卡片编码有重复校验
        errorInfo = validateRealCardNumberRepeat(bill);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        // 当期有实物变更追溯业务，则不允许制单
        errorInfo = validateChangeBusiness(bill);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        // 同一期间同一账簿下同一资产只能有一张减值单
        errorInfo = validateAssetUniqueness(bill);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }
        // 折旧调整单及折旧调整后的清理业务校验
        errorInfo = validateClearBusinessAndDevalueBizDate(bill);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        // 未来实物变更的校验和提示
        String fuGenVouErrorInfo = validateFutureRealChange(bill);
        if (fuGenVouErrorInfo != null){
            errorInfo.add(fuGenVouErrorInfo);
        }
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }
        // Success is an immutable empty list, so callers must not add messages to the returned
        // value.
        return Collections.emptyList();
    }

    /**
     * 批量录入资产明细的实物卡片编码有重复校验
     *
     * @param bill 资产减值单据数据包
     * @return 错误信息
     */
    private static List<String> validateRealCardNumberRepeat(DynamicObject bill) {
        // Rows are numbered from 1 in messages. The first occurrence of a number passes and every
        // later duplicate is reported; for example, numbers A, B, A produce one error, for row 3.
        List<String> errorInfo = new ArrayList<>();
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("changebillentry");
        Set<String> realCardNumbers = new HashSet<>(entry.size());
        // 批量录入资产明细的实物卡片编码有重复校验
        int rowIndex = 0;
        for (DynamicObject row : entry) {
            DynamicObject realCard = row.getDynamicObject("realcard");
            // Duplicates are detected by card number, not by card id.
            String realCardNumber = realCard.getString("number");

            // Set.add returns false when the number was already seen, which marks this row as a
            // repeat.
            boolean addRes = realCardNumbers.add(realCardNumber);
            if (!addRes) {
                errorInfo.add(String.format(
                        ResManager.loadKDString("\u51cf\u503c\u660e\u7ec6\u7b2c%s\u884c\uff1a\u8d44\u4ea7\u7f16\u7801\u91cd\u590d\u3002", "AssetDeValueValidator_1", "fi-fa-business", new Object[0]),
                        rowIndex + 1));
            }
            rowIndex++;
        }
        return errorInfo;
    }

    /**
     * 当期存在折旧调整单的卡片只能做影响下期的减值；
     * 当期存在折旧调整后的清理业务的卡片不允许减值
     */
    private static List<String> validateClearBusinessAndDevalueBizDate(DynamicObject bill) {
        // The two queries below are independent, so the result can hold one message from each.
        List<String> errorInfo = new ArrayList<>();
        Object orgId = bill.getDynamicObject("org").getPkValue();
        Object depreUseId = bill.getDynamicObject("depreuse").getPkValue();
        DynamicObject devaluePeriod = bill.getDynamicObject("devalueperiod");
        Object devaluePeriodId = devaluePeriod.getPkValue();
        DynamicObjectCollection devalueEntry = bill.getDynamicObjectCollection("changebillentry");
        // The set removes duplicate card ids before they are used in the "in" filters of both
        // queries.
        Set<Long> realCardIds = devalueEntry.stream().map(v -> v.getLong(Fa.id("realcard"))).collect(Collectors.toSet());
        // 查询实物卡片当期是否存在折旧调整单
        DynamicObjectCollection depreAdjustCardIds = QueryServiceHelper.query("fa_depreadjustbill", Fa.dot("entryentity", "realcard"),
                new QFilter[]{
                        new QFilter("org", "=", orgId),
                        new QFilter("depreuse", "=", depreUseId),
                        new QFilter("period", "=", devaluePeriodId),
                        new QFilter(Fa.dot("entryentity", "realcard"), "in", realCardIds)});
        // These are the cards that appear on a depreciation-adjustment bill with the same org,
        // depreciation use and period as this bill.
        Set<Long> hasDepreAdjustIds = depreAdjustCardIds.stream().map(v -> v.getLong(Fa.dot("entryentity", "realcard"))).collect(Collectors.toSet());
        if (!hasDepreAdjustIds.isEmpty()) {
            // 存在折旧调整单时，业务日期不晚于期间结束日期的减值不合法
            Date endDate = devaluePeriod.getDate("enddate");
            StringBuilder sb = new StringBuilder();
            for (DynamicObject entry : devalueEntry) {
                long cardId = entry.getLong(Fa.id("realcard"));
                if (hasDepreAdjustIds.contains(cardId)) {
                    Date bizDate = entry.getDate("bizdate");
                    if (bizDate.compareTo(endDate) <= 0) {
                        String cardNumber = entry.getDynamicObject("realcard").getString("number");
                        // Each number is prefixed with a one-character separator; substring(1)
                        // below drops the leading one, so the message lists the numbers without a
                        // leading separator.
                        sb.append("\u3001").append(cardNumber);
                    }
                }
            }
            String cardNumbers = sb.toString();
            if (!cardNumbers.isEmpty()) {
                errorInfo.add(String.format(ResManager.loadKDString("\u5361\u7247\u7f16\u7801\u201c%s\u201d\u5f53\u671f\u5b58\u5728\u6298\u65e7\u8c03\u6574\u5355\uff0c\u53ea\u80fd\u505a\u5f71\u54cd\u4e0b\u671f\u7684\u51cf\u503c\u5355\u3002", "AssetDeValueValidator_2",
                        "fi-fa-business", new Object[0]), cardNumbers.substring(1)));
            }
        }
        // 当期存在折旧调整后的清理业务时不允许减值
        DynamicObjectCollection depreAdjustClearRealCardIds = QueryServiceHelper.query("fa_clearbill",
                Fa.dot("detail_entry", "realcardmasterid"), new QFilter[]{
                        new QFilter("org", "=", orgId),
                        new QFilter("clearperiod", "=", devaluePeriodId),
                        new QFilter(Fa.dot("detail_entry", "depreuse"), "=", depreUseId),
                        new QFilter(Fa.dot("detail_entry", "realcardmasterid"), "in", realCardIds),
                        new QFilter(Fa.dot("detail_entry", "isadjustdepre"), "=", true)});
        // These are cards on clear bills of the same org and period that are flagged
        // isadjustdepre. Here depreuse is filtered on the clear bill's detail rows, not on its
        // header.
        Set<Long> hasAdjustClearCardIds = depreAdjustClearRealCardIds.stream().map(v -> v.getLong(Fa.dot("detail_entry", "realcardmasterid")))
                .collect(Collectors.toSet());
        if (!hasAdjustClearCardIds.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (DynamicObject entry : devalueEntry) {
                long cardId = entry.getLong(Fa.id("realcard"));
                // Unlike the adjustment-bill case, a matching card is rejected whatever its
                // business date.
                if (hasAdjustClearCardIds.contains(cardId)) {
                    String cardNumber = entry.getDynamicObject("realcard").getString("number");
                    sb.append("\u3001").append(cardNumber);
                }
            }
            String cardNumbers = sb.toString();
            if (!cardNumbers.isEmpty()) {
                errorInfo.add(String.format(ResManager.loadKDString("\u5361\u7247\u7f16\u7801\u3010%s\u3011\u5f53\u671f\u5b58\u5728\u6298\u65e7\u8c03\u6574\u540e\u7684\u6e05\u7406\u4e1a\u52a1\uff0c\u4e0d\u5141\u8bb8\u505a\u51cf\u503c\u3002", "AssetDeValueValidator_3",
                        "fi-fa-business", new Object[0]), cardNumbers.substring(1)));
            }
        }
        return errorInfo;
    }

    /**
     * 当期有实物变更追溯业务，则不允许制单
     *
     * @param bill 资产减值单据数据包
     * @return 错误信息
     */
    private static List<String> validateChangeBusiness(DynamicObject bill) {
        // Cards are matched by number here, because the change-bill query filters and returns card
        // numbers.
        List<String> errorInfo = new ArrayList<>();
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("changebillentry");
        Set<String> cardNumberSet = new HashSet<>(entry.size());
        for (DynamicObject cardEntry : entry) {
            DynamicObject realCard = cardEntry.getDynamicObject("realcard");
            String number = realCard.getString("number");
            cardNumberSet.add(number);
        }
        DynamicObject bizPeriod = bill.getDynamicObject("devalueperiod");
        Date beginDate = bizPeriod.getDate("begindate");
        Date endDate = bizPeriod.getDate("enddate");
        // Change bills for these card numbers and this bill's depreciation use, with a change date
        // inside the period (both ends inclusive) and isadjustdepre false. The alias "cardnumber"
        // lets each result row be read back by that name.
        DynamicObjectCollection changeBillCards = QueryServiceHelper.query("fa_change_dept",
                "billno, realentry.realcard.number cardnumber", new QFilter[]{
                        new QFilter("realentry.finentry.isadjustdepre", "=", false),
                        new QFilter("realentry.realcard.number", "in", cardNumberSet),
                        new QFilter("realentry.finentry.depreuse.id", "=", bill.getLong("depreuse_id")),
                        new QFilter("changedate", ">=", beginDate), new QFilter("changedate", "<=", endDate)});

        for (DynamicObject changeCard : changeBillCards) {
            String cardNumber = changeCard.getString("cardnumber");
            // One message is added per returned row, so a card that appears on several change
            // bills is reported several times.
            if (cardNumberSet.contains(cardNumber)) {
                errorInfo.add(String.format(ResManager.loadKDString("\u5361\u7247\u201c%s\u201d\u5f53\u671f\u5b58\u5728\u8ffd\u6eaf\u8c03\u6574\u53d8\u66f4\u4e1a\u52a1\uff0c\u4e0d\u80fd\u8fdb\u884c\u51cf\u503c\u4e1a\u52a1\u3002", "AssetDeValueValidator_4",
                        "fi-fa-business", new Object[0]), cardNumber));
            }
        }
        return errorInfo;
    }

    /**
     * 提交前的数据校验
     *
     * @param bill 资产减值单据
     * @param enableSumMutilVoucher 是否启用汇总凭证汇总
     * @return 错误日志
     */
    public static List<String> validateForSubmit(DynamicObject bill, Boolean enableSumMutilVoucher) {
        // The book is looked up only after the save checks pass, so org and depreuse are present.
        List<String> errorInfo = validateForSave(bill, enableSumMutilVoucher);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        // A fresh mutable list is needed because validateForSave returns an immutable empty list
        // on success, and messages are added to this list further down.
        errorInfo = new ArrayList<>(4);
        // Null when the org and depreciation use have no asset book in status C; that case is
        // reported and ends validation.
        DynamicObject assetBook = queryAssetBook(bill);
        if (assetBook == null) {
            errorInfo.add(ResManager.loadKDString("\u8d44\u4ea7\u8d26\u7c3f\u672a\u542f\u7528\u3002", "AssetDeValueValidator_36", "fi-fa-business", new Object[0]));
            return errorInfo;

        }
        DynamicObject deValuePeriod = bill.getDynamicObject("devalueperiod");
        long mxClosePeriodId = assetBook.getLong(Fa.id("mxcloseperiod"));
        // Period ids are compared as ordered numbers. With mxcloseperiod 5, a devalue period 5 is
        // rejected as already closed, while period 6 passes.
        if (mxClosePeriodId >= deValuePeriod.getLong("id")) {
            errorInfo.add(ResManager.loadKDString("\u8d26\u7c3f\u5f53\u524d\u671f\u95f4\u5df2\u5173\u8d26\uff0c\u4e0d\u5141\u8bb8\u65b0\u589e\u5df2\u5173\u8d26\u671f\u95f4\u7684\u4e1a\u52a1\u3002", "FaBizCommomTis_1", "fi-fa-business", new Object[0]));
            return errorInfo;
        }
        // Per-row checks: card status, financial-card presence, devalue policy and the maximum
        // amount, including the prediction for rows that take effect next period.
        errorInfo = validateEntry(assetBook, bill);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        errorInfo = validateAssetUniqueness(bill);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        String msg = null;
        boolean include;
        // The flag and the message are chosen together, so the text matches whichever period range
        // FaDepreUtil.hasVoucher is asked to check.
        if (enableSumMutilVoucher) {
            include = false;
            msg = ResManager.loadKDString("\u540e\u7eed\u671f\u95f4\u6298\u65e7\u6c47\u603b\u5df2\u751f\u6210\u51ed\u8bc1\uff0c\u64cd\u4f5c\u5931\u8d25\u3002", "AssetDeValueValidator_5", "fi-fa-business", new Object[0]);
        } else {
            include = true;
            msg = ResManager.loadKDString("\u5f53\u671f\u6216\u540e\u7eed\u671f\u95f4\u6298\u65e7\u6c47\u603b\u5df2\u751f\u6210\u51ed\u8bc1\uff0c\u64cd\u4f5c\u5931\u8d25\u3002", "AssetDeValueValidator_6", "fi-fa-business", new Object[0]);
        }
        if (FaDepreUtil.hasVoucher(bill.getDynamicObject("org").getLong("id"), bill.getDynamicObject("depreuse").getLong("id"),
                bill.getDynamicObject("devalueperiod").getLong("id"), include)) {
            errorInfo.add(msg);
        }

        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        return Collections.emptyList();
    }

    /**
     * 审核前数据校验
     *
     * @param bill 资产减值单据
     * @param enableSumMutilVoucher 是否启用汇总凭证汇总
     * @return 错误日志
     */
    public static List<String> validateForAudit(DynamicObject bill, Boolean enableSumMutilVoucher) {
        // Audit does not rerun the save or submit checks; it starts with the book lookup and the
        // closed-period test.
        DynamicObject assetBook = queryAssetBook(bill);
        if (assetBook == null) {
            return Collections.singletonList(ResManager.loadKDString("\u8d44\u4ea7\u8d26\u7c3f\u672a\u542f\u7528\u3002", "AssetDeValueValidator_36", "fi-fa-business", new Object[0]));
        }
        DynamicObject deValuePeriod = bill.getDynamicObject("devalueperiod");
        long mxClosePeriodId = assetBook.getLong(Fa.id("mxcloseperiod"));
        if (mxClosePeriodId >= deValuePeriod.getLong("id")) {
            return Collections
                    .singletonList(ResManager.loadKDString("\u8d26\u7c3f\u5f53\u524d\u671f\u95f4\u5df2\u5173\u8d26\uff0c\u4e0d\u5141\u8bb8\u65b0\u589e\u5df2\u5173\u8d26\u671f\u95f4\u7684\u4e1a\u52a1\u3002", "FaBizCommomTis_1", "fi-fa-business", new Object[0]));
        }

        // Rejects rows whose financial card changed since the bill captured its snapshot, for
        // example through another business between save and audit.
        List<String> errorInfo = compareFieldValuesForAudit(bill);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        // 生成凭证校验
        String msg = null;
        boolean include;
        if (enableSumMutilVoucher) {
            include = false;
            msg = ResManager.loadKDString("\u540e\u7eed\u671f\u95f4\u6298\u65e7\u6c47\u603b\u5df2\u751f\u6210\u51ed\u8bc1\uff0c\u64cd\u4f5c\u5931\u8d25\u3002", "AssetDeValueValidator_5", "fi-fa-business", new Object[0]);
        } else {
            include = true;
            msg = ResManager.loadKDString("\u5f53\u671f\u6216\u540e\u7eed\u671f\u95f4\u6298\u65e7\u6c47\u603b\u5df2\u751f\u6210\u51ed\u8bc1\uff0c\u64cd\u4f5c\u5931\u8d25\u3002", "AssetDeValueValidator_6", "fi-fa-business", new Object[0]);
        }
        if (FaDepreUtil.hasVoucher(bill.getDynamicObject("org").getLong("id"), bill.getDynamicObject("depreuse").getLong("id"),
                bill.getDynamicObject("devalueperiod").getLong("id"), include)) {
            errorInfo.add(msg);
        }

        // This runs after the voucher check without returning in between, so a voucher message and
        // a future-business message can both be returned together.
        String fuGenVouErrorInfo = validateFutureRealChange(bill);
        if (fuGenVouErrorInfo != null){
            errorInfo.add(fuGenVouErrorInfo);
        }

        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }
        return Collections.emptyList();
    }

    /**
     * 反审核前的数据校验：不允许存在后续业务引用、期间需为当期、卡片需为就绪状态、卡片数据需一致
     *
     * @param bill 资产减值单据
     * @param enableSumMutilVoucher 是否启用汇总凭证汇总
     * @return 错误日志
     */
    public static List<String> validateForUnAudit(DynamicObject bill, Boolean enableSumMutilVoucher) {
        // Card ids are collected as plain objects because FutureBizChecker takes a Set<Object>.
        List<DynamicObject> realCards = bill.getDynamicObjectCollection("changebillentry").stream().map(v -> v.getDynamicObject("realcard"))
                .collect(Collectors.toList());
        Set<Object> realCardIds = realCards.stream().map(v -> v.get("id")).collect(Collectors.toSet());

        // 关联单据校验
        Object orgId = bill.getLong("org.id");
        // Unlike checkFutureBiz, this passes the bill's own primary key and its audit date, and
        // calls checkWhenun instead of check.
        Optional<String> checkResult =
                new FutureBizChecker(bill.getPkValue(), orgId, realCardIds, bill.getDate("auditdate"), BusyTypeDetailEnum.FIN_CHG,
                        bill.getLong("depreuse.id")).checkWhenun();
        if (checkResult.isPresent()) {
            List<String> resultList = new ArrayList<>(1);
            String result = String.format(ResManager.loadKDString("\u51cf\u503c\u5355\u7684\u5361\u7247\u5b58\u5728\u540e\u7eed\u4e1a\u52a1\u5f15\u7528\uff0c\u4e0d\u5141\u8bb8\u64cd\u4f5c\uff1a%s\u3002", "AssetDeValueValidator_7", "fi-fa-business", new Object[0]),
                    checkResult.get());
            resultList.add(result);
            return resultList;
        }

        // 反审核期间校验
        List<String> errorInfo = validatePeriodConsistency(bill);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        // 卡片业务完成状态校验
        errorInfo = validateCardBizFinish(bill);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        // 反审核数据一致性校验
        errorInfo = compareFieldValuesForUnAudit(bill);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }

        // 生成凭证校验
        String msg = null;
        boolean include;

        if (enableSumMutilVoucher) {
            include = false;
            msg = ResManager.loadKDString("\u540e\u7eed\u671f\u95f4\u6298\u65e7\u6c47\u603b\u5df2\u751f\u6210\u51ed\u8bc1\uff0c\u64cd\u4f5c\u5931\u8d25\u3002", "AssetDeValueValidator_5", "fi-fa-business", new Object[0]);
        } else {
            include = true;
            msg = ResManager.loadKDString("\u5f53\u671f\u6216\u540e\u7eed\u671f\u95f4\u6298\u65e7\u6c47\u603b\u5df2\u751f\u6210\u51ed\u8bc1\uff0c\u64cd\u4f5c\u5931\u8d25\u3002", "AssetDeValueValidator_6", "fi-fa-business", new Object[0]);
        }
        if (FaDepreUtil.hasVoucher(bill.getDynamicObject("org").getLong("id"), bill.getDynamicObject("depreuse").getLong("id"),
                bill.getDynamicObject("devalueperiod").getLong("id"), include)) {
            errorInfo.add(msg);
        }

        String fuGenVouErrorInfo = validateFutureRealChange(bill);
        if (fuGenVouErrorInfo != null){
            errorInfo.add(fuGenVouErrorInfo);
        }
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }
        return Collections.emptyList();
    }

    /**
     * 引入时的校验，与提交前的校验一致
     *
     * @param bill 资产减值单据
     * @param enableSumMutilVoucher 是否启用汇总凭证汇总
     * @return 错误日志
     */
    public static List<String> validateForImport(DynamicObject bill, Boolean enableSumMutilVoucher) {
        // Import applies exactly the submit rules, which include the save rules.
        List<String> errorInfo = validateForSubmit(bill, enableSumMutilVoucher);
        if (!errorInfo.isEmpty()) {
            return errorInfo;
        }
        return Collections.emptyList();
    }

    /**
     * 表单必录项校验
     *
     * @param bill 资产减值单据数据包
     * @return 错误信息
     */
    private static List<String> validateMustInput(DynamicObject bill) {
        // Unlike the callers, this collects every missing field instead of stopping at the first.
        List<String> errorInfo = new ArrayList<>();
        DynamicObject org = bill.getDynamicObject("org");
        if (org == null) {
            errorInfo.add(ResManager.loadKDString("\u6838\u7b97\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a\u3002", "AssetDeValueValidator_8", "fi-fa-business", new Object[0]));
        }
        DynamicObject depreUse = bill.getDynamicObject("depreuse");
        if (depreUse == null) {
            errorInfo.add(ResManager.loadKDString("\u6298\u65e7\u7528\u9014\u4e0d\u80fd\u4e3a\u7a7a\u3002", "AssetDeValueValidator_9", "fi-fa-business", new Object[0]));
        }
        DynamicObject deValuePeriod = bill.getDynamicObject("devalueperiod");
        if (deValuePeriod == null) {
            errorInfo.add(ResManager.loadKDString("\u83b7\u53d6\u51cf\u503c\u671f\u95f4\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u8d44\u4ea7\u8d26\u7c3f\u662f\u5426\u542f\u7528\u3001\u662f\u5426\u7ef4\u62a4\u5f53\u524d\u671f\u95f4\u3002",
                    "AssetDeValueValidator_10", "fi-fa-business", new Object[0]));
        }
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("changebillentry");
        for (int i = 0; i < entry.size(); i++) {
            int seq = i + 1;
            DynamicObject row = entry.get(i);
            DynamicObject realCard = row.getDynamicObject("realcard");
            // A missing card is reported with its 1-based row number, and later checks are skipped
            // because validateForSave returns on any message.
            if (realCard == null) {
                errorInfo.add(String.format(ResManager.loadKDString("\u51cf\u503c\u660e\u7ec6\u7b2c%s\u884c\uff1a\u8d44\u4ea7\u7f16\u7801\u4e0d\u80fd\u4e3a\u7a7a\u3002", "AssetDeValueValidator_11",
                        "fi-fa-business", new Object[0]), seq));
            }
        }
        return errorInfo;
    }

    /**
     * 同一期间同一账簿下同一资产只能有一张减值单
     *
     * @param bill 资产减值单据数据包
     * @return 错误信息
     */
    private static List<String> validateAssetUniqueness(DynamicObject bill) {
        // Every row's card must be free of any other devalue bill for the same org, depreciation
        // use and period.
        List<String> errorInfo = new ArrayList<>();
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject depreUse = bill.getDynamicObject("depreuse");
        DynamicObject deValuePeriod = bill.getDynamicObject("devalueperiod");
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("changebillentry");
        List<DynamicObject> realCards = entry.stream().map(v -> v.getDynamicObject("realcard")).collect(Collectors.toList());
        List<Long> realCardIds = realCards.stream().map(v -> v.getLong("id")).distinct().collect(Collectors.toList());
        // The "id !=" filter excludes this bill itself, so re-saving an existing bill does not
        // conflict with its own rows.
        QFilter[] filters =
                new QFilter[]{new QFilter("org", "=", org.getPkValue()), new QFilter("depreuse", "=", depreUse.getPkValue()),
                        new QFilter("devalueperiod", "=", deValuePeriod.getPkValue()), new QFilter("id", "!=", bill.getPkValue()),
                        new QFilter(Fa.dot("changebillentry", "realcard"), "in", realCardIds)};
        DynamicObjectCollection deValueCard = QueryServiceHelper.query("fa_asset_devalue", "changebillentry.realcard", filters);
        List<Long> exists = deValueCard.stream().map(v -> v.getLong("changebillentry.realcard")).distinct().collect(Collectors.toList());
        if (!exists.isEmpty()) {
            // seq counts the distinct card ids in order of first appearance; it is the position
            // number placed in the message.
            int seq = 1;
            for (Long realCardId : realCardIds) {
                if (exists.contains(realCardId)) {
                    errorInfo.add(String.format(
                            ResManager.loadKDString("\u51cf\u503c\u660e\u7ec6\u7b2c%s\u884c\u5df2\u5b58\u5728\u540c\u4e00\u671f\u95f4\u5176\u4ed6\u51cf\u503c\u5355\u3002", "AssetDeValueValidator_12", "fi-fa-business", new Object[0]),
                            seq));
                }
                seq++;
            }
        }
        return errorInfo;
    }

    /**
     * 单据明细表合法性验证，验证数据包括：减值金额、账簿信息。
     *
     * @param assetBook 资产账簿数据包
     * @param bill 资产减值单据数据包
     * @return 错误信息
     */
    private static List<String> validateEntry(DynamicObject assetBook, DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>(5);
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("changebillentry");
        // Cards with later business produce one combined message. They are then skipped in the
        // per-row amount checks, so they are not reported twice.
        Tuple<String, Set<Object>> checkFutureResult = checkFutureBiz(bill);
        // The raw empty set stands in when no card has later business, so the contains calls below
        // need no null check.
        Set<Object> hasFutureBizCardIds = Collections.EMPTY_SET;
        if (checkFutureResult != null) {
            errorInfo.add(String.format(ResManager.loadKDString("\u5b9e\u7269\u5361\u7247\u5b58\u5728\u540e\u7eed\u4e1a\u52a1\uff1a%s", "AssetDeValueValidator_13",
                    "fi-fa-business", new Object[0]), checkFutureResult.item1));
            hasFutureBizCardIds = checkFutureResult.item2;
        }

        DynamicObject devaluePeriod = bill.getDynamicObject("devalueperiod");
        Set<String> needPredictCards = new HashSet<>(entry.size());
        for (int i = 0; i < entry.size(); i++) {
            int seq = i + 1;
            DynamicObject row = entry.get(i);
            DynamicObject realCard = row.getDynamicObject("realcard");
            String bizStatus = realCard.getString("bizstatus");
            // A bill loaded from the database skips the READY status test. This flag is the same
            // for every row.
            boolean fromDatabase = bill.getDataEntityState().getFromDatabase();
            if (!"READY".equals(bizStatus) && !fromDatabase) {
                errorInfo.add(String.format(ResManager.loadKDString("\u51cf\u503c\u660e\u7ec6\u7b2c%s\u884c\uff1a\u5361\u7247\u4e3a\u975e\u5c31\u7eea\u72b6\u6001\u3002", "AssetDeValueValidator_14",
                        "fi-fa-business", new Object[0]), seq));
                // A card that is not ready gets no further checks, because its financial data may
                // be mid-change.
                continue;
            }
            DynamicObject finCard = row.getDynamicObject("fincard");
            if (finCard == null) {
                errorInfo.add(String.format(
                        ResManager.loadKDString("\u51cf\u503c\u660e\u7ec6\u7b2c%s\u884c\uff1a\u8d22\u52a1\u5361\u7247\u6570\u636e\u5df2\u53d1\u751f\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u5236\u5355\u3002", "AssetDeValueValidator_16", "fi-fa-business", new Object[0]),
                        seq));
            } else {
                if (hasFutureBizCardIds.contains(realCard.getPkValue())) {
                    continue;
                }
                // validateEntryRow applies the policy checks to every row. It applies the
                // net-amount limit only to rows that affect the current period; next-period rows
                // are checked below.
                List<String> rowErrorInfo = validateEntryRow(seq, row, assetBook, devaluePeriod);
                if (!rowErrorInfo.isEmpty()) {
                    errorInfo.addAll(rowErrorInfo);
                }
                // A business date after the period end means the devalue affects the next period.
                // Such cards are collected by number for the depreciation prediction.
                boolean hasInfluenceNext = row.getDate("bizdate").compareTo(devaluePeriod.getDate("enddate")) > 0;
                if (hasInfluenceNext) {
                    needPredictCards.add(realCard.getString("number"));
                }
            }
        }
        // The prediction runs once for all collected cards, using the book's current period, and
        // returns maps keyed by org, depreciation use and period, then by card number.
        if (needPredictCards.size() > 0) {
            // 影响下期的减值按预测的累计折旧计算最大可减值金额
            Map<String, Map<String, Map<String, Object>>> cardPredictData =
                    new DailyDepreImpl(true, "fa_depreadjustbill", assetBook.getLong("org_id")).predictPeriodDepe(
                            assetBook.getLong("org_id"), assetBook.getLong(Fa.id("depreuse")),
                            assetBook.getDynamicObject("curperiod"), false, false, needPredictCards);

            // The key is built as "org_depreuse_curperiod"; for example, org 100, use 2 and period
            // 30 give "100_2_30".
            Map<String, Map<String, Object>> cardMap =
                cardPredictData.get(String.valueOf(assetBook.getLong("org_id")) + "_" + assetBook.getLong(Fa.id("depreuse")) + "_"
                    + assetBook.getLong(Fa.id("curperiod")));
            // When this parameter is true, the predicted pre-residual value is not subtracted from
            // the allowed amount.
            boolean lessNetResidualval = FaBizUtils.getCacheParam("allowNetAmountLessNetResidualval");
            for (int i = 0; i < entry.size(); i++) {
                int seq = i + 1;
                DynamicObject row = entry.get(i);
                DynamicObject realCard = row.getDynamicObject("realcard");
                DynamicObject finCard = row.getDynamicObject("fincard");
                // This is the same skip as in the first pass, so cards with later business get
                // only the combined message.
                if (hasFutureBizCardIds.contains(realCard.getPkValue())) {
                    continue;
                }
                boolean hasInfluenceNext = row.getDate("bizdate").compareTo(devaluePeriod.getDate("enddate")) > 0;
                if (!hasInfluenceNext) {
                    continue;
                }
                Map<String, Object> cardData = cardMap.get(realCard.getString("number"));
                BigDecimal finCardDevalue = finCard.getBigDecimal("decval");
                BigDecimal finCardOriginVal = finCard.getBigDecimal("originalval");
                BigDecimal finCardPreResidualVal = finCard.getBigDecimal("preresidualval");
                BigDecimal entryDevalue = row.getBigDecimal("decval");
                // When the prediction has no entry for this card, the financial card's stored
                // accumulated depreciation is used instead.
                BigDecimal predictaccumdepre = finCard.getBigDecimal("accumdepre");
                if (cardData != null) {
                    predictaccumdepre = (BigDecimal)cardData.get("accumdepre");
                }
                BigDecimal maxDevalue = null;
                if (lessNetResidualval) {
                    // With originalval 10000, predicted accumdepre 3000 and decval 500, the limit
                    // is 6500; with the parameter off and preresidualval 400, it is 6100. An entry
                    // of 6200 passes the first case and fails the second.
                    maxDevalue = finCardOriginVal.subtract(predictaccumdepre).subtract(finCardDevalue);
                } else {
                    maxDevalue = finCardOriginVal.subtract(predictaccumdepre).subtract(finCardDevalue).subtract(finCardPreResidualVal);
                }
                // Only an amount strictly above the limit fails; an amount equal to the limit is
                // accepted.
                if (entryDevalue.compareTo(maxDevalue) > 0) {
                    errorInfo.add(String.format(ResManager.loadKDString("\u51cf\u503c\u660e\u7ec6\u7b2c%1$s\u884c\uff1a\u4e1a\u52a1\u65e5\u671f\u4e3a\u4e0b\u671f\uff0c\u672c\u671f\u53ef\u5f55\u5165\u6700\u5927\u53ef\u51cf\u503c\u91d1\u989d\u4e3a%2$s\u3002", "AssetDeValueValidator_15",
                        "fi-fa-business", new Object[0]), seq, maxDevalue));
                }
            }

        }
        return errorInfo;
    }

    /**
     * 验证单据明细表的一行数据合法性
     *
     * @param seq 明细表 row index
     * @param row 明细表 row data
     * @param assetBook 资产账簿
     * @param devaluePeriod 减值期间
     * @return 错误信息
     */
    private static List<String> validateEntryRow(int seq, DynamicObject row, DynamicObject assetBook, DynamicObject devaluePeriod) {
        List<String> errorInfo = new ArrayList<>();
        DynamicObject realCard = row.getDynamicObject("realcard");
        DynamicObject finCard = row.getDynamicObject("fincard");
        BigDecimal finCardDevalue = finCard.getBigDecimal("decval");
        BigDecimal finCardNetAmount = finCard.getBigDecimal("netamount");
        BigDecimal finCardPreResidualVal = finCard.getBigDecimal("preresidualval");
        BigDecimal monthDepre = finCard.getBigDecimal("monthdepre");
        BigDecimal entryDevalue = row.getBigDecimal("decval");

        DynamicObject baseCurrency = assetBook.getDynamicObject("basecurrency");
        // The devalue policy comes from the book's policy entry for the card's asset category.
        DynamicObject policyEntry = AssetPolicyUtil.getByBookAndCat(assetBook.getPkValue(), realCard.get("assetcat_id"));
        String devaluePolicy = policyEntry.getString("decpolicy");
        // This is computed before the policy branch, so it is also queried for the NOT_DEVALUE
        // case, which returns without using it.
        boolean existHisDevalue = existHisDevalue(realCard.getPkValue(), assetBook.getPkValue(), devaluePeriod.getPkValue());
        if (DevaluePolicy.NOT_DEVALUE.getValue().equals(devaluePolicy)) {// 不允许减值
            errorInfo.add(String.format(
                    ResManager.loadKDString("\u51cf\u503c\u660e\u7ec6\u7b2c%s\u884c\uff1a\u6839\u636e\u51cf\u503c\u653f\u7b56\uff0c\u8be5\u7c7b\u522b\u7684\u5361\u7247\u4e0d\u5141\u8bb8\u51cf\u503c\u3002", "AssetDeValueValidator_17", "fi-fa-business", new Object[0]),
                    seq));
            // When the policy forbids devaluing, the row gets only this message and no amount
            // checks.
            return errorInfo;
        } else if (DevaluePolicy.NOT_REVERSAL.getValue().equals(devaluePolicy) && entryDevalue.compareTo(BigDecimal.ZERO) < 0) {// 不允许减值转回
            // A negative entry decval is a reversal. After this message the method continues, so
            // the zero and net-amount checks still run.
            errorInfo.add(String.format(
                    ResManager.loadKDString("\u51cf\u503c\u660e\u7ec6\u7b2c%s\u884c\uff1a\u6839\u636e\u51cf\u503c\u653f\u7b56\uff0c\u8be5\u7c7b\u522b\u7684\u5361\u7247\u4e0d\u5141\u8bb8\u8f6c\u56de\u3002", "AssetDeValueValidator_18", "fi-fa-business", new Object[0]),
                    seq));
        }

        // A reversal may not exceed the impairment already on the card. With card decval 800, an
        // entry of -500 leaves 300 and passes; -900 leaves -100 and fails, and the message shows
        // 800 at the base currency's precision.
        if (DevaluePolicy.LESS_EQUALS_ACCUM_DEVALUE.getValue().equals(devaluePolicy) && entryDevalue.compareTo(BigDecimal.ZERO) < 0) {// 小于等于累计减值
            if (!existHisDevalue) {// 没有历史减值：不能减值转回
                errorInfo.add(String.format(ResManager.loadKDString("\u51cf\u503c\u660e\u7ec6\u7b2c%s\u884c\uff1a\u6ca1\u6709\u5386\u53f2\u51cf\u503c\uff0c\u4e0d\u80fd\u8f6c\u56de\u3002", "AssetDeValueValidator_19", "fi-fa-business", new Object[0]),
                        seq));
            } else if (finCardDevalue.add(entryDevalue).compareTo(BigDecimal.ZERO) < 0) {// 超过累计减值额
                errorInfo.add(
                        String.format(ResManager.loadKDString("\u51cf\u503c\u660e\u7ec6\u7b2c%1$s\u884c\uff1a\u6839\u636e\u51cf\u503c\u653f\u7b56\uff0c\u672c\u671f\u8f6c\u56de\u7684\u51cf\u503c\u4e0d\u80fd\u8d85\u8fc7%2$s\u3002", "AssetDeValueValidator_20",
                                "fi-fa-business", new Object[0]), seq, FaCurrencyUtil.parseByCurAmtPrecision(baseCurrency, finCardDevalue.abs())));
            }
        }

        // Under the net-worth policy, a reversal is limited to the gap between the net amount
        // without impairment and the actual previous net amount.
        if (DevaluePolicy.LESS_EQUALS_NET_WORTH.getValue().equals(devaluePolicy) && entryDevalue.compareTo(BigDecimal.ZERO) < 0) {// 小于等于净值
            if (!existHisDevalue) {// 没有历史减值：不能减值转回
                errorInfo.add(String.format(ResManager.loadKDString("\u51cf\u503c\u660e\u7ec6\u7b2c%s\u884c\uff1a\u6ca1\u6709\u5386\u53f2\u51cf\u503c\uff0c\u4e0d\u80fd\u8f6c\u56de\u3002", "AssetDeValueValidator_19", "fi-fa-business", new Object[0]),
                        seq));
            } else {
                Map<Object, Object> cardMap = new HashMap<>(4);
                // Null when no earlier devalue bill exists for the card; the null is still placed
                // in the map passed to DepreBook.
                Object firstDevaluePeriodId = queryFirstDevaluePeriod(realCard.getPkValue(), devaluePeriod.getPkValue());
                cardMap.put(realCard.getLong("masterid"), firstDevaluePeriodId);
                DepreBook depreBook = new DepreBook(assetBook);
                Map<Object, BigDecimal> returnCardMap = depreBook.calcNetAmountWithoutDecval(cardMap);
                BigDecimal preNetAmountNoDevalue = returnCardMap.get(realCard.get("masterid"));// 上期没有确认减值损失时的净额
                BigDecimal preNetAmount;
                long bizPeriodId = finCard.getLong("bizperiod_id");
                // If the financial card's business period is the devalue period itself, the
                // previous net amount comes from the card version that ended in that period. If no
                // such version is found, the current card's net amount is used.
                if (bizPeriodId == (Long)devaluePeriod.getPkValue()) {
                    String assetNumber = finCard.getString("number");
                    DynamicObject preFinCard = queryPreFinCard(assetBook, bizPeriodId, assetNumber);
                    preNetAmount = preFinCard != null ? preFinCard.getBigDecimal("netamount") : finCard.getBigDecimal("netamount");// 上期确认了减值损失的净额
                } else {
                    preNetAmount = finCard.getBigDecimal("netamount");// 本期未确认减值前的净额
                }
                // With 7000 without impairment and 6200 actual, the limit is 800. An entry of -800
                // passes and -900 fails, because absolute values are compared.
                BigDecimal devalueLimit = preNetAmountNoDevalue.subtract(preNetAmount);
                if (entryDevalue.abs().compareTo(devalueLimit.abs()) > 0) {// 超过按账面净值计算的最高限额
                    logger.info(
                            String.format("\u8d22\u52a1\u5361\u7247\u7f16\u7801: %s, \u4e0a\u671f\u6ca1\u6709\u786e\u8ba4\u51cf\u503c\u635f\u5931\u65f6\u7684\u51c0\u989d: %s, \u4e0a\u671f\u786e\u8ba4\u4e86\u51cf\u503c\u635f\u5931\u7684\u51c0\u989d: %s, \u6309\u8d26\u9762\u51c0\u503c\u8ba1\u7b97\u7684\u6700\u9ad8\u9650\u989d: %s\u3002",
                                    finCard.getString("number"), preNetAmountNoDevalue, preNetAmount, devalueLimit));
                    errorInfo
                            .add(String.format(ResManager.loadKDString("\u51cf\u503c\u660e\u7ec6\u7b2c%1$s\u884c\uff1a\u6839\u636e\u51cf\u503c\u653f\u7b56\uff0c\u672c\u671f\u8f6c\u56de\u7684\u51cf\u503c\u4e0d\u80fd\u8d85\u8fc7%2$s\u3002", "AssetDeValueValidator_20",
                                    "fi-fa-business", new Object[0]), seq, FaCurrencyUtil.parseByCurAmtPrecision(baseCurrency, devalueLimit.abs())));
                }
            }
        }

        // A zero amount is rejected under every policy that reaches this point, that is, all
        // except NOT_DEVALUE.
        if (entryDevalue.compareTo(BigDecimal.ZERO) == 0) {
            errorInfo.add(String.format(ResManager.loadKDString("\u51cf\u503c\u660e\u7ec6\u7b2c%s\u884c\uff1a\u672c\u671f\u51cf\u503c\u4e0d\u80fd\u4e3a0\u3002", "AssetDeValueValidator_21", "fi-fa-business", new Object[0]),
                    seq));
        }
        /*
         * 减值不允许超过净额；影响下期的减值不在此处控制
         */
        boolean hasInfluenceNext = row.getDate("bizdate").compareTo(devaluePeriod.getDate("enddate")) > 0;

        long cardBizPeriod = finCard.getLong("bizperiod_id");
        long devaluePeriodId = devaluePeriod.getLong("id");

        // 财务卡片业务期间早于减值期间时，不加回本月折旧
        if (cardBizPeriod < devaluePeriodId) {
            monthDepre = BigDecimal.ZERO;
        }
        // Next-period rows skip this limit; validateEntry checks them against predicted
        // depreciation instead.
        if (!hasInfluenceNext) {
        	boolean lessNetResidualval=FaBizUtils.getCacheParam("allowNetAmountLessNetResidualval");
        	if(lessNetResidualval) {
        		// With the parameter on, only the net amount (plus any month depreciation added
        		// back) caps the entry.
        		if (entryDevalue.compareTo(finCardNetAmount.add(monthDepre)) > 0) {// 本期减值大于净额
                    errorInfo.add(String.format(
                    		ResManager.loadKDString("\u51cf\u503c\u660e\u7ec6\u7b2c%s\u884c\uff1a\u672c\u671f\u51cf\u503c\u5e94\u5c0f\u4e8e\u6216\u7b49\u4e8e\u51c0\u989d\u3002", "AssetDeValueValidator_37", "fi-fa-business", new Object[0]),
    						seq));
                }
        	}else {
	            // 本期减值金额和净残值的和大于当前净额
	            if (entryDevalue.add(finCardPreResidualVal).compareTo(finCardNetAmount.add(monthDepre)) > 0) {
	                errorInfo.add(
	                        String.format(ResManager.loadKDString("\u51cf\u503c\u660e\u7ec6\u7b2c%s\u884c\uff1a\u672c\u671f\u51cf\u503c\u5e94\u5c0f\u4e8e\u6216\u7b49\u4e8e\u51c0\u989d\u51cf\u51c0\u6b8b\u503c\u3002", "AssetDeValueValidator_22",
	                                "fi-fa-business", new Object[0]), seq));
	            }
        	}
        }

        return errorInfo;
    }

    /**
     * 验证单据期间与当前期间一致性，只能对当前期间的单据进行反审核
     *
     * @param bill 资产减值单据数据包
     * @return 错误信息
     */
    private static List<String> validatePeriodConsistency(DynamicObject bill) {
        // The book is queried again here because un-audit does not go through queryAssetBook. The
        // closed-period and current-period checks can both add a message.
        List<String> errorInfo = new ArrayList<>();
        DynamicObject devaluePeriod = bill.getDynamicObject("devalueperiod");
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject depreUse = bill.getDynamicObject("depreuse");
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", org.getPkValue()), new QFilter("depreuse", "=", depreUse.getPkValue()),
                new QFilter("status", "=", BillStatus.C.toString())};
        DynamicObject assetBook = FaAssetBookDaoFactory.getInstance().queryOne(filters);
        if (assetBook == null) {
            errorInfo.add(ResManager.loadKDString("\u672a\u627e\u5230\u5df2\u542f\u7528\u7684\u8d44\u4ea7\u8d26\u7c3f\u3002", "AssetDeValueValidator_23", "fi-fa-business", new Object[0]));
            return errorInfo;
        }
        long currentPeriodId = assetBook.getLong(Fa.id("curperiod"));
        long mxClosePeriodId = assetBook.getLong(Fa.id("mxcloseperiod"));
        // Closure is judged against the book's current period, not against the bill's period.
        if (mxClosePeriodId >= currentPeriodId) {
            errorInfo.add(ResManager.loadKDString("\u8d26\u7c3f\u5f53\u524d\u671f\u95f4\u5df2\u5173\u8d26\uff0c\u4e0d\u5141\u8bb8\u53cd\u5ba1\u6838\u3002", "FaBizCommomTis_2", "fi-fa-business", new Object[0]));
        }
        // Any bill whose period is not the book's current period is rejected, whether that period
        // is earlier or later.
        if (devaluePeriod.getLong("id") != currentPeriodId) {
            errorInfo.add(ResManager.loadKDString("\u53ea\u5141\u8bb8\u5bf9\u5f53\u671f\u7684\u51cf\u503c\u5355\u8fdb\u884c\u53cd\u5ba1\u6838\u3002", "AssetDeValueValidator_24", "fi-fa-business", new Object[0]));
        }
        return errorInfo;
    }

    /**
     * 验证卡片业务完成状态，不允许存在状态为非就绪的卡片
     *
     * @param bill 资产减值单据数据包
     * @return 错误信息
     */
    private static List<String> validateCardBizFinish(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>();
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("changebillentry");
        for (int i = 0; i < entry.size(); i++) {
            int seq = i + 1;
            DynamicObject row = entry.get(i);
            DynamicObject realCard = row.getDynamicObject("realcard");
            String bizStatus = realCard.getString("bizstatus");
            if (!"READY".equals(bizStatus)) {
                errorInfo.add(String.format(
                        ResManager.loadKDString("\u51cf\u503c\u660e\u7ec6\u7b2c%s\u884c\uff1a\u5b9e\u7269\u5361\u7247\u4e3a\u975e\u5c31\u7eea\u72b6\u6001\uff0c\u4e0d\u80fd\u53cd\u5ba1\u6838\uff0c\u8bf7\u5148\u5b8c\u6210\u76f8\u5173\u4e1a\u52a1\u3002", "AssetDeValueValidator_25",
                                "fi-fa-business", new Object[0]),
                        seq));
            }
        }
        return errorInfo;
    }

    /**
     * 校验减值前数据一致性
     *
     * @param bill 资产减值单据数据包
     * @return 错误信息
     */
    private static List<String> compareFieldValuesForAudit(DynamicObject bill) {
        // Only rows whose compfieldsv snapshot parses and has style "S1" are compared; rows with
        // any other snapshot are skipped.
        List<String> errorInfo = new ArrayList<>();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("changebillentry");
        for (DynamicObject entryEntity : entries) {
            String compfieldsv = entryEntity.getString("compfieldsv");
            CompFieldsValuesPo compFieldsValuesPo = CompFieldsValuesUtils.convert(compfieldsv);
            if (compFieldsValuesPo == null || !compFieldsValuesPo.getStyle().equals("S1")) {
                continue;
            }
            BigDecimal originalval = compFieldsValuesPo.getOriginalval();
            BigDecimal decval = compFieldsValuesPo.getDecval();
            BigDecimal preresidualval = compFieldsValuesPo.getPreresidualval();
            // The dotted paths read the values currently stored on the row's financial card, which
            // are compared with the snapshot.
            BigDecimal originalval_db = entryEntity.getBigDecimal("fincard.originalval");
            BigDecimal decval_db = entryEntity.getBigDecimal("fincard.decval");
            BigDecimal preresidualval_db = entryEntity.getBigDecimal("fincard.preresidualval");

            String number = entryEntity.getString("realcard.number");

            // Fields are checked in a fixed order (original value, residual value, then
            // impairment), and each mismatch jumps to the next row. A row therefore yields at most
            // one message.
            if (originalval.compareTo(originalval_db) != 0) {
                errorInfo.add(
                        String.format(ResManager.loadKDString("\u5361\u7247\u201c%s\u201d\u51cf\u503c\u524d\u539f\u503c\u4e0e\u8d22\u52a1\u5361\u7247\u7684\u539f\u503c\u4e0d\u4e00\u81f4\uff0c\u8bf7\u6838\u5bf9\u662f\u5426\u505a\u4e86\u5176\u4ed6\u4e1a\u52a1\u3002", "AssetDeValueValidator_26",
                                "fi-fa-business", new Object[0]), number));
                continue;
            }
            if (preresidualval.compareTo(preresidualval_db) != 0) {
                errorInfo.add(String.format(ResManager.loadKDString("\u5361\u7247\u201c%s\u201d\u51cf\u503c\u524d\u6b8b\u503c\u4e0e\u8d22\u52a1\u5361\u7247\u7684\u6b8b\u503c\u4e0d\u4e00\u81f4\uff0c\u8bf7\u6838\u5bf9\u662f\u5426\u505a\u4e86\u5176\u4ed6\u4e1a\u52a1\u3002", "AssetDeValueValidator_27",
                        "fi-fa-business", new Object[0]), number));
                continue;
            }
            if (decval.compareTo(decval_db) != 0) {
                errorInfo.add(
                        String.format(ResManager.loadKDString("\u5361\u7247\u201c%s\u201d\u51cf\u503c\u524d\u201c\u51cf\u503c\u51c6\u5907\u201d\u4e0e\u8d22\u52a1\u5361\u7247\u7684\u201c\u51cf\u503c\u51c6\u5907\u201d\u4e0d\u4e00\u81f4\uff0c\u8bf7\u6838\u5bf9\u662f\u5426\u505a\u4e86\u5176\u4ed6\u4e1a\u52a1\u3002",
                                "AssetDeValueValidator_28", "fi-fa-business", new Object[0]), number));
            }
        }
        return errorInfo;
    }

    /**
     * 反审核时数据一致性校验
     *
     * @param bill 资产减值单据数据包
     * @return 错误信息
     */
    private static List<String> compareFieldValuesForUnAudit(DynamicObject bill) {
        // The audited bill's amount is already included in the card's decval, so the snapshot is
        // compared with the card after that amount is removed.
        List<String> errorInfo = new ArrayList<>();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("changebillentry");
        for (DynamicObject entryEntity : entries) {
            String compfieldsv = entryEntity.getString("compfieldsv");
            CompFieldsValuesPo compFieldsValuesPo = CompFieldsValuesUtils.convert(compfieldsv);
            if (compFieldsValuesPo == null || !compFieldsValuesPo.getStyle().equals("S1")) {
                continue;
            }
            BigDecimal originalval = compFieldsValuesPo.getOriginalval();
            BigDecimal decval = compFieldsValuesPo.getDecval();// 减值准备
            BigDecimal preresidualval = compFieldsValuesPo.getPreresidualval();
            BigDecimal originalval_db = entryEntity.getBigDecimal("fincard.originalval");
            BigDecimal decval_db = entryEntity.getBigDecimal("fincard.decval");
            BigDecimal preresidualval_db = entryEntity.getBigDecimal("fincard.preresidualval");

            BigDecimal billDecval = entryEntity.getBigDecimal("decval");
            String number = entryEntity.getString("realcard.number");

            if (originalval.compareTo(originalval_db) != 0) {// 原值必须反映减值后的结果
                errorInfo.add(
                        String.format(ResManager.loadKDString("\u5361\u7247\u201c%s\u201d\u51cf\u503c\u540e\u539f\u503c\u4e0e\u8d22\u52a1\u5361\u7247\u7684\u539f\u503c\u4e0d\u4e00\u81f4\uff0c\u8bf7\u6838\u5bf9\u662f\u5426\u505a\u4e86\u5176\u4ed6\u4e1a\u52a1\u3002", "AssetDeValueValidator_29",
                                "fi-fa-business", new Object[0]), number));
                continue;
            }
            if (preresidualval.compareTo(preresidualval_db) != 0) {// 残值必须反映减值后的结果
                errorInfo.add(String.format(ResManager.loadKDString("\u5361\u7247\u201c%s\u201d\u51cf\u503c\u540e\u6b8b\u503c\u4e0e\u8d22\u52a1\u5361\u7247\u7684\u6b8b\u503c\u4e0d\u4e00\u81f4\uff0c\u8bf7\u6838\u5bf9\u662f\u5426\u505a\u4e86\u5176\u4ed6\u4e1a\u52a1\u3002", "AssetDeValueValidator_30",
                        "fi-fa-business", new Object[0]), number));
                continue;
            }
            // With a snapshot of 500, a bill amount of 300 and a card decval of 800, 800 - 300 =
            // 500 matches. If another bill raised the card to 900, 600 no longer matches and the
            // row is reported.
            if (decval.compareTo(decval_db.subtract(billDecval)) != 0) {// 减值准备必须还原
                errorInfo.add(
                        String.format(ResManager.loadKDString("\u5361\u7247\u201c%s\u201d\u51cf\u503c\u540e\u51cf\u503c\u51c6\u5907\u4e0e\u8d22\u52a1\u5361\u7247\u7684\u51cf\u503c\u51c6\u5907\u503c\u4e0d\u4e00\u81f4\uff0c\u8bf7\u6838\u5bf9\u662f\u5426\u505a\u4e86\u5176\u4ed6\u4e1a\u52a1\u3002",
                                "AssetDeValueValidator_31", "fi-fa-business", new Object[0]), number));
            }
        }

        return errorInfo;
    }

    /**
     * 必须先删除单据上后期业务对卡片的影响，才能数据引入或变更
     *
     * @param bill 资产减值单据数据包
     * @return 如果存在，返回告警信息及存在后续业务的卡片；否则，返回null;
     */
    private static Tuple<String, Set<Object>> checkFutureBiz(DynamicObject bill) {
        // Uses the header businessdate, not each row's bizdate, and passes null as the bill id,
        // unlike validateForUnAudit.
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("changebillentry");
        Set<Object> realCardIds = entry.stream().map(v -> v.getDynamicObject("realcard").getLong("id")).collect(Collectors.toSet());
        DynamicObject org = bill.getDynamicObject("org");
        Date bizDate = bill.getDate("businessdate");

        FutureBizChecker checker = new FutureBizChecker(null, org.getPkValue(), realCardIds, bizDate, BusyTypeDetailEnum.FIN_CHG,
                bill.getLong("depreuse.id"));
        Optional<String> futureCheckResult = checker.check();
        if (futureCheckResult.isPresent()) {
            // The per-card id set is requested only when check() found something; when nothing is
            // found, the method returns null.
            Set<Object> hasFutureBizCardIds = checker.checkAndReturnRealCard();
            return new Tuple(futureCheckResult.get(), hasFutureBizCardIds);
        }
        return null;
    }

    /**
     * 通过资产减值单据获取资产账簿
     *
     * @param bill 资产减值单据数据包
     * @return 资产账簿数据包
     */
    protected static DynamicObject queryAssetBook(DynamicObject bill) {
        // Returns null when no book in status C exists for the bill's org and depreciation use.
        // Callers test for null before using the result.
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject depreUse = bill.getDynamicObject("depreuse");
        return FaAssetBookDaoFactory.getInstance().queryOne(new QFilter[]{new QFilter("org", "=", org.getPkValue()),
                new QFilter("depreuse", "=", depreUse.getPkValue()), new QFilter("status", "=", BillStatus.C.toString())});
    }

    /**
     * 查询实物卡片在减值期间是否存在历史减值
     *
     * @param realCardId 实物卡片 ID
     * @param assetBookId 账簿ID
     * @param devaluePeriodId 当前的期间，bd_period(id)
     * @return true - 存在，false - 不存在
     */
    private static boolean existHisDevalue(Object realCardId, Object assetBookId, Object devaluePeriodId) {
        // "History" means a financial-card version valid in the period (bizperiod <= period <
        // endperiod) carrying a positive decval, regardless of when that impairment was booked.
        QFilter[] filters = {new QFilter("realcardmasterid", "=", realCardId), new QFilter("assetbook", "=", assetBookId),
                new QFilter("bizperiod", "<=", devaluePeriodId), new QFilter("endperiod", ">", devaluePeriodId),
                new QFilter("decval", ">", 0)};
        return QueryServiceHelper.exists("fa_card_fin", filters);
    }

    /**
     * Returns the earliest period among devalue bills for this card in periods strictly before the
     * given one, using the ascending sort and the first row, or null when none exist.
     */
    private static Object queryFirstDevaluePeriod(Object realCardId, Object devaluePeriodId) {
        String selectField = "devalueperiod";
        QFilter[] filters = {new QFilter("changebillentry.realcard", "=", realCardId), new QFilter("devalueperiod", "<", devaluePeriodId)};
        String orderBy = "devalueperiod asc";
        DynamicObject[] devalue = BusinessDataServiceHelper.load("fa_asset_devalue", selectField, filters, orderBy);
        if (devalue.length == 0) {
            return null;
        }
        return devalue[0].getDynamicObject("devalueperiod").getPkValue();
    }

    /**
     * Fetches only netamount from the financial-card version of the same org, depreciation use and
     * asset number whose endperiod equals the given period, or null when none matches.
     */
    private static DynamicObject queryPreFinCard(DynamicObject assetBook, Object bizPeriod, String assetNumber) {
        String selectField = "netamount";
        Long orgId = assetBook.getDynamicObject("org").getLong("id");
        Long depreUseId = assetBook.getDynamicObject("depreuse").getLong("id");
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                new QFilter("endperiod", "=", bizPeriod), new QFilter("number", "=", assetNumber)};
        return QueryServiceHelper.queryOne("fa_card_fin", selectField, filters);
    }

    /**
     * 卡片的未来实物变更单已生成凭证，或卡片存在未来实物业务时，不允许操作
     *
     * @param bill 资产减值单据数据包
     * @return 错误提示；没有问题时返回null
     */
    public static String validateFutureRealChange(DynamicObject bill) {
        // Uses the org's main book and its current period's end date, whatever depreciation use
        // the bill carries.
        Long orgId = bill.getDynamicObject("org").getLong("id");
        DynamicObject assetBook = FaAssetBookDaoFactory.getInstance().queryMainBookByOrg(orgId);
        // 获取账簿当前期间的结束日期
        DynamicObject curPeriodDy = assetBook.getDynamicObject("curperiod");
        Date endDate = curPeriodDy.getDate("enddate");
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("changebillentry");
        // Maps card id to card number; a card on several rows keeps a single entry.
        Map<Long, String> realIdToNumberMap = new HashMap<>(1,1);
        for (DynamicObject entryDy : entry) {
            realIdToNumberMap.put(entryDy.getLong(Fa.id("realcard")),entryDy.getString("realcard.number"));
        }
        // Change bills that already have vouchers are checked first. On any hit the method
        // returns, so the second check runs only when none were found.
        Set<String> billNos = FaChangeBillUtil.getGenVoucherChangeBillNo(orgId, endDate, realIdToNumberMap.keySet());
        if (billNos != null && billNos.size() > 0){
            String errorInfo = String.format(ResManager.loadKDString("\u5361\u7247\u5728\u672a\u6765\u5b9e\u7269\u4e1a\u52a1\u53d8\u66f4\u5355%s\u5df2\u751f\u6210\u51ed\u8bc1\u3002", "AssetDeValueValidator_32", "fi-fa-business",
                    new Object[0]), billNos.toString());
            return errorInfo;
        }
        // This second check receives the full id-to-number map and reports the numbers of cards
        // with future real-card business.
        Set<String> billNumbers = FaChangeBillUtil.checkhaveFutureRealChangeBill(orgId,endDate,realIdToNumberMap);
        if (billNumbers != null && billNumbers.size() > 0){
            String errorInfo = String.format(ResManager.loadKDString("\u5361\u7247\u7f16\u7801\u201c%s\u201d\u5b58\u5728\u672a\u6765\u5b9e\u7269\u4e1a\u52a1\uff0c\u5f00\u542f\u201c\u672a\u6765\u5b9e\u7269\u4e1a\u52a1\u201d\u76f8\u5e94\u53c2\u6570\u6216\u5220\u9664\u672a\u6765\u5b9e\u7269\u4e1a\u52a1\u3002", "AssetDeValueValidator_33",
                    "fi-fa-business",new Object[0]), billNumbers.toString());
            return errorInfo;
        }
        // Null means no problem; callers append the message only when it is non-null.
        return null;
    }

}

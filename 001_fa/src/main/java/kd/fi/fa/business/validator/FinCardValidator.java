/*
 * Validates financial cards for save, submit, audit, unaudit, delete and initial-card save, plus a
 * depreciation-method check. A factory builds the instance from real and financial card pairs, and
 * the constructor loads the current and start periods of all books the cards belong to, once. Each
 * public method hands a set of checks to validate, which runs them on every card in list order.
 * Errors are kept under the card's index, and since checks only append messages, one card can
 * collect several errors from one call.
 */
package kd.fi.fa.business.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.validator.po.FinCardValidatorParam;
import kd.fi.fa.common.util.Fa;

/**
 * 财务卡片的保存、提交、审核、反审核及初始化卡片的校验。
 * 结果按卡片在参数列表中的位置给出：位置 → 错误信息，没有错误的卡片不在结果中。
 */
public class FinCardValidator {

    /**
     * A card whose endperiod is not this value is treated as not the latest version.
     */
    private static final long END_PERIOD = 99999999999L;
    /** 工作量法 */
    private static final String WORKLOAD_METHOD = "5";

    /**
     * Card pairs in caller order. Their positions are the keys of every result map.
     */
    private final List<FinCardValidatorParam> params;
    /** 卡片所属账簿：id → {curperiod, startperiod} */
    private final Map<Long, DynamicObject> books = new HashMap<>();
    /**
     * True unless setValidateSave(false) is called. Only validateFinCardForSave reads it.
     */
    private boolean validateSave = true;

    private FinCardValidator(List<FinCardValidatorParam> params) {
        this.params = params;
        Set<Long> bookIds = new HashSet<>(params.size());
        for (FinCardValidatorParam param : params) {
            // Book ids are gathered into a set, so cards of one book share one row. A card whose
            // book is not found has no entry and skips the book-based checks.
            bookIds.add(param.getFinCard().getLong(Fa.id("assetbook")));
        }
        for (DynamicObject book : QueryServiceHelper.query("fa_assetbook", "id,curperiod,startperiod",
                new QFilter[]{new QFilter("id", "in", bookIds)})) {
            books.put(book.getLong("id"), book);
        }
    }

    /**
     * 单独操作的财务卡片，实物卡片按卡片上的实物卡片读取
     */
    public static FinCardValidator getInstanceForSeparateCard(List<DynamicObject> finCards) {
        Set<Long> realIds = new HashSet<>(finCards.size());
        for (DynamicObject finCard : finCards) {
            realIds.add(finCard.getLong(Fa.id("realcard")));
        }
        Map<Long, DynamicObject> realCards = new HashMap<>(realIds.size());
        // Only the fields the checks read from a real card are loaded.
        for (DynamicObject realCard : QueryServiceHelper.query("fa_card_real", "id,number,bizstatus,realaccountdate",
                new QFilter[]{new QFilter("id", "in", realIds)})) {
            realCards.put(realCard.getLong("id"), realCard);
        }
        List<FinCardValidatorParam> params = new ArrayList<>(finCards.size());
        for (DynamicObject finCard : finCards) {
            DynamicObject realCard = realCards.get(finCard.getLong(Fa.id("realcard")));
            // When the query finds no row, the real card object on the financial card is used
            // instead, which may be null.
            params.add(new FinCardValidatorParam(realCard == null ? finCard.getDynamicObject("realcard") : realCard, finCard));
        }
        return new FinCardValidator(params);
    }

    /**
     * 资产卡片（实物卡片及其财务卡片）一起操作
     */
    public static FinCardValidator getInstanceForAssetCard(List<FinCardValidatorParam> params) {
        return new FinCardValidator(params);
    }

    /**
     * false 时保存不做校验
     */
    public void setValidateSave(boolean validateSave) {
        this.validateSave = validateSave;
    }

    /** 保存：金额不能为负，预计净残值、累计折旧不能大于资产原值 */
    public Map<Integer, List<String>> validateFinCardForSave() {
        if (!validateSave) {
            // With save validation off, every card passes and the result is empty.
            return new HashMap<>(0);
        }
        return validate(this::checkAmount);
    }

    /** 提交：保存的校验，且须有折旧方法，财务入账日期不早于实物卡片入账日期 */
    public Map<Integer, List<String>> validateFinCardForSubmit() {
        // Checks run in the given order, so a card's messages appear as amount, then method, then
        // date.
        return validate(this::checkAmount, this::checkDepreMethod, this::checkAccountDate);
    }

    /** 审核：提交的校验，且卡片所在期间不晚于账簿当前期间 */
    public Map<Integer, List<String>> validateFinCardForAudit() {
        return validate(this::checkAmount, this::checkDepreMethod, this::checkAccountDate, (param, errors) -> {
            DynamicObject book = books.get(param.getFinCard().getLong(Fa.id("assetbook")));
            // Periods are compared as id numbers. A card whose book was not loaded skips this
            // check.
            if (book != null && param.getFinCard().getLong(Fa.id("bizperiod")) > book.getLong("curperiod")) {
                errors.add(ResManager.loadKDString("卡片所在期间晚于账簿当前期间，不能审核。", "FinCardValidator_0", "fi-fa-business"));
            }
        });
    }

    /**
     * 反审核：须为最新版本、在账簿当前期间入账（初始化卡片除外），实物卡片没有未完成的业务，
     * 所在期间及以后的折旧汇总未生成凭证
     */
    public Map<Integer, List<String>> validateFinCardForUnAudit() {
        return validate((param, errors) -> {
            DynamicObject finCard = param.getFinCard();
            long periodId = finCard.getLong(Fa.id("period"));
            DynamicObject book = books.get(finCard.getLong(Fa.id("assetbook")));
            // An old version gets only the version message. The current-period test runs only for
            // the latest version.
            if (finCard.getLong("endperiod") != END_PERIOD) {
                errors.add(ResManager.loadKDString("卡片不是最新版本，不能反审核。", "FinCardValidator_1", "fi-fa-business"));
            } else if (book != null && periodId != 0L && periodId != book.getLong("curperiod")) {
                errors.add(ResManager.loadKDString("卡片不是在账簿当前期间入账的，不能反审核。", "FinCardValidator_2", "fi-fa-business"));
            }
            String bizStatus = param.getRealCard() == null ? null : param.getRealCard().getString("bizstatus");
            // Only the READY and ADD statuses allow unaudit. A missing real card or status passes.
            if (bizStatus != null && !BizStatusEnum.READY.name().equals(bizStatus) && !BizStatusEnum.ADD.name().equals(bizStatus)) {
                errors.add(ResManager.loadKDString("实物卡片存在未完成的业务，不能反审核。", "FinCardValidator_3", "fi-fa-business"));
            }
        }, (param, errors) -> checkVoucher(param, errors,
                ResManager.loadKDString("卡片所在期间或后续期间的折旧汇总已生成凭证，不能反审核。", "FinCardValidator_4", "fi-fa-business")));
    }

    /** 删除（初始化）卡片：所在期间（初始化卡片为账簿启用期间）及以后的折旧汇总未生成凭证 */
    public Map<Integer, List<String>> validateInitFinCardForDelete() {
        return validate((param, errors) -> checkVoucher(param, errors,
                ResManager.loadKDString("卡片所在期间或后续期间的折旧汇总已生成凭证，不能删除。", "FinCardValidator_5", "fi-fa-business")));
    }

    /** 初始化卡片保存：金额校验，本年累计折旧不大于累计折旧，已折旧期间不大于预计使用期间（工作量法除外） */
    public Map<Integer, List<String>> validateInitFinCardForSave() {
        return validate(this::checkAmount, (param, errors) -> {
            DynamicObject finCard = param.getFinCard();
            // For example, accumdepre 500 with addupyeardepre 600 fails, and equal values pass.
            if (finCard.getBigDecimal("addupyeardepre").compareTo(finCard.getBigDecimal("accumdepre")) > 0) {
                errors.add(ResManager.loadKDString("本年累计折旧不能大于累计折旧。", "FinCardValidator_6", "fi-fa-business"));
            }
            // Any card not of the workload type, including one with no method, must have
            // depredamount no more than preusingamount. For example, 61 against 60 fails.
            if (!WORKLOAD_METHOD.equals(getDepreMethodType(finCard))
                    && finCard.getBigDecimal("depredamount").compareTo(finCard.getBigDecimal("preusingamount")) > 0) {
                errors.add(ResManager.loadKDString("已折旧期间不能大于预计使用期间。", "FinCardValidator_7", "fi-fa-business"));
            }
        });
    }

    /** 折旧方法：须有折旧方法，工作量法须有工作量单位 */
    public Map<Integer, List<String>> validateFinCardCheckDepreMethod() {
        return validate(this::checkDepreMethod, (param, errors) -> {
            DynamicObject finCard = param.getFinCard();
            // Only workload-type cards need workloadunit. A card with no method gets just the
            // missing-method message from checkDepreMethod.
            if (WORKLOAD_METHOD.equals(getDepreMethodType(finCard)) && finCard.get("workloadunit") == null) {
                errors.add(ResManager.loadKDString("工作量法的卡片须录入工作量单位。", "FinCardValidator_8", "fi-fa-business"));
            }
        });
    }

    @SafeVarargs
    private final Map<Integer, List<String>> validate(BiConsumer<FinCardValidatorParam, List<String>>... checks) {
        Map<Integer, List<String>> result = new HashMap<>();
        // Errors are keyed by list index, not card id. With three cards where only the second
        // fails, the result is {1: [messages]}.
        for (int i = 0; i < params.size(); i++) {
            List<String> errors = new ArrayList<>(2);
            for (BiConsumer<FinCardValidatorParam, List<String>> check : checks) {
                check.accept(params.get(i), errors);
            }
            if (!errors.isEmpty()) {
                result.put(i, errors);
            }
        }
        return result;
    }

    private void checkAmount(FinCardValidatorParam param, List<String> errors) {
        DynamicObject finCard = param.getFinCard();
        BigDecimal originalVal = finCard.getBigDecimal("originalval");
        // A negative original value is reported, but the later comparisons still use it.
        if (originalVal.signum() < 0) {
            errors.add(ResManager.loadKDString("资产原值须大于等于0。", "FinCardValidator_9", "fi-fa-business"));
        }
        // Residual value is compared with original value only when it is not negative, so one bad
        // residual gives one message.
        if (finCard.getBigDecimal("preresidualval").signum() < 0) {
            errors.add(ResManager.loadKDString("预计净残值须大于等于0。", "FinCardValidator_10", "fi-fa-business"));
        } else if (finCard.getBigDecimal("preresidualval").compareTo(originalVal) > 0) {
            errors.add(ResManager.loadKDString("预计净残值不能大于资产原值。", "FinCardValidator_11", "fi-fa-business"));
        }
        if (finCard.getBigDecimal("decval").signum() < 0) {
            errors.add(ResManager.loadKDString("减值准备须大于等于0。", "FinCardValidator_12", "fi-fa-business"));
        }
        // Accumulated depreciation is bounded above by original value. For example, original 1000
        // with accumdepre 1200 fails.
        if (finCard.getBigDecimal("accumdepre").compareTo(originalVal) > 0) {
            errors.add(ResManager.loadKDString("累计折旧不能大于资产原值。", "FinCardValidator_13", "fi-fa-business"));
        }
    }

    private void checkDepreMethod(FinCardValidatorParam param, List<String> errors) {
        if (param.getFinCard().get("depremethod") == null) {
            errors.add(ResManager.loadKDString("请录入折旧方法。", "FinCardValidator_14", "fi-fa-business"));
        }
    }

    private void checkAccountDate(FinCardValidatorParam param, List<String> errors) {
        Date finAccountDate = param.getFinCard().getDate("finaccountdate");
        Date realAccountDate = param.getRealCard() == null ? null : param.getRealCard().getDate("realaccountdate");
        // The check needs both dates. A financial date on the same day as the real date passes,
        // because only a strictly earlier date fails.
        if (finAccountDate != null && realAccountDate != null && finAccountDate.before(realAccountDate)) {
            errors.add(ResManager.loadKDString("财务入账日期不能早于实物卡片的入账日期。", "FinCardValidator_15", "fi-fa-business"));
        }
    }

    private void checkVoucher(FinCardValidatorParam param, List<String> errors, String msg) {
        DynamicObject finCard = param.getFinCard();
        long periodId = finCard.getLong(Fa.id("bizperiod"));
        DynamicObject book = books.get(finCard.getLong(Fa.id("assetbook")));
        // A card with no business period, such as an initial card, is checked against its book's
        // start period instead.
        if (periodId == 0L && book != null) {
            periodId = book.getLong("startperiod");
        }
        // Asks FaDepreUtil.hasVoucher about the card's org, depreciation use and resolved period.
        // With no period at all the check is skipped.
        if (periodId != 0L && FaDepreUtil.hasVoucher(finCard.getLong(Fa.id("org")), finCard.getLong(Fa.id("depreuse")), periodId, true)) {
            errors.add(msg);
        }
    }

    private static String getDepreMethodType(DynamicObject finCard) {
        DynamicObject depreMethod = finCard.getDynamicObject("depremethod");
        // Returns null when the card has no depreciation method, and null never equals the
        // workload type.
        return depreMethod == null ? null : depreMethod.getString("type");
    }
}

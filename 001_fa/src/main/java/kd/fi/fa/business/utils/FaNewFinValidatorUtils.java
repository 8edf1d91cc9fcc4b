/*
 * Checks that a financial card's amounts fit the amount precision of its base currency and builds
 * one message naming every offending field. checkFinAmountPrecision collects field names through
 * check, adding the two accumulated depreciation fields only for initial cards.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.fa.common.util.FaCurrencyUtil;

/**
 * 财务卡片金额校验
 */
public class FaNewFinValidatorUtils {

    /** 财务卡片本位币金额字段 */
    private static final String[] AMOUNT_FIELDS = {"originalval", "preresidualval", "decval"};
    /** 初始化卡片另有的累计金额字段 */
    private static final String[] INIT_AMOUNT_FIELDS = {"accumdepre", "addupyeardepre"};

    /**
     * 按本位币（basecurrency）金额精度校验卡片金额
     *
     * @param isInit 是否初始化卡片（同时校验累计折旧、本年累计折旧）
     * @return 错误信息，金额精度正确时为 null
     */
    public static String checkFinAmountPrecision(DynamicObject finCard, boolean isInit) {
        DynamicObject currency = finCard.getDynamicObject("basecurrency");
        // A card with no base currency cannot be checked and is reported as valid.
        if (currency == null) {
            return null;
        }
        List<String> fields = new ArrayList<>(5);
        check(finCard, currency, AMOUNT_FIELDS, fields);
        if (isInit) {
            check(finCard, currency, INIT_AMOUNT_FIELDS, fields);
        }
        if (fields.isEmpty()) {
            return null;
        }
        // All bad fields share one message, joined with commas (for example originalval,decval),
        // with the currency's amtprecision shown as the allowed digits.
        return String.format(ResManager.loadKDString("卡片“%1$s”的金额字段“%2$s”超出本位币金额精度%3$s位。",
                "FaNewFinValidatorUtils_0", "fi-fa-business"), finCard.getString("number"), String.join(",", fields),
                currency.getInt("amtprecision"));
    }

    private static void check(DynamicObject finCard, DynamicObject currency, String[] amountFields, List<String> errorFields) {
        for (String field : amountFields) {
            BigDecimal amount = finCard.getBigDecimal(field);
            // Null amounts are skipped. The precision test itself is done by FaCurrencyUtil
            // against the currency row.
            if (amount != null && !FaCurrencyUtil.checkPrecisionByCurAmtPrecision(currency, amount)) {
                errorFields.add(field);
            }
        }
    }
}

/*
 * Normalises a card's bill number, asset number or barcode in place: null becomes an empty string
 * and other values are trimmed, so " FA001 " becomes "FA001".
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 卡片编码（单据编号、资产编码、资产条码）交回编码规则前的整理：去掉首尾空白，空值记为空串
 */
public class FaCodeRulerUtils {

    public static void dealBillNo(DynamicObject card) {
        deal(card, "billno");
    }

    public static void dealNumber(DynamicObject card) {
        deal(card, "number");
    }

    public static void dealBarCode(DynamicObject card) {
        deal(card, "barcode");
    }

    private static void deal(DynamicObject card, String field) {
        String code = card.getString(field);
        card.set(field, code == null ? "" : code.trim());
    }
}

/*
 * Counts a user's unfinished asset bills by summing the row counts of four separate queries. These
 * are submitted applications and requisitions by the user, submitted drawbacks the user applied
 * for, and submitted transfers where the user is sender or receiver.
 */
package kd.fi.fa.business.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaAssetDrawback;
import kd.fi.fa.business.constants.FaAssetTranfer;

/**
 * 我的资产
 */
public class FaMyAssetUtils {

    /**
     * 用户进行中的单据数：已提交的资产申请、领用单，已提交待签收的退还单（申请人）和移交单（移交人或签收人）
     */
    public static int findInDoingMyAssetBillsCountByUserId(long userId) {
        int count = QueryServiceHelper.query("fa_asset_apply", "id", new QFilter[]{
                new QFilter("applyuser", "=", userId), new QFilter("billstatus", "=", "B")}).size();
        count += QueryServiceHelper.query("fa_asset_requisition", "id", new QFilter[]{
                new QFilter("req_user", "=", userId), new QFilter("billstatus", "=", "B")}).size();
        count += QueryServiceHelper.query("fa_asset_drawback", "id", new QFilter[]{
                new QFilter("applier", "=", userId),
                new QFilter("bizstatus", "=", FaAssetDrawback.BizStatusEnum.SUBMITTED.getValue())}).size();
        // The sender-or-receiver condition is one OR filter, so a transfer where the user is both
        // is counted once.
        QFilter transferUser = new QFilter("sender", "=", userId).or(new QFilter("receiver", "=", userId));
        count += QueryServiceHelper.query("fa_asset_transfer", "id", new QFilter[]{transferUser,
                new QFilter("bizstatus", "=", FaAssetTranfer.BizStatusEnum.SUBMITTED.getValue())}).size();
        return count;
    }
}

/*
 * Holds string keys for a home page's action buttons, the labels that show counts of owned assets
 * and of applications, transfers, returns and repairs in progress, the matching panels, and a
 * history button.
 */
package kd.fi.fa.business.constants;

/**
 * Lookups use the values, which do not always repeat the Java names: WITHDRAW_COUNT yields
 * drawbackcount and WITHDRAW_AP yields drawbackap.
 */
public class FapNewHomeConstant {

    /**
     * 我要申请
     */
    public static final  String BTN_APPLY = "apply";

    /**
     * 我要转移
     */
    public static final  String BTN_TRANSFER = "transfer";

    /**
     * 我要退回
     */
    public static final  String BTN_WITHDRAW = "withdraw";

    /**
     * 我要维修
     */
    public static final  String BTN_REPAIR = "repair";

    /**
     * 扫一扫字段
     */
    public static final  String BTN_SCAN = "scan";

    /**
     * 我的资产数量 LABEL_MY_ASSET
     */

    public static final  String MYASSET_COUNT = "assetcount";
    /**
     * 申请中数量 LABEL_APPLY_COUNT
     */

    public static final  String APPLY_COUNT = "applycount";
    /**
     * 转移中数量 LABEL_TRANSFER_COUNT
     */

    public static final  String TRANSER_COUNT = "transfercount";
    /**
     * 退回中数量 LABEL_DRAWBACK_COUNT
     */

    public static final  String WITHDRAW_COUNT = "drawbackcount";
    /**
     * 维修中数量 LABEL_REPAIR_COUNT
     */

    public static final  String REPAIR_COUNT = "repaircount";

    /**
     * 我的资产面板
     */

    public static final  String MYASSET_AP = "myassetap";
    /**
     * 申请单面板
     */
    public static final  String APPLY_AP = "applyap";
    /**
     * 退回单面板
     */
    public static final  String WITHDRAW_AP = "drawbackap";
    /**
     * 转移单面板
     */
    public static final  String TRANSFER_AP = "transferap";
    /**
     * 维修单面板
     */
    public static final  String REPAIR_AP = "repairap";
    /**
     *历史申请按钮
     */
    public static final  String HISTORY_BTN = "historybtn";



    /**
     * Carries the same value as FapNewHome.ENTRYENTITY, so either constant resolves the same key,
     * and changing one without the other makes them point at different keys.
     */
    public static final  String ENTRYENTITY = "entryentity";





}

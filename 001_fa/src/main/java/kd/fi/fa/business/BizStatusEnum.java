/*
 * Lists card business statuses, each holding a numeric code string. getName turns that code into a
 * localized label from the fi-fa-business resources. getBizStatusEnum looks a constant up by its
 * identifier, and getClearBillStatus returns a fixed group of three statuses.
 */
package kd.fi.fa.business;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 卡片单据状态枚举
 *
 */
@SdkDeprecated
public enum BizStatusEnum {
    /**
     * 新增
     */
    ADD("0"),
    /**
     * 就绪
     */
    READY("1"),
    /**
     * 变更
     */
    CHG("2"),
    /**
     * 变更原值
     */
    CHG_ORIGINALVAL("3"),
    /**
     * 变更使用部门
     */
    CHG_USEDEPT("4"),
    /**
     * 变更使用期间
     */
    CHG_PERIOD("5"),
    /**
     * "变更资产类别"
     */
    CHG_ASSETCAT("6"),
    /**
     * 变更使用状态
     */
    CHG_USESTATUS("7"),
    /**
     * 折旧
     */
    DEPRE("8"),
    /**
     * 完全清理
     */
    CLEAR_ALL("9"),
    /**
     * 部分清理
     */
    CLEAR_PART("10"),
    /**
     * "调拨"
     */
    DISPATCH("11"),
    /**
     * "拆分"
     */
    SPLIT("12"),
    /**
     * 组合
     */
    COMBIN("13"),
    /**
     * 作废
     */
    DELETE("14"),
    /**
     * 移交中
     */
    TRANSFERING("15"),
    /**
     * 退库中
     */
    DRAWBACKING("16"),
    /**
     * 已签收
     */
    SIGNED("17"),
    /**
     * 减值
     */
    DEVALUE("18"),
    /**
     * 折旧调整
     */
    DEPREADJUST("19"),
    /**
     * 重估
     */
    RECALCULATE("20"),
    /**
     * 领用中
     */
    COLLECTING("21"),
    /**
     * 合并中
     */
    MERGING("22"),
    /**
     * 整体调拨
     */
    WHOLEALLO("122"),
    /**
     * 部分调拨
     */
    PARTALLO("23"),
    /**
     * 完全报废中
     */
    ALLSCRAP("24"),
    /**
     * 部分报废中
     */
    PRARSCRAP("25"),
    /**
     * 重启
     */
    RESTARTING("26"),
    /**
     * extension fields
     */
    ext_02("27"),
    /**
     * The ext_ constants carry codes 27 to 75, none of which has a case in getName, so their label
     * is the empty string.
     */
    ext_03("28"),
    ext_04("29"),
    ext_05("30"),
    ext_06("31"),
    ext_07("32"),
    ext_08("33"),
    ext_09("34"),
    ext_10("35"),
    ext_11("36"),
    ext_12("37"),
    ext_13("38"),
    ext_14("39"),
    ext_15("40"),
    ext_16("41"),
    ext_17("42"),
    ext_18("43"),
    ext_19("44"),
    ext_20("45"),
    ext_21("46"),
    ext_22("47"),
    ext_23("48"),
    ext_24("49"),
    ext_25("50"),
    ext_26("51"),
    ext_27("52"),
    ext_28("53"),
    ext_29("54"),
    ext_30("55"),
    ext_31("56"),
    ext_32("57"),
    ext_33("58"),
    ext_34("59"),
    ext_35("60"),
    ext_36("61"),
    ext_37("62"),
    ext_38("63"),
    ext_39("64"),
    ext_40("65"),
    ext_41("66"),
    ext_42("67"),
    ext_43("68"),
    ext_44("69"),
    ext_45("70"),
    ext_46("71"),
    ext_47("72"),
    ext_48("73"),
    ext_49("74"),
    ext_50("75");

    /**
     * Despite its name this holds the numeric code, for example "1" for READY, not a display
     * label.
     */
    private final String name;

    BizStatusEnum(String name) {
        this.name = name;
    }

    /**
     * Labels are resolved at call time, so they follow the current language; the switch is on the
     * code, not on the constant identifier.
     */
    public String getName() {
        switch (name) {
            case "0":
                return ResManager.loadKDString("新增", "BizStatusEnum_0", "fi-fa-business");
            case "1":
                return ResManager.loadKDString("就绪", "BizStatusEnum_1", "fi-fa-business");
            case "2":
                return ResManager.loadKDString("变更", "BizStatusEnum_2", "fi-fa-business");
            case "3":
                return ResManager.loadKDString("变更原值", "BizStatusEnum_3", "fi-fa-business");
            case "4":
                return ResManager.loadKDString("变更使用部门", "BizStatusEnum_4", "fi-fa-business");
            case "5":
                return ResManager.loadKDString("变更使用期间", "BizStatusEnum_5", "fi-fa-business");
            case "6":
                return ResManager.loadKDString("变更资产类别", "BizStatusEnum_6", "fi-fa-business");
            case "7":
                return ResManager.loadKDString("变更使用状态", "BizStatusEnum_7", "fi-fa-business");
            case "8":
                return ResManager.loadKDString("折旧", "BizStatusEnum_8", "fi-fa-business");
            case "9":
                return ResManager.loadKDString("完全清理", "BizStatusEnum_9", "fi-fa-business");
            case "10":
                return ResManager.loadKDString("部分清理", "BizStatusEnum_10", "fi-fa-business");
            case "11":
                return ResManager.loadKDString("调拨", "BizStatusEnum_11", "fi-fa-business");
            case "12":
                return ResManager.loadKDString("拆分", "BizStatusEnum_12", "fi-fa-business");
            case "13":
                return ResManager.loadKDString("组合", "BizStatusEnum_13", "fi-fa-business");
            case "14":
                return ResManager.loadKDString("作废", "BizStatusEnum_14", "fi-fa-business");
            case "15":
                return ResManager.loadKDString("移交中", "BizStatusEnum_15", "fi-fa-business");
            case "16":
                return ResManager.loadKDString("退库中", "BizStatusEnum_16", "fi-fa-business");
            case "17":
                return ResManager.loadKDString("已签收", "BizStatusEnum_17", "fi-fa-business");
            case "18":
                return ResManager.loadKDString("减值", "BizStatusEnum_18", "fi-fa-business");
            case "19":
                return ResManager.loadKDString("折旧调整", "BizStatusEnum_19", "fi-fa-business");
            case "20":
                return ResManager.loadKDString("重估", "BizStatusEnum_20", "fi-fa-business");
            case "21":
                return ResManager.loadKDString("领用中", "BizStatusEnum_21", "fi-fa-business");
            case "22":
                return ResManager.loadKDString("合并中", "BizStatusEnum_22", "fi-fa-business");
            // Code "122" belongs to WHOLEALLO and uses resource key BizStatusEnum_23, so from here
            // on the key suffix no longer equals the code.
            case "122":
                return ResManager.loadKDString("整体调拨", "BizStatusEnum_23", "fi-fa-business");
            // Code "23" (PARTALLO) reads key BizStatusEnum_24, and codes 24 to 26 read keys _25 to
            // _27, each one higher than its code.
            case "23":
                return ResManager.loadKDString("部分调拨", "BizStatusEnum_24", "fi-fa-business");
            case "24":
                return ResManager.loadKDString("完全报废中", "BizStatusEnum_25", "fi-fa-business");
            case "25":
                return ResManager.loadKDString("部分报废中", "BizStatusEnum_26", "fi-fa-business");
            case "26":
                return ResManager.loadKDString("重启", "BizStatusEnum_27", "fi-fa-business");
            // Any code without a case, which covers every ext_ constant, yields an empty label
            // rather than null.
            default:
                return "";
        }
    }

    /**
     * Matches on the constant identifier via name(), not on the numeric code: "READY" returns
     * READY while "1" returns null, as does null or any unknown text.
     */
    public static BizStatusEnum getBizStatusEnum(String bizStatus) {
        for (BizStatusEnum bizStatusEnum : BizStatusEnum.values()) {
            if (bizStatusEnum.name().equals(bizStatus)) {
                return bizStatusEnum;
            }
        }
        return null;
    }

    /**
     * A new mutable HashSet is built on each call, so callers may change it without affecting
     * other callers.
     */
    public static Set<BizStatusEnum> getClearBillStatus() {
        Set<BizStatusEnum> bizStatusEnumSet = new HashSet<>(3);
        bizStatusEnumSet.add(BizStatusEnum.READY);
        bizStatusEnumSet.add(BizStatusEnum.CLEAR_ALL);
        bizStatusEnumSet.add(BizStatusEnum.CLEAR_PART);
        return bizStatusEnumSet;
    }
}

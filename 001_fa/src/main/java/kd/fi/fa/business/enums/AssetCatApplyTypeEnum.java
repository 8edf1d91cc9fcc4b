/*
 * Maps stored asset category application type codes to display names localized through ResManager,
 * with resource keys built from each code.
 */
package kd.fi.fa.business.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 资产类别的财务分类（assetcat.applytype）。
 */
public enum AssetCatApplyTypeEnum {
    FIXED_ASSET("1", "固定资产"),
    INTANGIBLE_ASSET("2", "无形资产"),
    USE_RIGHT_ASSET("3", "使用权资产"),
    DATA_ASSET("4", "数据资产");

    private final String value;
    private final String name;

    AssetCatApplyTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, "AssetCatApplyTypeEnum_" + value, "fi-fa-business");
    }

    /**
     * 按分类值取显示名称；未知的值原样以文本返回，空值返回 null。
     */
    public static String getNameByValue(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString();
        for (AssetCatApplyTypeEnum type : values()) {
            if (type.value.equals(text)) {
                return type.getName();
            }
        }
        // An unknown code is returned as its own text, for example "9" gives "9"; only a null
        // input yields null.
        return text;
    }
}

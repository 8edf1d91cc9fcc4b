/*
 * Lists the bill entities that feed the report intermediate tables, pairing each entity key with a
 * localized display name.
 */
package kd.fi.fa.business.enums.rpt;

import kd.bos.dataentity.resource.ResManager;

/**
 * 报表中间表的来源单据类型：name 为单据实体标识，value 为显示名称。
 */
public enum FaRptSourceBillEnum {
    FA_RPT_DEPRECIATION("fa_rpt_depreciation", "折旧"),
    FA_CARD_FIN("fa_card_fin", "财务卡片"),
    FA_CHANGE_DEPT("fa_change_dept", "资产变更单"),
    FA_CLEARBILL("fa_clearbill", "资产清理单"),
    FA_ASSET_DEVALUE("fa_asset_devalue", "减值准备单"),
    FA_ASSETSPLITBILL("fa_assetsplitbill", "资产拆分单"),
    FA_MERGEBILL("fa_mergebill", "资产合并单"),
    FA_RESTARTREALBILL("fa_restartrealbill", "资产重启单"),
    FA_DEPREADJUSTBILL("fa_depreadjustbill", "折旧调整单"),
    FA_DISPATCH("fa_dispatch", "资产调拨单");

    private final String name;
    private final String value;

    FaRptSourceBillEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        // The resource key uses ordinal(). For example FA_CLEARBILL, the fourth constant, loads
        // FaRptSourceBillEnum_3, so reordering the constants changes which translation each one
        // gets.
        return ResManager.loadKDString(value, "FaRptSourceBillEnum_" + ordinal(), "fi-fa-business");
    }
}

package kd.fi.fa.business;

import kd.bos.dataentity.resource.ResManager;

/**
 * 卡片来源方式 (fa_card_real.sourceflag). The declaration order is the order of the source flag
 * codes the rpt mediate service pairs with it.
 */
public enum SourceFlagEnum {
    ADD("新增"),
    PURCHASE("采购"),
    INITIAL("初始化"),
    IMPORT("引入"),
    DISPATCH("调拨"),
    SPLIT("拆分"),
    COMBIN("合并"),
    INVENTORYPROFIT("盘盈"),
    ENGINEERINGTRANS("工程转固"),
    LEASECONTRACT("租赁合同"),
    INITLEASECONTRACT("初始化租赁合同"),
    DATAASSET("数据卡片"),
    SCAN("扫码"),
    INVENTORY("盘点");

    private final String name;

    SourceFlagEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return ResManager.loadKDString(name, "SourceFlagEnum_" + name(), "fi-fa-business");
    }
}

/*
 * Each constant pairs a default display text with a resource key, and getName resolves the
 * localized text through ResManager in the fi-fa-business project.
 */
package kd.fi.fa.business;

import kd.bos.dataentity.resource.ResManager;

/**
 * 移动端盘点页的完成状态显示文本
 */
public enum InventMobileEnum {
    /** 已盘点 */
    INVENTORYED("已盘点", "InventMobileEnum_0"),
    /** 待盘点 */
    WAITINVENTORY("待盘点", "InventMobileEnum_1");

    private final String name;
    private final String resKey;

    InventMobileEnum(String name, String resKey) {
        this.name = name;
        this.resKey = resKey;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "fi-fa-business");
    }
}

/*
 * Maps report row summary type codes 0 to 4 to localized labels loaded through ResManager.
 */
package kd.fi.fa.business.enums.report;

import kd.bos.dataentity.resource.ResManager;

/**
 * 报表行的汇总标识（summarytype）：编码与序号一致。
 */
public enum SumFlagEnum {
    //不汇总
    NOT_SUM("0", 0),
    //小计
    SUBTOTAL("1", 1),
    //期间小计
    SUBTOTAL_PERIOD("2", 2),
    //组织小计
    SUBTOTAL_ORG("3", 3),
    //合计
    TOTAL("4", 4);

    private final String name;
    private final int index;

    SumFlagEnum(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        // The label is chosen by index rather than by code; for example SUBTOTAL_ORG, with index
        // 3, loads key SumFlagEnum_3. Any other index falls back to the raw code.
        switch (index) {
            case 0: return ResManager.loadKDString("不汇总", "SumFlagEnum_0", "fi-fa-business");
            case 1: return ResManager.loadKDString("小计", "SumFlagEnum_1", "fi-fa-business");
            case 2: return ResManager.loadKDString("期间小计", "SumFlagEnum_2", "fi-fa-business");
            case 3: return ResManager.loadKDString("组织小计", "SumFlagEnum_3", "fi-fa-business");
            case 4: return ResManager.loadKDString("合计", "SumFlagEnum_4", "fi-fa-business");
            default: return name;
        }
    }

    public int getIndex() {
        return index;
    }
}
